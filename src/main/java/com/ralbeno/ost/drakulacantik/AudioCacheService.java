/*
 * Runs a service that owns the audio cache map in use and drives four helper services:
 * FileDownloader fetches URLs into cache paths, AudioCacheSaver and AudioCacheLoader write and
 * read named cache files, and AudioCacheUpdater writes a finished download into a cache file other
 * than the current one. Requests arrive as start-command intents or as direct calls on the bound
 * instance. Results come back as local broadcasts, which four inner receivers turn into map status
 * changes and re-broadcast as AudioCache actions. Maps are kept in a static table keyed by cache
 * filename, and registerMap fills it before each save. The service stays in the foreground while
 * activeDownloads is above zero, and it saves when the last download finishes or the service is
 * destroyed, but only if changedAt is newer than savedAt.
 */
package com.ralbeno.ost.drakulacantik;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the audio cache map, starts downloads, loads and saves of cache files
 * and forwards their results as local broadcasts.
 */
public class AudioCacheService extends Service implements CacheController {

    /**
     * Also names the SharedPreferences file that holds the notfound_ flags read by mergeCache and
     * written by markNotFound.
     */
    private static final String TAG = "AudioCacheService";

    //cache maps shared by their filename
    private static Map<String, AudioCacheMap> sharedCacheMaps;

    /**
     * All result and status intents go out through this local manager, and the four receivers
     * listen on it, so none of these broadcasts leave the app's process.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Each receiver is created and registered in onCreate only while its field is null, and it is
     * unregistered and nulled in onDestroy, so a second onCreate on the same instance does not
     * register twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Cache file the current map belongs to; empty means no file is selected yet, which selectFile
     * treats as taking over the current content. Downloads carry it as AUDIO_CACHE_FILENAME, so
     * results can be matched to the file they were started for.
     */
    private String currentFilename = "";
    /**
     * Name of the save in progress, or empty; startSaver refuses a second save of the same name,
     * and saver broadcasts for any other name are ignored.
     */
    private String savingFilename;
    /**
     * Name of the load in progress, or empty; startLoader skips a repeat request for it, and
     * loader CANCELLED, FILE_NOT_FOUND and ERROR broadcasts are only acted on for it.
     */
    private String loadingFilename;
    /**
     * A file to load once the running save ends; every saver outcome starts that load and clears
     * this, and startLoader clears it when it loads the same file directly.
     */
    private String pendingFilename = "";
    /**
     * Millisecond timestamps: savedAt is when the last completed save started, changedAt is the
     * last status change or load, and saveStartedAt is the start of the running save;
     * hasUnsavedChanges compares the first two.
     */
    private long savedAt;
    private long changedAt;
    private long saveStartedAt;

    /**
     * URLs whose downloads are counted in activeDownloads. The set is created on first add and set
     * back to null when it empties, so every reader checks for null first.
     */
    private Set<String>pendingUrls;
    //active has to be a number instead of a bool to avoid messing with
    //overlapping async tasks
    private int activeDownloads;

    /**
     * Optional extra listener; cacheMapListener calls it after each STATUS_CHANGE broadcast.
     */
    private StatusListener listener;

