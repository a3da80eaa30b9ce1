/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A load reads a stored playlist through a
 * PlaylistStore and rejects it when it is older than the allowed age. The result goes into a
 * static slot that later expand and save requests read. Expanding builds a fuller playlist from
 * four string-array resources and the loaded playlist's metadata, replaces the slot and can save
 * it straight away. Every status change is also written to shared preferences for the static query
 * helpers, and a cancel intent marks the store or expander in use as cancelled from the main
 * thread.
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

public class Audio370201_PlaylistManager extends IntentService
{
	/**
	 * Last status set by this instance; error and not-loaded broadcasts send it as EXTRA_STATUS,
	 * so it must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Carries the playlist between separate intents: load and expand store it, and a later expand
	 * or save reads it. Being static, it outlives this service instance, which an IntentService
	 * stops once its queue is empty.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Store for the current load or save. It is replaced on the worker thread and cancelled from
	 * the main thread in onStartCommand and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistStore playlistFile;
	
	/**
	 * Expander for the current expansion, kept in a field for the same cross-thread cancelling as
	 * the store.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Set on the main thread by a cancel intent and read on the worker thread. Nothing
	 * resets it, so it stays set for this instance.
	 */
	private volatile boolean cancelled;
	
	static void setLoadedPlaylist(Playlist newPlaylist)
	{
		loadedPlaylist = newPlaylist;
	}
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
    public Audio370201_PlaylistManager()
    {
        // The name is given to the worker thread.
        super("Audio370201_PlaylistManager");
    }
    
    @Override
	public void onCreate()
	{    	
    	super.onCreate();
    	
    	broadcastManager = LocalBroadcastManager.getInstance( this );
	}
    
