/*
 * Downloads one URL to a file at a time on the IntentService worker thread. It reports each stage
 * as a local broadcast that carries the request's own extras: downloading, progress, downloaded,
 * error or cancelled. Cancel intents are handled on the main thread in onStartCommand. A cancel
 * that matches the running URI sets volatile flags that the worker and the progress listener read.
 * A cancel for any other URI is stored in queuedCancels and checked when that request is dequeued.
 * downloadFile resolves the target path, holds a Wi-Fi lock, and hands a DownloadProgressListener
 * to HttpDownloader.
 */
package com.mivorio.dev137436.app252888;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {
    /**
     * Action of a cancel intent: EXTRA_FROM_URI names the download to stop and EXTRA_TIMESTAMP
     * says when the cancel was asked.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev137436.app252888.FileDownloader.action.CANCEL";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev137436.app252888.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev137436.app252888.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev137436.app252888.extra.ACCEPT_HEADER";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev137436.app252888.extra.OVERWRITE";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app252888.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev137436.app252888.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev137436.app252888.extra.TOTAL_BYTES";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev137436.app252888.extra.TIMESTAMP";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev137436.app252888.extra.UNACCEPTABLE_MIME_TYPES";


    // Defines a custom Intent action
    public static final String DOWNLOADING_ACTION =
            "com.mivorio.dev137436.app252888.FileDownloader.broadcast.DOWNLOADING";
    public static final String PROGRESS_ACTION =
            "com.mivorio.dev137436.app252888.FileDownloader.broadcast.PROGRESS";
    public static final String DOWNLOADED_ACTION =
            "com.mivorio.dev137436.app252888.FileDownloader.broadcast.DOWNLOADED";
    public static final String ERROR_ACTION =
            "com.mivorio.dev137436.app252888.FileDownloader.broadcast.ERROR";
    public static final String CANCELLED_ACTION =
            "com.mivorio.dev137436.app252888.FileDownloader.broadcast.CANCELLED";
    /**
     * Written on the main thread by onStartCommand and onDestroy, reset and read on the worker
     * thread running onHandleIntent.
     */
    private volatile boolean cancelled;
    /**
     * URI and timestamp of the request onHandleIntent is running, read by onStartCommand on the
     * main thread to match cancels against it.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    // Cancel times of downloads still waiting in the queue, by URI
    private final Map<String, Long> queuedCancels = Collections.synchronizedMap(new HashMap<String, Long>());
    /**
     * Set in onCreate, which runs before any intent is delivered, so every broadcast helper can
     * use it.
     */
    LocalBroadcastManager broadcaster;
    /**
     * Listener of the current transfer, assigned before the connection opens so that a cancel or
     * onDestroy arriving mid-download can set its flag.
     */
    DownloadProgressListener task;


    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the running transfer, so the worker stops sending progress
        // and onHandleIntent skips the downloaded broadcast.
        cancelled = true;
        if (task != null) {
            task.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                long now = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                // A zero on either side means no order is known, so the cancel counts; otherwise a
                // cancel stamped 100 stops a download stamped 100 or earlier, but not one stamped
                // 150.
                boolean isNewer = now == 0 || timestamp == 0 || now >= timestamp;

                // By precedence this reads uri == null || (non-empty && same URI && newer), so a
                // cancel with no URI stops whatever is running, and the cancelled broadcast names
                // the running URI rather than the requested one.
                if (uri == null || uri.length() > 0 && uri.equals(fromUri) && isNewer) {
                    cancelled = true;
                    if (task != null) {
                        task.cancelled = true;
                    }
                    broadcastCancelled(fromUri, intent);
                } else if (uri.length() > 0) {
                    // Any other URI may still be waiting in the queue; onHandleIntent skips it.
                    queuedCancels.put(uri, now);
                }
            }
        }
        // The cancel intent is also queued by the superclass and reaches onHandleIntent, which
        // drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancels were handled in onStartCommand; the queue goes on with the next download.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Published before the queued-cancel check, so any cancel arriving from now on is matched
        // against this request.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        // Cleared for each request, since a flag left over from the previous download would
        // otherwise suppress this one's result.
        cancelled = false;
        Long cancelTime = queuedCancels.remove(fromUri);
        // A queued cancel wins when it is at least as new as the request: a cancel at 200 skips a
        // request stamped 150 but lets one stamped 250 run. The entry is removed either way, so it
        // applies only once.
        if (cancelTime != null && cancelTime >= timestamp) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        // Only IOExceptions are caught inside downloadFile, so an IllegalArgumentException, such
        // as a filename that cannot be guessed, leaves this method.
        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked after the transfer, so a cancelled download, which onStartCommand reported, is
        // not reported as downloaded even when a file was returned.
        if (cancelled) {
            return;
        }
        if (file != null) {
            broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
        }
    }

    /**
     * Returns the target file on success, or when it already exists and overwrite is false;
     * returns null after an IOException has been broadcast as an error.
     */
    private File downloadFile(String uri, String path, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (uri == null || path == null) {
            return null;
        }
        File file = new File(path);
        // A directory target gets a file name that URLUtil guesses from the URL, and the download
        // is written inside that directory.
        if (file.isDirectory()) {
            // Try to determine filename.
            String filename = URLUtil.guessFileName(uri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, filename);
        }

        // An existing file is returned untouched, and onHandleIntent then reports it as
        // downloaded.
        if (!overwrite && file.exists()) {
            return file;
        }
        // Keeps Wi-Fi on for the transfer; the finally block releases the lock on every exit from
        // the try, including uncaught exceptions.
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees the lock.
                wifiLock.setReferenceCounted(false);
                // A failing acquire is only logged, and the download goes on without the lock.
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            try {
                String absolutePath = file.getAbsolutePath();
                Intent intent = new Intent();
                intent.setAction(DOWNLOADING_ACTION);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    // The request's extras are copied first, then EXTRA_FROM_URI and EXTRA_TO_PATH
                    // overwrite them, so receivers see the resolved absolute path.
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(EXTRA_TO_PATH, absolutePath);
                // Broadcasts the Intent to receivers in this app.
                broadcaster.sendBroadcast(intent);
                // This copy of the request intent becomes the template for every progress
                // broadcast of this transfer.
                task = new DownloadProgressListener(uri, new Intent(originalIntent));
                if (uri == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                HttpURLConnection connection = HttpDownloader.openConnection(uri, acceptHeader, null, 30000, 60000);
                if (connection != null) {
                    // A matching content type is raised as FileNotFoundException, which is an
                    // IOException, so it ends in the error broadcast below with that message.
                    if (unacceptableMimeTypes != null && HttpDownloader.hasContentType(connection, unacceptableMimeTypes)) {
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    HttpDownloader.downloadToFile(connection, file, task);
                }
                return file;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(uri, e.getMessage(), originalIntent);
            }
        } finally {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    /**
     * Each broadcast helper builds the same shape: the request's extras first, then the fields it
     * sets, sent only within this app through LocalBroadcastManager.
     */
    private void broadcastDownloaded(String uri, String filepath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(DOWNLOADED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, filepath);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastCancelled(String uri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(CANCELLED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, uri);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String uri, String message, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Receives progress calls from HttpDownloader on the worker thread, turns each one into a
     * progress broadcast while not cancelled, and hands the cancel flag back.
     */
    final class DownloadProgressListener implements HttpDownloader.ProgressListener {
        private String fromUri;
        private Intent originalIntent;

        DownloadProgressListener(String uri, Intent originalIntent) {
            this.fromUri = uri;
            this.originalIntent = originalIntent;
        }

        /**
         * Set from the main thread by onStartCommand and onDestroy, hence volatile.
         */
        volatile boolean cancelled;
        /**
         * Zero until setTotalBytes is called; progress broadcasts carry whatever value is set at
         * the time of each call.
         */
        private long totalBytes;

        @Override
        public final boolean onProgress(long bytesProcessed) {
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction(PROGRESS_ACTION);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, bytesProcessed);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcaster.sendBroadcast(intent);
            }
            // Returned on every call, so HttpDownloader can see a cancel that was set since the
            // last chunk.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getChunkSize() {
            // Five percent of the total with a 2 MiB floor: 100 MiB gives 5 MiB, while 10 MiB
            // gives 0.5 MiB and so uses 2 MiB, as does an unknown total of 0.
            return Math.max((int) (totalBytes * .05), 2 * 1024 * 1024);
        }
    }
}
