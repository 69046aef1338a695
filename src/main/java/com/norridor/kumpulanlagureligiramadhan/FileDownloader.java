/*
 * Runs file downloads one request at a time on a background worker and reports each stage through
 * local broadcasts: DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED, each carrying the
 * request's extras plus the source URI. onHandleIntent reads the request extras and hands them to
 * downloadFile, which holds a Wi-Fi lock around DownloadUtil.download and feeds progress to a
 * ProgressTracker. Cancel requests are acted on in onStartCommand, on the main thread, by setting
 * the shared volatile flags that the worker and the tracker read. onCreate must run first because
 * every broadcast goes through broadcastManager.
 */
package com.norridor.kumpulanlagureligiramadhan;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * currentUrl and timestamp describe the request the worker is on, so a cancel arriving on the
     * main thread can check whether it targets that download; they are volatile because different
     * threads write and read them.
     */
    private volatile String currentUrl;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy, and checked by onHandleIntent after downloadFile
     * returns.
     */
    private volatile boolean cancelRequested;
    LocalBroadcastManager broadcastManager;
    /**
     * Tracker of the running download, replaced for each download so the cancel paths can flag it
     * from another thread.
     */
    volatile ProgressTracker progress;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Resolves the target file, skips the transfer when an existing file may be kept, and
     * otherwise downloads it. Returns the file, or null when either argument is null or when an
     * IOException was reported as an ERROR broadcast. Other exceptions, such as the
     * IllegalArgumentException for an unguessable name, propagate to the caller.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent currentIntent) {
        if (fromUri != null && toPath != null) {
            File outputFile = new File(toPath);
            // A directory target gets a file name guessed from the URL, so toPath may name either
            // the file or its folder.
            if (outputFile.isDirectory()) {
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                outputFile = new File(outputFile, fileName);
            }

            // Skip download if file already exists and overwrite is not requested.
            if (!overwrite && outputFile.exists()) {
                return outputFile;
            }

            WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Not reference counted, so the one release in the finally block frees the
                    // lock.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire(); // Acquire WifiLock to ensure the Wi-Fi radio remains powered-on during download.
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                String fullFilepath = outputFile.getAbsolutePath();

                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.norridor.kumpulanlagureligiramadhan.FileDownloader.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Receivers get back the same extras they put in the request, plus the URI and
                // resolved path.
                if (currentIntent != null) {
                    Bundle extras = currentIntent.getExtras();
                    downloadingIntent.putExtras(extras);
                }
                downloadingIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.FROM_URI", fromUri);
                downloadingIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.TO_PATH", fullFilepath);
                broadcastManager.sendBroadcast(downloadingIntent);

                // A fresh tracker for each download; publishing it in the volatile field lets
                // onStartCommand and onDestroy flag it while the transfer runs on this thread.
                progress = new ProgressTracker(fromUri, new Intent(currentIntent));

                DownloadUtil.download(fromUri, outputFile, acceptHeader, unacceptableMimeTypes, progress);
                return outputFile;
            }
            catch (IOException e) {
                e.printStackTrace();
                // The failure is reported here, so onHandleIntent only sees null and sends no
                // DOWNLOADED broadcast.
                broadcastError(fromUri, e.getMessage(), currentIntent);
            }
            finally {
                // isHeld covers the case where acquire threw and the lock was never taken.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release(); // If done, release the WifiLock.
                }
            }
        }
        return null;
    }

    private void broadcastCancelled(String fromUri, Intent currentIntent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.norridor.kumpulanlagureligiramadhan.FileDownloader.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (currentIntent != null) {
            Bundle extras = currentIntent.getExtras();
            localIntent.putExtras(extras);
        }
        localIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent currentIntent) {
        Intent answerIntent = new Intent();
        answerIntent.setAction("com.norridor.kumpulanlagureligiramadhan.FileDownloader.broadcast.ERROR");
        answerIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (currentIntent != null) {
            answerIntent.putExtras(currentIntent.getExtras());
        }
        answerIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.FROM_URI", fromUri);
        answerIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(answerIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the worker and the running tracker before the service goes away, so a
        // download in flight ends up treated as cancelled.
        cancelRequested = true;
        if (progress != null) {
            progress.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent currentIntent) {
        // Cancels were already acted on in onStartCommand when they arrived; the queued copy that
        // reaches the worker is dropped here.
        if ("com.norridor.kumpulanlagureligiramadhan.FileDownloader.action.CANCEL".equals(currentIntent.getAction())) {
            return;
        }
        currentUrl = currentIntent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.FROM_URI");
        // A missing timestamp reads as 0, which onStartCommand treats as matching any cancel.
        timestamp = currentIntent.getLongExtra("com.norridor.kumpulanlagureligiramadhan.extra.TIMESTAMP", 0);
        String toPath = currentIntent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.TO_PATH");
        String acceptHeader = currentIntent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableContentTypes = currentIntent.getStringArrayListExtra("com.norridor.kumpulanlagureligiramadhan.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        boolean overwrite = currentIntent.getBooleanExtra("com.norridor.kumpulanlagureligiramadhan.extra.OVERWRITE", true);
        if (currentUrl != null && toPath != null) {
            File downloadedFile = downloadFile(currentUrl, toPath, acceptHeader, unacceptableContentTypes, overwrite, currentIntent);
            // A cancel wins over success: even if a file came back, CANCELLED is sent instead of
            // DOWNLOADED.
            if (cancelRequested) {
                broadcastCancelled(currentUrl, currentIntent);
                return;
            }
            // Null here means downloadFile already broadcast the error, so nothing more is sent.
            if (downloadedFile != null) {
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.norridor.kumpulanlagureligiramadhan.FileDownloader.broadcast.DOWNLOADED");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (currentIntent != null) {
                    downloadingIntent.putExtras(currentIntent.getExtras());
                }
                downloadingIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.FROM_URI", currentUrl);
                downloadingIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.TO_PATH", downloadedFile.getAbsolutePath());
                broadcastManager.sendBroadcast(downloadingIntent);
            }
        }
        else {
            // Reached when the URI or target path extra is missing; currentUrl in the broadcast
            // may itself be null.
            String errorMessage = getString(R.string.error_invalid_parameters);
            broadcastError(currentUrl, errorMessage, currentIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel can
        // reach a download the worker is still busy with.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.norridor.kumpulanlagureligiramadhan.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.FROM_URI");
                long requestTimestamp = intent.getLongExtra("com.norridor.kumpulanlagureligiramadhan.extra.TIMESTAMP", 0);
                // With the current download stamped 1000, a cancel stamped 900 does not match, one
                // stamped 1000 or 1200 does, and a 0 on either side matches.
                boolean matches = requestTimestamp == 0 || timestamp == 0 || requestTimestamp >= timestamp;

                // A null URI cancels whatever is running; otherwise the URI must equal the current
                // one and the timestamps must match, so an empty string cancels nothing.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUrl) && matches)) {
                    cancelRequested = true;

                    if (progress != null) {
                        progress.cancelled = true;
                    }

                    broadcastCancelled(currentUrl, intent);
                    // stopSelf without a start id asks the service to stop even if more requests
                    // are queued.
                    stopSelf();
                }
            }
        }
        // The superclass call queues the intent, cancels included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Receives progress callbacks for one download and rebroadcasts them as PROGRESS, tagged with
     * that download's URI and the request's extras.
     */
    final class ProgressTracker implements DownloadUtil.ProgressListener {
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;
        volatile boolean cancelled;

        ProgressTracker(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        // Report progress every 5% of the total size, but no more often than every 2 MiB.
        @Override
        public final int getProgressIntervalBytes() {
            // A 100 MiB total gives 5 MiB steps; a 10 MiB total gives 0.5 MiB, which is raised to
            // the 2 MiB floor; a total of 0 also gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more PROGRESS broadcasts go out even if callbacks keep coming.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.norridor.kumpulanlagureligiramadhan.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.FROM_URI", fromUri);
                intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PROGRESS_BYTES", progressBytes);
                intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            // The return value tells the caller whether cancellation has been requested.
            return cancelled;
        }
    }
}
