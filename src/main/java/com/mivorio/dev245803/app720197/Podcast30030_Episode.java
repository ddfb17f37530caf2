/*
 * Shows one episode of a podcast playlist and controls its playback and offline copy through two
 * bound services: an audio service that plays, pauses, stops and seeks, and an audio cache service
 * that downloads, deletes and remembers each item's cache state and saved position by uri. In
 * onStart the activity loads the playlist, shows the selected track, binds both services and
 * registers three broadcast receivers; onStop saves the cache file, unbinds and unregisters them
 * again. Commands go to the services as intents or direct calls, and the services report back
 * through broadcasts. showTrack fills the screen for trackIndex, and the receivers update
 * controls, seek bar, status text and menu items only when a broadcast concerns the item on
 * screen.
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

public class Podcast30030_Episode extends MivorioActivity {
	/**
	 * Playlist whose item at trackIndex is on screen. When the audio service already holds a
	 * playlist that isSameAs this one, the service's instance replaces it, so current index and
	 * playback state are shared with the service.
	 */
	private Playlist playlist;
	/**
	 * Static, so one checker serves every instance of this activity; used only by
	 * isParentReachable.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Set from the binder in onServiceConnected and cleared on disconnect or in onStop, so every
	 * use must allow null.
	 */
	private AudioService audioService;
	/**
	 * True only between onServiceConnected and onStop or disconnect; onStop unbinds only when this
	 * is set.
	 */
	private boolean audioServiceBound;
	/**
	 * Set before each bindService call so that onStart does not request a second binding while one
	 * is still outstanding; onStop clears it together with audioServiceBound.
	 */
	private boolean audioServiceBindPending;
	private AudioServiceReceiver audioServiceReceiver;

	private FileDownloaderReceiver fileDownloaderReceiver;

	private ProgressBar downloadProgress;

	/**
	 * Same lifecycle as audioService: set when the cache service connects, null before that and
	 * after onStop.
	 */
	private AudioCacheService audioCacheService;
	private boolean audioCacheBound;
	/**
	 * Plays the role of audioServiceBindPending for the cache service binding.
	 */
	private boolean cacheBindRequested;

	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Visibility to apply on the next blinker tick; it flips after each tick, so successive ticks
	 * alternate visible and invisible.
	 */
	private boolean blinkOn;

	// Toggles the visibility of the current time while playback is paused
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			// timeCurrentView is looked up lazily by setCurrentTime, so ticks before the first
			// time update do nothing and leave blinkOn unchanged.
			if (timeCurrentView != null) {
				if (blinkOn) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}

				// Flipping after applying means a tick that shows the view makes the next tick
				// hide it.
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Static gate for the two download entries in the context menu and for all download items in
	 * onPrepareOptionsMenu; while true those items depend only on cache state.
	 */
	private static boolean downloadsAllowed = true;

	/**
	 * Background colour received in onToolbarSwatchReady and painted on the music controls and
	 * episode header.
	 */
	private int toolbarSwatch;

	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	private TextView statusText;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	/**
	 * -1 means not yet looked up; onCreate fills it from ActivityIds.getActivityId, and showTrack
	 * passes it to ActivityIds.getActivityTitle.
	 */
	int themeColor = -1;

	/**
	 * -1 means no track shown. Only showTrack changes it, and only when the playlist has an item
	 * at the new index; it is saved under the key "Track" and read back in onCreate.
	 */
	private int trackIndex = -1;
	/**
	 * When false, onCreateOptionsMenu removes the share item from the inflated menu.
	 */
	private boolean shareMenuEnabled = false;

	/**
	 * Like the download items below, this is null until onCreateOptionsMenu runs, so the update
	 * methods skip it until then.
	 */
	private MenuItem gotoCurrentTrackItem;

	/**
	 * Created with the thread that builds the activity; used to post the delayed status restore
	 * after a cached file is deleted.
	 */
	private final Handler handler = new Handler();

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	/**
	 * Fallback colour used when applyToolbarColor(-1) finds no toolbar_theme attribute in the
	 * theme.
	 */
	private int toolbarColor = 0xdfffffff;

	/**
	 * Mode the play button and the "play" context entry pass to startPlayback; onStart replaces
	 * this default with the preferred play mode.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;

	/**
	 * Kept as fields so updateControls can swap the buttons container's click target between these
	 * two instances without allocating new listeners.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * A colour of -1 means resolve it from the theme's toolbar_theme attribute; if that attribute
	 * is missing (id 0) the previous toolbarColor stays. The chosen colour tints the play and
	 * pause icons and colours the time, status, track and date texts; views missing from the
	 * layout are skipped.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int textStyleId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

			if (textStyleId != 0) {
				int textColorId = ThemeUtils.resolveThemeValue(this, textStyleId);
				toolbarColor = ThemeUtils.resolveColor(textColorId);
			}
		} else {
			toolbarColor = color;
		}

		ImageView icon = findViewById(R.id.play);

		if (icon != null) {
			// SRC_IN keeps the icon's shape from its alpha and replaces its colour with the
			// toolbar colour.
			icon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		icon = findViewById(R.id.pause);

		if (icon != null) {
			icon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text = findViewById(R.id.time_current);

		if (text != null) {
			text.setTextColor(toolbarColor);
		}

		text = findViewById(R.id.status_text);

		if (text != null) {
			text.setTextColor(toolbarColor);
		}

		text = findViewById(R.id.time_total);

		if (text != null) {
			text.setTextColor(toolbarColor);
		}

		text = findViewById(R.id.track_text);

		if (text != null) {
			text.setTextColor(toolbarColor);
		}

		text = findViewById(R.id.date_text);

		if (text != null) {
			text.setTextColor(toolbarColor);
		}
	}

	/**
	 * startService runs first so playback can continue after this activity unbinds in onStop. If
	 * the service is already bound, onServiceConnected will not fire again, so the seek bar is
	 * refreshed here directly instead.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);

		if (!audioServiceBound) {
			audioServiceBindPending = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Adds an item only if the id is not yet in the menu, so branches in onCreateContextMenu that
	 * offer the same id never produce a duplicate entry.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int title) {
		MenuItem item = menu.findItem(id);

		if (item == null) {
			menu.add(Menu.NONE, id, 0, title);
		}
	}

	/**
	 * STOPPED and READY clear the status line; every other state shows its label. The view is
	 * looked up lazily because onStop clears statusText and the next call must find it again.
	 */
	private void setCacheStatus(CacheState status) {
		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}

		if (statusText != null) {
			if (status == CacheState.STOPPED || status == CacheState.READY) {
				statusText.setText("");
			} else {
				String label = status.getLabel(this);
				statusText.setText(label);
			}
		}
	}

	/**
	 * Falls back to defaultValue when the cache service is unbound or reports NONE. For example,
	 * with no cache entry and defaultValue PLAYING the result is PLAYING; with a DOWNLOADED entry
	 * it is DOWNLOADED whatever the default.
	 */
	private CacheState getCacheState(String uri, CacheState defaultValue) {
		CacheState result = CacheState.NONE;

		if (audioCacheService != null) {
			result = audioCacheService.getType(uri);
		}

		if (result == CacheState.NONE) {
			result = defaultValue;
		}

		return result;
	}

	/**
	 * Does nothing without a playlist or with an index the playlist rejects. The playlist is
	 * handed to the audio service first so the TRACK_INDEX sent in the PLAY intent refers to this
	 * playlist. Live streams and local files play at once; remote items play from the cache when
	 * downloaded, stream in STREAM mode, and in any other mode are downloaded with autoplay.
	 */
	private void startPlayback(PlaybackMode defaultPlayerType) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			PlaybackMode playMode = defaultPlayerType;

			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			AudioItem item = playlist.getItem(trackIndex);

			if (item != null) {
				// Live streams and local files never consult the cache, so they play even when the
				// cache service is not bound.
				if (item.isLiveStream() || item.isLocalFile()) {
					// Play the cached or local file
					Intent intent = new Intent("com.mivorio.dev245803.app720197.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);

					// Progress of the seek bar in milliseconds (its max is the duration in
					// milliseconds), so playback resumes where the bar stands; the value is also
					// stored in the cache under the item's uri.
					int seekPosition = getSavedPosition();
					intent.putExtra("com.mivorio.dev245803.app720197.extra.SEEK_TO", seekPosition);

					if (audioCacheService != null) {
						audioCacheService.putInt(item.uri, seekPosition);
					}

					setCacheStatus(CacheState.PLAYING);

					startAudioService(intent);
				} else if (!item.isStreamOnly() && item.isRemote()) {
					if (audioCacheService != null) {
						// A downloaded copy is played through the same PLAY intent; the status
						// reads STREAMING only when the service is already on this uri and reports
						// that it is streaming.
						if (audioCacheService.isDownloaded(item.uri)) {
							// Play from cache
							Intent intent = new Intent("com.mivorio.dev245803.app720197.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);

							int seekPosition = getSavedPosition();
							intent.putExtra("com.mivorio.dev245803.app720197.extra.SEEK_TO", seekPosition);

							audioCacheService.putInt(item.uri, seekPosition);

							if (audioService != null && isCurrentItem(audioService.getCurrentItem().uri)
									&& audioService.isStreaming()) {
								setCacheStatus(CacheState.STREAMING);
							} else {
								setCacheStatus(CacheState.PLAYING);
							}

							startAudioService(intent);
						} else {
							// Not downloaded and STREAM mode: playback starts from the remote uri,
							// and the status reads PLAYING only if the service is on this uri and
							// playing from its cache.
							if (playMode == PlaybackMode.STREAM) {
								Intent intent = new Intent("com.mivorio.dev245803.app720197.audio.action.PLAY", null,
										getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);

								int seekPosition = getSavedPosition();
								intent.putExtra("com.mivorio.dev245803.app720197.extra.SEEK_TO", seekPosition);

								audioCacheService.putInt(item.uri, seekPosition);

								if (audioService != null && isCurrentItem(audioService.getCurrentItem().uri)
										&& audioService.isPlayingFromCache()) {
									setCacheStatus(CacheState.PLAYING);
								} else {
									setCacheStatus(CacheState.STREAMING);
								}

								startAudioService(intent);
							} else {
								// Any other mode downloads first; canDownload is false while the
								// item is queued, downloading, downloaded or playing, so repeated
								// taps do not queue it again and give no message.
								if (canDownload(item.uri)) {
									String uri = item.uri;

									if (uri != null && uri.length() > 0) {
										if (StorageUtils.isStorageWritable()) {
											// The position is stored before the download starts.
											// The final argument true matches the AUTOPLAY extra
											// of the intent path in onContextItemSelected;
											// playback then begins in AudioCacheServiceReceiver
											// when the DOWNLOADED broadcast carries AUTOPLAY true.
											audioCacheService.putInt(item.uri, getSavedPosition());
											boolean downloading = audioCacheService.download(uri, false, true);

											if (!downloading) {
												Toast.makeText(
														this,
														R.string.error_unable_to_start_download,
														Toast.LENGTH_LONG).show();
											}
										} else {
											Toast.makeText(this, R.string.error_external_storage_not_available,
													Toast.LENGTH_LONG).show();
										}
									}
								}
							}
						}
					} else {
						// Remote items cannot be checked or downloaded without the cache service,
						// so the user gets a message instead of playback.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Shows exactly one of the play and pause buttons and points the whole buttons container at
	 * the matching listener, so tapping anywhere in it toggles playback. Views are looked up
	 * lazily and missing ones are skipped.
	 */
	private void updateControls(boolean isPlaying) {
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
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}

		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * False when the cache service is unbound. Otherwise true for every state except QUEUED,
	 * DOWNLOADING, DOWNLOADED and PLAYING, so NONE, CANCELLED or ERROR allow a new download.
	 */
	private boolean canDownload(String uri) {
		boolean result = false;

		if (audioCacheService != null) {
			CacheState type = audioCacheService.getType(uri);
			result = (type != CacheState.QUEUED && type != CacheState.DOWNLOADING && type != CacheState.DOWNLOADED && type != CacheState.PLAYING);
		}

		return result;
	}

	/**
	 * If the playlist has no item at index, nothing on screen and not trackIndex changes.
	 * Otherwise the texts, cache state, saved position, duration, menu items and playback controls
	 * are all refreshed for the new track.
	 */
	private void showTrack(int index) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);

			if (item != null) {
				trackIndex = index;

				String title = item.title;
				String description = item.description;
				String date = "";

				// The date is shown as a span relative to now, measured in whole minutes (60 *
				// 1000 ms); a pubDate the parser cannot read is shown as the raw string.
				if (item.pubDate != null && item.pubDate.length() > 0) {
					Date d = DateParser.parse(item.pubDate);
					Date now = new Date();

					if (d != null) {
						date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), 60 * 1000,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						date = item.pubDate;
					}
				}

				TextView text = findViewById(R.id.title_text);

				if (text != null) {
					text.setText(title);
				}

				text = findViewById(R.id.track_text);

				// The track text is one-based: trackIndex 0 in a 12-item playlist gives the
				// arguments 1 and 12.
				if (trackIndex != -1 && playlist != null) {
					String trackText = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());

					if (text != null) {
						text.setText(trackText);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				text = findViewById(R.id.date_text);

				if (date != null && date.length() > 0) {
					if (text != null) {
						text.setText(date);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				text = findViewById(R.id.description_text);

				// A null description shows the no_description placeholder; an empty one is set as
				// is.
				if (text != null) {
					if (description != null) {
						text.setText(description);
					} else {
						text.setText(getString(R.string.no_description));
					}
				}

				TextView artistHeading = findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artist = findViewById(R.id.artist_text);
				String artistName = "";

				// With artistName empty, the artist heading, its divider and the artist text are
				// all hidden.
				if (artistName.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artist != null) {
						artist.setText(artistName);
						artist.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (artist != null) {
						artist.setVisibility(View.GONE);
					}
				}

				// Cache state and saved position come first; when the service is on this track and
				// playing, updateSeekBar below overwrites them with live values.
				showCacheState(item.uri);
				restorePosition(item.uri);

				// Metadata duration sets the total time and the seek bar max in milliseconds: 1800
				// seconds gives a max of 1,800,000. A duration of 0 or less leaves the previous
				// values.
				if (item.durationSeconds > 0) {
					setTotalTime(FormatUtils.formatSeconds(item.durationSeconds));

					if (getSeekBar() != null) {
						seekBar.setMax(item.durationSeconds * 1000);
					}
				}

				updateGotoCurrentTrackItem();

				updateDownloadMenuItems();

				// Mirrors the audio service's overall playback state, not only the state of this
				// track. The blinker runs while playing, stopped or preparing, and is stopped when
				// paused.
				if (audioService != null) {
					updateControls(audioService.isPlaying());

					PlaybackState state = audioService.getPlaybackState();

					if (state == PlaybackState.Playing) {
						updateSeekBar();
						startBlinker();

						setCacheStatus(getCacheState(getCurrentUri(), CacheState.PLAYING));
					} else if (state == PlaybackState.Paused) {
						stopBlinker();

						setCacheStatus(CacheState.PAUSED);
					} else if (state == PlaybackState.Stopped) {
						resetProgress();

						startBlinker();

						setCacheStatus(getCacheState(getCurrentUri(), CacheState.STOPPED));
					} else if (state == PlaybackState.Preparing) {
						startBlinker();

						if (playlist != null) {
							AudioItem current = playlist.getItem(trackIndex);

							// Buffering is shown only for remote items with no downloaded copy, or
							// when the cache service is not bound to tell.
							if (current != null && current.isRemote()
									&& (audioCacheService == null || !audioCacheService.isDownloaded(current.uri))) {
								setStatusText(getString(R.string.buffering));
							}
						}
					}
				}

				getActivityTitleForAnalytics();
				String screenName = "Podcast (" + ActivityIds.getActivityTitle(this, themeColor) + ")";
			}
		}
	}

	/**
	 * True when the service holds this same playlist, whatever track it is on; stop and rewind
	 * only need this weaker check.
	 */
	private boolean isPlaylistActive() {
		boolean result = false;

		result = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));

		return result;
	}

	/**
	 * False when the cache service is unbound; otherwise true only for QUEUED or DOWNLOADING.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		boolean result = false;

		if (audioCacheService != null) {
			CacheState type = audioCacheService.getType(uri);
			result = (type == CacheState.QUEUED || type == CacheState.DOWNLOADING);
		}

		return result;
	}

	/**
	 * Stricter than isPlaylistActive: the service must also be on the track shown here, which
	 * pause, the pause and stop context entries, and the seek bar reset on rewind require.
	 */
	private boolean isCurrentTrackActive() {
		boolean result = false;

		result = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);

		return result;
	}

	/**
	 * A null or empty uri never matches, so broadcasts without the uri extra are ignored.
	 */
	private boolean isCurrentItem(String uri) {
		boolean result = (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()));

		return result;
	}

	/**
	 * Acts only when the service is on the shown track. The cache entry is marked PAUSED before
	 * the PAUSE intent is sent, so the cache state is already PAUSED when the service's state
	 * broadcast arrives.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
			if (audioCacheService != null) {
				audioCacheService.putItem(getCurrentUri(), CacheState.PAUSED);
			}

			Intent intent = new Intent("com.mivorio.dev245803.app720197.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	private void setStatusText(String text) {
		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}

		if (statusText != null) {
			statusText.setText(text);
		}
	}

	/**
	 * Seek bar progress in milliseconds, or 0 when the layout has no seek bar.
	 */
	private int getSavedPosition() {
		int result = 0;

		if (getSeekBar() != null) {
			result = seekBar.getProgress();
		}

		return result;
	}

	/**
	 * No effect while the cache service is unbound, so the status keeps whatever it showed before.
	 */
	private void showCacheState(String uri) {
		if (audioCacheService != null) {
			CacheState type = audioCacheService.getType(uri);

			setCacheStatus(type);
		}
	}

	/**
	 * Returns an empty string when there is no item at trackIndex; the broadcast handlers require
	 * a non-empty uri, so they never match it.
	 */
	private String getCurrentUri() {
		String result = "";

		if (playlist != null && playlist.getItem(trackIndex) != null) {
			result = playlist.getItem(trackIndex).uri;
		}

		return result;
	}

	/**
	 * Positions of 0 or less leave the seek bar untouched. A saved 95000 sets progress 95000 and
	 * the current time text from 95000 milliseconds.
	 */
	private void restorePosition(String uri) {
		if (audioCacheService != null) {
			int position = audioCacheService.getInt(uri);

			if (position > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(position);
					setCurrentTime(FormatUtils.formatMillis(position));
				}
			}
		}
	}

	/**
	 * Shown when the service is bound with this playlist and its current index differs from the
	 * shown track; for example, the service playing index 4 while index 2 is shown. The menu is
	 * invalidated only when visibility actually changes.
	 */
	private void updateGotoCurrentTrackItem() {
		if (gotoCurrentTrackItem != null) {
			boolean visible = gotoCurrentTrackItem.isVisible();
			boolean show = (audioService != null && trackIndex != -1 && isPlaylistActive() && (playlist == null || playlist
					.getCurrentIndex() != trackIndex));

			if (visible != show) {
				gotoCurrentTrackItem.setVisible(show);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Looked up lazily like the other views; a missing view is skipped.
	 */
	private void setTotalTime(String formatDuration) {
		if (timeTotalView == null) {
			timeTotalView = findViewById(R.id.time_total);
		}

		if (timeTotalView != null) {
			timeTotalView.setText(formatDuration);
		}
	}

	/**
	 * Recomputes the download, cancel and delete items and invalidates the menu only if any
	 * visibility changed, which avoids rebuilding it on every progress broadcast. Items are null
	 * until onCreateOptionsMenu has run and are skipped until then.
	 */
	private void updateDownloadMenuItems() {
		boolean needRefresh = false;

		if (audioCacheService != null && playlist != null) {
			String uri = getCurrentUri();
			boolean canDownload = false;
			AudioItem item = playlist.getItem(trackIndex);

			if (item != null) {
				// Only remote items without a downloaded copy count as downloadable.
				canDownload = (item.isRemote()) && (!audioCacheService.isDownloaded(uri));
			}

			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				// Download also needs the cache state to allow it, so it hides while the item is
				// queued, downloading or playing.
				boolean newVisible = canDownload && canDownload(uri);

				if (visible != newVisible) {
					downloadItem.setVisible(newVisible);
					needRefresh = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				// Cancel appears here only while the state is DOWNLOADING.
				boolean newVisible = (canDownload && audioCacheService != null && audioCacheService.getType(uri) == CacheState.DOWNLOADING);

				if (visible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					needRefresh = true;
				}
			}

			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				// Delete is offered for any remote item with a downloaded copy, whether or not it
				// is playing.
				boolean newVisible = (item != null && item.isRemote() && audioCacheService.isDownloaded(uri));

				if (visible != newVisible) {
					deleteItem.setVisible(newVisible);
					needRefresh = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				needRefresh = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				needRefresh = true;
			}

			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				needRefresh = true;
			}
		}

		if (needRefresh) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * The seek bar is looked up again on each call. When the service is prepared and on the shown
	 * track it shows the live position and duration; otherwise the position saved in the cache. It
	 * also installs the drag listener and sets the play and pause buttons. Does nothing until the
	 * audio service is bound.
	 */
	private void updateSeekBar() {
		seekBar = findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null) {
			boolean isCurrent = (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);

			if (audioService.isPrepared() && isCurrent) {
				// The live duration replaces any max set from metadata in showTrack.
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();

				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(FormatUtils.formatMillis(position));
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
					// Starts the one-second polling in progressRunnable; it reschedules itself
					// while playback continues.
					seekBar.postDelayed(progressRunnable, 1000);
				}
			} else {
				AudioItem item = null;

				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}

				if (audioCacheService != null && item != null) {
					int position = audioCacheService.getInt(item.uri);

					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(FormatUtils.formatMillis(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					// Without a cache service or an item, only the bar is reset; the time text
					// keeps its old value.
					seekBar.setProgress(0);
				}
			}

			// Only drags by the user are handled. The service seeks only when it is on this track,
			// but the time text and cached position always change, so dragging a track that is not
			// playing sets where startPlayback will begin it.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						if (audioService != null) {
							boolean isCurrent = (playlist != null && playlist.isSameAs(audioService
									.getPlaylist()) && audioService.currentTrackIndex == trackIndex);

							if (isCurrent) {
								audioService.seekTo(progress);
							}

							setCurrentTime(FormatUtils.formatMillis(progress));

							if (audioCacheService != null) {
								audioCacheService.putInt(getCurrentUri(), progress);
							}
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

			// The pause button shows only when the service is playing this very track; a track
			// playing elsewhere in the playlist leaves play showing.
			updateControls(audioService.isPlaying() && isCurrent);
		}
	}

	/**
	 * Runs every second while playing. When paused it updates once and stops rescheduling; when
	 * the service is on another track it updates nothing but keeps polling until playback ends.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean isCurrent = ((playlist != null && playlist.isSameAs(audioService
						.getPlaylist())) && audioService.currentTrackIndex == trackIndex);

				if (isCurrent) {
					int position = audioService.getPosition();

					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(FormatUtils.formatMillis(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * On connect, reconciles this screen's playlist with the one the service holds; if the
	 * binder's reference is empty, nothing is marked bound.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

			if (audioService != null) {
				audioServiceBound = true;
				updateSeekBar();

				if (playlist != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();

					// Same playlist: adopt the service's instance so the current index and
					// playback state read here are the live ones.
					if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
						if (playlist.isSameAs(audioServicePlaylist)) {
							playlist = audioServicePlaylist;
						} else {
							// Another playlist is replaced only when it is not preparing, playing
							// or paused, so audio from another screen is not cut off by opening
							// this one.
							if (audioServicePlaylist.playbackState != PlaybackState.Preparing
									&& audioServicePlaylist.playbackState != PlaybackState.Playing
									&& audioServicePlaylist.playbackState != PlaybackState.Paused) {
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
							}
						}
					} else {
						// The service had no playlist or an empty one, so this one is handed over.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();

					// Paused on the shown track: the blinker is stopped, as the state broadcast
					// for this state would have done.
					if (audioService != null && playlist.getCurrentIndex() == trackIndex
							&& audioService.playbackState == PlaybackState.Paused) {
						AudioItem playlistCurrentItem = playlist.getCurrentItem();
						AudioItem audioServiceCurrentItem = audioService.getCurrentItem();

						if (playlistCurrentItem != null
								&& playlistCurrentItem.isSameAs(audioServiceCurrentItem)) {
							stopBlinker();
						}
					}
				} else {
					// No playlist of our own: the service's playlist is adopted and its current
					// track shown only if it has player type 2 and records this activity's class
					// name, or a class name fragment this class name contains.
					Playlist audioServicePlaylist = audioService.getPlaylist();

					if (audioServicePlaylist != null && audioServicePlaylist.size() > 0
							&& audioService.getPlayerType() == 2) {
						String className = Podcast30030_Episode.this.getClass().getName();

						if (className.equals(audioServicePlaylist.activityClassName)
								|| className.contains(audioServicePlaylist.classNameFragment)) {
							playlist = audioServicePlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Called when the service connection is lost; both fields are cleared so later calls
			// go through the intent paths or skip.
			audioServiceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder binder) {
			// audioCacheBound is set even if the reference turns out null, so onStop still
			// unbinds.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			audioCacheBound = true;

			if (audioCacheService != null) {
				// Passes the cache file name that onStop saves with saveCache and that the LOADED
				// broadcast is matched against.
				audioCacheService.play("Podcast30030_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);

					if (item != null) {
						showCacheState(item.uri);

						// When the service is on this track, its live position is used instead, so
						// the saved position is restored only when the service is elsewhere or
						// unbound.
						if (audioService != null) {
							boolean isCurrent = (playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);

							if (!isCurrent) {
								restorePosition(item.uri);
							}
						} else {
							restorePosition(item.uri);
						}
					}

					updateDownloadMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			audioCacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Only stops the ticks; the view keeps whatever visibility the last tick left.
	 */
	private void stopBlinker() {
		if (blinker != null) {
			blinker.stop();
		}
	}

	/**
	 * Needs timeCurrentView to exist; the view is made visible at once so blinking starts from a
	 * visible state.
	 */
	private void startBlinker() {
		if (blinker != null && timeCurrentView != null) {
			blinker.start();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast30030_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Answered by the shared static parentChecker with the "material" argument.
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		this.finish();
		super.onBackPressed();
	}

	/**
	 * Ids 11 to 19 are the ones onCreateContextMenu adds. Handled ids return true; any other id is
	 * passed to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;

		// Item ids as added in onCreateContextMenu
		switch (item.getItemId()) {

			case 14: {
				// Id 14 always streams, whatever the preferred play mode.
				startPlayback(PlaybackMode.STREAM);
				getActivityTitleForAnalytics();
			}

			break;

			case 15: {
				// Id 15 uses the preferred mode, so it may stream, play a cached copy or start a
				// download.
				startPlayback(playerType);
				getActivityTitleForAnalytics();
			}

			break;

			case 16: {
				if (isCurrentTrackActive()) {
					pausePlayback();
				}
			}

			break;

			case 17: {
				// Stop needs only the playlist to be active, so it stops the service even when it
				// is on another track of this playlist.
				if (isPlaylistActive()) {
					Intent intent = new Intent("com.mivorio.dev245803.app720197.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(intent);
				}
			}

			break;

			case 18: {
				if (isPlaylistActive()) {
					// Rewind clears the saved position of the playlist's current item, which may
					// differ from the shown one; the seek bar resets only when the shown track is
					// the one active.
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();

						if (currentItem != null) {
							audioCacheService.putInt(currentItem.uri, 0);
						}
					}

					if (getSeekBar() != null) {
						if (isCurrentTrackActive()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
			}

			break;

			case 12: {
				// Id 12 downloads without autoplay. Without a bound cache service the request goes
				// as a DOWNLOAD intent, which also starts the service.
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentUri(), false, false);
				} else {
					Intent intent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev245803.app720197.extra.AUTOPLAY", false);
					startService(intent);
				}
			}

			break;

			case 11: {
				// Id 11 downloads with autoplay; playback then starts from the DOWNLOADED
				// broadcast.
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentUri(), false, true);
				} else {
					Intent intent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev245803.app720197.extra.AUTOPLAY", true);
					startService(intent);
				}

				getActivityTitleForAnalytics();
			}

			break;

			case 13: {
				// Cancelling needs the bound service; there is no intent fallback.
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUri());
				}
			}

			break;

			case 19: {
				// Deletion falls back to a DELETE intent when the cache service is unbound; the
				// DELETED broadcast then updates the screen.
				if (audioCacheService != null) {
					audioCacheService.deleteItem(getCurrentUri());
				} else {
					Intent intent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
			}

			break;

			default:
				result = super.onContextItemSelected(item);
				break;
		}

		return result;
	}

	/**
	 * Wires the buttons, registers them for the long-press context menu, looks up the activity id
	 * and restores trackIndex, then loads an ad banner and colours the toolbar from the theme.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast30030_activity_title);

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Long-pressing play, pause or the container opens the menu built in
			// onCreateContextMenu.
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

		if (themeColor == -1) {
			themeColor = ActivityIds.getActivityId(this, "com.mivorio.dev245803.app720197.Podcast30030");
		}

		if (savedInstanceState != null) {
			// Bundle.getInt returns 0 when the key is absent, so a bundle without "Track" selects
			// the first track.
			trackIndex = savedInstanceState.getInt("Track");

			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();

			if (intent != null) {
				// This local shadows the field; showTrack sets the field only if the playlist has
				// that item, so -1 leaves it at -1.
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast30030_PlaylistManager.getPlaylist();
				showTrack(trackIndex);
			}
		}

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 resolves the colour from the theme; a swatch callback later may override it.
		applyToolbarColor(-1);
	}

	/**
	 * Entries are added only when the cache service is bound and a playlist exists; otherwise the
	 * menu has just its header. Remote items without a downloaded copy get download, cancel and
	 * stream entries; all other items get play, pause and stop.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (audioCacheService != null && playlist != null) {
				boolean canDownload = false, isQueuedOrDownloading = false;
				AudioItem item = playlist.getItem(trackIndex);

				if (item != null) {
					canDownload = (item.isRemote()) && (!audioCacheService.isDownloaded(getCurrentUri()));
				}

				if (canDownload) {
					if (downloadsAllowed && canDownload(getCurrentUri())) {
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}

					isQueuedOrDownloading = isQueuedOrDownloading(getCurrentUri());

					if (isQueuedOrDownloading) {
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}

					String uri = getCurrentUri();
					boolean canStream = false;
					CacheState state;

					if (audioCacheService != null) {
						state = audioCacheService.getType(uri);
						// Streaming is offered only when the item is not already streaming,
						// downloading, downloaded, playing or paused; a QUEUED item still offers
						// it.
						canStream = (state != CacheState.STREAMING && state != CacheState.DOWNLOADING
								&& state != CacheState.DOWNLOADED && state != CacheState.PLAYING && state != CacheState.PAUSED);
					}

					if (canStream) {
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					}

					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}

					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else {
					if (audioService != null) {
						// Play is offered unless this very track is playing, and pause only when
						// it is; stop appears while it plays or is paused.
						if (!(isCurrentTrackActive() && audioService.isPlaying()))
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						if (isCurrentTrackActive() && audioService.isPlaying())
							addMenuItem(menu, 16, R.string.audio_context_menu_pause);
						if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
							addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					} else {
						if (!(isCurrentTrackActive() && audioService.isPlaying()))
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}

				// Rewind is offered only when the seek bar has moved past 0.
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}

				// Delete depends only on a downloaded copy existing, in either branch above.
				if (audioCacheService.isDownloaded(getCurrentUri())) {
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	/**
	 * Stores references to the items that updateGotoCurrentTrackItem, updateDownloadMenuItems and
	 * onPrepareOptionsMenu change; they stay null until this runs.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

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

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * setIntent makes later getIntent calls see the new extras. The playlist is replaced only when
	 * the manager has one, and a TRACK_INDEX of -1 keeps the track already shown.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist newPlaylist = Podcast30030_PlaylistManager.getPlaylist();

			if (newPlaylist != null) {
				playlist = newPlaylist;
			}

			int selectedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

			if (selectedTrackIndex != -1) {
				showTrack(selectedTrackIndex);
			}
		}
	}

	/**
	 * Handles toolbar actions; unmatched ids go to the superclass and handled ones return true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {

			case R.id.rewind: {
				// Same rewind steps as context id 18.
				if (isPlaylistActive()) {
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null) {
						AudioItem playlistCurrentItem = playlist.getCurrentItem();

						if (playlistCurrentItem != null) {
							audioCacheService.putInt(playlistCurrentItem.uri, 0);
						}
					}

					if (getSeekBar() != null) {
						if (isCurrentTrackActive()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
			}

			break;

			case R.id.preferences: {
				Intent i = new Intent(this, PodcastPreferences.class);
				startActivity(i);
			}

			break;

			case R.id.goto_current_track: {
				if (playlist != null) {
					// Jumps to the playlist's current track; -1 means nothing is current and a
					// message is shown.
					int selectedTrackIndex = playlist.getCurrentIndex();

					if (selectedTrackIndex != -1) {
						showTrack(selectedTrackIndex);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

			break;

			case R.id.stop: {
				if (isPlaylistActive()) {
					Intent intent = new Intent("com.mivorio.dev245803.app720197.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(intent);
				}
			}

			break;

			case R.id.download: {
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentUri(), false, false);
				} else {
					Intent intent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev245803.app720197.extra.AUTOPLAY", false);
					startService(intent);
				}
			}

			break;

			case R.id.cancel_download: {
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUri());
				}
			}

			break;

			case R.id.delete: {
				if (audioCacheService != null) {
					audioCacheService.deleteItem(getCurrentUri());
				} else {
					Intent intent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
			}

			break;

			// Builds "title (artist, album, date) uri" inside the listening_to string, leaving out
			// missing parts. For title "Ep 5", artist "Host", no album and a date that parses, the
			// body is "Ep 5 (Host, <short date>) <uri>". A date that does not parse is dropped, so
			// a date-only item gives "Ep 5 () <uri>". Without a playlist the activity title is
			// sent instead.
			case R.id.share: {
				String messageBody = "";
				String podcastName = getTitle().toString();

				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);

					if (currentItem != null) {
						String title = currentItem.title;
						String artist = currentItem.artist;
						String album = currentItem.album;
						String date = currentItem.pubDate;
						boolean hasArtist = (artist != null && artist.length() > 0);
						boolean hasAlbum = (album != null && album.length() > 0);
						boolean hasDate = (date != null && date.length() > 0);

						if (hasArtist || hasAlbum || hasDate) {
							title += " (";

							if (hasArtist) {
								title += artist;

								if (hasAlbum) {
									title += ", " + album;
								}

								if (hasDate) {
									Date d = DateParser.parse(date);

									if (d != null) {
										title += ", " + DateUtils.formatDateTime(this, d.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								title += album;

								if (hasDate) {
									Date d = DateParser.parse(date);

									if (d != null) {
										title += ", " + DateUtils.formatDateTime(this, d.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate) {
								Date d = DateParser.parse(date);

								if (d != null) {
									title += DateUtils.formatDateTime(this, d.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}

							title += ")";
						}

						messageBody = title;
						messageBody += " ";
						messageBody += currentItem.uri;
					}
				} else {
					messageBody = podcastName;
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				String sendData = getString(R.string.listening_to, messageBody);

				intent.putExtra(Intent.EXTRA_TEXT, sendData);
				startActivity(intent);
			}

			break;

			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Recomputes all item visibility each time the menu is prepared. The current-track item shows
	 * when the service holds this playlist and its current index is set and differs from the shown
	 * track. Cancel shows for QUEUED as well as DOWNLOADING.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isCurrent = (playlist.isSameAs(audioService.getPlaylist()));
				int selectedTrackIndex = playlist.getCurrentIndex();

				gotoCurrentTrackItem.setVisible(isCurrent && selectedTrackIndex != -1
						&& selectedTrackIndex != trackIndex);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		if (downloadsAllowed && audioCacheService != null && playlist != null) {
			String uri = getCurrentUri();
			boolean canDownload = false;
			AudioItem item = playlist.getItem(trackIndex);

			if (item != null) {
				canDownload = (item.isRemote()) && (!audioCacheService.isDownloaded(uri));
			}

			if (downloadItem != null) {
				downloadItem.setVisible(canDownload && canDownload(uri));
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(uri));
			}

			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isDownloaded(uri));
			}
		} else {
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back under the same key in onCreate.
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Order matters: the playlist and track are loaded before the services bind, so
	 * onServiceConnected finds them. Both bindings are guarded by their pending flags, the
	 * receivers are registered once per start, and updateSeekBar runs last, though before the
	 * audio service connects it leaves the bar alone.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast30030_PlaylistManager.getPlaylist();
			playlist = Podcast30030_PlaylistManager.getPlaylist();
		}

		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();

				if (intent != null) {
					// Shadows the field; -1 leaves the screen as it is.
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}
		}

		// Read at each start, so a mode changed in the preferences screen applies when returning
		// here.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!audioServiceBound) {
			if (!audioServiceBindPending) {
				audioServiceBindPending = true;

				Intent intent = new Intent("com.mivorio.dev245803.app720197.audio.action.START", null,
						getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);
				// Bound with BIND_AUTO_CREATE only, so the service is created for the binding;
				// startAudioService starts it separately when playback begins.
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}

		if (!audioCacheBound) {
			if (!cacheBindRequested) {
				cacheBindRequested = true;

				Intent intent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.START", null,
						getApplicationContext(), AudioCacheService.class);
				bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// Receivers are registered only when null; onStop unregisters them and sets them null, so
		// each start registers one fresh instance.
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
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev245803.app720197.FileDownloader.broadcast.DOWNLOADED");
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
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev245803.app720197.AudioCache.broadcast.DOWNLOADED");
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

		updateSeekBar();
	}

	/**
	 * Saves the cache to the same file name the cache connection passes on connect, directly or by
	 * SAVE_CACHE intent when unbound. Then it unbinds both services, unregisters all three
	 * receivers and drops cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (audioCacheService != null) {
			audioCacheService.saveCache("Podcast30030_cache.dat");
		} else {
			Intent intent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.SAVE_CACHE", null,
					getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev245803.app720197.extra.FILENAME", "Podcast30030_cache.dat");
			startService(intent);
		}

		// The pending flag is cleared with the bound flag so the next onStart binds again.
		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBindPending = false;
			audioService = null;
		}

		if (audioCacheBound) {
			unbindService(audioCacheServiceConnection);
			audioCacheBound = false;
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

		// Cleared so the next calls look them up again with findViewById.
		statusText = null;
		seekBar = null;
	}

	/**
	 * A swatch of -1 leaves the backgrounds unchanged; the text colour is always applied, and -1
	 * there resolves it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int textColor) {
		if (swatch != -1) {
			toolbarSwatch = swatch;

			LinearLayout musicControls = findViewById(R.id.music_controls);

			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarSwatch);
			}

			LinearLayout episodeHeader = findViewById(R.id.episode_header);

			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(toolbarSwatch);
			}
		}

		applyToolbarColor(textColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Follows the audio service's broadcasts. State changes update the controls only when the
	 * service reports player type 2 and is on the shown track; otherwise this screen resets to
	 * play and zero.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev245803.app720197.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 0);

				AudioItem currentItem = (AudioItem) intent
						.getParcelableExtra("com.mivorio.dev245803.app720197.extra.CURRENT_ITEM");

				// The playlist's current index must equal the shown track and the broadcast item
				// must match the playlist's current item; if either differs, the else branch
				// treats this screen as not playing.
				if ((playerType == 2)
						&& playlist != null
						&& currentItem != null
						&& playlist.getCurrentIndex() == trackIndex
						&& currentItem.isSameAs(playlist.getCurrentItem())) {
					// The STATE extra must be the exact name of a PlaybackState constant;
					// Enum.valueOf throws for a missing or unknown name.
					PlaybackState playbackState = PlaybackState.valueOf(state);

					updateControls(playbackState == PlaybackState.Playing);

					if (playbackState == PlaybackState.Playing) {
						updateSeekBar();
						startBlinker();

						setCacheStatus(getCacheState(getCurrentUri(), CacheState.PLAYING));
					} else if (playbackState == PlaybackState.Paused) {
						stopBlinker();

						setCacheStatus(CacheState.PAUSED);
					} else if (playbackState == PlaybackState.Stopped) {
						resetProgress();

						startBlinker();

						setCacheStatus(getCacheState(getCurrentUri(), CacheState.STOPPED));
					} else if (playbackState == PlaybackState.Preparing) {
						startBlinker();

						if (playlist != null) {
							AudioItem current = playlist.getItem(trackIndex);

							if (current != null && current.isRemote()
									&& (audioCacheService == null || !audioCacheService.isDownloaded(current.uri))) {
								setStatusText(getString(R.string.buffering));
							}
						}
					}

					// Only a transition to Playing refreshes the go-to-current-track item.
					if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
						updateGotoCurrentTrackItem();
					}
				} else {
					// Reset progress, this item is not the one playing
					resetProgress();
					// For example, when the service moves to another track, this screen shows
					// play, a zero position and a blinking time.
					updateControls(false);
					startBlinker();
				}
			} else if ("com.mivorio.dev245803.app720197.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates use the FILE extra and apply only to the shown item; the
				// position is also stored in the cache so it survives leaving the screen.
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FILE");

				if (isCurrentItem(fromUri)) {
					int position = intent.getIntExtra("com.mivorio.dev245803.app720197.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(FormatUtils.formatMillis(position));
					}

					if (audioCacheService != null) {
						audioCacheService.putInt(fromUri, position);
					}
				}
			} else if ("com.mivorio.dev245803.app720197.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update for the now playing text
			} else if ("com.mivorio.dev245803.app720197.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the service to its new track; the local shadows the field, which is
				// compared through the outer instance.
				int trackIndex = intent.getIntExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", -1);

				if (trackIndex != Podcast30030_Episode.this.trackIndex) {
					showTrack(trackIndex);
				}
			} else if ("com.mivorio.dev245803.app720197.broadcast.ERROR".equals(action)) {
				// The error status is shown only while the audio service is bound.
				if (audioService != null) {
					setCacheStatus(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Follows the cache service's broadcasts; apart from LOADED, each is acted on only when its
	 * uri matches the shown item.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.LOADED".equals(action)) {
				String path = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FILENAME");

				// Only a load of this screen's cache file refreshes the menu items.
				if ((path != null) && (path.equals("Podcast30030_cache.dat"))) {
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev245803.app720197.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String downloadedUri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");

				if (downloadedUri != null && downloadedUri.length() > 0 && downloadedUri.equals(getCurrentUri())) {
					// The download is finished, hide the progress bar
					if (downloadProgress == null) {
						downloadProgress = findViewById(R.id.download_progress);
					}

					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}

					updateDownloadMenuItems();

					// With autoplay the cache records PLAYING and a PLAY intent starts the shown
					// track; without it the cache records DOWNLOADED.
					boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app720197.extra.AUTOPLAY", false);

					if (autoPlay) {
						Intent playIntent = new Intent("com.mivorio.dev245803.app720197.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
						setCacheStatus(CacheState.PLAYING);

						if (downloadedUri != null && audioCacheService != null && playlist != null) {
							// -1 means the audio service is not on this track. Then only the state
							// is stored and any previously saved position is left as it is.
							int currentPosition = -1;

							if (isCurrentTrackActive()) {
								currentPosition = audioService.getPosition();
							}

							if (currentPosition != -1) {
								// Stores the state together with the live position, so the cached
								// position follows the playing track.
								audioCacheService.putTyped(downloadedUri, currentPosition, CacheState.PLAYING);
							} else {
								audioCacheService.putItem(downloadedUri, CacheState.PLAYING);
							}
						}

						playIntent.putExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);
						startAudioService(playIntent);
					} else {
						setCacheStatus(CacheState.DOWNLOADED);

						if (downloadedUri != null && audioCacheService != null && playlist != null) {
							int currentPosition = -1;

							if (isCurrentTrackActive()) {
								currentPosition = audioService.getPosition();
							}

							if (currentPosition != -1) {
								audioCacheService.putTyped(downloadedUri, currentPosition, CacheState.DOWNLOADED);
							} else {
								audioCacheService.putItem(downloadedUri, CacheState.DOWNLOADED);
							}
						}
					}
				}
			} else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.DELETED".equals(action)) {
				// The deleted text shows for 4500 ms; then the status is taken from the service
				// when it is playing or paused, otherwise from the cache, and the menu items are
				// refreshed.
				String deletedUri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");

				if (deletedUri != null && deletedUri.length() > 0 && deletedUri.equals(getCurrentUri())) {
					setStatusText(context.getString(R.string.status_deleted));

					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setCacheStatus(CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										setCacheStatus(CacheState.PAUSED);
									} else if (audioCacheService != null) {
										setCacheStatus(audioCacheService.getType(getCurrentUri()));
									}
								} else if (audioCacheService != null) {
									setCacheStatus(audioCacheService.getType(getCurrentUri()));
								}

								updateDownloadMenuItems();
							}
						}, 4500);
					}

					Toast.makeText(Podcast30030_Episode.this, context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");

				// A cancelled download shows CANCELLED and makes download available again through
				// the menu refresh.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					setCacheStatus(CacheState.CANCELLED);

					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					String error = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.ERROR_MESSAGE");

					// A non-empty error message from the service is shown; otherwise the generic
					// ERROR label.
					if (error != null && error.length() > 0) {
						setStatusText(context.getString(R.string.error_message, error));
					} else {
						setCacheStatus(CacheState.ERROR);
					}

					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Status changes carry the uri in the FILE extra rather than FROM_URI, and the
				// STATUS extra must name a CacheState constant, or valueOf throws.
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FILE");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					String stringState = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.STATUS");

					if (stringState != null) {
						CacheState state = CacheState.valueOf(stringState);
						setCacheStatus(state);

						updateDownloadMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Follows byte-level download progress for the shown item: status text, progress bar, and
	 * hiding the bar on cancel or error.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev245803.app720197.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					long progress = intent.getLongExtra("com.mivorio.dev245803.app720197.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev245803.app720197.extra.TOTAL_BYTES", 0);

					// With a known total, the text shows progress of total and the bar uses
					// FormatUtils.toKilobytes values, since ProgressBar takes int values; once the
					// scaled progress reaches the scaled max, the bar hides.
					if (total > 0) {
						String status = FormatUtils.formatDownloadProgress(context, progress, total,
								context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusText(status);
						int scaledProgress = FormatUtils.toKilobytes(progress);
						int scaledMax = FormatUtils.toKilobytes(total);

						if (downloadProgress == null) {
							downloadProgress = findViewById(R.id.download_progress);
						}

						if (downloadProgress != null) {
							downloadProgress.setMax(scaledMax);
							downloadProgress.setProgress(scaledProgress);
							downloadProgress.setVisibility(scaledProgress < scaledMax ? View.VISIBLE : View.GONE);
						}
					} else {
						// A total of 0 or less, as when the extra is missing, means the size is
						// unknown, so only the downloaded byte count is shown.
						String status = FormatUtils.formatDownloadedBytes(context, progress,
								context.getString(R.string.downloading_x_bytesize));
						setStatusText(status);
					}

					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev245803.app720197.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					// Cancelling hides the bar and lets the download items show again.
					setCacheStatus(CacheState.CANCELLED);

					if (downloadProgress == null) {
						downloadProgress = findViewById(R.id.download_progress);
					}

					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}

					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev245803.app720197.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					String error = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.ERROR_MESSAGE");

					// Like the cache error branch, but the progress bar is hidden too.
					if (error != null && error.length() > 0) {
						setStatusText(context.getString(R.string.error_message, error));
					} else {
						setCacheStatus(CacheState.ERROR);
					}

					if (downloadProgress == null) {
						downloadProgress = findViewById(R.id.download_progress);
					}

					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}

					updateDownloadMenuItems();
				}
			}
		}
	}

	/**
	 * Uses the preferred play mode, so a tap may stream, play a cached copy or start a download.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			startPlayback(playerType);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Pausing has an effect only when the service is on the shown track.
	 */
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}

	/**
	 * Looked up lazily because onStop clears the field; null when the layout lacks the seek bar.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	/**
	 * Also sets the view the blinker toggles, so blinking has no effect until this runs once.
	 */
	private void setCurrentTime(String string) {
		if (timeCurrentView == null) {
			timeCurrentView = findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(string);
		}
	}

	/**
	 * Resets only progress and the time text; the max and the total time keep their values.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}
}