    /**
     * Given to each map this service creates, so a delete reported by the map becomes a DELETED
     * broadcast, or an ERROR broadcast with the localized message naming the target path.
     */
    private AudioCacheMap.DeleteListener cacheEventListener = new AudioCacheMap.DeleteListener() {

        @Override
        public void onDeleted(String from, String to, boolean success) {

            if (success) {

                broadcastDeleted(from, to);
            }
            else {

                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, to));
            }
        }
    };

    /**
     * The map currently in use. switchCache and mergeAndDelete replace it and onDestroy sets it to
     * null, so most public methods check it for null and fall back to false, empty or no-op
     * answers.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheEventListener);


    /**
     * Attached as statusListener to each map that becomes current, so every status change of the
     * map in use reaches the broadcast below.
     */
    private StatusListener cacheMapListener = new StatusListener() {

        @Override
        public void onStatusChanged(String url, CacheItem.CacheStatus status) {

            // Every status change stamps changedAt, so hasUnsavedChanges stays true until a save
            // started after it completes.
            changedAt = System.currentTimeMillis();

            Intent i = new Intent();
            i.setAction("com.ralbeno.ost.drakulacantik.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);

            // The status travels as its enum name, which CacheItem.CacheStatus.valueOf can turn
            // back into the constant.
            i.putExtra("com.ralbeno.ost.drakulacantik.extra.STATUS", status.name());
            i.putExtra("com.ralbeno.ost.drakulacantik.extra.FILE", url);

            broadcaster.sendBroadcast(i);

            if (listener != null) {

                listener.onStatusChanged(url, status);
            }
        }
    };


    /**
     * Runs once per instance and wires the service up: it gives the static helpers their context,
     * creates the notification channel, attaches the status listener, and registers four
     * receivers, each with an IntentFilter of one helper's broadcast actions.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);

        // NetworkUtils and AudioCacheMap are used without a Context; they get theirs here.
        NetworkUtils.context = getApplicationContext();
        // Downloads go to an audio_cache folder inside the app's cache directory, which the system
        // may clear when storage runs low.
        AudioCacheMap.directory = new File(getCacheDir(), "audio_cache").getPath();

        // Kept so the download receiver can repost the progress notification.
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+
            int importance = NotificationManager.IMPORTANCE_LOW;
            // The channel id audio_cache must match the id passed to the notification builder, or
            // the notification is not posted on API 26 and later.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), importance);

            // A hidden lock-screen entry and no badge, lights or vibration keep the ongoing
            // download notice quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            notificationManager.createNotificationChannel(channel);
        }

        //the static empty map does not have the configured listeners, so replace it
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {

            cacheMap = new AudioCacheMap(cacheEventListener);
        }

        // Set after the replacement check, so whichever map ends up current reports through
        // cacheMapListener.
        cacheMap.statusListener = cacheMapListener;

        if (downloaderReceiver == null) {

            // The DEFAULT category is listed because every category on an incoming intent must
            // appear in the filter for it to match.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.ralbeno.ost.drakulacantik.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ralbeno.ost.drakulacantik.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ralbeno.ost.drakulacantik.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ralbeno.ost.drakulacantik.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ralbeno.ost.drakulacantik.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {

                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.ralbeno.ost.drakulacantik.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ralbeno.ost.drakulacantik.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ralbeno.ost.drakulacantik.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {

                broadcaster.registerReceiver(saverReceiver, filter);
                // Starts with no save in progress; before this the field is null.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.ralbeno.ost.drakulacantik.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ralbeno.ost.drakulacantik.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ralbeno.ost.drakulacantik.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ralbeno.ost.drakulacantik.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {

                broadcaster.registerReceiver(loaderReceiver, filter);
                // Starts with no load in progress; before this the field is null.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {

            IntentFilter filter = new IntentFilter();
            // Results of writing a download into another cache file; they identify the download by
            // URL in KEY rather than by a filename.
            filter.addAction("com.ralbeno.ost.drakulacantik.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ralbeno.ost.drakulacantik.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ralbeno.ost.drakulacantik.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {

                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }

    }


    /**
     * Dispatches on the intent action, and FILENAME falls back to currentFilename when it is
     * missing or empty. With START_NOT_STICKY, the system does not restart the killed service with
     * a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final String action = intent.getAction();

        // Only brings the service up; creating it already ran onCreate.
        if (action.equals("com.ralbeno.ost.drakulacantik.AudioCache.action.START")) {

            //NOOP

        } else if (action.equals("com.ralbeno.ost.drakulacantik.AudioCache.action.SAVE_CACHE")) {

            String filename = intent.getStringExtra("com.ralbeno.ost.drakulacantik.extra.FILENAME");

            if (filename == null || filename.length() == 0) {

                filename = currentFilename;
            }

            // A plain SAVE_CACHE always saves; an autosave (ONLY_IF_CHANGED) saves only while
            // changedAt is newer than savedAt.
            if (!isAutosaving(intent) || hasUnsavedChanges()) {

                saveCache(filename);
            }

        } else if (action.equals("com.ralbeno.ost.drakulacantik.AudioCache.action.LOAD_CACHE")) {

            String filename;

            filename = intent.getStringExtra("com.ralbeno.ost.drakulacantik.extra.FILENAME");

            if (filename == null || filename.length() == 0) {

                filename = currentFilename;
            }

            // startLoader ignores the request while the same file is already loading.
            startLoader(filename);

        }
        else if (action.equals("com.ralbeno.ost.drakulacantik.AudioCache.action.SET_ITEM")) {

            //NOOP
        }
        else if (action.equals("com.ralbeno.ost.drakulacantik.AudioCache.action.DOWNLOAD")) {

            String url = intent.getStringExtra("com.ralbeno.ost.drakulacantik.extra.FROM_URI");
            // OVERWRITE forces a new download even when a cached file exists; AUTOPLAY and its
            // PendingIntent travel with the download and are fired when it completes.
            boolean overwrite = intent.getBooleanExtra("com.ralbeno.ost.drakulacantik.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ralbeno.ost.drakulacantik.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ralbeno.ost.drakulacantik.extra.AUTOPLAY_INTENT");

            startDownload(url, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.ralbeno.ost.drakulacantik.AudioCache.action.DELETE")) {

            String url = intent.getStringExtra("com.ralbeno.ost.drakulacantik.extra.FROM_URI");

            // The return value is dropped; the outcome of the file deletion arrives later as a
            // DELETED or ERROR broadcast.
            deleteCache(url);
        }

        return START_NOT_STICKY;
    }


    //save only if the cache changed since the last save
    private boolean isAutosaving(Intent intent) {

        // A missing extra reads as false, so a SAVE_CACHE without it saves unconditionally.
        return intent.getBooleanExtra("com.ralbeno.ost.drakulacantik.extra.ONLY_IF_CHANGED", false);
    }


    /**
     * Called when the last download finishes and from onDestroy; it saves under currentFilename,
     * and startSaver skips the save while that name is empty.
     */
    private void saveIfChanged() {

        if (hasUnsavedChanges()) {

            startSaver(currentFilename, cacheMap);
        }
    }


    /**
     * Saves even when nothing changed; empty names and repeats of the running save are filtered in
     * startSaver.
     */
    private void saveCache(final String filename) {

        startSaver(filename, cacheMap);
    }


    /**
     * Starts AudioCacheSaver for a named file unless a save of that same name is running. The map
     * is registered under the filename first, since only the name travels in the intent.
     * saveStartedAt is stamped here so SAVED can copy it into savedAt. Example: saving a.cache
     * while a.cache saves is dropped; saving b.cache then replaces savingFilename, so the later
     * SAVED for a.cache is ignored.
     */
    private void startSaver(String filename, AudioCacheMap map) {

        if (filename != null && filename.length() > 0) {

            if (map != null && !filename.equals(savingFilename)) {

                final Intent intent = new Intent(this, AudioCacheSaver.class);

                registerMap(filename, map);
                intent.putExtra("com.ralbeno.ost.drakulacantik.extra.FILENAME", filename);

                savingFilename = filename;
                saveStartedAt = System.currentTimeMillis();

                // On Android 8 and later, a service started this way must call startForeground
                // within a short time or the system stops it.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }


    /**
     * Starts AudioCacheLoader for the file unless that same file is already loading; the result
     * comes back through AudioCacheLoaderReceiver. Loading the file that was waiting in
     * pendingFilename clears that wait.
     */
    void startLoader(String filename) {

        if (filename != null && filename.length() > 0) {

            if (!filename.equals(loadingFilename)) {

                final Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.ralbeno.ost.drakulacantik.extra.FILENAME", filename);

                loadingFilename = filename;

                this.startService(intent);

                if (filename.equals(pendingFilename)) {

                    pendingFilename = "";
                }
            }
        }
    }


    //registers the map under the given key, a null map removes the key
    public static void registerMap(String key, AudioCacheMap map) {

        // Null or empty keys are ignored. The table is created on first use as a
        // ConcurrentHashMap, which rejects null values, so a null map removes the key instead.
        if (key != null && key.length() > 0) {

            if (sharedCacheMaps == null) {

                sharedCacheMaps = new ConcurrentHashMap<>();
            }

            if (sharedCacheMaps != null) {

                if (map != null) {

                    sharedCacheMaps.put(key, map);
                }
                else {

                    sharedCacheMaps.remove(key);
                }
            }
        }
    }


    /**
     * Returns null for an empty key, before any map was registered, and for an unknown key.
     */
    public static AudioCacheMap getMap(String key) {

        if (key != null && key.length() > 0 && sharedCacheMaps != null) {

            return sharedCacheMaps.get(key);
        }

        return null;
    }


    /**
     * Asks AudioCacheLoader to load another cache file with MERGE_AND_DELETE; on LOADED,
     * mergeAndDelete lets that file's map absorb the current one and then deletes the file. The
     * current file and files flagged notfound_ are skipped. filename must be non-null.
     */
    public void mergeCache(String filename) {

        if (filename.length() > 0) {

            boolean notFound = false;
            int length = filename.length();

            if (length > 0 ) {

                // markNotFound sets this flag once a merge file was missing or already merged, so
                // that file is not requested again.
                SharedPreferences prefs = this.getSharedPreferences(TAG, Context.MODE_PRIVATE);
                if (prefs != null) {

                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }

            // Merging the current file into itself is skipped.
            if (!notFound && !filename.equals(currentFilename)) {

                final Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.ralbeno.ost.drakulacantik.extra.FILENAME", filename);
                intent.putExtra("com.ralbeno.ost.drakulacantik.extra.MERGE_AND_DELETE", true);

                this.startService(intent);
            }
        }


    }


    /**
     * Makes the map for filename current. With no registered map, it keeps cacheMap (merge) or
     * replaces it (no merge), registers it under filename and asks for the file to be loaded. With
     * a registered map, it attaches both listeners so that map's events reach this service, and
     * when merging it first folds the old current map into it.
     */
    private void switchCache(String filename, boolean merge) {

        AudioCacheMap map = getMap(filename);

        if (map == null) {

            //no map registered yet, create a new one (merging: keep the current one) and load its content
            if (!merge) {
                cacheMap = new AudioCacheMap(cacheEventListener);
            }
            // Set in both cases, so the map that is now current reports through this service.
            cacheMap.statusListener = cacheMapListener;

            registerMap(filename, cacheMap);
            // Until the LOADED broadcast arrives, the current map is this one; LOADED merges it into the file's.
            startLoader(filename);
        }

        else {

            map.deleteListener = cacheEventListener;
            map.statusListener = cacheMapListener;

            // The identity check keeps a map from merging into itself when it is already current.
            if (merge && cacheMap != null && map != cacheMap) {

                map.merge(cacheMap);
            }

            cacheMap = map;

        }

        // Set after the map change. LOADED for a file is only applied while that file is
        // currentFilename, so setting it here lets the load started above take effect when it
        // arrives.
        currentFilename = filename;

    }


    /**
     * Switches to another cache file, and filename must be non-null. Selecting the current file
     * does nothing, and with no current file the content in use is carried over to the new one.
     * Otherwise the current map is saved under the old name before switching without merge; if
     * cacheMap is null, the switch happens without a save. Example: from a.cache,
     * selectFile("b.cache") saves a.cache, then makes current either the map registered for
     * b.cache or a new map that loads b.cache.
     */
    public void selectFile(String filename) {

        if (filename.length() > 0) {

            if (cacheMap != null) {

                if (filename.equals(currentFilename)) {

                    //nothing to do
                    return;
                }

                else if (currentFilename == null || currentFilename.length() <= 0) {

                    //no previous file, take the current content over
                    switchCache(filename, true);
                    return;
                }

                //flush and save the currently used map before switching
                registerMap(currentFilename, cacheMap);

                // After the switch the old name still maps to this map in the shared table, so
                // switching back reuses it instead of loading the file again.
                saveCache(currentFilename);
            }

            switchCache(filename, false);
        }
    }


    private boolean hasUnsavedChanges() {

        // Both stamps start at 0, so a fresh service reports no unsaved changes until the first
        // status change or load. Example: changedAt 1500 and savedAt 1200 give true; after a save
        // started at 1600 completes it is false.
        return changedAt > savedAt;
    }


    /**
     * Creates the set on first use, because removePending sets it to null when it empties.
     */
    private void addPending(String url) {

        if (pendingUrls == null) {

            pendingUrls = new ArraySet<String>();
        }

        pendingUrls.add(url);

    }


    /**
     * False for a null URL or while no download is pending.
     */
    boolean isPending(String url) {

        return null != pendingUrls && null != url && pendingUrls.contains(url);
    }


    /**
     * Downloads without overwrite or autoplay and returns startDownload's result.
     */
    public boolean enqueueDownload (String from) {

        return startDownload (from, false, false, null);
    }

    /**
     * Set in onCreate; the download receiver uses it to repost the notification with progress.
     */
    private NotificationManager notificationManager;
    /**
     * A single builder is reused, so text and progress set on it persist into later builds until
     * they are set again.
     */
    private NotificationCompat.Builder notificationBuilder;


    /**
     * Built on first use on the audio_cache channel; it is ongoing and alert-once, so progress
     * updates replace the notice without sound.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if (notificationBuilder == null) {

            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }


    /**
     * Returns true when the URL is already pending, already cached on disk, or handed to
     * FileDownloader, and false for a null or empty URL, no map or no network. Example: with
     * overwrite false, isCached true and the file present, it sets READY, broadcasts
     * ALREADY_IN_CACHE and returns true without downloading; if the file was deleted and the
     * network is up, it queues a new download instead.
     */
    public boolean startDownload (String from, boolean overwrite, boolean autoplay, PendingIntent playIntent) {

        boolean started;

        if (isPending(from)) {

            started = true;
        }

        else {

            final NotificationCompat.Builder builder = getNotificationBuilder();
            // Built up front with blank text; it is only posted if a download actually starts
            // below.
            final Notification n = builder.setContentText("").build();

            if (cacheMap != null && from != null && from.length() > 0) {

                //reuse the cached file unless it has to be overwritten
                if (!overwrite && cacheMap.isCached(from)) {

                    // isCached is backed by a check that the stored path still exists on disk; if
                    // it does not, the code falls through to a normal download.
                    final String to = cacheMap.getPath(from);
                    if (new File(to).exists()) {

                        started = true;
                        cacheMap.setStatus(from, CacheItem.CacheStatus.READY);

                        Intent i =new Intent();
                        i.setAction("com.ralbeno.ost.drakulacantik.AudioCache.broadcast.ALREADY_IN_CACHE");
                        i.addCategory(Intent.CATEGORY_DEFAULT);

                        i.putExtra("com.ralbeno.ost.drakulacantik.extra.FROM_URI", from);
                        i.putExtra("com.ralbeno.ost.drakulacantik.extra.TO_PATH", to);

                        broadcaster.sendBroadcast(i);

                        return started;
                    }

                    //else go on downloading as normal
                }

                // Without network, nothing is queued and the item's status is left unchanged.
                if (NetworkUtils.isAvailable()) {

                    cacheMap.setStatus(from, CacheItem.CacheStatus.QUEUED);

                    final String cachedir = cacheMap.getDirectory();

                    final File f = new File(cachedir);
                    // mkdirs creates the cache folder and any parents on first use and does
                    // nothing when it already exists.
                    f.mkdirs();

                    // A fresh path is created and stored in the map first, so TO_PATH below reads
                    // back the stored value.
                    final String path = cacheMap.createPath(from);

                    cacheMap.setPath(from, path);

                    final Intent intent = new Intent(this, FileDownloader.class);

                    intent.putExtra("com.ralbeno.ost.drakulacantik.extra.FROM_URI", from);
                    intent.putExtra("com.ralbeno.ost.drakulacantik.extra.TO_PATH", cacheMap.getPath(from));
                    intent.putExtra("com.ralbeno.ost.drakulacantik.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.ralbeno.ost.drakulacantik.extra.AUTOPLAY", autoplay);

                    // FileDownloaderReceiver compares this name with currentFilename when results
                    // arrive; if the current file has changed by then, a finished download is
                    // written into this file through AudioCacheUpdater.
                    intent.putExtra("com.ralbeno.ost.drakulacantik.extra.AUDIO_CACHE_FILENAME", currentFilename);

                    intent.putExtra("com.ralbeno.ost.drakulacantik.extra.TIMESTAMP", System.currentTimeMillis());

                    if (playIntent != null) {

                        intent.putExtra("com.ralbeno.ost.drakulacantik.extra.AUTOPLAY_INTENT", playIntent);
                    }

                    // The overwrite choice is made above, so the downloader is always given false.
                    intent.putExtra("com.ralbeno.ost.drakulacantik.extra.OVERWRITE", false);

                    ArrayList<String> mimes = new ArrayList<>();
                    mimes.add("text/html");
                    intent.putStringArrayListExtra("com.ralbeno.ost.drakulacantik.extra.UNACCEPTABLE_MIME_TYPES", mimes);

                    // The counter rises and the foreground notification is posted only for a
                    // download that is started; finishDownload undoes both.
                    activeDownloads++;
                    startForeground(R.id.audio_download_notification, n);

                    startService(intent);

                    started = true;

                    // Marked pending after the start, so the DOWNLOADING broadcast for this URL
                    // finds it pending and does not count it a second time.
                    addPending(from);

                } else {

                    started = false;
                }

            } else {

                started = false;
            }

        }

        return started;
    }


    /**
     * Only QUEUED or DOWNLOADING items get a CANCEL request. The receiver's CANCELLED branch later
     * sets the status and ends the count, so nothing changes here right away.
     */
    public void cancelDownload(String url) {

        if (cacheMap != null && (url != null && url.length() > 0)) {

            CacheItem.CacheStatus status = cacheMap.getStatus(url);

            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {

                final Intent intent = new Intent("com.ralbeno.ost.drakulacantik.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

                intent.putExtra("com.ralbeno.ost.drakulacantik.extra.FROM_URI", url);
                intent.putExtra("com.ralbeno.ost.drakulacantik.extra.TIMESTAMP", System.currentTimeMillis() );

                intent.putExtra("com.ralbeno.ost.drakulacantik.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);

            }
        }
    }


    /**
     * Deletes the cache for given key
     * @param from url the cache for which should be deleted
     * @return true if there was any cachehit to delete
     */
    public boolean deleteCache(final String from) {

        // For a cached entry whose file exists, FileDeleteTask deletes the file and the outcome is
        // reported later. For a missing file, the entry is only marked not downloaded and READY.
        // The result is true for any cached entry, even when the path is empty or before the file
        // is gone.
        boolean deleted = false;


        if (cacheMap != null && from != null && from.length() > 0 ) {

            if (cacheMap.isCached(from)) {

                final String to = cacheMap.getPath(from);
                if (to != null && to.length() > 0) {

                    final File file = new File(to);
                    if (file.exists()) {

                        // The callback uses the final from and to captured here; on success it
                        // marks the entry not downloaded and READY before broadcasting DELETED.
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onDeleted(boolean deleted) {

                                if (deleted) {

                                    cacheMap.setDownloaded(from, false);

                                    cacheMap.setStatus(from, CacheItem.CacheStatus.READY);

                                    broadcastDeleted(from, to);

                                } else {

                                    broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, to));
                                }

                            }
                        });
                        task.execute(to);

                    }
                    else {

                        // With no file on disk, the entry is reset at once and no DELETED
                        // broadcast is sent.
                        cacheMap.setDownloaded(from, false);
                        cacheMap.setStatus(from, CacheItem.CacheStatus.READY);
                    }
                }

                deleted = true;
            }
        }

        return deleted;
    }


    public CacheItem getItem(String fromUri) {

        CacheItem item;

        if (cacheMap != null) {

            // The item comes from the map in use, so after selectFile the same URL may yield a
            // different item.
            item = cacheMap.getItem(fromUri);

        } else {

            //just not to return any nulls
            item = CacheItem.empty();
        }

        return item;
    }


    /**
     * False while there is no map, as after onDestroy.
     */
    public boolean isTracked(String fromUrl) {

        if (cacheMap != null) {

            return cacheMap.isTracked(fromUrl);

        } else {

            return false;
        }
    }


    /**
     * Uses the same null fallback as isTracked.
     */
    public boolean isCached(String fromUri) {

        if (cacheMap != null) {

            return cacheMap.isCached(fromUri);

        } else {

            return false;
        }
    }

    /**
     * Does nothing while there is no map; the same holds for the setters below.
     */
    public void setDownloaded(String fromUri, boolean state) {

        if (cacheMap != null) {

            cacheMap.setDownloaded(fromUri, state);

        }
    }


    public void setProgress(String fromUri, int progress) {

        if (cacheMap != null) {

            cacheMap.setProgress(fromUri, progress);

        }
    }


    public void setStatus(String fromUri, CacheItem.CacheStatus status) {

        if (cacheMap != null) {

            cacheMap.setStatus(fromUri, status);

        }
    }


    /**
     * Returns an empty string rather than null while there is no map.
     */
    public String getPath(String fromUri) {

        if (cacheMap != null) {

            return cacheMap.getPath(fromUri);

        } else {

            return "";
        }

    }


    /**
     * Unregisters the receivers first, so no helper result reaches a service being torn down. It
     * then saves if changed while cacheMap still exists, and detaches both listeners so a map left
     * in the static table no longer calls back into this instance.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {

            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {

            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {

            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {

            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cacheMap is cleared, because startSaver registers and saves that map.
        saveIfChanged();

        if (cacheMap != null) {

            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();

    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();

    }


    /**
     * Returning true makes the system call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }


    /**
     * Each bind returns a new LocalBinder constructed with this service.
     */
    @Override
    public IBinder onBind(Intent intent) {

        return new LocalBinder<AudioCacheService>(this);
    }


    /**
     * Handles FileDownloader results. A result is mine when its AUDIO_CACHE_FILENAME equals
     * currentFilename, and results for other files are still applied when the current map tracks
     * the URL. DOWNLOADED, CANCELLED and ERROR call finishDownload when the result is mine or its
     * URL is pending, and a finished download for another file also goes to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            //download started for the currently used cache file
            boolean mine;

            final String filename = intent.getStringExtra("com.ralbeno.ost.drakulacantik.extra.AUDIO_CACHE_FILENAME");

            // A missing filename never counts as mine.
            mine = filename != null && filename.equals(currentFilename);


            if ("com.ralbeno.ost.drakulacantik.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                final String from = intent.getStringExtra("com.ralbeno.ost.drakulacantik.extra.FROM_URI");

                if (from != null && from.length() > 0) {

                    // cacheMap is used without a null check; onDestroy unregisters this receiver
                    // before it sets cacheMap to null.
                    if (mine || cacheMap.isTracked(from)) {

                        String to = intent.getStringExtra("com.ralbeno.ost.drakulacantik.extra.TO_PATH");

                        cacheMap.setStatus(from, CacheItem.CacheStatus.DOWNLOADING);

                        // A pending URL is one counted in activeDownloads: one that this service
                        // did not start is counted here, so that its end is balanced.
                        if (!isPending(from)) {

                            activeDownloads++;
                        }
                        // Added after the count check, so repeated DOWNLOADING broadcasts for one
                        // URL count it only once.
                        addPending(from);

                        Intent i = new Intent();
                        i.setAction("com.ralbeno.ost.drakulacantik.AudioCache.broadcast.DOWNLOADING");
                        i.addCategory(Intent.CATEGORY_DEFAULT);

                        i.putExtra("com.ralbeno.ost.drakulacantik.extra.FROM_URI", from);
                        i.putExtra("com.ralbeno.ost.drakulacantik.extra.TO_PATH", to);

                        broadcaster.sendBroadcast(i);
                    }
                }
            }

            // A separate if rather than else if; the actions differ, so at most one of the two
            // branches runs.
            if ("com.ralbeno.ost.drakulacantik.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String from = intent.getStringExtra("com.ralbeno.ost.drakulacantik.extra.FROM_URI");

                if (from != null && from.length() > 0) {

                    boolean done = false;
                    if (mine || cacheMap.isTracked(from)) {

                        final String to = intent.getStringExtra("com.ralbeno.ost.drakulacantik.extra.TO_PATH");
                        // The map is marked before autoplay fires and before the DOWNLOADED
                        // broadcast goes out.
                        cacheMap.setDownloaded(from, true);

                        cacheMap.setStatus(from, CacheItem.CacheStatus.DOWNLOADED);

                        final boolean autoplay = intent.getBooleanExtra("com.ralbeno.ost.drakulacantik.extra.AUTOPLAY", false);
                        if (autoplay) {

                            final PendingIntent play = intent.getParcelableExtra("com.ralbeno.ost.drakulacantik.extra.AUTOPLAY_INTENT");

                            if (play != null) {

                                try {

                                    // send throws CanceledException if the PendingIntent was
                                    // cancelled; the download still completes normally.
                                    play.send();

                                } catch (PendingIntent.CanceledException e) {
                                    //ignored
                                }
                            }
                        }

                        // Computed before removePending, because removing the URL would make
                        // isPending return false.
                        done = mine || isPending(from);

                        removePending(from);
                        broadcastDownloaded(from, to);

                        if (done) {

                            finishDownload();
                        }
                    }

                    //a download for another cache file has to be written into that file
                    if (!mine) {

                        final String to = intent.getStringExtra("com.ralbeno.ost.drakulacantik.extra.TO_PATH");
                        // startUpdater copies all of this intent's extras, so AUTOPLAY and
                        // AUTOPLAY_INTENT travel on. For a tracked URL, the branch above has
                        // already removed it from pending, so the updater's SAVED takes its
                        // not-pending path.
                        startUpdater(filename, from, to, intent);
                    }
                }

            }

            else if ("com.ralbeno.ost.drakulacantik.FileDownloader.broadcast.PROGRESS".equals(action)) {

                final String from = intent.getStringExtra("com.ralbeno.ost.drakulacantik.extra.FROM_URI");

                if (from != null && from.length() > 0) {

                    if (mine || cacheMap.isTracked(from)) {

                        // Missing byte counts read as 0.
                        final long current = intent.getLongExtra("com.ralbeno.ost.drakulacantik.extra.PROGRESS_BYTES", 0);
                        final long total = intent.getLongExtra("com.ralbeno.ost.drakulacantik.extra.TOTAL_BYTES", 0);

                        String filenameProgress = "";

                        String path = intent.getStringExtra("com.ralbeno.ost.drakulacantik.extra.TO_PATH");
                        if (path != null) {

                            // Only the last path segment is shown; for example,
                            // /cache/audio_cache/song.mp3 gives song.mp3.
                            filenameProgress = fileName(path);
                        }

                        //the progress shown on this notification
                        Notification n = getNotificationBuilder().setContentText(filenameProgress)
                                .setProgress((int) total, (int) current, false)
                                .build();

                        // Reposts under the id used by startForeground, so the foreground notice
                        // itself shows the file name and bytes; a total of 0 gives setProgress(0,
                        // 0, false), which shows no bar.
                        notificationManager.notify(R.id.audio_download_notification, n);

                    }
                }
            }

            else if ("com.ralbeno.ost.drakulacantik.FileDownloader.broadcast.CANCELLED".equals(action)) {

                final String from = intent.getStringExtra("com.ralbeno.ost.drakulacantik.extra.FROM_URI");

                if (from != null && from.length() > 0) {

                    if (mine || cacheMap.isTracked(from)) {

                        // The status is set for any tracked URL, but the count only ends for
                        // downloads that are mine or pending.
                        cacheMap.setStatus(from, CacheItem.CacheStatus.CANCELLED);

                        if (mine || isPending(from)) {

                            finishDownload();

                            removePending(from);
                        }
                    }
                }

            } else if ("com.ralbeno.ost.drakulacantik.FileDownloader.broadcast.ERROR".equals(action)) {

                final String from = intent.getStringExtra("com.ralbeno.ost.drakulacantik.extra.FROM_URI");

                if (from != null && from.length() > 0) {

                    if (mine || cacheMap.isTracked(from)) {

                        cacheMap.setStatus(from, CacheItem.CacheStatus.ERROR);

                        String message = intent.getStringExtra("com.ralbeno.ost.drakulacantik.extra.ERROR_MESSAGE");

                        if (message != null && message.length() > 0) {

                            // The text in ERROR_MESSAGE, the url in FILE.
                            broadcastErrorMessage(from, message);
                        }

                        else {

                            // Without a message, only a generic ERROR with an empty FILE goes out.
                            broadcastError();
                        }

                        if (mine || isPending(from)) {

                            finishDownload();

                            removePending(from);
                        }
                    }
                }
            }

        }

    }


    /**
     * Handles save results, but only for the name in savingFilename. All three outcomes clear
     * savingFilename and then start any load waiting in pendingFilename; only SAVED advances
     * savedAt.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.ralbeno.ost.drakulacantik.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                final String filename = intent.getStringExtra("com.ralbeno.ost.drakulacantik.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {

                    // savedAt is the time the save started, so a change made while the save was
                    // running still counts as unsaved. Example: the save starts at 1000, a status
                    // changes at 1100 and SAVED arrives at 1200; changedAt 1100 is greater than
                    // savedAt 1000.
                    savedAt = saveStartedAt;

                    broadcastSaved(filename);

                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {

                        // startLoader clears pendingFilename itself only when it actually starts
                        // the load; the reset below also covers the case where that file is
                        // already loading and startLoader skips it.
                        startLoader(pendingFilename);

                        pendingFilename = "";
                    }
                }
            }

            else if ("com.ralbeno.ost.drakulacantik.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                final String filename = intent.getStringExtra("com.ralbeno.ost.drakulacantik.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {

                    broadcastCancelled(filename);

                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {

                        startLoader(pendingFilename);

                        pendingFilename = "";
                    }
                }
            }

            else if ("com.ralbeno.ost.drakulacantik.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                final String filename = intent.getStringExtra("com.ralbeno.ost.drakulacantik.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {

                    broadcastError();

                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {

                        startLoader(pendingFilename);

                        pendingFilename = "";
                    }
                }
            }
        }
    }


    /**
     * Handles AudioCacheLoader results. A merge LOADED goes to mergeAndDelete; a plain LOADED is
     * applied only while the file is still current. A missing merge file is flagged as not found,
     * while a merge ERROR is dropped; failures of the file in loadingFilename broadcast ERROR.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.ralbeno.ost.drakulacantik.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                final String filename = intent.getStringExtra("com.ralbeno.ost.drakulacantik.extra.FILENAME");

                if (filename != null && filename.length() > 0) {

                    boolean merge = intent.getBooleanExtra("com.ralbeno.ost.drakulacantik.extra.MERGE_AND_DELETE", false);
                    if (merge) {

                        // changedAt is stamped so the merged content counts as unsaved until a
                        // later save completes.
                        if (mergeAndDelete(filename)) {

                            changedAt = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }

                    else if (filename.equals(currentFilename)) {

                        // Adopts the map now registered under filename and merges the current map
                        // into it; if that registered map is already current, nothing is merged.
                        switchCache(filename, true);

                        if (filename.equals(pendingFilename)) {

                            pendingFilename = "";
                        }

                        // A load counts as a change, so hasUnsavedChanges is true afterwards until
                        // a save started later completes.
                        changedAt = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        loadingFilename = "";
                    }

                }
            }

            else if ("com.ralbeno.ost.drakulacantik.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                final String filename = intent.getStringExtra("com.ralbeno.ost.drakulacantik.extra.FILENAME");

                if (filename != null && filename.equals(loadingFilename)) {

                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            }

            else if ("com.ralbeno.ost.drakulacantik.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                final String filename = intent.getStringExtra("com.ralbeno.ost.drakulacantik.extra.FILENAME");

                boolean merge = intent.getBooleanExtra("com.ralbeno.ost.drakulacantik.extra.MERGE_AND_DELETE", false);
                if (merge) {

                    //remember the missing file so it is not merged again
                    markNotFound(AudioCacheService.this, filename);

                }
                else if (filename != null && filename.equals(loadingFilename)) {

                    broadcastError();
                    loadingFilename = "";
                }
            }

            else if ("com.ralbeno.ost.drakulacantik.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                final String filename = intent.getStringExtra("com.ralbeno.ost.drakulacantik.extra.FILENAME");

                boolean merge = intent.getBooleanExtra("com.ralbeno.ost.drakulacantik.extra.MERGE_AND_DELETE", false);

                // A merge error neither broadcasts nor sets the not-found flag, so mergeCache may
                // request that file again.
                if (!merge && filename != null && filename.equals(loadingFilename)) {

                    broadcastError();
                    loadingFilename = "";
                }

            }

        }

    }


    /**
     * Handles AudioCacheUpdater results, identified by the URL in KEY. SAVED fires autoplay and
     * broadcasts DOWNLOADED, and for a URL still pending it also removes it and ends the count.
     * CANCELLED and ERROR only end the count for a pending URL and send no broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.ralbeno.ost.drakulacantik.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                final String from = intent.getStringExtra("com.ralbeno.ost.drakulacantik.extra.KEY");

                if (from != null && from.length() > 0) {

                    final String to = intent.getStringExtra("com.ralbeno.ost.drakulacantik.extra.PATH");

                    final boolean autoplay = intent.getBooleanExtra("com.ralbeno.ost.drakulacantik.extra.AUTOPLAY", false);
                    if (autoplay) {

                        final PendingIntent play = intent.getParcelableExtra("com.ralbeno.ost.drakulacantik.extra.AUTOPLAY_INTENT");

                        if (play != null) {

                            try {

                                play.send();
                            }
                            catch (PendingIntent.CanceledException e) {

                                //ignored
                            }
                        }
                    }

                    if (isPending(from)) {

                        removePending(from);

                        broadcastDownloaded(from, to);

                        finishDownload();

                    } else {

                        //already done
                        broadcastDownloaded(from, to);
                    }
                }
            }

            else if ("com.ralbeno.ost.drakulacantik.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                final String url = intent.getStringExtra("com.ralbeno.ost.drakulacantik.extra.KEY");

                if (url != null && url.length() > 0) {

                    if (isPending(url)) {

                        removePending(url);

                        finishDownload();
                    }
                }
            }

            else if ("com.ralbeno.ost.drakulacantik.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                final String url = intent.getStringExtra("com.ralbeno.ost.drakulacantik.extra.KEY");

                if (url != null && url.length() > 0) {

                    if (isPending(url)) {

                        removePending(url);

                        finishDownload();
                    }
                }
            }
        }

    }


    /**
     * Sent both for downloads into the current map and after the updater has written one into
     * another cache file.
     */
    void broadcastDownloaded(String from, String to) {

        Intent i =new Intent();
        i.setAction("com.ralbeno.ost.drakulacantik.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra("com.ralbeno.ost.drakulacantik.extra.FROM_URI", from);
        i.putExtra("com.ralbeno.ost.drakulacantik.extra.TO_PATH", to);

        broadcaster.sendBroadcast(i);
    }


    void broadcastLoaded(String filename) {

        Intent i =new Intent();
        i.setAction("com.ralbeno.ost.drakulacantik.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.ralbeno.ost.drakulacantik.extra.FILENAME", filename);

        broadcaster.sendBroadcast(i);
    }


    /**
     * Sent for cancelled saves and loads alike, so FILENAME alone tells them apart.
     */
    void broadcastCancelled(String filename) {

        Intent i =new Intent();
        i.setAction("com.ralbeno.ost.drakulacantik.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.ralbeno.ost.drakulacantik.extra.FILENAME", filename);

        broadcaster.sendBroadcast(i);
    }


    /**
     * Sent only after savedAt has been updated and before savingFilename is cleared.
     */
    void broadcastSaved(String filename) {

        Intent i =new Intent();
        i.setAction("com.ralbeno.ost.drakulacantik.AudioCache.broadcast.SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.ralbeno.ost.drakulacantik.extra.FILENAME", filename);

        broadcaster.sendBroadcast(i);
    }


    void broadcastDeleted(String from, String to) {

        Intent i =new Intent();
        i.setAction("com.ralbeno.ost.drakulacantik.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.ralbeno.ost.drakulacantik.extra.FROM_URI", from);
        i.putExtra("com.ralbeno.ost.drakulacantik.extra.TO_PATH", to);

        broadcaster.sendBroadcast(i);
    }


    /**
     * Generic error: FILE is present but empty, unlike in broadcastErrorMessage.
     */
    void broadcastError() {

        Intent i =new Intent();
        i.setAction("com.ralbeno.ost.drakulacantik.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra("com.ralbeno.ost.drakulacantik.extra.FILE", "");

        broadcaster.sendBroadcast(i);
    }


    /**
     * FILE holds the URL or name the error concerns, and ERROR_MESSAGE holds the text.
     */
    void broadcastErrorMessage(String file, String message) {

        Intent i =new Intent();
        i.setAction("com.ralbeno.ost.drakulacantik.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra("com.ralbeno.ost.drakulacantik.extra.ERROR_MESSAGE", message);
        i.putExtra("com.ralbeno.ost.drakulacantik.extra.FILE", file);

        broadcaster.sendBroadcast(i);
    }


    /**
     * Flags filename in the TAG preferences so mergeCache skips it. apply updates the in-memory
     * preferences at once and writes to disk in the background, so a mergeCache call right after
     * already sees the flag.
     */
    private static void markNotFound(Context context, String filename) {

        if (filename != null && filename.length() > 0) {

            SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            if (prefs != null) {

                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {

                    e.putBoolean("notfound_" + filename, true);

                    e.apply();

                }
            }
        }
    }


    /**
     * Applies a loaded merge file, but never the current one, and only when a map is registered
     * under filename. That map absorbs the current map, becomes current and is registered under
     * currentFilename. The file is then deleted in the background, flagged not found, and removed
     * from the shared table. Returns true only on that path, which is when LOADED is broadcast.
     */
    private boolean mergeAndDelete(String filename) {

        boolean success = false;

        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {

            AudioCacheMap map = getMap(filename);

            if (map != null) {

                if (map != null) {

                    map.deleteListener = cacheEventListener;
                    map.statusListener = cacheMapListener;

                    if (map != cacheMap && cacheMap != null) {

                        map.merge(cacheMap);
                    }

                    cacheMap = map;

                    // Registering under currentFilename lets a later switch away and back find the
                    // merged map.
                    registerMap(currentFilename, cacheMap);

                }

                // The merge file is looked up in the app's private files directory, not in the
                // audio_cache folder used for downloads.
                final File cacheFile = getFileStreamPath(filename);
                final String cachePath = cacheFile.getAbsolutePath();

                //the merged cache file is no longer needed
                if (cacheFile.exists()) {

                    // The delete result is ignored; markNotFound below keeps the file from being
                    // merged again either way.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                        }
                    });
                    task.execute(cachePath);
                }

                markNotFound(this, filename);

                //the merged map is removed from the shared maps
                if (filename != null && filename.length() > 0) {

                    if (null != sharedCacheMaps) {
                        sharedCacheMaps.remove(filename);
                    }

                }

                success = true;
            }
        }

        return success;
    }


    /**
     * Removing an absent URL changes nothing; the set is dropped when it empties, which matches
     * the null check in isPending.
     */
    private void removePending(String url) {

        if (pendingUrls != null) {

            pendingUrls.remove(url);

            if (pendingUrls.isEmpty()) {

                pendingUrls = null;
            }
        }
    }


    /**
     * Ends one counted download. The count is clamped at 0, so extra calls cannot drive it
     * negative. At zero it saves if changed and leaves the foreground, removing the notification.
     * Example: two downloads give 2; the first finish leaves 1 and keeps the notice, and the
     * second reaches 0, saves and calls stopForeground(true).
     */
    private void finishDownload() {

        activeDownloads--;
        if (activeDownloads <= 0) {

            activeDownloads = 0;

            saveIfChanged();

            stopForeground(true);
        }
    }


    //writes a finished download into the cache file it was started for
    private void startUpdater(String filename, String key, String path, Intent intent) {

        // All three strings must be non-empty; otherwise no updater is started.
        if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {

            final Intent updater = new Intent("com.ralbeno.ost.drakulacantik.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

            if (intent!= null) {

                // The extras are copied first, so the explicit AUDIO_CACHE_FILENAME, KEY and PATH
                // below override any same-named ones.
                updater.putExtras(intent.getExtras());
            }

            updater.putExtra("com.ralbeno.ost.drakulacantik.extra.AUDIO_CACHE_FILENAME", filename);
            updater.putExtra("com.ralbeno.ost.drakulacantik.extra.KEY", key);
            updater.putExtra("com.ralbeno.ost.drakulacantik.extra.PATH", path);

            // Started as a foreground service, like the saver.
            ContextCompat.startForegroundService(this, updater);
        }
    }


    /**
     * Takes the text after the last '/', or after the last backslash if there is no '/'. A path
     * with neither is returned whole, and null gives an empty string. Example: music/a/song.mp3
     * gives song.mp3.
     */
    private static String fileName (String path) {

        //isolate the filename
        String filename;
        if (null == path) {

            filename = "";
        }
        else {

            filename = path;
            int npos = path.lastIndexOf('/');
            if (npos < 0) {

                npos = path.lastIndexOf('\\');
            }
            if (npos >= 0) {

                filename = path.substring(npos + 1 );
            }
        }


        return filename;
    }
}
