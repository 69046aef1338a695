package com.norridor.kumpulanlagureligiramadhan;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from; the track types of the playlist arrays name them in lower case. */
    public enum Source {
        ASSET, FILE, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The source that a track type names; an unknown type is a file. */
        public static Source ofType(String type) {
            for (Source source : values()) {
                if (source.name().equalsIgnoreCase(type == null ? "" : type.trim())) {
                    return source;
                }
            }
            return FILE;
        }
    }

    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String description = "";
    public String uri = "";
    public Source source = Source.FILE;

    public static AudioItem empty() {
        return new AudioItem();
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** A remote file can be downloaded to the cache; assets and streams cannot. */
    public boolean isDownloadable() {
        return source == Source.FILE && isWebUri();
    }

    /** A track on the web can be shared by its address. */
    public boolean isShareable() {
        return (source == Source.FILE || source == Source.STREAM) && isWebUri();
    }

    private boolean isWebUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isSameTrack(AudioItem other) {
        return isSameTrack(this, other);
    }

    /** Two items are the same track when they have the same source and address. */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && a.source == b.source && a.uri != null && a.uri.equals(b.uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            item.uri = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
