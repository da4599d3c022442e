/*
 * Downloads one URI at a time on the IntentService worker thread into a file or directory, sending
 * local broadcasts when a download starts, makes progress, finishes, fails or is cancelled.
 * onHandleIntent reads the request extras and calls downloadFile, which holds a Wi-Fi lock around
 * UrlDownloader.download while a ProgressListener turns callbacks into progress broadcasts. Cancel
 * intents are checked in onStartCommand on the main thread before queueing. They set volatile
 * flags that the worker reads through the listener and after downloadFile returns. fromUri and
 * timestamp record the running download so a cancel can be matched against it.
 */
package com.draderen.exidofflinealbums;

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
     * Relays UrlDownloader callbacks as progress broadcasts for one download. Once cancelled is
     * set, onProgress returns true and sends no more broadcasts.
     */
    private final class ProgressListener implements UrlDownloader.Listener {

        private Intent sourceIntent;
        private String fromUri;
        /**
         * Volatile because onStartCommand and onDestroy set it on the main thread while onProgress
         * reads it on the worker thread.
         */
        volatile boolean cancelled;
        private long totalBytes;

        ProgressListener(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final void onTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Checking first means no progress broadcast goes out after a cancel. The second read
            // after broadcasting also catches a cancel that arrived during the broadcast.
            if (cancelled) return true;
            broadcastProgress(fromUri, progressBytes, totalBytes, sourceIntent);
            return cancelled;
        }

        // report progress every 5% of the total, but at most once per 2 MB
        @Override
        public final int getProgressInterval() {
            // Example: a 100 MB total gives 5 MB (5% wins), while a 10 MB total gives 512 KB for
            // 5%, so the 2 MB floor applies. With no total reported yet, totalBytes is 0 and the
            // interval is 2 MB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }
    }

    /**
     * Replaced for each download. It is read on the main thread so a cancel can reach the download
     * in progress.
     */
    volatile ProgressListener progressListener;
    /**
     * Timestamp and URI of the request being handled. They are set at the start of onHandleIntent
     * so cancel requests can be compared against them.
     */
    private volatile long timestamp;
    private volatile String fromUri;
    LocalBroadcastManager broadcastManager;
    /**
     * Checked after downloadFile returns, so a cancelled download is reported as cancelled rather
     * than downloaded.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        // IntentService uses this name for its worker thread.
        super("FileDownloader");
    }

    /**
     * Returns the target file on success, or the existing file when overwrite is false. Returns
     * null if fromUri or toPath is null, or after an IOException whose error it has already
     * broadcast. Throws IllegalArgumentException when a directory target yields no filename.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                                             Collection<String> unacceptableMimeTypes,
                                             boolean overwrite, Intent sourceIntent) {
        if ((fromUri != null) && (toPath != null)) {
            File toFile = new File(toPath);
            if (toFile.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename != null) {
                    toFile = new File(toFile, filename);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }

            // This returns without a DOWNLOADING broadcast. onHandleIntent still reports the
            // existing file as downloaded unless a cancel was flagged.
            if (!overwrite && toFile.exists()) return toFile;

            // The full Wi-Fi lock keeps the radio active for the length of the transfer.
            WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(
                    Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL,
                    "Andromo-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Without reference counting, the single release in finally frees the lock
                    // however many times it was acquired.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                String toFilename = toFile.getAbsolutePath();
                broadcastDownloading(fromUri, toFilename, sourceIntent);

                // The listener gets its own copy of the request intent, whose extras are attached
                // to every progress broadcast.
                progressListener = new ProgressListener(fromUri, new Intent(sourceIntent));
                UrlDownloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
                return toFile;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), sourceIntent);
            } finally {
                // The isHeld check covers the case where acquire failed.
                if ((wifiLock != null) && (wifiLock.isHeld())) {
                    wifiLock.release();
                }
            }
        }
        return null;
    }

    /**
     * The request extras are copied first, so FROM_URI and TO_PATH put afterwards override any
     * values of the same keys.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent sourceIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            broadcastIntent.putExtras(sourceIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * totalBytes is whatever onTotalBytes last reported, or 0 if it was never called.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent sourceIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_PROGRESS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            broadcastIntent.putExtras(sourceIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent by onHandleIntent with the absolute path of the finished file.
     */
    private void broadcastDownloaded(String fromUri, String toPath, Intent sourceIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            broadcastIntent.putExtras(sourceIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * fromUri may be null here when the request lacked it.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent sourceIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            broadcastIntent.putExtras(sourceIntent);
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The URI passed in is the one being cancelled; the extras come from the intent that triggered
     * the cancel.
     */
    private void broadcastCancelled(String fromUri, Intent sourceIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            broadcastIntent.putExtras(sourceIntent);
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before onStartCommand and onHandleIntent, so every broadcast helper finds
        // the manager set.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The flags are raised so a download still running on the worker thread stops reporting
        // progress and ends as cancelled.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((action != null) && (action.equals(ACTION_CANCEL))) {
                // cancel the current download if no URI is given, or if the URI matches
                // and the request is not older than the current download
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                // A value of 0 on either side skips the check. Otherwise a cancel stamped 100 is
                // ignored while the current download is stamped 200.
                boolean timestampOk = (timestamp == 0) || (this.timestamp == 0) || (timestamp >= this.timestamp);
                // By the parentheses, a null URI cancels regardless of timestamp. An empty URI
                // never matches. Any other URI must equal the current one and pass the timestamp
                // check.
                if (((fromUri == null) || ((fromUri.length() > 0) && (fromUri.equals(this.fromUri))) && (timestampOk))) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // This reports the running download's URI, which may differ from the cancel's
                    // own null URI.
                    broadcastCancelled(this.fromUri, intent);
                    // The stop request is made while the cancel intent is still passed on to the
                    // queue below.
                    stopSelf();
                }
            }
        }
        // Cancel intents are also passed on and queued for onHandleIntent, which skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles one queued intent at a time on the worker thread, so downloads never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand: it is no download.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        // These are stored before the download starts so cancels arriving meanwhile can match
        // them.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        this.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if ((fromUri == null) || (toPath == null)) {
            broadcastError(fromUri,
                    getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // A cancel takes precedence even when downloadFile returned a file.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // Since both parameters were checked above, null here means an IOException whose error was
        // already broadcast.
        if (toFile != null) {
            broadcastDownloaded(fromUri, toFile.getAbsolutePath(), intent);
        }
    }

    /**
     * Sent to this service to cancel the matching or current download.
     */
    public static final String ACTION_CANCEL = "com.draderen.exidofflinealbums.FileDownloader.action.CANCEL";

    /**
     * Request extras read by onHandleIntent.
     */
    public static final String EXTRA_FROM_URI = "com.draderen.exidofflinealbums.extra.FROM_URI";
    public static final String EXTRA_ACCEPT_HEADER = "com.draderen.exidofflinealbums.extra.ACCEPT_HEADER";
    public static final String EXTRA_TO_PATH = "com.draderen.exidofflinealbums.extra.TO_PATH";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.draderen.exidofflinealbums.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.draderen.exidofflinealbums.extra.OVERWRITE";

    /**
     * Extras for cancel matching and for progress and error broadcasts.
     */
    public static final String EXTRA_TIMESTAMP = "com.draderen.exidofflinealbums.extra.TIMESTAMP";
    public static final String EXTRA_PROGRESS_BYTES = "com.draderen.exidofflinealbums.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.draderen.exidofflinealbums.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.draderen.exidofflinealbums.extra.ERROR_MESSAGE";

    /**
     * Actions of the local broadcasts that receivers listen for.
     */
    public static final String ACTION_BROADCAST_DOWNLOADING = "com.draderen.exidofflinealbums.FileDownloader.broadcast.DOWNLOADING";
    public static final String ACTION_BROADCAST_PROGRESS = "com.draderen.exidofflinealbums.FileDownloader.broadcast.PROGRESS";
    public static final String ACTION_BROADCAST_DOWNLOADED = "com.draderen.exidofflinealbums.FileDownloader.broadcast.DOWNLOADED";
    public static final String ACTION_BROADCAST_ERROR = "com.draderen.exidofflinealbums.FileDownloader.broadcast.ERROR";
    public static final String ACTION_BROADCAST_CANCELLED = "com.draderen.exidofflinealbums.FileDownloader.broadcast.CANCELLED";
}
