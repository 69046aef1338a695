package com.norridor.kumpulanlagureligiramadhan;

/**
 * A stream server's status: listeners, bitrate, whether it is on air and the song it plays.
 */
public class TrackInfo2 {
    private static final TrackInfo2 EMPTY = new TrackInfo2();

    /** 1 while the stream is on air, 0 when it is not. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String description = "";

    /** The one object that stands for no information. */
    public static TrackInfo2 empty() {
        return EMPTY;
    }

    /** The song the stream plays, or an empty string. */
    public String getDescription() {
        return description;
    }
}
