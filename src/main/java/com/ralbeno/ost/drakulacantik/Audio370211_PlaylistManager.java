/*
 * Runs playlist load, expand and save requests on an IntentService worker thread and reports each
 * outcome as a local broadcast. The Intent action picks the work: onHandleIntent sends LOAD to
 * loadPlaylist, SAVE to savePlaylist, and builds EXPAND inline from four resource string arrays.
 * The static currentPlaylist carries results between requests: a successful load or expansion
 * replaces it, and expand and save read it, so they need a prior load or setCurrentPlaylist. Every
 * status change goes through setStatus, which also writes it to SharedPreferences so the static
 * queries can read it without an instance. CANCEL is handled in onStartCommand on the main thread,
 * so it can reach work already running.
 */
package com.ralbeno.ost.drakulacantik;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists
 * in a background thread.
 */
public class Audio370211_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark this store
     * while the worker thread reads or writes through it. Each load and each save replaces it.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    /**
     * Set only by a CANCEL intent. Nothing here resets it, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Last status set by setStatus. onDestroy checks it to decide whether the store may be marked
     * cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Held in a field during an expansion so a CANCEL or onDestroy on the main thread can stop it.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Shared by all requests and by other components through the static accessors. Expand and save
     * take their input from it.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio370211_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * The string is the name IntentService gives its worker thread.
     */
    public Audio370211_PlaylistManager() {
        super("Audio370211_PlaylistManager");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, since onCreate runs before onStartCommand. Broadcasts
        // sent through it reach only receivers in this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // A store is marked cancelled only when status is not SAVING; savePlaylist sets SAVING
        // before it creates its store, so a write it started is left alone.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isReading() || playlistStore.isWriting())) {
            playlistStore.state = Playlist.PlaylistStore.FileState.CANCELLED;
        }
        // Cancels an expansion that is running or still waiting to start.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }


    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, so CANCEL takes effect while the
        // worker is still busy with an earlier request.
        if (intent != null) {
            final String action = intent.getAction();
            if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistStore.FileState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // Queues every intent, CANCEL included, for onHandleIntent, which does nothing more with
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
                // LOADING is saved before any work, so isLoadingOrExpanding reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                // When the extra is missing the age limit is one day; createLoadIntent passes 0,
                // which turns the age check off.
                final long maxAgeMillisecs = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MANAGER_DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;
                // A null or empty filename never reaches the store and ends as ERROR_LOADING with
                // an error broadcast.
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
                else {
                    playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
                    // Cancellation is checked first, so a cancelled load is reported as
                    // CANCELLED_LOADING even if a playlist came back, and currentPlaylist keeps
                    // its old value.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    }
                    else if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status extra tells the receiver why nothing was loaded: STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, playlistFilename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast is sent, so a receiver that calls
                        // getCurrentPlaylist gets the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, playlistFilename);
                        broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, currentPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
                // Expansion works on currentPlaylist; with none set it ends at once as
                // ERROR_EXPANDING with no filename or id in the broadcast.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    String playlistId = playlist.id;
                    // A missing extra gives 0, which is not a valid resource id, so all four array
                    // ids must be supplied.
                    final int filesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
                    final int descrResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFilename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                    // Saving needs both the flag and a non-empty filename. A null filename passes
                    // this test, but savePlaylist then rejects it and broadcasts ERROR_SAVING.
                    final boolean save =
                            !"".equals(saveFilename) && intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist fullPlaylist = null;
                    // A CANCEL that arrived before this request started ends it here, without
                    // building an expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        // Reported once: the checks below would add ERROR_EXPANDING for the null list.
                        return;
                    }
                    else {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field first so it can be cancelled during expand; its
                            // metadata is copied from the current playlist.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descrResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.owner = playlist.owner;
                                playlistExpander.source = playlist.source;
                                playlistExpander.description = playlist.description;
                                playlistExpander.version = playlist.version;
                                // Track files are taken from the playlist's asset folder and
                                // matched with the four string arrays. A null result is reported
                                // as ERROR_EXPANDING below.
                                fullPlaylist = playlistExpander.expand(this, playlist.assetFolder, files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked before the null test, so a cancelled expansion is reported as
                    // cancelled even when it also produced no playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (fullPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        // EXPANDED is saved and AudioService is notified before the broadcast.
                        // currentPlaylist is then swapped for the full playlist.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(fullPlaylist);
                        if (fullPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = fullPlaylist;
                            broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, currentPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Runs after the expanded broadcast, so status moves on to SAVING and then
                        // SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(fullPlaylist, saveFilename);
                        }
                    }
                }
            }
            else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds. A null playlist or a missing filename ends
                // as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
                // cancel action handled in onStartCommand()
            }
        }
    }
    

    /** Load a playlist.  If the playlist is less than maxAgeMillisecs 
     *  old then return it.  If it is older than maxAgeMilliSecs, return
     *  null and set the status field to PlaylistStatus.STALE.  If the playlist
     *  file does not exist, set status to NOT_FOUND.  If maxAgeMillisecs
     *  is non-positive, don't bother checking playlist age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // On success the store's saved timestamp is compared with now. Example: maxAgeMillisecs
        // 86400000 and a file written 90000000 ms earlier gives age 90000000 > 86400000, so status
        // is STALE and null is returned. A timestamp after now gives a negative age, which also
        // counts as stale.
        Playlist fromFile = null;
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null) {
            try {
                // now is taken before the read, so time spent reading does not add to the age.
                final long now = System.currentTimeMillis();
                playlistStore.read(this, filename);
                // If the store reports cancelled or failed without throwing, null is returned; a
                // failure sets ERROR_LOADING, a cancel leaves the status to the caller.
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    long age = now - playlistStore.timestamp;
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // The playlist body is read only after the timestamp passes. AudioService
                        // is told about it before it is returned.
                        fromFile = playlistStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(fromFile);
                    }
                }
                else if (playlistStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return fromFile;
    }


    /**
     * Success sends the saved broadcast and returns early. A null playlist, a null or empty
     * filename, or an IOException from write all fall through to ERROR_SAVING and an error
     * broadcast naming the file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistStore(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_SAVED_BROADCAST);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * commit writes synchronously, so the status is on disk before the worker goes on and other
     * components polling getStatus see it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MANAGER_STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }


    /**
     * Static so callers can query status without a service instance. Returns UNKNOWN when no
     * status was ever stored. Only setStatus writes this key, always with an enum name, so valueOf
     * gets a name it knows.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PLAYLIST_MANAGER_STATUS_KEY)) {
                status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }


    /**
     * Each of these queries reads the persisted status, not the field, so it reflects the last
     * value committed by any instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }


    /**
     * True while a load or an expansion is in progress, as recorded by the last setStatus call.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * True while a save or an expansion is in progress; a save after expanding moves the status
     * from EXPANDED to SAVING.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * Builds a LOAD intent for this service with max age 0, so the file is loaded however old it
     * is. The caller must still start the service with it.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null, context, Audio370211_PlaylistManager.class); 
        loadIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        loadIntent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }


    /**
     * Carries the current status name, so every caller sets status before calling this. Filename
     * and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * Lets other components build action and broadcast names that share this prefix.
     */
    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_ACTION_PREFIX;
    }

    /**
     * Common prefix for every action this service accepts and every broadcast it sends.
     */
    private static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.ralbeno.ost.drakulacantik.Audio370211.PlaylistManager.";

    /**
     * Name of the private preferences file that holds the persisted status.
     */
    private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.ralbeno.ost.drakulacantik.Audio370211.PlaylistManager";

    private static final String PLAYLIST_MANAGER_ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";

    private static final String PLAYLIST_MANAGER_ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
    private static final String PLAYLIST_MANAGER_ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
    private static final String PLAYLIST_MANAGER_ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";

    /**
     * 86400000 ms is 24 hours: 24 × 60 × 60 × 1000.
     */
    private static final int PLAYLIST_MANAGER_DEFAULT_MAX_AGE_MILLISECS = 86400000;
    private static final String PLAYLIST_MANAGER_EXTRA_FILENAME = "com.ralbeno.ost.drakulacantik.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = "com.ralbeno.ost.drakulacantik.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = "com.ralbeno.ost.drakulacantik.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = "com.ralbeno.ost.drakulacantik.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = "com.ralbeno.ost.drakulacantik.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = "com.ralbeno.ost.drakulacantik.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = "com.ralbeno.ost.drakulacantik.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Key under which setStatus stores the status name in the preferences file.
     */
    private static final String PLAYLIST_MANAGER_STATUS_KEY = "STATUS";
    private static final String PLAYLIST_MANAGER_EXTRA_STATUS = "com.ralbeno.ost.drakulacantik.PlaylistManager.extra.STATUS";

    private static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = "com.ralbeno.ost.drakulacantik.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Receivers register for these actions with LocalBroadcastManager. The extras they read use
     * the private key constants above.
     */
    public static final String ACTION_PLAYLIST_LOADED_BROADCAST = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED_BROADCAST = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED_BROADCAST = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR_BROADCAST = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.ERROR";
}
