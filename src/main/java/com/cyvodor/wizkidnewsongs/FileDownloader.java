/*
 * Runs queued file downloads on the IntentService worker thread and reports each one through local
 * broadcasts. onHandleIntent reads the URI, target path and options from the start intent.
 * downloadFile then resolves the target file, holds a Wi-Fi lock and hands the transfer to
 * ContentDownloader with a ProgressReporter. Every broadcast copies the extras of the intent that
 * requested the download. A CANCEL intent is acted on in onStartCommand on the main thread, which
 * sets the volatile cancel flags that the worker and the reporter read.
 */
package com.cyvodor.wizkidnewsongs;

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
     * Written from the main thread by onStartCommand and onDestroy, and read on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * fromUri and timestamp describe the download in progress; onStartCommand compares a cancel
     * request against them.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download, so a cancel only reaches the reporter of the current transfer.
     */
    ProgressReporter progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns null for a null URI or path, or after an IOException, which also broadcasts ERROR.
     * Returns the existing file when overwrite is false, otherwise the downloaded file. Other
     * exceptions, such as an unguessable file name, propagate to the caller.
     */
    private File downloadFile(String uri, String path, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent task) {
        if (uri == null || path == null) {
            return null;
        }
        File dest = new File(path);
        // A directory path gets a file name guessed from the URI and appended to it.
        if (dest.isDirectory()) {
            String guess = URLUtil.guessFileName(uri, null, null);
            if (guess == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            dest = new File(dest, guess);
        }
        // Skipping here still yields a non-null file, so onHandleIntent reports DOWNLOADED without
        // any transfer.
        if (!overwrite && dest.exists()) {
            return dest;
        }
        // Keep Wi-Fi awake while the download runs.
        WifiManager.WifiLock wl = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wl != null) {
                // Without reference counting, the single release in the finally block frees the
                // lock however often it was acquired.
                wl.setReferenceCounted(false);
                try {
                    wl.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            try {
                String destPath = dest.getAbsolutePath();
                Intent intent = new Intent();
                intent.setAction("com.cyvodor.wizkidnewsongs.FileDownloader.broadcast.DOWNLOADING");
                intent.addCategory("android.intent.category.DEFAULT");
                if (task != null) {
                    // Caller extras go in first so that FROM_URI and TO_PATH below override them;
                    // TO_PATH becomes the resolved absolute path.
                    intent.putExtras(task.getExtras());
                }
                intent.putExtra("com.cyvodor.wizkidnewsongs.extra.FROM_URI", uri);
                intent.putExtra("com.cyvodor.wizkidnewsongs.extra.TO_PATH", destPath);
                this.broadcastManager.sendBroadcast(intent);
                this.progressListener = new ProgressReporter(uri, new Intent(task));
                ContentDownloader.download(uri, dest, acceptHeader, unacceptableMimeTypes, this.progressListener);
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(uri, e.getMessage(), task);
                return null;
            }
        } finally {
            // Runs on every exit, including the error return, so the lock is never left held.
            if (wl != null && wl.isHeld()) {
                wl.release();
            }
        }
        return dest;
    }

    private void broadcastCancelled(String uri, Intent task) {
        Intent intent = new Intent();
        intent.setAction("com.cyvodor.wizkidnewsongs.FileDownloader.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        if (task != null) {
            intent.putExtras(task.getExtras());
        }
        intent.putExtra("com.cyvodor.wizkidnewsongs.extra.FROM_URI", uri);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String uri, String error, Intent task) {
        Intent intent = new Intent();
        intent.setAction("com.cyvodor.wizkidnewsongs.FileDownloader.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        if (task != null) {
            intent.putExtras(task.getExtras());
        }
        intent.putExtra("com.cyvodor.wizkidnewsongs.extra.FROM_URI", uri);
        intent.putExtra("com.cyvodor.wizkidnewsongs.extra.ERROR_MESSAGE", error);
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Lets an in-flight transfer see the cancel: the reporter's next onProgress returns true.
        this.cancelled = true;
        if (this.progressListener != null) {
            this.progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel is handled in onStartCommand; its queued copy is no download.
        if ("com.cyvodor.wizkidnewsongs.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        this.fromUri = intent.getStringExtra("com.cyvodor.wizkidnewsongs.extra.FROM_URI");
        // A missing timestamp reads as 0, which onStartCommand treats as matching any cancel.
        this.timestamp = intent.getLongExtra("com.cyvodor.wizkidnewsongs.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.cyvodor.wizkidnewsongs.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.cyvodor.wizkidnewsongs.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.cyvodor.wizkidnewsongs.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, so existing files are replaced unless the caller says
        // otherwise.
        boolean overwrite = intent.getBooleanExtra("com.cyvodor.wizkidnewsongs.extra.OVERWRITE", true);
        if (this.fromUri == null || toPath == null) {
            broadcastError(this.fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File file = downloadFile(this.fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // The cancel flag is checked before the result, so a cancelled run reports CANCELLED even
        // if a file was returned.
        if (this.cancelled) {
            broadcastCancelled(this.fromUri, intent);
        } else if (file != null) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.cyvodor.wizkidnewsongs.FileDownloader.broadcast.DOWNLOADED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            if (intent != null) {
                broadcast.putExtras(intent.getExtras());
            }
            broadcast.putExtra("com.cyvodor.wizkidnewsongs.extra.FROM_URI", this.fromUri);
            broadcast.putExtra("com.cyvodor.wizkidnewsongs.extra.TO_PATH", file.getAbsolutePath());
            this.broadcastManager.sendBroadcast(broadcast);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.cyvodor.wizkidnewsongs.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("com.cyvodor.wizkidnewsongs.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.cyvodor.wizkidnewsongs.extra.TIMESTAMP", 0);
                // A cancel applies when either timestamp is 0 or the cancel is no older than the
                // running task. For example, with a running task at 1000, a cancel at 900 is
                // ignored, while a cancel at 1000 or 1200 applies.
                boolean correctTask = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // A null URI cancels whatever is running. An empty URI cancels nothing. Any other
                // URI must equal the current fromUri.
                if (uri == null || (uri.length() > 0 && uri.equals(this.fromUri) && correctTask)) {
                    this.cancelled = true;
                    if (this.progressListener != null) {
                        this.progressListener.cancelled = true;
                    }
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        // The CANCEL intent is still queued here, and onHandleIntent discards it when it comes up.
        return super.onStartCommand(intent, flags, startId);
    }

    private final class ProgressReporter implements ContentDownloader.DownloadListener {
        /**
         * Set from the main thread while onProgress reads it on the worker thread.
         */
        volatile boolean cancelled;
        private Intent intent;
        private long totalBytes;
        private String uri;

        ProgressReporter(String uri, Intent intent) {
            this.uri = uri;
            this.intent = intent;
        }

        // Bytes between progress reports: 5% of the total, but no less than 2 MB.
        @Override
        public final int getThreshold() {
            // With 100 MB in total, 5% is 5242880 bytes, so reports come every 5 MB. With 10 MB in
            // total, 5% is 524288 bytes, below the 2097152 floor, so reports come every 2 MB.
            // Before setTotalBytes the total is 0, which also gives 2 MB.
            return Math.max((int) (((double) this.totalBytes) * 0.05d), 2097152);
        }

        @Override
        public final boolean onProgress(long progress) {
            if (!this.cancelled) {
                Intent task = this.intent;
                Intent intent = new Intent();
                intent.setAction("com.cyvodor.wizkidnewsongs.FileDownloader.broadcast.PROGRESS");
                intent.addCategory("android.intent.category.DEFAULT");
                if (task != null) {
                    intent.putExtras(task.getExtras());
                }
                intent.putExtra("com.cyvodor.wizkidnewsongs.extra.FROM_URI", this.uri);
                intent.putExtra("com.cyvodor.wizkidnewsongs.extra.PROGRESS_BYTES", progress);
                intent.putExtra("com.cyvodor.wizkidnewsongs.extra.TOTAL_BYTES", this.totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(intent);
            }
            return this.cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Stored for both the threshold and the TOTAL_BYTES extra of later progress
            // broadcasts.
            this.totalBytes = totalBytes;
        }
    }
}
