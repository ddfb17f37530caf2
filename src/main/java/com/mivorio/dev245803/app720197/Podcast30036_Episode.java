/*
 * Shows one podcast episode from the shared playlist and controls its playback and offline
 * download through two bound services: an audio service and an audio cache service. onStart loads
 * the playlist, binds both services and registers three broadcast receivers. onStop saves the
 * cache file, unbinds the services and unregisters the receivers, so the service references are
 * only set between those two calls. Play, pause and menu actions call a bound service directly, or
 * send it a startService intent when no binding exists. Broadcasts about playback state, position,
 * track changes, downloads and cache state drive the seek bar, time labels, status text, play and
 * pause buttons and menu visibility. Seek positions are stored per episode URI in the cache
 * service so that an episode resumes where it was left.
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

public class Podcast30036_Episode extends MivorioActivity {
	/**
	 * Shared by every instance of this screen. isParentReachable passes it this activity and a
	 * theme key.
	 */
	private static MivorioActivity.ParentChecker navigationChecker = new MivorioActivity.ParentChecker();

	/**
	 * Static switch for the download entries. When false, the context menu offers no download
	 * items and onPrepareOptionsMenu hides download, cancel and delete.
	 */
	private static boolean downloadsEnabled = true;

	/**
	 * Stays -1 until onCreate looks it up by this screen's key, and is looked up only while still
	 * -1. showItem passes it to ActivityIds for a display title.
	 */
	int activityId = -1;

	/**
	 * Playlist index of the episode on screen, or -1 when none is shown. Most playback checks
	 * compare it with the audio service's currentTrackIndex to decide whether the live service
	 * state belongs to this episode. onSaveInstanceState saves it under "Track".
	 */
	private int trackIndex = -1;
	/**
	 * Comes from Podcast30036_PlaylistManager. Once bound, the service's own playlist object may
	 * replace it when the two match (isSameAs), so both then work on the same instance.
	 */
	private Playlist playlist;
	/**
	 * Set from the binder in onServiceConnected. Cleared on disconnect and in onStop, so it is
	 * null whenever the service is not bound.
	 */
	private AudioService audioService;
	/**
	 * Cache service reference with the same lifetime as audioService. When it is null, actions
	 * fall back to sending startService intents to the cache service.
	 */
	private AudioCacheService audioCache;
	/**
	 * The bound flags record a live connection. The binding flags record that bindService was
	 * called, which stops onStart from binding a second time before the callback arrives. onStop
	 * clears both pairs only when the connection is bound.
	 */
	private boolean serviceBound;
	private boolean cacheBound;
	private boolean serviceBinding;
	private boolean cacheBinding;
	/**
	 * When false, onCreateOptionsMenu removes the share item. When true, the item is always shown
	 * in the toolbar with its icon.
	 */
	private boolean shareEnabled = false;

	/**
	 * Mode used by the play button and context item 15. onStart reloads it from preferences.
	 * PlaybackMode.STREAM streams remote episodes; any other mode downloads them first (see
	 * playWithMode).
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;
	/**
	 * Main-thread handler. The DELETED cache broadcast uses it to restore the normal status 4.5 s
	 * after showing the "deleted" text.
	 */
	private final Handler handler = new Handler();

	/**
	 * These views are looked up lazily by findViewById and then cached. onStop nulls statusView
	 * and seekBar so that they are looked up again after a restart.
	 */
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView statusView;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * Each receiver is non-null only while registered. onStart creates and registers it when null;
	 * onStop unregisters it and nulls it.
	 */
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;

	/**
	 * Flipped on every blinker tick, so successive ticks alternately show and hide the
	 * current-time label.
	 */
	private boolean blinkVisible;
	private int swatchColor;
	/**
	 * Tint for the play and pause icons and colour for the time, status, track and date labels.
	 * setToolbarColor replaces it. This initial value stays in place only if no theme colour can
	 * be resolved.
	 */
	private int toolbarColor = 0xDFFFFFFF;

	/**
	 * Both listeners are created once. updateControls swaps which one the buttons container uses,
	 * so tapping the container pauses while playing and plays otherwise.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Captured when the options menu is inflated, so they are null until then. Every visibility
	 * update checks them for null first.
	 */
	private MenuItem gotoMenuItem;
	private MenuItem downloadMenuItem;
	private MenuItem cancelDownloadMenuItem;
	private MenuItem deleteMenuItem;
	
	/**
	 * Reconciles this screen's playlist with the one the audio service holds, then refreshes the
	 * playback UI and the menu.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder serviceBinder = (ServiceBinder) service;
			// The binder carries a reference to the service. If that reference yields null, the
			// connection is left unmarked and nothing else happens.
			audioService = (AudioService) serviceBinder.serviceReference.get();

			if (null != audioService) {
				serviceBound = true;
				// Refreshes the seek bar, time labels and buttons from the now-available service
				// before the playlist checks below.
				updatePlaybackUi();

				// Screen has a playlist. An empty service gets this playlist. A matching service
				// playlist replaces ours, so indices and state are shared. A different one is
				// replaced only if it is not preparing, playing or paused, so other active
				// playback is never cut off here.
				if (null != playlist) {
					Playlist servicePlaylist = audioService.getPlaylist();

					if (null == servicePlaylist || servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					} else {
						if (playlist.isSameAs(servicePlaylist)) {
							playlist = servicePlaylist;
						} else {
							AudioService.PlaybackState state = servicePlaylist.playbackState;
							if (state == AudioService.PlaybackState.Preparing || state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Paused) {
								// do nothing
							} else {
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
							}
						}
					}

					// The goto, download and delete entries depend on the service's playlist, so
					// the options menu is rebuilt after reconciling.
					supportInvalidateOptionsMenu();

					// When the service's current item is the shown track and it is paused, the
					// blinking time label is stopped.
					if (null != audioService && playlist.getCurrentIndex() == trackIndex) {
						if (audioService.playbackState == AudioService.PlaybackState.Paused) {
							AudioItem currentItem = playlist.getCurrentItem();
							if (null != currentItem && currentItem.isSameAs(audioService.getCurrentItem())) {
								stopBlink();
							}
						}
					}
				} else {
					// NO playlist set

					Playlist servicePlaylist = audioService.getPlaylist();

					// Screen has no playlist of its own. It adopts the service's playlist only
					// when that is non-empty, has player type 2, and was recorded for this
					// activity class: either an exact class-name match or the class name contains
					// the stored fragment. It then shows the playlist's current item.
					if (null != servicePlaylist
							&& servicePlaylist.size() > 0
							&& audioService.getPlayerType() == 2) {
						String className1 = Podcast30036_Episode.this.getClass().getName();
						if (className1.equals(servicePlaylist.activityClassName) || className1.contains(servicePlaylist.classNameFragment)) {
							playlist = servicePlaylist;
							showItem(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Called when the connection is lost without unbinding. serviceBinding stays set, so
			// onStart will not bind again until onStop clears it.
			serviceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder serviceBinder = (ServiceBinder) service;
			audioCache = (AudioCacheService) serviceBinder.serviceReference.get();
			// Marked bound as soon as the callback arrives, even when the reference below is null.
			cacheBound = true;

			if (null != audioCache) {
				// Passes this screen's cache file name to the cache service. A later LOADED
				// broadcast carrying the same name refreshes the menu.
				audioCache.play("Podcast30036_cache.dat");

				if (null != playlist) {
					AudioItem item = playlist.getItem(trackIndex);

					if (null != item) {
						// Shows the cache state of the episode on screen, for example a
						// "downloaded" label.
						updateCacheStatus(item.uri);

						// The saved position is restored only when the service is not on this
						// exact track. Otherwise the live position set by updatePlaybackUi and
						// progressUpdater takes precedence.
						boolean mismatch = true;
						if (null != audioService && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
							mismatch = false;
						}

						if (mismatch) {
							restoreProgress(item.uri);
						}
					}
					// Download, cancel and delete visibility depends on the cache service, which
					// has only just become available.
					updateCacheMenuItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Mirrors the audio connection: the flag and the reference are cleared, and actions
			// fall back to startService intents.
			cacheBound = false;
			audioCache = null;
		}
	};

	/**
	 * Blinker invokes this runnable. Each call shows the current-time label if the flag is set and
	 * hides it otherwise, then flips the flag. Nothing happens until currentTimeView has been
	 * looked up.
	 */
	private Blinker blinker = new Blinker(new Runnable() {

		@Override
		public final void run() {
			if (null != currentTimeView) {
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
	 * The base activity is told not to apply its custom window colour for this screen.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the episode menu and keeps references to the four items whose visibility later
		// changes. The base call receives the inflater with an extra true flag.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoMenuItem = menu.findItem(R.id.goto_current_track);
		downloadMenuItem = menu.findItem(R.id.download);
		cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
		deleteMenuItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			
			if (null != shareItem) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Rebuilt on every long press from the current service and cache state. Nothing is added
		// beyond the header unless the cache service is bound and a playlist is loaded.
		super.onCreateContextMenu(menu, v, menuInfo);

		if (null != menu) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (audioCache != null && null != playlist) {
				AudioItem item = playlist.getItem(trackIndex);

				// Playback-only branch: the item is missing, is not remote, or its URI is already
				// downloaded. The else branch covers remote episodes not yet downloaded and offers
				// download, cancel and stream entries.
				if (null == item || !item.isRemote() || audioCache.isDownloaded(getCurrentFileName())) {
					if (null != audioService) {
						// Example: the shown track is the service's current one and is playing.
						// Play is omitted, pause and stop are added. If that track is paused, play
						// and stop appear instead.
						if (!isCurrentPlaying() || !audioService.isPlaying()) {
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}

						if (isCurrentPlaying() && audioService.isPlaying()) {
							addMenuItem(menu, 16, R.string.audio_context_menu_pause);
						}

						if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
							addMenuItem(menu, 17, R.string.audio_context_menu_stop);
						}
					} else {
						if (!isCurrentPlaying() || !audioService.isPlaying()) {
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}
					}
				} else {
					// Both download entries appear only while the cache state is not QUEUED,
					// DOWNLOADING, DOWNLOADED or PLAYING.
					if (downloadsEnabled && isDownloadable(getCurrentFileName())) {
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}

					if (isQueuedOrDownloading(getCurrentFileName())) {
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}

					String url = getCurrentFileName();
					boolean streamable;
					if (null != audioCache) {
						CacheItem.CacheState cacheState = audioCache.getType(url);

						// Stream is offered only when the cache state is none of these. For
						// example, NONE, QUEUED or CANCELLED allow it, while STREAMING or
						// DOWNLOADED suppress it.
						CacheItem.CacheState unstreamables[] = { CacheItem.CacheState.STREAMING, CacheItem.CacheState.DOWNLOADING,
								CacheItem.CacheState.DOWNLOADED, CacheItem.CacheState.PLAYING, CacheItem.CacheState.PAUSED };

						streamable = true;
						for (CacheItem.CacheState test : unstreamables) {
							if (cacheState == test) {
								streamable = false;
								break;
							}
						}
					} else {
						streamable = false;
					}

					if (streamable) {
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					}

					// These pause and stop entries use ids 16 and 17, like the branch above.
					// addMenuItem ignores an id already present, so neither can appear twice.
					if (isCurrentPlaying() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}

					if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}

				// Rewind is offered only when the seek bar shows a position past zero.
				if (null != seekBar && seekBar.getProgress() > 0) {
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}

				// Delete depends only on whether the file is downloaded, independent of which
				// branch ran above.
				if (audioCache.isDownloaded(getCurrentFileName())) {
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The ids match those added in onCreateContextMenu: 11 download and play, 12 download, 13
		// cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
		int id = item.getItemId();

		switch (id) {
		case 15:
			playWithMode(playerType);
			getActivityTitleForAnalytics();
			return true;
		case 16:
			// Pausing only acts when the service's current track is the one on screen.
			if (isCurrentPlaying()) {
				pausePlayback();
			}
			return true;
		case 17:
			// Stop needs only the same playlist in the service, not the same track. The STOP
			// action goes to the service as a start intent.
			if (isPlayingPlaylist()) {
				final Intent intent = new Intent("com.mivorio.dev245803.app720197.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		case 18:
			// Rewind seeks the service to 0 and stores 0 for the playlist's current item, which
			// may differ from the shown track. The seek bar is reset only when the shown track is
			// the one playing.
			if (isPlayingPlaylist()) {
				audioService.seekTo(0);

				if (null != audioCache) {
					if (null != playlist) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (null != currentItem) {
							audioCache.putInt(currentItem.uri, 0);
						}
					}
				}

				if (null != getSeekBar() && isCurrentPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case 14:
			playWithMode(PlaybackMode.STREAM);
			getActivityTitleForAnalytics();
			return true;
		case 12:
			// The false third argument matches the AUTOPLAY=false extra in the intent fallback,
			// which is used when the cache service is not bound.
			if (null != audioCache) {
				audioCache.download(getCurrentFileName(), false, false);
			} else {
				final Intent intent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", getCurrentFileName());
				intent.putExtra("com.mivorio.dev245803.app720197.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case 11:
			if (null != audioCache) {
				// Same request with true, matching AUTOPLAY=true. The DOWNLOADED broadcast then
				// starts playback.
				audioCache.download(getCurrentFileName(), false, true);
			} else {
				final Intent intent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", getCurrentFileName());
				intent.putExtra("com.mivorio.dev245803.app720197.extra.AUTOPLAY", true);
				startService(intent);
			}
			getActivityTitleForAnalytics();
			return true;
		case 13:
			// Cancelling acts only when the cache service is bound; there is no intent form of
			// this request here.
			if (null != audioCache) {
				audioCache.cancelDownload(getCurrentFileName());
			}
			return true;
		case 19:
			if (null != audioCache) {
				// Deletion goes through the bound cache service or, failing that, a DELETE start
				// intent. The DELETED broadcast later updates the status.
				audioCache.deleteItem(getCurrentFileName());
			} else {
				final Intent intent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", getCurrentFileName());
				startService(intent);
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Lazily looks up the seek bar and caches it. Returns null when the layout has no such view.
	 */
	private SeekBar getSeekBar() {
		if (null == seekBar) {
			seekBar = findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	/**
	 * Argument true means "playing": the pause button is shown, the play button is hidden, and the
	 * container pauses on tap. False reverses all three.
	 */
	private void updateControls(boolean visible) {
		if (null == playButton) {
			playButton = findViewById(R.id.play);
		}
		if (null == pauseButton) {
			pauseButton = findViewById(R.id.pause);
		}
		if (null == buttonsView) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (null != buttonsView) {
			buttonsView.setOnClickListener(visible ? pauseClickListener : playClickListener);
		}

		if (null != playButton) {
			playButton.setVisibility(visible ? View.GONE : View.VISIBLE);
		}
		if (null != pauseButton) {
			pauseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	/**
	 * Adds an entry only if its id is not already in the menu, so overlapping checks in
	 * onCreateContextMenu cannot duplicate entries.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleRes) {
		if (null == menu.findItem(id)) {
			menu.add(Menu.NONE, id, Menu.NONE, titleRes);
		}
	}

	/**
	 * STOPPED and READY clear the status text. Every other state shows its label from
	 * CacheItem.CacheState.getLabel.
	 */
	private void setStatus(CacheItem.CacheState cacheState) {
		if (null == statusView) {
			statusView = findViewById(R.id.status_text);
		}

		if (null != statusView) {
			if (cacheState == CacheItem.CacheState.STOPPED || cacheState == CacheItem.CacheState.READY) {
				statusView.setText("");
			} else {
				statusView.setText(cacheState.getLabel(this));
			}
		}
	}

	/**
	 * Checks identity only: the service holds the same playlist and its current index equals
	 * trackIndex. It is also true while that track is paused or stopped.
	 */
	private boolean isCurrentPlaying() {
		if (null != audioService && null != playlist) {
			if (playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
				return true;
			}
		}
		return false;
	}

	private void pausePlayback() {
		if (null != audioService && null != playlist) {
			if (playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
				// The cache entry is marked PAUSED before the PAUSE intent is sent, so the stored
				// state already reads paused when the service reacts.
				if (null != audioCache) {
					audioCache.putItem(getCurrentFileName(), CacheItem.CacheState.PAUSED);
				}

				final Intent intent = new Intent("com.mivorio.dev245803.app720197.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	private void setStatusText(String status) {
		if (null == statusView) {
			statusView = findViewById(R.id.status_text);
		}
		if (null != statusView) {
			statusView.setText(status);
		}
	}

	/**
	 * Requires a playlist and a valid trackIndex. First hands the playlist to the service and
	 * activates it. Local files and live streams play directly. Stream-only or non-remote items do
	 * nothing. Downloaded remote items play from the cache. Other remote items stream when mode is
	 * STREAM, otherwise a download with autoplay starts.
	 */
	private void playWithMode(PlaybackMode mode) {
		if (null != playlist && playlist.isValidIndex(trackIndex)) {
			if (null != audioService) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			AudioItem item = playlist.getItem(trackIndex);

			if (null != item) {
				if (item.isLocalFile() || item.isLiveStream()) {
					final Intent playIntent = new Intent("com.mivorio.dev245803.app720197.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);
					// The seek bar position in milliseconds is sent as SEEK_TO and also saved.
					// Example: a bar at 90000 starts playback at 1:30 and stores 90000 for this
					// URI.
					int position = getSeekPosition();
					playIntent.putExtra("com.mivorio.dev245803.app720197.extra.SEEK_TO", position);
					if (null != audioCache) {
						audioCache.putInt(item.uri, position);
					}
					setStatus(CacheItem.CacheState.PLAYING);
					// Starting the service keeps it alive beyond this screen. Binding lets this
					// screen read its state.
					startAndBind(playIntent);
				} else if (item.isStreamOnly() || !item.isRemote()) {
					// nothing to play
				} else {
					if (null != audioCache) {
						if (audioCache.isDownloaded(item.uri)) {
							final Intent playIntent = new Intent("com.mivorio.dev245803.app720197.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);
							int position = getSeekPosition();
							playIntent.putExtra("com.mivorio.dev245803.app720197.extra.SEEK_TO", position);
							audioCache.putInt(item.uri, position);
							// Status shows STREAMING if the service is already playing this file
							// from the cache, and PLAYING otherwise.
							if (null != audioService && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
								setStatus(CacheItem.CacheState.STREAMING);
							} else {
								setStatus(CacheItem.CacheState.PLAYING);
							}
							startAndBind(playIntent);
						} else {
							if (mode == PlaybackMode.STREAM) {
								final Intent playIntent = new Intent("com.mivorio.dev245803.app720197.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								playIntent.putExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);
								int position = getSeekPosition();
								playIntent.putExtra("com.mivorio.dev245803.app720197.extra.SEEK_TO", position);
								audioCache.putInt(item.uri, position);
								// Here the labels are reversed: PLAYING if the service is already
								// streaming this file, and STREAMING when streaming is about to
								// start.
								if (null != audioService && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
									setStatus(CacheItem.CacheState.PLAYING);
								} else {
									setStatus(CacheItem.CacheState.STREAMING);
								}
								startAndBind(playIntent);
							} else {
								// Downloading needs a downloadable cache state, a non-empty URI
								// and writable storage. The position is saved first, so playback
								// after the autoplay download resumes there. Each failure shows a
								// toast.
								if (isDownloadable(item.uri)) {
									String url = item.uri;
									if (null != url && url.length() > 0) {
										boolean ok = StorageUtils.isStorageWritable();
										if (ok) {
											audioCache.putInt(item.uri, getSeekPosition());
											ok = audioCache.download(url, false, true);
											if (!ok) {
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
						// Remote episodes need the cache service to decide between cache and
						// stream, so without it only an error toast is shown.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Falls back to 0, the start of the episode, when the layout has no seek bar.
	 */
	private int getSeekPosition() {
		if (null != getSeekBar()) {
			return seekBar.getProgress();
		}

		return 0;
	}

	/**
	 * Unlike isCurrentPlaying, only the playlist has to match; the service may be on any track of
	 * it.
	 */
	private boolean isPlayingPlaylist() {
		return null != audioService && null != playlist && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Null or empty names never match. The empty name returned by getCurrentFileName for a missing
	 * item therefore never counts as the current file.
	 */
	private boolean isCurrentFile(String file) {
		String currentFile = getCurrentFileName();
		return (null != file && file.length() > 0 && file.equals(currentFile));
	}

	private void updateCacheStatus(String fileName) {
		if (null != audioCache) {
			setStatus(audioCache.getType(fileName));
		}
	}

	/**
	 * Returns the shown item's URI, or "" when no playlist is loaded or trackIndex does not
	 * resolve to an item.
	 */
	private String getCurrentFileName() {
		String fileName = "";
		if (null != playlist) {
			AudioItem item = playlist.getItem(trackIndex);
			if (null != item) {
				fileName = item.uri;
			}
		}
		return fileName;
	}

	/**
	 * False when the cache service is unbound. Otherwise false only for QUEUED, DOWNLOADING,
	 * DOWNLOADED or PLAYING; for example, CANCELLED or ERROR allow a new download.
	 */
	private boolean isDownloadable(String url) {
		if (null != audioCache) {
			CacheItem.CacheState type = audioCache.getType(url);
			return !(type == CacheItem.CacheState.QUEUED || type == CacheItem.CacheState.DOWNLOADING || type == CacheItem.CacheState.DOWNLOADED || type == CacheItem.CacheState.PLAYING);
		} else {
			return false;
		}
	}

	/**
	 * True only for QUEUED or DOWNLOADING, and false while the cache service is unbound.
	 */
	private boolean isQueuedOrDownloading(String url) {
		boolean response = false;
		if (null != audioCache) {
			CacheItem.CacheState type = audioCache.getType(url);
			response = (type == CacheItem.CacheState.QUEUED || type == CacheItem.CacheState.DOWNLOADING);
		}
		return response;
	}

	/**
	 * The service is always started, then bound only if not yet bound; the connection callback
	 * then refreshes the UI. When already bound, the UI is refreshed at once.
	 */
	private void startAndBind(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updatePlaybackUi();
		}
	}

	/**
	 * Only a stored position above zero is applied. A zero or missing position leaves the seek bar
	 * and time label as they were.
	 */
	private void restoreProgress(String url) {
		int seekPosition;
		if (null != audioCache) {
			seekPosition = audioCache.getInt(url);
		} else {
			seekPosition = 0;
		}

		if (seekPosition > 0 && null != getSeekBar()) {
			seekBar.setProgress(seekPosition);
			setCurrentTime(FormatUtils.formatMillis(seekPosition));
		}
	}

	/**
	 * Looks up the seek bar again on each call. Nothing happens while the audio service is
	 * unbound. For the track the service has prepared, the bar shows the live position and
	 * duration. For any other track it shows the position saved in the cache.
	 */
	private void updatePlaybackUi() {
		seekBar = findViewById(R.id.seekbar);
		if (null != seekBar) {
			if (null != audioService) {
				boolean playingSame = (null != playlist) && (playlist.isSameAs(audioService.getPlaylist())) && audioService.currentTrackIndex == trackIndex;
				// Example: the service is prepared on this track at 65000 of 1800000 ms. The bar
				// max becomes 1800000, the progress 65000, and the current-time label shows
				// formatMillis(65000).
				if (audioService.isPrepared() && playingSame) {
					seekBar.setMax(audioService.getDuration());

					int seekPosition = audioService.getPosition();

					if (seekPosition > 0) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(FormatUtils.formatMillis(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration > 0) {
						setTotalTime(FormatUtils.formatMillis(duration));
					} else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						// Starts the once-a-second progress polling only while audio is actually
						// playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					AudioItem item = null;
					if (null != playlist) {
						item = playlist.getItem(trackIndex);
					}

					int seekPosition;

					if (null != audioCache && null != item) {
						seekPosition = audioCache.getInt(item.uri);

						if (seekPosition > 0) {
							seekBar.setProgress(seekPosition);
							setCurrentTime(FormatUtils.formatMillis(seekPosition));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					} else {
						// Without a cache or an item, only the bar is reset; the time label keeps
						// its previous text.
						seekBar.setProgress(0);
					}
				}

				// A new listener is installed on each refresh, replacing the previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
						// do nothing
					}

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags are handled, so programmatic setProgress calls do not
						// loop back into seeks. The service seeks only if it is on this track. The
						// label and saved position always follow the drag, which sets where a
						// non-playing episode will start.
						if (fromUser && null != audioService) {
							boolean playingSame = (null != playlist) && (playlist.isSameAs(audioService.getPlaylist())) && audioService.currentTrackIndex == trackIndex;
							if (playingSame) {
								audioService.seekTo(progress);
							}

							setCurrentTime(FormatUtils.formatMillis(progress));

							if (null != audioCache) {
								audioCache.putInt(getCurrentFileName(), progress);
							}
						}
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
						// do nothing
					}
				});
				
				// The buttons show pause only when the service is playing and it is playing this
				// exact track.
				updateControls(audioService.isPlaying() && playingSame);						
			}

		}
	}

	/**
	 * Zeroes the bar and the label. The label is reset even when the layout has no seek bar.
	 */
	private void resetProgress() {
		if (null == seekBar) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (null != seekBar) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void setCurrentTime(String duration) {
		if (null == currentTimeView) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (null != currentTimeView) {
			currentTimeView.setText(duration);
		}
	}

	/**
	 * Renders the item at index and makes it the shown track. If the playlist has no item at that
	 * index, nothing changes, including trackIndex.
	 */
	private void showItem(int index) {
		if (null != playlist) {
			AudioItem item = playlist.getItem(index);
			if (null != item) {
				String title = item.title;
				String description = item.description;
				String publishDate = item.pubDate;

				String dateText = "";

				// A parsed date is shown relative to now at minute resolution, with abbreviated
				// units and month. An unparseable date is shown as the raw text, and an empty one
				// hides the date view.
				if (null != publishDate && publishDate.length() > 0) {
					Date date = DateParser.parse(publishDate);
					Date now = new Date();

					if (null != date) {
						dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						dateText = publishDate;
					}
				}

				// trackIndex is set before the lookups below, because getCurrentFileName, the menu
				// updates and the status checks all read it.
				trackIndex = index;

				TextView titleView = findViewById(R.id.title_text);
				if (null != titleView) {
					titleView.setText(title);
				}

				TextView trackTextView = findViewById(R.id.track_text);
				if (trackIndex != -1 && null != playlist) {
					// The label is one-based: index 0 in a 12-item playlist is passed as 1 and 12
					// to the x_of_y string.
					String trackText = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
					if (null != trackTextView) {
						trackTextView.setText(trackText);
						trackTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != trackTextView) {
						trackTextView.setVisibility(View.GONE);
					}
				}

				TextView dateTextView = findViewById(R.id.date_text);
				if (null != dateText && dateText.length() > 0) {
					if (null != dateTextView) {
						dateTextView.setText(dateText);
						dateTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != dateTextView) {
						dateTextView.setVisibility(View.GONE);
					}
				}

				TextView descriptionView = findViewById(R.id.description_text);
				if (null != descriptionView) {
					if (null != description) {
						descriptionView.setText(description);
					} else {
						// A null description shows the no_description string instead of an empty
						// view.
						descriptionView.setText(getString(R.string.no_description));
					}
				}

				TextView artistHeadingView = findViewById(R.id.artist_heading);
				View artistLineView = findViewById(R.id.artist_line);
				TextView artistView = findViewById(R.id.artist_text);

				String artist = "";
				if (artist.length() > 0) {
					if (null != artistHeadingView) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (null != artistLineView) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (null != artistView) {
						artistView.setText(artist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != artistHeadingView) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (null != artistLineView) {
						artistLineView.setVisibility(View.GONE);
					}
					if (null != artistView) {
						artistView.setVisibility(View.GONE);
					}
				}

				// Shows the stored cache state first, then restores the saved position, which has
				// an effect only if it is above zero.
				updateCacheStatus(item.uri);
				restoreProgress(item.uri);

				// Metadata duration is in seconds but the bar works in milliseconds. For example,
				// 1800 s gives a max of 1800000 and a total label from formatSeconds(1800). A
				// duration of zero leaves both unchanged.
				if (item.durationSeconds > 0) {
					setTotalTime(FormatUtils.formatSeconds(item.durationSeconds));
					if (null != getSeekBar()) {
						seekBar.setMax(item.durationSeconds * 1000);
					}
				}

				updateGotoMenuItem();
				updateCacheMenuItems();

				// Mirrors the service's current state with the same rules as the STATE_CHANGED
				// broadcast handler. This branch does not check which track the service is on.
				if (null != audioService) {
					boolean isPlaying = audioService.isPlaying();
					updateControls(isPlaying);

					AudioService.PlaybackState playbackState = audioService.getPlaybackState();

					if (playbackState == AudioService.PlaybackState.Playing) {
						updatePlaybackUi();
						startBlink();
						setStatus(resolveCacheState(getCurrentFileName(), CacheItem.CacheState.PLAYING));
					} else if (playbackState == AudioService.PlaybackState.Paused) {
						stopBlink();
						setStatus(CacheItem.CacheState.PAUSED);
					} else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetProgress();
						startBlink();
						setStatus(resolveCacheState(getCurrentFileName(), CacheItem.CacheState.STOPPED));
					} else if (playbackState == AudioService.PlaybackState.Preparing) {
						startBlink();

						if (null != playlist) {
							AudioItem currentItem = playlist.getItem(trackIndex);
							if (null != currentItem) {
								if (currentItem.isRemote()) {
									// "Buffering" is shown only for remote items that will be
									// fetched over the network, that is, when no downloaded copy
									// exists or the cache is unbound.
									boolean directPlay = null == audioCache || !audioCache.isDownloaded(currentItem.uri);

									if (directPlay) {
										setStatusText(getString(R.string.buffering));
									}
								}
							}
						}
					}
				}

				String activityTitle = getActivityTitleForAnalytics();
				String activityName = "Podcast (" + ActivityIds.getActivityTitle(this, activityId) + ")";
			}
		}
	}

	/**
	 * Toggles an item only when its visibility actually changes, and rebuilds the menu once at the
	 * end if anything changed. inCache holds true for a remote episode that is not yet downloaded.
	 */
	private void updateCacheMenuItems() {
		boolean visibilityChanged = false;

		if (null != audioCache && null != playlist) {
			String url = getCurrentFileName();

			boolean inCache = false;
			AudioItem item = playlist.getItem(trackIndex);
			if (null != item) {
				inCache = item.isRemote() && !audioCache.isDownloaded(getCurrentFileName());
			}

			if (null != downloadMenuItem) {
				boolean wasVisible = downloadMenuItem.isVisible();
				boolean isVisible = inCache && isDownloadable(url);
				if (wasVisible != isVisible) {
					downloadMenuItem.setVisible(isVisible);
					visibilityChanged = true;
				}
			}
			if (null != cancelDownloadMenuItem) {
				boolean wasVisible = cancelDownloadMenuItem.isVisible();
				// This item is shown only while the cache state is exactly DOWNLOADING.
				boolean isVisible = inCache && (audioCache != null && audioCache.getType(url) == CacheItem.CacheState.DOWNLOADING);
				if (wasVisible != isVisible) {
					cancelDownloadMenuItem.setVisible(isVisible);
					visibilityChanged = true;
				}
			}
			if (null != deleteMenuItem) {
				boolean wasVisible = deleteMenuItem.isVisible();
				boolean isVisible = null != item && item.isRemote() && audioCache.isDownloaded(getCurrentFileName());
				if (wasVisible != isVisible) {
					deleteMenuItem.setVisible(isVisible);
					visibilityChanged = true;
				}
			}
		} else {
			// Without the cache service or a playlist, all three download-related items are
			// hidden.
			if (null != downloadMenuItem && downloadMenuItem.isVisible()) {
				downloadMenuItem.setVisible(false);
				visibilityChanged = true;
			}
			if (null != cancelDownloadMenuItem && cancelDownloadMenuItem.isVisible()) {
				cancelDownloadMenuItem.setVisible(false);
				visibilityChanged = true;
			}
			if (null != deleteMenuItem && deleteMenuItem.isVisible()) {
				deleteMenuItem.setVisible(false);
				visibilityChanged = true;
			}
		}

		if (visibilityChanged) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Visible when the service is bound, a track is shown, the service holds this playlist, and
	 * the playlist's current index differs from the shown track. The menu is rebuilt only on
	 * change.
	 */
	private void updateGotoMenuItem() {
		if (null != gotoMenuItem) {
			boolean wasVisible = gotoMenuItem.isVisible();
			boolean isVisible = null != audioService && trackIndex != -1 && isPlayingPlaylist() && !(null != playlist && playlist.getCurrentIndex() == trackIndex);

			if (wasVisible != isVisible) {
				gotoMenuItem.setVisible(isVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * A NONE state, or an unbound cache, falls back to the given default. For example, NONE with
	 * default PLAYING gives PLAYING, while a DOWNLOADED entry stays DOWNLOADED.
	 */
	private CacheItem.CacheState resolveCacheState(String fileName, CacheItem.CacheState def) {
		CacheItem.CacheState cacheState;
		if (null != audioCache) {
			cacheState = audioCache.getType(fileName);
		} else {
			cacheState = CacheItem.CacheState.NONE;
		}
		if (cacheState == CacheItem.CacheState.NONE) {
			cacheState = def;
		}

		return cacheState;
	}

	/**
	 * The bar hides once progress reaches max and shows while below it. For example, 300 of 500
	 * stays visible and 500 of 500 hides it.
	 */
	private void updateDownloadProgressVisibility(int progress, int max) {
		if (null == downloadProgress) {
			downloadProgress = findViewById(R.id.download_progress);
		}
		if (null != downloadProgress) {
			downloadProgress.setVisibility((progress >= max) ? View.GONE : View.VISIBLE);
		}
	}

	private void setTotalTime(String duration) {
		if (null == totalTimeView) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (null != totalTimeView) {
			totalTimeView.setText(duration);
		}
	}

	/**
	 * Stops the blinker without changing the label's current visibility.
	 */
	private void stopBlink() {
		if (null != blinker) {
			blinker.stop();
		}
	}

	/**
	 * Does nothing until currentTimeView has been looked up. After starting the blinker, it makes
	 * the label visible.
	 */
	private void startBlink() {
		if (null != blinker && null != currentTimeView) {
			blinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Attached to the pause button, and to the buttons container while playing.
	 */
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Plays in the preferred mode. The analytics title is fetched, but its value is not used here.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			playWithMode(playerType);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Every branch except LOADED acts only when the broadcast's URI equals the shown episode's
	 * URI, so events for other episodes are ignored.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Reacts only to the cache file named by this screen, matching the name passed to the
			// cache service on connect.
			if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.LOADED".equals(action)) {
				String cacheName = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FILENAME");
				if (null != cacheName) {
					if (cacheName.equals("Podcast30036_cache.dat")) {
						updateCacheMenuItems();
					}
				}
			} else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
				if (null != url && url.length() > 0) {
					if (url.equals(getCurrentFileName())) {
						updateCacheMenuItems();
					}
				}
			} else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.DOWNLOADED".equals(action)) {
				final String url = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
				if (null != url && url.length() > 0) {
					if (url.equals(getCurrentFileName())) {
						// A finished download hides the progress bar and refreshes the menu before
						// deciding whether to play.
						if (null == downloadProgress) {
							downloadProgress = findViewById(R.id.download_progress);
						}
						if (null != downloadProgress) {
							downloadProgress.setVisibility(View.GONE);
						}

						updateCacheMenuItems();

						// Before PLAY is sent, the cache entry is marked PLAYING, with the service
						// position when it is on this track. Position -1 stands for another or no
						// track and stores only the state.
						boolean playAfterDownload = intent.getBooleanExtra("com.mivorio.dev245803.app720197.extra.AUTOPLAY", false);
						if (playAfterDownload) {
							final Intent playIntent = new Intent("com.mivorio.dev245803.app720197.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							setStatus(CacheItem.CacheState.PLAYING);

							if (null != url) {
								if (null != audioCache) {
									if (null != playlist) {
										int position;
										if (isCurrentPlaying()) {
											position = audioService.getPosition();
										} else {
											position = -1;
										}
										if (position != -1) {
											audioCache.putTyped(url, position, CacheItem.CacheState.PLAYING);
										} else {
											audioCache.putItem(url, CacheItem.CacheState.PLAYING);
										}
									}
								}
							}

							// This PLAY intent carries no SEEK_TO extra, unlike the ones built in
							// playWithMode.
							playIntent.putExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);
							startAndBind(playIntent);
						} else {
							// Without autoplay, the entry is stored as DOWNLOADED. The position is
							// kept only when the service is on this track.
							setStatus(CacheItem.CacheState.DOWNLOADED);

							if (null != url) {
								if (null != audioCache) {
									if (null != playlist) {
										int position;
										if (isCurrentPlaying()) {
											position = audioService.getPosition();
										} else {
											position = -1;
										}
										if (position != -1) {
											audioCache.putTyped(url, position, CacheItem.CacheState.DOWNLOADED);
										} else {
											audioCache.putItem(url, CacheItem.CacheState.DOWNLOADED);
										}
									}
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Handled in the same way as DOWNLOADED: a file already in the cache is treated as
				// freshly downloaded, with or without autoplay.
				String url = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
				if (null != url && url.length() > 0) {
					if (url.equals(getCurrentFileName())) {
						if (null == downloadProgress) {
							downloadProgress = findViewById(R.id.download_progress);
						}
						if (null != downloadProgress) {
							downloadProgress.setVisibility(View.GONE);
						}

						updateCacheMenuItems();

						boolean playAfterDownload = intent.getBooleanExtra("com.mivorio.dev245803.app720197.extra.AUTOPLAY", false);
						if (playAfterDownload) {
							final Intent playIntent = new Intent("com.mivorio.dev245803.app720197.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							setStatus(CacheItem.CacheState.PLAYING);

							if (null != url) {
								if (null != audioCache) {
									if (null != playlist) {
										int position;
										if (isCurrentPlaying()) {
											position = audioService.getPosition();
										} else {
											position = -1;
										}
										if (position != -1) {
											audioCache.putTyped(url, position, CacheItem.CacheState.PLAYING);
										} else {
											audioCache.putItem(url, CacheItem.CacheState.PLAYING);
										}
									}
								}
							}

							playIntent.putExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);
							startAndBind(playIntent);
						} else {
							setStatus(CacheItem.CacheState.DOWNLOADED);

							if (null != url) {
								if (null != audioCache) {
									if (null != playlist) {
										int position;
										if (isCurrentPlaying()) {
											position = audioService.getPosition();
										} else {
											position = -1;
										}
										if (position != -1) {
											audioCache.putTyped(url, position, CacheItem.CacheState.DOWNLOADED);
										} else {
											audioCache.putItem(url, CacheItem.CacheState.DOWNLOADED);
										}
									}
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.DELETED".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
				if (null != url && url.length() > 0) {
					if (url.equals(getCurrentFileName())) {
						// The "deleted" text stays for 4.5 s. The delayed task then shows PLAYING
						// or PAUSED from the service, or else the cache's stored state, and
						// refreshes the menu.
						setStatusText(context.getString(R.string.status_deleted));
						if (null != handler) {
							handler.postDelayed(new Runnable() {

								@Override
								public void run() {
									if (null != audioService) {
										if (audioService.isPlaying()) {
											setStatus(CacheItem.CacheState.PLAYING);
										} else if (audioService.isPaused()) {
											setStatus(CacheItem.CacheState.PAUSED);
										} else {
											if (null != audioCache) {
												setStatus(audioCache.getType(getCurrentFileName()));
											}
										}
									} else {
										if (null != audioCache) {
											setStatus(audioCache.getType(getCurrentFileName()));
										}
									}

									updateCacheMenuItems();
								}
							}, 4500);
						}
						// The toast is shown straight away, independent of the delayed status
						// restore.
						Toast.makeText(Podcast30036_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
				if (null != url && url.length() > 0) {
					if (url.equals(getCurrentFileName())) {
						String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.ERROR_MESSAGE");

						// A non-empty message from the cache service is shown in the error_message
						// format; otherwise the generic ERROR label is shown.
						if (null != errorMessage && errorMessage.length() > 0) {
							setStatusText(context.getString(R.string.error_message, errorMessage));
						} else {
							setStatus(CacheItem.CacheState.ERROR);
						}
						updateCacheMenuItems();
					}
				}
			} else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
				if (null != url && url.length() > 0) {
					if (url.equals(getCurrentFileName())) {
						setStatus(CacheItem.CacheState.CANCELLED);
						updateCacheMenuItems();
					}
				}
			} else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FILE");
				if (null != url && url.length() > 0) {
					if (url.equals(getCurrentFileName())) {
						String status = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.STATUS");

						if (null != status) {
							// The status extra must be the exact name of a CacheItem.CacheState
							// constant, since valueOf throws IllegalArgumentException for any
							// other string.
							CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
							setStatus(state);

							updateCacheMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Receives per-byte download progress for the shown episode and hides the progress bar on
	 * cancel or error.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev245803.app720197.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
				if (null != url && url.length() > 0) {
					if (url.equals(getCurrentFileName())) {
						long progress = intent.getLongExtra("com.mivorio.dev245803.app720197.extra.PROGRESS_BYTES", 0);
						long max = intent.getLongExtra("com.mivorio.dev245803.app720197.extra.TOTAL_BYTES", 0);
						// With a known total, the status shows "x of y" and the bar is fed
						// kilobyte values, since ProgressBar takes ints. With no total (max of
						// zero or less), only the bytes received so far are shown.
						if (max > 0) {
							String progressText = context.getString(R.string.downloading_x_of_y_bytesize);
							setStatusText(FormatUtils.formatDownloadProgress(context, progress, max, progressText));

							int progressKB = FormatUtils.toKilobytes(progress);
							int maxKB = FormatUtils.toKilobytes(max);

							if (null == downloadProgress) {
								downloadProgress = findViewById(R.id.download_progress);
							}
							if (null != downloadProgress) {
								downloadProgress.setMax(maxKB);
								downloadProgress.setProgress(progressKB);
								// Hides the bar when the downloaded amount reaches the total and
								// shows it while below.
								updateDownloadProgressVisibility(progressKB, maxKB);
							}
						} else {
							String progressText = context.getString(R.string.downloading_x_bytesize);
							setStatusText(FormatUtils.formatDownloadedBytes(context, progress, progressText));
						}
						updateCacheMenuItems();
					}
				}
			} else if ("com.mivorio.dev245803.app720197.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
				if (null != url && url.length() > 0) {
					if (url.equals(getCurrentFileName())) {
						setStatus(CacheItem.CacheState.CANCELLED);

						if (null == downloadProgress) {
							downloadProgress = findViewById(R.id.download_progress);
						}
						if (null != downloadProgress) {
							downloadProgress.setVisibility(View.GONE);
						}

						updateCacheMenuItems();
					}
				}
			} else if ("com.mivorio.dev245803.app720197.FileDownloader.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
				if (null != url && url.length() > 0) {
					if (url.equals(getCurrentFileName())) {
						String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.ERROR_MESSAGE");

						if (null != errorMessage && errorMessage.length() > 0) {
							setStatusText(context.getString(R.string.error_message, errorMessage));
						} else {
							setStatus(CacheItem.CacheState.ERROR);
						}

						if (null == downloadProgress) {
							downloadProgress = findViewById(R.id.download_progress);
						}
						if (null != downloadProgress) {
							downloadProgress.setVisibility(View.GONE);
						}

						updateCacheMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Keeps the screen in step with the audio service's state, position, track and error
	 * broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev245803.app720197.broadcast.STATE_CHANGED".equals(action)) {

				String stateString = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev245803.app720197.extra.CURRENT_ITEM");

				// A state is applied only for player type 2, when the playlist's current index is
				// the shown track and the broadcast item matches the playlist's current item. Any
				// other state change resets this screen to not playing: bar at zero, play button
				// shown, time label blinking.
				if (playerType == 2 && null != playlist && null != currentItem && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);

					updateControls(playbackState == AudioService.PlaybackState.Playing);

					if (playbackState == AudioService.PlaybackState.Playing) {
						updatePlaybackUi();
						startBlink();
						setStatus(resolveCacheState(getCurrentFileName(), CacheItem.CacheState.PLAYING));
					} else if (playbackState == AudioService.PlaybackState.Paused) {
						stopBlink();
						setStatus(CacheItem.CacheState.PAUSED);
					} else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetProgress();
						startBlink();
						setStatus(resolveCacheState(getCurrentFileName(), CacheItem.CacheState.STOPPED));
					} else if (playbackState == AudioService.PlaybackState.Preparing) {
						startBlink();
						if (null != playlist) {
							AudioItem mediaItem = playlist.getItem(trackIndex);
							if (null != mediaItem) {
								if (mediaItem.isRemote()) {
									boolean directPlay = !(null != audioCache && audioCache.isDownloaded(mediaItem.uri));

									if (directPlay) {
										setStatusText(Podcast30036_Episode.this.getString(R.string.buffering));
									}
								}
							}
						}
					}

					// After a change to Playing, the goto item is re-evaluated, since the
					// service's current track may now differ from the shown one.
					playbackState = AudioService.PlaybackState.valueOf(stateString);
					if (playbackState == AudioService.PlaybackState.Playing) {
						updateGotoMenuItem();
					}
				} else {
					resetProgress();
					updateControls(false);
					startBlink();
				}
			} else if ("com.mivorio.dev245803.app720197.broadcast.POSITION_CHANGED".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FILE");
				// Updates only for the shown file. The position is both displayed and stored, so
				// the episode resumes here later.
				if (isCurrentFile(url)) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev245803.app720197.extra.SEEK_POSITION", 0);

					if (null != getSeekBar()) {
						seekBar.setProgress(seekPosition);

						setCurrentTime(FormatUtils.formatMillis(seekPosition));
					}

					if (null != audioCache) {
						audioCache.putInt(url, seekPosition);
					}
				}
			} else if ("com.mivorio.dev245803.app720197.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev245803.app720197.broadcast.TRACK_CHANGED".equals(action)) {
				int index = intent.getIntExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", -1);
				// Follows the service to its new track; a broadcast for the track already shown is
				// skipped.
				if (index != trackIndex) {
					showItem(index);
				}
			} else if ("com.mivorio.dev245803.app720197.broadcast.ERROR".equals(action)) {
				if (null != audioService) {
					// The ERROR label is shown only while the audio service is bound.
					setStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Polls the service each second. It updates the bar only when the service is playing or paused
	 * on this exact track, and reschedules itself only while playing. Once paused or stopped the
	 * chain ends, and updatePlaybackUi must start it again.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			boolean playingSame = false;

			if (null != seekBar && null != audioService) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					if ((null != playlist) && (playlist.isSameAs(audioService.getPlaylist())) && audioService.currentTrackIndex == trackIndex) {
						playingSame = true;
					}

					if (playingSame) {
						int seekPosition = audioService.getPosition();

						if (seekPosition > 0) {
							seekBar.setProgress(seekPosition);

							setCurrentTime(FormatUtils.formatMillis(seekPosition));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return navigationChecker.isParentReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast30036_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	/**
	 * Wires the play and pause buttons and the container to click listeners and long-press context
	 * menus. Resolves activityId, restores trackIndex from saved state, loads the ad banner, and
	 * routes volume keys to the music stream.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast30036_activity_title);

		if (null == playButton) {
			playButton = findViewById(R.id.play);
		}
		if (null != playButton) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (null == pauseButton) {
			pauseButton = findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (null == buttonsView) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (activityId == -1) {
			activityId = ActivityIds.getActivityId(this, "com.mivorio.dev245803.app720197.Podcast30036");
		}

		if (null != savedInstanceState) {
			trackIndex = savedInstanceState.getInt("Track");
			if (null != playlist && trackIndex != -1) {
				showItem(trackIndex);
			}
		}

		if (null != playlist && trackIndex == -1) {
			Intent intent = getIntent();
			if (null != intent) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast30036_PlaylistManager.getCurrentPlaylist();
				showItem(index);
			}
		}

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 makes setToolbarColor resolve the toolbar colour from the theme.
		setToolbarColor(-1);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only the track index is saved; onStart reloads the playlist from the manager.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Loads the playlist if needed and shows a track: a non-default trackIndex (saved or already
	 * set) takes precedence over the intent's TRACK_INDEX extra. Then reloads the play mode, binds
	 * both services unless already bound or binding, registers each receiver not yet registered,
	 * and refreshes the playback UI.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		if (null == playlist) {
			playlist = Podcast30036_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast30036_PlaylistManager.getCurrentPlaylist();
		}

		if (null != playlist) {
			if (trackIndex != -1) {
				showItem(trackIndex);
			} else {
				Intent intent = getIntent();
				if (null != intent) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showItem(index);
					}
				}
			}
		}

		playerType = PodcastPreferences.getDefaultPlayMode(Podcast30036_Episode.this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// The audio service is bound through a START action intent carrying player type 2.
			// BIND_AUTO_CREATE creates the service if it is not running.
			final Intent intent = new Intent("com.mivorio.dev245803.app720197.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			final Intent intent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (null == audioServiceReceiver) {
			// All three filters require CATEGORY_DEFAULT alongside their actions.
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app720197.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev245803.app720197.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev245803.app720197.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev245803.app720197.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev245803.app720197.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (null != audioServiceReceiver) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (null == fileDownloaderReceiver) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app720197.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev245803.app720197.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev245803.app720197.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app720197.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (null != fileDownloaderReceiver) {
				registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if (null == cacheReceiver) {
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
			if (null != cacheReceiver) {
				registerReceiver(cacheReceiver, filter);
			}
		}

		// If the audio service is not bound yet, this refresh does nothing; the connection
		// callback refreshes again once it binds.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The cache is saved under this screen's file name, through the bound service or a
		// SAVE_CACHE start intent. This runs before unbinding, so a bound reference is still
		// available.
		if (null != audioCache) {
			audioCache.saveCache("Podcast30036_cache.dat");
		} else {
			final Intent intent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev245803.app720197.extra.FILENAME", "Podcast30036_cache.dat");
			startService(intent);
		}

		// Unbinding clears both the bound and the binding flags, so the next onStart binds afresh.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}

		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCache = null;
		}

		if (null != audioServiceReceiver) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (null != fileDownloaderReceiver) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (null != cacheReceiver) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// These cached views are dropped so they are looked up again after the next onStart.
		statusView = null;
		seekBar = null;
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
	 * The new intent replaces the stored one, so later getIntent calls read its extras. The
	 * current playlist from the manager replaces ours when it is non-null, and a TRACK_INDEX other
	 * than -1 is shown.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (null != intent) {
			setIntent(intent);

			Playlist intentPlaylist = Podcast30036_PlaylistManager.getCurrentPlaylist();
			if (null != intentPlaylist) {
				playlist = intentPlaylist;
			}

			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				showItem(index);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
		// Jumps to the playlist's current track, or shows a toast when it has none (-1) or no
		// playlist is loaded.
		case R.id.goto_current_track:
			if (null != playlist) {
				int index = playlist.getCurrentIndex();
				if (index != -1) {
					showItem(index);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;
		case R.id.share: {
			String url = "";
			String title = getTitle().toString();

			if (null != playlist) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (null != audioItem) {

					String songTitle = audioItem.title;
					String artist = audioItem.artist;
					String albumTitle = audioItem.album;
					String pubDate = audioItem.pubDate;

					boolean hasArtist = null != artist && artist.length() > 0;
					boolean hasAlbum = null != albumTitle && albumTitle.length() > 0;
					boolean hasPubDate = null != pubDate && pubDate.length() > 0;

					// Builds "title (artist, album, date) uri", including only the parts that are
					// present. For example, with only an album the text becomes "Ep (Album) uri".
					// A date that fails to parse is left out.
					if (hasArtist || hasAlbum || hasPubDate) {
						songTitle = songTitle + " (";
						if (hasArtist) {
							songTitle = songTitle + artist;
							if (hasAlbum) {
								songTitle = songTitle + ", " + albumTitle;
							}
							if (hasPubDate) {
								Date date = DateParser.parse(pubDate);
								if (null != date) {
									String dateText = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									songTitle = songTitle + ", " + dateText;
								}
							}
						} else if (hasAlbum) {
							songTitle = songTitle + albumTitle;
							if (hasPubDate) {
								Date date = DateParser.parse(pubDate);
								if (null != date) {
									String dateText = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									songTitle = songTitle + ", " + dateText;
								}
							}
						} else if (hasPubDate) {
							Date date = DateParser.parse(pubDate);
							if (null != date) {
								String dateText = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								songTitle = songTitle + dateText;
							}
						}
						songTitle += ")";
					}

					songTitle += " ";

					String shareText = audioItem.uri;
					songTitle += shareText;

					url = songTitle;
				}
			} else {
				// Without a playlist, the activity title is shared instead of episode details.
				url = title;
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, url));
			startActivity(shareIntent);
			return true;
		}
		case R.id.rewind:
			// Same rewind logic as context item 18.
			if (isPlayingPlaylist()) {
				audioService.seekTo(0);

				if (null != audioCache) {
					if (null != playlist) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (null != currentItem) {
							audioCache.putInt(currentItem.uri, 0);
						}
					}
				}

				if (null != getSeekBar() && isCurrentPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case R.id.stop:
			if (isPlayingPlaylist()) {
				final Intent intent = new Intent("com.mivorio.dev245803.app720197.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		// Same download request as context item 12, without autoplay.
		case R.id.download:
			if (null != audioCache) {
				audioCache.download(getCurrentFileName(), false, false);
			} else {
				final Intent intent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", getCurrentFileName());
				intent.putExtra("com.mivorio.dev245803.app720197.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case R.id.cancel_download:
			if (null != audioCache) {
				audioCache.cancelDownload(getCurrentFileName());
			}
			return true;
		case R.id.delete:
			if (null != audioCache) {
				audioCache.deleteItem(getCurrentFileName());
			} else {
				final Intent intent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", getCurrentFileName());
				startService(intent);
			}
			return true;

		case R.id.preferences:
			final Intent intent = new Intent(Podcast30036_Episode.this, PodcastPreferences.class);
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Recomputed every time the menu is prepared. Goto is visible when the service holds this
	 * playlist and its current index is set and differs from the shown track.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (null != gotoMenuItem) {
			if (null != playlist && null != audioService) {
				boolean visible = playlist.isSameAs(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				visible = visible && (index != -1) && (index != trackIndex);

				gotoMenuItem.setVisible(visible);
			} else {
				gotoMenuItem.setVisible(false);
			}
		}

		if (downloadsEnabled && null != audioCache && null != playlist) {
			String url = getCurrentFileName();

			boolean inCache = false;
			AudioItem item = playlist.getItem(trackIndex);
			if (null != item) {
				inCache = item.isRemote() && !audioCache.isDownloaded(getCurrentFileName());
			}

			if (null != downloadMenuItem) {
				// For a remote, non-downloaded episode: download is shown when its state allows a
				// new download, and cancel while it is QUEUED or DOWNLOADING. Delete is shown once
				// the file is downloaded.
				boolean visible = inCache && isDownloadable(url);
				downloadMenuItem.setVisible(visible);
			}

			if (null != cancelDownloadMenuItem) {
				boolean visible = inCache && isQueuedOrDownloading(url);
				cancelDownloadMenuItem.setVisible(visible);
			}

			if (null != deleteMenuItem) {
				boolean visible = null != item && item.isRemote() && audioCache.isDownloaded(getCurrentFileName());
				deleteMenuItem.setVisible(visible);
			}
		} else {
			if (null != downloadMenuItem) {
				downloadMenuItem.setVisible(false);
			}
			if (null != cancelDownloadMenuItem) {
				cancelDownloadMenuItem.setVisible(false);
			}
			if (null != deleteMenuItem) {
				deleteMenuItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		// Finishes before the base handling runs.
		finish();
		super.onBackPressed();
	}

	@Override
	protected void setContentView() {
		// Supplies the episode layout to the base activity's content setup.
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// A background colour of -1 means no swatch, so the control and header backgrounds are
		// left unchanged. The text colour is always applied, and -1 there falls back to the theme
		// colour.
		if (backgroundColor != -1) {
			swatchColor = backgroundColor;
			LinearLayout layout1 = findViewById(R.id.music_controls);
			if (null != layout1) {
				layout1.setBackgroundColor(swatchColor);
			}

			LinearLayout layout2 = findViewById(R.id.episode_header);
			if (null != layout2) {
				layout2.setBackgroundColor(swatchColor);
			}
		}

		setToolbarColor(textColor);

	}

	/**
	 * -1 resolves the toolbar theme's colour. If that theme attribute resolves to 0, the previous
	 * toolbarColor is kept. The colour then tints the play and pause icons with SRC_IN and colours
	 * the time, status, track and date labels.
	 */
	private void setToolbarColor(int color) {
		if (color == -1) {
			int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				toolbarColor = ThemeUtils.resolveColor(ThemeUtils.resolveThemeValue(this, theme));
			}
		} else {
			toolbarColor = color;
		}

		ImageView playView = findViewById(R.id.play);
		if (null != playView) {
			playView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = findViewById(R.id.pause);
		if (null != pauseView) {
			pauseView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		TextView currentTime = findViewById(R.id.time_current);
		if (null != currentTime) {
			currentTime.setTextColor(toolbarColor);
		}
		TextView status = findViewById(R.id.status_text);
		if (null != status) {
			status.setTextColor(toolbarColor);
		}
		TextView totalTime = findViewById(R.id.time_total);
		if (null != totalTime) {
			totalTime.setTextColor(toolbarColor);
		}

		TextView trackText = findViewById(R.id.track_text);
		if (null != trackText) {
			trackText.setTextColor(toolbarColor);
		}

		TextView dateText = findViewById(R.id.date_text);
		if (null != dateText) {
			dateText.setTextColor(toolbarColor);
		}

	}
}
