/*
 * Shows one playlist of audio tracks and drives playback through a bound audio service, mirroring
 * the player's state in a bottom control bar. onCreate builds the playlist from resource arrays.
 * When the playlist is expandable, it instead asks the playlist manager service to load or expand
 * it, and PlaylistManagerReceiver adopts the result when the broadcast arrives. onStart binds the
 * audio and cache services and registers the local receivers, and onStop undoes all of it, so
 * these live only between the two calls. Player state reaches the screen through
 * AudioServiceReceiver broadcasts and a one-second progress runnable, while CacheStateTask
 * reconciles per-track cache flags in the background once the cache service connects. Shuffle and
 * repeat modes are stored in shared preferences and pushed to both the local playlist and the
 * service's playlist.
 */
package com.ralbeno.ost.drakulacantik;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the control-bar buttons and as the track click and context-menu
 * listener for PlaylistAdapter, which is why refreshPlaylistAdapter passes this activity to the
 * adapter three times. Context-menu entries carry the playlist index as item id and the action as
 * group id.
 */
public class Audio370211 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
	/**
	 * Receives the playlist manager's LOAD, EXPAND, SAVE and ERROR results. It is registered in
	 * onStart and unregistered in onStop, so a result that arrives while the activity is stopped
	 * is not seen here.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {}

		@Override
		public void onReceive(Context context, Intent intent) {
    		// Starts true and is cleared when there is no service, or when the service holds a
    		// different playlist. Only when it stays true is the fresh playlist handed to the
    		// service a second time below.
    		boolean needPlay = true;

    		String intentAction = intent.getAction();
    		if ("com.ralbeno.ost.drakulacantik.Audio370211.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
        		// && binds before ||, so this is true when audioService is null, or when the
        		// service has a playlist that is not the same as ours. A service whose playlist is
        		// null leaves needPlay true.
        		if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
        			needPlay = false;
        		}

        		// The modes are read from preferences before the new playlist replaces the old
        		// one, so the loaded playlist takes the user's current shuffle and repeat choice
        		// rather than whatever was stored with it.
        		Playlist.RepeatMode currentRepeatMode = getRepeatMode();
        		Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
        		// The manager service passes its result through static state, not through the
        		// intent extras.
        		Playlist newPlaylist = Audio370211_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					// Gives the service the new playlist, carrying over the current track and
					// player state when the service already holds the same tracks.
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					updateModeIndicators();
					// Writes the freshly loaded playlist straight back through the manager's SAVE
					// action, now carrying the current modes.
					savePlaylist();

					// needPlay can only still be true with a non-null audioService, because a null
					// service clears it above.
					if (needPlay) {
						audioService.setPlaylist(playlist);
						audioService.pendingSeek = 0;
					}
					updateControls();

					// A service paused on this playlist restarts the blinking current-time
					// display, as the Paused state broadcast would.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.ralbeno.ost.drakulacantik.Audio370211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
				// When the manager cannot load a playlist, the activity asks it to build one by
				// expansion instead. That result comes back as PLAYLIST_EXPANDED or as ERROR, both
				// handled in this receiver.
				expandPlaylist();
			} else if ("com.ralbeno.ost.drakulacantik.Audio370211.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
        		// Same needPlay rule as the loaded case: no service, or a service on another
        		// playlist, means the service is not given this playlist again.
        		if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
        			needPlay = false;
        		}
				
        		Playlist.RepeatMode currentRepeatMode = getRepeatMode();
        		Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
        		Playlist newPlaylist = Audio370211_PlaylistManager.getCurrentPlaylist();
        		// Unlike the loaded case, nothing is saved here, because expandPlaylist asks the
        		// manager to save after expanding. The control bar is not refreshed either.
        		if (newPlaylist != null) {
        			playlist = newPlaylist;
        			playlist.repeatMode = currentRepeatMode;
        			playlist.shuffleMode = currentShuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
        			updateModeIndicators();

        			if (needPlay) {
        				audioService.setPlaylist(playlist);
        				audioService.pendingSeek = 0;
        			}
        		}
        		// The refresh spinner stops whether or not a playlist came back.
        		stopRefreshAnimation();
    		} else if ("com.ralbeno.ost.drakulacantik.Audio370211.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
    		} else if ("com.ralbeno.ost.drakulacantik.Audio370211.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
    			// The STATUS extra must name a PlaylistStatus constant; valueOf throws
    			// IllegalArgumentException for any other non-null string.
    			String strStatus = intent.getStringExtra("com.ralbeno.ost.drakulacantik.PlaylistManager.extra.STATUS");
    			if (strStatus != null) {
    				PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
    				switch (status) {
    				case ERROR_LOADING:
    					break;
    				case ERROR_SAVING:
    					break;
    				// Only an expansion failure needs cleanup here: it stops the spinner that
    				// expandPlaylist started.
    				case ERROR_EXPANDING:
        				stopRefreshAnimation();
    					break;
    				default:
    					break;
    				}
    			}
    		}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {}

		@Override
		public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		if ("com.ralbeno.ost.drakulacantik.SetRingtoneService.RINGTONE_SET".equals(action)) {
    		} else if ("com.ralbeno.ost.drakulacantik.SetRingtoneService.ERROR".equals(action)) {
    		}
		}
	}

	/**
	 * Mirrors the audio service's broadcasts in the control bar: state, position, now-playing text
	 * and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {}

		@Override
		public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		// Every broadcast is ignored when no service is bound or the service holds another
    		// playlist, so playback started from another screen never moves this screen's
    		// controls.
    		if (!isPlayingThisPlaylist()) {
    			return;
    		}
    		if ("com.ralbeno.ost.drakulacantik.broadcast.STATE_CHANGED".equals(action)) {
        		String strState = intent.getStringExtra("com.ralbeno.ost.drakulacantik.extra.STATE");

    			// The STATE extra must name an AudioService.State constant; a missing extra or an
    			// unknown name makes valueOf throw.
    			AudioService.State state = AudioService.State.valueOf(strState);
    			switch (state) {
    			case Stopped:
    				// onStop clears seekBar, so it may need looking up again before it can be
    				// reset.
    				if (seekBar == null) {
    					seekBar = findViewById(R.id.seekbar);
    				}
    				if (seekBar != null) {
    					seekBar.setProgress(0);
    				}
            		setCurrentTime("0:00");
    				updatePlayPauseButtons(false);

    				stopBlink();

    				// The title is blanked only when it shows something other than the no-track
    				// text. A null statusText is left as it is.
    				if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            			setTrackTitle("");
    				}

    				break;

    			// Preparing shows the pause button at once, as if playing, and rewinds the seek
    			// bar and time to zero for the new track.
    			case Preparing:
    				if (audioService != null) {
    		    		setTrackTitle(audioService.getNowPlayingText());
    				}
            		updatePlayPauseButtons(true);

            		stopBlink();

    				if (seekBar != null) {
    					seekBar.setProgress(0);
    				}
            		setCurrentTime("0:00");
    				break;
    			    
    			// updateControls reloads the duration and position, and restarts the one-second
    			// progress runnable while the service plays.
    			case Playing:
            		updateControls();
            		updatePlayPauseButtons(true);
    				stopBlink();
    				break;
    			    
    			// The blinker toggles the current-time view while paused. Every other state calls
    			// stopBlink, which makes the view visible again.
    			case Paused:
            		updatePlayPauseButtons(false);
    				if (blinker != null) {
    					blinker.start();
    				}
                    break;

    			default:
    				break;
    			}

        		// The rows are redrawn after every state change so the adapter can reflect the
        		// current track's new state. playlistView is used without a null check and must
        		// already be set by onCreate.
        		RecyclerView.Adapter adapter = playlistView.getAdapter();
        		if (adapter != null) {
                    adapter.notifyDataSetChanged();
        		}
    		} else if ("com.ralbeno.ost.drakulacantik.broadcast.POSITION_CHANGED".equals(action)) {

    			// A position broadcast is shown only when the seek bar is known. Its value is in
    			// the same units as getDuration, which updateControls uses as the bar's maximum.
    			if (seekBar != null) {
            		int position = intent.getIntExtra("com.ralbeno.ost.drakulacantik.extra.SEEK_POSITION", 0);
    				seekBar.setProgress(position);
            		setCurrentTime(TimeFormat.format(position));
    			}
    		} else if ("com.ralbeno.ost.drakulacantik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	String title = intent.getStringExtra("com.ralbeno.ost.drakulacantik.extra.NOW_PLAYING_TEXT");
            	// A missing or empty title shows the no-track text. While the service is stopped,
            	// a real title is blanked unless the no-track text is already showing, matching
            	// the Stopped state case above.
            	if (title == null || title.length() == 0) {
            		title = getString(R.string.no_track);
            	} else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
    				if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
    	            	title = "";
    				}
            	}
            	setTrackTitle(title);
    		} else if ("com.ralbeno.ost.drakulacantik.broadcast.TRACK_CHANGED".equals(action)) {
    		} else if ("com.ralbeno.ost.drakulacantik.broadcast.ERROR".equals(action)) {
    			// An error message replaces the track title; a broadcast without a message leaves
    			// the title as it was.
    			String errorMessage = intent.getStringExtra("com.ralbeno.ost.drakulacantik.extra.ERROR_MESSAGE");
    			if (errorMessage != null) {
                	setTrackTitle(errorMessage);
    			}
    		}
		}
	}

	/**
	 * A background pass that brings each playlist track's cache flags in line with the files on
	 * disk and with the player's state. If anything changed, onPostExecute redraws the list. owner
	 * must be set before execute, as cacheServiceConnection does, because every member is reached
	 * through it.
	 */
	final class CacheStateTask extends AsyncTask {
		/**
		 * Set by the caller before execute; read on the background thread and again on the main
		 * thread in onPostExecute.
		 */
		Audio370211 owner;

		@Override
		protected final void onPostExecute(Object obj) {
			Boolean result = (Boolean) obj;
			// Results are dropped once the task is cancelled. onStop cancels it when the activity
			// stops, so a finished pass never redraws a stopped screen.
			if (!isCancelled() && result && owner.playlistView != null) {
				RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// Used only for this null check; later reads go through owner.playlist again.
			Playlist currentPlaylist = owner.playlist;
			boolean updateList = false;

			if (currentPlaylist != null && owner.audioCacheService != null) {
				// The network state is sampled once per pass and applied to every track.
				boolean onWifi = NetworkUtils.isOnWifi();
				boolean onMobileData = NetworkUtils.isOnMobileData();

				if (owner.audioService != null) {
					// excludeSelected is true when the service is on this playlist. The service's
					// current item then marks the selected track; otherwise a placeholder item
					// from AudioItem.empty() is used for the comparison.
					boolean excludeSelected = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem currentTrack = excludeSelected ? owner.audioService.getCurrentItem() : AudioItem.empty();

					int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String cacheName = item.uri;
							boolean selected = item.isSameTrack(currentTrack);
							// Only tracks the cache service already tracks are reconciled.
							// Untracked tracks skip straight to the selected-track handling below.
							if (owner.audioCacheService.isTracked(cacheName)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(cacheName);
								if (cacheItem.downloaded) {
									if (!(onWifi && owner.isCacheFileAvailable(cacheName))) {
										// Keep the flag in line with the file actually on disk.
										owner.audioCacheService.setDownloaded(cacheName, false);
										updateList = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (onWifi && owner.isCacheFileAvailable(cacheName)) {
										owner.audioCacheService.setDownloaded(cacheName, true);
									} else {
										owner.audioCacheService.setStatus(cacheName, CacheItem.CacheStatus.NONE);
									}
									updateList = true;
								}
								// The remaining checks use the status of the item fetched above.
								CacheItem.CacheStatus newStatus = cacheItem.status;

								// On mobile data, a queued track is enqueued again, but only when
								// it is downloadable and not a stream.
								if (onMobileData && newStatus == CacheItem.CacheStatus.QUEUED) {
									if (item.isDownloadable() && !item.trackType.isStream()) {
										owner.audioCacheService.enqueueDownload(item.uri);
									}
								} else if ((newStatus == CacheItem.CacheStatus.PLAYING || newStatus == CacheItem.CacheStatus.STREAMING)
										&& (!excludeSelected || !selected)) {
									owner.audioCacheService.setStatus(cacheName, CacheItem.CacheStatus.STOPPED);
									updateList = true;
								}
							}
							// The service's current track takes its status from the player:
							// STREAMING or PLAYING while playing, and PAUSED while paused. In any
							// other state the track is skipped without marking the list for a
							// redraw.
							if (excludeSelected && selected) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setStatus(cacheName, CacheItem.CacheStatus.STREAMING);
									} else {
										owner.audioCacheService.setStatus(cacheName, CacheItem.CacheStatus.PLAYING);
									}
								} else {
									if (!owner.audioService.isPaused()) {
										continue;
									}
									owner.audioCacheService.setStatus(cacheName, CacheItem.CacheStatus.PAUSED);
								}
								updateList = true;
							}
						}
					}
				} else {
					// With no audio service, only the downloaded-flag reconciliation runs, and no
					// playback status is touched.
					int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String cacheName = item.uri;
							if (owner.audioCacheService.isTracked(cacheName)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(cacheName);
								// A downloaded file still present while on Wi-Fi needs no change;
								// otherwise the flag is cleared and the list marked for a redraw.
								if (cacheItem.downloaded) {
									if (onWifi && owner.isCacheFileAvailable(cacheName)) {
										continue;
									}
									owner.audioCacheService.setDownloaded(cacheName, false);
								} else {
									if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
										continue;
									}
									if (onWifi && owner.isCacheFileAvailable(cacheName)) {
										owner.audioCacheService.setDownloaded(cacheName, true);
									} else {
										owner.audioCacheService.setStatus(cacheName, CacheItem.CacheStatus.NONE);
									}
								}
								updateList = true;
							}
						}
					}
				}
			}
			// Boxed because the raw AsyncTask returns Object; onPostExecute casts it back to
			// Boolean.
			return new Boolean(updateList);
		}
	}

	public Audio370211() {
	}

	@Override
	protected boolean isParentReachable() {
		return parentReachability.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio370211_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Sets up the controls and the list, restores the dialog and status state from a saved bundle,
	 * then starts or waits for the playlist load. Receivers and service bindings are left to
	 * onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set here, because onStart registers every receiver through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio370211_activity_title);
		
		// The stub is inflated only once. After that findViewById returns null for it, and the
		// controls are found by their own ids.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated controls keep the ids from their own layout, which the
			// findViewById calls below rely on.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields; updatePlayPauseButtons looks them up
		// again if they are still null.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// playlistView is used without a null check here and in several other methods, so the
		// layout must contain the recycler id.
		playlistView = findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		
		// -1 marks the app name id (used in the share text) as not yet resolved.
		if (appNameId == -1) {
			appNameId = AppNameHelper.getDefaultNameId(this);
		}
		
		// forceReload is set when a track info dialog was showing or a lookup was pending before
		// the restart. It forces a maximum age of zero below.
		boolean forceReload = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			if (showingTrackInfo) {
				forceReload = true;
			}
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);

			pendingItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			if (pendingItem != null) {
				forceReload = true;
			}
				
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

			// Restores the last status line directly into the title view, before any service
			// broadcast arrives.
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			progressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no track to auto-play. refreshPlaylistAdapter or onServiceConnected
			// consumes a value of 0 or more once the service is bound, then resets it to -1.
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
		}
		pendingAutoRefresh = false;
		
		// While the manager is already loading or expanding, no new request is sent; its broadcast
		// will deliver the playlist.
		if (!Audio370211_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(Audio370211.this, R.array.Audio370211_track_types, R.array.Audio370211_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
			
				// Maximum age sent with the load request: 86,400,000 ms, which is 24 hours. It
				// becomes 0 when restoring the info dialog or a pending lookup.
				long maxAgeMillis = 86400000L;
				if (showingTrackInfo || forceReload) {
					maxAgeMillis = 0;
				}
				// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by
				// PlaylistManagerReceiver once onStart has registered it.
				Intent refreshIntent = new Intent("com.ralbeno.ost.drakulacantik.Audio370211.PlaylistManager.action.LOAD", null, this, Audio370211_PlaylistManager.class);
				refreshIntent.putExtra("com.ralbeno.ost.drakulacantik.PlaylistManager.extra.FILENAME", "Audio370211_playlist.json");
				refreshIntent.putExtra("com.ralbeno.ost.drakulacantik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
				startService(refreshIntent);
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays,
				// with tracks read from the asset folder and the class name as the playlist id. It
				// then goes straight to the adapter.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.assetFolder = "Audio370211/playlist_837433_245788_370211";
				Playlist.Builder trackBuilder = builder.addTracks(this, R.array.Audio370211_track_files,
						R.array.Audio370211_track_titles, R.array.Audio370211_track_descriptions,
						R.array.Audio370211_track_types);
				trackBuilder.playbackMode = Playlist.PlaybackMode.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.id = getClass().getName();
				playlist = trackBuilder.build();
				refreshPlaylistAdapter();
			}
		} else {
			// On a fresh start while the manager is busy, the expandable flag is computed now; on
			// a restore, the saved flags are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(Audio370211.this, R.array.Audio370211_track_types, R.array.Audio370211_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			// Shows the spinner again, for example after a rotation, while an expansion is still
			// running.
			if (Audio370211_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdHelper.loadAds(this, adLayout);

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyColors to take its colors from the toolbar theme.
		applyColors(-1);
	}
	
	/**
	 * Colors the control bar. vibrantColor -1 means the foreground color comes from the toolbar
	 * theme; any other value is used as given. The accent is the theme's secondary color, and
	 * stays equal to the main color when the theme attribute does not resolve. Shuffle and repeat
	 * start in the accent color, and the indicator updaters switch them to the main color when a
	 * mode is on.
	 */
	private void applyColors(int vibrantColor) {
		if (vibrantColor == -1) {
			int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (theme != 0) {
				toolbarColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeColor(this, theme));
			}
		} else {
			toolbarColor = vibrantColor;
		}
		toolbarAccentColor = toolbarColor;
		int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (theme != 0) {
			toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColor(this, theme), toolbarColor);
		}

		ImageView iv = findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		iv = findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView tv = findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(toolbarColor);
		}

		tv = findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(toolbarColor);
		}

		iv = findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		iv = findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		iv = findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
		}
		iv = findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
		}
		
		tv = findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(toolbarColor);
		}
	}
	
	/**
	 * The bar background takes the vibrant swatch unless it is -1. The text and icons use
	 * titleBarTextColor, and -1 there falls back to the theme colors.
	 */
	@Override
    protected void onToolbarSwatchReady(int vibrantColor, int titleBarTextColor) {
		if (vibrantColor != -1) {
			toolbarSwatchColor = vibrantColor;

			LinearLayout bottomBar = findViewById(R.id.music_controls);
			if (bottomBar != null) {
				bottomBar.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyColors(titleBarTextColor);
     }

	@Override
	protected String getActivityTypeForAnalytics() {
    	return "Audio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Binds both services and registers the three local receivers. serviceBinding prevents a
	 * second bind to the audio service while one is still pending; onStop clears both flags.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.ralbeno.ost.drakulacantik.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.ralbeno.ost.drakulacantik.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Bound on every start without a check, because onStop unbinds it unconditionally; the two
		// calls stay paired.
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		
		// Each receiver is registered only when its field is null. onStop unregisters and nulls
		// it, so every start registers exactly once.
		if (audioServiceReceiver == null) {
	        IntentFilter audioServiceIntentFilter = new IntentFilter("com.ralbeno.ost.drakulacantik.broadcast.STATE_CHANGED");
	        audioServiceIntentFilter.addAction("com.ralbeno.ost.drakulacantik.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        audioServiceIntentFilter.addAction("com.ralbeno.ost.drakulacantik.broadcast.POSITION_CHANGED");
	        audioServiceIntentFilter.addAction("com.ralbeno.ost.drakulacantik.broadcast.TRACK_CHANGED");
	        audioServiceIntentFilter.addAction("com.ralbeno.ost.drakulacantik.broadcast.ERROR");
	        audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

	        audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null){
	        	localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
	        }
		}

		if (setRingtoneReceiver == null) {
	        IntentFilter setRingtoneIntentFilter = new IntentFilter("com.ralbeno.ost.drakulacantik.SetRingtoneService.RINGTONE_SET");
	        setRingtoneIntentFilter.addAction("com.ralbeno.ost.drakulacantik.SetRingtoneService.ERROR");
	        setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

	        setRingtoneReceiver = new SetRingtoneReceiver();
	        if (setRingtoneReceiver != null){
	        	localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
	        }
		}

		if (playlistManagerReceiver == null) {
	        IntentFilter playlistManagerIntentFilter = new IntentFilter("com.ralbeno.ost.drakulacantik.Audio370211.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        playlistManagerIntentFilter.addAction("com.ralbeno.ost.drakulacantik.Audio370211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        playlistManagerIntentFilter.addAction("com.ralbeno.ost.drakulacantik.Audio370211.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        playlistManagerIntentFilter.addAction("com.ralbeno.ost.drakulacantik.Audio370211.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        playlistManagerIntentFilter.addAction("com.ralbeno.ost.drakulacantik.Audio370211.PlaylistManager.broadcast.ERROR");
	        playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	
	        playlistManagerReceiver = new PlaylistManagerReceiver();
	        if (playlistManagerReceiver != null){
	        	localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
	        }
		}

 		// Before the service connects this shows the stopped state; onServiceConnected calls
 		// updateControls again with the live service.
 		updateControls();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// The ad refresh runs only for expandable playlists.
		if (playlistExpandable) {
			AdHelper.refresh();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Saves the list scroll position, the player state and the current track on every pause, so
	 * refreshPlaylistAdapter can scroll back later.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistPosition();
		
		// Cleared here, and set again only by onRetainCustomNonConfigurationInstance during a
		// configuration change.
		retainingConfig = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdHelper.loadAds(this, adLayout);
	}

	/**
	 * Undoes everything onStart set up. It also saves an expandable playlist, unless the manager
	 * is itself saving or expanding.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistExpandable && !Audio370211_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// The cache task is cancelled before audioCacheService is cleared; its loops check
		// isCancelled between tracks.
		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}
		unbindService(cacheServiceConnection);
		cacheServiceBound = false;
		audioCacheService = null;
		
		// The audio service is unbound only when it is bound. audioService itself stays set until
		// onDestroy, so code after a stop can still find the old reference with serviceBound
		// false.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// These views are dropped so the next updateControls or setTrackTitle looks them up again.
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}

	/**
	 * Cancels any running track info lookup, so its result never posts into a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		if (pendingTrackInfoTask != null) {
			pendingTrackInfoTask.cancel(true);
			pendingTrackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		
		super.onDestroy();
	}

	/**
	 * Marks that the activity is being retained across a configuration change; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info dialog state and the status line. The scroll offset is read from the
	 * live dialog view only while it is showing; otherwise the last stored offset is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
		}
		outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
	
		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks the manager to build the playlist from the four resource arrays and save it afterwards.
	 * The static current playlist is first set to one built with no tracks but with the current
	 * modes and this class's id. The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING
	 * arrives.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.ralbeno.ost.drakulacantik.Audio370211.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio370211_PlaylistManager.class);

		Playlist.Builder builder = new Playlist.Builder(this);
		builder.assetFolder = "Audio370211/playlist_837433_245788_370211";
		builder.playbackMode = Playlist.PlaybackMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio370211_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.ralbeno.ost.drakulacantik.PlaylistManager.extra.FILES_RES_ID", R.array.Audio370211_track_files);
		expandIntent.putExtra("com.ralbeno.ost.drakulacantik.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio370211_track_titles);
		expandIntent.putExtra("com.ralbeno.ost.drakulacantik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio370211_track_descriptions);
		expandIntent.putExtra("com.ralbeno.ost.drakulacantik.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio370211_track_types);
		expandIntent.putExtra("com.ralbeno.ost.drakulacantik.PlaylistManager.extra.FILENAME", "Audio370211_playlist.json");
		expandIntent.putExtra("com.ralbeno.ost.drakulacantik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter the first time, and later only swaps its playlist. It then scrolls to
	 * the saved listIndex, 0 when none is stored. With a bound service it plays any pending
	 * auto-play track.
	 */
	private void refreshPlaylistAdapter() {
		if (playlistView == null) {
			return;
		}
		
		if (playlistView.getAdapter() == null) {
	        playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio370211));
		} else {
	        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
	        if (adapter != null) {
	        	adapter.setPlaylist(playlist);
	        }
		}
		
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
		    int listIndex = prefs.getInt("listIndex", 0);
		    if (layoutManager != null) {
		    	layoutManager.scrollToPosition(listIndex);
		    }
		}

		if (playlist != null && audioService != null) {
			// Example: autoPlayTrack 3 with the service stopped plays track 3. With the service
			// playing anything, nothing plays. Either way the request is consumed and reset to -1.
			if (autoPlayTrack >= 0) {
				boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Playback starts when the service is stopped, or when it is paused on another
				// playlist; && binds before ||.
				if (audioService.isStopped() || audioService.isPaused() && !serviceHasPlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				pendingAutoRefresh = false;
			} else if (pendingAutoRefresh) {
				boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !serviceHasPlaylist) {
					playTrack(0);
				}
				pendingAutoRefresh = false;
			}
		}
	}

	/**
	 * A negative index, such as a row without a position, is ignored.
	 */
	@Override
	public final void onTrackClick(int index) {
		if (index < 0) {
			return;
		}
		playTrack(index);
	}

	/**
	 * Called by the lookup listeners with the fetched stream metadata; result may be null. The
	 * pending fields are cleared at once on the calling thread, and the dialog work is posted to
	 * the handler's thread.
	 */
	void onTrackInfoLoaded(final AudioItem item, final FetchResult result) {
		pendingTrackInfoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					
					String newLine = System.getProperty("line.separator");
					// Compared by identity with the shared empty result; either case shows only
					// the item's own title.
					if (result == null || result == FetchResult.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						if (result.getSongTitle().length() > 0) {
							// Example: item title "A" with song title "B" gives "A", two line
							// separators, then "B".
							trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Five lines: online or offline status, current and unique listeners, peak
						// listeners, maximum listeners and bitrate.
						trackInfoShoutcast = getString(result.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
								+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine
								+ getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine
								+ getString(R.string.metadata_max_listeners, result.maxListeners) + newLine
								+ getString(R.string.metadata_bitrate, result.bitrate);
					}
					// Stream lookups carry no tag data, so these fields are emptied, and
					// onPrepareDialog hides their sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	/** Forgets the finished or failed lookup, as onTrackInfoLoaded does. */
	void clearPendingTrackInfo() {
		pendingTrackInfoTask = null;
		pendingItem = null;
	}

	/**
	 * Called once the track info fields hold the new values. onPrepareDialog fills the info
	 * dialog's views from them; this makes the text start scrolled to the top.
	 */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/** Closes the progress dialog; the info dialog takes its place. */
	void removeGettingTrackInfoDialog() {
		removeDialog(DIALOG_GETTING_TRACK_INFO);
	}

	/**
	 * True only for a non-null value that differs from lastBadHtml. While lastBadHtml is null,
	 * every non-null url counts as new.
	 */
	private boolean isNewLastHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Builds the two dialogs managed by showDialog. The info dialog's inflated view is kept in
	 * trackInfoView, because onPrepareDialog and onSaveInstanceState read from it. Other ids fall
	 * through to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Both OK and cancel clear showingTrackInfo, so a restart does not
							// reopen a dismissed dialog.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			}
			break;

		case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progDialog = new ProgressDialog(this);
				dialog = progDialog;
				
				progDialog.setMessage(getString(R.string.getting_track_info));
				progDialog.setIndeterminate(true);
				progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the running lookup. removeDialog
						// also drops the cached dialog, so the next showDialog builds a fresh one.
						if (pendingTrackInfoTask != null) {
							pendingTrackInfoTask.cancel(true);
							pendingTrackInfoTask = null;
							pendingItem = null;
							
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
			}
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Runs on every showDialog call, not only the first. For the info dialog it fills the views
	 * from the trackInfo fields; for the progress dialog it starts the lookup.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null) {
				TextView title = trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					// A null or empty title shows the no-title text instead.
					if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
						title.setText(getString(R.string.track_has_no_title));
					} else {
						title.setText(trackInfoTitle);
					}
				}
				
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView text = trackInfoView.findViewById(R.id.artist_text);
				// Each of the artist, album, year, stream-status and description sections hides
				// its heading, divider and text when its field is null or empty, and shows them
				// otherwise.
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.album_heading);
				line  = trackInfoView.findViewById(R.id.album_line);
				text = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {	
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
		
						// The scroll is posted so it runs after the new text is laid out. It is
						// restored only when a description is shown.
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
				            scrollView.post(new Runnable() {
		                        @Override
		                        public void run() {
		                            scrollView.scrollTo(0, trackInfoScrollY);
		                        }
							});
						}
					}
				}
			}
			break;
	
		// Starts the lookup for pendingItem. Streams go to TrackInfoTask, assets to AssetInfoTask
		// and other files to AudioInfoTask. Every path ends in opening the info dialog or in closing
		// this dialog.
		case DIALOG_GETTING_TRACK_INFO:
			if (pendingItem != null) {
				final AudioItem item = pendingItem;
				if (item.trackType.isStream()) {
					// A stream uri equal to lastBadHtml is not fetched again; it shows only its
					// title and description at once.
					if (isNewLastHtml(item.uri)) {
						TrackInfoTask infoTask = new TrackInfoTask(new Audio370211_StreamInfoListener(this, item));
						pendingTrackInfoTask = infoTask;
						infoTask.execute(new String[] { item.uri });
					} else {
						handler.post(new Audio370211_ItemInfoTask(this, item));
					}
				} else {
					final InfoCallback listener = new Audio370211_TagInfoCallback(this, item);
					
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						pendingTrackInfoTask = assetTask;
						try {
							String asset = item.uri;
							// The asset path is joined with the playlist's asset folder when one
							// is set. Example: folder "music" and uri "a.mp3" open "music/a.mp3".
							String folder = playlist.assetFolder;
							if (folder != null && !"".equals(folder)) {
								asset = folder + "/" + asset;
							}
							// openFd throws when the asset is missing or stored compressed, which
							// leads to the catch below.
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(asset) });
						} catch (IOException e) {
							// An asset that cannot be opened clears the pending state, closes
							// the progress dialog and tells why instead of opening the info dialog.
							e.printStackTrace();

							pendingTrackInfoTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new Audio370211_TrackInfoFailureTask(this));
							}
						}
					} else {
						AudioInfoTask audioTask = new AudioInfoTask(listener);
						pendingTrackInfoTask = audioTask;
						audioTask.execute(new String[] { item.uri });
					}
				}
			} else if (handler != null) {
				handler.post(new Audio370211_TrackInfoFailureTask(this));
			}
			break;
		}
	}

	/**
	 * Handles the return from the system write-settings screen. If permission was granted, the
	 * stored ringtone request continues with its track index; otherwise the pending pair is
	 * dropped. Other request codes go to the base class.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionRequestCode != -1 && pendingPermissionExtra != -1) {
					requestWriteAndSetRingtone(pendingPermissionRequestCode, pendingPermissionExtra);
				}
			} else {
				pendingPermissionRequestCode = -1;
				pendingPermissionExtra = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Stores the request code and track index first, because the permission callbacks read them
	 * back. Without storage permission it either explains and then requests, or requests directly,
	 * and returns with the pair still set for onRequestPermissionsResult. With permission it sets
	 * the sound at once and clears the pair.
	 */
	private void requestWriteAndSetRingtone(int requestCode, int extra) {
    	pendingPermissionRequestCode = requestCode;
    	pendingPermissionExtra = extra;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
			        			// The stored request code is reused, so onRequestPermissionsResult
			        			// can pick the ringtone type from it.
			        			ActivityCompat.requestPermissions(Audio370211.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequestCode);
				    			break;
							case DialogInterface.BUTTON_NEGATIVE:
						    	pendingPermissionRequestCode = -1;
						    	pendingPermissionExtra = -1;
				    			break;
							default:
						    	pendingPermissionRequestCode = -1;
						    	pendingPermissionExtra = -1;
				    			break;
		        			}
		    			}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
					    	pendingPermissionRequestCode = -1;
					    	pendingPermissionExtra = -1;
						}
	        		});
				return;
			} else {
        		ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
				return;
			}
	    } else {
	    	// A request code other than the three sound codes does nothing here, but still clears
	    	// the pending pair below.
	    	switch (requestCode) {
	    	case REQUEST_SET_RINGTONE:
	    		setRingtone(extra, RingtoneManager.TYPE_RINGTONE);
	    		break;
	    	case REQUEST_SET_NOTIFICATION_SOUND:
	    		setRingtone(extra, RingtoneManager.TYPE_NOTIFICATION);
	    		break;
	    	case REQUEST_SET_ALARM_SOUND:
	    		setRingtone(extra, RingtoneManager.TYPE_ALARM);
	    		break;
	    	}
	    }
    	
    	pendingPermissionRequestCode = -1;
    	pendingPermissionExtra = -1;
	}
	
	/**
	 * The same click listener serves both buttons, and its which argument tells them apart.
	 */
	private void showConfirmDialog(String text, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
        	.setMessage(text)
        	.setPositiveButton(android.R.string.ok, clickListener)
        	.setNegativeButton(android.R.string.cancel, clickListener)
        	.setOnCancelListener(cancelListener)
        	.create()
        	.show();
	}

	/**
	 * Maps the request code to a RingtoneManager type and uses the stored track index. An empty
	 * grantResults array, as after an interrupted request, sets nothing. The pending pair is
	 * cleared afterwards in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        	case REQUEST_SET_RINGTONE: {
        		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        			setRingtone(pendingPermissionExtra, RingtoneManager.TYPE_RINGTONE);
        		}
        		break;
        	}

        	case REQUEST_SET_NOTIFICATION_SOUND: {
        		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        			setRingtone(pendingPermissionExtra, RingtoneManager.TYPE_NOTIFICATION);
            	}
    			break;
        	}

        	case REQUEST_SET_ALARM_SOUND: {
        		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        			setRingtone(pendingPermissionExtra, RingtoneManager.TYPE_ALARM);
            	}
    			break;
        	}

        	default: {
    			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        	}
        }

    	pendingPermissionRequestCode = -1;
    	pendingPermissionExtra = -1;
	}

    /**
     * Stores the pair and, if the user confirms, opens the system write-settings page for this
     * package. onActivityResult continues under REQUEST_MANAGE_WRITE_SETTINGS.
     */
    private void requestWriteSettings(int requestCode, int extra) {
    	pendingPermissionRequestCode = requestCode;
    	pendingPermissionExtra = extra;

		showConfirmDialog(getString(R.string.write_settings_permission_request), 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.ralbeno.ost.drakulacantik"));
							startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
			    			break;
						case DialogInterface.BUTTON_NEGATIVE:
					    	pendingPermissionRequestCode = -1;
					    	pendingPermissionExtra = -1;
			    			break;
						default:
					    	pendingPermissionRequestCode = -1;
					    	pendingPermissionExtra = -1;
			    			break;
	        			}
	    			}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
				    	pendingPermissionRequestCode = -1;
				    	pendingPermissionExtra = -1;
					}
        		});
	}
	
	/**
	 * Below API 23 there is no runtime write-settings permission, so the answer is always true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	    	return Settings.System.canWrite(this);
	    } else {
	    	return true;
	    }
	}

	/**
	 * Defaults to true when no TelephonyManager is available; false only for PHONE_TYPE_NONE.
	 */
	private boolean hasTelephony() {
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}
	
	/**
	 * trackIndex is a playlist index. The checks run in order: external storage mounted,
	 * playlist present, index valid, not a stream, and telephony for the ringtone type only. Each
	 * failure shows a toast.
	 */
	private void setRingtone(int trackIndex, int type) {
		String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.trackType.isStream()) {
						Toast.makeText(Audio370211.this, getString(R.string.unable_to_set_live_stream, getSetTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio370211.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// The item, the asset folder and the type go to SetRingtoneService; its
						// result broadcasts reach SetRingtoneReceiver.
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.ralbeno.ost.drakulacantik.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneIntent.putExtra("com.ralbeno.ost.drakulacantik.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
						ringtoneIntent.putExtra("com.ralbeno.ost.drakulacantik.SetRingtoneService.RINGTONE_TYPE", type);
						startService(ringtoneIntent);
					}
				} else {
					Toast.makeText(Audio370211.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio370211.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
	    } else {
			Toast.makeText(Audio370211.this, getString(R.string.unable_to_set_no_external_storage, getSetTypeName(type)), Toast.LENGTH_LONG).show();
	    }
	}
	
	/**
	 * Names the RingtoneManager type for the toast texts; any type other than the three throws
	 * IllegalArgumentException.
	 */
	private String getSetTypeName(int type) {
		String result = "";
		
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return result;
	}
	
	/**
	 * Builds the share text for one track. Example: title "T", artist "A", no album, year "Y"
	 * gives "T (A, Y)". The uri follows after a space when the item has a URL. With no title, only
	 * the uri is used. The result always goes through the listening_to format.
	 */
	private String describeItem(AudioItem item) {
		String title = "";
        if (item != null) {
        	String artist;
        	String album;
        	String year;
        	if (item.title != null && item.title.length() > 0) {
        		title = item.title;
        		
        		artist = item.artist;
        		album = item.album;
        		year = item.year;

        		boolean hasArtist = artist != null && artist.length() > 0;
        		boolean hasAlbum = album != null && album.length() > 0;
        		boolean hasYear = year != null && year.length() > 0;
        		if (hasArtist || hasAlbum || hasYear) {
        			// Include media info.
        			title += " (";
        			if (hasArtist) {
            			title += artist;
        				if (hasAlbum) {
            				title += ", " + album;
        					if (hasYear) {
        						title += ", " + year;
        					}
        				} else if (hasYear) {
    						title += ", " + year;
        				}
        			} else if (hasAlbum) {
        				title += album;
    					if (hasYear) {
    						title += ", " + year;
    					}
        			} else if (hasYear) {
						title += year;
        			}
        			title += ")";
        		}
        		if (item.hasUrl()) {
        			// Include the URL.
        			if (title.length() > 0) {
        				title += " ";
        			}
        			title += item.uri;
        		}
        	} else {
        		// No name. Show the filename or URL.
        		String url = item.uri;
        		if (url != null && url.length() > 0) {
        			title = item.uri;
        		}
        	}
        }
        return getString(R.string.listening_to, title);
	}
	
	
	/**
	 * Adds track info only for a non-null item, and each sound entry only while its enabled flag
	 * is on; the ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
										
				menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
					
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(CONTEXT_MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationSoundEnabled) {
				menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmSoundEnabled) {
				menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(CONTEXT_MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Decodes the entry: item id is the track index, group id is the action. An id of -1 or an
	 * unknown group goes to the base class. Every known group returns true, even when its checks
	 * end up doing nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index != -1) {
			int cmGroupId = item.getGroupId();
			switch (cmGroupId) {
			case CONTEXT_MENU_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem aItem = playlist.getItem(index);
					if (aItem != null) {
						// The dialog's onPrepareDialog reads pendingItem to start the lookup, so
						// it must be set before showDialog.
						pendingItem = aItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			case CONTEXT_MENU_GROUP_RINGTONE:
				if (ringtoneEnabled) {
					int requestCode = REQUEST_SET_RINGTONE;
            		// From API 23 the write-settings permission must be granted first; below that,
            		// only the storage permission step runs.
            		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            			if (canWriteSettings()) {
            				requestWriteAndSetRingtone(requestCode, index);
            			} else {
            				requestWriteSettings(requestCode, index);
            			}
            		} else {
            			requestWriteAndSetRingtone(requestCode, index);
            		}
				}
				break;
			
			case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
				if (notificationSoundEnabled) {
					int requestCode = REQUEST_SET_NOTIFICATION_SOUND;
            		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            			if (canWriteSettings()) {
            				requestWriteAndSetRingtone(requestCode, index);
            			} else {
            				requestWriteSettings(requestCode, index);
            			}
            		} else {
            			requestWriteAndSetRingtone(requestCode, index);
            		}
				}
				break;
			
			case CONTEXT_MENU_GROUP_ALARM_SOUND:
				if (alarmSoundEnabled) {
					int requestCode = REQUEST_SET_ALARM_SOUND;
            		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            			if (canWriteSettings()) {
            				requestWriteAndSetRingtone(requestCode, index);
            			} else {
            				requestWriteSettings(requestCode, index);
            			}
            		} else {
            			requestWriteAndSetRingtone(requestCode, index);
            		}
				}
				break;
			
			case CONTEXT_MENU_GROUP_SHARE:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem aItem = playlist.getItem(index);
						if (aItem != null) {

				        	// describeItem wraps the text in the listening_to format; the app-name
				        	// text is used when that comes back empty.
				        	String subject = describeItem(aItem);
				    		if (subject.length() == 0) {
				    			subject = getString(R.string.listening_to, AppNameHelper.getName(this, appNameId));
				    		}

							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, subject);
						} else {
							Toast.makeText(Audio370211.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio370211.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
				
			// Downloads the track and then plays it through a PendingIntent that carries the
			// playlist id, the manager's action prefix, the title and a pending LOAD intent for
			// the saved playlist. Only downloadable, non-stream tracks qualify.
			case CONTEXT_MENU_GROUP_PLAY_AND_CACHE:
			{
				if (playlist != null) {
					AudioItem aItem = playlist.getItem(index);
					if (aItem != null) {
		       		 	if (aItem.isDownloadable()) {
		       		 		if (!aItem.trackType.isStream()) {
		    					int requestCode = RequestCodes.next();
		
		    					String extraTitle = aItem.title;
		    					Intent playIntent = new Intent("com.ralbeno.ost.drakulacantik.audio.action.PLAY", null,
		    							this, AudioService.class);
		    					playIntent.putExtra("com.ralbeno.ost.drakulacantik.extra.TRACK_INDEX", index);
		    					playIntent.putExtra("com.ralbeno.ost.drakulacantik.extra.PLAYER_TYPE", 0);
		    					if (playlist != null) {
		    						playIntent.putExtra("com.ralbeno.ost.drakulacantik.extra.PLAYLIST_ID", playlist.id);
		    					}
		    					playIntent.putExtra("com.ralbeno.ost.drakulacantik.extra.PLAYLIST_MANAGER_PREFIX", Audio370211_PlaylistManager.getActionPrefix());
		    					if (extraTitle != null && !extraTitle.isEmpty()) {
		    						playIntent.putExtra("com.ralbeno.ost.drakulacantik.extra.TITLE", extraTitle);
		    					}
		    					Intent loadIntent = Audio370211_PlaylistManager.createLoadIntent(this, "Audio370211_playlist.json");
		    					playIntent.putExtra("com.ralbeno.ost.drakulacantik.extra.PLAYLIST_LOAD_INTENT",
		    							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
		    					PendingIntent playServiceIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
		
		    					if (playServiceIntent != null) {
		    		    			// A bound cache service is called directly; otherwise the same
		    		    			// download and autoplay request is sent as a DOWNLOAD intent.
		    		    			if (audioCacheService != null) {
		    		    				audioCacheService.startDownload(aItem.uri, false, true, playServiceIntent);
		    		    			} else {
		    		    				Intent cacheIntent = new Intent("com.ralbeno.ost.drakulacantik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		    		    				cacheIntent.putExtra("com.ralbeno.ost.drakulacantik.extra.FROM_URI", aItem.uri);
		    		    				cacheIntent.putExtra("com.ralbeno.ost.drakulacantik.extra.AUTOPLAY", true);
		    		    				cacheIntent.putExtra("com.ralbeno.ost.drakulacantik.extra.AUTOPLAY_INTENT", playServiceIntent);
		    		    				startService(cacheIntent);
		    		    			}
		    						
		    					} else {
		    		    			Toast.makeText(Audio370211.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
		    					}
		       		 		}
		 				}
					}
				}
				break;
			}

			case CONTEXT_MENU_GROUP_CACHE:
			{
				if (playlist != null) {
					AudioItem aItem = playlist.getItem(index);
					if (aItem != null) {
		       		 	if (aItem.isDownloadable()) {
		       		 		if (!aItem.trackType.isStream()) {
		    		    		if (audioCacheService != null) {
			    		    		audioCacheService.enqueueDownload(aItem.uri);
		    		    		} else {
		    		    			Intent cacheIntent = new Intent("com.ralbeno.ost.drakulacantik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		    		    			cacheIntent.putExtra("com.ralbeno.ost.drakulacantik.extra.FROM_URI", aItem.uri);
		    		    			cacheIntent.putExtra("com.ralbeno.ost.drakulacantik.extra.AUTOPLAY", false);
		    		    			startService(cacheIntent);
		    		    		}
		       		 		}
		       		 	}
					}
				}
				break;
			}

			case CONTEXT_MENU_GROUP_CANCEL_CACHE:
			{
				// Cancelling needs a bound cache service; without one this entry does nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem aItem = playlist.getItem(index);
					if (aItem != null) {
						audioCacheService.cancelDownload(aItem.uri);
					}
				}
				break;
			}
			
			case CONTEXT_MENU_GROUP_PLAY:
			{
				playTrack(index);
				
				break;
			}
			
			case CONTEXT_MENU_GROUP_QUEUE:
			{
				playTrack(index);

				break;
			}

			// Pause and stop act only when the service holds this playlist and the chosen row is
			// its current track.
			case CONTEXT_MENU_GROUP_PAUSE:
			{
				if (audioService != null) {
					if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(index)) {
							audioService.pendingSeek = 0;
							audioService.setRestorePosition(false);
							Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(svcIntent);
						}
					}
				}
				break;
			}
			
			case CONTEXT_MENU_GROUP_STOP:
			{
				if (audioService != null) {
					if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(index)) {
							audioService.pendingSeek = 0;
							audioService.setRestorePosition(false);
							Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(svcIntent);
						}
					}
				}
				break;
			}

			// For the current track of this playlist on the service, the player seeks to 0 and the
			// cache progress is zeroed. For any other track, only the cache progress is zeroed,
			// which needs a bound cache service. Rows are redrawn only when something changed.
			case CONTEXT_MENU_GROUP_CLEAR_POSITION:
			{
				boolean updatePlaylist = false;
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.pendingSeek = 0;
						audioService.setRestorePosition(false);
						audioService.seekTo(0);
		
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getTrackUri(index), 0);
						}
						updatePlaylist = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getTrackUri(index), 0);
							updatePlaylist = true;
						}
					}
					
					if (updatePlaylist) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			
			case CONTEXT_MENU_GROUP_DELETE_CACHE:
			{
				if (playlist != null) {
					AudioItem aItem = playlist.getItem(index);
					if (aItem != null) {
						// Deletes through the bound cache service, or by sending a DELETE intent
						// when it is not bound.
						if (audioCacheService != null) {
							audioCacheService.deleteCache(aItem.uri);
     					} else {
			    			Intent cacheIntent = new Intent("com.ralbeno.ost.drakulacantik.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
			    			cacheIntent.putExtra("com.ralbeno.ost.drakulacantik.extra.FROM_URI", aItem.uri);
			    			startService(cacheIntent);
		    			}
					}
				}
				break;
			}
			
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
		
		return super.onContextItemSelected(item);
	}

	/**
	 * Play starts the service at the playlist's current index, or 0 with no playlist. Previous and
	 * next are sent to the service only while it holds this playlist; otherwise they move the
	 * local selection and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.pendingSeek = 0;
					Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					startIntent.putExtra("com.ralbeno.ost.drakulacantik.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					startIntent.putExtra("com.ralbeno.ost.drakulacantik.extra.PLAYER_TYPE", 0);
					startService(startIntent);

				}
				break;
			
			case R.id.pause:
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			
	        case R.id.prev:
	        	if (isPlayingThisPlaylist()) {
					Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(previousIntent);
	        	} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio370211.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
	        	}
				break;
			
	        case R.id.next:
	        	if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
	        	} else {
					if (playlist != null) {
						playlist.next(Playlist.MoveSource.MANUAL);
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio370211.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
	        	}
				break;
			
			case R.id.indicator_shuffle:
            	// The shuffle button toggles SEQUENTIAL and SHUFFLE. The repeat button cycles OFF,
            	// ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
            	if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            		applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            	} else {
            		applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            	}
				break;
			
			case R.id.indicator_repeat:
        		{
        			Playlist.RepeatMode currentRepeatMode = getRepeatMode();
					switch (currentRepeatMode) {
					case OFF:
						applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
					}
        		}
				break;
			}
		}
	}

	/**
	 * Before the options menu exists there is no refresh item, so progressWhenReady records the
	 * request and onCreateOptionsMenu starts the spinner then.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
		    android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		    progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}
	
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
	    progressWhenReady = false;
	}

	/**
	 * Looks the seek bar up afresh on every call. Service state is shown only while the service
	 * holds this playlist; otherwise every control is reset to the no-track state.
	 */
	private void updateControls() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when there is no title view, no status text or
					// the no-track text, so an error message already showing is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            			setTrackTitle(audioService.getNowPlayingText());
    				}
            		
            		int currentPosition = audioService.getCurrentPosition();
            		if (currentPosition != -1) {
        				seekBar.setProgress(currentPosition);
                		setCurrentTime(TimeFormat.format(currentPosition));
            		} else {
        				seekBar.setProgress(0);
                		setCurrentTime("0:00");
            		}
            		
            		int duration = audioService.getDuration();
            		if (duration != -1) {
                		setTotalTime(TimeFormat.format(duration));
            		} else {
                		setTotalTime("0:00");
            		}
            		
            		// Starts the one-second progress updates; progressRunnable keeps rescheduling
            		// itself while the service plays.
            		if (audioService.isPlaying()) {
            			seekBar.postDelayed(progressRunnable, 1000);
            		}
				} else {
					seekBar.setProgress(0);
				}

				// A user drag seeks the service only if it still holds this playlist, but the time
				// label always follows the drag.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
                			setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
        		setCurrentTime("0:00");
        		setTotalTime("0:00");

        		setTrackTitle(getString(R.string.no_track));

				stopBlink();

				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The playlist is placed in the manager's static slot before the SAVE intent is sent, because
	 * the manager reads it from there.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.ralbeno.ost.drakulacantik.Audio370211.PlaylistManager.action.SAVE", null, this, Audio370211_PlaylistManager.class);
		saveIntent.putExtra("com.ralbeno.ost.drakulacantik.PlaylistManager.extra.FILENAME", "Audio370211_playlist.json");
		Audio370211_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Sets the playlist's current index and takes the item from the adapter. Nothing plays when
	 * there is no adapter, no item at that index or no service. With a service reference that is
	 * no longer bound, it binds again and returns early; onServiceConnected then refreshes the
	 * controls.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem aItem;
		if (adapter != null) {
			aItem = adapter.getItem(trackIndex);
		} else {
			aItem = null;
		}

		if (aItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.pendingSeek = 0;
				audioService.setRestorePosition(false);
				Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				startIntent.putExtra("com.ralbeno.ost.drakulacantik.extra.TRACK_INDEX", trackIndex);
				startService(startIntent);
				trackTitleView = null;
        		if (!serviceBound) {
    				serviceBinding = true;
    				bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    				return;
        		}
				updateControls();
			}
		}
	}

	private void savePlaylistPosition() {
		if (layoutManager != null) {
			// NO_POSITION when no row is fully visible, saved as 0. refreshPlaylistAdapter reads it back as
			// "listIndex".
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				android.content.SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						// Also stores the player state name and the current track index; commit
						// writes synchronously.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * A share item that is enabled is always shown as an action with the share icon. The refresh
	 * item is kept only when needRefreshAction is set, and a spinner requested earlier starts now
	 * that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
    			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
    	            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		            item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	

	/**
	 * Checks the shuffle and repeat submenu entries that match the modes stored in preferences.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int itemId = 0;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				} else {
					itemId = R.id.shuffle_mode_on;
				}
				if (itemId != 0) {
					item = submenu.findItem(itemId);
					if (item != null) {
						item.setChecked(true);
					}
				}
			}
		}
		
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int itemId = R.id.repeat_mode_off;
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				switch (currentRepeatMode) {
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				if (itemId != 0) {
					item = submenu.findItem(itemId);
					if (item != null) {
						item.setChecked(true);
					}
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	private SharedPreferences getModePreferences() {
		return getSharedPreferences("com.ralbeno.ost.drakulacantik.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads the mode from preferences, SEQUENTIAL when none is stored; valueOf throws for an
	 * unknown stored name. The playlist, then service, then SEQUENTIAL fallback runs only when no
	 * preferences object is available, since any stored or default name yields a constant or
	 * throws.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences settings = getModePreferences();
		Playlist.ShuffleMode currentShuffleMode = null;
    	if (settings != null) {
    		String strMode = settings.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
    		currentShuffleMode = Playlist.ShuffleMode.valueOf(strMode);
    	}
    	if (currentShuffleMode == null) {
    		if (playlist != null) {
    			currentShuffleMode = playlist.shuffleMode;
    		} else {
    			if (audioService != null) {
    				currentShuffleMode = audioService.getShuffleMode();
    			} else {
					currentShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    			}
    		}
    	}
    	return currentShuffleMode;
	}


	/**
	 * Same scheme as getShuffleMode, with OFF as the stored default and the final fallback.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences settings = getModePreferences();
		Playlist.RepeatMode currentRepeatMode = null;
    	if (settings != null) {
    		String strMode = settings.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
    		currentRepeatMode = Playlist.RepeatMode.valueOf(strMode);
    	}
    	if (currentRepeatMode == null) {
    		if (playlist != null) {
    			currentRepeatMode = playlist.repeatMode;
    		} else {
    			if (audioService != null) {
    				currentRepeatMode = audioService.getRepeatMode();
    			} else {
					currentRepeatMode = Playlist.RepeatMode.OFF;
    			}
    		}
    	}
    	return currentRepeatMode;
	}

	/**
	 * Sets the mode on the local playlist and shuffles it when turning shuffle on. The service's
	 * playlist gets the mode too, and is shuffled unless its order already matches the local one,
	 * for example when both are the same object. The choice is then persisted and announced.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode newMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			Playlist liveList = audioService.getPlaylist();
			if (liveList != null) {
				boolean alreadyShuffled = false;
				liveList.shuffleMode = newMode;
				if (newMode == Playlist.ShuffleMode.SHUFFLE) {
					if (playlist != null) {
						alreadyShuffled = liveList.hasSameOrder(playlist);
					}
					if (!alreadyShuffled) {
						liveList.shuffle();
					}
				}
			}
		}
		updateShuffleIndicator(newMode);
		
		SharedPreferences settings = getModePreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, newMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the mode through the service and on the local playlist, updates the indicator and
	 * persists the mode name.
	 */
	private void applyRepeatMode(Playlist.RepeatMode newMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		updateRepeatIndicator(newMode);
		
		SharedPreferences settings = getModePreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, newMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * The shuffle entries leave handled false, so they also reach the base class. The repeat
	 * entries count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.shuffle_mode_on:
        	applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
        	applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
            	applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
            	applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
            	applyRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
			
		case R.id.refresh:
			// The scroll position is saved before expanding, so refreshPlaylistAdapter can scroll
			// back after the new list arrives.
			savePlaylistPosition();
			expandPlaylist();
			handled = true;
			break;
			
		case R.id.share:
			{
				String subject = "";
				// With a loaded track, the share text comes from the service's now-playing text
				// plus the item's URL, whichever playlist it belongs to. Otherwise it describes
				// this playlist's current item. The app-name text is the fallback.
				if (audioService != null && audioService.isTrackLoaded()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						subject = getString(R.string.listening_to, trackTitle);
					}
					AudioItem aItem = audioService.getCurrentItem();
					if (aItem != null && aItem.hasUrl()) {
						if (subject.length() > 0) {
							subject += " ";
						}
						subject += aItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						subject = describeItem(playlist.getCurrentItem());
					}
				}
	    		if (subject.length() == 0) {
	    			subject = getString(R.string.listening_to, AppNameHelper.getName(this, appNameId));
	    		}
	    		
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, subject);

				startActivity(intent);
				handled  = true;
			}
			break;
			
		case R.id.goto_current_track:
			Toast.makeText(Audio370211.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled  = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled  = true;

			break;
		}
		return handled ? handled : super.onOptionsItemSelected(item);
	}

	/**
	 * True whenever the service holds this playlist, even while paused or stopped.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Pause is shown and play hidden only while the service is playing and holds this playlist; in
	 * every other case the reverse.
	 */
	private void updatePlayPauseButtons(boolean serviceIsPlaying) {
		boolean isPlayingThisPlaylist = serviceIsPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	/**
	 * On shows the icon in the main color; off, or any other value, restores the shuffle icon in
	 * the accent color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode newMode) {
		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (newMode) {
			case SHUFFLE:
	            shuffleIndicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
				break;

			case SEQUENTIAL:
            	shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	            shuffleIndicator.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
            	shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	            shuffleIndicator.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * One-track and all-tracks use the main color with their own icons; off uses the accent color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode newMode) {
		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (newMode) {
			case ONE_TRACK:
            	repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
	            repeatIndicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
            	repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            	repeatIndicator.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
	            repeatIndicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
				break;

			case OFF:
            	repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	            repeatIndicator.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
            	repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	            repeatIndicator.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the text already showing instead of queuing
	 * behind it.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Audio370211.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	
	/**
	 * statusText mirrors what the title shows. It is saved across restarts and compared with the
	 * no-track text by the receiver and updateControls.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
        	trackTitleView.setText(title);
		}
	}

	/**
	 * Acts only once the current-time view is known, and makes it visible because the blinker may
	 * have left it hidden.
	 */
	private void stopBlink() {
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
	    		currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * False for a null or empty url or with no cache service. Otherwise true only if the file
	 * exists at the url's cache path.
	 */
	private boolean isCacheFileAvailable(String url) {
		return audioCacheService != null && url != null && url.length() > 0
				&& new File(audioCacheService.getPath(url)).exists();
	}

	// Hands the given playlist to the audio service, carrying over the current track and player state.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist livePlaylist = audioService.getPlaylist();
			if (livePlaylist != null) {
				Playlist.beginSync();
				if (!livePlaylist.matches(playlist)) {
					if (!livePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = livePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(livePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.pendingSeek = 0;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}


	/**
	 * On connect, takes the service from the binder's reference, which may be null and is checked
	 * before use. It then adopts or replaces the service's playlist, runs any pending auto-play,
	 * and refreshes the mode indicators. Disconnect only clears serviceBound.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

        	updateControls();
        	
        	if (audioService != null) {
        		if (isPlayingThisPlaylist()) {
        			if (audioService.getState() == AudioService.State.Paused) {
        				if (blinker != null) {
        					blinker.start();
        				}
        			}
        		}
        	}
			
			// Adopt the service's playlist when it holds the same tracks; otherwise hand ours to the service.
			if (playlist != null && audioService != null) {
				Playlist livePlaylist = audioService.getPlaylist();
				// A service with no playlist or an empty one is given ours. A non-empty one is
				// adopted only when it is the same playlist, so both sides share one object;
				// otherwise it is left untouched.
				if (livePlaylist != null && livePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(livePlaylist)) {
						playlist = livePlaylist;
						audioService.pendingSeek = 0;
						audioService.setRestorePosition(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(livePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.pendingSeek = 0;
					audioService.setRestorePosition(false);
				}

				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoRefresh = false;
				} else if (pendingAutoRefresh) {
					playTrack(0);
					pendingAutoRefresh = false;
				}
			}

			updateModeIndicators();
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheController = null;
		}

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Each connection starts a fresh reconciliation pass, and only after both cache-file
			// calls have run.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeCache("Audio370211_cache.dat");
			cacheStateTask = new CacheStateTask();
			cacheStateTask.owner = Audio370211.this;
			cacheStateTask.execute();
		}
	};

	/**
	 * Each run flips the current-time view between visible and invisible; blinkVisible starts
	 * false, so the first run hides it.
	 */
	private DelayedRunnable blinker = new DelayedRunnable(new Runnable() {
		@Override
		public final void run() {
    		if (currentTimeView != null) {
    			if (blinkVisible) {
            		currentTimeView.setVisibility(View.VISIBLE);
    			} else {
            		currentTimeView.setVisibility(View.INVISIBLE);
    			}
    			blinkVisible = !blinkVisible;
    		}
		}
	});
	
	/**
	 * Reschedules itself every 1000 ms while the service plays, and stops once it pauses or stops;
	 * updateControls starts it again.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
            		setCurrentTime(TimeFormat.format(position));
				} else {
					seekBar.setProgress(position);
	        		setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Intent extra with the track index to play when this screen opens; onCreate reads it, -1 when
	 * absent.
	 */
	public final static String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
	public final static String EXTRA_FROM_NOTIFICATION = "fromNotification";

	/**
	 * Keys in the mode preferences file; the stored values are enum constant names.
	 */
	private final static String PREF_REPEAT_MODE = "REPEAT_MODE";
	private final static String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

	/**
	 * Request codes of the ringtone, notification and alarm entries, as passed on to
	 * requestWriteAndSetRingtone and onRequestPermissionsResult.
	 */
	final static int REQUEST_SET_RINGTONE = 1;
	final static int REQUEST_SET_NOTIFICATION_SOUND = 2;
	final static int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Kept apart from the three sound codes, so onActivityResult recognises the return from the
     * write-settings page.
     */
    final static int REQUEST_MANAGE_WRITE_SETTINGS = 50;

	/**
	 * Ids for showDialog, onCreateDialog and onPrepareDialog.
	 */
	public static final int DIALOG_GETTING_TRACK_INFO = 3;
	public static final int DIALOG_TRACK_INFO = 2;
	
	private static final String KEY_STATUS_TEXT = "StatusText";
	private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
	protected static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	/**
	 * Context-menu group ids; the item id of each entry carries the track index.
	 */
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;

	private static final int CONTEXT_MENU_GROUP_PLAY = 14;
	private static final int CONTEXT_MENU_GROUP_QUEUE = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_CLEAR_POSITION = 18;

	private static final int CONTEXT_MENU_GROUP_PLAY_AND_CACHE = 11;
	private static final int CONTEXT_MENU_GROUP_CACHE = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL_CACHE = 13;
	private static final int CONTEXT_MENU_GROUP_DELETE_CACHE = 19;

	/**
	 * Replaced by the loaded or expanded playlist, or by the service's own when it holds the same
	 * tracks.
	 */
	private Playlist playlist;

	private int autoPlayTrack = -1;
	/**
	 * Never set to true in this class; it is only cleared.
	 */
	private boolean pendingAutoRefresh;
	/**
	 * Set for expandable playlists and saved across restarts; decides whether the refresh menu
	 * item is kept.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * Records a spinner request made before the refresh menu item existed.
	 */
	private boolean progressWhenReady;
	private boolean retainingConfig;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView playlistView;

	private MenuItem refreshMenuItem;

	/**
	 * -1 until onCreate looks up the app name string.
	 */
	int appNameId = -1;
	
	private LocalBroadcastManager localBroadcastManager;

	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;

	private boolean shareMenuEnabled = true;

	/**
	 * Request code and track index of a sound request awaiting permission; -1 in both when none is
	 * pending.
	 */
	private int pendingPermissionRequestCode = -1;
	private int pendingPermissionExtra = -1;
	
	private CacheStateTask cacheStateTask;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Cleared only in onDestroy, so it can outlive the binding between onStop and the next
	 * onStart.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * serviceBound tracks a live connection; serviceBinding marks a bind request not yet answered.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private boolean cacheServiceBound;
	
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private CacheController cacheController;

	/**
	 * Track info dialog state, saved in onSaveInstanceState and restored in onCreate.
	 */
	boolean showingTrackInfo;
	/**
	 * volatile so that a value written on another thread is seen by onPrepareDialog.
	 */
	volatile String lastBadHtml;
	AudioItem pendingItem;
	int trackInfoScrollY;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoShoutcast;
	String trackInfoDescription;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;

	/**
	 * The running lookup task, cancelled from the progress dialog's cancel and in onDestroy.
	 */
	ProcessTask pendingTrackInfoTask;

	private Toast toast = null;

	private String statusText;

	private PlayerType playerType = PlayerType.STREAM;

	private static boolean enabledFlag = true;

	private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();
	/**
	 * Default colors, used until applyColors resolves the theme.
	 */
	private int toolbarColor = 0xDFFFFFFF;
	private int toolbarAccentColor = 0xDFFFFFFF;
	private int toolbarSwatchColor;
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it
	 * update the views there.
	 */
	private final Handler handler = new Handler();

	/**
	 * -1 until onCreate reads the display's rotation.
	 */
	private int displayRotation = -1;
	
}
