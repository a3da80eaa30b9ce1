/*
 * Runs playlist jobs on a worker thread: it loads a saved Playlist, rebuilds one from string-array
 * resources, or saves one, and reports each outcome as a local broadcast. onHandleIntent picks the
 * job from the intent action. Loading and saving go through a Playlist.PlaylistStore, and
 * rebuilding goes through a Playlist.PlaylistExpander. The static currentPlaylist is the shared
 * state: a successful load or expand replaces it, and EXPAND and SAVE read it, so they need a
 * loaded or set playlist first. Every step writes a PlaylistStatus to a field and to shared
 * preferences, where the static query methods read it back.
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

public class Audio370208_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives each service instance. It is read by EXPAND and SAVE and replaced
	 * only after a successful LOAD or EXPAND, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onHandleIntent writes it on the IntentService worker thread, while
	 * onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load or save. The main thread reads it in onDestroy and onStartCommand to
	 * mark a running read or write as cancelled.
	 */
	private volatile Playlist.PlaylistStore playlistFile = null;
	/**
	 * Replaced by each EXPAND that reaches the resources step. The main thread calls cancel on it
	 * while expand runs on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	/**
	 * Set only by a CANCEL intent in onStartCommand, and nothing in the class resets it.
	 */
	private volatile boolean cancelled; // must be declared volatile so as to force visibility
	private LocalBroadcastManager broadcastManager;
	
	
	public Audio370208_PlaylistManager()
	{
		super("Audio370208_PlaylistManager");
	}
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Created here because onCreate runs before any onHandleIntent, and every broadcast path
		// uses this manager.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	/*package*/static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Audio370208_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	/*package*/static Playlist getCurrentPlaylist()
	{
		return Audio370208_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * Action names are this prefix plus "action.LOAD", "action.EXPAND", "action.SAVE" or
	 * "action.CANCEL". Extra keys are spelled out in full with their own prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.ralbeno.ost.drakulacantik.Audio370208.PlaylistManager.";
	}
	
	/*package*/static boolean isExpanding(ContextWrapper context)
	{
		// These queries read the persisted status rather than the field. They therefore report the
		// last status written by any instance, even when no service is running.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/*package*/static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/*package*/static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/*package*/static Intent createLoadIntent(Context context, String filename)
	{
		// A maximum age of 0 makes loadPlaylist accept the saved file whatever its timestamp.
		final Intent intent = new Intent(Audio370208_PlaylistManager.getActionPrefix()+"action.LOAD",
										 null, context, Audio370208_PlaylistManager.class);
		intent.putExtra("com.ralbeno.ost.drakulacantik.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.ralbeno.ost.drakulacantik.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	
	@Override
	public void onDestroy()
	{	
		// A save in progress is left to run to its end; reads and writes in any other status are
		// cancelled.
		if (this.status != PlaylistStatus.SAVING
				&& this.playlistFile != null
				&& (this.playlistFile.isReading() || this.playlistFile.isWriting()) ) // stop reading or writing
		{
			this.playlistFile.state = Playlist.PlaylistStore.FileState.CANCELLED; // cancelled
		}
		if (this.playlistExpander != null
				&& (this.playlistExpander.isRunning() || this.playlistExpander.isPending()) ) // if running or pending
		{
			this.playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// CANCEL is caught here, on the calling thread, because onHandleIntent takes intents one
		// at a time. A CANCEL queued behind a running LOAD would only be seen after that LOAD
		// ended. The intent is still passed on, and the later onHandleIntent ignores it.
		if( intent != null
			&& (Audio370208_PlaylistManager.getActionPrefix()+"action.CANCEL").equals(intent.getAction()) 
				)
		{
			this.cancelled = true;
			if( this.playlistFile != null )  this.playlistFile.state = Playlist.PlaylistStore.FileState.CANCELLED; // cancelled
			if( this.playlistExpander != null )  this.playlistExpander.cancel(); // stop parsing and resolving
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if( intent != null )
		{
			final String action = intent.getAction();
			if( (Audio370208_PlaylistManager.getActionPrefix()+"action.LOAD").equals(action) )
			{
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.ralbeno.ost.drakulacantik.PlaylistManager.extra.FILENAME");
				// When the extra is absent, the default is 24 * 3600 * 1000 = 86,400,000 ms (one
				// day). createLoadIntent always sends 0 instead.
				final long maxAgeMillisecs = intent.getLongExtra("com.ralbeno.ost.drakulacantik.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 3600 * 1000); // max age for reuse
				// A null or empty filename ends here. It produces an ERROR broadcast with status
				// ERROR_LOADING, and that broadcast carries no FILENAME extra when the name is
				// null.
				if( filename == null || "".equals(filename) )
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null); // broadcasts an ERROR
					return;
				}
				
				// Try to read the playlist back from the given file
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation can come from a CANCEL intent or from onDestroy, so all three flags
				// are checked. A playlist that did load is then dropped and reported as
				// CANCELLED_LOADING.
				if( this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()) )
				{
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null); // broadcasts an ERROR
					return;
				}
				
				// broadcast success
				if( playlist != null )
				{
					if( playlist != null)
					{
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.ralbeno.ost.drakulacantik.Audio370208.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sending so that receivers calling getCurrentPlaylist see the
						// new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(
								"com.ralbeno.ost.drakulacantik.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra(
								"com.ralbeno.ost.drakulacantik.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else // playlist == null
				{
					// broadcast failure
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
							"com.ralbeno.ost.drakulacantik.Audio370208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status sent is whatever loadPlaylist left, for example STALE, NOT_FOUND
					// or ERROR_LOADING.
					broadcastIntent.putExtra(
							"com.ralbeno.ost.drakulacantik.PlaylistManager.extra.STATUS", this.status.name());
					broadcastIntent.putExtra(
							"com.ralbeno.ost.drakulacantik.PlaylistManager.extra.FILENAME", filename);
					this.broadcastManager.sendBroadcast(broadcastIntent);
				}
			} // if LOAD
			else if( (Audio370208_PlaylistManager.getActionPrefix()+"action.EXPAND").equals(action) )
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistOriginal = Audio370208_PlaylistManager.currentPlaylist;
				if( playlistOriginal != null )
				{
					final String playlistId = playlistOriginal.id;
					// The four resource ids name parallel string arrays that expand reads
					// together.
					final int filesResId = intent.getIntExtra(
							"com.ralbeno.ost.drakulacantik.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(
							"com.ralbeno.ost.drakulacantik.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
							"com.ralbeno.ost.drakulacantik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(
							"com.ralbeno.ost.drakulacantik.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra(
							"com.ralbeno.ost.drakulacantik.PlaylistManager.extra.FILENAME");
					// A null filename passes this test. savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					final boolean saveAfterExpanding = ! "".equals(filename)
								&& intent.getBooleanExtra(
										"com.ralbeno.ost.drakulacantik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			
					// Regenerate playlist from resources
					Playlist playlistExpanded = null;
					if( this.cancelled )
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistOriginal.id); // broadcasts an ERROR
						// Reported once: the checks below would add ERROR_EXPANDING for the null list.
						return;
					}
					else if( playlistOriginal != null )
					{
						Resources resources = null;
						if( (resources = this.getResources()) != null )
						{
							// The expander takes the id and name, then copies owner, source,
							// description and version from the original. expand returns a builder,
							// and build makes a new Playlist.
							this.playlistExpander = new Playlist.PlaylistExpander(playlistOriginal.id, playlistOriginal.name);
							if( this.playlistExpander != null )
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								this.playlistExpander.owner =
										playlistOriginal.owner;
								this.playlistExpander.source = playlistOriginal.source;
								this.playlistExpander.description = playlistOriginal.description;
								this.playlistExpander.version = playlistOriginal.version;
								playlistExpanded =
										this.playlistExpander.expand(
												this, playlistOriginal.assetFolder, files, titles, descriptions, trackTypes).build();
							}
						} // if resources != null
					} // if playlistOriginal != null
				
					// If cancelled during expand, the result is dropped and CANCELLED_EXPANDING is
					// reported, whatever expand returned.
					if( this.playlistExpander != null && this.playlistExpander.isCancelled() )
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId); // broadcasts an ERROR
					}
					else
					{
						if( playlistExpanded != null )
						{
							this.setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told before the broadcast goes out and before any
							// save.
							AudioService.onPlaylistExpanded(playlistExpanded);
							
							// Broadcast success
							if( playlistExpanded != null )
							{
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(
										"com.ralbeno.ost.drakulacantik.Audio370208.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlistExpanded;
								broadcastIntent.putExtra(
										"com.ralbeno.ost.drakulacantik.PlaylistManager.extra.PLAYLIST_ID",
										playlistExpanded.id);
								this.broadcastManager.sendBroadcast(broadcastIntent);
							}
							
							// Save playlist if specified
							if( saveAfterExpanding )
							{
								// savePlaylist moves the status on to SAVING and then to SAVED or
								// ERROR_SAVING, so after an expand-and-save the status left is the
								// save's result.
								this.savePlaylist(playlistExpanded, filename);
							}
						}
						else // playlistExpanded == null
						{
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							// broadcast failure
							broadcastError(null, playlistId); // broadcasts an ERROR
						} // if playlistExpanded != null
					}
				} // if playlistOriginal != null
				else // playlistOriginal == null
				{
					// With no current playlist there is nothing to expand, so the job reports
					// ERROR_EXPANDING.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					// broadcast failure
					broadcastError(null, null); // broadcasts an ERROR
				} // if playlistOriginal != null
			} // if EXPAND
			else if( (Audio370208_PlaylistManager.getActionPrefix()+"action.SAVE").equals(action) )
			{
				this.setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(
						"com.ralbeno.ost.drakulacantik.PlaylistManager.extra.FILENAME");
				// Saves whatever currentPlaylist holds. If it is null, savePlaylist reports
				// ERROR_SAVING.
				this.savePlaylist(Audio370208_PlaylistManager.currentPlaylist, filename);
			} // if SAVE
			else if( (Audio370208_PlaylistManager.getActionPrefix()+"action.CANCEL").equals(action) )
			{
			}
		} // if intent != null
	}
	
	/**
	 * Returns a playlist only when the file is read, is not cancelled or failed, and is fresh.
	 * Otherwise it returns null, and the status records why: STALE, NOT_FOUND or ERROR_LOADING. If
	 * the read was cancelled, the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		this.playlistFile = new Playlist.PlaylistStore();
		if( this.playlistFile != null )
		{
			try
			{
				long millisSinceTimestamp = 0L;
				// The time is taken before reading, so time spent reading does not count toward
				// the file's age.
				final long now = System.currentTimeMillis();
				// Throws FileNotFoundException if the file is missing
				this.playlistFile.read(this, filename);
				if( ! this.playlistFile.isCancelled() && ! this.playlistFile.isFailed() ) // if not cancelled and not failed
				{
					millisSinceTimestamp = now - this.playlistFile.timestamp;
					// Example: with a maximum age of 86,400,000 ms and a timestamp 3,600,000 ms
					// old, 3,600,000 ≤ 86,400,000, so the file is FRESH. A timestamp in the future
					// gives a negative age, which is STALE unless the maximum age is 0 or less.
					if( maxAgeMillisecs <= 0L || (millisSinceTimestamp >= 0L && millisSinceTimestamp <= maxAgeMillisecs) ) // fresh?
					{
						playlist = this.playlistFile.readPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else // not fresh
					{
						this.setStatus(PlaylistStatus.STALE);
					}
				} // if not cancelled
				else if( this.playlistFile.isFailed() )
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch( FileNotFoundException e )
			{
				// This is caught ahead of IOException because it is a subclass, which lets a
				// missing file be reported as NOT_FOUND instead of a load error.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch( IOException e )
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * On success it broadcasts PLAYLIST_SAVED and returns early. A null playlist, a null or empty
	 * filename, or a failed write falls through to ERROR_SAVING and an ERROR broadcast that
	 * carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if( playlist != null && filename != null && ! "".equals(filename) )
		{
			this.setStatus(PlaylistStatus.SAVING);
			// Kept in the field so that a CANCEL intent can mark the write cancelled. onDestroy
			// leaves a write alone while the status is SAVING.
			this.playlistFile = new Playlist.PlaylistStore(playlist);
			if( this.playlistFile == null )
			{
				return;
			}
			try
			{
				this.playlistFile.write(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				// broadcast success
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(
						"com.ralbeno.ost.drakulacantik.Audio370208.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(
						"com.ralbeno.ost.drakulacantik.PlaylistManager.extra.FILENAME", filename);
				this.broadcastManager.sendBroadcast(broadcastIntent);
				return; // success!
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		} // if playlist and filename given
		
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		// broadcast failure
		broadcastError(filename, null); // broadcasts an ERROR
	}
	
	/**
	 * Writes the field and the preferences file together. commit writes synchronously, so the
	 * static queries see the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		final SharedPreferences sharedPreferences =
				this.getSharedPreferences(
						Audio370208_PlaylistManager.class.getPackage().getName()+".Audio370208"
						+ ".PlaylistManager", MODE_PRIVATE);
		if( sharedPreferences != null )
		{
			final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			if( sharedPreferencesEditor != null )
			{
				sharedPreferencesEditor.putString("STATUS", status.name());
				sharedPreferencesEditor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. Stored values come only from setStatus
	 * via name(), so valueOf maps them back to the same constant.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences sharedPreferences =
				context.getSharedPreferences(
						Audio370208_PlaylistManager.class.getPackage().getName()+".Audio370208"
						+ ".PlaylistManager", MODE_PRIVATE);
		if( sharedPreferences != null && sharedPreferences.contains("STATUS") )
		{
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * Always carries the current status. FILENAME and PLAYLIST_ID are added only when they are
	 * non-null, so receivers must allow either one to be missing.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				"com.ralbeno.ost.drakulacantik.Audio370208.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				"com.ralbeno.ost.drakulacantik.PlaylistManager.extra.STATUS", this.status.name());
		if( filename != null )
			broadcastIntent.putExtra(
					"com.ralbeno.ost.drakulacantik.PlaylistManager.extra.FILENAME", filename);
		if( playlistId != null )
			broadcastIntent.putExtra(
					"com.ralbeno.ost.drakulacantik.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}
	
}
