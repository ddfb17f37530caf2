/*
 * Shows one podcast episode from the shared playlist and lets the user play, pause, stop, rewind,
 * stream, download, cancel or delete it. In onStart the activity binds to AudioService for
 * playback and to AudioCacheService for cached files and saved positions. In onStop it saves the
 * cache file, drops both bindings and unregisters its three broadcast receivers. Broadcasts from
 * the player, the cache and the file downloader update the status text, seek bar, play/pause
 * buttons and menu items, but only when they concern the track at trackIndex. showTrack fills the
 * views for an index and then lines the controls up with the service's playback state.
 * audioService and cacheService stay null until their connection callbacks run and become null
 * again after onStop, so callers check them before use.
 */
package com.mivorio.dev245803.app720197;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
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

import com.mivorio.dev245803.app720197.AudioService.PlaybackState;
import com.mivorio.dev245803.app720197.CacheItem.CacheState;

import java.util.Date;

public class Podcast30034_Episode extends MivorioActivity {
	/**
	 * Set to true in the static block. It gates every download, cancel and delete entry in both
	 * the context menu and the options menu.
	 */
	private static boolean cacheEnabled;
	private int toolbarColor;
	/**
	 * -1 means the id has not been looked up yet. onCreate resolves it once through ActivityIds.
	 */
	int screenId = -1;

