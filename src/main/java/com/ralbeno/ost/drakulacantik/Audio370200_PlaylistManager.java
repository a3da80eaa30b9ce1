/*
 * An IntentService that loads, expands and saves playlists one intent at a time on its worker
 * thread, and reports each result through local broadcasts. LOAD reads a file through
 * Playlist.PlaylistStore and puts the result in the static currentPlaylist. EXPAND builds a new
 * playlist from currentPlaylist and four string-array resources using Playlist.PlaylistExpander.
 * SAVE writes currentPlaylist to a file. CANCEL is caught in onStartCommand on the main thread and
 * flags the store and expander that are in use. Each status change is also written to shared
 * preferences, so the static helpers can query progress without an instance.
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

public class Audio370200_PlaylistManager
	extends IntentService
{
	/**
	 * The extras use EXTRA_PREFIX, which differs from this prefix by the missing "Audio370200."
	 * part, so the two groups of names cannot collide.
	 */
	private static final String ACTION_PREFIX = "com.ralbeno.ost.drakulacantik.Audio370200.PlaylistManager.";
	private static final String ACTION_LOAD = Audio370200_PlaylistManager.ACTION_PREFIX+"action.LOAD";
	private static final String ACTION_EXPAND = Audio370200_PlaylistManager.ACTION_PREFIX+"action.EXPAND";
	private static final String ACTION_SAVE = Audio370200_PlaylistManager.ACTION_PREFIX+"action.SAVE";
	private static final String ACTION_CANCEL = Audio370200_PlaylistManager.ACTION_PREFIX+"action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = Audio370200_PlaylistManager.ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = Audio370200_PlaylistManager.ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = Audio370200_PlaylistManager.ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = Audio370200_PlaylistManager.ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = Audio370200_PlaylistManager.ACTION_PREFIX+"broadcast.ERROR";
	private static final String EXTRA_PREFIX = "com.ralbeno.ost.drakulacantik.PlaylistManager.";
	private static final String EXTRA_FILENAME = Audio370200_PlaylistManager.EXTRA_PREFIX+"extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = Audio370200_PlaylistManager.EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = Audio370200_PlaylistManager.EXTRA_PREFIX+"extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = Audio370200_PlaylistManager.EXTRA_PREFIX+"extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = Audio370200_PlaylistManager.EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = Audio370200_PlaylistManager.EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = Audio370200_PlaylistManager.EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = Audio370200_PlaylistManager.EXTRA_PREFIX+"extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = Audio370200_PlaylistManager.EXTRA_PREFIX+"extra.PLAYLIST_ID";
	private static final String SHAREDPREFS_NAME = "com.ralbeno.ost.drakulacantik.Audio370200.PlaylistManager";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms. LOAD uses this as its max age when the intent has no
	 * max-age extra.
	 */
	private static final long ONE_DAY_IN_MILLISECONDS = 24 * 60 * 60 * 1000;
	/**
	 * Static, so it is shared by every instance and survives after the service stops. Successful
	 * LOAD and EXPAND set it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread. Nothing here clears it, so any later LOAD or EXPAND handled by the
	 * same instance sees it as true.
	 */
	private volatile boolean cancelled;
	/**
	 * Each EXPAND replaces it, and nothing clears it afterwards, so a later LOAD on the same
	 * instance still sees the last expander.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistStore playlistStore;
	/**
	 * Mirrors the value persisted by setStatus. broadcastError and the not-loaded broadcast report
	 * this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Only replaces the shared reference: it changes no status and sends no broadcast.
	 */
	static void setCurrentPlaylist(Playlist list)
	{
		Audio370200_PlaylistManager.currentPlaylist = list;
	}

	static Playlist getCurrentPlaylist()
	{
		return Audio370200_PlaylistManager.currentPlaylist;
	}

	public Audio370200_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio370200_PlaylistManager");
	}

	public static String getActionPrefix()
	{
		return Audio370200_PlaylistManager.ACTION_PREFIX;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Must be set before any broadcast; onCreate always runs before onStartCommand and
		// onHandleIntent.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Stop any loading or expanding still in progress.
		if (this.status != PlaylistStatus.SAVING)
		{
			// Skipped while SAVING because savePlaylist reuses the playlistStore field for the
			// save, and marking it cancelled would target the save.
			if (this.playlistStore != null)
			{
				// The store is only marked cancelled while a read or write is in progress, so a
				// finished store keeps its final state.
				if (this.playlistStore.isReading() || this.playlistStore.isWriting())
				{
					this.playlistStore.state = Playlist.PlaylistStore.FileState.CANCELLED;
				}
			}
		}
		if (this.expander != null)
		{
			// Unlike the store, the expander is cancelled whatever the status is.
			if (this.expander.isRunning() || this.expander.isPending())
			{
				this.expander.cancel();
			}
		}

		// The superclass call shuts down the worker thread's looper, so this must come last.
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while another
	 * intent is still being handled on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (Audio370200_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				// First, set a flag.
				this.cancelled = true;
				// Then cancel the store and the expander.
				if (this.playlistStore != null)
				{
					// Sets the state field directly, overriding whatever read or write state the
					// store had.
					this.playlistStore.state = Playlist.PlaylistStore.FileState.CANCELLED;
				}
				if (this.expander != null)
				{
					this.expander.cancel();
				}
				// stopSelf leads to onDestroy, which repeats the cancellation for any store or
				// expander still active.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass; onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Stays false unless an EXPAND intent asks for a save.
		boolean saveAfterExpanding = false;
		String filename;
		long maxAgeInMillisecs;
		Playlist list = null;
		Resources res;
		String action;
		int fileResId,
			titlesResId,
			trackDescriptionResId,
			trackTypeResId;

		if (intent == null)
		{
			return;
		}
		else
		{
			action = intent.getAction();
			if (Audio370200_PlaylistManager.ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra(Audio370200_PlaylistManager.EXTRA_FILENAME);
				// createLoadIntent puts 0 here, so a file loaded through it is never stale.
				maxAgeInMillisecs = intent.getLongExtra(Audio370200_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audio370200_PlaylistManager.ONE_DAY_IN_MILLISECONDS);

				// An empty filename is reported in the error broadcast, but a null one is left out
				// by broadcastError.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				list = loadPlaylist(filename, maxAgeInMillisecs);
				// The store is checked because a CANCEL may have marked it during the read. The
				// expander is checked because it may be left over from an earlier EXPAND on this
				// instance.
				if (this.cancelled || (this.playlistStore != null && this.playlistStore.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (list != null)
				{
					if (list != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio370200_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status stays FRESH from loadPlaylist; no separate loaded status is
						// set.
						Audio370200_PlaylistManager.currentPlaylist = list;
						broadcastIntent.putExtra(Audio370200_PlaylistManager.EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(Audio370200_PlaylistManager.EXTRA_PLAYLIST_ID, list.id);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// No playlist was loaded ==>> broadcasting notLoaded msg.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Audio370200_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// This is whatever loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING.
					broadcastIntent.putExtra(Audio370200_PlaylistManager.EXTRA_STATUS, this.status.name());
					broadcastIntent.putExtra(Audio370200_PlaylistManager.EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (Audio370200_PlaylistManager.ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expand this playlist, which is actually the current playlist.
				list = Audio370200_PlaylistManager.currentPlaylist;

				if (list != null)
				{

					String playlistId = list.id;
					// All four ids must be supplied. A missing extra gives 0, which getStringArray
					// rejects with Resources.NotFoundException.
					fileResId = intent.getIntExtra(Audio370200_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(Audio370200_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					trackDescriptionResId = intent.getIntExtra(Audio370200_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypeResId = intent.getIntExtra(Audio370200_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(Audio370200_PlaylistManager.EXTRA_FILENAME);
					// The check is true for a null filename too, because "".equals(null) is false.
					// A requested save then reaches savePlaylist, which reports ERROR_SAVING.
					if ( ! "".equals(filename))
					{
						saveAfterExpanding = intent.getBooleanExtra(Audio370200_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// The flag is checked only before the expansion starts; once it is running,
					// cancelling goes through expander.cancel.
					if (this.cancelled)
					{
						list = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						// Reported once: the checks below would add ERROR_EXPANDING for the null list.
						return;
					}
					else
					{
						if (list != null)
						{
							res = this.getResources();
							if (res != null)
							{
								// Replaces any earlier expander, so onDestroy and CANCEL now act
								// on this one.
								this.expander = new Playlist.PlaylistExpander(list.id, list.name);
								if (this.expander != null)
								{
									String[] files =
										res.getStringArray(fileResId);
									String[] titles =
										res.getStringArray(titlesResId);
									String[] descriptions =
										res.getStringArray(trackDescriptionResId);
									String[] types =
										res.getStringArray(trackTypeResId);

									// The expanded playlist takes owner, source, description and
									// version from the source.
									this.expander.owner = list.owner;
									this.expander.source = list.source;
									this.expander.description = list.description;
									this.expander.version = list.version;
									// The built result replaces list, while playlistId keeps the
									// source's id for any error report.
									list = this.expander.expand(this, list.assetFolder, files, titles, descriptions, types).build();
								}
								else
								{
									list = null;
								}
							}
							else
							{
								list = null;
							}
						}
					}

					// A cancellation during expansion discards the result even when build produced
					// a list.
					if (this.expander != null && this.expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (list != null)
					{
						// AudioService is told before the broadcast, so receivers find the service
						// already holding the expanded list.
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService and currentPlaylist both take the expanded list.
						AudioService.onPlaylistExpanded(list);
						if (list != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio370200_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio370200_PlaylistManager.currentPlaylist = list;
							broadcastIntent.putExtra(Audio370200_PlaylistManager.EXTRA_PLAYLIST_ID, list.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs after the expanded broadcast. It moves the status to
						// SAVING and then to SAVED or ERROR_SAVING, so the persisted status no
						// longer reads EXPANDED.
						if (saveAfterExpanding)
						{
							savePlaylist(list, filename);
						}
					}
					else
					{
						// The playlist couldn't be expanded ==>> broadcasting error msg.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// There is no current playlist to expand, so the error carries neither a
					// filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (Audio370200_PlaylistManager.ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				filename = intent.getStringExtra(Audio370200_PlaylistManager.EXTRA_FILENAME);
				// SAVE always writes the shared current playlist; it takes no playlist from the
				// intent.
				list = Audio370200_PlaylistManager.currentPlaylist;
				savePlaylist(list, filename);
			}
			else if (Audio370200_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	// Load a playlist from a file.
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs)
	{
		// Stays null unless the file is read and is fresh enough.
		Playlist result = null;
		long now;
		long millisecsSinceWritten;

		// Create a store for the playlist file with the provided filename.
		this.playlistStore = new Playlist.PlaylistStore();

		if (this.playlistStore != null)
		{
			try
			{
				// Check to see if the playlist file is whats considered to be too old.
				now = System.currentTimeMillis();
				this.playlistStore.read(this, filename);

				if ( ! this.playlistStore.isCancelled() && ! this.playlistStore.isFailed())
				{
					// A negative age means the timestamp is later than now; that counts as STALE
					// unless maxAgeInMillisecs is 0 or less.
					millisecsSinceWritten = (now - this.playlistStore.timestamp);
					if (maxAgeInMillisecs <= 0 || (millisecsSinceWritten >= 0 && millisecsSinceWritten <= maxAgeInMillisecs))
					{
						result = this.playlistStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// Send playlist to AudioService.
						AudioService.onPlaylistLoaded(result);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (this.playlistStore.isFailed())
				{
					// A cancelled read that did not fail sets no status here, leaving LOADING
					// until onHandleIntent sets CANCELLED_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist list, String filename)
	{
		// A null list, a null filename or an empty one each end in ERROR_SAVING with no write
		// attempted.
		if (list == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Reuses the playlistStore field, and onDestroy leaves it alone while SAVING.
			this.playlistStore = new Playlist.PlaylistStore(list);

			if (this.playlistStore != null)
			{
				try
				{
					this.playlistStore.write(this, filename);
					// Broadcast that the playlist has been saved.
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Audio370200_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(Audio370200_PlaylistManager.EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(broadcastIntent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void setStatus(PlaylistStatus status)
	{
		// Keeping the status in memory lets broadcastError read it without touching preferences.
		this.status = status; // Set in memory as well as shared prefs.
		SharedPreferences prefs = this.getSharedPreferences(Audio370200_PlaylistManager.SHAREDPREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously on this worker thread, so a readStatus call made
				// just after sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. The stored strings come only from
	 * setStatus via name(), so valueOf can map them back.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(Audio370200_PlaylistManager.SHAREDPREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Reflects the last persisted status, not whether an instance is running.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (Audio370200_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Audio370200_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Audio370200_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		// An explicit intent addressed to this service class with the LOAD action.
		Intent result = new Intent(Audio370200_PlaylistManager.ACTION_LOAD, null, context, Audio370200_PlaylistManager.class);
		result.putExtra(Audio370200_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 means the file is never considered stale.
		result.putExtra(Audio370200_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}


	/**
	 * The status sent is the field's current value, so each caller sets the status first, as every
	 * call here does. LocalBroadcastManager delivers only to receivers registered in this process.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio370200_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio370200_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(Audio370200_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(Audio370200_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}
}
