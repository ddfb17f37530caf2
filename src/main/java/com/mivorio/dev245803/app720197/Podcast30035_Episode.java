/*
 * Shows one podcast episode from a playlist and drives its playback and offline caching through
 * two bound services. onStart takes the playlist from Podcast30035_PlaylistManager, picks a track
 * from saved state or the launching intent, binds to AudioService and AudioCacheService, and
 * registers three broadcast receivers; onStop saves the cache file, unbinds and unregisters them.
 * Commands go out as service intents or as direct calls on a bound service, and results come back
 * as broadcasts that update the seek bar, time labels, status text, play/pause buttons and menu
 * items. The fields trackIndex, playlist, audioService and audioCacheService are shared by nearly
 * every method, and the two service references are non-null only between a connection callback and
 * onStop.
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

import java.util.Date;

public class Podcast30035_Episode extends MivorioActivity {
	/**
	 * Read by onCreateContextMenu and onPrepareOptionsMenu to gate the download entries; the shown
	 * code never assigns it after initialization, and being static it is shared by every instance
	 * of this screen.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Shared by all instances; only isParentReachable uses it.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private AudioService audioService;
	/**
	 * audioBound becomes true only after onServiceConnected gets a live service.
	 * audioStartRequested is set before bindService is called, so onStart and startAudioIntent
	 * don't issue a second bind while a connection is pending; onStop clears both.
	 */
	private boolean audioBound;
	private boolean audioStartRequested;
	/**
	 * Same pairing as the audio flags: cacheBinding marks a pending bind and cacheBound a
	 * completed one, and both are cleared in onStop.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Next visibility the blink runnable will apply to the current-time label; it flips on every
	 * run.
	 */
	private boolean blinkVisible;
	/**
	 * -1 means not looked up yet; onCreate fills it in once from ActivityIds.
	 */
	int analyticsId = -1;
	/**
	 * Index into playlist of the episode on screen, or -1 when none is selected; saved and
	 * restored under the "Track" key.
	 */
	private int trackIndex = -1;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView timeCurrent;
	private TextView timeTotal;
	private TextView statusText;
	private MenuItem goToCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * May be swapped for the service's own Playlist instance when both describe the same list, so
	 * the current index and playback state are read from one shared object.
	 */
	private Playlist playlist;
	private int accentColor;
	private boolean shareEnabled = false;
	/**
	 * Starts as STREAM but is overwritten from PodcastPreferences in every onStart, before any
	 * click can use it.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread and may touch views.
	 */
	private final Handler uiHandler = new Handler();

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// Bound to the audio service; obtain its instance from the binder
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			// The binder's reference can yield null; in that case nothing is set and audioBound
			// stays false.
			if (audioService != null) {
				audioBound = true;
				syncPlayerUi();
				// Reconciles this screen's playlist with the service's. Same list: adopt the
				// service's instance. Different list: install ours only if the service is not
				// Preparing, Playing or Paused, so playback started elsewhere keeps running.
				// Service empty: install ours. playerType 2 is the value that the STATE_CHANGED
				// handler later requires before it acts on a broadcast.
				if (playlist != null) {
					Playlist pl = audioService.getPlaylist();
					if (pl != null && pl.size() != 0) {
						if (playlist.isSameAs(pl)) {
							playlist = pl;
						} else {
							if (! (pl.playbackState == AudioService.PlaybackState.Preparing ||
									pl.playbackState == AudioService.PlaybackState.Playing ||
									pl.playbackState == AudioService.PlaybackState.Paused)) {
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					// Rebuilds the options menu so onPrepareOptionsMenu can use the now-available
					// service when it decides which items to show.
					supportInvalidateOptionsMenu();
					if (audioService != null) {
						if ((playlist.getCurrentIndex() == trackIndex) && (audioService.playbackState == AudioService.PlaybackState.Paused)) {
							AudioItem item = playlist.getCurrentItem();
							if (item != null && item.isSameAs(audioService.getCurrentItem())) {
								stopBlinking();
							}
						}
					}
				} else {
					// Try to see if audio service already loaded a playlist (true if activity
					// is brought to foreground, but service is already running)
					Playlist pl = audioService.getPlaylist();
					if (pl != null && pl.size() > 0) {
						if (audioService.getPlayerType() == 2) {
							String className2 = Podcast30035_Episode.this.getClass().getName();
							if (className2.equals(pl.activityClassName) || className2.contains(pl.classNameFragment)) {
								playlist = pl;
								loadTrack(playlist.getCurrentIndex());
							}
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Clearing the reference here makes the null checks elsewhere fall back to their "not
			// bound" paths.
			audioBound = false;
			audioService = null;
		}
	};

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// Bound to the cache service; obtain its instance from the binder
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			// Unlike the audio connection, the bound flag is set even if the reference yields
			// null, so onStart won't try to bind again until onStop clears it.
			cacheBound = true;
			if (audioCacheService != null) {
				// The LOADED broadcast handler in AudioCacheServiceReceiver reacts only to this
				// same file name.
				audioCacheService.play(CACHE_FILENAME);
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);
						// The stored seek position is restored only when the service is not
						// already on this track; otherwise the live position set by syncPlayerUi
						// and POSITION_CHANGED would be overwritten with a stale value.
						boolean currentPlaylistIsActive = false;
						if (audioService != null) {
							Playlist playingPlaylist = audioService.getPlaylist();
							currentPlaylistIsActive = playlist.isSameAs(playingPlaylist) && (audioService.currentTrackIndex == trackIndex);
						}
						if (! currentPlaylistIsActive)
							updateDownloadProgress(item.uri);
					}
					updateDownloadItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Receives AudioService broadcasts while the screen is started and maps them onto the seek
	 * bar, buttons and status text; it is registered and unregistered in onStart and onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app720197.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.STATE");
				int whichPlayer = intent.getIntExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 0);
				AudioItem item = (AudioItem) intent.getParcelableExtra("com.mivorio.dev245803.app720197.extra.CURRENT_ITEM");
				// Acts only if the broadcast is for player type 2 and the service's current item
				// is the one on screen. Example: viewing track 3 while track 5 plays fails the
				// index check, so the else branch resets the seek bar and shows the play button.
				if (whichPlayer == 2 && playlist != null && item != null	&& playlist.getCurrentIndex() == trackIndex	&& item.isSameAs(playlist.getCurrentItem())) {
					// valueOf needs the STATE extra to hold the exact name of a PlaybackState
					// constant.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					updatePlaybackButtons(state == AudioService.PlaybackState.Playing);
					if (state == AudioService.PlaybackState.Playing) {
						syncPlayerUi();
						startBlinking();
						// Prefers the state the cache has stored for this URL, such as DOWNLOADED,
						// and shows PLAYING only when the cache reports NONE or is not bound.
						setStatusState(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
					} else if (state == AudioService.PlaybackState.Paused) {
						stopBlinking();
						setStatusState(CacheItem.CacheState.PAUSED);
					} else if (state == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						startBlinking();
						setStatusState(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
					} else if (state == AudioService.PlaybackState.Preparing) {
						startBlinking();
						if (playlist != null) {
							AudioItem curItem = playlist.getItem(trackIndex);
							if (curItem != null && curItem.isRemote()) {
								if (audioCacheService==null || !audioCacheService.isDownloaded(curItem.uri)) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
					// Only the Playing state can change whether "go to current track" should be
					// visible.
					if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
						updateGoToTrackItem();
					}
				} else {
					resetSeekBar();
					updatePlaybackButtons(false);
					startBlinking();
				}
			} else if ("com.mivorio.dev245803.app720197.broadcast.POSITION_CHANGED".equals(action)) {
				String playingFile = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FILE");
				// Position updates carry the playing file's URL, so updates for other episodes are
				// ignored; the accepted position is also stored in the cache so it can be restored
				// when the screen reopens.
				if (isCurrentFile(playingFile)) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev245803.app720197.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(FormatUtils.formatMillis(seekPosition));
					}
					if (audioCacheService != null)
						audioCacheService.putInt(playingFile, seekPosition);
				}
			} else if ("com.mivorio.dev245803.app720197.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Now playing text is not shown on this screen
			} else if ("com.mivorio.dev245803.app720197.broadcast.TRACK_CHANGED".equals(action)) {
				int newIndex = intent.getIntExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", -1);
				if (newIndex != trackIndex) {
					loadTrack(newIndex);
				}
			} else if ("com.mivorio.dev245803.app720197.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the audio service is bound.
				if (audioService != null) {
					setStatusState(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Receives AudioCacheService broadcasts; every branch except LOADED first matches the
	 * broadcast's URL against the episode on screen and ignores missing, empty or other URLs.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.LOADED".equals(action)) {
				String cacheFilename = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FILENAME");
				// LOADED is matched by cache file name rather than URL; it refreshes the
				// download-related options menu items.
				if (cacheFilename != null && cacheFilename.equals(CACHE_FILENAME)) {
					updateDownloadItems();
				}
			} else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					String currentFileUrl = getCurrentFileUrl();
					if (fromUri.equals(currentFileUrl)) {
						updateDownloadItems();
					}
				}
			} else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev245803.app720197.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					String currentFileUrl = getCurrentFileUrl();
					if (fromUri.equals(currentFileUrl)) {
						// Remove download progress display
						if (downloadProgress == null)
							downloadProgress = findViewById(R.id.download_progress);
						if (downloadProgress != null) {
							downloadProgress.setVisibility(View.GONE);
						}
						updateDownloadItems();
						// If playback was requested, the extra code in the intent will trigger an audio intent
						boolean autoPlayback = intent.getBooleanExtra("com.mivorio.dev245803.app720197.extra.AUTOPLAY", false);
						if (autoPlayback) {
							Intent startIntent = new Intent("com.mivorio.dev245803.app720197.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							setStatusState(CacheItem.CacheState.PLAYING);
							if (fromUri != null && audioCacheService != null && playlist != null) {
								// A position of -1 means the audio service is not on this track, so
								// only the state is stored and any saved position is kept.
								int position = -1;
								if (isCurrentTrackPlaying()) {
									position = audioService.getPosition();
								}
								if (position != -1)
									audioCacheService.putTyped(fromUri, position, CacheItem.CacheState.PLAYING);
								else
									audioCacheService.putItem(fromUri, CacheItem.CacheState.PLAYING);
							}
							// Same extras that startPlayback uses, so the service starts this
							// screen's track as player type 2.
							startIntent.putExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", trackIndex);
							startIntent.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);
							startAudioIntent(startIntent);
						} else {
							// Without autoplay the cached state is stored as DOWNLOADED, again
							// keeping the live position only when the service is on this track.
							setStatusState(CacheItem.CacheState.DOWNLOADED);
							if (fromUri != null && audioCacheService != null && playlist != null) {
								int position = -1;
								if (isCurrentTrackPlaying()) {
									position = audioService.getPosition();
								}
								if (position != -1)
									audioCacheService.putTyped(fromUri, position, CacheItem.CacheState.DOWNLOADED);
								else
									audioCacheService.putItem(fromUri, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
			} else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					String currentFileUrl = getCurrentFileUrl();
					if (fromUri.equals(currentFileUrl)) {
						// Shows a temporary "deleted" message, then after 4500 ms restores a
						// status from the service's playing or paused state, falling back to the
						// cache's stored state for the URL.
						setStatusMessage(context.getString(R.string.status_deleted));
						// Restore status after 4.5 seconds
						if (uiHandler != null) {
							uiHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying())
											setStatusState(CacheItem.CacheState.PLAYING);
										else if (audioService.isPaused())
											setStatusState(CacheItem.CacheState.PAUSED);
										else {
											// If neither service is bound when the delayed task
											// runs, no status is restored and only the menu items
											// are refreshed.
											if (audioCacheService != null)
												setStatusState(audioCacheService.getType(getCurrentFileUrl()));
										}
									} else {
										if (audioCacheService != null)
											setStatusState(audioCacheService.getType(getCurrentFileUrl()));
									}
									updateDownloadItems();
								}
							}, 4500L);
						}
						Toast.makeText(Podcast30035_Episode.this, context.getString(R.string.downloaded_file_deleted),
								Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
				// The same URL guard as the branches above; a cancelled cache download only
				// changes the status and the menu items.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					setStatusState(CacheItem.CacheState.CANCELLED);
					updateDownloadItems();
				}
			} else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.ERROR_MESSAGE");
					// A missing or empty message falls back to the generic ERROR label; otherwise
					// the service's text is inserted into R.string.error_message.
					if (errorMessage == null || errorMessage.length() == 0) {
						setStatusState(CacheItem.CacheState.ERROR);
					} else {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					updateDownloadItems();
				}
			} else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FILE");
				if (file != null && file.length() > 0 && file.equals(getCurrentFileUrl())) {
					String statusString = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.STATUS");
					// The STATUS extra must be the exact name of a CacheState constant for valueOf
					// to accept it.
					if (statusString != null) {
						CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);
						setStatusState(status);
						updateDownloadItems();
					}
				}
			}
		}
	}

	/**
	 * Receives FileDownloader broadcasts for byte progress, cancellation and errors, shown only
	 * for the episode on screen.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app720197.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					String currentFileUrl = getCurrentFileUrl();
					if (fromUri.equals(currentFileUrl)) {
						long progressSize = intent.getLongExtra("com.mivorio.dev245803.app720197.extra.PROGRESS_BYTES", 0);
						long totalSize = intent.getLongExtra("com.mivorio.dev245803.app720197.extra.TOTAL_BYTES", 0);
						// With a known total, the status shows "x of y" and the progress bar is
						// set in the units returned by FormatUtils.toKilobytes, which fit the
						// int-based ProgressBar. The bar stays visible while progress is below
						// total and is hidden once they are equal.
						if (totalSize > 0) {
							setStatusMessage(FormatUtils.formatDownloadProgress(context, progressSize, totalSize,
									context.getString(R.string.downloading_x_of_y_bytesize)));
							int progress = FormatUtils.toKilobytes(progressSize);
							int total = FormatUtils.toKilobytes(totalSize);
							if (downloadProgress == null)
								downloadProgress = findViewById(R.id.download_progress);
							if (downloadProgress != null) {
								downloadProgress.setMax(total);
								downloadProgress.setProgress(progress);
								downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
							}
						} else {
							setStatusMessage(FormatUtils.formatDownloadedBytes(context, progressSize,
									context.getString(R.string.downloading_x_bytesize)));
						}
						updateDownloadItems();
					}
				}
			} else if ("com.mivorio.dev245803.app720197.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
				// A cancelled download clears the progress bar as well as setting the status,
				// unlike the cache service's CANCELLED branch.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					setStatusState(CacheItem.CacheState.CANCELLED);
					if (downloadProgress == null)
						downloadProgress = findViewById(R.id.download_progress);
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateDownloadItems();
				}
			} else if ("com.mivorio.dev245803.app720197.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
				// Same message fallback as the cache error branch, and the progress bar is hidden
				// as well.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.ERROR_MESSAGE");
					if (errorMessage == null || errorMessage.length() == 0) {
						setStatusState(CacheItem.CacheState.ERROR);
					} else {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					if (downloadProgress == null)
						downloadProgress = findViewById(R.id.download_progress);
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateDownloadItems();
				}
			}
		}
	}
	
	/**
	 * Each run flips the current-time label's visibility. Example: with blinkVisible false, the
	 * first run hides the label and sets it true, and the next run shows it again.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (timeCurrent != null){
	            if (blinkVisible) {
	                timeCurrent.setVisibility(View.VISIBLE);
	            } else {
	                timeCurrent.setVisibility(View.INVISIBLE);
	            }
	            blinkVisible = !blinkVisible;
	        }
		}
	});

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast30035_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Hooks the play, pause and button-area views to click listeners and context menus; a long
	 * press on any of them opens the menu built in onCreateContextMenu.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Podcast30035_activity_title);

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
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		// Looked up once; the -1 check keeps a value that has already been set.
		if (analyticsId == -1) {
			analyticsId = ActivityIds.getActivityId(this,"com.mivorio.dev245803.app720197.Podcast30035");
		}

		// Restores the track index written by onSaveInstanceState.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null) {
				if (trackIndex != -1) {
					loadTrack(trackIndex);
				}
			}
		}
		// Reload the playlist held by the playlist manager when no track is selected yet
		if (playlist != null) {
			// With a playlist but no track selected, the playlist is reloaded from the manager and
			// the track named by the launching intent is shown.
			if (trackIndex == -1) {
				Intent intent = getIntent();
				if (intent != null) {
					int newIndex = intent.getIntExtra(TRACK_INDEX_EXTRA, -1);
					playlist = Podcast30035_PlaylistManager.getCurrentPlaylist();
					loadTrack(newIndex);
				}
			}
		}
		
		// Load advertisement banner
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		// The ad banner goes into the content area's contentAdLayout.
		AdLoader.loadBanner(this, adLayout);
		
		// Lets the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// -1 asks applyTintColor to resolve the tint from the toolbar theme.
		applyTintColor(-1);
	}

	/**
	 * A function for obtaining a current SeekBar without repeating the
	 * findViewById call everywhere.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Single listener instances, so updatePlaybackButtons can swap them on the button area and a
	 * tap there either plays or pauses.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Uses the default mode loaded from preferences in onStart: stream, or download first.
			startPlayback(playbackMode);
			getActivityTitleForAnalytics();
		}
	}

	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Returns the cache's stored state for the URL, or defaultState when the cache reports NONE or
	 * is not bound. Example: a DOWNLOADED file while Playing gives DOWNLOADED; an uncached one
	 * gives PLAYING.
	 */
	private CacheItem.CacheState resolveCacheState(String currentFileUrl,
			CacheItem.CacheState defaultState) {
		CacheItem.CacheState cs = (audioCacheService != null) ?
				audioCacheService.getType(currentFileUrl) : CacheItem.CacheState.NONE;
		if (cs == CacheItem.CacheState.NONE) {
			cs = defaultState;
		}
		return cs;
	}

	// Default tint until a theme or toolbar color is applied
	private int tintColor = -536870913;
		
	/**
	 * -1 means resolve the colour from the toolbar_theme attribute; if the theme has no such
	 * attribute, the previous tintColor is kept. The colour then tints the play and pause icons
	 * with SRC_IN, which recolours the icon while keeping its alpha, and recolours five text
	 * labels.
	 */
	private void applyTintColor(int newTintColor) {
		if (newTintColor == -1) {
			int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
		    	tintColor = ThemeUtils.resolveColor(ThemeUtils.resolveThemeValue(this, themeId));
		} else {
	    	tintColor = newTintColor;
		}
    	
		ImageView imgView = findViewById(R.id.play);
		if (imgView != null) {
			imgView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imgView = findViewById(R.id.pause);
		if (imgView != null) {
			imgView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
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
	
	private void startAudioIntent(Intent startIntent) {
		// Starting the service before binding lets it keep playing after this screen unbinds in
		// onStop.
		startService(startIntent);
		// If a bind is not done yet, syncPlayerUi runs later from onServiceConnected; if the
		// service is already bound, the UI is synced at once.
		if (!audioBound) {
			audioStartRequested = true;
			// Bind to the audio service
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			syncPlayerUi();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Entries are added only when the cache service is bound and a playlist exists. A remote
		// item with no local copy gets the download, cancel, stream, pause and stop group; any
		// other item gets the player group. Rewind and delete can be added to either.
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (audioCacheService != null && playlist != null) {
				boolean addedUp = false;
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isRemote()) {
					if (!audioCacheService.isDownloaded(getCurrentFileUrl())) {
						// No file exists in local cache for current item
						addedUp = true;
						if (downloadEnabled &&
								isDownloadable(getCurrentFileUrl())) {
							addMenuItem(menu, ID_DOWNLOAD_AND_PLAY,
									R.string.audio_context_menu_download_and_play);
							addMenuItem(menu, ID_DOWNLOAD,
									R.string.audio_context_menu_download);
						}
						if (isDownloading(getCurrentFileUrl())) {
							addMenuItem(menu, ID_CANCEL_DOWNLOAD,
									R.string.audio_context_menu_cancel_download);
						}
						String currentFileUrl = getCurrentFileUrl();
						// Streaming is offered only when the cache state is not STREAMING,
						// DOWNLOADING, DOWNLOADED, PLAYING or PAUSED; for example QUEUED or NONE
						// allows it.
						boolean canDirectPlay = false;
						if (audioCacheService != null) {
							CacheItem.CacheState cacheState = audioCacheService.getType(currentFileUrl);
							canDirectPlay = (cacheState != CacheItem.CacheState.STREAMING &&
									cacheState != CacheItem.CacheState.DOWNLOADING &&
									cacheState != CacheItem.CacheState.DOWNLOADED &&
									cacheState != CacheItem.CacheState.PLAYING &&
									cacheState != CacheItem.CacheState.PAUSED);
						}
						if (canDirectPlay) {
							addMenuItem(menu, ID_STREAM, R.string.audio_context_menu_stream);
						}
						// isCurrentTrackPlaying only checks that the service holds this track, so
						// isPlaying and isPaused decide between pause and stop.
						if (isCurrentTrackPlaying() && audioService.isPlaying()) {
							addMenuItem(menu, ID_PAUSE, R.string.audio_context_menu_pause);
						}
						if (isCurrentTrackPlaying() && (audioService.isPlaying() ||
								audioService.isPaused())) {
							addMenuItem(menu, ID_STOP, R.string.audio_context_menu_stop);
						}
					}
				}
				if (!addedUp) {
					// Player context menu
					if (audioService != null) {
						if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
							addMenuItem(menu, ID_PLAY, R.string.audio_context_menu_play);
						}
						if (isCurrentTrackPlaying() && audioService.isPlaying()) {
							addMenuItem(menu, ID_PAUSE, R.string.audio_context_menu_pause);
						}
						if (isCurrentTrackPlaying() && (audioService.isPlaying() ||
								audioService.isPaused())) {
							addMenuItem(menu, ID_STOP, R.string.audio_context_menu_stop);
						}
					} else {
						// With no service, isCurrentTrackPlaying is false and the || stops early,
						// so Play is always offered.
						if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
							addMenuItem(menu, ID_PLAY, R.string.audio_context_menu_play);
						}
					}
				}
				// Rewind is offered only when the seek bar is past 0.
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, ID_STOP_AND_REWIND, R.string.audio_context_menu_rewind);
				}
				if (audioCacheService.isDownloaded(getCurrentFileUrl())) {
					addMenuItem(menu, ID_DELETE, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	/**
	 * Skips an id that is already present, because both menu groups can try to add the same pause
	 * or stop entries.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int stringId) {
		if (menu.findItem(itemId) == null)
			menu.add(ContextMenu.NONE, itemId, ContextMenu.NONE, stringId);
	}
	
	/**
	 * STOPPED and READY show an empty status line; every other state shows its label.
	 */
	private void setStatusState(CacheItem.CacheState status) {
		if (statusText == null)
			statusText = findViewById(R.id.status_text);
		if (statusText != null) {
			if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY)
				statusText.setText("");
			else
				statusText.setText(status.getLabel(this));
		}
	}
	
	/**
	 * Context menu ids matched in onContextItemSelected; addMenuItem uses them to avoid
	 * duplicates, so each must be unique among these constants.
	 */
	private static final int ID_PLAY = 15;
	private static final int ID_STREAM = 14;
	private static final int ID_DOWNLOAD_AND_PLAY = 11;
	private static final int ID_DOWNLOAD = 12;
	private static final int ID_CANCEL_DOWNLOAD = 13;
	private static final int ID_PAUSE = 16;
	private static final int ID_STOP = 17;
	private static final int ID_STOP_AND_REWIND = 18;
	private static final int ID_DELETE = 19;

	/**
	 * Three paths. Local files and live streams are sent straight to AudioService. A remote item
	 * that is not stream-only is streamed in STREAM mode, downloaded then played in any other
	 * mode, or played from cache when already downloaded. A remote stream-only item matches
	 * neither branch, so nothing is sent.
	 */
	private void startPlayback(PlaybackMode mode) {
		// Make sure current file is in playlist
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// The playlist goes to the service first so the TRACK_INDEX extra in the PLAY intent
			// refers to this list.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isLocalFile() || item.isLiveStream()) {
					// Play directly without going through the cache
					Intent startIntent = new Intent("com.mivorio.dev245803.app720197.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					startIntent.putExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", trackIndex);
					startIntent.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);
					// Tell cache service that last seek position is from current playlist item
					int seekTo = getSeekPosition();
					startIntent.putExtra("com.mivorio.dev245803.app720197.extra.SEEK_TO", seekTo);
					if (audioCacheService != null) {
						audioCacheService.putInt(item.uri, seekTo);
					}
					setStatusState(CacheItem.CacheState.PLAYING);
					startAudioIntent(startIntent);
				} else if (!item.isStreamOnly() && item.isRemote()) {
					if (audioCacheService != null) {
						if (!audioCacheService.isDownloaded(item.uri)) {
							// Attempt to play without downloading in preparation for caching
							if (mode == PlaybackMode.STREAM) {
								// Create intent
								Intent startIntent = new Intent("com.mivorio.dev245803.app720197.audio.action.PLAY", null,
										getApplicationContext(), AudioService.class);
								startIntent.putExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", trackIndex);
								startIntent.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);
								// Tell cache service that last seek position is from current playlist item
								int seekTo = getSeekPosition();
								startIntent.putExtra("com.mivorio.dev245803.app720197.extra.SEEK_TO", seekTo);
								audioCacheService.putInt(item.uri, seekTo);
								// Shows PLAYING if the service is already on this file and reading
								// from the cache; otherwise shows STREAMING.
								if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
										audioService.isPlayingFromCache()) {
									// Already playing
									setStatusState(CacheItem.CacheState.PLAYING);
								} else {
									setStatusState(CacheItem.CacheState.STREAMING);
								}
								startAudioIntent(startIntent);
								// Returning here keeps streaming from falling through to the
								// download path below.
								return;
							}
							// User opted for blocking mode
							if (isDownloadable(item.uri)) {
								String itemUrl = item.uri;
								if (itemUrl != null && itemUrl.length() > 0) {
									// A download needs writable storage; without it a toast
									// explains why nothing happens.
									if (StorageUtils.isStorageWritable()) {
										// Tell cache service that last seek position is from current playlist item
										audioCacheService.putInt(item.uri, getSeekPosition());
										// Download and play file
										if (audioCacheService.download(itemUrl, false, true)) {
											return;
										}
										Toast.makeText(this, R.string.error_unable_to_start_download,
												Toast.LENGTH_LONG).show();
									} else {
										Toast.makeText(this, R.string.error_external_storage_not_available,
												Toast.LENGTH_LONG).show();
									}
								}
							}
						} else {
							// File already in cache, just play it
							Intent startIntent = new Intent("com.mivorio.dev245803.app720197.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							startIntent.putExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", trackIndex);
							startIntent.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);
							// Tell cache service that last seek position is from current playlist item
							int seekTo = getSeekPosition();
							startIntent.putExtra("com.mivorio.dev245803.app720197.extra.SEEK_TO", seekTo);
							audioCacheService.putInt(item.uri, seekTo);
							// For a cached file the status is STREAMING only if the service is
							// already streaming this same file; otherwise it is PLAYING.
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
									audioService.isStreaming()) {
								// Already streaming
								setStatusState(CacheItem.CacheState.STREAMING);
							} else {
								setStatusState(CacheItem.CacheState.PLAYING);
							}
							startAudioIntent(startIntent);
						}
					} else {
						// Remote playback needs the cache service, so when it is not bound yet the
						// user gets a toast and nothing is sent.
						Toast.makeText(this, R.string.error_unable_to_access_cache,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible, and the button area's click listener matches it,
	 * so a tap there pauses while playing and plays otherwise.
	 */
	private void updatePlaybackButtons(boolean isPlaying) {
		// May have been reloaded
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}

	}
	
	private static final String CACHE_FILENAME = "Podcast30035_cache.dat";

	/**
	 * False when the cache service is not bound; otherwise true for every cache state except
	 * QUEUED, DOWNLOADING, DOWNLOADED and PLAYING.
	 */
	private boolean isDownloadable(String filename) {
		boolean b = false;
		if (audioCacheService != null) {
			CacheItem.CacheState cacheState = audioCacheService.getType(filename);
			b = (cacheState != CacheItem.CacheState.QUEUED &&
					cacheState != CacheItem.CacheState.DOWNLOADING &&
					cacheState != CacheItem.CacheState.DOWNLOADED &&
					cacheState != CacheItem.CacheState.PLAYING);
		}
		return b;
	}

	/**
	 * Intent extra key, read by onCreate, onStart and onNewIntent, that gives the track index when
	 * this screen is launched; it is not the service's TRACK_INDEX extra.
	 */
	private static final String TRACK_INDEX_EXTRA = "TRACK_INDEX";

	/**
	 * Shows the given playlist index. If playlist is null or getItem finds no item, nothing
	 * changes, not even trackIndex. Otherwise it fills the header texts, restores cache status and
	 * saved position, sets the duration, refreshes the menus, and then mirrors the service's
	 * current playback state as the STATE_CHANGED handler does.
	 */
	private void loadTrack(int trackIndex) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				this.trackIndex = trackIndex;
				String title = item.title;
				String subtitle = item.description;
				String dateText = "";
				// A parseable pubDate becomes an abbreviated relative span with minute resolution;
				// an unparseable one is shown as the raw string, and an empty one hides the date
				// label.
				if (item.pubDate != null && item.pubDate.length() > 0) {
					Date date = DateParser.parse(item.pubDate);
					Date today = new Date();
					if (date != null)
						dateText = DateUtils.getRelativeTimeSpanString(date.getTime(),
								today.getTime(), DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					else
						dateText = item.pubDate;
				}
				TextView textView = findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(title);
				}
				textView = findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					int nTracks = playlist.size();
					// Shown one-based: index 0 in a 12-item playlist gives x_of_y with 1 and 12.
					String trackXofY = getString(R.string.x_of_y, trackIndex + 1, nTracks);
					if (textView != null) {
						textView.setText(trackXofY);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				textView = findViewById(R.id.date_text);
				if (dateText != null && dateText.length() > 0) {
					if (textView != null) {
						textView.setText(dateText);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				textView = findViewById(R.id.description_text);
				if (textView != null) {
					if (subtitle != null)
						textView.setText(subtitle);
					else
						textView.setText(getString(R.string.no_description));
				}
				TextView artistHeading = findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = findViewById(R.id.artist_text);
				// artist is an empty literal here, so the else branch runs and the heading, line
				// and text for the artist are hidden.
				String artist = "";
				if (artist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				String currentFileUrl = getCurrentFileUrl();
				updateCacheStatus(currentFileUrl);
				// Restores the last stored playback position from the cache, not download
				// progress.
				updateDownloadProgress(currentFileUrl);
				// The seek bar uses milliseconds: durationSeconds 1800 gives a max of 1,800,000,
				// the same unit as the service's positions. When the duration is 0 or less, the
				// previous max stays.
				if (item.durationSeconds > 0) {
					setTotalTimeText(FormatUtils.formatSeconds(item.durationSeconds));
					if (getSeekBar() != null) {
						seekBar.setMax(item.durationSeconds * 1000);
					}
				}
				updateGoToTrackItem();
				updateDownloadItems();

				// Same state-to-UI mapping as in the STATE_CHANGED handler, so the screen looks
				// right for a track opened while the service is already running.
				if (audioService != null) {
					updatePlaybackButtons(audioService.isPlaying());
					AudioService.PlaybackState state = audioService.getPlaybackState();
					if (state == AudioService.PlaybackState.Playing) {
						syncPlayerUi();
						startBlinking();
						setStatusState(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
					} else if (state == AudioService.PlaybackState.Paused) {
						stopBlinking();
						setStatusState(CacheItem.CacheState.PAUSED);
					} else if (state == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						startBlinking();
						setStatusState(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
					} else if (state == AudioService.PlaybackState.Preparing) {
						startBlinking();
						if (playlist != null) {
							AudioItem curItem = playlist.getItem(trackIndex);
							if (curItem != null && curItem.isRemote()) {
								if (audioCacheService==null || !audioCacheService.isDownloaded(curItem.uri)) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
				}
				String activityTitle = getActivityTitleForAnalytics();
				String analyticsTitle = "Podcast (" +  ActivityIds.getActivityTitle(this, analyticsId) + ")";
			}
		}
	}

	/**
	 * True when the service holds this playlist, whatever track it is on; isCurrentTrackPlaying
	 * also requires the same index.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * True only for QUEUED or DOWNLOADING, and false when the cache service is not bound.
	 */
	private boolean isDownloading(String filename) {
		boolean b = false;
		if (audioCacheService != null) {
			CacheItem.CacheState cacheState = audioCacheService.getType(filename);
			b = (cacheState == CacheItem.CacheState.QUEUED ||
					cacheState == CacheItem.CacheState.DOWNLOADING);
		}
		return b;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Keeps references to four items so later code can toggle their visibility without searching
	 * the menu. The share item is removed unless shareEnabled is set, which the shown code never
	 * does.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        		if (shareItem != null) {
        			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        			shareItem.setIcon(R.drawable.ic_share_black_24dp);
        		}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		// Any id not matched falls to the default case and the superclass; every matched case
		// reports the event as handled.
		switch (item.getItemId()) {
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		case R.id.preferences:
			// Load preferences with intent
			startActivity(new Intent(this, PodcastPreferences.class));
			break;
		// Builds "title (artist, album, date) url" from whichever parts exist. Example: artist A,
		// no album and a parseable date give "Title (A, <date>) <url>"; a date alone gets no
		// leading comma. With no playlist the activity title is shared instead.
		case R.id.share:
			String title = "";
			String currentTitle = getTitle().toString();
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(trackIndex);
				if (item2 != null) {
					title = item2.title;
					String artist = item2.artist;
					String album = item2.album;
					String date = item2.pubDate;
					boolean hasArtist = (artist != null && artist.length() > 0);
					boolean hasAlbum = (album != null && album.length() > 0);
					boolean hasDate = (date != null && date.length() > 0);
					if (hasArtist || hasAlbum || hasDate) {
						title += " (";
						if (hasArtist) {
							title += artist;
							if (hasAlbum)
								title += ", " + album;
							if (hasDate) {
								Date date2 = DateParser.parse(date);
								if (date2 != null)
									title += ", " + DateUtils.formatDateTime(this, date2.getTime(),
											DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						} else if (hasAlbum) {
							title += album;
							if (hasDate) {
								Date date2 = DateParser.parse(date);
								if (date2 != null)
									title += ", " + DateUtils.formatDateTime(this, date2.getTime(),
											DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
						if ((hasDate) && (!hasArtist) && (!hasAlbum)) {
							Date date2 = DateParser.parse(date);
							if (date2 != null) {
								title += DateUtils.formatDateTime(this, date2.getTime(),
										DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
						title += ")";
					}
					title += " ";
					title += item2.uri;
				}
			} else {
				title = currentTitle;
			}
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
			startActivity(sendIntent);
			break;
		case R.id.stop:
			// Stop is sent only when the service holds this playlist, so playback started from
			// another list is left alone.
			if (isPlaylistActive()) {
				Intent stopIntent = new Intent("com.mivorio.dev245803.app720197.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(stopIntent);
			}
			break;
		case R.id.download:
			// Uses the bound service directly; otherwise a DOWNLOAD intent with AUTOPLAY false
			// asks the cache service to do the same.
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFileUrl(), false, false);
			} else {
				Intent downloadIntent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", getCurrentFileUrl());
				downloadIntent.putExtra("com.mivorio.dev245803.app720197.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
			break;
		case R.id.cancel_download:
			// Cancelling needs the bound service; without it the choice does nothing.
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileUrl());
			}
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				// Jumps to the playlist's current index, the track the service is on when the
				// playlists are shared; -1 means none, and a toast says so.
				int index = playlist.getCurrentIndex();
				if (index != -1) {
					loadTrack(index);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
								.show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();				
			}
			break;
		case R.id.rewind:
			// Seeks the service to 0 and stores 0 for the playlist's current item. The on-screen
			// seek bar is reset only if this screen shows that same track.
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem currentAudioItem = playlist.getCurrentItem();
					if (currentAudioItem != null) {
						audioCacheService.putInt(currentAudioItem.uri, 0);
					}
				}
				if (getSeekBar() != null) {
					if (isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
			}
			break;
		case R.id.delete:
			// Deletes the cached copy directly, or through a DELETE intent when the cache service
			// is not bound; the DELETED broadcast then updates the status.
			if (audioCacheService != null) {
				audioCacheService.deleteItem(getCurrentFileUrl());
			} else {
				Intent downloadIntent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", getCurrentFileUrl());
				startService(downloadIntent);
			}
		}

		return handled;
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean handled = true;
		// Context ids mirror the options menu actions; ID_STREAM forces streaming whatever the
		// preferred playbackMode is.
		switch (menuItem.getItemId()) {
		default:
			handled = super.onContextItemSelected(menuItem);
			break;
		case ID_DOWNLOAD_AND_PLAY:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFileUrl(), false, true);
			} else {
				Intent downloadIntent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", getCurrentFileUrl());
				downloadIntent.putExtra("com.mivorio.dev245803.app720197.extra.AUTOPLAY", true);
				startService(downloadIntent);
			}
			getActivityTitleForAnalytics();
			break;
		case ID_DOWNLOAD:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFileUrl(), false, false);
			} else {
				Intent downloadIntent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", getCurrentFileUrl());
				downloadIntent.putExtra("com.mivorio.dev245803.app720197.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
			break;
		case ID_CANCEL_DOWNLOAD:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileUrl());
			}
			break;
		case ID_PLAY:
			startPlayback(playbackMode);
			getActivityTitleForAnalytics();
			break;
		case ID_STREAM:
			startPlayback(PlaybackMode.STREAM);
			getActivityTitleForAnalytics();
			break;
		case ID_PAUSE:
			if (isCurrentTrackPlaying())
				pausePlayback();
			break;
		case ID_STOP:
			if (isPlaylistActive()) {
				Intent stopIntent = new Intent("com.mivorio.dev245803.app720197.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(stopIntent);
			}
			break;
		case ID_STOP_AND_REWIND:
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem currentAudioItem = playlist.getCurrentItem();
					if (currentAudioItem != null) {
						audioCacheService.putInt(currentAudioItem.uri, 0);
					}
				}
				if (getSeekBar() != null) {
					if (isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
			}
			break;
		case ID_DELETE:
			if (audioCacheService != null) {
				audioCacheService.deleteItem(getCurrentFileUrl());
			} else {
				Intent downloadIntent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", getCurrentFileUrl());
				startService(downloadIntent);
			}
			break;
		}
		return handled;
	}

	/**
	 * True when the service holds this playlist at this track, whatever its playback state;
	 * callers add isPlaying or isPaused when the state matters.
	 */
	private boolean isCurrentTrackPlaying() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
				audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * Stores PAUSED in the cache before sending PAUSE, and does nothing unless the service is on
	 * this exact track.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			boolean itemPlaying = playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
			if (itemPlaying) {
				if (audioCacheService != null) {
					audioCacheService.putItem(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
				}
				startService(new Intent("com.mivorio.dev245803.app720197.audio.action.PAUSE", null,
						getApplicationContext(), AudioService.class));
			}
		}
	}

	/**
	 * Free text, unlike setStatusState which shows a CacheState label.
	 */
	private void setStatusMessage(String statusMessage) {
		if (statusText == null)
			statusText = findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setText(statusMessage);
		}
	}

	/**
	 * Milliseconds, since the seek bar max is set in milliseconds; 0 if the seek bar can't be
	 * found.
	 */
	private int getSeekPosition() {
		int position = 0;
		if (getSeekBar() != null) {
			position = seekBar.getProgress();
		}
		return position;
	}

	/**
	 * No status change while the cache service is not bound.
	 */
	private void updateCacheStatus(String fileName) {
		if (audioCacheService != null) {
			CacheItem.CacheState cacheState = audioCacheService.getType(fileName);
			setStatusState(cacheState);
		}
	}

	/**
	 * Returns "" when no item is selected, which never equals the non-empty URLs that the
	 * broadcast handlers compare against.
	 */
	private String getCurrentFileUrl() {
		AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
		return item != null ? item.uri : "";
	}

	/**
	 * Rejects null and empty names, so a missing FILE extra never matches.
	 */
	private boolean isCurrentFile(String fileName) {
		return (fileName != null && fileName.length() > 0 &&
				fileName.equals(getCurrentFileUrl()));
	}

	private void updateDownloadProgress(String filenameToLoad) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getInt(filenameToLoad);
			// Only a positive stored position moves the seek bar, so 0 or a missing entry leaves
			// it as it is.
			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTimeText(FormatUtils.formatMillis(progress));
				}
			}
		}
	}

	/**
	 * Only a visibility change triggers a menu rebuild, since this is called on every load and
	 * every Playing broadcast.
	 */
	private void updateGoToTrackItem() {
		if (goToCurrentTrackItem != null) {
			boolean isVisible = goToCurrentTrackItem.isVisible();
			boolean shouldBeVisible = (audioService != null &&
					trackIndex != -1 && isPlaylistActive() &&
					(playlist == null || playlist.getCurrentIndex() != trackIndex));
			if (isVisible != shouldBeVisible) {
				goToCurrentTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTimeText(String totalTime) {
		if (timeTotal == null)
			timeTotal = findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setText(totalTime);
		}
	}

	/**
	 * Sets each item from the cache state and rebuilds the menu only if one actually changed; with
	 * no cache service or no playlist all three are hidden.
	 */
	private void updateDownloadItems() {
		boolean invalidate = false;
		if (audioCacheService != null && playlist != null) {
			String currentFile = getCurrentFileUrl();
			AudioItem item = playlist.getItem(trackIndex);
			// playable means a remote item with no local copy; both the download and the cancel
			// items require it.
			boolean playable = (item != null && item.isRemote() &&
					!audioCacheService.isDownloaded(currentFile));

			if (downloadItem != null) {
				boolean downloadItemVisible = downloadItem.isVisible();
				boolean downloadable = playable && isDownloadable(currentFile);
				if (downloadItemVisible != downloadable) {
					downloadItem.setVisible(downloadable);
					invalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean cancelItemVisible = cancelDownloadItem.isVisible();
				boolean downloading = playable &&
						(audioCacheService != null &&
						audioCacheService.getType(currentFile) == CacheItem.CacheState.DOWNLOADING);
				if (cancelItemVisible != downloading) {
					cancelDownloadItem.setVisible(downloading);
					invalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean deleteItemVisible = deleteItem.isVisible();
				boolean showDelete = playable &&
						audioCacheService.isDownloaded(getCurrentFileUrl());
				if (deleteItemVisible != showDelete) {
					deleteItem.setVisible(showDelete);
					invalidate = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidate = true;
			}
		}
		if (invalidate)
			supportInvalidateOptionsMenu();
	}

	private void setCurrentTimeText(String currentTime) {
		if (timeCurrent == null) {
			timeCurrent = findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(currentTime);
		}
	}

	/**
	 * Polls the service once a second and reposts itself while it is playing; a pause, a stop or
	 * an unbound service ends the chain, and syncPlayerUi starts it again. A position of 0 or less
	 * shows 0:00.
	 */
	private Runnable seekUpdateTask = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				if (playlist != null) {
					Playlist pl = audioService.getPlaylist();
					boolean samePlaylist = playlist.isSameAs(pl);
					boolean sameTrack = (audioService.currentTrackIndex == trackIndex);
					if (samePlaylist && sameTrack) {
						int newPos = audioService.getPosition();
						if (newPos > 0) {
							seekBar.setProgress(newPos);
							setCurrentTimeText(FormatUtils.formatMillis(newPos));
						} else {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}
				// Keep updating once per second while playing
				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekUpdateTask, 1000);
				}
			}
		}
	};

	/**
	 * Sets the seek bar to 0 and the time text to 0:00; used when playback stops or the service is
	 * on another track.
	 */
	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Always finds the seek bar again, then takes duration and position from the service if it is
	 * prepared on this track, or the stored position from the cache otherwise. It also reinstalls
	 * the seek listener and sets the buttons.
	 */
	private void syncPlayerUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean sameTrack = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
			if (audioService.isPrepared() && sameTrack) {
				// Service prepared and same track selected: sync UI
				seekBar.setMax(audioService.getDuration());
				int newPos = audioService.getPosition();
				if (newPos > 0) {
					seekBar.setProgress(newPos);
					setCurrentTimeText(FormatUtils.formatMillis(newPos));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				// The service's duration is passed to formatMillis, like the max set above, so it
				// is in milliseconds.
				int totalSeconds = audioService.getDuration();
				if (totalSeconds > 0) {
					setTotalTimeText(FormatUtils.formatMillis(totalSeconds));
				} else {
					setTotalTimeText("0:00");
				}
				// Starts the once-a-second polling only while playing.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekUpdateTask, 1000);
				}
			} else {
				// Service not prepared or not this track: load last seek position from the cache if available
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}
				if (audioCacheService != null && item != null) {
					int userPosition = audioCacheService.getInt(item.uri);
					if (userPosition > 0) {
						seekBar.setProgress(userPosition);
						setCurrentTimeText(FormatUtils.formatMillis(userPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			// Only user drags (fromTouch) seek the service and store the position, so the
			// setProgress calls made by polling and broadcasts don't feed back into seeks.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
					if (fromTouch) {
						if (audioService != null) {
							boolean sameTrack = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
							if (sameTrack) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(FormatUtils.formatMillis(progress));
							if (audioCacheService != null) {
								audioCacheService.putInt(getCurrentFileUrl(), progress);
							}
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					// No action
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// No action
				}
			});
			// Shows pause only when the service is playing this track.
			updatePlaybackButtons(audioService.isPlaying() && sameTrack);
		}
	}
	
	private void stopBlinking() {
		if (blinkTimer != null)
			blinkTimer.start();
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			if (timeCurrent != null) {
				blinkTimer.stop();
				timeCurrent.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * When the activity instance is reused, the newer intent replaces the stored one and its track
	 * index is shown; the playlist is refreshed from the manager only if the manager has one.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist pl = Podcast30035_PlaylistManager.getCurrentPlaylist();
			if (pl != null) {
				playlist = pl;
			}
			int newIndex = intent.getIntExtra(TRACK_INDEX_EXTRA, -1);
			if (newIndex != -1) {
				loadTrack(newIndex);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate; -1 is saved when no track is selected.
		outState.putInt("Track", trackIndex);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Runs each time the menu is shown. Go-to-current is visible only when the service holds this
	 * playlist and its current index is some other track. Unlike updateDownloadItems, delete here
	 * needs only a remote item that is downloaded.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (goToCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean thisPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				boolean shouldBeVisible = thisPlaylistActive && (index != -1) &&
						(index != trackIndex);
				goToCurrentTrackItem.setVisible(shouldBeVisible);
			} else {
				goToCurrentTrackItem.setVisible(false);
			}
		}
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String currentFile = getCurrentFileUrl();
			AudioItem item = playlist.getItem(trackIndex);
			boolean playable = (item != null && item.isRemote() &&
					!audioCacheService.isDownloaded(currentFile));
			if (downloadItem != null) {
				boolean downloadable = playable && isDownloadable(currentFile);
				downloadItem.setVisible(downloadable);
			}
			if (cancelDownloadItem != null) {
				boolean downloading = playable && isDownloading(currentFile);
				cancelDownloadItem.setVisible(downloading);
			}
			if (deleteItem != null) {
				boolean deleteable = (item != null && item.isRemote()) &&
						audioCacheService.isDownloaded(getCurrentFileUrl());
				deleteItem.setVisible(deleteable);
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
	protected void onStart() {
		super.onStart();

		// Fills the playlist from the manager when the screen has none, for example on the first
		// start.
		if (playlist == null) {
			playlist = Podcast30035_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast30035_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			// A known track index wins over the intent's extra, so a track changed on this screen
			// survives a stop and start.
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int newIndex = intent.getIntExtra(TRACK_INDEX_EXTRA, -1);
					if (newIndex != -1) {
						loadTrack(newIndex);
					}
				}
			}
		}

		// Reloaded on each start so a mode changed in PodcastPreferences takes effect when the
		// user comes back.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		// START with player type 2 binds without playing; the flag stops a second bind before
		// onServiceConnected arrives.
		if (!audioBound && !audioStartRequested) {
			// Ask audio service to prepare itself to receive intents
			audioStartRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev245803.app720197.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			startIntent.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);
			// Bind to the audio service
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			// Ask cache service to prepare itself to receive intents
			Intent startIntent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			// Bind to the cache service
			bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers are created and registered once per start, since onStop unregisters them and
		// sets the fields back to null.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app720197.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app720197.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app720197.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app720197.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app720197.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app720197.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev245803.app720197.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev245803.app720197.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev245803.app720197.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, intentFilter);
			}
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app720197.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				registerReceiver(audioCacheServiceReceiver, intentFilter);
			}
		}
		// Service connections arrive later on the main thread, so here it mostly just finds the
		// seek bar again; the real sync happens in onServiceConnected.
		syncPlayerUi();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Saves the cache file through the bound service, or asks the service to save it by intent
		// when it is not bound.
		if (audioCacheService != null) {
			audioCacheService.saveCache(CACHE_FILENAME);
		} else {
			Intent saveCacheIntent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.SAVE_CACHE", null,
					getApplicationContext(), AudioCacheService.class);
			saveCacheIntent.putExtra("com.mivorio.dev245803.app720197.extra.FILENAME", CACHE_FILENAME);
			startService(saveCacheIntent);
		}
		// Unbinding resets the flags and references so the next onStart binds again.
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioStartRequested = false;
			audioService = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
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
		// Dropping the cached views makes the lazy findViewById lookups run again after a restart.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
    public String[] getParentClassNamesArray() {
        // Names of the parent activity classes, taken from the activity_000_classes resource
        // array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the "material" argument.
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected void onToolbarSwatchReady(int primary, int tintColor) {
		// -1 means no primary colour; the control bar and episode header are then left as they
		// are, but the tint is still applied.
		if (primary != -1)
		{
			accentColor = primary;
			LinearLayout controlBar = findViewById(R.id.music_controls);
			if (controlBar != null)
				controlBar.setBackgroundColor(accentColor);
			controlBar = findViewById(R.id.episode_header);
			if (controlBar != null)
				controlBar.setBackgroundColor(accentColor);
		}
		applyTintColor(tintColor);
	}
	
}
