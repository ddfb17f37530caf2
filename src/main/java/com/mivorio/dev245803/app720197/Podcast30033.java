/*
 * Runs the podcast episode list screen: a RecyclerView of playlist items backed by an
 * EpisodeListAdapter, plus transport buttons, options and context menus. It binds to AudioService
 * for playback and to AudioCacheService for downloads and saved positions, and registers four
 * broadcast receivers in onStart that onStop unbinds and unregisters. The playlist comes from the
 * static holder on Podcast30033_PlaylistManager, from resource arrays, or from that manager's load
 * and expand services, whose results come back as broadcasts. Context menu group ids carry the
 * action and item ids carry the track index, which onContextItemSelected reads back. Ringtone
 * setting and track info run as multi-step flows whose state is kept in fields between callbacks
 * and dialogs.
 */
package com.mivorio.dev245803.app720197;

import android.Manifest;
import android.app.Dialog;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Podcast30033 extends MivorioActivity
	implements
		View.OnClickListener,
		EpisodeListAdapter.TrackSelectListener,
		EpisodeListAdapter.ContextMenuBuilder
{
	/**
	 * List of episodes; its adapter is recreated only when missing and is cast back to
	 * EpisodeListAdapter in many callbacks.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The list this screen shows. It may be swapped for the service's own instance when both hold
	 * the same content, so that changes to the current index and state are shared.
	 */
	private Playlist playlist;

	/**
	 * Last status or error text shown in the track title view, saved and restored across
	 * recreation.
	 */
	private String statusText;

	/**
	 * -1 means not yet resolved; onCreate fills it from ActivityIds, and it is later passed to
	 * ActivityIds.getActivityTitle to build the share fallback text.
	 */
	int accentColor = -1;
	/**
	 * Shared by every instance and used only by isParentReachable.
	 */
	private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

	private AudioService audioService;
	private AudioCacheService cacheService;
	private CacheStore currentCacheSource;

	/**
	 * Overwritten in each onStart from PodcastPreferences.getDefaultPlayMode.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;
	/**
	 * One Toast is reused for shuffle and repeat messages, so rapid taps replace its text instead
	 * of queuing new toasts.
	 */
	private Toast toast = null;
	/**
	 * These flags gate both the building of the matching context menu entries and their handling
	 * in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareEnabled = true;
	/**
	 * True when the resource arrays describe a playlist that the manager service must expand. It
	 * decides between load/expand and a direct build, and whether onStop saves the playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or refreshList call starts track 0. onCreate resets
	 * it to false.
	 */
	private boolean refreshPending;
	private static boolean downloadMenuEnabled = true;

	/**
	 * When false, onCreateOptionsMenu removes the share item from the menu.
	 */
	private boolean showShareAction = false;

	/**
	 * Created during construction, so it posts to the main thread's queue. It is used to run
	 * dialog changes after background lookups finish.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Latest cache reconciliation task; onStop cancels it.
	 */
	private Podcast30033.CacheSyncTask cacheSyncTask;
	/**
	 * Toggled on each blink so the current time view alternates between visible and invisible.
	 */
	private boolean blinkState = false;
	private Blinker blinkRunnable;

	/**
	 * Records that a refresh animation was requested before the refresh menu item existed.
	 * onCreateOptionsMenu starts the animation once the item is created.
	 */
	private boolean progressWanted;
	/**
	 * Whether the refresh action stays in the options menu; saved in state as NeedRefreshAction.
	 */
	private boolean refreshNeeded;
	/**
	 * Set only when the refresh action is kept in the menu; null otherwise, which routes
	 * startRefreshAnimation to the progressWanted path.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * The bound flag is set in onServiceConnected. The binding flag is set before bindService, so
	 * a second onStart does not bind twice. onStop clears both, because unbinding does not call
	 * onServiceDisconnected.
	 */
	private boolean audioBound = false;
	private boolean audioBinding = false;
	private boolean cacheBound;
	private boolean cacheBinding;

	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingConfig;

	/**
	 * Built in the constructor and reused for every bind and unbind of the matching service.
	 */
	private ServiceConnection audioConnection;
	private ServiceConnection cacheConnection;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	private int unsetSentinelA = -536870913;
	private int unsetSentinelB = -536870913;

	/**
	 * State for the track info flow. pendingItem is the item being looked up, infoTask is the
	 * running lookup, and showingTrackInfo marks that the info dialog is open, so it survives
	 * recreation.
	 */
	boolean showingTrackInfo;
	TrackInfoTask infoTask;
	AudioItem pendingItem;
	/**
	 * Compared against a live stream uri in isNewInfoHtml and saved under the key LastBad7Html;
	 * volatile because it can be read off the main thread.
	 */
	volatile String lastInfoHtml;

	/**
	 * Text and scroll offset shown in the info dialog. showTrackInfo fills them, onPrepareDialog
	 * reads them, and they round-trip through the saved state bundle.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;

	/**
	 * -1 means no ringtone request is pending. Otherwise the type holds the context group id 1, 2
	 * or 3 and the position holds the track index, both kept while permission screens are shown.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionPosition = -1;

	/**
	 * Inflated when dialog 2 is created and searched by onPrepareDialog and onSaveInstanceState
	 * for the field and scroll views.
	 */
	private View trackInfoView;
	/**
	 * Cached lookup of R.id.track_title; reset to null in playTrack and onStop so setStatusText
	 * finds it again.
	 */
	private TextView trackTitleView;

	/**
	 * Lazily looked up by the progress runnable and the position broadcast handler.
	 */
	private TextView timeCurrentView;
	private SeekBar seekBar;

	/**
	 * Updates the seek bar and the time text from the service position, then reposts itself.
	 */
	private Runnable progressRunnable;
	private int toolbarColor;
	/**
	 * Display rotation captured in onCreate; -1 until then.
	 */
	private int rotation = -1;

	/**
	 * Builds the blink and progress runnables and both ServiceConnections up front, so onStart and
	 * playTrack can bind with the same connection objects and onStop can unbind them.
	 */
	public Podcast30033()
	{
		// Each run flips the time view's visibility. With repeated runs, for example while paused,
		// the elapsed time flashes on and off.
		blinkRunnable = new Blinker(new Runnable()
		{
			@Override
			public void run()
			{
				// The view is looked up elsewhere, so it may still be null on the first runs.
				if (timeCurrentView != null)
				{
					if (blinkState)
						timeCurrentView.setVisibility(View.VISIBLE);
					else
						timeCurrentView.setVisibility(View.INVISIBLE);

					blinkState = !blinkState;
				}
			}
		});

		progressRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				// Nothing is shown until the audio service is bound and the seek bar exists.
				if (audioService != null)
				{
					if (seekBar != null)
					{
						int position = audioService.getPosition();
						// -1 from getPosition means no known position, so the text shows 0:00
						// instead of a formatted time.
						if (position != -1)
						{
							seekBar.setProgress(position);
							if (timeCurrentView == null)
							{
								timeCurrentView = findViewById(R.id.time_current);
							}
							if (timeCurrentView != null)
							{
								timeCurrentView.setText(FormatUtils.formatMillis(position));
							}
						}
						else
						{
							seekBar.setProgress(position);
							if (timeCurrentView == null)
							{
								timeCurrentView = findViewById(R.id.time_current);
							}
							if (timeCurrentView != null)
							{
								timeCurrentView.setText("0:00");
							}
						}
						// Reposts once a second only while playing; pausing or stopping ends the
						// loop until something posts the runnable again.
						if (audioService.isPlaying())
						{
							seekBar.postDelayed(this, 1000);
						}
					}
				}
			}
		};

		audioConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				// The binder holds a reference to the service, so get() may yield null; the checks
				// below cover that case.
				audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
				audioBound = true;

				if (playlist != null)
				{
					if (audioService != null)
					{
						// Prefer our playlist if the audio service doesn't have anything yet.
						// If audio service has same playlist content, we don't care if it's a different instance.
						Playlist servicePlaylist = audioService.getPlaylist();
						// An empty service takes this list. A service already holding equal
						// content keeps its own instance, which the activity and adapter adopt so
						// that index and state changes are shared. Any other playlist in the
						// service is left alone.
						if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
						{
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
							audioService.setActive(true);
						}
						else if (playlist.isSameAs(servicePlaylist))
						{
							playlist = servicePlaylist;
							audioService.playerType = 2;
							audioService.setActive(true);

							EpisodeListAdapter podcastAdapter = (EpisodeListAdapter) recyclerView.getAdapter();
							if (podcastAdapter != null)
							{
								podcastAdapter.setPlaylist(servicePlaylist);
							}
						}
						// Runs a reconciliation so download and playing markers reflect the
						// service state seen on connection.
						startCacheSync();
						// A playback request made before binding finished is carried out here,
						// starting track 0.
						if (refreshPending)
						{
							playTrack(0);
							refreshPending = false;
						}
					}
				}

				// Recomputes the menu so onPrepareOptionsMenu can show the go-to-current-track
				// item now that the service is known.
				supportInvalidateOptionsMenu();
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				// Only the bound flag changes here; audioService keeps its last reference.
				audioBound = false;
			}
		};

		cacheConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				// Once bound, the cache service is loaded with this screen's cache file; its
				// LOADED broadcast carries the same file name, which AudioCacheServiceReceiver
				// checks before syncing.
				cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
				cacheBound = true;
				cacheService.play("Podcast30033_cache.dat");

				// If the service is already playing this list, it is marked active again.
				if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()))
				{
					audioService.setActive(true);
				}

				// Rows read download states and saved positions through the cache store, so the
				// adapter gets it as soon as it exists.
				EpisodeListAdapter podcastAdapter = (EpisodeListAdapter) recyclerView.getAdapter();
				if (podcastAdapter != null)
				{
					podcastAdapter.setCacheStore(cacheService);
				}
				startCacheSync();
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				// Clears every link to the cache so rows stop reading from a dead service.
				cacheBound = false;
				currentCacheSource = null;
				EpisodeListAdapter podcastAdapter = (EpisodeListAdapter) recyclerView.getAdapter();

				if (podcastAdapter != null)
				{
					podcastAdapter.setCacheStore((CacheStore) null);
				}
			}
		};
	}


	/**
	 * Opens the episode screen for the tapped row and ignores negative indexes. The playlist is
	 * published in the manager's static holder first so the detail screen can find it, and the
	 * launch is passed to AdLoader.runAfterAd.
	 */
	@Override
	public final void onItemClick(int trackIndex)
	{
		if (trackIndex < 0)
		{
			return;
		}

		Intent launch = new Intent(this, Podcast30033_Episode.class);
		launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		launch.putExtra("TRACK_INDEX", trackIndex);
		Podcast30033_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.runAfterAd(this, new IntentLauncher(this, launch));
	}

	/**
	 * Builds the long-press menu. Each entry's group id names the action and its item id is the
	 * track index; for example, Download on track 5 becomes group 12, id 5, which
	 * onContextItemSelected decodes. Invalid indexes get no menu at all.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
	{
		if ((playlist == null) || !playlist.isValidIndex(trackIndex))
		{
			return;
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Download, transport and delete entries depend on cache states, so they are offered only
		// while the cache service is bound.
		if (cacheService != null)
		{
			// isCurrent requires that the service holds this same content and that the row is the
			// playlist's current index.
			boolean mySong = ((audioService != null) && playlist.isSameAs(audioService.getPlaylist()));
			boolean isCurrent = mySong && (playlist.isCurrentIndex(trackIndex));

			// Remote tracks that are neither local nor downloaded get the download and streaming
			// entries; every other item falls through to the play, pause and delete entries below.
			if ((item != null) && item.isRemote() && (!item.isLocalFile()) && (!cacheService.isDownloaded(item.uri)))
			{
				if (downloadMenuEnabled && canQueue(this, item.uri, cacheService))
				{
					// Download-and-play is withheld while the track is streaming, but a plain
					// download is still offered.
					if (cacheService.getType(item.uri) != CacheItem.CacheState.STREAMING)
					{
						menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
					}
					menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
				}
				if (canCancelDownload(item.uri, cacheService))
				{
					menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
				}
				if (canStream(item.uri, cacheService))
				{
					menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
				}
				// For the current track, these entries read the live service state rather than the
				// cached one.
				if (isCurrent && audioService.isPlaying())
				{
					menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
				}
				if (isCurrent && (audioService.isPlaying() || audioService.isPaused()))
				{
					menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
					if ((audioService != null) && (audioService.getPosition() > 0))
					{
						menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
				}
				else if (cacheService.getInt(item.uri) > 0)
				{
					menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
				}
			}
			else
			{
				// Uses the playlist's own recorded state. Play is offered unless this exact track
				// is already playing.
				AudioService.PlaybackState state = playlist.playbackState;
				if (!isCurrent || (state != AudioService.PlaybackState.Playing))
				{
					menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
				}
				if (isCurrent)
				{
					if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing))
					{
						menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
					}
					if (state != AudioService.PlaybackState.Stopped)
					{
						menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
					}
					if ((audioService != null) && (audioService.getPosition() > 0))
					{
						menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
				}
				else if (cacheService.getInt(item.uri) > 0)
				{
					menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
				}
				// Delete is offered only for tracks that have a downloaded copy.
				if ((item != null) && cacheService.isDownloaded(item.uri))
				{
					menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
				}
			}
		}

		// Share and the three sound entries follow their flags; the info entry is added for every
		// valid track.
		if (shareEnabled)
		{
			menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
		}
		// The sound and info entries open the flows that onContextItemSelected handles.
		if (ringtoneAllowed)
		{
			menu.add(1, trackIndex, 0, R.string.audio_context_menu_set_ringtone);
		}
		if (notificationAllowed)
		{
			menu.add(2, trackIndex, 0, R.string.audio_context_menu_set_notification);
		}
		if (alarmAllowed)
		{
			menu.add(3, trackIndex, 0, R.string.audio_context_menu_set_alarm);
		}
		menu.add(6, trackIndex, 0, R.string.audio_context_menu_info);
	}


	/**
	 * Starts the given track in the service. It sets the current index, reads the item from the
	 * adapter, hands over the playlist and sends a play intent. If the cache holds a saved
	 * position of zero or more, the intent also asks the service to seek there. Nothing is sent
	 * when the adapter has no item or the service is not bound.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		AudioItem trackItem = null;
		EpisodeListAdapter podcastAdapter = (EpisodeListAdapter) recyclerView.getAdapter();
		if (podcastAdapter != null)
		{
			trackItem = (AudioItem) podcastAdapter.getItem(trackIndex);
		}

		if ((trackItem != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);

			// The action and target class come from the bound service, so the intent reaches the
			// same service type.
			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", trackIndex);

			if (cacheService != null)
			{
				String uri = trackItem.uri;
				int seekTo = cacheService.getInt(uri);
				if (seekTo >= 0)
				{
					startIntent.putExtra("com.mivorio.dev245803.app720197.extra.SEEK_TO", seekTo);
				}
			}

			startService(startIntent);

			// Forces setStatusText to look the title view up again.
			trackTitleView = null;

			// startService has already been called, so binding here only attaches this screen to
			// the running service.
			if (!audioBound)
			{
				audioBinding = true;
				bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the transport and mode buttons by view id. Play and pause go to the service as
	 * intents. Previous and next go to the service only when it holds this playlist; otherwise
	 * they move the local current index and redraw the rows. Repeat cycles OFF, ONE_TRACK,
	 * ALL_TRACKS, then back to OFF.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		int viewId = view.getId();
		if (viewId == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;

				Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Starts at the playlist's current index, or at 0 when there is no playlist.
				startIntent.putExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				startIntent.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);
				startService(startIntent);

				getEventPrefix();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (viewId == R.id.prev)
		{
			// If another playlist is playing, previous and next only move this list's selection,
			// so the service's own queue is left alone.
			if (isPlayingThisPlaylist())
			{
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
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
		else if (viewId == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceType.MANUAL);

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
		else if (viewId == R.id.indicator_shuffle)
		{
			// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows the new state in the reused
			// toast.
			Playlist.ShuffleMode order = getPlayOrder();
			if (order == Playlist.ShuffleMode.SEQUENTIAL)
			{
				order = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(order, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				order = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(order, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat)
		{
			// A missing playlist or repeat mode counts as OFF, so the first tap moves to
			// ONE_TRACK.
			Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Decodes context menu choices: the item id is the track index and the group id is the action
	 * set by onCreateItemContextMenu. An id of -1 and unknown groups go to the superclass. Known
	 * groups return true even when their guards skip the work.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;
		int trackIndex = item.getItemId();
		if (trackIndex != -1)
		{
			handled = true;

			switch (item.getGroupId())
			{
				case 1: // Set Ringtone
				{
					// Ringtone, notification and alarm all follow the same path. When settings are
					// writable, the storage permission check comes next; otherwise the user is
					// first sent to grant settings access. The group id 1, 2 or 3 travels along as
					// the request code.
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
						{
							ensureStorageThenSetRingtone(1, trackIndex);
						}
						else
						{
							ensureWriteSettingsThenSetRingtone(1, trackIndex);
						}
					}
					break;
				}

				case 2: // Set Notification Sound
				{
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							ensureStorageThenSetRingtone(2, trackIndex);
						}
						else
						{
							ensureWriteSettingsThenSetRingtone(2, trackIndex);
						}
					}
					break;
				}

				case 3: // Set Alarm Sound
				{
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							ensureStorageThenSetRingtone(3, trackIndex);
						}
						else
						{
							ensureWriteSettingsThenSetRingtone(3, trackIndex);
						}
					}
					break;
				}

				case 4: // Share
				{
					if (shareEnabled)
					{
						Intent shareIntent = null;

						if (playlist != null)
						{
							AudioItem shareItem = playlist.getItem(trackIndex);
							if (shareItem != null)
							{
								// The share text falls back to the activity title when the built
								// text is empty.
								String text = buildNowPlayingText(shareItem);
								if (text.length() == 0)
								{
									String appString = ActivityIds.getActivityTitle(this, accentColor);
									text = getString(R.string.listening_to, appString);
								}

								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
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

				case 6: // Track Info
				{
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null)
						{
							// Both branches only record the item and open the progress dialog;
							// onPrepareDialog for id 3 picks the lookup kind from the stream type.
							if (trackItem.trackType.isLiveStream())
							{
								pendingItem = trackItem;
								showDialog(3);
							}
							else
							{
								pendingItem = trackItem;
								showDialog(3);
							}
						}
					}
					break;
				}

				case 11: // Download and Play
				{
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(trackIndex);
						// Live streams and non-remote items cannot be downloaded, so those cases
						// are skipped.
						if ((trackItem != null) && trackItem.isRemote() && (!trackItem.trackType.isLiveStream()))
						{
							if (cacheService != null)
							{
								// With a bound service the call is direct. Otherwise an intent
								// with the uri and an autoplay flag starts the cache service,
								// which later broadcasts DOWNLOADED and triggers autoplay in
								// AudioCacheServiceReceiver.
								cacheService.download(trackItem.uri, false, true);
							}
							else
							{
								Intent downloadIntent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", trackItem.uri);
								downloadIntent.putExtra("com.mivorio.dev245803.app720197.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}

							getEventPrefix();
							getActivityTitleForAnalytics();
						}
					}
					break;
				}

				case 12: // Download
				{
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(trackIndex);
						if ((trackItem != null) && trackItem.isRemote() && (!trackItem.trackType.isLiveStream()))
						{
							if (cacheService != null)
							{
								cacheService.download(trackItem.uri, false, false);
							}
							else
							{
								Intent downloadIntent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", trackItem.uri);
								downloadIntent.putExtra("com.mivorio.dev245803.app720197.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				}

				case 13: // Cancel Download
				{
					if ((playlist != null) && (cacheService != null))
					{
						AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null)
						{
							// Cancelling needs the bound service; without it the request is
							// dropped.
							cacheService.cancelDownload(trackItem.uri);
						}
					}
					break;
				}

				case 14: // Stream
				{
					playTrack(trackIndex);
					getEventPrefix();
					getActivityTitleForAnalytics();
					break;
				}

				case 15: // Play
				{
					playTrack(trackIndex);
					getEventPrefix();
					getActivityTitleForAnalytics();
					break;
				}

				case 16: // Pause
				{
					// Pause and stop act only when the service holds this content and the chosen
					// row is its current track, so a stale menu cannot pause some other track.
					if ((audioService != null) && (playlist != null)
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{
						audioService.playerType = 2;
						audioService.setActive(true);

						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				}

				case 17: // Stop
				{
					if ((audioService != null) && (playlist != null)
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{
						audioService.playerType = 2;
						audioService.setActive(true);

						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				}

				case 18: // Rewind
				{
					// For the current track, rewind seeks the service to 0 and clears the saved
					// position. For any other track it only clears the saved position in the
					// cache. The rows are redrawn only if something changed.
					if ((audioService != null) && (playlist != null))
					{
						boolean mySong = playlist.isSameAs(audioService.getPlaylist());
						boolean isCurrent = mySong && (playlist.isCurrentIndex(trackIndex));

						boolean invalidate = false;
						if (isCurrent)
						{
							audioService.playerType = 2;
							audioService.setActive(true);
							audioService.seekTo(0);
							if (cacheService != null)
							{
								cacheService.putInt(playlist.getUri(trackIndex), 0);
							}
							invalidate = true;
						}
						else if (cacheService != null)
						{
							cacheService.putInt(playlist.getUri(trackIndex), 0);
							invalidate = true;
						}
						if (invalidate)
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

				case 19: // Delete
				{
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null)
						{
							// Like download, delete works through the bound service or, if
							// unbound, through an intent to the cache service.
							if (cacheService != null)
							{
								cacheService.deleteItem(trackItem.uri);
							}
							else
							{
								Intent deleteIntent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", trackItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				}

				default:
					handled = super.onContextItemSelected(item);
			}
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Sets up the list and restores the saved fields, then chooses a playlist source. If the
	 * manager already holds a playlist it is reused. An expandable set is loaded from the saved
	 * JSON. Otherwise the list is built directly from the resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast30033_activity_title);

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only resolved once; a value already set survives.
		if (accentColor == -1)
		{
			accentColor = ActivityIds.getActivityId(this);
		}

		int restoreState = 0;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastInfoHtml = savedInstanceState.getString("LastBad7Html");

			// A saved pending item means a lookup was cut off by recreation; restoreState 1
			// records that.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				restoreState = 1;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Restored status text is pushed straight into the title view.
			if (statusText != null)
			{
				setStatusText(statusText);
			}

			progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		refreshPending = false;

		if (Podcast30033_PlaylistManager.getCurrentPlaylist() == null)
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30033_track_types, R.array.Podcast30033_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// The max age is 24 × 60 × 60 × 1000 = 86,400,000 ms. It drops to 0 when the info
				// dialog was showing or a lookup was pending.
				loadPlaylist((showingTrackInfo || (restoreState == 1)) ? 0 : 24L * 60L * 60L * 1000L);
			}
			else
			{
				// A non-expandable set is built in place from the file, title, description and
				// type arrays. It gets manual order, the current shuffle mode and repeat OFF, and
				// is shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Podcast30033/podcast_playlist_720197_245803_30033";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Podcast30033_track_files,
					R.array.Podcast30033_track_titles, R.array.Podcast30033_track_descriptions,
					R.array.Podcast30033_track_types);
				resourceExpander.orderMode = Playlist.OrderMode.MANUAL;
				resourceExpander.shuffleMode = getPlayOrder();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.detailActivityClassName = "com.mivorio.dev245803.app720197.Podcast30033_Episode";
				playlist = resourceExpander.build();
				refreshList();
			}
		}
		else
		{
			playlist = Podcast30033_PlaylistManager.getCurrentPlaylist();
			refreshList();
			if (savedInstanceState == null)
			{
				// Recomputed only on a fresh start; after recreation the restored flags are kept.
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30033_track_types, R.array.Podcast30033_track_files);
			}

			// If the manager is still expanding, the spinner resumes; it stops when
			// PLAYLIST_EXPANDED or an expand error arrives.
			if (Podcast30033_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Hardware volume keys control music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}
	}

	/**
	 * Creates the two managed dialogs: id 2 shows track details and id 3 is an indeterminate
	 * progress dialog shown during a lookup. The views of both are filled in onPrepareDialog,
	 * which runs on every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this).a()
						.a(trackInfoView)
						.a(new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int which)
							{
								// Closing or cancelling the info dialog clears showingTrackInfo,
								// so it is not reopened after recreation.
								showingTrackInfo = false;
							}
						})
						.a(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialogInterface)
							{
								showingTrackInfo = false;
							}
						})
						.b();
				break;

			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(this.getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog cancels the lookup, clears the pending
						// item and drops the dialog so the next showDialog(3) starts fresh.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Inflates the options menu. The share item is removed unless showShareAction is set, and the
	 * refresh item is kept only when refreshNeeded is set. A spinner requested before the menu
	 * existed starts here once refreshMenuItem is found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWanted)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// A running lookup is cancelled so its callback does not post into a destroyed screen.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;

		audioService = null;
	}

	/**
	 * Handles options items by id and returns true for each handled case; other ids, and repeat
	 * items with no playlist, go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.preferences:
			{
				Intent settings = new Intent(this, PodcastPreferences.class);
				startActivity(settings);
				handled = true;
				break;
			}

			case R.id.share:
			{
				// Share text prefers the service's now-playing title. For example, title "Ep 3"
				// with uri u gives the listening_to text for "Ep 3", a space, then u. Without a
				// current service track, the playlist's current item is described. With no text at
				// all, the activity title is used.
				String text = "";
				if ((audioService != null) && audioService.hasCurrentTrack())
				{
					String title = audioService.getNowPlayingText();

					// The no_track placeholder is not treated as a real title.
					if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
					{
						text = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						if (text.length() > 0)
						{
							text += " ";
						}
						text += currentItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					text = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (text.length() == 0)
				{
					String appString = ActivityIds.getActivityTitle(this, accentColor);
					text = getString(R.string.listening_to, appString);
				}

				Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);

				startActivity(sendIntent);
				handled = true;
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			}

			case R.id.refresh:
			{
				// The scroll position is stored before the list is rebuilt, so refreshList can
				// scroll back to it.
				savePosition();
				refreshPlaylist();

				getEventPrefix();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode order = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(order, null);
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(order, null);
				handled = true;
				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					String status = null;
					setRepeatMode(Playlist.RepeatMode.OFF, status);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					String status = null;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, status);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					String status = null;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, status);
					handled = true;
				}
				break;
			}

			case R.id.goto_current_track:
			{
				if ((playlist != null) && (audioService != null))
				{
					boolean mySong = playlist.isSameAs(audioService.getPlaylist());
					int trackIndex = playlist.getCurrentIndex();

					// Opens the episode screen only when the service holds this content and a
					// current index exists; otherwise a toast says there is no current track.
					if (mySong && (trackIndex != -1))
					{
						Intent launch = new Intent(this, Podcast30033_Episode.class);
						launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						launch.putExtra("TRACK_INDEX", trackIndex);
						Podcast30033_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(launch);
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			}
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		// Saving on pause keeps the scroll index and the playback snapshot current even when the
		// screen is killed in the background.
		super.onPause();

		savePosition();

		retainingConfig = false;
	}

	/**
	 * Fills a managed dialog before each show. For id 2, each optional section hides its heading,
	 * divider and text together when its value is empty. For id 3, the progress dialog starts the
	 * lookup that ends in showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					TextView view;

					view = trackInfoView.findViewById(R.id.title_text);
					if (view != null)
					{
						// An empty title is replaced by the track_has_no_title string rather than
						// hidden.
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
						{
							view.setText(trackInfoTitle);
						}
						else
						{
							view.setText(getString(R.string.track_has_no_title));
						}
					}

					View viewLast;
					view = trackInfoView.findViewById(R.id.artist_text);
					viewLast = trackInfoView.findViewById(R.id.artist_heading);
					View viewLine = trackInfoView.findViewById(R.id.artist_line);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (viewLast != null)
						{
							viewLast.setVisibility(View.VISIBLE);
						}
						if (viewLine != null)
						{
							viewLine.setVisibility(View.VISIBLE);
						}
						if (view != null)
						{
							view.setText(trackInfoArtist);
							view.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (viewLast != null)
						{
							viewLast.setVisibility(View.GONE);
						}
						if (viewLine != null)
						{
							viewLine.setVisibility(View.GONE);
						}
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
					}

					view = trackInfoView.findViewById(R.id.album_text);
					viewLast = trackInfoView.findViewById(R.id.album_heading);
					viewLine = trackInfoView.findViewById(R.id.album_line);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (viewLast != null)
						{
							viewLast.setVisibility(View.VISIBLE);
						}
						if (viewLine != null)
						{
							viewLine.setVisibility(View.VISIBLE);
						}
						if (view != null)
						{
							view.setText(trackInfoAlbum);
							view.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (viewLast != null)
						{
							viewLast.setVisibility(View.GONE);
						}
						if (viewLine != null)
						{
							viewLine.setVisibility(View.GONE);
						}
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
					}

					view = trackInfoView.findViewById(R.id.year_text);
					viewLast = trackInfoView.findViewById(R.id.year_heading);
					viewLine = trackInfoView.findViewById(R.id.year_line);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (viewLast != null)
						{
							viewLast.setVisibility(View.VISIBLE);
						}
						if (viewLine != null)
						{
							viewLine.setVisibility(View.VISIBLE);
						}
						if (view != null)
						{
							view.setText(trackInfoYear);
							view.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (viewLast != null)
						{
							viewLast.setVisibility(View.GONE);
						}
						if (viewLine != null)
						{
							viewLine.setVisibility(View.GONE);
						}
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
					}

					view = trackInfoView.findViewById(R.id.shoutcast_text);
					viewLast = trackInfoView.findViewById(R.id.shoutcast_heading);
					viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (viewLast != null)
						{
							viewLast.setVisibility(View.VISIBLE);
						}
						if (viewLine != null)
						{
							viewLine.setVisibility(View.VISIBLE);
						}
						if (view != null)
						{
							view.setText(trackInfoShoutcast);
							view.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (viewLast != null)
						{
							viewLast.setVisibility(View.GONE);
						}
						if (viewLine != null)
						{
							viewLine.setVisibility(View.GONE);
						}
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
					}

					view = trackInfoView.findViewById(R.id.description_text);
					viewLast = trackInfoView.findViewById(R.id.description_heading);
					viewLine = trackInfoView.findViewById(R.id.description_line);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (viewLast != null)
						{
							viewLast.setVisibility(View.VISIBLE);
						}
						if (viewLine != null)
						{
							viewLine.setVisibility(View.VISIBLE);
						}
						if (view != null)
						{
							view.setText(trackInfoDescription);
							view.setVisibility(View.VISIBLE);

							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so it runs after the dialog lays out its
								// text; an earlier scrollTo would be clamped to the empty height.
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
						if (viewLast != null)
						{
							viewLast.setVisibility(View.GONE);
						}
						if (viewLine != null)
						{
							viewLine.setVisibility(View.GONE);
						}
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (id == 3)
		{
			final AudioItem item = pendingItem;
			if (item != null)
			{
				// For live streams, the Shoutcast task runs only when the uri differs from
				// lastInfoHtml; a repeated uri goes straight to showTrackInfo with empty metadata.
				if (item.trackType.isLiveStream())
				{
					String urlString = item.uri;
					if (isNewInfoHtml(urlString))
					{
						pendingItem = item;

						TrackInfoCallback handler = new TrackInfoCallback()
						{
							@Override
							public void onTrackInfo(final TrackInfo metadata)
							{
								showTrackInfo(item, metadata);
							}
						};
						ShoutcastInfoTask task = new ShoutcastInfoTask(handler);
						infoTask = task;
						task.execute(new String[] { urlString });
					}
					else
					{
						showTrackInfo(item, TrackInfo.empty());
					}
				}
				else
				{
					pendingItem = item;

					TrackInfoCallback handler = new TrackInfoCallback()
					{
						@Override
						public void onTrackInfo(final TrackInfo metadata)
						{
							showTrackInfo(item, metadata);
						}
					};

					// Asset tracks are opened from the APK. When the playlist has a folder, it
					// prefixes the uri: folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(handler);
						infoTask = task;
						try
						{
							String uri = item.uri;

							String folder = playlist.folder;
							if ((folder != null) && (!"".equals(folder)))
							{
								uri = folder + "/" + uri;
							}

							AssetFileDescriptor afd = getAssets().openFd(uri);
							task.execute(afd);
						}
						catch (IOException e)
						{
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (uiHandler != null)
							{
								uiHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
									}
								});
							}
						}
					}
					else
					{
						// Other tracks are looked up from their uri.
						TrackInfoUrlTask task = new TrackInfoUrlTask(handler);
						infoTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			}
			else
			{
				if (uiHandler != null)
				{
					uiHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	/**
	 * Shows go-to-current-track only when the service holds this content and the playlist has a
	 * current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Enable current song option if we're playing this playlist
		MenuItem current = menu.findItem(R.id.goto_current_track);
		if (current != null)
		{
			boolean mySong = false;
			int trackIndex = -1;
			if ((playlist != null) && (audioService != null))
			{
				mySong = playlist.isSameAs(audioService.getPlaylist());
				trackIndex = playlist.getCurrentIndex();
			}
			current.setVisible(mySong && (trackIndex != -1));
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 are the context group ids passed by ensureStorageThenSetRingtone
	 * and map to RINGTONE, NOTIFICATION and ALARM. On grant, the pending position is set; the
	 * pending fields are cleared afterwards whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults)
	{
		boolean granted;

		switch (requestCode)
		{
			case 1:
			{
				granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
				if (granted)
				{
					setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2:
			{
				granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
				if (granted)
				{
					setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3:
			{
				granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
				if (granted)
				{
					setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionType = -1;
		pendingPermissionPosition = -1;
	}

	/**
	 * Code 50 is the return from the write-settings screen opened in
	 * ensureWriteSettingsThenSetRingtone. If access was granted and a request is pending, the flow
	 * moves on to the storage check; otherwise the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if ((pendingPermissionType != -1) && (pendingPermissionPosition != -1))
				{
					ensureStorageThenSetRingtone(pendingPermissionType, pendingPermissionPosition);
				}
			}
			else
			{
				pendingPermissionType = -1;
				pendingPermissionPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * When an expandable screen comes back, it syncs with the manager: an EXPANDED status triggers
	 * a fresh expand, and a SAVED status reloads from the file with the 24-hour age limit.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdLoader.onActivityRestart();
			PlaylistStatus status = Podcast30033_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				refreshPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24L * 60L * 60L * 1000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks that this instance is being recreated for a configuration change; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the lookup, dialog and menu state that onCreate reads back under the same keys. The
	 * scroll offset is read from the live view only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedState)
	{
		super.onSaveInstanceState(savedState);

		if (pendingItem != null)
		{
			savedState.putParcelable("GettingTrackInfo", pendingItem);
		}

		savedState.putString("LastBad7Html", lastInfoHtml);
		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		savedState.putString("TrackInfoTitle", trackInfoTitle);
		savedState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedState.putString("TrackInfoArtist", trackInfoArtist);
		savedState.putString("TrackInfoYear", trackInfoYear);
		savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedState.putString("TrackInfoDescription", trackInfoDescription);

		savedState.putBoolean("StartProgressWhenActionReady", progressWanted);
		savedState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The preferred play mode is read again each time the screen becomes visible.
		PlaybackMode pt = PodcastPreferences.getDefaultPlayMode(this);
		playerType = pt;

		// Both services are bound on start and released in onStop; the binding flags prevent
		// double binds.
		bindAudioService();

		if (!cacheBound && !cacheBinding)
		{
			cacheBinding = true;
			bindService(new Intent("com.mivorio.dev245803.app720197.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null, and onStop nulls it
		// after unregistering, so each start registers exactly one of each.
		if (cacheServiceReceiver == null)
		{
			IntentFilter cacheServiceFilter = new IntentFilter("com.mivorio.dev245803.app720197.AudioCache.broadcast.DOWNLOADED");
			cacheServiceFilter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.STATUS_CHANGE");
			cacheServiceFilter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheServiceFilter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.DELETED");
			cacheServiceFilter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.LOADED");
			cacheServiceFilter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.CANCELLED");
			cacheServiceFilter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.ERROR");
			cacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (cacheServiceReceiver != null)
			{
				registerReceiver(cacheServiceReceiver, cacheServiceFilter);
			}
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev245803.app720197.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev245803.app720197.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev245803.app720197.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev245803.app720197.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev245803.app720197.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}
		if (ringtoneReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app720197.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev245803.app720197.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app720197.Podcast30033.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev245803.app720197.Podcast30033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev245803.app720197.Podcast30033.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev245803.app720197.Podcast30033.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev245803.app720197.Podcast30033.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is saved unless the manager already reports SAVED.
		if (playlistExpandable && Podcast30033_PlaylistManager.readStatus(this) != PlaylistStatus.SAVED)
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding does not call onServiceDisconnected, so the bound and binding flags are
		// cleared here by hand.
		if (audioBound)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
		}
		// The adapter drops the cache store before the cache service is unbound, so rows never
		// read from an unbound service.
		EpisodeListAdapter podcastAdapter = (EpisodeListAdapter) recyclerView.getAdapter();
		if (podcastAdapter != null)
		{
			podcastAdapter.setCacheStore((CacheStore) null);
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
		}
		if (cacheServiceReceiver != null)
		{
			unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped; the progress and position code looks them up again or skips
		// when null.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int mutedColor, int vibrantColor)
	{
		// A swatch color of -1 is ignored and the previous toolbar color stays.
		if (mutedColor != -1)
		{
			toolbarColor = mutedColor;
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast30033_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return themeHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * True only when the service is bound, a playlist exists and the service's playlist has the
	 * same content.
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean playingThisPlaylist = false;

		if ((audioService != null) && (playlist != null))
		{
			playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
		}

		return playingThisPlaylist;
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible. If a playlist exists, it
	 * also saves the playback state name and current track in the activity's private preferences,
	 * with commit writing synchronously.
	 */
	private void savePosition()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null)
				{
					ed.putInt("listIndex", index);

					if (playlist != null)
					{
						AudioService.PlaybackState state = playlist.playbackState;
						ed.putString("playerState", state.name());

						int currentTrack = playlist.getCurrentIndex();
						ed.putInt("currentTrack", currentTrack);
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * Shuffle mode comes from the playlist, then from the service, then defaults to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlayOrder()
	{
		Playlist.ShuffleMode order = null;
		if (order == null)
		{
			if (playlist != null)
			{
				order = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				order = audioService.getShuffleMode();
			}
			else
			{
				order = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return order;
	}

	/**
	 * Attaches the adapter on first use or updates it with the current playlist and cache store,
	 * then scrolls to the saved listIndex.
	 */
	private void refreshList()
	{
		if (recyclerView != null)
		{
			EpisodeListAdapter podcastAdapter = null;
			if (recyclerView.getAdapter() == null)
			{
				podcastAdapter = new EpisodeListAdapter(this, this, this, playlist,
					cacheService, R.layout.podcast_list_row_podcast30033);
				recyclerView.setAdapter(podcastAdapter);
			}
			else
			{
				podcastAdapter = (EpisodeListAdapter) recyclerView.getAdapter();
				if (podcastAdapter != null)
				{
					podcastAdapter.setPlaylist(playlist);
					if (cacheService != null)
					{
						podcastAdapter.setCacheStore(cacheService);
					}
				}
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(index);
				}
			}

			// A pending autoplay starts track 0 only when the service is stopped, or paused on a
			// different playlist, so a paused track of this list is not restarted. The flag is
			// cleared either way.
			if (refreshPending && (playlist != null) && (audioService != null))
			{
				boolean mySong = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !mySong))
				{
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * Asks the manager service to expand the playlist from the resource arrays and save the result
	 * to the JSON file. An empty expander-built playlist is published first as the current one.
	 * The result arrives as PLAYLIST_EXPANDED, which stops the spinner started here.
	 */
	private void refreshPlaylist()
	{
		Intent loadIntent = new Intent("com.mivorio.dev245803.app720197.Podcast30033.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast30033_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Podcast30033/podcast_playlist_720197_245803_30033";
		expander.orderMode = Playlist.OrderMode.MANUAL;
		expander.shuffleMode = getPlayOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailActivityClassName = "com.mivorio.dev245803.app720197.Podcast30033_Episode";

		Podcast30033_PlaylistManager.setCurrentPlaylist(expander.build());

		loadIntent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast30033_track_files);
		loadIntent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast30033_track_titles);
		loadIntent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast30033_track_descriptions);
		loadIntent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast30033_track_types);

		loadIntent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.FILENAME", "Podcast30033_playlist.json");
		loadIntent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(loadIntent);

		startRefreshAnimation();
	}

	/**
	 * Settings.System.canWrite exists from API 23; earlier versions grant writing at install time,
	 * so true is returned.
	 */
	private boolean canWriteSettings()
	{
		boolean writeSettings = false;

		if (Build.VERSION.SDK_INT >= 23)
		{
			writeSettings = Settings.System.canWrite(this);
		}
		else
		{
			writeSettings = true;
		}

		return writeSettings;
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
									  DialogInterface.OnCancelListener cancelListener)
	{
		// The same click listener is passed for both buttons; its handlers switch on the which
		// argument to tell them apart.
		new AlertDialog.Builder(this).b(message).a(clickListener).b(clickListener).a(cancelListener).b().show();
	}

	/**
	 * Records the pending request, then checks the storage permission. If it is missing, a
	 * rationale dialog is shown when the platform asks for one, or the permission is requested
	 * directly; the requestCode 1 to 3 comes back in onRequestPermissionsResult. If it is already
	 * granted, the sound is set at once and the pending fields are cleared.
	 */
	private void ensureStorageThenSetRingtone(int requestCode, int playlistPosition)
	{
		pendingPermissionType = requestCode;
		pendingPermissionPosition = playlistPosition;

		int permCheck = ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE);
		boolean granted = permCheck == PackageManager.PERMISSION_GRANTED;

		if (!granted)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case Dialog.BUTTON_POSITIVE:
								// The stored type is used as the request code so the result
								// handler can pick the ringtone kind.
								ActivityCompat.requestPermissions(Podcast30033.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
								break;

							case Dialog.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingPermissionPosition = -1;
								break;

							default:
								pendingPermissionType = -1;
								pendingPermissionPosition = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingPermissionPosition = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		}
		else
		{
			switch (requestCode)
			{
				case 1:
					setAsRingtone(playlistPosition, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsRingtone(playlistPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsRingtone(playlistPosition, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingPermissionType = -1;
			pendingPermissionPosition = -1;
		}
	}

	/**
	 * Records the pending request and explains why settings access is needed. Positive opens the
	 * system write-settings page for this package with request code 50, whose result returns to
	 * onActivityResult. Negative or cancel drops the pending request.
	 */
	private void ensureWriteSettingsThenSetRingtone(int requestCode, int playlistPosition)
	{
		pendingPermissionType = requestCode;
		pendingPermissionPosition = playlistPosition;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev245803.app720197"));
						startActivityForResult(intent, 50);
						break;

					case Dialog.BUTTON_NEGATIVE:
						pendingPermissionType = -1;
						pendingPermissionPosition = -1;
						break;

					default:
						pendingPermissionType = -1;
						pendingPermissionPosition = -1;
						break;
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingPermissionPosition = -1;
			}
		});
	}

	/**
	 * Hands the chosen track to SetRingtoneService as a ringtone, notification or alarm sound. It
	 * requires mounted external storage, rejects live streams, and rejects ringtones on devices
	 * reporting no phone radio. The playlist folder is passed so the service can find asset files.
	 */
	private void setAsRingtone(int playlistPosition, int ringtoneType)
	{
		String state = Environment.getExternalStorageState();
		boolean canSave = Environment.MEDIA_MOUNTED.equals(state);
		if (canSave)
		{
			if (playlist != null)
			{
				AudioItem selectedItem = (playlist.isValidIndex(playlistPosition) ? playlist.getItem(playlistPosition) : null);
				if (selectedItem != null)
				{
					if (selectedItem.trackType.isLiveStream())
					{
						String typeName = getRingtoneTypeName(ringtoneType);
						String message = getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else
					{
						TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
						// A null TelephonyManager is not treated as no phone, so the ringtone is
						// attempted.
						boolean noPhone = (tm != null) && (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
						if (noPhone && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra("com.mivorio.dev245803.app720197.SetRingtoneService.AUDIO_ITEM", selectedItem);
							ringtoneIntent.putExtra("com.mivorio.dev245803.app720197.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							ringtoneIntent.putExtra("com.mivorio.dev245803.app720197.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(ringtoneIntent);
						}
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
			String typeName = getRingtoneTypeName(ringtoneType);
			String message = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display string; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String typeName;

		switch (ringtoneType)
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return typeName;
	}

	/**
	 * Queuing is offered unless the item is already queued, downloading, downloaded or playing;
	 * without a cache service the answer is false.
	 */
	private boolean canQueue(Context context, String uri, AudioCacheService cacheService)
	{
		boolean canQueue = false;

		if (cacheService != null)
		{
			CacheItem.CacheState state = cacheService.getType(uri);
			canQueue = (state != CacheItem.CacheState.QUEUED) && (state != CacheItem.CacheState.DOWNLOADING)
					&& (state != CacheItem.CacheState.DOWNLOADED)
					&& (state != CacheItem.CacheState.PLAYING);
		}

		return canQueue;
	}

	/**
	 * Only an item in the DOWNLOADING state can be cancelled.
	 */
	private boolean canCancelDownload(String uri, AudioCacheService cacheService)
	{
		boolean canCancelDownload = false;

		if (cacheService != null)
		{
			CacheItem.CacheState state = cacheService.getType(uri);
			canCancelDownload = (state == CacheItem.CacheState.DOWNLOADING);
		}

		return canCancelDownload;
	}

	/**
	 * Streaming is offered unless the item is already streaming, downloading, downloaded or
	 * playing.
	 */
	private boolean canStream(String uri, AudioCacheService cacheService)
	{
		boolean canStream = false;

		if (cacheService != null)
		{
			CacheItem.CacheState type = cacheService.getType(uri);
			canStream = (type != CacheItem.CacheState.STREAMING) && (type != CacheItem.CacheState.DOWNLOADING)
					&& (type != CacheItem.CacheState.DOWNLOADED)
					&& (type != CacheItem.CacheState.PLAYING);
		}

		return canStream;
	}

	// Applies the shuffle mode to the activity's playlist and shows a non-empty message
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		// Only the local playlist changes; the service picks up the mode when it is next handed
		// this playlist.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			toast.setText(message);
			toast.show();
		}
	}


	/**
	 * Applies the repeat mode to the service and the playlist, stores its name under REPEAT_MODE
	 * in the named preferences file, and shows the message when it is not empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app720197.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				String modeName = repeatMode.name();
				ed.putString("REPEAT_MODE", modeName);
				ed.commit();
			}
		}

		if ((statusMessage != null) && (statusMessage.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(statusMessage);
				toast.show();
			}
		}
	}

	/**
	 * Remembers the text so it can be saved, and shows it if the title view can be found.
	 */
	private void setStatusText(String text)
	{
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
	 * Builds the share sentence. For example, title "Ep", artist "A", album "B" and no date gives
	 * "Ep (A, B) uri", passed into listening_to. A pubDate is parsed by DateParser and shown as an
	 * abbreviated date. Without a title, only the uri is used.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String string = "";

		if ((item != null) && (item.title != null) && (item.title.length() > 0))
		{
			String extraInfo = "";

			String artist = item.artist;
			String album = item.album;
			String year = item.pubDate;

			boolean hasArtist = (artist != null) && (artist.length() > 0);
			boolean hasAlbum = (album != null) && (album.length() > 0);
			boolean hasYear = (year != null) && (year.length() > 0);
			if (hasArtist || hasAlbum || hasYear)
			{
				extraInfo = " (";
				if (hasArtist)
				{
					extraInfo += artist;
					if (hasAlbum)
					{
						extraInfo += ", " + album;
					}
					if (hasYear)
					{
						extraInfo += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
				}
				else if (hasAlbum)
				{
					extraInfo += album;
					if (hasYear)
					{
						extraInfo += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
				}
				else if (hasYear)
				{
					extraInfo += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				}
				extraInfo += ")";
			}

			string = item.title + extraInfo;

			if (string.length() > 0)
			{
				string += " ";
			}
			string += item.uri;
		}
		else if ((item != null) && (item.uri != null) && (item.uri.length() > 0))
		{
			string = item.uri;
		}

		return getString(R.string.listening_to, string);
	}

	/**
	 * Ends the lookup: the task and the pending item are cleared, as showTrackInfo does first.
	 */
	void clearTrackInfoLookup()
	{
		infoTask = null;
		pendingItem = null;
	}

	/**
	 * Nothing to do here: showDialog(2) follows, and onPrepareDialog fills the views from the trackInfo fields.
	 */
	void updateTrackInfoViews()
	{
	}

	/**
	 * The next info dialog opens at the top.
	 */
	void prepareTrackInfoDialog()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Finishes a lookup: it clears the task and pending item, then posts the dialog switch to the
	 * main queue. The progress dialog is removed, the info fields are filled and dialog 2 is
	 * shown. Empty metadata is detected by identity with TrackInfo.empty().
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo metadata)
	{
		infoTask = null;
		pendingItem = null;
		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					if ((metadata == null) || (metadata == TrackInfo.empty()))
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						String separator = System.getProperty("line.separator");

						String streamTitle = metadata.getSongTitle();
						// A non-empty stream song title is added below the track title after a
						// blank line.
						if (streamTitle.length() > 0)
						{
							trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						StringBuilder shoutcastBuilder = new StringBuilder();
						// The Shoutcast block lists, one per line: online or offline status,
						// current and unique listeners, peak, maximum, and bitrate.
						String online = (metadata.streamStatus != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						shoutcastBuilder.append(online);
						shoutcastBuilder.append(separator).append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
						shoutcastBuilder.append(separator).append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
						shoutcastBuilder.append(separator).append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
						shoutcastBuilder.append(separator).append(getString(R.string.metadata_bitrate, metadata.bitrate));

						trackInfoShoutcast = shoutcastBuilder.toString();
					}

					// Artist, album and year are blanked, so those sections are hidden; the
					// description comes from the playlist item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					isNewInfoHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True when the uri is non-null and differs from the last recorded one.
	 */
	private boolean isNewInfoHtml(String html)
	{
		return (html != null) && !html.equals(lastInfoHtml);
	}

	// True when the cached file for this uri is present on disk.
	private boolean isCachedFileOnDisk(String uri)
	{
		// The cache maps a uri to a local path through getString, and the file at that path must
		// exist.
		return (cacheService != null) && (uri != null) && (uri.length() > 0) && new File(cacheService.getString(uri)).exists();
	}

	// Carries the service's current track over to the new playlist, then hands the playlist to the service.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// When the service holds an equal list under a different instance, its current item is
		// located in the new list, first by item and then by uri, and becomes the current index
		// there. A different list in the service stops the hand-over entirely. Otherwise the
		// service's playback state is copied and the new list handed over.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkState();
				if (!servicePlaylist.isSameInstance(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					int serviceIndex = servicePlaylist.getCurrentIndex();
					if ((serviceIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem()))
					{
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null)
						{
							serviceIndex = newPlaylist.indexOfItem(serviceItem);
							if (serviceIndex == -1)
							{
								serviceIndex = newPlaylist.indexOfUri(serviceItem.uri);
							}
						}
						else
						{
							serviceIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(serviceIndex))
					{
						newPlaylist.setCurrentIndex(serviceIndex);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Each call starts a new task and keeps only the latest reference, which onStop cancels.
	 */
	private void startCacheSync()
	{
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null)
		{
			cacheSyncTask.execute();
		}
	}

	/**
	 * Binds with the START action; the binding flag blocks repeat calls until onStop clears it.
	 */
	private void bindAudioService()
	{
		if (!audioBound && !audioBinding)
		{
			audioBinding = true;
			Intent bindIntent = new Intent("com.mivorio.dev245803.app720197.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);
			bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Asks the manager to load the saved JSON file. The result comes back as PLAYLIST_LOADED, or
	 * PLAYLIST_NOT_LOADED, which triggers an expand.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent loadIntent = new Intent("com.mivorio.dev245803.app720197.Podcast30033.PlaylistManager.action.LOAD", null, this, Podcast30033_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.FILENAME", "Podcast30033_playlist.json");
		loadIntent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.mivorio.dev245803.app720197.Podcast30033.PlaylistManager.action.SAVE", null, this, Podcast30033_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.FILENAME", "Podcast30033_playlist.json");
		// The playlist is published in the static holder before the save service starts, since the
		// service reads it from there.
		Podcast30033_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private static String getEventPrefix()
	{
		// Yields "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * If the menu item exists, it is expanded now; otherwise progressWanted defers the start to
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWanted = false;
		}
		else
		{
			progressWanted = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressWanted = false;
	}

	/**
	 * Reconciles the cache with the playlist off the main thread. Downloads whose files are gone
	 * are marked not downloaded, and queued downloads restart when storage is writable. Stale
	 * playing or streaming markers become STOPPED, and the current track gets STREAMING, PLAYING
	 * or PAUSED. It returns whether anything changed, so the rows redraw only then.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		public CacheSyncTask()
		{
		}

		@Override
		protected final Object doInBackground(Object ... params)
		{
			boolean changed = false;
			if ((playlist != null) && (cacheService != null))
			{
				// The storage readability and writability results gate the checks below; an
				// unreadable store marks every downloaded item as missing.
				boolean keepFiles = StorageUtils.isStorageReadable();
				boolean downloadStarted = StorageUtils.isStorageWritable();

				if (audioService != null)
				{
					boolean mySong = playlist.isSameAs(audioService.getPlaylist());
					// When another playlist is playing, AudioItem.empty() stands for the current
					// item, and the mySong checks below keep any track state from being set.
					AudioItem trackItem = mySong ? audioService.getCurrentItem() : AudioItem.empty();

					int playlistSize = playlist.size();
					for (int i = 0; i < playlistSize; i++)
					{
						// Cancellation is checked per item, so onStop can end a long pass early.
						if (isCancelled())
						{
							break;
						}

						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							boolean isTrackItem = audioItem.isSameAs(trackItem);

							if (cacheService.contains(uri))
							{
								CacheItem item = cacheService.getItem(uri);
								if (item.downloaded)
								{
									boolean missing = !(keepFiles && isCachedFileOnDisk(uri));
									if (missing)
									{
										cacheService.putBoolean(uri, false);
										changed = true;
									}
								}

								CacheItem.CacheState state = item.state;
								if (downloadStarted && (state == CacheItem.CacheState.QUEUED))
								{
									if (audioItem.isRemote() && (!audioItem.trackType.isLiveStream()))
									{
										cacheService.download(audioItem.uri, false, false);
									}
								}
								else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
									&& (!mySong || !isTrackItem))
								{
									cacheService.putItem(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The service's current track is marked from its live state; a stopped
							// track keeps whatever state it had.
							if (mySong && isTrackItem)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										cacheService.putItem(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										cacheService.putItem(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (audioService.isPaused())
								{
									cacheService.putItem(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service, only missing downloads are corrected.
					int playlistSize = playlist.size();
					for (int i = 0; i < playlistSize; i++)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							if (cacheService.contains(uri))
							{
								CacheItem item = cacheService.getItem(uri);
								if (item.downloaded)
								{
									boolean missing = !(keepFiles && isCachedFileOnDisk(uri));
									if (missing)
									{
										cacheService.putBoolean(uri, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			boolean changed = (Boolean) result;

			// Redraws are skipped for cancelled runs and for passes that changed nothing.
			if (!isCancelled() && changed && (recyclerView != null))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Mirrors service broadcasts onto this screen. Anything arriving while the service holds
	 * another playlist is ignored. A state change redraws the rows, a position change moves the
	 * seek bar and time text, and an error shows its message as status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.mivorio.dev245803.app720197.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.mivorio.dev245803.app720197.extra.STATE");
				intent.getIntExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev245803.app720197.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev245803.app720197.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);

					if (timeCurrentView == null)
					{
						timeCurrentView = findViewById(R.id.time_current);
					}
					if (timeCurrentView != null)
					{
						timeCurrentView.setText(FormatUtils.formatMillis(position));
					}
				}
			}
			else if ("com.mivorio.dev245803.app720197.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev245803.app720197.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev245803.app720197.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setStatusText(message);
				}
			}
		}
	}

	/**
	 * Reacts to cache service broadcasts: status changes redraw the rows, and finished downloads
	 * may autoplay. A deleted file shows a toast when it belongs to this list, a load of this
	 * screen's cache file triggers a sync, and errors show their message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev245803.app720197.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// Only autostart when the downloaded track belongs to this playlist.
				String uri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0))
				{
					// Only a uri found in this playlist can autostart, so downloads for other
					// lists are ignored.
					int trackIndex = ((playlist != null) ? playlist.indexOfUri(uri) : -1);
					if (trackIndex != -1)
					{
						boolean autoplay = intent.getBooleanExtra("com.mivorio.dev245803.app720197.extra.AUTOPLAY", false);
						if (autoplay)
						{
							if (audioService != null)
							{
								// The playlist is handed over before the play intent so the
								// intent's track index refers to this list.
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
								audioService.setActive(true);
							}

							Intent startIntent = new Intent("com.mivorio.dev245803.app720197.audio.action.PLAY", null, Podcast30033.this, AudioService.class);
							startIntent.putExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", trackIndex);
							startIntent.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);
							startService(startIntent);
							// Binds if needed so the screen follows the newly started playback.
							bindAudioService();
						}
					}
				}
			}
			else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.DELETED".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0))
				{
					if (playlist != null)
					{
						int trackIndex = playlist.indexOfUri(uri);
						if (trackIndex != -1)
						{
							Toast.makeText(Podcast30033.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FILENAME");
				// The name must match the file passed to cacheService.play in the cache
				// connection.
				if ((filename != null) && filename.equals("Podcast30033_cache.dat"))
				{
					startCacheSync();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.ERROR_MESSAGE");
				if ((message != null) && (message.length() > 0))
				{
					Toast.makeText(Podcast30033.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Applies the manager's results. A loaded or expanded playlist replaces the current one with
	 * repeat OFF and the current shuffle mode, is synced with the service and shown. A load
	 * failure starts an expand, and an expand error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev245803.app720197.Podcast30033.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced, so it compares the service against the
				// old list; a service with no playlist also counts as ours.
				boolean mySong = ((audioService != null) &&
					((audioService.getPlaylist() == null) ||
						(audioService.getPlaylist().isSameAs(playlist))));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playOrder = getPlayOrder();

				Playlist savedPlaylist = Podcast30033_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null)
				{
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playOrder;

					syncServicePlaylist(playlist);

					refreshList();
					// A freshly loaded list is saved again; an expanded list is not saved here.
					savePlaylist();

					if (mySong)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev245803.app720197.Podcast30033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				refreshPlaylist();
			}
			else if ("com.mivorio.dev245803.app720197.Podcast30033.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean mySong = ((audioService != null) &&
					((audioService.getPlaylist() == null) ||
						(audioService.getPlaylist().isSameAs(playlist))));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playOrder = getPlayOrder();

				Playlist expandedPlaylist = Podcast30033_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playOrder;

					syncServicePlaylist(playlist);

					refreshList();

					if (mySong)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				// The spinner stops even when the manager returns no playlist.
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev245803.app720197.Podcast30033.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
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

	/**
	 * Registered in onStart for the ringtone service's success and error broadcasts; neither
	 * branch acts on them.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev245803.app720197.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev245803.app720197.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
}
