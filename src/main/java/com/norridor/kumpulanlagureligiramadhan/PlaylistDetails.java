package com.norridor.kumpulanlagureligiramadhan;

/**
 * The text fields that a playlist and the expander that builds it share; build copies them from
 * the one to the other, and the playlist file keeps them.
 */
public class PlaylistDetails {
    public String title = "";
    /** Asset folder that asset tracks are read from; empty for the assets' root. */
    public String folder = "";
    /** Class name of the screen that shows this playlist. */
    public String ownerClassName;
    /** Descriptive fields that the playlist managers carry over from playlist to playlist. */
    public String album = "", albumArtPath = "", annotation = "", artist = "", artwork = "",
            artworkFile = "", artworkUrl = "", attributes = "", author = "", baseUrl = "",
            category = "", copyright = "", coverUrl = "", created = "", creator = "",
            description = "", descriptionPrefix = "", descriptions = "", details = "",
            fileExtension = "", files = "", filesPrefix = "", fullName = "", genre = "", groupId = "",
            groupIdSource = "", homepage = "", image = "", imageFile = "", imageUrl = "",
            index = "", info = "", items = "", label = "", language = "", link = "", location = "",
            looping = "", name = "", order = "", origin = "", ownerName = "", position = "",
            properties = "", settings = "", source = "", sourceId = "", sourceName = "",
            sourceType = "", titlePrefix = "", titles = "", trackTypePrefix = "", trackTypes = "",
            types = "", updated = "", version = "", website = "";
}
