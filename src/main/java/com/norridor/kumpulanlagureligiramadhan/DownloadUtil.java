package com.norridor.kumpulanlagureligiramadhan;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file over HTTP, reporting progress as it goes.
 */
public final class DownloadUtil {

    /** Told the size and the progress of a download; onProgress returns true to cancel it. */
    public interface ProgressListener {
        int getProgressIntervalBytes();

        void setTotalBytes(long totalBytes);

        boolean onProgress(long progressBytes);
    }

    private DownloadUtil() {
    }

    /**
     * Downloads the URL to the file. The file appears only once the download is whole; a
     * cancelled download leaves none.
     *
     * @param acceptHeader          Accept header to send, or null
     * @param unacceptableMimeTypes content types that are refused with an IOException, or null
     */
    public static void download(String url, File file, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressListener listener)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                String mime = type.split(";")[0].trim().toLowerCase();
                if (unacceptableMimeTypes.contains(mime)) {
                    throw new IOException("Refused content type " + mime + " for " + url);
                }
            }
            long total = connection.getContentLength();
            if (listener != null) {
                listener.setTotalBytes(Math.max(total, 0));
            }
            File partial = new File(file.getPath() + ".part");
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                long nextReport = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (listener != null && done >= nextReport) {
                        nextReport = done + Math.max(listener.getProgressIntervalBytes(), 1);
                        if (listener.onProgress(done)) {
                            cancelled = true;
                            break;
                        }
                    }
                }
            }
            if (cancelled) {
                partial.delete();
            } else if (!partial.renameTo(file)) {
                partial.delete();
                throw new IOException("Unable to write " + file);
            }
        } finally {
            connection.disconnect();
        }
    }
}
