/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, stream,
 * download, delete and share it. onStart fetches the playlist from Podcast30032_PlaylistManager,
 * loads the selected track into the views, binds AudioService and AudioCacheService, and registers
 * three broadcast receivers. onStop saves the cache file, unbinds both services, unregisters the
 * receivers and drops cached view references. Playback commands reach AudioService as intents or
 * direct calls, while the cache service stores each episode's download state and last seek
 * position keyed by its uri. Broadcasts from the audio service, the cache service and the file
 * downloader are matched against the current track's uri or index and keep the seek bar, status
 * line, play/pause buttons and menus in step.
 */
package com.mivorio.dev245803.app720197;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast30032_Episode extends MivorioActivity {    
    
    @Override
    protected String getActivityTitleForAnalytics() {
    	return getString(com.mivorio.dev245803.app720197.R.string.Podcast30032_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
    	return "Podcast Episode";
    }
    
    /**
     * Static, so it is shared by every instance; it gates the download entries both in the context
     * menu and in onPrepareOptionsMenu.
     */
    private static boolean downloadEnabled = true;
    /**
     * One checker shared by all instances; isParentReachable asks it whether a parent screen can
     * be reached, passing "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    
    /**
     * Stays -1 until onCreate looks it up through ActivityIds; loadTrack later passes it to
     * ActivityIds.getActivityTitle.
     */
    int analyticsId = -1;
    
    /**
     * While false, onCreateOptionsMenu removes the share item, so the share case in
     * onOptionsItemSelected is reached only when this is true.
     */
    private boolean shareEnabled = false;
    
    /**
     * Index into playlist of the episode on screen, with -1 meaning none is loaded. Only loadTrack
     * changes it, and only after the playlist returns an item for the new index. Every helper
     * finds the current item as playlist.getItem(trackIndex), and onSaveInstanceState stores it
     * under "Track".
     */
    private int trackIndex = -1;
    /**
     * onStart replaces this with the user's default from PodcastPreferences. playEpisode reads it
     * only for remote items that are not downloaded yet: STREAM plays straight away, and any other
     * mode starts a download that plays when it completes.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * May be swapped for the audio service's own playlist instance in onServiceConnected. After
     * the swap, getCurrentIndex and the playback state are read from the object the service
     * updates.
     */
    private Playlist playlist;
    
    /**
     * Each receiver field is non-null exactly while it is registered: onStart creates and
     * registers it, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    
    /**
     * Filled in onCreateOptionsMenu and null until the menu exists, which is why every use checks
     * for null first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    
    /**
     * Flipped on each blink run, so it decides whether the next run shows or hides the current
     * time text.
     */
    private boolean blinkVisible;   
    
    private ProgressBar downloadProgressBar;
    
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    
    /**
     * Default tint for the controls and texts. applyToolbarColor overwrites it with the toolbar
     * text color or the theme color.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Last vibrant swatch applied to the control and header backgrounds; stays 0 until
     * onToolbarSwatchReady receives a color other than white.
     */
    private int swatchColor;
    
    /**
     * Posts the delayed status restore after a downloaded file is deleted.
     */
    private final Handler uiHandler = new Handler();
    
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    
    /**
     * Plays with the user's default mode, so a tap on a remote episode that is not cached either
     * streams it or downloads and then plays it.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playEpisode(playbackMode);
        	getActivityTitleForAnalytics();
        }
    }
    
    /**
     * Routes through pausePlayback, which does nothing unless the service is on this track.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }
    
    /**
     * Looks the view up lazily because onStop sets seekBar to null. Callers must still check the
     * result for null, since the layout may lack the view.
     */
    private SeekBar getSeekBar() {
    	if (seekBar == null) {
    		seekBar = findViewById(R.id.seekbar);
    	}
    	return seekBar;
    }
    
    /**
     * Asks the cache service for the state of path and returns fallback when the service is
     * unbound or reports NONE. For example, with the cache service not yet bound the lookup yields
     * NONE, so a PLAYING fallback is returned and shown unchanged.
     */
    private CacheItem.CacheState resolveCacheState(String path, CacheItem.CacheState fallback) {
	    CacheItem.CacheState st = (audioCacheService != null) ? audioCacheService.getType(path) : CacheItem.CacheState.NONE;
    	return (st == CacheItem.CacheState.NONE) ? fallback : st;
    }
    
    /**
     * Color.WHITE selects the theme path: the toolbar_theme attribute is resolved to a color, and
     * if that attribute id is 0 accentColor keeps its previous value, initially 0xdfffffff. Any
     * other color is used as is. The result tints the play and pause icons with SRC_IN, which
     * recolors their opaque pixels, and colors five text views; views missing from the layout are
     * skipped.
     */
    private void applyToolbarColor(int color) {
        // -1 means no color was given, so take it from the toolbar theme
        if (color == Color.WHITE) {
        	int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        	if (resId != 0) {
        		accentColor = ThemeUtils.resolveColor(ThemeUtils.resolveThemeValue(this, resId));
        	}
        } else {
        	accentColor = color;
        }
    	
        ImageView img = findViewById(R.id.play);
    	if (img != null) {
    		img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    	}
    	
        img = findViewById(R.id.pause);
    	if (img != null) {
    		img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    	}
    	
        TextView text = findViewById(R.id.time_current);
    	if (text != null) {
    		text.setTextColor(accentColor);
    	}
    	
        text = findViewById(R.id.status_text);
    	if (text != null) {
    		text.setTextColor(accentColor);
    	}
    	
        text = findViewById(R.id.time_total);
    	if (text != null) {
    		text.setTextColor(accentColor);
    	}
    	
        text = findViewById(R.id.track_text);
    	if (text != null) {
    		text.setTextColor(accentColor);
    	}
    	
        text = findViewById(R.id.date_text);
    	if (text != null) {
    		text.setTextColor(accentColor);
    	}    	
    }
   
    /**
     * The bound flags are true only between onServiceConnected and an unbind or disconnect. The
     * requested flags stop onStart and startAndBindAudio from calling bindService again while a
     * bind is still pending. onStop clears both pairs.
     */
    private boolean audioBound, cacheBound;
    private boolean audioBindRequested, cacheBindRequested;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    
    /**
     * Starts the service before binding so it keeps running after this activity unbinds. If it is
     * already bound, onServiceConnected will not fire again, so the views are synced straight away
     * instead.
     */
    private void startAndBindAudio(Intent audioServiceIntent) {
	    startService(audioServiceIntent);
	    
	    if (!audioBound) {
	    	audioBindRequested = true;
	    	bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
	    } else {
	    	syncWithService();
	    }    	
    }
    
    /**
     * Skips an id the menu already holds, so building the same menu twice never lists an entry
     * twice.
     */
    private static void addContextMenuItem(ContextMenu menu, int id, int textResId) {
    	if (menu.findItem(id) == null) {
		    menu.add(Menu.NONE, id, Menu.NONE, textResId);
    	}
    }
    
    /**
     * Reconciles this screen's playlist with the service's when the bind completes. An empty
     * service takes ours. An equal one replaces our instance so both read the same object. A
     * different one is replaced only while the service is not preparing, playing or paused, so
     * starting this screen never cuts off audio that is running. With no playlist here yet, the
     * service's playlist is adopted when it was created by this class.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
	    public final void onServiceConnected(ComponentName name, IBinder service) {
		    // The binder only holds a reference to the service, and get() can return null, which
		    // is why the result is checked before anything else.
		    audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
		    
		    if (audioService != null) {
		    	audioBound = true;
		    	
		    	syncWithService();
	
			    if (playlist != null) {
			    	Playlist servicePlaylist = audioService.getPlaylist();
			    	
				    // A missing or empty service playlist counts as idle: ours is handed over with
				    // player type 2, the value this activity puts in every PLAYER_TYPE extra and
				    // checks in broadcasts.
				    if (servicePlaylist == null || servicePlaylist.size() == 0) { 
			            audioService.setPlaylist(playlist);
			            audioService.playerType = 2;
			    	} else if (playlist.isSameAs(servicePlaylist)) {			    	
			    		playlist = servicePlaylist;
			    	} else {
				    	// Replace the service's playlist only if it is not preparing, playing or paused
				    	if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
				    		servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
				    		servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
				    		audioService.setPlaylist(playlist);
					    	audioService.playerType = 2;
				    	}
			    	}		   
			    	
			    	// The Go to Current Track item depends on the service's playlist, so the
			    	// options menu is rebuilt once the reconciliation is done.
			    	supportInvalidateOptionsMenu();
			    	
				    // When the service is paused on this very item, blinking stops so the paused
				    // time stays visible.
				    if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
					    if (audioService.playbackState == AudioService.PlaybackState.Paused) {
						    AudioItem audioItem = playlist.getCurrentItem();
						    if (audioItem != null) {
							    if (audioItem.isSameAs(audioService.getCurrentItem())) {
								    stopBlinking();
							    }
						    }
					    }
				    }
			    } else {
			    	// No playlist here yet, for example when the screen was started without one:
			    	// the service's playlist is adopted only if it came from player type 2 and its
			    	// recorded activity class matches this class, either exactly or by containing
			    	// its fragment, and its current track is then loaded.
			    	Playlist servicePlaylist = audioService.getPlaylist();

			    	if (servicePlaylist != null && servicePlaylist.size() > 0) {
				    	if (audioService.getPlayerType() == 2) {
					    	String className = Podcast30032_Episode.this.getClass().getName();
					    	if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.classNameFragment)) {
					    		playlist = servicePlaylist;
					    		loadTrack(playlist.getCurrentIndex());
					    	}
				    	}
			    	}
			    }
		    }
	    }

	    public final void onServiceDisconnected(ComponentName name) {
	    	audioBound = false;
	    	audioService = null;
	    }	    
    };
    
    /**
     * Once the cache service is up, it loads this screen's cache file and refreshes the status
     * line, stored position and download items for the current track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
	    public final void onServiceConnected(ComponentName name, IBinder service) {
	    	audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
	    	
	    	cacheBound = true;
		    if (audioCacheService != null) {
		    	// Uses the same file name that onStop saves through saveCache, so positions and
		    	// download states survive between visits.
		    	audioCacheService.play("Podcast30032_cache.dat");

			    if (playlist != null) {
				    AudioItem audioItem = playlist.getItem(trackIndex);
				    if (audioItem != null) {
						updateCacheStatus(audioItem.uri);

					    if (audioService != null) {
						    // When the audio service is already on this track, syncWithService
						    // shows its live position, so the stored position is applied only in
						    // the other case, so that it does not overwrite the live one.
						    boolean playlistActive = playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
						    if (!playlistActive) {
							    applyCachedProgress(audioItem.uri);
						    }
					    } else {
						    applyCachedProgress(audioItem.uri);
					    }
				    }

				    updateDownloadMenuItems();
			    }
		    }
	    }

	    public final void onServiceDisconnected(ComponentName name) {
	    	cacheBound = false;
	    	audioCacheService = null;
	    }	    
    };

    @Override
    protected boolean isDetailActivity() {
        return true;
    }
    
    @Override
    protected boolean isParentReachable() {
    	return parentChecker.isParentReachable(this, "material");
    }
    
    @Override
    public String[] getParentClassNamesArray() {
    	return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    // Toggles the visibility of the current time text
    private Blinker blinkTask = new Blinker(new Runnable() {
        // Each run shows or hides the current time according to blinkVisible and then flips the
        // flag, so successive runs alternate. It does nothing while the text view has not been
        // looked up.
        public void run() {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    /**
     * Refreshes the seek bar and the elapsed time from the service once a second, but only while
     * the service's playlist and track index match this screen. A seek bar set to null in onStop
     * ends the chain at its next run.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run () {
        	if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
		    	boolean playlistActive = playlist != null && playlist.isSameAs(audioService.getPlaylist());
	    		boolean trackIsActive = playlistActive && audioService.currentTrackIndex == trackIndex;
	    		if (trackIsActive) {		
			    	int pos = audioService.getPosition();
			    	
					// A position of 0 or less is shown as 0:00 rather than formatted.
					if (pos > 0) {
				    	seekBar.setProgress(pos);
				    	setCurrentTimeText(FormatUtils.formatMillis(pos));
					} else {
				    	seekBar.setProgress(0);
				    	setCurrentTimeText("0:00");
					}
	        	}
				
				// Reposts only while audio is playing, so a pause ends the loop; syncWithService
				// starts it again on the next Playing state.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
        	}
        }
    };    
    
    private void stopBlinking() {
    	if (blinkTask != null) {
    		blinkTask.stop();
    	}
    }

    /**
     * Needs the current time view to exist. The text is made visible after the blinker starts, so
     * each blinking phase begins with the time showing.
     */
    private void startBlinking() {
    	if (blinkTask != null && currentTimeText != null) {
	    	blinkTask.start();
	    	currentTimeText.setVisibility(View.VISIBLE);
    	}
    }	      

    /**
     * Wires the play, pause and button area to their click listeners and to the shared context
     * menu, and looks up the analytics id. It loads the banner ad, points the volume keys at the
     * music stream and applies the theme-derived accent color. The playlist itself is fetched
     * later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	
        setToolbarTitle(R.string.Podcast30032_activity_title);
        
	    playButton = findViewById(R.id.play);
	    if (playButton != null) {
	    	playButton.setOnClickListener(playClickListener);
	    	registerForContextMenu(playButton);
	    }
	    pauseButton = findViewById(R.id.pause);
	    if (pauseButton != null) {
	    	pauseButton.setOnClickListener(pauseClickListener);
	    	registerForContextMenu(pauseButton);
	    }
	    buttonsView = findViewById(R.id.buttons);
	    if (buttonsView != null) {
	    	registerForContextMenu(buttonsView);
	    }
	    
        // The lookup runs only while the id is still -1, so a retained value is not requested
        // again.
        if (analyticsId == -1) {
        	analyticsId = ActivityIds.getActivityId(this, "com.mivorio.dev245803.app720197.Podcast30032");
        }

		// getInt returns 0 when "Track" is missing. Whatever index is restored here is loaded by
		// onStart, because onStart prefers a trackIndex other than -1 over the intent extra.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}	
        
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
				int extraTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            	playlist = Podcast30032_PlaylistManager.getCurrentPlaylist();
       	        loadTrack(extraTrackIndex);
	        }
        }
               
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);        
        
        // The hardware volume keys adjust the music stream even while nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Passing Color.WHITE makes applyToolbarColor take the color from the toolbar theme until
        // a swatch arrives.
        applyToolbarColor(Color.WHITE);
    }
    
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}    
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}	
	
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	
	/**
	 * A vibrant color other than white paints the control bar and the episode header. The text
	 * color is always passed on, so a white text color sends applyToolbarColor back to the theme
	 * color.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int textColor) {		
		if (vibrantColor != Color.WHITE) {			
			swatchColor = vibrantColor;
			
			LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(swatchColor);
			}
			
			LinearLayout episodeHeaderLayout = findViewById(R.id.episode_header);
			if (episodeHeaderLayout != null) {
				episodeHeaderLayout.setBackgroundColor(swatchColor); 
			}
		}
		
		applyToolbarColor(textColor);
	}
    
    /**
     * Entries are added only when the cache service is bound and a playlist exists; otherwise the
     * menu has just its header. Ids 11 to 19 are the cases handled in onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu != null) {
        	menu.setHeaderTitle(R.string.audio_context_menu_title);
        	
        	if (audioCacheService != null && playlist != null) {
	        	AudioItem audioItem = playlist.getItem(trackIndex);
	        	// This branch covers remote episodes not yet downloaded: download choices, cancel,
	        	// stream, pause and stop. The else branch covers local, asset and downloaded
	        	// items, which only need play, pause and stop.
	        	if (audioItem != null && audioItem.isRemote() && !audioCacheService.isDownloaded(getCurrentFileUrl())) {
	        		if (downloadEnabled && isDownloadable(getCurrentFileUrl())) {
					    addContextMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					    addContextMenuItem(menu, 12, R.string.audio_context_menu_download);
	        		}
					if (isQueued(getCurrentFileUrl())) {
					    addContextMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}
					
					// Stream is offered only when the file is not already streaming, downloading,
					// downloaded, playing or paused in the cache. A QUEUED file can therefore
					// still be streamed.
					CacheItem.CacheState streamState = audioCacheService.getType(getCurrentFileUrl());
					boolean showStream = streamState != CacheItem.CacheState.STREAMING &&
							streamState != CacheItem.CacheState.DOWNLOADING &&
							streamState != CacheItem.CacheState.DOWNLOADED &&
							streamState != CacheItem.CacheState.PLAYING &&
							streamState != CacheItem.CacheState.PAUSED;
					if (showStream) {
					    addContextMenuItem(menu, 14, R.string.audio_context_menu_stream);
					}
					
					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					    addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
	        	} else {
	        		if (audioService != null) {
	        			if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
					        addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
	        			}
					    
	        			if (isCurrentTrackPlaying() && audioService.isPlaying()) {
	        				addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
	        			}
					    
	        			if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					        addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
	        			}
	        		} else {
	        			// Here audioService is null, so isCurrentTrackPlaying returns false and
	        			// the negation short-circuits before isPlaying is called; Play is always
	        			// offered.
	        			if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
					        addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
	        			}
	        		}
	        	}
	        	
	    		// Rewind appears only once the seek bar has moved past 0.
	    		if (seekBar != null && seekBar.getProgress() > 0) {
				    addContextMenuItem(menu, 18, R.string.audio_context_menu_rewind);
	    		}
	    		
	    		if (audioCacheService.isDownloaded(getCurrentFileUrl())) {
				    addContextMenuItem(menu, 19, R.string.audio_context_menu_delete);
	    		}
        	}
        	
        }
    }	    

    /**
     * Handles the context menu ids added in onCreateContextMenu. Download, download-and-play and
     * delete fall back to a service intent when the cache service is unbound. Cancel needs a bound
     * cache service, and stop and rewind need this playlist to be active in the audio service.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        	case 11:
        		// Download and Play
        		if (audioCacheService != null) {
        			// The third argument matches the AUTOPLAY extra sent in the unbound case, so
        			// the DOWNLOADED broadcast later starts playback.
        			audioCacheService.download(getCurrentFileUrl(), false, true);
    			} else {			
        			// Starting the cache service with a DOWNLOAD action hands the uri and the
        			// autoplay flag over without waiting for the bind.
        			Intent intent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	    	        intent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", getCurrentFileUrl());
	    	        intent.putExtra("com.mivorio.dev245803.app720197.extra.AUTOPLAY", true);		    	        
				    startService(intent);
    			}
	    		
            	getActivityTitleForAnalytics();
        		return true;
        		
        	case 12:
        		// Download Only
        		if (audioCacheService != null) {
        			audioCacheService.download(getCurrentFileUrl(), false, false);
    			} else {			
        			Intent intent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	    	        intent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", getCurrentFileUrl());
	    	        intent.putExtra("com.mivorio.dev245803.app720197.extra.AUTOPLAY", false);		    	        
				    startService(intent);
    			}
	    		
        		return true;	    		
        		
        	case 13:
        		// Cancel download
        		if (audioCacheService != null) {
        			// With the cache service unbound there is no intent fallback, so the request
        			// is dropped.
        			audioCacheService.cancelDownload(getCurrentFileUrl());
        		}
        		
        		return true;
        		
        	case 14:
        		// Play streaming
        		playEpisode(PlaybackMode.STREAM);
            	getActivityTitleForAnalytics();
        		return true;
        		
        	case 15:
        		// Play with default mode
        		playEpisode(playbackMode);
            	getActivityTitleForAnalytics();
        		return true;
	
        	case 16:
        		// Pause
        		if (isCurrentTrackPlaying()) {
        			pausePlayback();
        		}
	    		
        		return true;
        		
        	case 17:
        		// Stop
        		if (isPlaylistActive()) {
    		    	// STOP is sent only when the service plays this playlist, so another screen's
    		    	// audio is left alone.
    		    	Intent intent = new Intent("com.mivorio.dev245803.app720197.audio.action.STOP", null, getApplicationContext(), AudioService.class);
    		    	startService(intent);
        		}
	    		
        		return true;
        		
        	case 18:
        		// Rewind
        		if (isPlaylistActive()) {
            		// Seeks the service to 0 and clears the stored position of the playlist's
            		// current item, which is the one the service is on. The seek bar is reset only
            		// when that item is also the one on screen.
            		audioService.seekTo(0);
            		
            		if (audioCacheService != null && playlist != null) {
            			AudioItem currentItem = playlist.getCurrentItem();
            			if (currentItem != null) {
            				audioCacheService.putInt(currentItem.uri, 0);
            			}
            		}

            		// Only update seekbar if it corresponds to the current track
            		if (getSeekBar() != null && isCurrentTrackPlaying()) {
		            	seekBar.setProgress(0);
		                setCurrentTimeText("0:00");
            		}
        		}
	    		
        		return true;
        		
        	case 19:
        		// Delete
        		if (audioCacheService != null) {
        			audioCacheService.deleteItem(getCurrentFileUrl());
			    } else {
					Intent intent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
			        intent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", getCurrentFileUrl());				    	        
				    startService(intent);
    			}
	    		
        		return true;
        }
        
        return super.onContextItemSelected(item);
    }
    
    /**
     * Returns an empty string when there is no playlist or no item at trackIndex. That value never
     * equals a broadcast uri because every receiver checks for a non-empty uri first.
     */
    private String getCurrentFileUrl() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		
		return "";
    }
    
    /**
     * False when the cache service is unbound. It is also false for files already queued,
     * downloading, downloaded or playing from the cache, so the download entries cannot start a
     * second download of the same file.
     */
    private boolean isDownloadable(String url) {
	    if (audioCacheService != null) {
	    	CacheItem.CacheState cachedType = audioCacheService.getType(url);
	    	return (cachedType != CacheItem.CacheState.QUEUED &&
	        		cachedType != CacheItem.CacheState.DOWNLOADING &&
	        		cachedType != CacheItem.CacheState.DOWNLOADED &&
	        		cachedType != CacheItem.CacheState.PLAYING);
	    }
	    
	    return false;
    }
    
    /**
     * QUEUED and DOWNLOADING both count, so cancel is offered before bytes begin to arrive.
     */
    private boolean isQueued(String url) {
	    if (audioCacheService != null) {
			CacheItem.CacheState cachedType = audioCacheService.getType(url);
	    	return (cachedType == CacheItem.CacheState.QUEUED ||
	    			cachedType == CacheItem.CacheState.DOWNLOADING);
	    }
	    
	    return false;
    }
	
    /**
     * True when the service's playlist is this one, whatever track it is on.
     */
    private boolean isPlaylistActive() {
    	return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }
    
    /**
     * Narrows isPlaylistActive to the episode on screen. The name notwithstanding, a paused
     * service still matches, so callers also check isPlaying or isPaused.
     */
    private boolean isCurrentTrackPlaying() {
    	return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }
    
	/**
	 * Rejects null and empty names, so a broadcast with no file never matches a screen with no
	 * track.
	 */
	private boolean isCurrentFile(String file) {
		return file != null && file.length() > 0 && file.equals(getCurrentFileUrl());		
	}
    
    /**
     * Records PAUSED in the cache before sending PAUSE, so the status survives if this screen is
     * left before the state broadcast arrives.
     */
    private void pausePlayback() {
    	if (isCurrentTrackPlaying()) {	    	
	    	if (audioCacheService != null) {
	    		audioCacheService.putItem(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
	    	}
	    	
			Intent intent = new Intent("com.mivorio.dev245803.app720197.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
    	}
    }
    
    /**
     * Does nothing unless trackIndex is valid for the playlist. Local files and assets always play
     * directly. Remote items that are not live streams play from the cache when downloaded;
     * otherwise they stream in STREAM mode or start an autoplay download in any other mode. Live
     * streams and items of any other kind get no action here.
     */
    private void playEpisode(PlaybackMode playbackMode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
        	if (audioService != null) {
                // Hands this playlist to the service first so that the TRACK_INDEX in the PLAY
                // intent refers to it; setActive(true) is called on the same bound service.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            
		    AudioItem audioItem = playlist.getItem(trackIndex);
		    if (audioItem != null) {
			    if (audioItem.isLocalFile() || audioItem.isAsset()) {
				    Intent intent = new Intent("com.mivorio.dev245803.app720197.audio.action.PLAY", null,
					    getApplicationContext(), AudioService.class);
			        
		            intent.putExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", trackIndex);
		            intent.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);
			    
	    		    // The seek bar holds milliseconds, so playback resumes where the bar stands,
	    		    // and the same value is stored in the cache for the next visit.
	    		    int seekTo = getSeekPosition();
			        intent.putExtra("com.mivorio.dev245803.app720197.extra.SEEK_TO", seekTo);
			        if (audioCacheService != null) {
			        	audioCacheService.putInt(audioItem.uri, seekTo);
			        }

			        showCacheStatus(CacheItem.CacheState.PLAYING);
			        
			        startAndBindAudio(intent);
			    } else if (!audioItem.isLiveStream() && audioItem.isRemote()) {
			    	if (audioCacheService != null) {
			    		if (audioCacheService.isDownloaded(audioItem.uri)) {
			    		    Intent intent = new Intent("com.mivorio.dev245803.app720197.audio.action.PLAY", null, 
				    			getApplicationContext(), AudioService.class);
				        
				            intent.putExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", trackIndex);
				            intent.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);
				            
	    				    int seekTo = getSeekPosition();
				            intent.putExtra("com.mivorio.dev245803.app720197.extra.SEEK_TO", seekTo);
				            audioCacheService.putInt(audioItem.uri, seekTo);

        					// Shows STREAMING when the service is already streaming this file, and
        					// PLAYING otherwise, even though the file is downloaded.
        					if (audioService != null && 
        						isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
	        				    showCacheStatus(CacheItem.CacheState.STREAMING);
        					} else {
	        				    showCacheStatus(CacheItem.CacheState.PLAYING);
        					}
				            
				        	startAndBindAudio(intent);
			    		} else {
				    		// In STREAM mode the item plays over the network and the status says
				    		// STREAMING, unless the service is already playing this file from the
				    		// cache.
				    		if (playbackMode == PlaybackMode.STREAM) {
        							Intent intent = new Intent("com.mivorio.dev245803.app720197.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
      				        
						            intent.putExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", trackIndex);
						            intent.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);
						
	        					    int seekTo = getSeekPosition();
						            intent.putExtra("com.mivorio.dev245803.app720197.extra.SEEK_TO", seekTo);
						            audioCacheService.putInt(audioItem.uri, seekTo);
        					    
        					    	if (audioService != null && 
            						isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
		        				    showCacheStatus(CacheItem.CacheState.PLAYING);
            					} else {
		        				    showCacheStatus(CacheItem.CacheState.STREAMING);
            					}
						        	
						        startAndBindAudio(intent);
				    		} else {
			        			// Other modes only download here. The autoplay flag is true, so
			        			// the DOWNLOADED broadcast starts playback, and the stored
			        			// position is written first so playback resumes from the seek bar.
			        			if (isDownloadable(audioItem.uri)) {
			        				String uri = audioItem.uri;
				        			if (uri != null && uri.length() > 0) {
					            		if (StorageUtils.isStorageWritable()) {
						    	        	audioCacheService.putInt(audioItem.uri, getSeekPosition());
						        			// A false return from download means it could not
						        			// start, and the user is told through a toast.
						        			if (!audioCacheService.download(uri, false, true)) {
				        						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					        				}
					            		} else {
				        					Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
					            		}
				    	        	}	        				
			        			}
				    		}
			    		}
			    	} else {
        				// Remote playback needs the cache service to know whether the file is
        				// downloaded, so without it the user only sees an error toast.
        				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			    	}
			    }
			}
        }
    }
    
	/**
	 * Falls back to 0 when the layout has no seek bar.
	 */
	private int getSeekPosition() {
	     return (getSeekBar() != null) ? seekBar.getProgress() : 0;
	}
    
    /**
     * STOPPED and READY clear the status line; every other state shows its own label from
     * getLabel.
     */
    private void showCacheStatus(CacheItem.CacheState cachedType) {
    	if (statusText == null) {
    		statusText = findViewById(R.id.status_text);
    	}
    	
    	if (statusText != null) {
    		if (cachedType == CacheItem.CacheState.STOPPED || cachedType == CacheItem.CacheState.READY) {
    			statusText.setText("");
    		} else {
    			statusText.setText(cachedType.getLabel(this));
    		}
    	}    	
    }   
    
    private void showStatusText(String text) {
    	if (statusText == null) {
    		statusText = findViewById(R.id.status_text);
    	}
    	
    	if (statusText != null) {
    		statusText.setText(text);
    	}    	
    }
    
	/**
	 * Only a positive stored position moves the seek bar. A stored 0, or a cache service that is
	 * not yet bound, leaves the bar as it is.
	 */
	private void applyCachedProgress(String path) {
	    if (audioCacheService != null) {
			int pos = audioCacheService.getInt(path);
			if (pos > 0) {
			    if (getSeekBar() != null) {
			    	seekBar.setProgress(pos);
			    	setCurrentTimeText(FormatUtils.formatMillis(pos));
			    }
			}
	    }
	}    
	
	private void updateCacheStatus(String path) {
	    if (audioCacheService != null) {
    		CacheItem.CacheState cachedType = audioCacheService.getType(path);
    		showCacheStatus(cachedType);
	    }
	}    
	  
	/**
	 * Shows Go to Current Track when the service plays this playlist but is on a different index
	 * than the one on screen. The menu is invalidated only when the visibility really changes, to
	 * avoid rebuilding it for nothing.
	 */
	private void updateMenuItems() {
		if (gotoCurrentTrackItem != null) {
			boolean itemVisible = gotoCurrentTrackItem.isVisible();
			boolean makeVisible = audioService != null && trackIndex != -1 && isPlaylistActive() &&
				(playlist == null || playlist.getCurrentIndex() != trackIndex);
			
			if (itemVisible != makeVisible) {
				gotoCurrentTrackItem.setVisible(makeVisible);
			    supportInvalidateOptionsMenu();
			}
		}
	}
	    
	/**
	 * Recomputes the download, cancel and delete items from the cache state of the current uri and
	 * invalidates the menu only if one of them changed. In this method, cancel shows only while
	 * the file is DOWNLOADING, delete only for a downloaded remote item, and all three hide when
	 * the cache service or the playlist is missing.
	 */
	private void updateDownloadMenuItems() {
		boolean changed = false;
		
		if (audioCacheService != null && playlist != null) {
	        String uri = getCurrentFileUrl(); 
        	AudioItem audioItem = playlist.getItem(trackIndex);
        	boolean streamable = (audioItem != null && audioItem.isRemote() && !audioCacheService.isDownloaded(uri));
        	
			if (downloadItem != null) {
				boolean itemVisible = downloadItem.isVisible();
				boolean makeVisible = streamable && isDownloadable(uri);
				if (itemVisible != makeVisible) {
		        	downloadItem.setVisible(makeVisible);
		        	changed = true;
				}
			}
			
	        if (cancelDownloadItem != null) {
	        	boolean itemVisible = cancelDownloadItem.isVisible();        	
	        	boolean makeVisible = streamable && (audioCacheService != null && audioCacheService.getType(uri) == CacheItem.CacheState.DOWNLOADING);
				if (itemVisible != makeVisible) {
		        	cancelDownloadItem.setVisible(makeVisible);	        		
		        	changed = true;
				}
	        }
	        
	        if (deleteItem != null) {
	        	boolean itemVisible = deleteItem.isVisible();        	
	        	boolean makeVisible = audioItem != null && audioItem.isRemote() && audioCacheService.isDownloaded(uri);
				if (itemVisible != makeVisible) {
		        	deleteItem.setVisible(makeVisible);	        		
		        	changed = true;
				}
	        }
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
	        	downloadItem.setVisible(false);
	        	changed = true;
			}
			
	        if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
	        	cancelDownloadItem.setVisible(false);	        		
	    		changed = true;
	        }
			
	        if (deleteItem != null && deleteItem.isVisible()) {
	        	deleteItem.setVisible(false);	        		
	    		changed = true;
	        }
		}
		
    	// Invalidate the options menu so that items get re-created
		if (changed) {
			supportInvalidateOptionsMenu();			
		}
	}
	    
	/**
	 * Keeps references to the four dynamic items so later updates can toggle them without a Menu
	 * argument. The share item is kept as an always-visible icon only when sharing is enabled, and
	 * removed otherwise.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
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
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}    

	/**
	 * Recomputes every dynamic item each time the menu is shown, so updateMenuItems and
	 * updateDownloadMenuItems only need to trigger an invalidate.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Go to Current Track menu item 
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
		    	boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
				int playlistTrackIndex = playlist.getCurrentIndex();
				
				// For example, with this playlist active, the service on index 3 and index 1 on
				// screen, the item shows; on index 3 itself, or with no current index (-1), it
				// hides.
				boolean gotoEnabled = playlistActive && playlistTrackIndex != -1 && playlistTrackIndex != trackIndex;
				gotoCurrentTrackItem.setVisible(gotoEnabled);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}
		
		// Download menu item
        if (downloadEnabled && audioCacheService != null && playlist != null) {
	        String uri = getCurrentFileUrl(); 
        	AudioItem audioItem = playlist.getItem(trackIndex);
        	boolean streamable = (audioItem != null && audioItem.isRemote() && !audioCacheService.isDownloaded(uri));
        	
			if (downloadItem != null) {
	        	downloadItem.setVisible(streamable && isDownloadable(uri));
			}
			
	        if (cancelDownloadItem != null) {	        	        		
	        	cancelDownloadItem.setVisible(streamable && isQueued(uri));
	        }
	        
	        if (deleteItem != null) {
        		deleteItem.setVisible(audioItem != null && audioItem.isRemote() && audioCacheService.isDownloaded(uri));
	        }	        
        } else {
			if (downloadItem != null) {
	        	downloadItem.setVisible(false);
			}
			
	        if (cancelDownloadItem != null) {	        	        		
	        	cancelDownloadItem.setVisible(false);
	        }
	        
	        if (deleteItem != null) {
        		deleteItem.setVisible(false);
	        }	        
        }
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
	        // Jumps the screen to the playlist's current track, or shows a toast when there is no
	        // current track or no playlist.
	        case R.id.goto_current_track: {
	    		if (playlist != null) {
	    			int playlistTrackIndex = playlist.getCurrentIndex();
	    			if (playlistTrackIndex != -1) {
	    				loadTrack(playlistTrackIndex);
	    			} else {
	    				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	    			}
	    		} else {
	    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    		}
	    			
	    		return true;
	        }
	    		
	        case R.id.preferences: {
    			Intent intent = new Intent(this, PodcastPreferences.class);
	    		startActivity(intent);
	    		
	    		return true;
	        }
	    		
	        case R.id.stop:
	    		if (isPlaylistActive()) {
			    	Intent intent = new Intent("com.mivorio.dev245803.app720197.audio.action.STOP", null, getApplicationContext(), AudioService.class);
			    	startService(intent);
	    		}
	    		
	      		return true;
	    		
	        // Same as the context menu rewind: seek to 0 and clear the stored position of the
	        // playlist's current item, but move the bar only if that item is on screen.
	        case R.id.rewind:
	    		if (isPlaylistActive()) {
		    		audioService.seekTo(0);
		    		
		    		if (audioCacheService != null && playlist != null) {
		    			AudioItem currentItem = playlist.getCurrentItem();
		    			if (currentItem != null) {
		    				audioCacheService.putInt(currentItem.uri, 0);
		    			}
		    		}
		
					// Only update seekbar if it corresponds to the current track
		    		if (getSeekBar() != null && isCurrentTrackPlaying()) {
				    	seekBar.setProgress(0);
				        setCurrentTimeText("0:00");
		    		}
	    		}
	    		
	      		return true;
	    		
	        case R.id.download:
	    		if (audioCacheService != null) {
	    			// Download without autoplay; the finished file is only marked DOWNLOADED.
	    			audioCacheService.download(getCurrentFileUrl(), false, false);
    			} else {			
        			Intent intent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	    	        intent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", getCurrentFileUrl());
	    	        intent.putExtra("com.mivorio.dev245803.app720197.extra.AUTOPLAY", false);		    	        
				    startService(intent);
	    		}
	    		
	      		return true;
	    	    
	        case R.id.cancel_download:
	    		if (audioCacheService != null) {
	    			audioCacheService.cancelDownload(getCurrentFileUrl());
	    		}
	    		
	      		return true;
	    	    
	        case R.id.delete:
	    		if (audioCacheService != null) {
	    			audioCacheService.deleteItem(getCurrentFileUrl());
    			} else {			
        			Intent intent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	    	        intent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", getCurrentFileUrl());
				    startService(intent);
	    		}
	    		
	      		return true;

	          // Builds "title (album, artist, date) uri", dropping each missing part along with
	          // its comma. For example, album "A", no artist and a date give "T (A, <date>) u",
	          // only an artist gives "T (B) u", and only a date gives "T (<date>) u". Without a
	          // playlist the activity title is sent; with a playlist but no item an empty title is
	          // sent.
	          case R.id.share:
	      		String title = getTitle().toString();
	    		if (playlist != null) {
	    			title = "";
		        	AudioItem audioItem = playlist.getItem(trackIndex);
		        	if (audioItem != null) {
		        		title = audioItem.title;
		        		String album = audioItem.album;
		        		String artist = audioItem.artist;
		        		String dateString = audioItem.pubDate;
	    		    	boolean hasAlbum = (album != null && album.length() > 0);
	    		    	boolean hasArtist = (artist != null && artist.length() > 0);
	    		    	boolean hasDate = (dateString != null && dateString.length() > 0); 
			        	
	    		    	if (hasAlbum || hasArtist || hasDate) {
	    					title = title + " (";
	    					
	        		    	if (hasAlbum) {
	        					title = title + album;
	        					if (hasArtist) {
	        						title = title + ", " + artist;
	        					}
	        					if (hasDate) {
	    							Date date = DateParser.parse(dateString);
	    							if (date != null) {
	    								title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
	    							}
	        					}    						
	    			    	} else {
	    			    		if (hasArtist) {
	            					title = title + artist;
	            					if (hasDate) {
	        							Date date = DateParser.parse(dateString);
	        							if (date != null) {
	        								title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
	        							}
	            					}    							    			    			
	    			    		}
	    			    	}
	    			    	
	    			    	// Only a date, so it follows the "(" directly with no leading comma.
	    			    	if (hasDate && !hasAlbum && !hasArtist) {
    							Date date = DateParser.parse(dateString);
    							if (date != null) {
	   								title = title + DateUtils.formatDateTime(this, date.getTime(), 524304);
    							}
	    			    	}
	    							    			    	
	    					title = title + ")";
	    		    	}
	    		    	
	        			// The episode uri is appended after a space so the shared text links to
	        			// the audio.
	        			title = title + " ";
	        			title = title + audioItem.uri;
		        	}
	    		}
	    		
	            Intent sendIntent = new Intent(Intent.ACTION_SEND);
	            sendIntent.setType("text/plain");
	            // The text/plain ACTION_SEND intent lets the user pick any app that accepts shared
	            // text, with the title placed inside the listening_to string.
	            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
	            startActivity(sendIntent);
	      		
	      		return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
    /**
     * Ignores the call when there is no playlist or no item at the index, leaving the screen on
     * its previous track. Otherwise it fills the title, position, date and description, then
     * applies the cached status and position, sets the duration, refreshes the menus and finally
     * lets the service's state override the status and controls.
     */
    private void loadTrack(int selectedTrackIndex) {
        if (playlist == null) {
        	return;
        }
        
    	AudioItem currentTrack = playlist.getItem(selectedTrackIndex);
    	if (currentTrack == null) {
    		return;
    	}

    	trackIndex = selectedTrackIndex;

	    String trackTitle = currentTrack.title;
	    String description = currentTrack.description;
	    
	    String timeStampString = "";
	    // A date that DateParser can parse is shown relative to now in minute steps; one it cannot
	    // parse is shown as the raw string.
	    if (currentTrack.pubDate != null && currentTrack.pubDate.length() > 0) {
	        Date timeStamp = DateParser.parse(currentTrack.pubDate);
	        Date now = new Date();
	        if (timeStamp != null) {
	        	timeStampString = DateUtils.getRelativeTimeSpanString(
	        			timeStamp.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, 327680).toString();
	        } else {
	        	timeStampString = currentTrack.pubDate;
	        }
	    }
	    
        TextView titleTextView = findViewById(R.id.title_text);
        if (titleTextView != null) {
            titleTextView.setText(trackTitle);
        }
        
        TextView trackTextView = findViewById(R.id.track_text);
        
        if (trackIndex != -1 && playlist != null) {
            // The index is 0-based but the text is 1-based: index 0 in a 12-item playlist shows
            // the strings for 1 of 12.
            String trackText = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
            
            if (trackTextView != null) {
	            trackTextView.setText(trackText);
	        	trackTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackTextView != null) {
            	trackTextView.setVisibility(View.GONE);
            }
        }
        
        TextView dateTextView = findViewById(R.id.date_text);
        if (timeStampString != null && timeStampString.length() > 0) {
            if (dateTextView != null) {
            	dateTextView.setText(timeStampString);
            	dateTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateTextView != null) {
            	dateTextView.setVisibility(View.GONE);
            }
        }
                
        TextView descriptionTextView = findViewById(R.id.description_text);
        if (descriptionTextView != null) {
            if (description != null) {
            	descriptionTextView.setText(description);
            } else {
            	descriptionTextView.setText(getString(R.string.no_description));            			
            }
        }
        
        TextView artistHeadingTextView = findViewById(R.id.artist_heading);
        View artistLineView = findViewById(R.id.artist_line);
        TextView artistTextView = findViewById(R.id.artist_text);
        if ("".length() > 0) {
        	if (artistHeadingTextView != null) {
	        	artistHeadingTextView.setVisibility(View.VISIBLE);
        	}
        	
        	if (artistLineView != null) {
	        	artistLineView.setVisibility(View.VISIBLE);
        	}
        	
        	if (artistTextView != null) {
            	artistTextView.setText("");
            	artistTextView.setVisibility(View.VISIBLE);
        	}
        } else {
        	if (artistHeadingTextView != null) {
	        	artistHeadingTextView.setVisibility(View.GONE);
        	}
        	
        	if (artistLineView != null) {
	        	artistLineView.setVisibility(View.GONE);
        	}
        	
        	if (artistTextView != null) {
            	artistTextView.setVisibility(View.GONE);
        	}        	
        }
        
	    // The cached values come first so that, when the service is playing this track, the later
	    // service branch can overwrite them with live data.
	    updateCacheStatus(currentTrack.uri);		    
        applyCachedProgress(currentTrack.uri);
        
        // The bar runs in milliseconds: 90 seconds sets a maximum of 90000 and a total time from
        // formatSeconds(90). A duration of 0 leaves both as they were.
        if (currentTrack.durationSeconds > 0) {
        	setTotalTimeText(FormatUtils.formatSeconds(currentTrack.durationSeconds));
			if (getSeekBar() != null) {
	        	seekBar.setMax(currentTrack.durationSeconds * 1000);
			}
        }
	    
	    updateMenuItems();
	    updateDownloadMenuItems();
		
		// Mirrors the STATE_CHANGED handling in AudioServiceReceiver, so opening a screen while
		// audio is already running shows the same controls and status as a live broadcast would.
		if (audioService != null) {
			boolean playing = audioService.isPlaying();
	        updatePlayControls(playing);	        
	        
	        AudioService.PlaybackState state = audioService.getPlaybackState();
	        if (state == AudioService.PlaybackState.Playing) {
				syncWithService();
		        
				startBlinking();
						        
				// Prefers the cache's own state, such as STREAMING, and falls back to PLAYING when
				// the cache has none.
				showCacheStatus(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
			} else if (state == AudioService.PlaybackState.Paused) {				
				stopBlinking();
				
	        	showCacheStatus(CacheItem.CacheState.PAUSED);
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetProgress();
				startBlinking();
				
				showCacheStatus(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
			} else if (state == AudioService.PlaybackState.Preparing) {
				startBlinking();
				
		        if (playlist != null) {
		        	AudioItem track = playlist.getItem(trackIndex);
		        	// Buffering is shown only for remote items not in the cache; local playback
		        	// preparing shows no text.
		        	if (track != null && track.isRemote()) {
					    if (audioCacheService == null || !audioCacheService.isDownloaded(track.uri)) {
					    	showStatusText(getString(R.string.buffering));
					    }
		        	}
		        }
			}
		}
	    
		getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(ActivityIds.getActivityTitle(this, analyticsId)).append(")");
    }
    
    /**
     * Returns at once until both the seek bar and the audio service exist. It is called from
     * onStart, from the connection callback and from state broadcasts, so it must be safe to
     * repeat; each call replaces the seek bar listener.
     */
    private void syncWithService() {
    	// Always looks the seek bar up again, because onStop sets the field to null.
    	seekBar = findViewById(R.id.seekbar);
    	
        if (seekBar == null || audioService == null) {
        	return;
        }

        boolean playlistActive = playlist != null && playlist.isSameAs(audioService.getPlaylist());
		boolean trackIsActive = playlistActive && audioService.currentTrackIndex == trackIndex;
        
        // Live position and duration are used only when the service is prepared and on this exact
        // track; otherwise the stored cache position is shown, or 0 when the cache service or item
        // is missing.
        if (audioService.isPrepared() && trackIsActive) {
	        seekBar.setMax(audioService.getDuration());
	    	
	    	int pos = audioService.getPosition();
			if (pos > 0) {
		    	seekBar.setProgress(pos);
		    	setCurrentTimeText(FormatUtils.formatMillis(pos));
			} else {
		    	seekBar.setProgress(0);
		    	setCurrentTimeText("0:00");
			}
	        
	        int totalDuration = audioService.getDuration();
	        if (totalDuration > 0) {
	        	setTotalTimeText(FormatUtils.formatMillis(totalDuration));
	        } else {
		        setTotalTimeText("0:00");
	        }
			
			// Starts the once-a-second progressUpdater chain; a paused service does not start it.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
        } else {
        	AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
	     
	    	if (audioCacheService != null && item != null) {
				int pos = audioCacheService.getInt(item.uri);
				if (pos > 0) {	
			    	seekBar.setProgress(pos);
			    	setCurrentTimeText(FormatUtils.formatMillis(pos));				
				} else {
			    	seekBar.setProgress(0);
					setCurrentTimeText("0:00");				
				}	           		
	    	} else {
	    		seekBar.setProgress(0);
	    	}
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags act. The service seeks only when it is on this track, but the
                // new position is always stored under the current uri, so a later play starts from
                // the dragged point.
                if (fromUser && audioService != null) {
				    boolean playlistActive = playlist != null && playlist.isSameAs(audioService.getPlaylist());
			    	boolean trackIsActive = playlistActive && audioService.currentTrackIndex == trackIndex;
            		
            		if (trackIsActive) {
            			audioService.seekTo(progress);
            		}
            		
            		setCurrentTimeText(FormatUtils.formatMillis(progress));
            		
                    if (audioCacheService != null) {
            	    	audioCacheService.putInt(getCurrentFileUrl(), progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        
        // The pause button shows only while the service is actually playing this screen's track.
        boolean playing = (audioService != null && audioService.isPlaying() &&
        		    	   playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
        
        updatePlayControls(playing);
    }
    
    /**
     * Puts the seek bar and the elapsed time back to 0, looking the bar up again if onStop cleared
     * it.
     */
    private void resetProgress() {
    	if (seekBar == null) {
    		seekBar = findViewById(R.id.seekbar);
    	}

        if (seekBar != null) {
        	seekBar.setProgress(0);
        }
        
        setCurrentTimeText("0:00");    	
    }
    
    @Override
    protected void setContentView() {
    	setContentView(R.layout.audio_episode_main);
    }
    
    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
        	currentTimeText = findViewById(R.id.time_current);
        }
        
        if (currentTimeText != null) {
	        currentTimeText.setText(text);
        }
    }  
    
    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
        	totalTimeText = findViewById(R.id.time_total);
        }
        
        if (totalTimeText != null) {
	        totalTimeText.setText(text);
        }
    }
    
    /**
     * The shared button area toggles: while playing, a tap pauses, and otherwise it plays. Play
     * and pause are shown exclusively of each other.
     */
    private void updatePlayControls(boolean playing) {
	    if (playButton == null) {
	    	playButton = findViewById(R.id.play);
	    }
	    
	    if (pauseButton == null) {
	    	pauseButton = findViewById(R.id.pause);
	    }
	    
	    if (buttonsView == null) {
	    	buttonsView = findViewById(R.id.buttons);
	    }
	    
	    if (buttonsView != null) {
	    	buttonsView.setOnClickListener((playing) ? pauseClickListener : 
	    		playClickListener);
	    }
	    
	    if (playButton != null) {
	    	playButton.setVisibility((playing) ? View.GONE : View.VISIBLE);
	    }
	    
	    if (pauseButton != null) {
	    	pauseButton.setVisibility((playing) ? View.VISIBLE : View.GONE);
	    }	    
    }
    
    /**
     * When this existing instance receives a new intent, the playlist is refreshed, or kept when
     * the manager returns none, and the TRACK_INDEX extra is loaded. A missing index (-1) leaves
     * the current track on screen.
     */
    @Override
    protected void onNewIntent(Intent intent) {
    	if (intent != null) {
			setIntent(intent);
			
			Playlist p = Podcast30032_PlaylistManager.getCurrentPlaylist();
			if (p != null) {
				playlist = p;
			}
			
			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1) {
		        loadTrack(newTrackIndex);
			}
    	}
    }

	/**
	 * Runs on every return to the foreground: it loads the track from the saved index or the
	 * intent, rereads the default play mode, binds both services if no bind is pending, registers
	 * the receivers, then syncs.
	 */
	@Override
    protected void onStart() {
		super.onStart();
		
		if (playlist == null) {
			playlist = Podcast30032_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast30032_PlaylistManager.getCurrentPlaylist();
		}
		
		if (playlist != null) {
	        if (trackIndex != -1) {
	        	loadTrack(trackIndex);
	        } else {
	            Intent intent = getIntent();
	            if (intent != null) {
					int extraTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (extraTrackIndex != -1) {
				        loadTrack(extraTrackIndex);
					}
			    }
	        }
		}
		
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			// Binding with the START action and player type 2 auto-creates the service if needed;
			// startService is not called here, so the service is only bound until a play command
			// starts it.
			Intent serviceIntent = new Intent("com.mivorio.dev245803.app720197.audio.action.START", null, getApplicationContext(), AudioService.class);
			
			serviceIntent.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent serviceIntent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

			bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Registered only while visible, from here to onStop, so broadcasts that arrive in the
		// background do not update these views.
		if (audioServiceReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev245803.app720197.broadcast.STATE_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev245803.app720197.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev245803.app720197.broadcast.POSITION_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev245803.app720197.broadcast.TRACK_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev245803.app720197.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null) {
	        	registerReceiver(audioServiceReceiver, broadcastFilter);
	        }
		}
		
		if (fileDownloaderReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev245803.app720197.FileDownloader.broadcast.DOWNLOADED");
			broadcastFilter.addAction("com.mivorio.dev245803.app720197.FileDownloader.broadcast.PROGRESS");
			broadcastFilter.addAction("com.mivorio.dev245803.app720197.FileDownloader.broadcast.CANCELLED");
			broadcastFilter.addAction("com.mivorio.dev245803.app720197.FileDownloader.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
	        if (fileDownloaderReceiver != null) {
	        	registerReceiver(fileDownloaderReceiver, broadcastFilter);
	        }
		}
		
		if (audioCacheServiceReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev245803.app720197.AudioCache.broadcast.DOWNLOADED");
			broadcastFilter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.LOADED");
			broadcastFilter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.DOWNLOADING");
			broadcastFilter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.STATUS_CHANGE");
			broadcastFilter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.ALREADY_IN_CACHE");
			broadcastFilter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.DELETED");
			broadcastFilter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.CANCELLED");
			broadcastFilter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
	        if (audioCacheServiceReceiver != null) {
	        	registerReceiver(audioCacheServiceReceiver, broadcastFilter);
	        }
		}
		
		// On a first start audioService is still null, so this returns at once; onServiceConnected
		// calls it again once the bind completes.
		syncWithService();
	}
    
    
    @Override
	protected void onPause() {
		super.onPause();
	}    

    /**
     * Saves the cache file, through an intent if the cache service is unbound, and then releases
     * both bindings and all three receivers. The bound and requested flags are reset so onStart
     * binds again.
     */
    @Override
    protected void onStop() {
    	super.onStop();
    	
		if (audioCacheService != null) {
			audioCacheService.saveCache("Podcast30032_cache.dat");
		} else {
			Intent intent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
        	intent.putExtra("com.mivorio.dev245803.app720197.extra.FILENAME", "Podcast30032_cache.dat");
		    startService(intent);
		}
		
		if (audioBound) {
			unbindService(audioConnection);
		    audioBound = false;
		    audioBindRequested = false;
		    audioService = null;
		}
		
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}	
		
		if (audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}	
	    
	    // Dropping these references makes each helper look the views up again, and ends the
	    // progressUpdater chain, which checks seekBar.
	    statusText = null;
	    seekBar = null;
    }
            
    @Override
    protected void onResume() {
        super.onResume();
        
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        
        // Read back in onCreate, where a missing key gives 0.
        savedInstanceState.putInt("Track", trackIndex);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	
    }
    
    /**
     * Reacts to the audio service's broadcasts: state changes drive the controls and status,
     * position updates move the bar and are stored, a track change loads the new index, and errors
     * show the ERROR status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev245803.app720197.broadcast.STATE_CHANGED".equals(action)) {
                String strState = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 0);
            	AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev245803.app720197.extra.CURRENT_ITEM"); 
          
            	// A state applies only when it comes from player type 2 and the playlist's current
            	// item is the one on screen. Any other state resets this screen to a stopped look
            	// with the play button showing.
            	if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
                
            	// Enum.valueOf throws when the name is null or not a PlaybackState constant.
            	AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);
            	updatePlayControls(state == AudioService.PlaybackState.Playing);
            	
        		if (state == AudioService.PlaybackState.Playing) {
        			syncWithService();
        			
		        	startBlinking();
					        	
		        	showCacheStatus(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
                } else if (state == AudioService.PlaybackState.Paused) {
        			stopBlinking();
        			
		        	showCacheStatus(CacheItem.CacheState.PAUSED);
                } else if (state == AudioService.PlaybackState.Stopped) {
		        	resetProgress();
        			
		        	startBlinking();
		        	
		        	showCacheStatus(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
                } else if (state == AudioService.PlaybackState.Preparing) {
        			
	            	// Show that we're buffering
			        startBlinking();
			        
			        if (playlist != null) {
			        	AudioItem track = playlist.getItem(trackIndex);
			        	if (track != null && track.isRemote()) {
						    if (audioCacheService == null || !audioCacheService.isDownloaded(track.uri)) {
						    	showStatusText(getString(R.string.buffering));
						    }
			        	}
			        }                	
                }
        		
        		// A Playing state can mean the service moved to another index, so the Go to
        		// Current Track item is refreshed.
        		if (AudioService.PlaybackState.valueOf(strState) == AudioService.PlaybackState.Playing) {
        			updateMenuItems();
        		}
            } else {
        		resetProgress();
        		
        		updatePlayControls(false);
	        	startBlinking();
            }
            } else if ("com.mivorio.dev245803.app720197.broadcast.POSITION_CHANGED".equals(action)) {
                // Only positions for the file on screen are taken. Each one is also stored under
                // that file so the position survives leaving the screen.
                String filename = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FILE");
                if (Podcast30032_Episode.this.isCurrentFile(filename)) {
    		        int pos = intent.getIntExtra("com.mivorio.dev245803.app720197.extra.SEEK_POSITION", 0);
  					
    		    	if (getSeekBar() != null) {
    		    		seekBar.setProgress(pos);
    		            setCurrentTimeText(FormatUtils.formatMillis(pos));
    		    	}
    		        
	                if (audioCacheService != null) {
	                	audioCacheService.putInt(filename, pos);
	                }
                }
            } else if ("com.mivorio.dev245803.app720197.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	// Now-playing text is not shown on this screen
            } else if ("com.mivorio.dev245803.app720197.broadcast.TRACK_CHANGED".equals(action)) {
            	// A differing index is loaded, and loadTrack ignores an index with no playlist
            	// item, such as the -1 default.
            	int newTrackIndex = intent.getIntExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", -1);
            	if (newTrackIndex != trackIndex) {
            		loadTrack(newTrackIndex);
            	}
            } else if ("com.mivorio.dev245803.app720197.broadcast.ERROR".equals(action)) {
                // The ERROR status is shown only while the audio service is bound.
                if (audioService != null) {
                	showCacheStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }
    
    /**
     * Shows download progress, cancellation and errors from the file downloader for the episode on
     * screen; broadcasts about other uris are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev245803.app720197.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUrl())) {
		    		long progress = intent.getLongExtra("com.mivorio.dev245803.app720197.extra.PROGRESS_BYTES", 0);
		    		long totalSize = intent.getLongExtra("com.mivorio.dev245803.app720197.extra.TOTAL_BYTES", 0);
		    		// With a known size, the text shows bytes out of the total and the bar is
		    		// scaled through toKilobytes. The bar hides once progress reaches the total,
		    		// for example once the two are equal.
		    		if (totalSize > 0) {
			    		showStatusText(FormatUtils.formatDownloadProgress(context, progress, totalSize, context.getString(R.string.downloading_x_of_y_bytesize)));
			    		
			    		int intProgress = FormatUtils.toKilobytes(progress);
						int intModifiedTotal = FormatUtils.toKilobytes(totalSize);
						
						if (downloadProgressBar == null) {
							downloadProgressBar = findViewById(R.id.download_progress);
						}
						if (downloadProgressBar != null) {
							downloadProgressBar.setMax(intModifiedTotal);
							downloadProgressBar.setProgress(intProgress); 
							downloadProgressBar.setVisibility(intProgress < intModifiedTotal ? View.VISIBLE : View.GONE);
						}
		    		} else {
			    		// With an unknown size of 0, only the byte count is shown and the progress
			    		// bar is left as it is.
			    		showStatusText(FormatUtils.formatDownloadedBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
		    		}
		    		
			    	updateDownloadMenuItems();
	            }
	        } else if ("com.mivorio.dev245803.app720197.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUrl())) {
		        	showCacheStatus(CacheItem.CacheState.CANCELLED);
		        	
					if (downloadProgressBar == null) {
						downloadProgressBar = findViewById(R.id.download_progress);
					}        	
		        	if (downloadProgressBar != null) {
		        		downloadProgressBar.setVisibility(View.GONE);
		        	}
		        	
			    	updateDownloadMenuItems();
		        }
        	} else if ("com.mivorio.dev245803.app720197.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUrl())) {
	                String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.ERROR_MESSAGE");
        	        if (errorMessage != null && errorMessage.length() > 0) {
			    		// A non-empty message from the downloader is shown inside error_message;
			    		// otherwise the generic ERROR label is used.
			    		showStatusText(context.getString(R.string.error_message, errorMessage));
        	        } else {
				    	showCacheStatus(CacheItem.CacheState.ERROR);
        	        }
					
					if (downloadProgressBar == null) {
						downloadProgressBar = findViewById(R.id.download_progress);
					}
	        	    if (downloadProgressBar != null) {
	        	    	downloadProgressBar.setVisibility(View.GONE);
	        	    }
				        	  
			    	updateDownloadMenuItems();
		        }
        	}
        }
    }    
    
    /**
     * Handles the cache service's broadcasts for the episode on screen: cache loaded, download
     * started, finished or already cached, deleted, cancelled, error and status change. Each one
     * refreshes the download menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.LOADED".equals(action)) {
            	// Completed loading the cache
            	
                String filename = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FILENAME");
                // Only the load of this screen's own cache file refreshes the download items.
                if (filename != null && filename.equals("Podcast30032_cache.dat")) {
			    	updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            	// Started downloading an item
            	
                String uri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUrl())) {
			    	updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.DOWNLOADED".equals(action) ||
            			   "com.mivorio.dev245803.app720197.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            	// Finished downloading an item
            	
                String uri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUrl())) {
					if (downloadProgressBar == null) {
						downloadProgressBar = findViewById(R.id.download_progress);
					}        	
		        	if (downloadProgressBar != null) {
		        		downloadProgressBar.setVisibility(View.GONE);
		        	}
			    	updateDownloadMenuItems();
			    	
                	// With autoplay, the service position is stored together with the PLAYING
                	// state before the play intent is sent. progress stays at -1 when the audio
                	// service is not on this track, and then only the state is stored.
                	boolean autoplay = intent.getBooleanExtra("com.mivorio.dev245803.app720197.extra.AUTOPLAY", false);
			    	if (autoplay) {
					    Intent audioServiceIntent = new Intent("com.mivorio.dev245803.app720197.audio.action.PLAY", null, 
						    getApplicationContext(), AudioService.class);
					   
					    showCacheStatus(CacheItem.CacheState.PLAYING);
					    
					    if (audioCacheService != null && playlist != null) {
					    	// -1 marks "no position". It changes only when the audio service is on
					    	// this track.
					    	int progress = -1;
					    	
					    	if (isCurrentTrackPlaying()) {
					    		progress = audioService.getPosition();
					    	}
					    	
					    	if (progress != -1) {
					    		audioCacheService.putTyped(uri, progress, CacheItem.CacheState.PLAYING);					    		
					    	} else {
					    		audioCacheService.putItem(uri, CacheItem.CacheState.PLAYING);					    		
					    	}
					    }
					    
			            audioServiceIntent.putExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", trackIndex);		            
			            audioServiceIntent.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);
					
			        	startAndBindAudio(audioServiceIntent);
			    	} else {
				    	showCacheStatus(CacheItem.CacheState.DOWNLOADED);
					    
					    if (audioCacheService != null && playlist != null) {
					    	int progress = -1;
					    	
					    	if (isCurrentTrackPlaying()) {
					    		progress = audioService.getPosition();
					    	}
					    	
					    	if (progress != -1) {
					    		audioCacheService.putTyped(uri, progress, CacheItem.CacheState.DOWNLOADED);					    		
					    	} else {
					    		audioCacheService.putItem(uri, CacheItem.CacheState.DOWNLOADED);					    		
					    	}
					    }
			    	}
                }
            } else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUrl())) {
			    	showStatusText(context.getString(R.string.status_deleted));
		    		
		    		if (uiHandler != null) {
		    			// The "deleted" text stays for 4500 ms, after which the status is taken
		    			// from the audio service while it plays or is paused, and from the cache
		    			// otherwise, and the download items are refreshed.
		    			uiHandler.postDelayed(new Runnable() {
		    				public void run() {
			    				if (audioService != null) {
			    					if (audioService.isPlaying()) {
					    				showCacheStatus(CacheItem.CacheState.PLAYING);
			    					} else if (audioService.isPaused()) {
					    				showCacheStatus(CacheItem.CacheState.PAUSED);
			    					} else {
					    				if (audioCacheService != null) {
					    					showCacheStatus(audioCacheService.getType(getCurrentFileUrl()));
					    				}
			    					}
			    				} else {	    					
				    				if (audioCacheService != null) {
				    					showCacheStatus(audioCacheService.getType(getCurrentFileUrl()));
				    				}
			    				}			    		
							    
			    				updateDownloadMenuItems();
		    				}
		    			}, 4500L);
		    		}		        	
		    		
					// The context passed to onReceive is not used here; the toast is tied to this
					// activity instead.
					Toast.makeText(Podcast30032_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
		        }            	
            } else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUrl())) {
				    showCacheStatus(CacheItem.CacheState.CANCELLED);
					
				    updateDownloadMenuItems();
                }    	
            } else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUrl())) {
	                String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.ERROR_MESSAGE");
        	        if (errorMessage != null && errorMessage.length() > 0) {
			    		showStatusText(context.getString(R.string.error_message, errorMessage));
        	        } else {
				    	showCacheStatus(CacheItem.CacheState.ERROR);
        	        }
					
				    updateDownloadMenuItems();
                }    	
            } else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FILE");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUrl())) {
                	String statusValue = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.STATUS");
                	if (statusValue != null) {
                		// Enum.valueOf throws when the value is not a CacheState constant name; a
                		// null value is skipped just above.
                		CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusValue);
                        
				    	showCacheStatus(status);
					    updateDownloadMenuItems();
                	}
                }
            }
        }
    }	    
    
}