    @Override
    public void onDestroy()
    {
    	// A store that is reading or writing is marked cancelled unless a save is in progress, so
    	// a load is stopped while a save is left to run. The expander is cancelled whenever it is
    	// pending or running.
    	if ( status != PlaylistStatus.SAVING )
    	{
	    	if ( playlistFile != null )
	    	{
	    		if ( playlistFile.isReading() || playlistFile.isWriting() )
	    		{
		    		playlistFile.state = Playlist.PlaylistStore.FileState.CANCELLED;
	    		}
	    	}
    	}

    	if ( playlistExpander != null )
    	{
    		if ( playlistExpander.isPending() || playlistExpander.isRunning() )
    		{
    			playlistExpander.cancel();
    		}
    	}
    	
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
    	if ( intent != null )
    	{
    		// onStartCommand runs on the main thread before the intent is queued, so a cancel
    		// takes effect while onHandleIntent is still busy with an earlier request. The worker
    		// checks the flag, the store and the expander after its call returns.
    		if ( ACTION_CANCEL.equals( intent.getAction() ) )
    		{
    			cancelled = true;
    			
    			if ( playlistFile != null )
    			{
    				playlistFile.state = Playlist.PlaylistStore.FileState.CANCELLED;
    			}
    			
    			if ( playlistExpander != null )
    			{
    				playlistExpander.cancel();
    			}
    			
    			stopSelf();
    		}
    	}
    	
    	// Every intent, a cancel included, is passed on and queued; onHandleIntent does nothing
    	// for a cancel.
    	return super.onStartCommand( intent, flags, startId );
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {    	
        if ( intent != null )
        {
            final String action = intent.getAction();
            
            if ( ACTION_LOAD.equals( action ) )
            {
            	setStatus(PlaylistStatus.LOADING);
            	
            	Playlist playlist = null;
            	
            	final String filename =  intent.getStringExtra( EXTRA_FILENAME );
            	// The default is one day. createLoadIntent passes 0, which turns off the age check
            	// in loadPlaylist.
            	final long maxAge = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS );
            	
            	// A null or empty filename fails at once with ERROR_LOADING; a null name is left
            	// out of the error broadcast.
            	if ( filename == null || "".equals(filename) )
            	{
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		
            		broadcastError(filename, null);
            	}
            	else
            	{
	        		playlist = loadPlaylist( filename, maxAge );
	        		
					// Cancellation is checked before the null test because a cancelled read also
					// returns null; in the other order a cancelled load would be reported as not
					// loaded.
					if ( cancelled || (playlistFile != null && playlistFile.isCancelled() ) || (playlistExpander != null && playlistExpander.isCancelled() ) )
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
			        	    
						broadcastError(filename, null);
					}
					else if ( playlist == null )
					{
						// Reached for NOT_FOUND, STALE or ERROR_LOADING, set by loadPlaylist and
						// sent as EXTRA_STATUS. For example, a file 25 hours old under the default
						// one-day limit is reported here as STALE.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						
						broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
						broadcastIntent.putExtra( EXTRA_FILENAME, filename );
						
						broadcastManager.sendBroadcast( broadcastIntent );
					}
					else
					{
		            	if ( playlist != null )
		            	{
		                	Intent broadcastIntent = new Intent();
		                	broadcastIntent.setAction( BROADCAST_PLAYLIST_LOADED );
		                	broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		                	
		                	// The slot is filled before the broadcast, so a receiver handling
		                	// PLAYLIST_LOADED finds the playlist through getLoadedPlaylist.
		                	setLoadedPlaylist( playlist );
		                	
		                	broadcastIntent.putExtra( EXTRA_FILENAME, filename );
		            		broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
		                	
		                	broadcastManager.sendBroadcast( broadcastIntent );
		            	}
					}
            	}
            }
            else if ( ACTION_EXPAND.equals( action ) )
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	final Playlist playlist = getLoadedPlaylist();
            	
            	String playlistId = null;
            	
            	Playlist expandedPlaylist = null;
            	
            	if ( playlist == null )
            	{
            		// Expanding needs a playlist from an earlier load or expand; without one, the
            		// error broadcast carries neither filename nor id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		
            		broadcastError(null, null);
            	}
            	else
            	{
            		playlistId = playlist.id;
            		
            		// A missing extra gives id 0, which is passed to getStringArray unchanged.
            		final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
            		final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
            		final int descResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
            		final int typesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
            		
            		final String filename = intent.getStringExtra( EXTRA_FILENAME );
            		
            		// Saving afterwards needs the extra set to true and a non-empty name. A null
            		// filename passes this test and is then refused by savePlaylist with
            		// ERROR_SAVING.
            		boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

		    		if ( cancelled )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlist.id);
						// Reported once: the checks below would add ERROR_EXPANDING for the null list.
						return;
					}
		    		else if ( playlist == null )
					{
						expandedPlaylist = null;
					}
					else
					{	    		
			    		final Resources resources = getResources();
			    		
			    		if ( resources == null )
			    		{
			    			expandedPlaylist = null;
			    		}
			    		else
			    		{
				    		// The expander is kept in the field before expansion starts, so a
				    		// cancel intent or onDestroy can stop it midway.
				    		playlistExpander = new Playlist.PlaylistExpander( playlist.id, playlist.name );
				    		
				    		if ( playlistExpander == null )
				    		{
				    			expandedPlaylist = null;
				    		}
				    		else
				    		{	        			
		            			final String[] files = resources.getStringArray( filesResId );
		            			final String[] titles = resources.getStringArray( titlesResId );
		            			final String[] descriptions = resources.getStringArray( descResId );
		            			final String[] types = resources.getStringArray( typesResId );
		            			
		            			// The expanded playlist keeps the loaded one's owner, version,
		            			// source and description; its id and name come through the
		            			// constructor.
		            			playlistExpander.owner = playlist.owner;
		            			playlistExpander.version = playlist.version;
		            			playlistExpander.source = playlist.source;
		            			playlistExpander.description = playlist.description;
		            			
		            			expandedPlaylist = playlistExpander.expand( this, playlist.assetFolder, files, titles, descriptions, types ).build();
				    		}
			    		}
			    	}
            		
