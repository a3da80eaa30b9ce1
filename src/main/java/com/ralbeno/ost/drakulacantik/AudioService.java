/*
 * Owns a single MediaPlayer and the playlist it plays, turning start intents and calls from bound
 * screens into player actions. It keeps one State, which setState mirrors into the playlist, the
 * foreground notification and a STATE_CHANGED broadcast. Playlist managers reach the running
 * instance through static hooks that post to the main thread. A PLAY for a playlist that is not
 * held is parked in pending fields until that playlist arrives or its manager reports failure.
 * When a prepared non-stream track is released its position is remembered by uri, so going back to
 * it resumes there.
 */
package com.ralbeno.ost.drakulacantik;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the tracks of a Playlist with MediaPlayer: asset tracks from the playlist's asset folder,
 * url and stream tracks from their address. The screens bind to it (ServiceBinder), hand it their
 * playlist with setPlaylist and drive it with the action intents below. It reports back through
 * local broadcasts: STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED (each second while
 * playing), TRACK_CHANGED and ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum State { Playing, Paused, Stopped, Preparing }

	private static final String ACTION_PREFIX = "com.ralbeno.ost.drakulacantik.audio.action.";
	private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
	private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
	private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
	private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
	private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

	private static final String BROADCAST_PREFIX = "com.ralbeno.ost.drakulacantik.broadcast.";
	private static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_PREFIX = "com.ralbeno.ost.drakulacantik.extra.";
	private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
	private static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
	private static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
	private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

	// The managers' status extra, read when a load that a PLAY request waits for fails.
	private static final String MANAGER_EXTRA_STATUS = "com.ralbeno.ost.drakulacantik.PlaylistManager.extra.STATUS";

	private static final String CHANNEL_ID = "audio_playback";

	/** The running service, reached by the playlist managers' static hooks; null when none runs. */
	private static AudioService instance;
	/**
	 * Tied to the main looper so that hooks called from worker threads, and the position ticks,
	 * run on the same thread as the service's own callbacks.
	 */
	private static final Handler handler = new Handler(Looper.getMainLooper());

	/** Start position (ms) of the next track that is prepared; set back to 0 once used. */
	public int pendingSeek;
	/** Whether a track starts again where it was left (kept in savedPositions by uri). */
	private boolean restorePosition = true;
	private final Map<String, Integer> savedPositions = new HashMap<String, Integer>();

	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	/**
	 * Set by onPrepared and cleared on release, end and error. Player calls that need a prepared
	 * player check it through isTrackLoaded.
	 */
	private boolean prepared;
	/**
	 * Position in ms that onPrepared seeks to; play picks it from savedPositions or pendingSeek.
	 */
	private int startAt;
	private State state = State.Stopped;
	private int playerType;
	private LocalBroadcastManager broadcaster;

	// A PLAY request for a playlist this service does not hold waits here for its manager's load.
	private String pendingPlaylistId;
	private int pendingIndex;
	private String pendingTitle;
	private BroadcastReceiver managerReceiver;

	@Override
	public void onCreate() {
		super.onCreate();
		// Published so the static playlist hooks can find this service; onDestroy clears it.
		instance = this;
		broadcaster = LocalBroadcastManager.getInstance(this);
		// Notification channels exist only from API 26; earlier versions just carry the channel
		// id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		instance = null;
		// The handler is static and outlives the service, so any pending position ticks are
		// removed here.
		handler.removeCallbacks(positionUpdater);
		unwatchManager();
		releasePlayer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}

	/**
	 * START (the intent the screens bind with) needs nothing beyond the service existing. PLAY
	 * plays TRACK_INDEX (or the playlist's current track, or its first), PAUSE, STOP, NEXT and PREVIOUS act on
	 * the playlist held.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (intent != null) {
			// An intent without PLAYER_TYPE keeps the previous value, which every STATE_CHANGED
			// broadcast carries.
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		}
		if (ACTION_PLAY.equals(action)) {
			onPlayRequest(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null) {
				play(playlist.next(Playlist.MoveSource.MANUAL));
			}
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				play(playlist.previous());
			}
		}
		// The service is not recreated after its process is killed; the playback state lives only
		// in this object.
		return START_NOT_STICKY;
	}

	/**
	 * A PLAY that names another playlist (PLAYLIST_ID, e.g. sent once a download has finished)
	 * loads it through its manager's PLAYLIST_LOAD_INTENT; onPlaylistLoaded then plays the track.
	 * TITLE finds the track again if the loaded list has it at another index.
	 */
	private void onPlayRequest(Intent intent) {
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String title = intent.getStringExtra(EXTRA_TITLE);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		// Example: a PLAY naming playlist B while A is held parks the index and title and sends
		// B's load intent. Without a load intent the request is dropped.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			if (loadIntent != null) {
				pendingPlaylistId = playlistId;
				pendingIndex = index;
				pendingTitle = title;
				watchManager(intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX));
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// The load can no longer run, so nothing would ever match the parked request.
					pendingPlaylistId = null;
					unwatchManager();
				}
			}
			return;
		}
		if (index == -1 && playlist != null) {
			index = playlist.getCurrentIndex();
		}
		// No current track yet (Play on a fresh list): the first track of the play order.
		if (index == -1 && playlist != null) {
			index = playlist.next(Playlist.MoveSource.MANUAL);
		}
		play(findTrack(index, title));
	}

	/**
	 * Keeps index when no title is given or its track already has that title. Otherwise it returns
	 * the first track with that title, or index unchanged if none has it. Example: index 3 titled
	 * X with request title Y, found at position 5, returns 5.
	 */
	private int findTrack(int index, String title) {
		if (title != null && playlist != null) {
			AudioItem item = playlist.getItem(index);
			if (item == null || !title.equals(item.title)) {
				for (int i = 0; i < playlist.size(); i++) {
					if (title.equals(playlist.getItem(i).title)) {
						return i;
					}
				}
			}
		}
		return index;
	}

	/** Drops the waiting PLAY request when its manager reports that the load failed. */
	private void watchManager(String managerPrefix) {
		// Only one request waits at a time, so a new watch replaces the old receiver.
		unwatchManager();
		if (managerPrefix == null) {
			return;
		}
		managerReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra(MANAGER_EXTRA_STATUS);
				// The receiver hears both PLAYLIST_NOT_LOADED and ERROR; an ERROR drops the
				// request only when its status names a loading failure.
				if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")
						|| PlaylistStatus.ERROR_LOADING.name().equals(status)
						|| PlaylistStatus.CANCELLED_LOADING.name().equals(status)) {
					pendingPlaylistId = null;
					unwatchManager();
				}
			}
		};
		// The actions are built from the prefix the request supplied, so only that manager's
		// failures are heard.
		IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(managerPrefix + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.registerReceiver(managerReceiver, filter);
	}

	private void unwatchManager() {
		if (managerReceiver != null) {
			broadcaster.unregisterReceiver(managerReceiver);
			managerReceiver = null;
		}
	}

	/** Called by a playlist manager (on its worker thread) with a playlist it has loaded. */
	public static void onPlaylistLoaded(Playlist loaded) {
		takePlaylist(loaded, true);
	}

	/** Called by a playlist manager (on its worker thread) with the playlist it has expanded. */
	public static void onPlaylistExpanded(Playlist expanded) {
		takePlaylist(expanded, false);
	}

	private static void takePlaylist(final Playlist newPlaylist, final boolean loaded) {
		// Hooks arrive on a manager's worker thread; posting moves the hand-over to the main
		// thread. instance is read there, so a service destroyed in between is skipped.
		handler.post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if (service != null && newPlaylist != null) {
					service.adopt(newPlaylist, loaded);
				}
			}
		});
	}

	/**
	 * Plays the request that waited for this playlist, or swaps the new instance in for the held
	 * one of the same playlist, keeping the current track and the modes. An instance that lacks
	 * the current track (a list before its expansion) is not taken.
	 */
	private void adopt(Playlist newPlaylist, boolean loaded) {
		// Only a load, not an expansion, completes a parked PLAY, and only for the same playlist
		// id.
		if (loaded && pendingPlaylistId != null && pendingPlaylistId.equals(newPlaylist.id)) {
			pendingPlaylistId = null;
			unwatchManager();
			setPlaylist(newPlaylist);
			// Without a parked index, the loaded list's own current track plays.
			play(findTrack(pendingIndex != -1 ? pendingIndex : newPlaylist.getCurrentIndex(), pendingTitle));
			return;
		}
		// Ignored when nothing is held, when the same object comes back, or when isSamePlaylist
		// says it is another playlist.
		if (playlist == null || playlist == newPlaylist || !playlist.isSamePlaylist(newPlaylist)) {
			return;
		}
		if (currentItem != null) {
			// Falls back to a uri match when the item itself is not found.
			int index = newPlaylist.indexOf(currentItem);
			if (index == -1) {
				index = newPlaylist.indexOfUri(currentItem.uri);
			}
			if (index == -1) {
				return;
			}
			newPlaylist.setCurrentIndex(index);
		}
		// The modes carry over from the held list, and a shuffled list is shuffled again so the
		// new instance has an order of its own.
		newPlaylist.repeatMode = playlist.repeatMode;
		newPlaylist.shuffleMode = playlist.shuffleMode;
		if (newPlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
			newPlaylist.shuffle();
		}
		setPlaylist(newPlaylist);
	}

	/**
	 * Plays track index of the playlist. The loaded track goes on from where it is (paused or
	 * still preparing); another track is prepared and starts at its saved position, or at
	 * pendingSeek when restorePosition is off. An index that is not in the playlist stops.
	 */
	private void play(int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			stop();
			return;
		}
		playlist.setCurrentIndex(index);
		AudioItem item = playlist.getItem(index);
		// Same track with a live player: nothing is reloaded, so the position and buffering are
		// kept.
		if (player != null && item.isSameTrack(currentItem)) {
			if (prepared) {
				player.start();
				setState(State.Playing);
			} else {
				// Still preparing: setting Preparing again lets onPrepared start the track, which
				// also undoes an earlier PAUSE.
				setState(State.Preparing);
			}
			return;
		}

		// Released before currentItem changes, so the old track's position is saved under its own
		// uri.
		releasePlayer();
		Integer saved = savedPositions.get(item.uri);
		// Example: with restorePosition on and 42000 saved for the uri, startAt is 42000; with it
		// off, pendingSeek is used and the saved value is ignored. Both are reset so each applies
		// to one track only.
		startAt = restorePosition && saved != null ? saved : pendingSeek;
		pendingSeek = 0;
		restorePosition = true;
		currentItem = item;

		// Listeners hear about the new track and its text before the Preparing state.
		broadcaster.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
		Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
		broadcaster.sendBroadcast(textIntent);
		setState(State.Preparing);

		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				AssetFileDescriptor fd = getAssets().openFd(playlist.assetFolder + "/" + item.uri);
				// An asset file sits inside the APK at an offset, so the descriptor's start offset
				// and length bound its data.
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// The player keeps its own reference once setDataSource returns, so the descriptor
				// can be closed here.
				fd.close();
			} else {
				player.setDataSource(item.uri);
			}
			// onPrepared or onError follows later on the main looper.
			player.prepareAsync();
		} catch (IOException e) {
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		// A startAt of 0 skips the seek, so a fresh track starts from the beginning.
		if (startAt > 0) {
			mp.seekTo(startAt);
		}
		// A PAUSE that came while preparing leaves the track loaded and paused.
		if (state == State.Preparing) {
			mp.start();
			setState(State.Playing);
		}
	}

	/** The track has ended: the playlist's repeat and shuffle modes pick the next one, or none. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Released unsaved (prepared is cleared first): a finished track starts from the top again.
		prepared = false;
		// Any saved entry is dropped too, so nothing kept by an earlier release survives.
		savedPositions.remove(currentItem.uri);
		releasePlayer();
		// Without a playlist, -1 makes play stop the service.
		play(playlist != null ? playlist.next(Playlist.MoveSource.AUTOMATIC) : -1);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	/** Stops, then reports the error, so the message stays shown after the Stopped state. */
	private void fail() {
		// Cleared before stop so that releasePlayer saves no position from a failed player.
		prepared = false;
		String message = getString(R.string.audio_playback_error, getNowPlayingText());
		stop();
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Stopped or Paused does nothing. While preparing there is nothing to pause yet, so only the
	 * state changes, and onPrepared then leaves the track loaded.
	 */
	private void pause() {
		if (state == State.Playing) {
			player.pause();
			setState(State.Paused);
		} else if (state == State.Preparing) {
			setState(State.Paused);
		}
	}

	/** Releases the track (its position is kept unless restorePosition is off) and stops. */
	private void stop() {
		// Resetting pendingSeek and restorePosition here keeps a setting meant for the stopped
		// track from reaching the next one.
		releasePlayer();
		pendingSeek = 0;
		restorePosition = true;
		setState(State.Stopped);
		// stopSelf ends the started service; it stays alive while screens are still bound.
		stopSelf();
	}

	private void releasePlayer() {
		if (player != null) {
			// Streams have no position worth keeping, and an unprepared player has none to save.
			if (prepared && !currentItem.trackType.isStream()) {
				if (restorePosition) {
					savedPositions.put(currentItem.uri, player.getCurrentPosition());
				} else {
					savedPositions.remove(currentItem.uri);
				}
			}
			player.release();
			player = null;
			prepared = false;
		}
	}

	/**
	 * Every call, even with the same state, restarts the position ticks and sends the broadcast
	 * again.
	 */
	private void setState(State newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		// Removing first keeps exactly one tick chain running across repeated Playing states.
		handler.removeCallbacks(positionUpdater);
		if (newState == State.Playing) {
			handler.post(positionUpdater);
		}
		// Foreground while playing or preparing. Otherwise the notification is removed and the
		// service may be stopped or killed.
		if (newState == State.Playing || newState == State.Preparing) {
			startForeground(R.id.audio_playback_notification,
					new NotificationCompat.Builder(this, CHANNEL_ID)
							.setSmallIcon(android.R.drawable.ic_media_play)
							.setContentTitle(getNowPlayingText())
							.setOngoing(true)
							.build());
		} else {
			stopForeground(true);
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcaster.sendBroadcast(intent);
	}

	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (state == State.Playing) {
				Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
				intent.putExtra(EXTRA_SEEK_POSITION, getCurrentPosition());
				broadcaster.sendBroadcast(intent);
				// Re-posts itself every second while Playing; any other state lets the chain end.
				handler.postDelayed(this, 1000);
			}
		}
	};

	public State getState() {
		return state;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** The track being played keeps playing; NEXT, PREVIOUS and the end of the track use this list. */
	public void setPlaylist(Playlist newPlaylist) {
		playlist = newPlaylist;
		if (playlist != null) {
			playlist.playerState = state;
		}
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	/** Length of the loaded track in ms; -1 when unknown (nothing loaded, or a live stream). */
	public int getDuration() {
		return isTrackLoaded() && !isStreaming() ? player.getDuration() : -1;
	}

	/** Position in the loaded track in ms; -1 when no track is loaded. */
	public int getCurrentPosition() {
		return isTrackLoaded() ? player.getCurrentPosition() : -1;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	public boolean isStreaming() {
		return currentItem != null && currentItem.trackType.isStream();
	}

	/** True once the current track is prepared, until it is stopped or has ended. */
	public boolean isTrackLoaded() {
		return player != null && prepared;
	}

	/** The current track's title (its uri when untitled); "" before any track. */
	public String getNowPlayingText() {
		if (currentItem == null) {
			return "";
		}
		return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
	}

	/** The track last given to the player, or null. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public void seekTo(int position) {
		// Seeks before preparation are dropped, not queued; pendingSeek is the way to start a
		// track elsewhere.
		if (isTrackLoaded()) {
			player.seekTo(position);
		}
	}

	public void setRestorePosition(boolean restore) {
		// Turned off, the next play starts at pendingSeek and the next release forgets the track's
		// saved position. play and stop turn it back on.
		restorePosition = restore;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			// With no playlist the mode is dropped, and the getters then report OFF and
			// SEQUENTIAL.
			playlist.repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
