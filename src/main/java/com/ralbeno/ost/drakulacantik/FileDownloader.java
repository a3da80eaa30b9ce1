package com.ralbeno.ost.drakulacantik;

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

/**
 * This class is instantiated and started as a service to perform the downloading of a file.
 * <p/>
 * Started with an Intent. Send it an Intent with ACTION_CANCEL and it will stop.
 */
public class FileDownloader extends IntentService {

    /**
     * Callback that is called internally while a file is being downloaded.
     */
    private final class ProgressListener implements UrlDownloader.Callback {
        private String fromUri;
        private Intent requestIntent;
        private long totalBytes;
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getChunkSize() {
            // Example: 100 MB total gives 5 MB chunks, while 10 MB total gives 0.5 MB, which is
            // raised to 2 MB. Before setTotalBytes is called, or with a size of 0, the chunk is 2
            // MB. The double-to-int cast saturates at Integer.MAX_VALUE rather than wrapping.
            return Math.max((int) (totalBytes * 0.05), 1024 * 1024 * 2); // 5% of the total size, but no less than 2MB
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Progress is broadcast only until cancelled; the flag is handed back to the caller on
            // every call. The service's own flag counts too: a cancel taken before this listener
            // was set flagged only the service.
            if (FileDownloader.this.cancelled) cancelled = true;
            if (!cancelled)
                sendProgressBroadcast(fromUri, progressBytes, totalBytes, requestIntent);
            return cancelled;
        }
    } // ProgressListener class

    /* Broadcast actions:
     * These Strings are used in broadcast intents to notify other components about the download.
     * All broadcasts use the category Intent.CATEGORY_DEFAULT.
     *
     * IMPORTANT NOTE: Extras from requestIntent will also be included.
     */

    // Broadcast Action: There was an error while downloading the file.
    // Returned Intent Extra:
    //  EXTRA_FROM_URI: The uri that was requested.
    //  EXTRA_ERROR_MESSAGE: Error message.
    private static final String BROADCAST_ACTION_ERROR = "com.ralbeno.ost.drakulacantik.FileDownloader.broadcast.ERROR";

    // Broadcast Action: Download started.
    // Returned Intent Extra:
    //  EXTRA_FROM_URI: The uri that was requested.
    //  EXTRA_TO_PATH: The absolute path of the file being downloaded to.
    private static final String BROADCAST_ACTION_DOWNLOADING = "com.ralbeno.ost.drakulacantik.FileDownloader.broadcast.DOWNLOADING";

    // Broadcast Action: Download in progress.
    // Returned Intent Extra:
    //  EXTRA_FROM_URI: The uri that was requested.
    //  EXTRA_PROGRESS_BYTES: Number of bytes read so far.
    //  EXTRA_TOTAL_BYTES: Total number of bytes in the file.
    private static final String BROADCAST_ACTION_PROGRESS = "com.ralbeno.ost.drakulacantik.FileDownloader.broadcast.PROGRESS";

    // Broadcast Action: The file was downloaded.
    // Returned Intent Extra:
    //  EXTRA_FROM_URI: The uri that was requested.
    //  EXTRA_TO_PATH: The absolute path of the downloaded file.
    private static final String BROADCAST_ACTION_DOWNLOADED = "com.ralbeno.ost.drakulacantik.FileDownloader.broadcast.DOWNLOADED";

    // Broadcast Action: Download cancelled.
    // Returned Intent Extra:
    //  EXTRA_FROM_URI: The uri that was requested.
    private static final String BROADCAST_ACTION_CANCELLED = "com.ralbeno.ost.drakulacantik.FileDownloader.broadcast.CANCELLED";


    /* Actions:
     * These Strings are used for Intent.getAction() to tell the FileDownloader what it needs to do.
     */
    public static final String ACTION_CANCEL = "com.ralbeno.ost.drakulacantik.FileDownloader.action.CANCEL";

    /* Extras: These Strings are used in a requestIntent to pass the FileDownloader service its parameters.
     * They are also used as broadcast intent extras.
     */
    // Extra: The URI to get the file from.
    public static final String EXTRA_FROM_URI = "com.ralbeno.ost.drakulacantik.extra.FROM_URI";
    // Extra: The path to save the downloaded file to, or directory to download to.
    public static final String EXTRA_TO_PATH = "com.ralbeno.ost.drakulacantik.extra.TO_PATH";
    // Extra: Optional. Sets the accept header in the request
    public static final String EXTRA_ACCEPT_HEADER = "com.ralbeno.ost.drakulacantik.extra.ACCEPT_HEADER";
    // Extra: Optional. If an attempt is made to download a mime type from this list, it will be refused.
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ralbeno.ost.drakulacantik.extra.UNACCEPTABLE_MIME_TYPES";
    // Extra: Optional. If this is true it will redownload any previously downloaded files. If false, it will not download if the file already exists. Default is true.
    public static final String EXTRA_OVERWRITE = "com.ralbeno.ost.drakulacantik.extra.OVERWRITE";
    // Extra: Optional. Time stamp of the request; a cancel request older than the current download is ignored.
    public static final String EXTRA_TIMESTAMP = "com.ralbeno.ost.drakulacantik.extra.TIMESTAMP";
    // Extra: Only used for broadcast Intents. The progress bytes.
    public static final String EXTRA_PROGRESS_BYTES = "com.ralbeno.ost.drakulacantik.extra.PROGRESS_BYTES";
    // Extra: Only used for broadcast Intents. The total bytes.
    public static final String EXTRA_TOTAL_BYTES = "com.ralbeno.ost.drakulacantik.extra.TOTAL_BYTES";
    // Extra: Only used for error broadcasts. The error message.
    public static final String EXTRA_ERROR_MESSAGE = "com.ralbeno.ost.drakulacantik.extra.ERROR_MESSAGE";