	/**
	 * Created once in the static block and shared by all instances. isParentReachable delegates to
	 * it.
	 */
	private static ParentChecker navigationChecker;
	/**
	 * Set before bindService so that a second onStart does not bind again while the first
	 * connection is still pending. onStop clears it together with serviceBound.
	 */
	private boolean bindRequested;
	/**
	 * Same guard as bindRequested, but for the cache service connection.
	 */
	private boolean cacheBindRequested;
	private boolean cacheBound;
	/**
	 * Holds the visibility to apply on the next blinker tick. Each tick flips it, so the current
	 * time view alternates between shown and hidden.
	 */
	private boolean blinkOn;
	private boolean serviceBound;
	/**
	 * Index of the shown episode in playlist, or -1 when none is shown. Every URL lookup through
	 * getCurrentUrl and every "is this track active" check compares against it. It is saved under
	 * "Track" across recreation.
	 */
	private int trackIndex = -1;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView statusView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private ProgressBar downloadProgress;
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private boolean showShareItem = false;
	/**
	 * Default play mode, replaced from PodcastPreferences on each onStart. playEpisode treats
	 * STREAM differently from the other modes for remote items that are not yet cached.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;
	/**
	 * Comes from Podcast30034_PlaylistManager. It is swapped for the service's own playlist object
	 * when the two describe the same list, so indexes then read the live state.
	 */
	private Playlist playlist;
	/**
	 * Used only to delay the status refresh after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	private int tintColor = 0xdfffffff;
	/**
	 * Both listeners are kept as fields so updateControls can switch buttonsView's tap action
	 * between play and pause without creating new objects.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	// Toggles the visibility of the current time view
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			// The time view is found lazily by setCurrentTime. Until then each tick does nothing
			// and blinkOn does not flip.
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkOn = !blinkOn;
			}
		}
	});

	// Keeps the seek bar in step with the playback position while playing
	private Runnable seekUpdater = new Runnable() {
		@Override
		public final void run() {
			// The loop keeps running only while the service is playing or paused. In any other
			// state the runnable returns without reposting itself, which ends the update chain.
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				// The service position belongs to this screen only when the service holds the same
				// playlist and its current track is the shown one. Otherwise the bar keeps
				// whatever it showed before.
				boolean playlistActive = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
				if (playlistActive) {
					int seekPosition = audioService.getPosition();
					// A position of 0 or less is shown as "0:00" instead of being formatted. For
					// example, 65000 ms moves the bar to 65000 and formats the text through
					// formatMillis.
					if (seekPosition > 0) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(FormatUtils.formatMillis(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				// Reposts itself one second later only while playing. A pause ends the chain, and
				// syncWithService starts it again when playback resumes.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	static {
		// Static state is shared by every instance of this screen, so the flag and the checker are
		// set once per process.
		cacheEnabled = true;
		navigationChecker = new ParentChecker();
	}

	/**
	 * Finds the bar on demand. onStop nulls seekBar, so the first use after a restart looks it up
	 * again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	/**
	 * Reads the cache's state for the uri. When the cache service is not bound, or the cache
	 * reports NONE, the caller's default is used. For example, DOWNLOADED is returned as is, while
	 * NONE with a default of PLAYING gives PLAYING.
	 */
	private CacheState getCacheState(String uri, CacheState defaultState) {
		CacheState state;
		
		if (cacheService != null) {
			state = cacheService.getType(uri);
		} else {
			state = CacheState.NONE;
		}
		
		if (state == CacheState.NONE) {
			state = defaultState;
		}
		
		return state;
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast30034_activity_title);
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * A color of -1 means the tint is taken from the theme's toolbar_theme attribute. If that
	 * attribute resolves to 0, tintColor keeps its current value. The tint is then applied with
	 * SRC_IN to the play and pause icons and used as the text color of the five header and time
	 * texts.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				tintColor = ThemeUtils.resolveColor(ThemeUtils.resolveThemeValue(this, theme));
			}
		} else {
			tintColor = color;
		}
		
		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// The background is recolored only when a real swatch color arrives. The text color is
		// always passed on, and applyToolbarColor turns a -1 into the theme lookup.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controlsLayout = findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
			LinearLayout headerLayout = findViewById(R.id.episode_header);
			if (headerLayout != null) {
				headerLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(textColor);
	}
	
	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the "material" key.
		return navigationChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The candidate parent activities come from a string array resource, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	
	/**
	 * A tap starts the shown track in the preferred play mode. playEpisode returns early when no
	 * valid track is shown.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			playEpisode(playerType);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * A tap pauses only if the service is on the shown track; see pausePlayback.
	 */
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			pausePlayback();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast30034_activity_title);

		// Registering the buttons for a context menu makes a long press open the menu built in
		// onCreateContextMenu.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// The id is resolved from the fixed class name string, not from getClass(), so it does not
		// change for subclasses.
		if (screenId == -1) {
			screenId = ActivityIds.getActivityId(this, "com.mivorio.dev245803.app720197.Podcast30034");
		}

		if (savedInstanceState != null) {
			// Restores the index that onSaveInstanceState stored under "Track". Bundle.getInt
			// gives 0 when the key is absent.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast30034_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}
		// The banner goes into the contentAdLayout container of this layout.
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// While this screen is in front, the volume keys adjust the music stream instead of the
		// ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Applies the theme-derived tint until onToolbarSwatchReady supplies real colors.
		applyToolbarColor(-1);
	}

	/**
	 * Adds an item only if its id is not in the menu yet, so repeated calls or items added by the
	 * superclass never duplicate an entry. All items use group 0 and order 0, so they appear in
	 * the order they are added.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int titleId) {
		boolean exists = menu.findItem(itemId) != null;
		
		if (!exists) {
			menu.add(0, itemId, 0, titleId);
		}
	}
	
	/* Creates the menu items */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);

			// Without both the cache service and a playlist, the menu shows only its header title.
			if (cacheService != null && playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				
				// Remote items that are not yet downloaded get the download and stream choices.
				// Local items, downloaded items and indexes with no item take the plain play
				// branch below.
				if (item != null && item.isRemote() && !cacheService.isDownloaded(getCurrentUrl())) {
					// Both download entries appear only when the file is streamable, meaning it is
					// not queued, downloading, downloaded or playing.
					if(cacheEnabled && isStreamable(getCurrentUrl())) {
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}
					if (isQueuedOrDownloading(getCurrentUrl())) {
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}
					String uri = getCurrentUrl();
					CacheState state;
					// The assignment inside the condition fetches the cache state once and then
					// tests it against five states. The stream entry is hidden while the file is
					// already streaming, downloading, downloaded, playing or paused.
					boolean canStream = cacheService != null
							&& (state = cacheService.getType(uri)) != CacheState.STREAMING
							&& state != CacheState.DOWNLOADING
							&& state != CacheState.DOWNLOADED
							&& state != CacheState.PLAYING
							&& state != CacheState.PAUSED;
					if (canStream) {
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					}
					// Pause and stop require the service's playlist and current track to be the
					// ones shown here, so they never act on another episode.
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else {
					if (audioService != null) {
						// Play is offered unless this exact track is already playing. A paused
						// track therefore shows both play and stop.
						if (!isCurrentTrackActive() || !audioService.isPlaying()) {
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}
						if (isCurrentTrackActive() && audioService.isPlaying()) {
							addMenuItem(menu, 16, R.string.audio_context_menu_pause);
						}
						if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
							addMenuItem(menu, 17, R.string.audio_context_menu_stop);
						}
					} else {
						if (!isCurrentTrackActive() || !audioService.isPlaying()) {
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}
					}
				}
				// Rewind appears only when the bar is past the start, whether the position came
				// from live playback or from the cache.
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}
				// Delete depends only on the file being in the cache, so it can also appear for
				// the plain play branch above.
				if (cacheService.isDownloaded(getCurrentUrl())) {
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	/* Handles item selections */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		
		// The cases use the same numeric ids that onCreateContextMenu passes to addMenuItem.
		switch (item.getItemId()) {
			case 11:
				// This is the same call as case 12 with the last argument true, matching the
				// AUTOPLAY extra of the fallback intent. When the cache is not bound, the intent
				// starts the cache service with the URL and the flag. The DOWNLOADED handler in
				// AudioCacheServiceReceiver starts playback when the broadcast carries AUTOPLAY
				// true.
				if (cacheService != null) {
					cacheService.download(getCurrentUrl(), false, true);
				} else {
					Intent intent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", getCurrentUrl());
					intent.putExtra("com.mivorio.dev245803.app720197.extra.AUTOPLAY", true);
					startService(intent);
				}
				getActivityTitleForAnalytics();
				break;
				
			case 12:
				if (cacheService != null) {
					cacheService.download(getCurrentUrl(), false, false);
				} else {
					Intent intent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", getCurrentUrl());
					intent.putExtra("com.mivorio.dev245803.app720197.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
				
			case 13:
				// Cancelling has no fallback intent, so it does nothing while the cache service is
				// unbound.
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUrl());
				}
				break;
				
			case 14:
				// Forces streaming regardless of the preferred play mode.
				playEpisode(PlaybackMode.STREAM);
				getActivityTitleForAnalytics();
				break;
				
			case 15:
				playEpisode(playerType);
				getActivityTitleForAnalytics();
				break;

			case 16:
				if (isCurrentTrackActive()) {
					pausePlayback();
				}
				break;

			case 17:
				// The STOP command goes to the service whenever this playlist is the service's,
				// even if the service is on a different track of it.
				if (isPlaylistActive()) { 
					Intent intent = new Intent("com.mivorio.dev245803.app720197.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				break;
				
			case 18:
				// Seeks the service to 0 and clears the saved position of the playlist's current
				// item, which may not be the shown track. The on-screen bar is reset only when the
				// shown track is the active one.
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							cacheService.putInt(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;

			case 19:
				if (cacheService != null) {
					cacheService.deleteItem(getCurrentUrl());
				} else {
					Intent intent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", getCurrentUrl());
					startService(intent);
				}
				break;

			default:
				// Ids this menu did not add are left to the superclass.
				handled = super.onContextItemSelected(item);
		}

		return handled;
	}
	
	/**
	 * startService keeps the service alive beyond the binding. It binds only once; when already
	 * bound, onServiceConnected will not fire again, so the views are synced right away instead.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			bindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			syncWithService();
		}
	}

	/**
	 * STOPPED and READY clear the text. Every other state shows its own label.
	 */
	private void setStatusState(CacheState state) {
		if (statusView == null) {
			statusView = findViewById(R.id.status_text);
		}
		if (statusView != null) {
			if (state == CacheState.STOPPED || state == CacheState.READY) {
				statusView.setText("");
			} else {
				statusView.setText(state.getLabel(this));
			}
		}
	}
	
	/**
	 * Chooses between three routes. Local files and live streams play directly. Remote items that
	 * are not stream-only go through the cache: a downloaded file plays from it, STREAM mode plays
	 * while streaming, and any other mode downloads first with autoplay.
	 */
	private void playEpisode(PlaybackMode playerType) {
		Intent intent;

		// Returns silently when there is no playlist or trackIndex is out of range, so every later
		// getItem call gets a valid index.
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
			
		if (audioService != null) {
			// Hands the playlist to the bound service before the PLAY intent, so that TRACK_INDEX
			// refers to this list.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}
		
		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem != null) {
			if (audioItem.isLocalFile() || audioItem.isLiveStream()) {
				// Play directly, without going through the cache
				intent = new Intent("com.mivorio.dev245803.app720197.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);
				// The start point is the bar's progress, whether it was restored from the cache or
				// dragged by the user. For example, a bar at 90000 sends SEEK_TO 90000 and also
				// stores 90000 as the saved position.
				int seekPosition = getSeekPosition();
				intent.putExtra("com.mivorio.dev245803.app720197.extra.SEEK_TO", seekPosition);
				if (cacheService != null) {
					cacheService.putInt(audioItem.uri, seekPosition);
				}
				setStatusState(CacheState.PLAYING);
				startAudioService(intent);
			} else if (!audioItem.isStreamOnly() && audioItem.isRemote()) {
				if (cacheService != null) {
					if (cacheService.isDownloaded(audioItem.uri)) {
						intent = new Intent("com.mivorio.dev245803.app720197.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);
						int seekPosition = getSeekPosition();
						intent.putExtra("com.mivorio.dev245803.app720197.extra.SEEK_TO", seekPosition);
						cacheService.putInt(audioItem.uri, seekPosition);
						// If the service is already on this file and streaming it, the status
						// shows STREAMING even though a download exists.
						if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
							setStatusState(CacheState.STREAMING);
						} else {
							setStatusState(CacheState.PLAYING);
						}
						startAudioService(intent);
					} else if (playerType == PlaybackMode.STREAM) {
						intent = new Intent("com.mivorio.dev245803.app720197.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);
						int seekPosition = getSeekPosition();
						intent.putExtra("com.mivorio.dev245803.app720197.extra.SEEK_TO", seekPosition);
						cacheService.putInt(audioItem.uri, seekPosition);
						// The reverse case: if the service already plays this file from the cache,
						// the status shows PLAYING rather than STREAMING.
						if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
							setStatusState(CacheState.PLAYING);
						} else {
							setStatusState(CacheState.STREAMING);
						}
						startAudioService(intent);
					} else {
						// Download-then-play path. It starts only when the file is streamable and
						// storage is writable, saves the bar position first, and reports a refused
						// download with a toast.
						if (isStreamable(audioItem.uri)) {
							String fileName = audioItem.uri;
							if (fileName != null && fileName.length() > 0) {
								boolean externalStorageAvailable = StorageUtils.isStorageWritable();
								if (externalStorageAvailable) {
									cacheService.putInt(audioItem.uri, getSeekPosition());
									if (!cacheService.download(fileName, false, true)) {
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				} else {
					// Without a bound cache service, remote items cannot be played from here; the
					// user only sees a toast.
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * Shows exactly one of the play and pause buttons and points the surrounding buttons view at
	 * the matching action. While playing, the pause button is visible and a tap anywhere on the
	 * buttons pauses.
	 */
	private void updateControls(boolean playing) {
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
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}
	
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder carries a reference to the service. If that reference is already empty,
			// nothing below runs and serviceBound stays false.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			if (audioService != null) {
				serviceBound = true;
				// Syncing runs before the playlists are reconciled, so it compares against the
				// playlist this screen held until now.
				syncWithService();
				if (playlist != null) {
					Playlist currentPlaylist = audioService.getPlaylist();
					if (currentPlaylist == null || currentPlaylist.size() == 0) {
						// No playlist in the service, or an empty one: hand over the local playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					} else if (playlist.isSameAs(currentPlaylist)) {
						// Playlists match, share the service's object
						playlist = currentPlaylist;
					} else if(currentPlaylist.playbackState == PlaybackState.Preparing
							|| currentPlaylist.playbackState == PlaybackState.Playing
							|| currentPlaylist.playbackState == PlaybackState.Paused) {
						// The service's playlist is in use, leave it as is
					} else {
						// Playlists don't match, set the playlist in the service to the local one
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					// Rebuilds the options menu so the go-to-current-track item reflects the
					// playlist decision above.
					supportInvalidateOptionsMenu();
					// When the service is paused on the same item that the shared playlist marks
					// as current, blinking is stopped, matching the Paused handling in showTrack.
					if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
						if (audioService.playbackState == PlaybackState.Paused) {
							AudioItem audioItem = playlist.getCurrentItem();
							if (audioItem != null) {
								if (audioItem.isSameAs(audioService.getCurrentItem())) {
									stopBlinking();
								}
							}
						}
					}
				} else {
					Playlist currentPlaylist = audioService.getPlaylist();
					// Without a local playlist, the service's list is adopted only if it has
					// items, was started with player type 2 and belongs to this screen. getName
					// gives the fully qualified class name, which must equal activityClassName or
					// contain classNameFragment.
					if (currentPlaylist != null && (currentPlaylist.size() > 0) && audioService.getPlayerType() == 2) {
						String simpleName = getClass().getName();
						if (simpleName.equals(currentPlaylist.activityClassName) || simpleName.contains(currentPlaylist.classNameFragment)) {
							playlist = currentPlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// The callback fires when the service connection is lost. Clearing the reference makes
			// every null check above skip service calls.
			serviceBound = false;
			audioService = null;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			// cacheBound is set even if the binder's reference is empty, so onStop still unbinds.
			cacheBound = true;
			if (cacheService != null) {
				// Passes this screen's cache file name. saveCache receives the same name in
				// onStop, and the LOADED handler filters on it.
				cacheService.play("Podcast30034_cache.dat");
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						refreshStatus(audioItem.uri);
						if (audioService != null) {
							Playlist audioPlaylist = audioService.getPlaylist();
							// The saved position is restored only when the service is not on this
							// track. Otherwise the live position from syncWithService wins.
							boolean playlistActive = playlist.isSameAs(audioPlaylist) && (audioService.currentTrackIndex == trackIndex);
							if (!playlistActive) {
								restoreCachedProgress(audioItem.uri);
							}
						} else {
							restoreCachedProgress(audioItem.uri);
						}
					}
					updateDownloadMenu();
				}
			}
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheService = null;
		}
	};
	
	/**
	 * Does nothing while the cache service is unbound, so the status text keeps its previous
	 * value.
	 */
	private void refreshStatus(String uri) {
		if (cacheService != null) {
			setStatusState(cacheService.getType(uri));
		}
	}

	private String getCurrentUrl() {
		// An empty URL when there is no playlist or no item at the index makes every URL
		// comparison below fail, since they require a non-empty match.
		AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
		return item != null ? item.uri : "";
	}
	
	/**
	 * Only positive saved positions move the bar. A value of 0 or less leaves both the bar and the
	 * time text as they are.
	 */
	private void restoreCachedProgress(String uri) {
		if (cacheService != null) {
			int progress = cacheService.getInt(uri);
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTime(FormatUtils.formatMillis(progress));
			}
		}
	}
	
	/**
	 * Both time setters find their views lazily and ignore layouts that lack them.
	 */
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		// References to four items are kept so the prepare and update methods can change their
		// visibility later without searching the menu.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		// showShareItem is only ever false as declared, so the share item is removed from the
		// inflated menu.
		if (showShareItem) {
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
		
		// Hands the inflated menu to the superclass variant that also takes the inflater.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
		switch (item.getItemId()) {
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				break;
			
			case R.id.share:
				// Builds "title (artist, show, date) uri" and leaves out any part that is missing.
				// For example, a title T with artist A, no show and a parseable date gives "T (A,
				// <short date>) <uri>". A date that fails to parse is dropped, and with no
				// playlist the app title is shared instead.
				String listening = "";
				String appName = getTitle().toString();
				
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					
					if (audioItem != null) {
						String title = audioItem.title;
						String artist = audioItem.artist;
						String show = audioItem.album;
						String pubDate = audioItem.pubDate;

						listening = title;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasShow = show != null && show.length() > 0;
						boolean hasPubDate = pubDate != null && pubDate.length() > 0;

						// The parentheses are added only when at least one of artist, show or date
						// is present.
						if (hasArtist || hasShow || hasPubDate) {
							listening += " (";
							if (hasArtist) {
								listening += artist;
								if (hasShow) {
									listening += ", " + show;
								}
								if (hasPubDate) {
									Date date = DateParser.parse(pubDate);
									if (date != null) {
										listening += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasShow) {
								listening += show;
								if (hasPubDate) {
									Date date = DateParser.parse(pubDate);
									if (date != null) {
										listening += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasPubDate) {
								Date date = DateParser.parse(pubDate);
								if (date != null) {
									listening += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							listening += ")";
						}
						// The episode URL always follows the description, so the shared text
						// points at the audio file.
						listening += " " + audioItem.uri;
					}
				} else {
					listening = appName;
				}
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				// The built text is inserted into the listening_to string and shared as plain text
				// through the system chooser.
				String shareBody = getString(R.string.listening_to, listening);
				sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
				startActivity(sharingIntent);
				break;
			
			case R.id.stop:
				// Same rule as context item 17: stop only when this playlist is the service's.
				if (isPlaylistActive()) {
					Intent intent = new Intent("com.mivorio.dev245803.app720197.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				break;
				
			case R.id.download:
				if (cacheService != null) {
					cacheService.download(getCurrentUrl(), false, false);
				} else {
					Intent intent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", getCurrentUrl());
					intent.putExtra("com.mivorio.dev245803.app720197.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
				
			case R.id.cancel_download:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUrl());
				}
				break;

			case R.id.goto_current_track:
				if (playlist != null) {
					// Jumps to the track the shared playlist marks as current. -1 means nothing is
					// current, which the user sees as a toast.
					int index = playlist.getCurrentIndex();
					if (index != -1) {
						showTrack(index);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
				
			case R.id.rewind:
				// Same steps as context item 18.
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							cacheService.putInt(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;
				
			case R.id.delete:
				if (cacheService != null) {
					cacheService.deleteItem(getCurrentUrl());
				} else {
					Intent intent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", getCurrentUrl());
					startService(intent);
				}
				break;
			
			default:
				handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			// The go-to item is visible only when this playlist is the service's, it has a current
			// track, and that track is not the one already shown.
			if (playlist != null && audioService != null) {
				boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(playlistActive && currentTrack != -1 && currentTrack != trackIndex);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		// The download items follow the context menu rules and are hidden together when the cache
		// is disabled, unbound, or there is no playlist.
		if (cacheEnabled && cacheService != null && playlist != null) {
			String uri = getCurrentUrl();
			AudioItem audioItem = playlist.getItem(trackIndex);
			// notCached is false for local items and for missing items, so download and cancel
			// stay hidden for them.
			boolean notCached = audioItem != null && audioItem.isRemote() && !cacheService.isDownloaded(uri); 
			if (downloadItem != null) {
				downloadItem.setVisible(notCached && isStreamable(uri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(notCached && isQueuedOrDownloading(uri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioItem != null && audioItem.isRemote() && cacheService.isDownloaded(uri));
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

	/**
	 * Calls supportInvalidateOptionsMenu only when visibility actually changes, so repeated calls
	 * from broadcasts do not rebuild the menu each time.
	 */
	private void updateGotoItemVisibility() {
		if (gotoTrackItem != null) {
			boolean visible = gotoTrackItem.isVisible();
			// Visible when a track is shown, the service holds this playlist, and its current
			// index differs from the shown track.
			boolean newVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !(playlist != null && playlist.getCurrentIndex() == trackIndex);
			if (visible != newVisible) {
				gotoTrackItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Collects all visibility changes and invalidates the menu once at the end. This runs after
	 * every cache, download and track change, so each unchanged call costs no rebuild.
	 */
	private void updateDownloadMenu() {
		boolean menuChanged = false;
		
		if (cacheService != null && playlist != null) {
			String uri = getCurrentUrl();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean notCached = audioItem != null && audioItem.isRemote() && !cacheService.isDownloaded(uri); 
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean newVisible = notCached && isStreamable(uri);
				if (visible != newVisible) {
					downloadItem.setVisible(newVisible);
					menuChanged = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				// The cancel item here depends on DOWNLOADING alone. onPrepareOptionsMenu also
				// shows it for QUEUED.
				boolean newVisible = notCached && (cacheService != null && cacheService.getType(uri) == CacheState.DOWNLOADING);
				if (visible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					menuChanged = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean newVisible = audioItem != null && audioItem.isRemote() && cacheService.isDownloaded(uri);
				if (visible != newVisible) {
					deleteItem.setVisible(newVisible);
					menuChanged = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				menuChanged = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				menuChanged = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				menuChanged = true;
			}
		}
		
		if (menuChanged) {
			supportInvalidateOptionsMenu();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Read back in onCreate under the same "Track" key.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Takes the playlist from the manager only when none is held yet, so a playlist adopted
		// from the service survives a stop and restart.
		if (playlist == null) {
			playlist = Podcast30034_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast30034_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			// A known trackIndex takes priority over the intent's TRACK_INDEX. This keeps the
			// episode the user moved to after the activity was opened.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showTrack(index);
					}
				}
			}
		}

		// The preference is reread on each start, so changes made in PodcastPreferences apply on
		// return.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		// Binds with BIND_AUTO_CREATE only, so the service is created for the binding. It keeps
		// running after unbind only once startAudioService has also started it.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev245803.app720197.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The cache binding is independent of the audio one. Either may connect first, so both
		// callbacks refresh the views.
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent cacheIntent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are created here because onStop unregisters and nulls them. Each stop and
		// start pair therefore registers a fresh set.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app720197.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev245803.app720197.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev245803.app720197.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev245803.app720197.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev245803.app720197.broadcast.ERROR");
			// CATEGORY_DEFAULT is added to each filter. A broadcast that names categories matches
			// only if all of them are in the filter.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}
		
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app720197.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev245803.app720197.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev245803.app720197.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app720197.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerReceiver(downloaderReceiver, filter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app720197.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, filter);
			}
		}
			
		// With no service bound yet this does nothing; onServiceConnected calls it again once the
		// binding arrives.
		syncWithService();
	}

	/**
	 * Has two cases. When the service is not prepared or is on another track, the bar shows the
	 * cached position. When it is prepared and on the shown track, the bar follows the live
	 * position and duration, and the one-second updater starts if playing. Both cases then attach
	 * the drag listener and set the buttons.
	 */
	private void syncWithService() {
		//Find the SeekBar
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean playlistActive = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
			if (!audioService.isPrepared() || !playlistActive) {
				int progress;
				AudioItem audioItem = null;
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (cacheService != null && audioItem != null) { 
					progress = cacheService.getInt(audioItem.uri);
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(FormatUtils.formatMillis(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					// With no cache or no item, only the bar resets. The time text keeps its old
					// value.
					seekBar.setProgress(0);
				}
			} else if (audioService.isPrepared() && playlistActive) {
				// The service duration replaces the max that showTrack derived from the item's
				// durationSeconds.
				seekBar.setMax(audioService.getDuration());
				int seekPosition = audioService.getPosition();
				if (seekPosition > 0) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(FormatUtils.formatMillis(seekPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int seekMax = audioService.getDuration();
				if (seekMax > 0) {
					setTotalTime(FormatUtils.formatMillis(seekMax));
				} else {
					// A duration of 0 or less, for example before the stream reports one, shows
					// "0:00" as the total.
					setTotalTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekUpdater, 1000);
				}
			}
			// The listener is replaced on each sync. A user drag seeks the service only when it
			// plays this track, but the time text and the saved position always update. A later
			// play therefore starts from the dragged point through getSeekPosition.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean playlistActive = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
						if (playlistActive) {
							audioService.seekTo(progress);
						}
						setCurrentTime(FormatUtils.formatMillis(progress));
						if (cacheService != null) {
							cacheService.putInt(getCurrentUrl(), progress);
						}
					}
				}
	
				@Override
				public final void onStartTrackingTouch(SeekBar sb) {
				}
	
				@Override
				public final void onStopTrackingTouch(SeekBar sb) {
				}
			});
			// The pause button shows only when the service is playing this exact track.
			updateControls(audioService.isPlaying() && playlistActive);
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			// setIntent makes a later onStart read the new TRACK_INDEX instead of the old one.
			setIntent(intent);
			
			Playlist p = Podcast30034_PlaylistManager.getCurrentPlaylist();
			// Keeps the current playlist when the manager has none.
			if (p != null) {
				playlist = p;
			}
			
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				showTrack(index);
			}
		}
	}
	
	/**
	 * Does nothing when there is no playlist or no item at the index, so trackIndex and the views
	 * keep their previous values. On success the index becomes the shown track, and every view,
	 * the status, the saved position and the menus are refreshed for it.
	 */
	private void showTrack(int index) {
		AudioItem item ;
	
		if (playlist != null && ((item = playlist.getItem(index)) != null)) {
			trackIndex = index;
			String title = item.title;
			String description = item.description;
			String dateTime = "";
			if (item.pubDate != null && item.pubDate.length() > 0) {
				// A parseable date becomes a relative phrase measured against now, with minutes as
				// the smallest unit. An unparseable date is shown as the raw string.
				Date date = DateParser.parse(item.pubDate);
				Date currentDate = new Date();
				if (date != null) {
					dateTime = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
				} else {
					dateTime = item.pubDate;
				}
			}
			
			TextView titleTextView = findViewById(R.id.title_text);
			if (titleTextView != null) {
				titleTextView.setText(title);
			}
			
			TextView textView = findViewById(R.id.track_text);
			if (trackIndex != -1 && playlist != null) {
				// The counter is 1-based. For example, index 2 in a list of 5 formats x_of_y with
				// 3 and 5.
				String string = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
				
				if (textView != null) {
					textView.setText(string);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			
			textView = findViewById(R.id.date_text);
			if (dateTime != null && dateTime.length() > 0) {
				if (textView != null) {
					textView.setText(dateTime);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			
			TextView descriptionView = findViewById(R.id.description_text);
			if (descriptionView != null) {
				if (description != null) {
					descriptionView.setText(description);
				} else {
					descriptionView.setText(getString(R.string.no_description));
				}
			}

			TextView artistHeadingView = findViewById(R.id.artist_heading);
			View artistLineView = findViewById(R.id.artist_line);
			
			// artistsString is empty here, so the else branch hides the artist heading, line and
			// text.
			String artistsString = "";

			TextView artistTextView = findViewById(R.id.artist_text);

			if (artistsString.length() > 0) {
				if (artistHeadingView != null) {
					artistHeadingView.setVisibility(View.VISIBLE);
				}
				if (artistLineView != null) {
					artistLineView.setVisibility(View.VISIBLE);
				}
				if (artistTextView != null) {
					artistTextView.setText(artistsString);
					artistTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeadingView != null) {
					artistHeadingView.setVisibility(View.GONE);
				}
				if (artistLineView != null) {
					artistLineView.setVisibility(View.GONE);
				}
				if (artistTextView != null) {
					artistTextView.setVisibility(View.GONE);
				}
			}

			// The status and the saved position are refreshed for the new item before the service
			// state below can override them.
			refreshStatus(item.uri);
			restoreCachedProgress(item.uri);
			
			// The duration is given in seconds, while the bar works in milliseconds. For example,
			// 1800 s sets the max to 1,800,000. Items with no duration keep the previous max and
			// total text.
			if (item.durationSeconds > 0) {
				setTotalTime(FormatUtils.formatSeconds(item.durationSeconds));
				if (getSeekBar() != null) {
					seekBar.setMax(item.durationSeconds * 1000);
				}
			}
			updateGotoItemVisibility();
			updateDownloadMenu();
			if (audioService != null) {
				updateControls(audioService.isPlaying());
				// Applies the same state handling as the STATE_CHANGED broadcast, so a freshly
				// shown track matches what the service is doing.
				PlaybackState playState = audioService.getPlaybackState();
				if (playState == PlaybackState.Playing) {
					syncWithService();
					startBlinking();
					// While playing, a cache state such as STREAMING is shown when the cache has
					// one; otherwise PLAYING.
					setStatusState(getCacheState(getCurrentUrl(), CacheState.PLAYING));
				} else if (playState == PlaybackState.Paused) {
					stopBlinking();
					setStatusState(CacheState.PAUSED);
				} else if (playState == PlaybackState.Stopped) {
					resetSeekBar();
					startBlinking();
					setStatusState(getCacheState(getCurrentUrl(), CacheState.STOPPED));
				} else if (playState == PlaybackState.Preparing) {
					startBlinking();
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							// Buffering is reported only for remote files that are not in the
							// cache. Local or downloaded files keep their status.
							boolean notCached = cacheService == null || !cacheService.isDownloaded(audioItem.uri);
							if (audioItem.isRemote() && notCached) {
								setStatusText(getString(R.string.buffering));
							}
						}
					}
				}
			}
			
			getActivityTitleForAnalytics();
			String activityName = "Podcast (" + ActivityIds.getActivityTitle(this, screenId) + ")";
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	  
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * False while the cache service is unbound.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		if (cacheService != null) {
			CacheState type = cacheService.getType(uri);
			return type == CacheState.QUEUED || type == CacheState.DOWNLOADING;
		}
		return false;
	}
	
	/**
	 * False while the cache is unbound, so the download entries stay hidden until it connects. Any
	 * state other than queued, downloading, downloaded or playing counts as streamable, including
	 * NONE and PAUSED.
	 */
	private boolean isStreamable(String uri) {
		if (cacheService != null) {
			CacheState type = cacheService.getType(uri);
			return type != CacheState.QUEUED
					&& type != CacheState.DOWNLOADING
					&& type != CacheState.DOWNLOADED
					&& type != CacheState.PLAYING;
		}
		return false;
	}
	
	/**
	 * Stricter than isPlaylistActive: the service's current track must also be the shown one.
	 */
	private boolean isCurrentTrackActive() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}
	
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * An empty or null uri never matches. Because the length check comes first, an empty current
	 * URL never matches either.
	 */
	private boolean isCurrentFile(String uri) {
		return uri != null && uri.length() > 0 && uri.equals(getCurrentUrl());
	}
	
	/**
	 * Falls back to 0 when the layout has no seek bar.
	 */
	private int getSeekPosition() {
		return getSeekBar() != null ? seekBar.getProgress() : 0; 
	}
	
	private void setStatusText(String status) {
		if (statusView == null) {
			statusView = findViewById(R.id.status_text);
		}
		if (statusView != null) {
			statusView.setText(status);
		}
	}
	
	private void startBlinking() {
		// Does nothing until setCurrentTime has found the time view. It makes the view visible as
		// blinking starts.
		if (blinker != null && currentTimeView != null) {
			blinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private void stopBlinking() {
		if (blinker != null) {
			blinker.stop();
		}
	}
	
	private void resetSeekBar() {
		// Sets both the bar and the text to the start. It is used when playback stops or when a
		// broadcast concerns another track.
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			// Acts only when the service plays the shown track. The cache entry is marked PAUSED
			// before the PAUSE command is sent.
			boolean playlistActive = playlist.isSameAs(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
			
			if (playlistActive) {
				if (cacheService != null) {
					cacheService.putItem(getCurrentUrl(), CacheState.PAUSED);
				}
				Intent intent = new Intent("com.mivorio.dev245803.app720197.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Writes this screen's cache file directly when bound, or asks the service to do it
		// through a SAVE_CACHE intent. The save happens before unbinding, while the bound
		// reference is still usable.
		if (cacheService != null) {
			cacheService.saveCache("Podcast30034_cache.dat");
		} else {
			Intent cacheIntent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			cacheIntent.putExtra("com.mivorio.dev245803.app720197.extra.FILENAME", "Podcast30034_cache.dat");
			startService(cacheIntent);
		}

		// Each flag is reset along with its binding so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
			audioService = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Cleared so the next start finds these views again through the lazy lookups.
		statusView = null;
		seekBar = null;
	}
	  
	/**
	 * Handles broadcasts from the audio service: state changes, positions, track changes and
	 * errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev245803.app720197.broadcast.STATE_CHANGED".equals(action)) {
				String newState = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev245803.app720197.extra.CURRENT_ITEM");
				
				// Acts on a state change only when it comes from player type 2, the shared
				// playlist's current index is the shown track, and the broadcast item is that same
				// item. Any other state change resets the bar, shows the play button and starts
				// blinking.
				if (playerType == 2 && playlist != null && audioItem != null && playlist.getCurrentIndex() == trackIndex && audioItem.isSameAs(playlist.getCurrentItem())) {
					// The STATE extra must be the exact name of a PlaybackState constant, because
					// enum valueOf accepts nothing else.
					PlaybackState state = PlaybackState.valueOf(newState);
					updateControls(state == PlaybackState.Playing);
					if (state == PlaybackState.Playing) {
						syncWithService();
						startBlinking();
						setStatusState(getCacheState(getCurrentUrl(), CacheState.PLAYING));
					} else if (state == PlaybackState.Paused) {
						stopBlinking();
						setStatusState(CacheState.PAUSED);
					} else if (state ==  PlaybackState.Stopped) {
						resetSeekBar();
						startBlinking();
						setStatusState(getCacheState(getCurrentUrl(), CacheState.STOPPED));
					} else if (state ==  PlaybackState.Preparing) {
						startBlinking();
						if (playlist != null) {
							AudioItem cachedItem = playlist.getItem(trackIndex);
							if (cachedItem != null) {
								boolean notCached = cacheService == null || !cacheService.isDownloaded(cachedItem.uri);
								if (cachedItem.isRemote() && notCached) {
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}
					if (PlaybackState.valueOf(newState) == PlaybackState.Playing) {
						updateGotoItemVisibility();
					}
			    } else {
					resetSeekBar();
					updateControls(false);
					startBlinking();
				}
			} else if ("com.mivorio.dev245803.app720197.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions for other files are ignored. A matching one moves the bar and is also
				// saved to the cache, so reopening the episode restores it.
				String fileName = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FILE");
				if (isCurrentFile(fileName)) {
					int progress = intent.getIntExtra("com.mivorio.dev245803.app720197.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(progress);
						setCurrentTime(FormatUtils.formatMillis(progress));
					}
					if (cacheService != null) {
						cacheService.putInt(fileName, progress);
					}
				}
			} else if ("com.mivorio.dev245803.app720197.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update on this screen
			} else if ("com.mivorio.dev245803.app720197.broadcast.TRACK_CHANGED".equals(action)) {
				int index = intent.getIntExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", -1);
				// A change to the track already shown is skipped, which avoids a full view
				// refresh.
				if (index != trackIndex) {
					showTrack(index);
				}
			} else if ("com.mivorio.dev245803.app720197.broadcast.ERROR".equals(action)) {
				// The error status is shown only while bound, whichever track it concerns.
				if (audioService != null) {
					setStatusState(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Handles broadcasts from the cache service about loading, downloads, deletion, cancellation,
	 * errors and status changes of the shown file.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FILENAME");
				// Only the load of this screen's own cache file refreshes the menu.
				if (fileName != null && fileName.equals("Podcast30034_cache.dat")) {
					updateDownloadMenu();
				}
			} else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
				// Cache broadcasts are filtered by comparing FROM_URI with the shown track's URL.
				if (from != null && from.length() > 0 && from.equals(getCurrentUrl())) {
					updateDownloadMenu();
				}
			} else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev245803.app720197.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentUrl())) {
					// A finished or already cached download hides the progress bar and updates the
					// download menu entries.
					if (downloadProgress == null) {
						downloadProgress= findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateDownloadMenu();
					
					// AUTOPLAY true starts the downloaded track on the service right away.
					// Otherwise the status shows DOWNLOADED.
					boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app720197.extra.AUTOPLAY", false);
					if (autoPlay) {
						Intent playIntent = new Intent("com.mivorio.dev245803.app720197.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						setStatusState(CacheState.PLAYING);
						if (from != null && cacheService != null && playlist != null) {
							// -1 here means the audio service is not on this track. Only the state
							// is stored then, and any saved position is left untouched.
							int progress = -1;
							if (isCurrentTrackActive()) {
								progress = audioService.getPosition();
							}
							if (progress != -1) {
								// Stores the live position and the state together when the service
								// is on this track.
								cacheService.putTyped(from, progress, CacheState.PLAYING);
							} else {
								cacheService.putItem(from, CacheState.PLAYING);
							}
						}
						// The play intent names the shown track, but unlike playEpisode it carries
						// no SEEK_TO extra.
						playIntent.putExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);
						startAudioService(playIntent);
					} else {
						setStatusState(CacheState.DOWNLOADED);
						if (from != null && cacheService != null && playlist != null) {
							int progress = -1;
							if (isCurrentTrackActive()) {
								progress = audioService.getPosition();
							}
							if (progress != -1) {
								cacheService.putTyped(from, progress, CacheState.DOWNLOADED);
							} else {
								cacheService.putItem(from, CacheState.DOWNLOADED);
							}
						}
					}
				}
			} else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.DELETED".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentUrl())) {
					// Shows the deleted message, then after 4.5 seconds replaces it with the
					// current player or cache state and refreshes the menu.
					setStatusText(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public final void run() {
								// Player state takes priority over cache state. Playing or paused
								// wins; otherwise the cache's state for the file is shown.
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusState(CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusState(CacheState.PAUSED);
									} else if (cacheService != null) {
										setStatusState(cacheService.getType(getCurrentUrl()));
									}
								} else if (cacheService != null) {
									setStatusState(cacheService.getType(getCurrentUrl()));
								}
								updateDownloadMenu();
							}
						}, 4500);
					}
					Toast.makeText(Podcast30034_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.CANCELLED".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentUrl())) {
					setStatusState(CacheState.CANCELLED);
					updateDownloadMenu();
				}
			} else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentUrl())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.ERROR_MESSAGE");
					// A message from the service is shown inside error_message. Without one, the
					// generic ERROR label is used.
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusState(CacheState.ERROR);
					}
					updateDownloadMenu();
				}
			} else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FILE");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUrl())) {
					String status = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.STATUS");
					if (status != null) {
						// The STATUS extra must be the exact name of a CacheState constant.
						CacheState cacheState = CacheState.valueOf(status);
						setStatusState(cacheState);
						updateDownloadMenu();
					}
				}
			}
		}
	}

	/**
	 * Handles download progress, cancellation and errors from the file downloader for the shown
	 * episode's URL.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev245803.app720197.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentUrl())) {
					long bytesDownloaded = intent.getLongExtra("com.mivorio.dev245803.app720197.extra.PROGRESS_BYTES", 0);
					long bytesTotal = intent.getLongExtra("com.mivorio.dev245803.app720197.extra.TOTAL_BYTES", 0);

					// With a known total the bar works in kilobytes and hides once the downloaded
					// amount reaches the total. For example, 512 of 2048 KB shows the bar at a
					// quarter. With an unknown total of 0, only the byte count text updates and
					// the bar stays as it was.
					if (bytesTotal > 0) {
						setStatusText(FormatUtils.formatDownloadProgress(context, bytesDownloaded, bytesTotal, context.getString(R.string.downloading_x_of_y_bytesize)));
						int downloaded = FormatUtils.toKilobytes(bytesDownloaded);
						int total = FormatUtils.toKilobytes(bytesTotal);
						if (downloadProgress == null) {
							downloadProgress= findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(total);
							downloadProgress.setProgress(downloaded);
							downloadProgress.setVisibility(downloaded < total ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusText(FormatUtils.formatDownloadedBytes(context, bytesDownloaded, context.getString(R.string.downloading_x_bytesize)));
					}
					updateDownloadMenu();
				}
			} else if ("com.mivorio.dev245803.app720197.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentUrl())) {
					// Cancellation shows CANCELLED, hides the progress bar and refreshes the menu
					// so download can be chosen again.
					setStatusState(CacheState.CANCELLED);
					if (downloadProgress == null) {
						downloadProgress= findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateDownloadMenu();
				}
			} else if ("com.mivorio.dev245803.app720197.FileDownloader.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentUrl())) {
					// Same error text rule as the cache receiver; this one also hides the progress
					// bar.
					String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusState(CacheState.ERROR);
					}
					if (downloadProgress == null) {
						downloadProgress= findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateDownloadMenu();
				}
			}
		}
	}
}
