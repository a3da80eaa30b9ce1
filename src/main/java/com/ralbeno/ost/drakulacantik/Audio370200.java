/*
 * Shows one audio playlist with playback controls and hands playback to a bound AudioService,
 * while a bound AudioCacheService supplies download state for the rows. The playlist is built in
 * onCreate from resource arrays or, when those make it expandable, loaded and expanded by
 * Audio370200_PlaylistManager. The manager hands the playlist back through the static
 * setCurrentPlaylist/getCurrentPlaylist pair and reports by local broadcast to
 * PlaylistManagerReceiver. onStart binds both services and registers three receivers, and onStop
 * undoes all of it. Service state reaches the screen through AudioServiceReceiver and a
 * self-reposting seek-bar runnable, and context-menu actions pass permission steps before
 * SetRingtoneService or cache downloads.
 */
package com.ralbeno.ost.drakulacantik;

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
 * The adapter built in refreshPlaylistView receives this activity for its listener parameters, and
 * the control buttons found in onCreate use it as their click listener, so onTrackClick,
 * onCreateTrackContextMenu and onClick are the entry points from the list and the controls.
 */
public class Audio370200 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
  private static boolean enabled = true;

  /**
   * Static, so one checker is shared by every instance of the activity; isParentReachable asks it
   * with the tag "material".
   */
  private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

  /**
   * Set only when onToolbarSwatchReady receives a base colour other than -1, and then used as the
   * background of the music controls bar.
   */
  private int toolbarSwatchColor;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing so
   * onSaveInstanceState can store it under "StatusText". Comparisons with R.string.no_track decide
   * whether a new now-playing text may replace it.
   */
  private String statusText;
  /**
   * Taken from the binder in onServiceConnected and cleared in onDestroy; nearly every method
   * checks it for null because clicks and broadcasts can arrive before the service is connected.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean audioCacheServiceBound;
  /**
   * Null until the cache connection completes; the download, enqueue and delete actions in
   * onContextItemSelected fall back to explicit AudioCacheService intents while it is null.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Started by each cache service connection and cancelled in onStop, so the task is told to stop
   * whenever the activity stops.
   */
  private PlaylistCacheTask cacheTask;
  /**
   * Inflated by onCreateDialog(2); onPrepareDialog fills it, and onSaveInstanceState reads its
   * scroll offset while the info dialog is showing.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the info dialog; saved as "TrackInfoScrollY", reset to 0 by loadTrackInfo for
   * each new result and applied by onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * These texts are filled by loadTrackInfo, saved and restored through the instance state bundle
   * and read by onPrepareDialog, so the info dialog can be rebuilt after recreation without
   * fetching again. A null or empty value hides its section.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched: onContextItemSelected sets it before showDialog(3),
   * onPrepareDialog reads it to start the task, and loadTrackInfo or a cancel clears it. If it
   * survives into the saved state, onCreate loads the playlist with max age 0.
   */
  AudioItem pendingAudioItem;
  /**
   * Background info task currently running; cancelled when the progress dialog is cancelled or the
   * activity is destroyed.
   */
  ProcessTask infoTask;
  /**
   * Written by the TrackInfoTask status callback and compared in isNewTrackInfo; a stream whose
   * uri equals it skips the network task and shows title and description only. Saved under
   * "LastBad7Html".
   */
  volatile String lastBadHtml;
  /**
   * Decided by Playlist.isExpandable from the track types and files arrays. When true, the
   * playlist comes from the playlist manager, onStop saves it and onRestart refreshes ads.
   */
  private boolean playlistExpandable;
  private boolean pendingPlaylistSync;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Non-null only while needRefreshAction kept the refresh item in the inflated menu;
   * startRefreshSpinner and stopRefreshSpinner expand or collapse its action view.
   */
  private MenuItem refreshMenuItem;
  /**
   * True when a spinner was requested before the menu existed; onCreateOptionsMenu starts it once
   * the refresh item is found.
   */
  private boolean progressWhenReady;
  /**
   * Whether onCreateOptionsMenu keeps the refresh item; onCreate sets it only for expandable
   * playlists.
   */
  private boolean needRefreshAction;
  /**
   * True while dialog 2 is meant to be shown; cleared by its OK button and by cancel, and saved so
   * a recreated activity reloads the playlist with max age 0.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheController cacheController;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 means not yet resolved; onCreate replaces it with AppNameHelper's default id, whose name is
   * the last fallback in share texts.
   */
  int appNameId = -1;
  /**
   * Both stay -1 unless a ringtone, notification or alarm request is waiting on a permission
   * dialog, the system prompt or the write-settings screen. The code is the context-menu group, 1
   * to 3, and doubles as the permission request code.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackNumber = -1;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast kept for status messages, so repeated toggles of shuffle or repeat reuse it with new
   * text.
   */
  private Toast toast = null;
  /**
   * Replaced by applyToolbarColors, which onCreate calls with -1; normalColor tints the controls
   * and active mode indicators, accentColor the inactive ones.
   */
  private int normalColor = -536870913;
  private int accentColor = -536870913;
  /**
   * serviceBinding is set before bindService and serviceBound on connection, so onStart binds at
   * most once per start; onStop clears both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Only assigned here, so every track-menu entry they gate is offered, with the ringtone entry
   * still limited by isPhone.
   */
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = true;
  private boolean shareMenuVisible = true;
  /**
   * Flips on each blink tick; the next tick shows the time when it is true and hides it when it is
   * false.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity, so posted work runs on the main thread; task callbacks post their
   * dialog changes through it.
   */
  private final Handler handler = new Handler();
  private int rotation = -1;
  /**
   * Track index from the "AutoPlayTrack" intent extra, or -1. onServiceConnected or
   * refreshPlaylistView consumes it once and resets it to -1, so a later reconnect does not
   * restart the track.
   */
  private int autoPlayTrackIndex = -1;

  /**
   * Receives the playback service. On connect it adopts the service's playlist when the service
   * already holds this one with tracks, otherwise pushes the activity's playlist, and then handles
   * a pending auto-play request.
   */
  private ServiceConnection serviceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder carries a reference to the service; the null checks that follow cover a get()
      // that yields null.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      // Draws seek bar, times and buttons from the service's state as soon as it is reachable.
      updatePlaybackUi();
      // A service already paused on this playlist restarts the blinking time, since its Paused
      // broadcast may have gone out while the receiver was unregistered.
      if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.State.Paused))
      {
        if (blinkAnimator != null)
        {
          blinkAnimator.start();
        }
      }
      // Nothing is synchronised until both the activity playlist and the service exist; an
      // expandable playlist still loading is synchronised later by PlaylistManagerReceiver.
      if ((playlist != null) && (audioService != null))
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          /* The service already holds this playlist: adopt its instance */
          if (playlist.isSamePlaylist(servicePlaylist))
          {
            // Adopting the service's instance keeps the current index and player state the service
            // already tracks, and the adapter is pointed at the same object so the rows reflect
            // it.
            playlist = servicePlaylist;
            // pendingSeek = 0 together with setRestorePosition(false) accompanies each handover of
            // a playlist or track to the service in this class.
            audioService.pendingSeek = 0;
            audioService.setRestorePosition(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          // An empty or missing service playlist is replaced by the activity's own one.
          audioService.setPlaylist(playlist);
          audioService.pendingSeek = 0;
          audioService.setRestorePosition(false);
        }
        // A requested auto-play track wins over a pending sync; both paths clear their flags so
        // the request runs once.
        if (autoPlayTrackIndex >= 0)
        {
          playTrackAt(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          pendingPlaylistSync = false;
        }
        else if (pendingPlaylistSync)
        {
          playTrackAt(0);
          pendingPlaylistSync = false;
        }
      }
      // Indicators are redrawn from the stored modes, since applyToolbarColors left both in the
      // accent colour.
      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the bound flag changes; audioService keeps its last value until onDestroy clears it.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // Obtained like the playback service; selectFile and mergeCache run before PlaylistCacheTask
      // starts, so the task works on the cache they set up.
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      audioCacheServiceBound = true;
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.mergeCache("Audio370200_cache.dat");
      cacheTask = new PlaylistCacheTask();
      // The task reaches every field through this reference, so it must be set before execute.
      cacheTask.activity = Audio370200.this;
      cacheTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      audioCacheServiceBound = false;
      cacheController = null;
    }
  };

  /* Toggles the current time text while playback is paused */
  private DelayedRunnable blinkAnimator = new DelayedRunnable(new Runnable()
  {
    @Override
    public final void run()
    {
      if (currentTimeView != null)
      {
        // Each tick flips the current-time view: starting with blinkVisible false, the first tick
        // hides it, the second shows it, and so on. stopBlink ends the cycle and leaves the view
        // visible.
        if (blinkVisible)
        {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else
        {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  /* Updates the seek bar once a second while playing */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int position = audioService.getCurrentPosition();
          // -1 from getCurrentPosition shows 0:00.
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormat.format(position));
          }
          else
          {
            // The -1 goes to setProgress unchanged; the progress bar clamps it to its minimum, so
            // the bar shows its start.
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying())
          {
            // Reposts itself every 1000 ms through the seek bar only while the service reports
            // playing, so the chain ends on its own once playback pauses or stops;
            // updatePlaybackUi starts it.
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Reachability of the parent screen is delegated to the shared checker with the tag "material".
   */
  @Override
  protected boolean isParentReachable() {
    return activityHelper.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Class names of the possible parent activities come from the R.array.activity_000_classes
    // resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }
 
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio370200_activity_title);
  }

  /**
   * Sets up the content view.
   */
  @Override
  protected void setContentView() {
    // audio_main supplies the views onCreate looks up; the recycler among them is used without a
    // null check.
    setContentView(R.layout.audio_main);
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Obtained here because onStart registers the three receivers with it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    
    /* Set the title */
    setToolbarTitle(R.string.Audio370200_activity_title);
   
    
    // Set when the activity is recreated while track info was showing or being fetched; it makes
    // the playlist load below ignore any saved copy.
    boolean forceReload = false;
    
    // The controls bar is inflated from a stub; with NO_ID the inflated root keeps the id given in
    // its own layout.
    ViewStub stub = findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View musicControls = stub.inflate();
      if (musicControls == null)
      {
        stub.setVisibility(View.GONE);
      }
    }
    
    // Play and pause are cached in fields because setPlayButtonsVisible toggles them on every
    // state change.
    if (playButton == null)
    {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null)
    {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }
    
    ImageButton prevButton = findViewById(R.id.prev);
    if (prevButton != null)
    {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = findViewById(R.id.next);
    if (nextButton != null)
    {
      nextButton.setOnClickListener(this);
    }
    
    ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null)
    {
      shuffleIndicator.setOnClickListener(this);
    }
    ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null)
    {
      repeatIndicator.setOnClickListener(this);
    }
    
    recyclerView = findViewById(R.id.recycler);
    // The list's own size does not change with adapter contents, so row changes need no new layout
    // of the RecyclerView itself.
    recyclerView.setHasFixedSize(true);
    
    /* Create a LinearLayoutManager */
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    
    // -1 marks appNameId as unset.
    if (appNameId == -1)
    {
      appNameId = AppNameHelper.getDefaultNameId(this);
    }

    // Restores what onSaveInstanceState stored under the same keys.
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      forceReload = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingAudioItem != null)
      {
        forceReload = true;
      }
      
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
      {
        // Redisplays the restored status text before the service reconnects.
        setTrackTitle(statusText);
      }
      
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    
    /* Look for a requested track */
    Intent intent = getIntent();
    if (intent != null)
    {
      // -1 when the extra is absent, meaning no track is started automatically.
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
    }

    pendingPlaylistSync = false;
    
    // Unless the manager is loading or expanding a playlist, a non-expandable one is built here from the resource
    // arrays. An expandable one is loaded asynchronously and arrives through
    // PlaylistManagerReceiver.
    if (!Audio370200_PlaylistManager.isLoadingOrExpanding(this))
    {
      // Decided from the types and files arrays; a non-expandable list is built right here.
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio370200_track_types,
        R.array.Audio370200_track_files);
      
      if (!playlistExpandable)
      {
        Playlist.Builder builder = new Playlist.Builder(this);
        // Asset folder, mode values and id match those used by requestPlaylistExpand, so both
        // routes produce playlists with the same identity fields.
        builder.assetFolder = "Audio370200/playlist_837433_245788_370200";
        Playlist.Builder trackBuilder = builder
          .addTracks(this,
            R.array.Audio370200_track_files,
            R.array.Audio370200_track_titles,
            R.array.Audio370200_track_descriptions,
            R.array.Audio370200_track_types);
        trackBuilder.playbackMode = Playlist.PlaybackMode.AUTOMATIC;
        // Shuffle and repeat come from the stored preferences, not from an earlier playlist.
        trackBuilder.shuffleMode = getShuffleMode();
        trackBuilder.repeatMode = getRepeatMode();
        // The class name serves as playlist id; the same id is set in requestPlaylistExpand and
        // sent as PLAYLIST_ID in the download-then-play intent.
        trackBuilder.id = getClass().getName();
        playlist = trackBuilder.build();
        
        // Creates the adapter on first use and, if the service is already connected, may start the
        // auto-play track.
        refreshPlaylistView();
      }
      else
      {
        // Keeps the refresh item in the menu, since only expandable playlists can be reloaded.
        needRefreshAction = true;
        
        long maxAge;
        
        // Max age 0 tells the manager not to accept any saved copy; otherwise the limit is
        // 86400000 ms, which is 24 hours.
        if (showingTrackInfo || forceReload)
        {
          maxAge = 0;
        }
        else
        {
          maxAge = 86400000L;
        }
        
        // The reply arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
        // PlaylistManagerReceiver request an expansion.
        Intent loadIntent = new Intent(
          "com.ralbeno.ost.drakulacantik.Audio370200.PlaylistManager.action.LOAD", null, this,
          Audio370200_PlaylistManager.class);
        
        loadIntent.putExtra(
          "com.ralbeno.ost.drakulacantik.PlaylistManager.extra.FILENAME",
          "Audio370200_playlist.json");
        loadIntent.putExtra(
          "com.ralbeno.ost.drakulacantik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
      }
    }
    else
    {
      // The manager is busy: a fresh start recomputes the expandable flag and the refresh item,
      // while a restored activity keeps the saved flags.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio370200_track_types,
          R.array.Audio370200_track_files);
        needRefreshAction = playlistExpandable;
      }
      
      if (Audio370200_PlaylistManager.isExpanding(this))
      {
        // Before the menu exists this only records progressWhenReady, which onCreateOptionsMenu
        // turns into a running spinner.
        startRefreshSpinner();
      }
    }
    
    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    AdHelper.loadAds(this, findViewById(R.id.contentAdLayout));
    
    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
    {
      rotation = display.getRotation();
    }
    
    // -1 asks applyToolbarColors to take the colours from the toolbar theme.
    applyToolbarColors(-1);
  }
  
  /**
   * With -1 the normal colour is the foreground colour of the toolbar theme; otherwise it is the
   * template colour. The accent comes from the theme base and the normal colour, or equals the
   * normal colour when the theme attribute resolves to 0. Buttons, title and times get the normal
   * colour and both mode indicators the accent, so active modes show in the normal colour only
   * after updateModeIndicators runs.
   */
  private void applyToolbarColors(int templateColor) {
    if (templateColor == -1)
    {
      int swatchTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      // When the theme attribute resolves to 0, normalColor keeps its previous value.
      if (swatchTheme != 0)
      {
        int baseColor = ThemeUtils.getThemeColor(this, swatchTheme);
        normalColor = ThemeUtils.getForegroundColor(baseColor);
      }
    }
    else
    {
      normalColor = templateColor;
    }
    accentColor = normalColor;
    
    int swatchTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
    if (swatchTheme != 0)
    {
      int baseColor = ThemeUtils.getThemeColor(this, swatchTheme);
      accentColor = ThemeUtils.getSecondaryColor(baseColor, normalColor);
    }
    
    ImageView playButton = findViewById(R.id.play);
    if (playButton != null)
    {
      playButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseButton = findViewById(R.id.pause);
    if (pauseButton != null)
    {
      pauseButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = findViewById(R.id.track_title);
    if (trackTitle != null)
    {
      trackTitle.setTextColor(normalColor);
    }
    TextView currentTime = findViewById(R.id.time_current);
    if (currentTime != null)
    {
      currentTime.setTextColor(normalColor);
    }
    
    ImageView prevButton = findViewById(R.id.prev);
    if (prevButton != null)
    {
      prevButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextButton = findViewById(R.id.next);
    if (nextButton != null)
    {
      nextButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null)
    {
      shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null)
    {
      repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTime = findViewById(R.id.time_total);
    if (totalTime != null)
    {
      totalTime.setTextColor(normalColor);
    }
  }

  @Override
  protected void onToolbarSwatchReady(int baseColor, int templateColor) {
    // -1 means no swatch colour; the controls background stays as it was and only the tints are
    // redone.
    if (baseColor != -1)
    {
      toolbarSwatchColor = baseColor;
      LinearLayout controlsLayout = findViewById(R.id.music_controls);
      if (controlsLayout != null)
      {
        controlsLayout.setBackgroundColor(toolbarSwatchColor);
      }
    }
    
    applyToolbarColors(templateColor);
  }

  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);
   
    // Binds once per start; the START intent carries PLAYER_TYPE 0.
    if ((!serviceBound) && (!serviceBinding))
    {
      serviceBinding = true;
      Intent serviceIntent = new Intent(
        "com.ralbeno.ost.drakulacantik.audio.action.START", null, this,
        AudioService.class);
      serviceIntent.putExtra("com.ralbeno.ost.drakulacantik.extra.PLAYER_TYPE", 0);
      bindService(serviceIntent, serviceConnection,
        Context.BIND_AUTO_CREATE);
    }
    // Bound on every start and unbound in every onStop; each connection starts a fresh
    // PlaylistCacheTask.
    bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
    
    // Receivers are created and registered only after onStop has cleared them, so each start
    // registers each receiver once.
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.ralbeno.ost.drakulacantik.broadcast.STATE_CHANGED");
      filter.addAction("com.ralbeno.ost.drakulacantik.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.ralbeno.ost.drakulacantik.broadcast.POSITION_CHANGED");
      filter.addAction("com.ralbeno.ost.drakulacantik.broadcast.TRACK_CHANGED");
      filter.addAction("com.ralbeno.ost.drakulacantik.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
      {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.ralbeno.ost.drakulacantik.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.ralbeno.ost.drakulacantik.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
      {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.ralbeno.ost.drakulacantik.Audio370200.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.ralbeno.ost.drakulacantik.Audio370200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.ralbeno.ost.drakulacantik.Audio370200.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.ralbeno.ost.drakulacantik.Audio370200.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.ralbeno.ost.drakulacantik.Audio370200.PlaylistManager.broadcast.ERROR");
      
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
      {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    
    // With no connected service this draws the disabled no-track state; onServiceConnected draws
    // again once the service arrives.
    updatePlaybackUi();
  }
  
  @Override
  protected void onRestart() {
    super.onRestart();
    
    // Ads are refreshed on restart only for expandable playlists.
    if (playlistExpandable)
    {
      AdHelper.refresh();
    }
  }
  
  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onPause() {
    super.onPause();
    
    // Stores the list position and player state each time the activity leaves the foreground, so
    // refreshPlaylistView can scroll back.
    savePlaybackPosition();
    retainingInstance = false;
  }
  
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    
    AdHelper.loadAds(this, findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onStop() {
    super.onStop();
    
    // An expandable playlist is written to its json file on stop, unless the manager is already
    // saving or expanding it.
    if (playlistExpandable)
    {
      if (!Audio370200_PlaylistManager.isSavingOrExpanding(this))
      {
        savePlaylist();
      }
    }
    
    // Cancelling with interruption lets doInBackground stop at its next isCancelled check, and
    // AsyncTask then calls onCancelled instead of onPostExecute.
    if (cacheTask != null)
    {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    
    // Pairs with the bind in onStart; clearing both flags lets the next start bind again.
    if (serviceBound)
    {
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    unbindService(cacheServiceConnection);
    
    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistManagerReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    
    // The cleared views are looked up again by setTrackTitle and updatePlaybackUi after the next
    // start.
    trackTitleView = null;
    seekBar = null;
    
    // Collapses the spinner and clears progressWhenReady.
    stopRefreshSpinner();
  }

  @Override
  protected void onDestroy() {
    // A running info task is cancelled and dropped together with the item it was fetching.
    if (infoTask != null)
    {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingAudioItem = null;
    // The service reference is dropped; the connection was already unbound in onStop.
    audioService = null;
    
    super.onDestroy();
  }
  
  private boolean retainingInstance;
  
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * These keys must match the ones read in onCreate. progressWhenReady is stored under
   * "StartProgressWhenActionReady" and needRefreshAction under "NeedRefreshAction".
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    
    // The item is stored only while a fetch is pending; its presence makes onCreate reload and the
    // restored dialog 3 fetch again.
    if (pendingAudioItem != null)
    {
      outState.putParcelable("GettingTrackInfo", pendingAudioItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog only while it shows.
    if ((showingTrackInfo) && (trackInfoView != null))
    {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null)
      {
        trackInfoScrollY = view.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    
    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    
    outState.putString("StatusText", statusText);
  }
 
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    // onCreate already read the bundle, so nothing more is restored here.
    super.onRestoreInstanceState(savedInstanceState);
    
  }
  
  /**
   * Asks the playlist manager to rebuild the playlist from the track resource arrays and to save
   * it to the json file afterwards. The skeleton playlist, carrying asset folder, modes and id,
   * goes through setCurrentPlaylist before the service starts. The result arrives as
   * PLAYLIST_EXPANDED or ERROR.
   */
  private void requestPlaylistExpand() {
    Intent intent = new Intent(
      "com.ralbeno.ost.drakulacantik.Audio370200.PlaylistManager.action.EXPAND", null, getApplicationContext(),
      Audio370200_PlaylistManager.class);
    // Built without addTracks, carrying only asset folder, modes and id; the manager fills in
    // tracks from the arrays named in the extras.
    Playlist.Builder builder = new Playlist.Builder(this);
    builder.assetFolder = "Audio370200/playlist_837433_245788_370200";
    builder.playbackMode = Playlist.PlaybackMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.id = getClass().getName();
    Playlist expandingPlaylist = builder.build();
    Audio370200_PlaylistManager.setCurrentPlaylist(expandingPlaylist);
    intent.putExtra("com.ralbeno.ost.drakulacantik.PlaylistManager.extra.FILES_RES_ID", R.array.Audio370200_track_files);
    intent.putExtra("com.ralbeno.ost.drakulacantik.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio370200_track_titles);
    intent.putExtra("com.ralbeno.ost.drakulacantik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio370200_track_descriptions);
    intent.putExtra("com.ralbeno.ost.drakulacantik.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio370200_track_types);
    intent.putExtra("com.ralbeno.ost.drakulacantik.PlaylistManager.extra.FILENAME", "Audio370200_playlist.json");
    // The manager saves the expanded playlist itself, which is why the PLAYLIST_EXPANDED branch
    // does not call savePlaylist.
    intent.putExtra("com.ralbeno.ost.drakulacantik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // The spinner runs until PLAYLIST_EXPANDED, or an ERROR broadcast with ERROR_EXPANDING, stops
    // it.
    startRefreshSpinner();
  }

  /**
   * Creates the adapter on the first call and otherwise swaps the playlist into it, then scrolls
   * to the stored "listIndex". With the service connected, an auto-play index or a pending sync
   * may start playback, depending on the service state.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) return;
    if (recyclerView.getAdapter() == null)
    {
      // The activity fills three constructor parameters; it implements both adapter listener
      // interfaces.
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio370200);
      recyclerView.setAdapter(adapter);
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null)
    {
      // 0 when nothing was stored yet, so the list starts at the top.
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(index);
      }
    }
    if ((playlist != null) && (audioService != null))
    {
      if (autoPlayTrackIndex >= 0)
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
        
        // Bit 1 is set when the service is stopped and bit 2 when it is paused on another
        // playlist; either starts the track. Example: paused on this same playlist gives 0 and the
        // paused track is kept, stopped gives 1, and playing anything gives 0, so current playback
        // is not interrupted.
        int flags = audioService.isStopped() ? 1 : 0;
        if (audioService.isPaused())
        {
          if (!samePlaylist)
            flags |= 2;
        }
        if (flags != 0)
        {
          playTrackAt(autoPlayTrackIndex);
        }
        // Cleared whether or not playback started, so the extra acts only once.
        autoPlayTrackIndex = -1;
      }
      else
      {
        if (!pendingPlaylistSync)
        {
          // Without a pending sync nothing more is done.
          return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
        
        int flags = audioService.isStopped() ? 1 : 0;
        if (audioService.isPaused())
        {
          if (!samePlaylist)
          {
            flags |= 2;
          }
        }
        if (flags != 0)
        {
          playTrackAt(0);
        }
      }
      pendingPlaylistSync = false;
    }
  }
  
  @Override
  public final void onTrackClick(int index) {
    // Negative indexes, such as a row without an adapter position, are ignored.
    if (index < 0) return;
    playTrackAt(index);
  }

  /**
   * Moves the activity playlist to the index and asks the service to play it. This needs both an
   * adapter item at that index and a connected service; without the service only the current index
   * changes.
   */
  private void playTrackAt(int index) {
    if (playlist != null)
    {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem audioItem = adapter != null ? adapter.getItem(index) : null; 
    if ((audioItem != null) && (audioService != null))
    {
      audioService.setPlaylist(playlist);
      audioService.pendingSeek = 0;
      audioService.setRestorePosition(false);
      // The play action carries the index, so the service plays that track from the playlist it
      // was just given.
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.ralbeno.ost.drakulacantik.extra.TRACK_INDEX", index);
      startService(intent);
      // Cleared so the next setTrackTitle looks the title view up again.
      trackTitleView = null;
      // audioService is non-null here, so this branch runs when the reference is kept from an
      // earlier connection that is no longer bound; binding with the play intent reconnects and
      // onServiceConnected redraws.
      if (!serviceBound)
      {
        serviceBinding = true;
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        updatePlaybackUi();
      }
    }
  }
  
  private SharedPreferences getModePreferences() {
    // A fixed preferences file name holds the shuffle and repeat modes read by getShuffleMode and
    // getRepeatMode.
    return getSharedPreferences("com.ralbeno.ost.drakulacantik.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Applies the mode to the service and the activity playlist, redraws the indicator and stores
   * the mode name under "REPEAT_MODE". Menu items pass null text, so only the indicator button
   * shows a toast.
   */
  private void applyRepeatMode(Playlist.RepeatMode mode, String toastText)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null)
    {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences settings = getModePreferences();
    if (settings != null)
    {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        // commit writes synchronously, so the stored mode is in place before the next read.
        editor.commit();
      }
    }
    if ((toastText != null) && (toastText.length() > 0))
    {
      showStatusToast(toastText);
    }
  }
 
  /**
   * Shuffles the activity playlist when SHUFFLE is chosen and sets the same mode on the service
   * playlist. hasSameOrder decides whether the service playlist gets its own shuffle, so one that
   * already follows the activity's new order is left as is. The mode name is stored under
   * "PLAYLIST_MODE".
   */
  private void applyShuffleMode(Playlist.ShuffleMode mode, String toastText) {
    if (playlist != null)
    {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
      {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (audioService != null)
    {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
      {
        boolean samePlaylist = false;
        if (playlist != null)
        {
          samePlaylist = servicePlaylist.hasSameOrder(playlist);
        }
        if (!samePlaylist)
        {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences settings = getModePreferences();
    if (settings != null)
    {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if ((toastText != null) && (toastText.length() > 0))
    {
      showStatusToast(toastText);
    }
  }

  /**
   * Reads the stored name with OFF as the default. Enum valueOf does not return null and throws
   * IllegalArgumentException for a name that is no RepeatMode constant, so the fallbacks below
   * apply only when no preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences settings = getModePreferences();
    if (settings != null)
    {
      repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null)
    {
      if (playlist != null)
      {
        repeatMode = playlist.repeatMode;
      }
      else if (audioService != null)
      {
        repeatMode = audioService.getRepeatMode();
      }
      else
      {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Same steps as getRepeatMode, with SEQUENTIAL as the default and "PLAYLIST_MODE" as the key.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences settings = getModePreferences();
    if (settings != null)
    {
      shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE",
        Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null)
    {
      if (playlist != null)
      {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null)
      {
        shuffleMode = audioService.getShuffleMode();
      }
      else
      {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Stores the first fully visible row, or 0 when none is, as "listIndex", plus the playlist's
   * player state name and current index, in this activity's own preferences.
   */
  private void savePlaybackPosition() {
    if (layoutManager != null)
    {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == RecyclerView.NO_POSITION)
      {
        position = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", position);
          if (playlist != null)
          {
            editor.putString("playerState", (playlist.playerState).name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    // The share item is pinned as an action with its icon while shareMenuVisible holds, and
    // removed otherwise.
    if (shareMenuVisible)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    
    // needRefreshAction decides whether the refresh item stays. A spinner requested before the
    // menu existed (progressWhenReady true) is started now.
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      
      if (progressWhenReady)
      {
        startRefreshSpinner();
      }
    }
    else
    {
      // Without a refresh item, later spinner requests only record progressWhenReady.
      refreshMenuItem = null;
      
      menu.removeItem(R.id.refresh);
    }
    
    return (super.onCreateOptionsMenu(menuInflater, menu, false));
  }

  /**
   * Checks the radio item matching the stored shuffle and repeat modes each time the menu opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    
    MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleModeItem != null)
    {
      SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
      if (shuffleModeMenu != null)
      {
        int itemId = R.id.shuffle_mode_on;
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        {
          itemId = R.id.shuffle_mode_off;
        }
        MenuItem modeItem = shuffleModeMenu.findItem(itemId);
        if (modeItem != null)
        {
          modeItem.setChecked(true);
        }
      }
    }
    MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
    if (repeatModeItem != null)
    {
      SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
      if (repeatModeMenu != null)
      {
        Playlist.RepeatMode mode = getRepeatMode();
        // Any mode other than ALL_TRACKS and ONE_TRACK checks the off item.
        int itemId = R.id.repeat_mode_off;
        switch (mode)
        {
          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;
          default:
            break;
        }
        MenuItem modeItem = repeatModeMenu.findItem(itemId);
        if (modeItem != null)
        {
          modeItem.setChecked(true);
        }
      }
    }
    
    return (super.onPrepareOptionsMenu(menu));
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    
    switch (item.getItemId())
    {
      case R.id.stop:
      {
        if (audioService != null)
        {
          // Stop goes to the service as an intent; the outcome comes back as a STATE_CHANGED
          // broadcast.
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      }
      case R.id.refresh:
      {
        // The list position is saved first so refreshPlaylistView can scroll back once the
        // expanded playlist arrives.
        savePlaybackPosition();
        
        requestPlaylistExpand();
        
        handled = true;
        break;
      }
      case R.id.goto_current_track:
      {
        // This item shows the no-current-track toast on every press.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }
      case R.id.shuffle_mode_on:
      {
        applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      }
      case R.id.shuffle_mode_off:
      {
        applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      }
      case R.id.repeat_mode_off:
      {
        // Repeat items are handled only once a playlist exists; otherwise the selection passes to
        // the superclass.
        if (playlist != null)
        {
          applyRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_single:
      {
        if (playlist != null)
        {
          applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_all:
      {
        if (playlist != null)
        {
          applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      }
      case R.id.share:
      {
        // Share text, in order of preference: the service's now-playing text plus the track uri,
        // then describeTrack of the playlist's current item, then the app name. Example:
        // now-playing text "Intro" and an item with a url give the listening_to sentence for
        // "Intro", a space and the uri.
        String intentText = "";
        if ((audioService != null) && (audioService.isTrackLoaded()))
        {
          
          String text = audioService.getNowPlayingText();
          // The R.string.no_track text is not shared as a title.
          if ((text != null) && (text.length() > 0) && (!text.equals(getString(R.string.no_track))))
          {
            intentText = getString(R.string.listening_to, new Object[]{text});
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if ((audioItem != null) && (audioItem.hasUrl()))
          {
            if (intentText.length() > 0)
            {
              intentText = intentText + " ";
            }
            intentText = intentText + audioItem.uri;
          }
        }
        else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
        {
          intentText = describeTrack(playlist.getCurrentItem());
        }
        if (intentText.length() == 0)
        {
          intentText = getString(R.string.listening_to,
            new Object[]{AppNameHelper.getName(this, appNameId)});
        }
        // A plain-text ACTION_SEND intent carries the composed text.
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", intentText);
        startActivity(intent);
        
        handled = true;
        break;
      }
      default:
        break;
    }
    if (handled)
    {
      return (true);
    }
    return (super.onOptionsItemSelected(item));
  }
  
  /**
   * True when the service's playlist is the activity's playlist by isSamePlaylist, whatever the
   * service state; false while either side is missing.
   */
  private boolean isPlayingThisPlaylist() {
    boolean isPlaying = false;
    if ((audioService != null) && (playlist != null))
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (playlist.isSamePlaylist(servicePlaylist))
      {
        isPlaying = true;
      }
    }
    return (isPlaying);
  }

  /**
   * Each entry uses its group id for the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
   * info) and its item id for the track number, which onContextItemSelected decodes.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int trackNumber) {
    if ((playlist != null) && (playlist.isValidIndex(trackNumber)))
    {
      AudioItem audioItem = playlist.getItem(trackNumber);
      if (audioItem != null)
      {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, trackNumber, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry appears only on devices that report a phone type.
      if ((ringtoneAllowed) && (isPhone()))
      {
        menu.add(1, trackNumber, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed)
      {
        menu.add(2, trackNumber, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed)
      {
        menu.add(3, trackNumber, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed)
      {
        menu.add(4, trackNumber, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Reads the track number from the item id and the action from the group id. Handled groups
   * return true even when their checks stop them early; unknown groups and id -1 go to the
   * superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    
    int trackNumber = item.getItemId();
    if (trackNumber != -1)
    {
      int groupId = item.getGroupId();
      switch (groupId)
      {
        case 1: 
        {
          if (ringtoneAllowed)
          {
            // Setting a sound needs write-settings access first; without it the write-settings
            // screen is offered and onActivityResult resumes with the storage permission step.
            if (canWriteSettings())
            {
              requestStoragePermission(1, trackNumber);
            }
            else
            {
              requestWriteSettingsPermission(1, trackNumber);
            }
          }
          break;
        }
        case 2: 
        {
          if (notificationAllowed)
          {
            if (canWriteSettings())
            {
              requestStoragePermission(2, trackNumber);
            }
            else
            {
              requestWriteSettingsPermission(2, trackNumber);
            }
          }
          break;
        }
        case 3: 
        {
          if (alarmAllowed)
          {
            if (canWriteSettings())
            {
              requestStoragePermission(3, trackNumber);
            }
            else
            {
              requestWriteSettingsPermission(3, trackNumber);
            }
          }
          break;
        }
        case 4: 
        {
          Intent shareIntent = null;
          if (shareAllowed)
          {
            if (playlist != null)
            {
              AudioItem audioItem = playlist.getItem(trackNumber);
              if (audioItem != null)
              {
                // The shared text is describeTrack's sentence for this item.
                String intentText = describeTrack(audioItem);
                if (intentText.length() == 0)
                {
                  intentText = getString(R.string.listening_to,
                    new Object[]{AppNameHelper.getName(this, appNameId)});
                }
                shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", intentText);
              }
              else
              {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else
            {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null)
            {
              startActivity(shareIntent);
            }
          }
          break;
        }
        case 6: 
        {
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(trackNumber);
            if (audioItem != null)
            {
              // Stored before showDialog(3), since onPrepareDialog for the progress dialog reads
              // it to start the fetch.
              pendingAudioItem = audioItem;
              showDialog(3);
            }
          }
          break;
        }
        case 11: 
        {
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(trackNumber);
            if ((audioItem != null) && (audioItem.isDownloadable()) &&
              (!audioItem.trackType.isStream()))
            {
              // Separate codes from RequestCodes.next keep this PendingIntent and the
              // playlist-load one apart from other PendingIntents built from equal intents.
              int requestCode = RequestCodes.next();
              String title = audioItem.title;
              // This play intent carries track index, playlist id, manager prefix, title and a
              // PendingIntent that loads the playlist json, and is handed to the cache service as
              // the autoplay intent for the download.
              Intent serviceIntent = new Intent("com.ralbeno.ost.drakulacantik.audio.action.PLAY", null, this,
                AudioService.class);
              serviceIntent.putExtra("com.ralbeno.ost.drakulacantik.extra.TRACK_INDEX", trackNumber);
              serviceIntent.putExtra("com.ralbeno.ost.drakulacantik.extra.PLAYER_TYPE", 0);
              if (playlist != null)
                serviceIntent.putExtra("com.ralbeno.ost.drakulacantik.extra.PLAYLIST_ID", playlist.id);
              serviceIntent.putExtra("com.ralbeno.ost.drakulacantik.extra.PLAYLIST_MANAGER_PREFIX", Audio370200_PlaylistManager.getActionPrefix());
              if ((title != null) && (!title.isEmpty()))
              {
                serviceIntent.putExtra("com.ralbeno.ost.drakulacantik.extra.TITLE", title);
              }
              Intent loadIntent = Audio370200_PlaylistManager.createLoadIntent(this, "Audio370200_playlist.json");
              serviceIntent.putExtra("com.ralbeno.ost.drakulacantik.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
              
              PendingIntent onReadyIntent = PendingIntent.getService(
                this, requestCode, serviceIntent, 
                0);
              if (onReadyIntent != null)
              {
                // The bound service is called directly; otherwise the same request goes out as a
                // DOWNLOAD intent with AUTOPLAY true.
                if (audioCacheService != null)
                {
                  audioCacheService.startDownload(audioItem.uri,
                    false, true, onReadyIntent);
                }
                else
                {
                  Intent downloadIntent = new Intent(
                    "com.ralbeno.ost.drakulacantik.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.ralbeno.ost.drakulacantik.extra.FROM_URI", audioItem.uri);
                  downloadIntent.putExtra("com.ralbeno.ost.drakulacantik.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.ralbeno.ost.drakulacantik.extra.AUTOPLAY_INTENT",
                    onReadyIntent);
                  startService(downloadIntent);
                }
              }
              else
              {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        }
        case 12: 
        {
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(trackNumber);
            if ((audioItem != null) && (audioItem.isDownloadable()) &&
              (!audioItem.trackType.isStream()))
            {
              // Same fallback as above, with AUTOPLAY false.
              if (audioCacheService != null)
              {
                audioCacheService.enqueueDownload(audioItem.uri);
              }
              else
              {
                Intent intent = new Intent("com.ralbeno.ost.drakulacantik.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.ralbeno.ost.drakulacantik.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.ralbeno.ost.drakulacantik.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;
        }
        case 13: 
        {
          // Cancelling needs the bound cache service; there is no intent fallback.
          if ((playlist != null) && (audioCacheService != null))
          {
            AudioItem audioItem = playlist.getItem(trackNumber);
            if (audioItem != null)
            {
              audioCacheService.cancelDownload(audioItem.uri);
            }
          }
          break;
        }
        case 14: 
        {
          // Groups 14 and 15 both play the chosen track.
          playTrackAt(trackNumber);
          
          break;
        }
        case 15: 
        {
          playTrackAt(trackNumber);
          
          break;
        }
        case 16: 
        {
          if ((audioService != null) && (playlist != null))
          {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(servicePlaylist))
            {
              // Pause and stop act only on the track the service currently holds from this
              // playlist.
              if (playlist.isCurrentIndex(trackNumber))
              {
                audioService.pendingSeek = 0;
                audioService.setRestorePosition(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
              }
            }
          }
          break;
        }
        case 17: 
        {
          if ((audioService != null) && (playlist != null))
          {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(servicePlaylist))
            {
              if (playlist.isCurrentIndex(trackNumber))
              {
                audioService.pendingSeek = 0;
                audioService.setRestorePosition(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
              }
            }
          }
          break;
        }
        case 18: 
        {
          if ((audioService != null) && (playlist != null))
          {
            boolean visibleChanged = false;
            // For the service's current track the player also seeks to 0; for others only the
            // cached progress is reset, and only with the cache service bound. Rows are redrawn
            // when anything changed.
            if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackNumber)))
            {
              audioService.pendingSeek = 0;
              audioService.setRestorePosition(false);
              audioService.seekTo(0);
              if (audioCacheService != null)
              {
                audioCacheService.setProgress(playlist.getTrackUri(trackNumber), 0);
              }
              visibleChanged = true;
            }
            else if (audioCacheService != null)
            {
              audioCacheService.setProgress(playlist.getTrackUri(trackNumber), 0);
              visibleChanged = true;
            }
            if (visibleChanged)
            {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null)
              {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        }
        case 19: 
        {
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(trackNumber);
            if (audioItem != null)
            {
              if (audioCacheService != null)
              {
                // Deletion falls back to a DELETE intent while the cache service is not bound.
                audioCacheService.deleteCache(audioItem.uri);
              }
              else
              {
                Intent intent = new Intent("com.ralbeno.ost.drakulacantik.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.ralbeno.ost.drakulacantik.extra.FROM_URI", audioItem.uri);
                startService(intent);
              }
            }
          }
          break;
        }
        default: 
        {
          return (super.onContextItemSelected(item));
        }
      }
      return (true);
    }
    return (super.onContextItemSelected(item));
  }
  
  private void requestStoragePermission(final int requestCode, final int trackNumber) {
    // The request code and the track number are parked in fields because the rationale dialog and the
    // system prompt answer later. Every path that ends the flow resets both to -1.
    pendingRequestCode = requestCode;
    pendingTrackNumber = trackNumber;
    // Without storage permission the request code goes to the system prompt, directly or after the
    // rationale dialog, and the answer arrives in onRequestPermissionsResult. With permission the
    // sound is set now.
    if (ContextCompat.checkSelfPermission(this,
      "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        DialogInterface.OnClickListener onSet = new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE: 
                // The positive button sends the request with the stored code.
                ActivityCompat.requestPermissions(Audio370200.this,
                  new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                break;
              // Declining or any other button ends the flow.
              case DialogInterface.BUTTON_NEGATIVE: 
                pendingRequestCode = -1;
                pendingTrackNumber = -1;
                break;
              default: 
                pendingRequestCode = -1;
                pendingTrackNumber = -1;
              }
          }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            pendingRequestCode = -1;
            pendingTrackNumber = -1;
          }
        };
        showPermissionDialog(getString(R.string.file_save_permission_request), onSet,
          onCancel);
      }
      else
      {
        ActivityCompat.requestPermissions(this,
          new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
      }
    }
    else
    {
      // Menu codes 1, 2 and 3 map to the ringtone, notification and alarm types. getRingtoneTypeName
      // throws on any other type, so code 3 must not be passed on unchanged.
      switch (requestCode)
      {
        case 1: 
          setRingtoneForItem(trackNumber, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2: 
          setRingtoneForItem(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3: 
          setRingtoneForItem(trackNumber, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingRequestCode = -1;
      pendingTrackNumber = -1;
    }
  }
  
  /**
   * Both buttons share one listener, which tells them apart by its which argument; the cancel
   * listener covers back presses and outside touches.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancel)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancel)
      .create().show();
  }
  
  /**
   * Request codes 1 to 3 are the context-menu groups. The stored track number is used before both
   * fields are reset at the end, and a denial shows nothing.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode)
    {
      case 1: 
      {
        boolean granted = false;
        // An empty result array counts as denied.
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          granted = true;
        }
        if (granted)
        {
          setRingtoneForItem(pendingTrackNumber, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: 
      {
        boolean granted = false;
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          granted = true;
        }
        if (granted)
        {
          setRingtoneForItem(pendingTrackNumber, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: 
      {
        boolean granted = false;
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          granted = true;
        }
        if (granted)
        {
          setRingtoneForItem(pendingTrackNumber, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: 
        // Any other request code goes to the superclass; the pending fields are still reset below.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    
    pendingRequestCode = -1;
    pendingTrackNumber = -1;
  }
  
  /**
   * Records the request, then offers to open the system write-settings screen for this package;
   * onActivityResult picks the flow up from the stored fields.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int trackNumber)
  {
    pendingRequestCode = requestCode;
    pendingTrackNumber = trackNumber;
    DialogInterface.OnClickListener onSet = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case DialogInterface.BUTTON_POSITIVE: 
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.ralbeno.ost.drakulacantik"));
            // Request code 50 is matched in onActivityResult.
            startActivityForResult(intent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE: 
            pendingRequestCode = -1;
            pendingTrackNumber = -1;
            break;
          default: 
            pendingRequestCode = -1;
            pendingTrackNumber = -1;
          }
      }
    };
    DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        pendingRequestCode = -1;
        pendingTrackNumber = -1;
      }
    };
    showPermissionDialog(getString(R.string.write_settings_permission_request), onSet,
      onCancel);
  }
  
  /**
   * Below Build.VERSION_CODES.M this reports true without consulting Settings.System.canWrite,
   * which exists from that level on.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      canWrite = Settings.System.canWrite(this);
    }
    return (canWrite);
  }

  /**
   * Turns a fetch result into the info dialog texts. infoTask and pendingAudioItem are cleared at
   * once, and the dialog work is posted to the main-thread handler, which closes the progress
   * dialog and shows dialog 2.
   */
  private void loadTrackInfo(final AudioItem audioItem, final FetchResult result) {
    infoTask = null;
    pendingAudioItem = null;
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          Audio370200.this.removeDialog(3);
          // FetchResult.empty() is compared by reference. A null or empty result shows only the
          // title and the description.
          if ((result != null) && (result != FetchResult.empty()))
          {
            String separator = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0)
            {
              // With a song title the dialog title is the track title, a blank line and the song
              // title; "Live" and "Now" give "Live", two line separators, then "Now".
              trackInfoTitle = (audioItem.title + separator + separator + result.getSongTitle());
            }
            else
            {
              trackInfoTitle = audioItem.title;
            }
            // serverStatus 0 shows offline and any other value online, followed by current and
            // unique listeners, peak, maximum and bitrate, each on its own line.
            trackInfoShoutcast = (getString(result.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)}) + separator + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(result.peakListeners)}) + separator + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(result.maxListeners)}) + separator + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(result.bitrate)}));
          }
          else
          {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
          }
          // Artist, album and year are emptied here, so onPrepareDialog hides those sections.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = audioItem.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          Audio370200.this.showDialog(2);
        }
      });
    }
  }
  
  /**
   * True only for a non-null value that differs from lastBadHtml; onPrepareDialog passes the
   * item's uri, and false makes it show the empty result at once.
   */
  private boolean isNewTrackInfo(String urlOrContent) {
    boolean isNew = false;
    if ((urlOrContent != null) && (!urlOrContent.equals(lastBadHtml)))
    {
      isNew = true;
    }
    return (isNew);
  }

  /**
   * Dialogs 2 and 3 are managed: built once here and prepared by onPrepareDialog on every
   * showDialog, which is why the fetch starts in onPrepareDialog. removeDialog(3) discards the
   * progress dialog so the next show builds a new one.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id)
    {
      case 2: 
      {
        LayoutInflater factory = LayoutInflater.from(this);
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            // Clearing the flag keeps a later saved state from reopening the dialog.
            Audio370200.this.showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            Audio370200.this.showingTrackInfo = false;
          }
        }).create();
        break;
      }
      case 3: 
      {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            // Cancelling the progress dialog stops the fetch and discards the dialog; without a
            // running task nothing happens.
            if (Audio370200.this.infoTask != null)
            {
              Audio370200.this.infoTask.cancel(true);
              Audio370200.this.infoTask = null;
              Audio370200.this.pendingAudioItem = null;
              Audio370200.this.removeDialog(3);
            }
          }
        });
        break;
      }
      default: 
        dialog = super.onCreateDialog(id);
        break;
    }
    return (dialog);
  }

  /**
   * For dialog 2 each section shows only when its text is non-empty, and a missing title falls
   * back to R.string.track_has_no_title. For dialog 3 it starts the fetch for pendingAudioItem, a
   * network task for streams and an asset or file task otherwise, and closes the dialog when there
   * is nothing to fetch.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    TextView text;
    if (id == 2)
    {
      // Filled only while the flag is set; a dialog shown after it was cleared keeps its earlier
      // contents.
      if ((showingTrackInfo) && (trackInfoView != null))
      {
        text = trackInfoView.findViewById(R.id.title_text);
        if (text != null)
        {
          if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
          {
            text.setText(trackInfoTitle);
          }
          else
          {
            text.setText(getString(R.string.track_has_no_title));
          }
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artist = trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
        {
          if (artistHeading != null)
          {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null)
          {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artist != null)
          {
            artist.setText(trackInfoArtist);
            artist.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
          {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null)
          {
            artistLine.setVisibility(View.GONE);
          }
          if (artist != null)
          {
            artist.setVisibility(View.GONE);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView album = trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null)
          {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null)
          {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (album != null)
          {
            album.setText(trackInfoAlbum);
            album.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
          {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null)
          {
            albumLine.setVisibility(View.GONE);
          }
          if (album != null)
          {
            album.setVisibility(View.GONE);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView year = trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
        {
          if (yearHeading != null)
          {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null)
          {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (year != null)
          {
            year.setText(trackInfoYear);
            year.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null)
          {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null)
          {
            yearLine.setVisibility(View.GONE);
          }
          if (year != null)
          {
            year.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcast = trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null)
          {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null)
          {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcast != null)
          {
            shoutcast.setText(trackInfoShoutcast);
            shoutcast.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null)
          {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null)
          {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcast != null)
          {
            shoutcast.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        text = trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null)
          {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null)
          {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (text != null)
          {
            text.setText(trackInfoDescription);
            text.setVisibility(View.VISIBLE);
            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              // Posted so the scroll runs after the new text has been laid out.
              scrollView.post(new Runnable()
              {
                @Override
                public void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (descriptionHeading != null)
          {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null)
          {
            descriptionLine.setVisibility(View.GONE);
          }
          if (text != null)
          {
            text.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3)
    {
      final AudioItem audioItem = pendingAudioItem;
      if (audioItem != null)
      {
        if (audioItem.trackType.isStream())
        {
          // A uri equal to lastBadHtml skips the network and shows title and description only.
          if (isNewTrackInfo(audioItem.uri))
          {
            pendingAudioItem = audioItem;
            final TrackInfoTask.OnTrackInfoLoadedListener trackInfoListener = new TrackInfoTask.OnTrackInfoLoadedListener()
            {
              public void onTrackInfoLoaded(String html, FetchResult result)
              {
                loadTrackInfo(audioItem, result);
              }

              // A server that cannot be reached (-1) or sends no status line (-3) is not asked
              // again.
              public void onStatus(String html, int error)
              {
                if ((error == -3) || (error == -1))
                {
                  lastBadHtml = html;
                }
              }
            };
            TrackInfoTask trackInfoTask = new TrackInfoTask(trackInfoListener);
            infoTask = trackInfoTask;
            trackInfoTask.execute(new String[]{audioItem.uri});
          }
          else
          {
            loadTrackInfo(audioItem, FetchResult.empty());
          }
        }
        else
        {
          pendingAudioItem = audioItem;
          // The TrackInfo is not read; loadTrackInfo gets the empty result, so these tracks show
          // title and description only.
          final InfoCallback trackInfoListener = new InfoCallback()
          {
            public void onTrackInfo(TrackInfo info)
            {
              loadTrackInfo(audioItem, FetchResult.empty());
            }
          };
          AudioInfoTask audioInfoTask;
          if (audioItem.isAsset())
          {
            AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
            infoTask = assetInfoTask;
            try
            {
              String fileName = audioItem.uri;
              // Null while a restored screen waits for its playlist: the asset is then looked
              // up at the root, and the dialog closes below if it is not there.
              String dir = (playlist != null) ? playlist.assetFolder : null;
              // Asset names are joined as folder, slash, name; a null or empty folder leaves the
              // name unchanged.
              if ((dir != null) && (!"".equals(dir)))
              {
                fileName = dir + "/" + fileName;
              }
              // openFd throws IOException for a missing asset or one stored compressed in the
              // package; the catch clears the fetch state and closes the progress dialog.
              AssetFileDescriptor fileDescriptor = getAssets().openFd(fileName);
              assetInfoTask.execute(new AssetFileDescriptor[]{fileDescriptor});
            }
            catch (IOException e)
            {
              e.printStackTrace();
              infoTask = null;
              pendingAudioItem = null;
              if (handler != null)
              {
                handler.post(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    Audio370200.this.removeDialog(3);
                  }
                });
              }
            }
          }
          else
          {
            // Tracks that are not assets hand their uri to AudioInfoTask.
            audioInfoTask = new AudioInfoTask(trackInfoListener);
            infoTask = audioInfoTask;
            audioInfoTask.execute(new String[]{audioItem.uri});
          }
        }
      }
      else if (handler != null)
      {
        // With no pending item, as after a restore without one, the progress dialog is closed.
        handler.post(new Runnable()
        {
          @Override
          public void run()
          {
            Audio370200.this.removeDialog(3);
          }
        });
      }
    }
  }

  /**
   * Request code 50 returns from the write-settings screen. Its result code is not used:
   * canWriteSettings decides, resuming the stored request through requestStoragePermission or
   * clearing it.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((pendingRequestCode != -1) && (pendingTrackNumber != -1))
        {
          requestStoragePermission(pendingRequestCode, pendingTrackNumber);
        }
      }
      else
      {
        pendingRequestCode = -1;
        pendingTrackNumber = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Phone type PHONE_TYPE_NONE is not a phone. Without a TelephonyManager the device counts
   * as a phone.
   */
  private boolean isPhone() {
    boolean isPhone = true;
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    if ((telephonyManager != null) && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE))
    {
      isPhone = false;
    }
    return (isPhone);
  }

  /**
   * type is a RingtoneManager type: ringtone, notification sound or alarm sound. This needs mounted
   * external storage. Live streams are refused, and ringtones are refused where isPhone() is false.
   */
  @SuppressWarnings("deprecation")
  private void setRingtoneForItem(int trackNumber, int type)
  {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        Intent intent;
        AudioItem audioItem = null;
        // An index outside the playlist leaves the item null and shows the error toast.
        if (playlist.isValidIndex(trackNumber))
        {
          audioItem = playlist.getItem(trackNumber);
        }
        if (audioItem != null)
        {
          // Streams are refused with a message naming the requested sound type.
          if (audioItem.trackType.isStream())
          {
            Toast.makeText(
              this,
              getString(R.string.unable_to_set_live_stream,
                new Object[]{getRingtoneTypeName(type)}),
              Toast.LENGTH_LONG)
              .show();
          }
          else if ((!isPhone()) && (type == RingtoneManager.TYPE_RINGTONE))
          {
            // A ringtone on a device without a phone type gets its own message.
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
              Toast.LENGTH_LONG).show();
          }
          else
          {
            // SetRingtoneService receives the item, the playlist's asset folder and the type; it
            // answers with RINGTONE_SET or ERROR broadcasts.
            intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.ralbeno.ost.drakulacantik.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.ralbeno.ost.drakulacantik.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
            intent.putExtra("com.ralbeno.ost.drakulacantik.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      // Without mounted external storage the request ends with a toast naming the type.
      Toast.makeText(
        this,
        getString(R.string.unable_to_set_no_external_storage,
          new Object[]{getRingtoneTypeName(type)}),
        Toast.LENGTH_LONG).show();
    }
  }
  
  /**
   * Maps the three RingtoneManager types to display names for the toasts; any other type throws.
   */
  private String getRingtoneTypeName(int type) {
    String typeName = null;
    switch (type)
    {
      case RingtoneManager.TYPE_RINGTONE: 
        typeName = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION: 
        typeName = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM: 
        typeName = getString(R.string.alarm_sound);
        break;
      default: 
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return (typeName);
  }
  
  /**
   * Builds "title (artist, album, year)" from whichever parts are non-empty, appends the uri for
   * items with a url, and wraps the result in the listening_to string. Example: title "A", artist
   * "B", no album and year "C" give "A (B, C)"; with only a year it is "A (C)". Without a title
   * the uri alone is used.
   */
  private String describeTrack(AudioItem audioItem) {
    String desc = "";
    if (audioItem != null)
    {
      String title = audioItem.title;
      String audioUri = audioItem.uri;
      if ((title != null) && (title.length() > 0))
      {
        String creator = audioItem.artist;
        String album = audioItem.album;
        String date = audioItem.year;
        boolean hasCreator = (creator != null) && (creator.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasDate = (date != null) && (date.length() > 0);
        if ((hasCreator) || (hasAlbum) || (hasDate))
        {
          desc = title + " (";
          if (hasCreator)
          {
            desc = desc + creator;
            if (hasAlbum)
            {
              desc = desc + ", " + album;
            }
            if (hasDate)
            {
              desc = desc + ", " + date;
            }
          }
          else if (hasAlbum)
          {
            desc = desc + album;
            if (hasDate)
            {
              desc = desc + ", " + date;
            }
          }
          else if (hasDate)
          {
            desc = desc + date;
          }
          desc = desc + ")";
        }
        else
        {
          desc = title;
        }
        if (audioItem.hasUrl())
        {
          if (desc.length() > 0)
          {
            desc = desc + " ";
          }
          desc = desc + audioItem.uri;
        }
      }
      else if ((audioUri != null) && (audioUri.length() > 0))
      {
        desc = audioItem.uri;
      }
    }
    return getString(R.string.listening_to, new Object[]{desc});
  }

  /**
   * Routes clicks from the control buttons and the two mode indicators.
   */
  @Override
  public void onClick(View view) {
    if (view != null)
    {
      int id = view.getId();
      if (id == R.id.play)
      {
        // Play hands the activity's playlist to the service and starts its current index, or 0
        // when there is no playlist.
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.pendingSeek = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
          intent.putExtra("com.ralbeno.ost.drakulacantik.extra.TRACK_INDEX", currentTrack);
          intent.putExtra("com.ralbeno.ost.drakulacantik.extra.PLAYER_TYPE", 0);
          startService(intent);
          
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.prev)
      {
        // When the service holds this playlist, previous and next go to the service; otherwise
        // only the activity's current index moves and rows are redrawn, without starting playback.
        if (isPlayingThisPlaylist())
        {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null)
        {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next)
      {
        if (isPlayingThisPlaylist())
        {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null)
        {
          playlist.next(Playlist.MoveSource.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, with a toast for the new
        // state.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        {
          applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
            getString(R.string.audio_shuffle_is_on));
        }
        else
        {
          applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
            getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat)
      {
        // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
        // each step.
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode)
        {
          case OFF: 
            applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
              getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK: 
            applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
              getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS: 
            applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }
  
  /**
   * Without a menu item yet, progressWhenReady records the request so onCreateOptionsMenu can start
   * the spinner later. Once the spinner is started or stopped, the flag is false again.
   */
  private void startRefreshSpinner() {
    if (refreshMenuItem != null)
    {
      // Expanding the refresh item's action view shows the spinner.
      refreshMenuItem.expandActionView();
      progressWhenReady = false;
    }
    else
    {
      progressWhenReady = true;
    }
  }
  
  private void stopRefreshSpinner() {
    if (refreshMenuItem != null)
    {
      refreshMenuItem.collapseActionView();
    }
    progressWhenReady = false;
  }
  
  /**
   * Finds the seek bar again and draws the playback area from the service. When the service holds
   * this playlist, the bar is enabled, sized to the duration and positioned, the title is filled
   * if none is shown, and the progress chain starts while playing; otherwise everything is reset
   * to the no-track state and rows are redrawn.
   */
  private void updatePlaybackUi() {
    seekBar = findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      if ((audioService != null) && (isPlayingThisPlaylist()))
      {
        seekBar.setEnabled(true);
        if (audioService.isTrackLoaded())
        {
          seekBar.setMax(audioService.getDuration());
          // The now-playing text replaces the title only when nothing or the no_track text is
          // shown, so a message set by the ERROR broadcast stays.
          if ((trackTitleView == null) || (statusText == null)
            || (statusText.equals(getString(R.string.no_track))))
          {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int seekPosition = audioService.getCurrentPosition();
          // -1 from the service is shown as 0:00.
          if (seekPosition != -1)
          {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormat.format(seekPosition));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int duration = audioService.getDuration();
          if (duration != -1)
          {
            setTotalTimeText(TimeFormat.format(duration));
          }
          else
          {
            setTotalTimeText("0:00");
          }
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }
        // A new listener is attached on each call. Only user drags seek, and only while the
        // service still holds this playlist; the current time text follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {}
          
          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {}
          
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            if ((fromUser) && (audioService != null))
            {
              if (isPlayingThisPlaylist())
              {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormat.format(progress));
            }
          }
        });
        // The buttons follow the playing flag, so pause shows while playing.
        setPlayButtonsVisible(audioService.isPlaying());
      }
      else
      {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        
        setPlayButtonsVisible(false);
        
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
  
  /**
   * The playlist travels through setCurrentPlaylist, not the intent, so it must be set before
   * startService.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.ralbeno.ost.drakulacantik.Audio370200.PlaylistManager.action.SAVE", null, this,
      Audio370200_PlaylistManager.class);
    intent.putExtra("com.ralbeno.ost.drakulacantik.PlaylistManager.extra.FILENAME", "Audio370200_playlist.json");
    Audio370200_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /* Hands the given playlist to the service, keeping its current track where possible */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if ((audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.beginSync();
        // Both callers set the playlist field to newPlaylist first, so this compares the service's
        // playlist with the new one. When they differ but are the same playlist, the service's
        // current index is kept if it still points at the playing item, else the item is searched
        // by identity and then by uri. Example: indexOf finds the playing item at 5, so the new
        // playlist's current index becomes 5; when neither search finds it, the new list keeps its
        // own index.
        if (!servicePlaylist.matches(playlist))
        {
          if (!servicePlaylist.isSamePlaylist(newPlaylist))
          {
            // A different playlist in the service is left untouched and nothing is handed over.
            return;
          }
          int currentTrack = servicePlaylist.getCurrentIndex();
          if ((currentTrack == -1) || (!AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())))
          {
            AudioItem serviceTrack = audioService.getCurrentItem();
            if (serviceTrack != null)
            {
              currentTrack = newPlaylist.indexOf(serviceTrack);
              if (currentTrack == -1)
              {
                currentTrack = newPlaylist.indexOfUri(serviceTrack.uri);
              }
            }
            else
            {
              currentTrack = -1;
            }
          }
          if (newPlaylist.isValidIndex(currentTrack))
          {
            newPlaylist.setCurrentIndex(currentTrack);
          }
        }
        // The new playlist takes the service's player state before the service receives it.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.pendingSeek = 0;
    }
  }

  private void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Shows pause and hides play only when the playing look is asked for and the service holds this
   * playlist; otherwise play is shown, so exactly one of the two is visible when both exist.
   */
  private void setPlayButtonsVisible(boolean visible) {
    boolean isPlaying = visible;
    if ((visible) && (isPlayingThisPlaylist()))
    {
      isPlaying = true;
    }
    else
    {
      isPlaying = false;
    }
    if (playButton == null)
    {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (isPlaying)
      {
        playButton.setVisibility(View.GONE);
      }
      else
      {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null)
    {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (isPlaying)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * An active shuffle is tinted with the normal colour and sequential with the accent; the SHUFFLE
   * case keeps the current drawable.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null)
    {
      switch (mode)
      {
        case SEQUENTIAL:
            shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE: 
          shuffleIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
          break;
        default: 
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }
  
  /**
   * ONE_TRACK uses its own repeat-one icon; ONE_TRACK and ALL_TRACKS are tinted with the normal
   * colour and OFF with the accent.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView imageView = findViewById(R.id.indicator_repeat);
    if (imageView != null)
    {
        switch (mode)
      {
        case OFF: 
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK: 
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS: 
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            imageView.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
          
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
          break;
        default: 
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }
  
  /**
   * Creates the Toast on first use and reuses the same object for every later status.
   */
  private void showStatusToast(String statusText) {
    if ((statusText != null) && (statusText.length() > 0))
    {
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(statusText);
        toast.show();
      }
    }
  }
  
  /**
   * Looks the view up once and caches it in a field.
   */
  private void setTotalTimeText(String text) {
    if (totalTimeView == null)
    {
      totalTimeView = findViewById(R.id.time_total);
    }
    if (totalTimeView != null)
    {
      totalTimeView.setText(text);
    }
  }
  
  private void setCurrentTimeText(String text) {
    if (currentTimeView == null)
    {
      currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null)
    {
      currentTimeView.setText(text);
    }
  }
  
  /**
   * The text is recorded even when no title view exists, so it can still be saved and compared.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    if (trackTitleView == null)
    {
      trackTitleView = findViewById(R.id.track_title);
    }
    if (trackTitleView != null)
    {
      trackTitleView.setText(text);
    }
  }
  
  /**
   * Needs the time view to be known; it stops the blinking and leaves the time visible.
   */
  private void stopBlink() {
    if ((blinkAnimator != null) && (currentTimeView != null))
    {
      blinkAnimator.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }
  
  /**
   * Handles playback broadcasts only while the service holds this playlist, so events for another
   * playlist leave this screen untouched.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    public AudioServiceReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist())
      {
        return;
      }
      if ("com.ralbeno.ost.drakulacantik.broadcast.STATE_CHANGED".equals(action))
      {
        // The STATE extra must name an AudioService.State constant; valueOf throws on any other
        // value, including null.
        String state = intent.getStringExtra("com.ralbeno.ost.drakulacantik.extra.STATE");
        switch (AudioService.State.valueOf(state))
        {
          case Playing: 
            // Playing redraws through updatePlaybackUi, which also starts the progress chain.
            updatePlaybackUi();
            
            setPlayButtonsVisible(true);
            
            stopBlink();
            break;
          // Paused shows the play button and starts the blinking time.
          case Paused: 
            setPlayButtonsVisible(false);
            if (blinkAnimator != null)
            {
              blinkAnimator.start();
            }
            break;
          case Stopped: 
            if (seekBar == null)
            {
              seekBar = findViewById(R.id.seekbar);
            }
            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            
            setPlayButtonsVisible(false);
            
            stopBlink();
            // A stop blanks a track title but keeps the no_track text.
            if ((statusText != null)
              && (!statusText.equals(getString(R.string.no_track))))
            {
              setTrackTitle("");
            }
            break;
          case Preparing: 
            // Preparing already shows the pause button and the coming track's text, with the
            // position reset.
            if (audioService != null)
            {
              setTrackTitle(audioService.getNowPlayingText());
            }
            setPlayButtonsVisible(true);
            
            stopBlink();
            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          default:
            break;
          }
        // Every state change redraws the rows, so the playing track's row follows the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.ralbeno.ost.drakulacantik.broadcast.POSITION_CHANGED".equals(action))
      {
        // Position updates need the seek bar found by updatePlaybackUi; a missing extra counts as
        // 0.
        if (seekBar != null)
        {
          int position = intent.getIntExtra("com.ralbeno.ost.drakulacantik.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormat.format(position));
        }
      }
      else if ("com.ralbeno.ost.drakulacantik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String status = intent.getStringExtra("com.ralbeno.ost.drakulacantik.extra.NOW_PLAYING_TEXT");
        // An empty text shows no_track. Example: while the service is stopped and the title shows
        // a track name, a new non-empty text is shown as "" instead.
        if ((status == null) || (status.length() == 0))
        {
          status = getString(R.string.no_track);
        }
        else if ((audioService != null)
          && (audioService.getState() == AudioService.State.Stopped) && (statusText != null)
          && (!statusText.equals(getString(R.string.no_track))))
        {
          status = "";
        }
        setTrackTitle(status);
      }
      else if ("com.ralbeno.ost.drakulacantik.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.ralbeno.ost.drakulacantik.broadcast.ERROR".equals(action))
      {
        String errorMessage = intent.getStringExtra("com.ralbeno.ost.drakulacantik.extra.ERROR_MESSAGE");
        if (errorMessage != null)
        {
          setTrackTitle(errorMessage);
        }
      }
    }
  }
  
  /**
   * Takes the manager's replies: a loaded or expanded playlist becomes the activity's playlist, a
   * failed load starts an expansion, and an expansion error stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    public PlaylistManagerReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.ralbeno.ost.drakulacantik.Audio370200.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Decided before the playlist is swapped: true when the service is connected and either
        // has no playlist or holds this same one.
        boolean replacingPlaylist = true;
        if ((audioService == null)
          || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist))))
        {
          replacingPlaylist = false;
        }
        // The stored shuffle and repeat modes override whatever the loaded playlist carried.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        
        Playlist newPlaylist = Audio370200_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          playlist = newPlaylist;
          
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIndicators();
          
          // The loaded playlist is written back to the json file.
          savePlaylist();
          // audioService is non-null here, since replacingPlaylist is false without it.
          if (replacingPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.pendingSeek = 0;
          }
          updatePlaybackUi();
          if ((audioService != null) && (isPlayingThisPlaylist())
            && (audioService.getState() == AudioService.State.Paused))
          {
            if (blinkAnimator != null)
            {
              blinkAnimator.start();
            }
          }
        }
      }
      else if ("com.ralbeno.ost.drakulacantik.Audio370200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No stored playlist could be loaded, so it is built again through an expansion.
        requestPlaylistExpand();
      }
      else if ("com.ralbeno.ost.drakulacantik.Audio370200.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean replacingPlaylist = true;
        if ((audioService == null)
          || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist))))
        {
          replacingPlaylist = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        
        Playlist expandedPlaylist = Audio370200_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          playlist = expandedPlaylist;
          
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIndicators();
          if (replacingPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.pendingSeek = 0;
          }
        }
        // The spinner stops even when the manager returned no playlist.
        stopRefreshSpinner();
      }
      else if ("com.ralbeno.ost.drakulacantik.Audio370200.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.ralbeno.ost.drakulacantik.Audio370200.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusString = intent.getStringExtra("com.ralbeno.ost.drakulacantik.PlaylistManager.extra.STATUS");
        if (statusString != null)
        {
          // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING changes the
          // screen, by stopping the spinner.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status)
          {
            case ERROR_LOADING: 
              break;
            case ERROR_EXPANDING: 
              stopRefreshSpinner();
              break;
            case ERROR_SAVING: 
              break;
            default:
              break;
          }
        }
      }
    }
  }
  
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    public SetRingtoneReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.ralbeno.ost.drakulacantik.SetRingtoneService.RINGTONE_SET".equals(action)) {}
      if ("com.ralbeno.ost.drakulacantik.SetRingtoneService.ERROR".equals(action)) {}
    }
  }
  
  /**
   * On a background thread, reconciles each track's cache entry with the files on disk and with
   * what the service is playing, and redraws the rows when any entry changed. It reads the
   * activity's fields directly through activity.
   */
  final class PlaylistCacheTask extends AsyncTask {
    /**
     * Set by cacheServiceConnection before execute.
     */
    Audio370200 activity;
    
    PlaylistCacheTask() {}
    
    @Override
    protected final Object doInBackground(Object[] params) {
      boolean isPlayingThisPlaylist;
      boolean dataChanged = false;
      if ((activity.playlist != null) && (activity.audioCacheService != null))
      {
        // Both network flags are read once per run.
        boolean onWifi = NetworkUtils.isOnWifi();
        boolean onMobileData = NetworkUtils.isOnMobileData();
        if (activity.audioService != null)
        {
          // Playing statuses are set only for the service's current track while it plays this
          // playlist.
          if (activity.playlist.isSamePlaylist(activity.audioService.getPlaylist()))
          {
            isPlayingThisPlaylist = true;
          }
          else
          {
            isPlayingThisPlaylist = false;
          }
          AudioItem playingItem;
          if (isPlayingThisPlaylist)
          {
            playingItem = activity.audioService.getCurrentItem();
          }
          else
          {
            // With another playlist in the service, AudioItem.empty() is compared with each track,
            // and the status updates for a playing track stay off because isPlayingThisPlaylist is
            // false.
            playingItem = AudioItem.empty();
          }
          int trackCount = activity.playlist.size();
          // The cancel flag is checked before each track, so the cancel from onStop ends the loop
          // early.
          for (int index = 0; (index < trackCount) && (!isCancelled()); index++)
          {
            AudioItem audioItem = activity.playlist.getItem(index);
            if (audioItem != null)
            {
              String fromUri = audioItem.uri;
              boolean isPlayingThisTrack = audioItem.isSameTrack(playingItem);
              if (activity.audioCacheService.isTracked(fromUri))
              {
                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                if (cacheItem.downloaded)
                {
                  boolean fileAvailable = false;
                  // A file counts as present only on Wi-Fi with a non-empty cached file name and
                  // an existing file at getPath; otherwise an entry marked downloaded is marked
                  // not downloaded.
                  if ((onWifi) && (activity.audioCacheService != null) && (cacheItem.fileName != null)
                    && (cacheItem.fileName.length() > 0)
                    && (new File(activity.audioCacheService.getPath(
                    fromUri))
                    .exists()))
                  {
                    fileAvailable = true;
                  }
                  if (!fileAvailable)
                  {
                    activity.audioCacheService.setDownloaded(fromUri, false);
                    dataChanged = true;
                  }
                }
                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                {
                  // An entry with status DOWNLOADED but no downloaded flag is marked downloaded
                  // when its file is present, or reset to NONE.
                  boolean fileAvailable = false;
                  if ((onWifi) && (activity.audioCacheService != null) && (cacheItem.fileName != null)
                    && (cacheItem.fileName.length() > 0)
                    && (new File(activity.audioCacheService.getPath(
                    fromUri))
                    .exists()))
                  {
                    fileAvailable = true;
                  }
                  if (fileAvailable)
                  {
                    activity.audioCacheService.setDownloaded(fromUri, true);
                  }
                  else
                  {
                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                  }
                  dataChanged = true;
                }
                // On mobile data, queued tracks that are downloadable and not live are enqueued
                // again.
                if ((onMobileData) && (cacheItem.status == CacheItem.CacheStatus.QUEUED))
                {
                  if ((audioItem.isDownloadable()) && (!audioItem.trackType.isStream()))
                  {
                    activity.audioCacheService.enqueueDownload(audioItem.uri);
                  }
                }
                else if (((cacheItem.status == CacheItem.CacheStatus.PLAYING)
                  || (cacheItem.status == CacheItem.CacheStatus.STREAMING))
                  && ((!isPlayingThisPlaylist) || (!isPlayingThisTrack)))
                {
                  // A PLAYING or STREAMING status on a track that is not the service's current one
                  // from this playlist becomes STOPPED.
                  activity.audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
                  dataChanged = true;
                }
              }
              // The service's current track gets STREAMING or PLAYING while playing, or PAUSED
              // while paused; any other state leaves it as set above.
              if ((isPlayingThisPlaylist) && (isPlayingThisTrack))
              {
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    activity.audioCacheService.setStatus(fromUri,
                      CacheItem.CacheStatus.STREAMING);
                    dataChanged = true;
                  }
                  else
                  {
                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.PLAYING);
                    dataChanged = true;
                  }
                }
                else if (activity.audioService.isPaused())
                {
                  activity.audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.PAUSED);
                  dataChanged = true;
                }
              }
            }
          }
        }
        else
        {
          // Without the service only the file checks run.
          int trackCount = activity.playlist.size();
          for (int index = 0; (index < trackCount) && (!isCancelled()); index++)
          {
            AudioItem audioItem = activity.playlist.getItem(index);
            if (audioItem != null)
            {
              String fromUri = audioItem.uri;
              if (activity.audioCacheService.isTracked(fromUri))
              {
                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                if (cacheItem.downloaded)
                {
                  boolean fileAvailable = false;
                  if ((onWifi) && (activity.audioCacheService != null) && (cacheItem.fileName != null)
                    && (cacheItem.fileName.length() > 0)
                    && (new File(activity.audioCacheService.getPath(
                    fromUri))
                    .exists()))
                  {
                    fileAvailable = true;
                  }
                  if (!fileAvailable)
                  {
                    activity.audioCacheService.setDownloaded(fromUri, false);
                    dataChanged = true;
                  }
                }
                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                {
                  boolean fileAvailable = false;
                  if ((onWifi) && (activity.audioCacheService != null) && (cacheItem.fileName != null)
                    && (cacheItem.fileName.length() > 0)
                    && (new File(activity.audioCacheService.getPath(
                    fromUri))
                    .exists()))
                  {
                    fileAvailable = true;
                  }
                  if (fileAvailable)
                  {
                    activity.audioCacheService.setDownloaded(fromUri, true);
                  }
                  else
                  {
                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                  }
                  dataChanged = true;
                }
              }
            }
          }
        }
      }
      // The Boolean tells onPostExecute whether the rows need redrawing.
      return new Boolean(dataChanged);
    }
    
    @Override
    protected final void onPostExecute(Object result) {
      // Runs on the main thread; rows are redrawn only when the task was not cancelled, something
      // changed and the list exists.
      boolean dataChanged = ((Boolean)result).booleanValue();
      if ((!isCancelled()) && (dataChanged) && (activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }
    
    @Override
    protected final void onCancelled() {}
  }
}