            		// A cancelled expander wins over the result, so even a built playlist is
            		// discarded and reported as CANCELLED_EXPANDING.
            		if ( playlistExpander != null && playlistExpander.isCancelled() )
            		{
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			
            			broadcastError(null, playlistId);
            		}
            		else
            		{
	            		if ( expandedPlaylist == null )
	            		{
	            			setStatus(PlaylistStatus.ERROR_EXPANDING);
	            			
	            			broadcastError(null, playlistId);
	            		}
	            		else
	            		{
	            			setStatus(PlaylistStatus.EXPANDED);
	            			
                    		// AudioService hears of the expanded playlist before the broadcast is
                    		// sent and before the slot is replaced.
                    		AudioService.onPlaylistExpanded(expandedPlaylist);
                    		
                    		if ( expandedPlaylist != null )
			            	{
			                	Intent broadcastIntent = new Intent();
			                	broadcastIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
			                	broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
			                	
			                	// Replacing the slot makes later save and expand intents use the
			                	// expanded playlist.
			                	setLoadedPlaylist( expandedPlaylist );
			            		broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );
			                	
			                	broadcastManager.sendBroadcast( broadcastIntent );
			            	}
                    		
                    		if ( saveAfterExpanding )
                    		{
                    			// The save runs on the same worker thread after the broadcast, so
                    			// the status moves from EXPANDED to SAVING and then to SAVED or
                    			// ERROR_SAVING.
                    			savePlaylist(expandedPlaylist, filename);
                    		}
	            		}
            		}
            	}
            }
            else if ( ACTION_SAVE.equals( action ) )
            {
            	// Setting SAVING here keeps onDestroy from cancelling the store; savePlaylist sets
            	// it again.
            	setStatus(PlaylistStatus.SAVING);
            	
            	final Playlist playlist = getLoadedPlaylist();
            	
            	final String filename = intent.getStringExtra( EXTRA_FILENAME );
            	
            	// Saves whatever the slot holds; with nothing loaded, savePlaylist reports
            	// ERROR_SAVING.
            	savePlaylist(playlist, filename);
            }
            else if ( ACTION_CANCEL.equals( action ) )
            {
            }
        }
    }
    
    private Playlist loadPlaylist( String filename, long maxAge )
    {
    	Playlist playlist = null;
    	
    	// Each load gets a new store in the field, so a cancel reaches the read in progress.
    	playlistFile = new Playlist.PlaylistStore();
    	
    	if ( playlistFile != null )
    	{
    		try
    		{	
    			// The time is taken before the read, so age is measured from the start of the
    			// load.
    			long now = System.currentTimeMillis();
    			
    			playlistFile.read( this, filename );
    			
    			// A cancelled read leaves the status at LOADING, and onHandleIntent then reports
    			// CANCELLED_LOADING. Only a failed read sets ERROR_LOADING.
    			if ( playlistFile.isCancelled() || playlistFile.isFailed() )
    			{
    				playlist = null;
    				
    				if ( playlistFile.isFailed() )
    				{
    					setStatus(PlaylistStatus.ERROR_LOADING);
    				}
    			}
    			else
    			{
    				long age = now - playlistFile.timestamp;
    				
    				// A maxAge of 0 or less accepts any age. Otherwise a timestamp in the future
    				// (negative age) or one older than maxAge is stale: under 86,400,000 ms, a
    				// file saved 25 hours ago has age 90,000,000 and is rejected.
    				if ( maxAge > 0 && ( age < 0 || age > maxAge) )
    				{
    					setStatus(PlaylistStatus.STALE);
    					
    					playlist = null;
    				}
    				else
    				{
    					playlist =  playlistFile.readPlaylist( this );
    					
    					setStatus(PlaylistStatus.FRESH);
    					
    					// AudioService is told only of a fresh playlist, before onHandleIntent
    					// broadcasts it.
    					AudioService.onPlaylistLoaded(playlist);
    				}
    			}
			}
    		catch ( FileNotFoundException e )
    		{
    			// File may not be there
    			playlist = null;
    			
    			// A missing file is reported as PLAYLIST_NOT_LOADED with NOT_FOUND, not as an
    			// error broadcast.
    			setStatus(PlaylistStatus.NOT_FOUND);
			}
    		catch ( IOException e )
    		{
    			e.printStackTrace();
    			playlist = null;
    			
    			setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	
    	return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename)
    {
    	// Bad input fails before the store field is touched, so any earlier store stays in place.
    	if ( playlist == null || filename == null || "".equals(filename) )
    	{
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		
    		broadcastError(filename, null);
    	}
    	else
    	{	
    		setStatus(PlaylistStatus.SAVING);
    		
    		// The store is kept in the field so a cancel intent can mark it cancelled; onDestroy
    		// leaves it alone while the status is SAVING.
    		playlistFile = new Playlist.PlaylistStore( playlist );
    		
	    	if ( playlistFile != null )
	    	{
	    		try
	    		{	
	    			playlistFile.write( this, filename );
	    			
	    			// SAVED and its broadcast follow only when write returns without throwing.
	    			setStatus(PlaylistStatus.SAVED);
	    			
	    			Intent broadcastIntent = new Intent();
	            	broadcastIntent.setAction( BROADCAST_PLAYLIST_SAVED );
	            	broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
	            	
	            	broadcastIntent.putExtra( EXTRA_FILENAME, filename );
	            	
	            	broadcastManager.sendBroadcast( broadcastIntent );
				}
	    		catch ( IOException e )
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
    	// The field and the stored preference are updated together. commit writes synchronously,
    	// so a getStatus call made afterwards sees the new value.
    	this.status = status;
    	
		SharedPreferences preferences = getSharedPreferences( SHARED_PREFS_NAME, Context.MODE_PRIVATE );
	    
	    if ( preferences != null )
	    {
	    	SharedPreferences.Editor editor = preferences.edit();
	    	
	    	if ( editor != null )
	    	{
	    		editor.putString( PREF_STATUS, status.name() );
	    		editor.commit();
	    	}
	    }
    }
    
    /**
     * Reads the last status any instance stored, or UNKNOWN if none was stored. A stored name that
     * is not a constant makes valueOf throw.
     */
    private static PlaylistStatus getStatus( ContextWrapper context )
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
		SharedPreferences preferences = context.getSharedPreferences( SHARED_PREFS_NAME, Context.MODE_PRIVATE );
	    
	    if ( preferences != null )
	    {
	    	if ( preferences.contains( PREF_STATUS ) )
	    	{
	    		status = PlaylistStatus.valueOf( preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name() ) );
	    	}
	    }
	    
	    return status;
    }
    
    /**
     * The stored status outlives the service, so these helpers report what was last recorded, not
     * whether the service is running now.
     */
    static boolean isExpanding( ContextWrapper context )
    {
    	PlaylistStatus status = getStatus( context );
    	
    	return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding( ContextWrapper context )
    {
    	PlaylistStatus status = getStatus( context );
    	
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding( ContextWrapper context )
    {
    	PlaylistStatus status = getStatus( context );
    	
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    public static String getActionPrefix()
    {
    	return ACTION_PREFIX;
    }
    
    // Actions
    public static final String ACTION_PREFIX = "com.ralbeno.ost.drakulacantik.Audio370201.PlaylistManager.";
    
    /**
     * Actions share ACTION_PREFIX, while extras use the separate EXTRA_PREFIX.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    // Broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    
    // Extras
    public static final String EXTRA_PREFIX = "com.ralbeno.ost.drakulacantik.PlaylistManager.extra.";
    
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, computed in int, which it fits, and then widened to
     * long.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
    
    // Preferences
    public static final String SHARED_PREFS_NAME = "com.ralbeno.ost.drakulacantik.Audio370201.PlaylistManager";
    public static final String PREF_STATUS = "STATUS";
	
	static Intent createLoadIntent( final Context context, final String filename )
	{
        // Explicit intent, so only this service receives the load request.
        Intent intent = new Intent( ACTION_LOAD, null, context, Audio370201_PlaylistManager.class );
        intent.putExtra( EXTRA_FILENAME, filename );
        
        // No age limit: the stored playlist is used however old it is
        intent.putExtra( Audio370201_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L );
        
        return intent;
	}
	
	/**
	 * Each error broadcast carries the current status, so receivers can tell a cancel from a
	 * failure. Filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction( Audio370201_PlaylistManager.BROADCAST_ERROR );
    	broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
    	
    	broadcastIntent.putExtra( Audio370201_PlaylistManager.EXTRA_STATUS, status.name() );
    	if ( filename != null )
    	{
    		broadcastIntent.putExtra( Audio370201_PlaylistManager.EXTRA_FILENAME, filename );
    	}
    	if ( playlistId != null )
    	{
    		broadcastIntent.putExtra( Audio370201_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId );
    	}
    	
    	broadcastManager.sendBroadcast( broadcastIntent );
	}
}