    // used to send broadcasts
    LocalBroadcastManager broadcastManager;

    // Things to keep track of when broadcasting progress or result
    private volatile String fromUri;
    /**
     * Written on the worker thread in onHandleIntent and read on the main thread in
     * onStartCommand, hence volatile.
     */
    private volatile long timestamp;

    private volatile boolean cancelled;
    /**
     * Set for each download so onStartCommand and onDestroy, on the main thread, can flag the
     * running listener.
     */
    volatile ProgressListener progressListener;


    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onStartCommand, so every broadcast path finds this set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the running listener, so a download on the worker thread
        // stops sending progress.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while a
     * download is running instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Listen for cancel requests
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // Example: the current download is stamped 500. A cancel stamped 400 is ignored,
                // and one stamped 500 or 600 cancels. A stamp of 0 on either side always passes.
                boolean timestampMatches = (cancelTimestamp == 0) || (this.timestamp == 0) || (cancelTimestamp >= this.timestamp); // If no time stamp given, just cancel anyway
                // A null URI cancels whatever is running, regardless of timestamp; an empty URI
                // never matches.
                if (uri == null || (uri.length() > 0 && uri.equals(this.fromUri) && timestampMatches)) {
                    // Cancel this download
                    cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;
                    sendCancelledBroadcast(fromUri, intent);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was already handled in onStartCommand; it is no download request.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        cancelled = false;
        // Kept in fields before downloading so cancel requests can be matched against the current
        // download.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String saveToPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        File downloadedFile;
        // Both extras are required; if either is missing, an error broadcast is sent and nothing
        // is downloaded.
        if (fromUri != null && saveToPath != null) {
            downloadedFile = downloadFile(fromUri, saveToPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        } else {
            sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // A cancel handled in onStartCommand already broadcast CANCELLED there, so listeners may
        // receive it twice.
        if (cancelled) {
            sendCancelledBroadcast(fromUri, intent);
        } else {

            // Null means downloadFile has already sent an error broadcast.
            if (downloadedFile != null) {
                sendDownloadedBroadcast(fromUri, downloadedFile.getAbsolutePath(), intent);
            }
        }
    }


    /**
     * Downloads a file from a URI.
     * Sends a downloading broadcast when the download starts and an error broadcast if it fails.
     *
     * @param fromUri              The URI to get the file from.
     * @param saveToPath           The path to save the downloaded file to, or directory to download to.
     * @param acceptHeader         sets the accept header in the request
     * @param unacceptableMimeTypes If an attempt is made to download a mime type from this list, it will be refused.
     * @param overwrite             If true, any previously downloaded file will be overwritten.  If false it won't download if the file already exists.
     * @param requestIntent        The Intent passed into this Intent Service. Extras will be copied into broadcast Intents.
     * @return Returns a java.io.File representing the downloaded file if the download was successful. If the file already existed and overwrite is false, that is returned.  Returns null if there was an error.
     */
    private File downloadFile(String fromUri, String saveToPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
        File saveToFile;
        if (fromUri == null || saveToPath == null) {
            return null;
        }
        File saveToFileOrFolder = new File(saveToPath);
        // If saving to a folder, work out a filename
        if (saveToFileOrFolder.isDirectory()) {
            // Work out filename from path
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename != null) {
                saveToFile = new File(saveToFileOrFolder, filename);
            } else {
                // IllegalArgumentException is not an IOException, so it escapes the catch below
                // and no error broadcast is sent.
                throw new IllegalArgumentException(this.getString(R.string.unable_to_determine_filename));
            }
        } else {
            saveToFile = saveToFileOrFolder;
        }

        // Check if it's already downloaded
        if (!overwrite && saveToFile.exists()) {
            return saveToFile;
        }

        WifiManager.WifiLock wifilock = null;
        try {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifilock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            if (wifilock != null) {
                // Not reference counted, so the single release in finally frees the lock however
                // many times it was acquired.
                wifilock.setReferenceCounted(false);
                try {
                    wifilock.acquire();
                } catch (UnsupportedOperationException ex) {
                    ex.printStackTrace();
                }
            }

            sendDownloadingBroadcast(fromUri, saveToFile.getAbsolutePath(), requestIntent);

            // The listener gets its own copy of the request intent, and keeping it in the field
            // lets cancel requests reach it.
            progressListener = new ProgressListener(fromUri, new Intent(requestIntent));

            UrlDownloader.download(fromUri, saveToFile, acceptHeader, unacceptableMimeTypes, progressListener);


            return saveToFile;

        } catch (IOException ex) {
            ex.printStackTrace();
            sendErrorBroadcast(fromUri, ex.getMessage(), requestIntent);

        } finally {

            // Unlock wifilock
            if (wifilock != null && wifilock.isHeld())
                wifilock.release();
        }

        return null;
    }

    private void sendDownloadingBroadcast(String fromUri, String saveToPath, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            // Request extras go in first, so the FROM_URI and TO_PATH put after them replace any
            // same-named request values.
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, saveToPath);

        broadcastManager.sendBroadcast(intent);
    }

    // Download was cancelled
    private void sendCancelledBroadcast(String fromUri, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A cancel may come with no extras at all.
        if (requestIntent != null && requestIntent.getExtras() != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);

        broadcastManager.sendBroadcast(intent);
    }

    // Send download progress broadcast
    private void sendProgressBroadcast(String fromUri, long progressBytes, long totalBytes, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

        broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloadedBroadcast(String fromUri, String saveToPath, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, saveToPath);

        broadcastManager.sendBroadcast(intent);

    }

    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

        broadcastManager.sendBroadcast(intent);
    }
}
