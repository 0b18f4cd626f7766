/*
 * An IntentService that downloads one URL at a time on its worker thread to a file or directory
 * named in the start intent. It reports each stage as a local broadcast that carries the caller's
 * extras: downloading, progress, downloaded, cancelled or error. Progress comes from a
 * DownloadCallback that HttpDownloader polls. A CANCEL action is handled on the main thread in
 * onStartCommand and never queued. It sets shared flags that the callback and onHandleIntent
 * check. The url, timestamp and cancelled fields are volatile because onStartCommand reads and
 * writes them while onHandleIntent runs on the worker thread.
 */
package com.mivorio.dev614087.app993736;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Assigned in onCreate, so every send helper needs onCreate to have run first.
     */
    LocalBroadcastManager broadcastManager;
    private volatile String url;
    private volatile long timestamp;
    private volatile boolean cancelled;
    /**
     * Holds the callback of the current download so that onDestroy and a cancel request can flag
     * it.
     */
    DownloadCallback callback;

    /**
     * Passes download progress from HttpDownloader to progress broadcasts, and hands back the
     * cancel flag on every step.
     */
    final class DownloadCallback implements HttpDownloader.ProgressListener {

        private String url;
        private long totalBytes;
        /**
         * Set from the main thread by onDestroy or a CANCEL action, and read on the worker thread
         * in onProgress.
         */
        boolean cancelled;
        private Intent originalIntent;

        DownloadCallback(String url, Intent originalIntent) {
            this.url = url;
            this.originalIntent = originalIntent;
        }

        // Report progress every 5% of the total, but at least every 2 MiB.
        @Override
        public final int getProgressStep() {
            double d = totalBytes;
            // For example, with 100 MiB in total, 5% is 5 MiB, so the step is 5 MiB. With 10 MiB,
            // 5% is 512 KiB, so 2 MiB wins. With a total of 0 or not yet set, the step is always 2
            // MiB.
            return Math.max((int)(d * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more progress is broadcast, and true is returned to the
            // downloader.
            if (!cancelled)
                FileDownloader.this.sendProgressBroadcast(url, progressBytes, totalBytes, originalIntent);
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

    }

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the destination file if it was downloaded or already existed and may not be
     * overwritten. Returns null on null arguments or an IOException, after sending an error
     * broadcast in the IOException case. An IllegalArgumentException for an unguessable name is
     * thrown to the caller.
     */
    private File downloadFile(String url, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean mayOverwrite, Intent originalIntent) {

        if (url == null || toPath == null) return null;

        File downloadedFile;
        File destinationFile = new File(toPath);

        // A directory target gets a file name guessed from the URL, for example a last path
        // segment.
        if (destinationFile.isDirectory()) {
            String guessedFileName = URLUtil.guessFileName(url, null, null);
            if (guessedFileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            destinationFile = new File(destinationFile, guessedFileName);
        }

        // An existing file is returned untouched, so onHandleIntent still reports it as
        // downloaded.
        if (!mayOverwrite && destinationFile.exists())
            return destinationFile;

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference-counted, so the single release in the finally block frees it
                // whatever happened to acquire.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // A failed acquire is only logged, and the download goes ahead without the
                    // lock.
                    e.printStackTrace();
                }
            }
            String destinationFilePath = destinationFile.getAbsolutePath();
            sendDownloadingBroadcast(url, destinationFilePath, originalIntent);
            // The callback gets a copy of the intent, so its progress broadcasts carry the
            // caller's extras.
            callback = new DownloadCallback(url, new Intent(originalIntent));
            HttpDownloader.download(url, destinationFile, acceptHeader, unacceptableMimeTypes, callback);
            downloadedFile = destinationFile;
        } catch (IOException e) {
            e.printStackTrace();
            sendErrorBroadcast(url, e.getMessage(), originalIntent);
            downloadedFile = null;
        } finally {
            // Releases only if the lock is held, since acquire may have failed.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }

        return downloadedFile;

    }

    private void sendDownloadingBroadcast(String fromUri, String toPath, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev614087.app993736.FileDownloader.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent!= null)
            broadcastIntent.putExtras(originalIntent.getExtras());
        broadcastIntent.putExtra("com.mivorio.dev614087.app993736.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev614087.app993736.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendProgressBroadcast(String fromUri, long byteCount, long totalBytes, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev614087.app993736.FileDownloader.broadcast.PROGRESS");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent!= null)
            broadcastIntent.putExtras(originalIntent.getExtras());
        broadcastIntent.putExtra("com.mivorio.dev614087.app993736.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev614087.app993736.extra.PROGRESS_BYTES", byteCount);
        broadcastIntent.putExtra("com.mivorio.dev614087.app993736.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendCancelledBroadcast(String fromUri, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev614087.app993736.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent!= null)
            broadcastIntent.putExtras(originalIntent);
        broadcastIntent.putExtra("com.mivorio.dev614087.app993736.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendDownloadedBroadcast(String fromUri, String toPath, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev614087.app993736.FileDownloader.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent!= null)
            broadcastIntent.putExtras(originalIntent.getExtras());
        broadcastIntent.putExtra("com.mivorio.dev614087.app993736.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev614087.app993736.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev614087.app993736.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent!= null)
            broadcastIntent.putExtras(originalIntent);
        broadcastIntent.putExtra("com.mivorio.dev614087.app993736.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev614087.app993736.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks the service and any running callback as cancelled, so a download still in progress
        // sees true from onProgress and stops reporting progress.
        cancelled = true;
        if (callback != null) callback.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Stored in fields so that onStartCommand can match a later cancel request against this
        // download.
        url = intent.getStringExtra("com.mivorio.dev614087.app993736.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev614087.app993736.extra.TIMESTAMP", 0);

        String toPath = intent.getStringExtra("com.mivorio.dev614087.app993736.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev614087.app993736.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.mivorio.dev614087.app993736.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is allowed unless the intent sets this extra to false.
        boolean mayOverwrite = intent.getBooleanExtra("com.mivorio.dev614087.app993736.extra.OVERWRITE", true);

        if (url == null || toPath == null) {
            // The error broadcast carries url, which may be null here.
            sendErrorBroadcast(url, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadedFile = downloadFile(url, toPath, acceptHeader, unacceptableTypes, mayOverwrite, intent);
        // Checked before success, so a download that was cancelled while running is reported as
        // cancelled even if a file was returned.
        if (cancelled) {
            sendCancelledBroadcast(url, intent);
            return;
        }

        // A null result already sent an error broadcast from downloadFile, or came from null
        // arguments, so nothing more is sent.
        if (downloadedFile != null) {
            String downloadedFromUri = url;
            String downloadedFileToPath = downloadedFile.getAbsolutePath();
            sendDownloadedBroadcast(downloadedFromUri, downloadedFileToPath, intent);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from a service restart and goes straight to the queue in super.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev614087.app993736.FileDownloader.action.CANCEL")) {

                String cancelUrl = intent.getStringExtra("com.mivorio.dev614087.app993736.extra.FROM_URI");
                long cancelTimestamp =  intent.getLongExtra("com.mivorio.dev614087.app993736.extra.TIMESTAMP", 0);

                // A cancel request older than the running download does not apply to it.
                boolean matchTimestamps = cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;
                // A null URL cancels whatever is running. An empty URL cancels nothing. Any other
                // URL must equal the current one.
                if (cancelUrl == null || (cancelUrl.length() > 0 && cancelUrl.equals(url) && matchTimestamps)) {
                    cancelled = true;
                    if (callback != null) callback.cancelled = true;
                    sendCancelledBroadcast(url, intent);
                    // Stopping leads to onDestroy, which sets the cancel flags again.
                    stopSelf();
                }
                // A cancel is no download: it is not queued for onHandleIntent.
                return START_NOT_STICKY;
            }
        }
        // Every other intent is queued by IntentService and handled by onHandleIntent on the
        // worker thread.
        return super.onStartCommand(intent, flags, startId);
    }


}
