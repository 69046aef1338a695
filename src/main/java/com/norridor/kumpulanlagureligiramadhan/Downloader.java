/*
 * Fetches a stream server's status page on a background thread and turns it into a TrackInfo2.
 * doInBackground resolves /7.html against the stream URL, reads the whole body and hands it to
 * parse. Any IO or runtime failure becomes TrackInfo2.empty(). The url field keeps the requested
 * stream so that onPostExecute can name it when it reports a failure to the Listener. Cancellation
 * goes to onTrackInfoCancelled instead.
 */
package com.norridor.kumpulanlagureligiramadhan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a Shoutcast-style stream server's status page, /7.html on the stream's host, whose body
 * is "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song".
 */
public class Downloader extends TrackInfoTask<String, TrackInfo2> {
    private final Listener listener;
    private String url;

    public Downloader(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo2 doInBackground(String... uris) {
        url = uris[0];
        try {
            URL stream = new URL(uris[0]);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            // such servers answer browsers only
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                // Cancellation stops the read early, and the partly read page is still parsed.
                while ((n = in.read(buffer)) != -1 && !isCancelled()) {
                    page.write(buffer, 0, n);
                }
                // ISO-8859-1 maps each byte to one char, so no byte sequence fails to decode.
                return parse(new String(page.toByteArray(), StandardCharsets.ISO_8859_1));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return TrackInfo2.empty();
        }
    }

    /** The status in a 7.html page, or TrackInfo2.empty() when the page holds none. */
    static TrackInfo2 parse(String page) {
        // (?is) makes the match case-insensitive and lets . span newlines. A page without body
        // tags passes through unchanged apart from the trim.
        String body = page.replaceAll("(?is).*<body[^>]*>", "").replaceAll("(?is)</body>.*", "").trim();
        // The limit of 7 keeps commas inside the song, so "5,1,9,100,4,128,Artist, Song" gives the
        // description "Artist, Song".
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return TrackInfo2.empty();
        }
        try {
            TrackInfo2 info = new TrackInfo2();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.description = fields[6].trim();
            return info;
        } catch (NumberFormatException e) {
            return TrackInfo2.empty();
        }
    }

    /** No status at all counts as a failed lookup. */
    @Override
    protected void onPostExecute(TrackInfo2 info) {
        // The check is by reference against what TrackInfo2.empty() returns, not by content.
        if (listener != null && info == TrackInfo2.empty()) {
            listener.onTrackInfoFailed(url);
        } else if (listener != null) {
            listener.onTrackInfoLoaded(info);
        }
    }

    @Override
    protected void onCancelled() {
        if (listener != null) {
            listener.onTrackInfoCancelled();
        }
    }
}
