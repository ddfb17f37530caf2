/*
 * Shows one podcast's episode list and lets the user play, stream, download, share, inspect or set
 * an episode as a ringtone, notification or alarm sound. The list comes from resource arrays in
 * one of two ways: a static list is built directly in onCreate, and an expandable one is loaded or
 * expanded by a playlist manager service that answers with broadcasts. While started, the activity
 * binds an audio playback service and an audio cache service, and four broadcast receivers feed
 * their events back into the list. The playlist is shared with the playback service and with the
 * manager through the manager's static current-playlist slot. Binding and receiver registration
 * happen in onStart and are undone in onStop, so every service call checks for null first.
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

/**
 * Implements the click listener for the transport buttons and the adapter's two callback
 * interfaces, so refreshList can hand this activity to EpisodeListAdapter for its context, row
 * clicks and per-row context menus.
 */
public class Podcast30032 extends MivorioActivity
	implements View.OnClickListener, EpisodeListAdapter.TrackSelectListener, EpisodeListAdapter.ContextMenuBuilder {

	// Analytics id.
	int analyticsId = -1;
	/**
	 * Gates the download entries in the row context menu; it is static, so every instance of this
	 * screen shares the one value.
	 */
	private static boolean downloadFeatureEnabled = true;

	// Pending permission request.
	private int pendingPermissionType = -1;
	/**
	 * pendingPermissionType holds one of the request codes 1 to 3 while a set-as-sound request
	 * waits for a permission, and this holds the row it applies to; both are -1 when nothing is
	 * pending and are always cleared together.
	 */
	private int pendingTrackIndex = -1;

	// Current state.
	private PlaybackMode playerType = PlaybackMode.STREAM;
	/**
	 * Last text shown in the title view, kept so it can be saved and shown again after the
	 * activity is recreated.
	 */
	private String statusText;
	/**
	 * True when the refresh indicator was asked for before the options menu existed;
	 * onCreateOptionsMenu checks it and shows the indicator then.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist has
	 * to be expanded by the manager.
	 */
	private boolean needRefresh;
	/**
	 * True when the resource arrays describe a playlist the manager must expand; it decides
	 * whether onStop saves the playlist file and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	private boolean shareEnabled = true;

	// Current objects.
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheStore cacheList;
	/**
	 * One Toast is reused, so quick repeated shuffle or repeat taps replace the visible message
	 * instead of queuing a new toast each time.
	 */
	private Toast toast = null;
	/**
	 * Built on the thread that creates the activity, the main thread, so runnables posted here may
	 * touch views and dialogs.
	 */
	private final Handler uiHandler = new Handler();

	// Parent activity stuff.
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	// Handles on GUI objects.
	protected RecyclerView recyclerView;
	/**
	 * layoutManager is also read by savePosition and refreshList to save and restore the scroll
	 * row across visits.
	 */
	protected LinearLayoutManager layoutManager;
	private TextView titleText;
	private TextView currentTimeText;
	private SeekBar seekBar;
	private MenuItem refreshItem;
	private View infoView;

	// Broadcast receivers.
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver is created and registered in onStart and unregistered and set to null in
	 * onStop, so null means not registered.
	 */
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	// Services and service connections.
	private AudioService audioService;
	/**
	 * Set by audioConnection when the service binds and set to null in onDestroy; every use checks
	 * it for null.
	 */
	private AudioCacheService audioCacheService;
	private boolean audioBound = false;
	private boolean cacheBound;
	/**
	 * audioBindRequested blocks a second bindService call while an earlier bind is still waiting
	 * for onServiceConnected; onStop clears both flags after unbinding.
	 */
	private boolean audioBindRequested = false;
	private boolean cacheBindRequested;
	private boolean refreshPending;
	/**
	 * On connect, this reconciles the activity's playlist with the one the service already holds,
	 * then starts a cache sync and any deferred first-track play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName arg0, IBinder binder) {
			// The binder carries a reference to the running service, so the activity calls the
			// service object directly in the same process.
			ServiceBinder sb = (ServiceBinder)binder;
			audioService = (AudioService)sb.serviceReference.get();
			audioBound = true;
			// Reconciliation only happens once this activity has a playlist; otherwise only the
			// options menu is rebuilt.
			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				// An empty service receives this playlist and is marked active for player type 2,
				// the same type used by every other call in this file.
				if (p == null || p.size() == 0) {
					// The service isn't loaded yet. Load it with the same trackList we used.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				} else {
					// The service is already loaded. Compare playlists.
					boolean sameList = playlist.isSameAs(p);
					// When the service holds an equal list, the activity adopts the service's
					// instance so its current index and playback state match what is playing, and
					// the adapter is pointed at it; a different list in the service is left alone.
					if (sameList) {
						playlist = p;
						audioService.playerType = 2;
						audioService.setActive(true);
						EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(p);
						}
					}
				}
				// Sync cache items with audio service.
				cacheSyncTask = new CacheSyncTask();
				// The sync now runs with service state available, so it can mark the playing
				// track's cache entry as playing, streaming or paused.
				if (cacheSyncTask != null) {
					cacheSyncTask.execute(new Void[0]);
				}
				// A first-track play requested before the service was bound runs now, once, and
				// the flag is cleared.
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			// Rebuilds the options menu so goto_current_track becomes visible or hidden for the
			// new service state.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			audioBound = false;
		}
	};

	/**
	 * On connect the cache file is loaded and the adapter gets the cache store so rows can show
	 * download state; on disconnect the adapter loses it again.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName arg0, IBinder binder) {
			ServiceBinder sb = (ServiceBinder)binder;
			audioCacheService = (AudioCacheService)sb.serviceReference.get();
			cacheBound = true;
			// Completion of this load arrives later as a LOADED broadcast carrying the same file
			// name, which AudioCacheServiceReceiver answers with another sync.
			audioCacheService.loadCache("Podcast30032_cache.dat");
			// Marks the playback service active again when it is still playing this list.
			if (audioService != null && playlist != null) {
				Playlist p = audioService.getPlaylist();
				if (playlist.isSameAs(p)) {
					audioService.setActive(true);
				}
			}
			EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheStore(audioCacheService);
			}
			// Starts a sync right away with whatever cache data is already present; the LOADED
			// broadcast starts another after the file is read.
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute(new Void[0]);
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// Clearing the adapter's store stops rows from querying a service that is no longer
			// bound.
			cacheList = null;
			EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheStore((CacheStore)null);
			}
		}
	};

	// Analytics helpers.
	private static String buildEventName() {
		// Returns "podcast_event", the lowercase of "Podcast" followed by "_event".
		String where = "Podcast";
		return where.toLowerCase() + "_event";
	}

	// UI helpers.
	private boolean blinkVisible = false;
	/**
	 * Each run flips the current-time text between shown and hidden; blinkVisible records which
	 * state comes next, so starting from false the first run hides the text and the second shows
	 * it again.
	 */
	private Blinker blinkController = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeText != null) {
				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible ? true : false;
			}
		}
	});

	// Status text.
	private void setStatusText(String s) {
		// The title view is looked up again whenever titleText is null, which playTrack and onStop
		// force so the next status text lands in a freshly found view.
		statusText = s;
		if (titleText == null) {
			titleText = findViewById(R.id.track_title);
		}
		if (titleText != null) {
			titleText.setText(s);
		}
	}

	/**
	 * From API 23 on, changing system sound settings needs a grant the user gives on a settings
	 * screen, read with Settings.System.canWrite; older versions need no such grant, so this
	 * returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Records the pending request and asks the user first; a positive answer opens the system
	 * write-settings screen, whose return reaches onActivityResult with request code 50 and
	 * resumes the request there, while a negative answer or cancel clears it.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex) {
		pendingPermissionType = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The data URI names this app's package, so the settings screen opens
							// on this app's own toggle.
							intent.setData(Uri.parse("package:com.mivorio.dev245803.app720197"));
							startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface arg0) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	// Set sound.
	private void setSoundWithPermission(int requestCode, int trackIndex) {
		// The pending values are set before the check because onRequestPermissionsResult reads
		// pendingTrackIndex once the system answers.
		pendingPermissionType = requestCode;
		pendingTrackIndex = trackIndex;
		// Storage write permission is checked next, after the write-settings grant; each request
		// code doubles as the permission request code, so the result callback can tell which sound
		// type was asked for.
		if (ContextCompat.checkSelfPermission(Podcast30032.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale should be shown, the user sees an explanation first
			// and the permission is requested only after a positive answer.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					Podcast30032.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Podcast30032.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// No rationale is needed, so the permission is requested at once; the answer
				// arrives in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(Podcast30032.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Permission is already held, so the sound is set at once and the pending request is
			// cleared.
			switch (requestCode) {
				case RINGTONE_PERMISSION_REQUEST_CODE:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_PERMISSION_REQUEST_CODE:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_PERMISSION_REQUEST_CODE:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the row
	 * index is valid and that the item is not a live stream, then hands the item to
	 * SetRingtoneService; each failed check shows its own toast.
	 */
	private void setAsSound(int position, int what) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						String text = getString(R.string.unable_to_set_live_stream, getSoundTypeName(what));
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					} else {
						// Check whether the device has a phone radio.
						boolean cellular = true;
						// cellular starts as true, so a device whose TelephonyManager is
						// unavailable is treated as having a phone radio.
						TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
							cellular = false;
						}
						// Only ringtones are refused on a device with no phone radio; notification
						// and alarm sounds go ahead.
						boolean warn = !cellular && what == RingtoneManager.TYPE_RINGTONE;
						if (!warn) {
							// Hand the item to the service that sets it as the sound.
							Intent intent = new Intent(this, SetRingtoneService.class);
							// The service gets the item, the playlist's asset folder and the
							// RingtoneManager type, and reports back through the RINGTONE_SET or
							// ERROR broadcasts that SetRingtoneReceiver listens for.
							intent.putExtra("com.mivorio.dev245803.app720197.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev245803.app720197.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev245803.app720197.SetRingtoneService.RINGTONE_TYPE", what);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			String text = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(what));
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to their display strings for toasts; any other value
	 * throws IllegalArgumentException, and the callers only pass those three types.
	 */
	private String getSoundTypeName(int soundType) {
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
	}

	/**
	 * Permission request codes used by setSoundWithPermission and matched in
	 * onRequestPermissionsResult; they are separate from code 50, which is used for the
	 * write-settings screen.
	 */
	private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
	private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
	private static final int ALARM_PERMISSION_REQUEST_CODE = 3;

	// Context menu groups.
	private static final int SET_RINGTONE_OPTION_ID = 1;
	/**
	 * These values serve as context-menu group ids, while each menu item's id carries the row
	 * position, so onContextItemSelected switches on the group and acts on the item id.
	 */
	private static final int SET_NOTIFICATION_SOUND_OPTION_ID = 2;
	private static final int SET_ALARM_SOUND_OPTION_ID = 3;
	private static final int SHARE_OPTION_ID = 4;
	private static final int TRACK_INFO_OPTION_ID = 6;
	private static final int DOWNLOAD_AND_PLAY_OPTION_ID = 11;
	private static final int DOWNLOAD_OPTION_ID = 12;
	private static final int CANCEL_DOWNLOAD_OPTION_ID = 13;
	private static final int STREAM_OPTION_ID = 14;
	private static final int PLAY_OPTION_ID = 15;
	private static final int PAUSE_OPTION_ID = 16;
	private static final int STOP_OPTION_ID = 17;
	private static final int REWIND_OPTION_ID = 18;
	private static final int DELETE_OPTION_ID = 19;

	// Cache processing.
	private CacheSyncTask cacheSyncTask;

	// Playlist service.
	private void loadPlaylistService(long maxAgeMs) {
		// Asks the manager to load the saved JSON playlist, passing maxAgeMs as the age limit; the
		// manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
		Intent intent = new Intent(
				"com.mivorio.dev245803.app720197.Podcast30032.PlaylistManager.action.LOAD",
				null,
				this,
				Podcast30032_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.FILENAME", "Podcast30032_playlist.json");
		intent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(intent);
	}

	// Refresh.
	private Playlist.ShuffleMode getShuffleMode() {
		// mode starts as null, so the check below is always taken: the activity's playlist wins,
		// then the service's mode, and SEQUENTIAL is used when neither exists.
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Creates the adapter the first time and otherwise updates it with the current playlist and
	 * cache store, then restores the saved scroll row and runs a pending first-track play.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new EpisodeListAdapter(
						this,
						this,
						this,
						playlist,
						audioCacheService,
						R.layout.podcast_list_row_podcast30032));
			} else {
				EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						adapter.setCacheStore(audioCacheService);
					}
				}
			}
			// listIndex is written by savePosition, so the list reopens at the first row that was
			// fully visible when the activity last paused or refreshed; it is 0 when nothing was
			// saved.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			// Start the first track if that was requested.
			if (refreshPending && playlist != null && audioService != null) {
				// The condition reads as isStopped() or (isPaused() and not the same list), since
				// && binds tighter than ||; a stopped service always starts track 0, and a paused
				// one does so only when it holds another list.
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
				refreshPending = false;
			}
		}

	}

	// Track info.
	String trackInfoTitle;
	/**
	 * The trackInfo fields hold the text for the info dialog; showTrackInfo fills them,
	 * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog copies
	 * them into the views.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	int trackInfoScrollY;
	/**
	 * Compared against a stream URL by hasNewHtml and saved under the key LastBad7Html.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;
	/**
	 * Nothing to do here: showDialog(2) follows, and onPrepareDialog fills the views from the trackInfo fields.
	 */
	void updateTrackInfoViews() {
	}

	/**
	 * Called by the track-info helpers; this screen has nothing of the kind to change.
	 */
	void cancelSfxOut() {
	}

	/**
	 * Called by the track-info helpers; this screen has nothing of the kind to change.
	 */
	void stopListening() {
	}

	String trackInfoGenre;

	String trackInfoComment;

	/**
	 * Builds the info dialog text from the item and the looked-up TrackInfo, then shows it; the
	 * work is posted to uiHandler, so it runs on the main thread wherever the callback came from.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo track) {
		// Clearing the task and item first makes a later cancel of the waiting dialog do nothing,
		// because the lookup is already over.
		trackInfoTask = null;
		trackInfoItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(TRACK_INFO_WAITING_DIALOG);
					// TrackInfo.empty() is compared by reference, so only a real lookup result
					// adds the song title and stream lines.
					if (track != null && track != TrackInfo.empty()) {
						// Lines are joined with the platform line separator; a song title is put
						// below the item title after one blank line.
						String nl = System.getProperty("line.separator");
						if (track.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + nl + nl + track.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// The stream block is five lines: online or offline status, current and
						// unique listeners, peak listeners, maximum listeners and bitrate.
						trackInfoShoutcast = (track.streamStatus != 0
								? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline))
								+ nl + getString(R.string.metadata_current_listeners,
										track.currentListeners, track.uniqueListeners)
								+ nl + getString(R.string.metadata_peak_listeners, track.peakListeners)
								+ nl + getString(R.string.metadata_max_listeners, track.maxListeners)
								+ nl + getString(R.string.metadata_bitrate, track.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always blanked here, so onPrepareDialog hides
					// those three sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True for any non-null URL that differs from lastBadHtml; onPrepareDialog uses it to decide
	 * whether to query a live stream or show empty info.
	 */
	private boolean hasNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	// Progress.
	private Runnable progressRunnable = new Runnable() {
		// Copies the service position into the seek bar and time text, then reposts itself one
		// second later only while the service is playing, so it stops by itself when playback
		// stops.
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int current = audioService.getPosition();
					// A position of -1 means the service has none, and the time text then shows
					// 0:00.
					if (current != -1) {
						seekBar.setProgress(current);
						if (currentTimeText == null) {
							currentTimeText = findViewById(R.id.time_current);
						}
						if (currentTimeText != null) {
							currentTimeText.setText(FormatUtils.formatMillis(current));
						}
					} else {
						seekBar.setProgress(current);
						if (currentTimeText == null) {
							currentTimeText = findViewById(R.id.time_current);
						}
						if (currentTimeText != null) {
							currentTimeText.setText("0:00");
						}
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, ONE_SECOND);
					}
				}
			}
		}
	};

	// Utilities.
	private boolean isPlaylistPlaying() {
		if (audioService != null && playlist != null) {
			return playlist.isSameAs(audioService.getPlaylist());
		}
		return false;
	}

	// UI helpers.
	private void showRefreshIndicator() {
		// If the menu is not built yet, the request is stored in progressPending, and
		// onCreateOptionsMenu shows the indicator once the refresh item exists.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void hideRefreshIndicator() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	// Playlist.
	private void savePlaylistFile() {
		// The playlist travels to the manager through its static current-playlist slot set just
		// before the SAVE request; the manager answers with PLAYLIST_SAVED, which needs no action
		// here.
		Intent intent = new Intent(
				"com.mivorio.dev245803.app720197.Podcast30032.PlaylistManager.action.SAVE",
				null, this,
				Podcast30032_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.FILENAME", "Podcast30032_playlist.json");
		Podcast30032_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Repeat mode.
	// Applies the shuffle mode to the activity's playlist and shows a non-empty message
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Only the activity's playlist changes here; unlike setRepeatMode, nothing is sent to the
		// service or written to preferences.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			toast.setText(message);
			toast.show();
		}
	}


	/**
	 * Sets the repeat mode on the service and the playlist and stores its enum name under
	 * REPEAT_MODE in a shared preference file; commit writes it before returning.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app720197.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	// Audio service.
	private void bindAudioService() {
		// Binds only if not bound and no bind is in flight; BIND_AUTO_CREATE starts the service if
		// it is not running, and audioConnection receives the result.
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent intent = new Intent(
					"com.mivorio.dev245803.app720197.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
	}

	// Alert messages.
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// Both callers pass listeners that switch on the which argument, so a single listener
		// object can serve every button of the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.b(message)
				.a(listener)
				.b(listener)
				.a(cancelListener);
		AlertDialog dialog = builder.b();
		dialog.show();
	}

	/**
	 * Sets the playlist's current index, hands the playlist to the service and sends it a play
	 * command for that index, resuming from a stored position when the cache service has one.
	 */
	private void playTrack(int which) {
		if (playlist != null) {
			playlist.setCurrentIndex(which);
		}
		EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			// The item is taken from the adapter, so nothing is played when the adapter has no row
			// at that position.
			item = (AudioItem)adapter.getItem(which);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(
					audioService.getPlayAction(), null,
					Podcast30032.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", which);
			if (audioCacheService != null) {
				String fromUri = item.uri;
				// The cache store keeps a resume position per URI; only values of 0 or more are
				// sent as SEEK_TO, so the service starts from the stored point.
				int position = audioCacheService.getInt(fromUri);
				if (position >= 0) {
					intent.putExtra("com.mivorio.dev245803.app720197.extra.SEEK_TO", position);
				}
			}
			startService(intent);

			// Reset title text to force refresh.
			titleText = null;

			// Bind to service.
			if (!audioBound) {
				// The same play intent is reused for binding, so a bind made here also carries the
				// track index.
				audioBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	// Expand playlist.
	private void expandPlaylist() {
		// Builds a template playlist with the folder, manual order, current shuffle mode, repeat
		// off and the episode activity, puts it in the manager's static slot and asks the manager
		// to expand it from the four resource arrays.
		Intent intent = new Intent(
				"com.mivorio.dev245803.app720197.Podcast30032.PlaylistManager.action.EXPAND", null,
				getApplicationContext(),
				Podcast30032_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.folder = "Podcast30032/podcast_playlist_720197_245803_30032";
		builder.orderMode = Playlist.OrderMode.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "com.mivorio.dev245803.app720197.Podcast30032_Episode";
		// This local playlist hides the field of the same name; the activity's own list changes
		// only when the PLAYLIST_EXPANDED broadcast arrives.
		Playlist playlist = builder.build();
		Podcast30032_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast30032_track_files);
		intent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast30032_track_titles);
		intent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast30032_track_descriptions);
		intent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast30032_track_types);
		intent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.FILENAME", "Podcast30032_playlist.json");
		// The manager saves the playlist after expanding it, so no separate save request is
		// needed.
		intent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The indicator stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
		// arrives.
		showRefreshIndicator();
	}

	// Values.
	private static final long ONE_SECOND = 1000;
	/**
	 * One day is 24 × 60 × 60 × 1000 = 86,400,000 ms, the age limit passed to loadPlaylistService.
	 */
	private static final long ONE_DAY = 86400000L;

	private int unsetPosition = -536870913;
	private int unsetDuration = -536870913;

	/**
	 * Ids for showDialog and removeDialog: id 2 shows the finished track info, and id 3 is the
	 * waiting dialog whose preparation starts the lookup.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_WAITING_DIALOG = 3;

	// Toolbar color.
	private int toolbarColor;

	// Track state.
	private boolean ringtoneEnabled = true;
	/**
	 * The ringtone flag and these two decide both whether the sound entries appear in the context
	 * menu and whether onContextItemSelected acts on them.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareVisible = false;

	/**
	 * Runs when the user returns from the write-settings screen; the grant is read again with
	 * canWriteSettings rather than taken from resultCode, and a granted request goes on to the
	 * storage permission check.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the transport buttons; play, pause and stop go to the service only when it is bound,
	 * and previous and next fall back to moving the local index when the service holds another
	 * list.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(
							audioService.getPlayAction(), null,
							Podcast30032.this, audioService.getClass());
					// Play starts the playlist's current index, or index 0 when there is no
					// playlist.
					intent.putExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);
					startService(intent);
					buildEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getPauseAction(), null,
							Podcast30032.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(), null,
							Podcast30032.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service is playing this list it chooses the previous track; otherwise
				// only the local index moves and the rows are redrawn to show it.
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(
							audioService.getPreviousAction(), null,
							Podcast30032.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(
							audioService.getNextAction(), null,
							Podcast30032.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceType.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles the mode returned by getShuffleMode, so the toggle works even before a
				// playlist exists.
				Playlist.ShuffleMode shuffle = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
				String toastText = shuffle == Playlist.ShuffleMode.SEQUENTIAL
						? getString(R.string.audio_shuffle_is_off) : getString(R.string.audio_shuffle_is_on);
				setShuffleMode(shuffle, toastText);
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, and a missing playlist or mode
				// counts as OFF.
				Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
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
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		// The item id is the row position set when onCreateItemContextMenu added the entry.
		int where = item.getItemId();
		// Where will be -1 if the selection came from the options menu.
		if (where != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
			case SET_RINGTONE_OPTION_ID:
				if (ringtoneEnabled) {
					// Sound entries first need the write-settings grant and then, in
					// setSoundWithPermission, the storage permission.
					if (canWriteSettings()) {
						setSoundWithPermission(RINGTONE_PERMISSION_REQUEST_CODE, where);
					} else {
						requestWriteSettings(RINGTONE_PERMISSION_REQUEST_CODE, where);
					}
				}
				handled = true;
				break;
			case SET_NOTIFICATION_SOUND_OPTION_ID:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(NOTIFICATION_PERMISSION_REQUEST_CODE, where);
					} else {
						requestWriteSettings(NOTIFICATION_PERMISSION_REQUEST_CODE, where);
					}
				}
				handled = true;
				break;
			case SET_ALARM_SOUND_OPTION_ID:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(ALARM_PERMISSION_REQUEST_CODE, where);
					} else {
						requestWriteSettings(ALARM_PERMISSION_REQUEST_CODE, where);
					}
				}
				handled = true;
				break;
			case SHARE_OPTION_ID:
				if (shareEnabled) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem ai = playlist.getItem(where);
						if (ai != null) {
							String shareText = getListeningText(ai);
							// Falls back to the activity title when the listening text is empty.
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to,
										ActivityIds.getActivityTitle(this, analyticsId));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				handled = true;
				break;
			case TRACK_INFO_OPTION_ID:
				if (playlist != null) {
					// Only the item is recorded here; preparing the waiting dialog starts the
					// lookup, and its result replaces that dialog with the info dialog.
					AudioItem ai = playlist.getItem(where);
					if (ai != null) {
						ai.trackType.isLiveStream();
						trackInfoItem = ai;
						showDialog(TRACK_INFO_WAITING_DIALOG);
					}
				}
				handled = true;
				break;

			case DOWNLOAD_AND_PLAY_OPTION_ID:
				if (playlist != null) {
					AudioItem ai = playlist.getItem(where);
					// Downloads only apply to remote items that are not live streams.
					if (ai != null && ai.isRemote() && !ai.trackType.isLiveStream()) {
						if (audioCacheService != null) {
							String fromUri = ai.uri;
							// The two download calls here differ only in the last argument; the
							// plain download below passes false for it.
							audioCacheService.download(fromUri, false, true);
						} else {
							// Start the service.
							Intent intent = new Intent(
									"com.mivorio.dev245803.app720197.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", ai.uri);
							intent.putExtra("com.mivorio.dev245803.app720197.extra.AUTOPLAY", true);
							startService(intent);
						}
						buildEventName();
						getActivityTitleForAnalytics();
					}
				}
				handled = true;
				break;

			case DOWNLOAD_OPTION_ID:
				if (playlist != null) {
					AudioItem ai = playlist.getItem(where);
					if (ai != null && ai.isRemote() && !ai.trackType.isLiveStream()) {
						if (audioCacheService != null) {
							String fromUri = ai.uri;
							audioCacheService.download(fromUri, false, false);
						} else {
							// Start the service.
							Intent intent = new Intent(
									"com.mivorio.dev245803.app720197.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", ai.uri);
							intent.putExtra("com.mivorio.dev245803.app720197.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				handled = true;
				break;
			case CANCEL_DOWNLOAD_OPTION_ID:
				// Cancelling needs the bound cache service, since, unlike download and delete, no
				// intent is sent when it is missing.
				if (playlist != null && audioCacheService != null) {
					AudioItem ai = playlist.getItem(where);
					if (ai != null) {
						String fromUri = ai.uri;
						audioCacheService.cancelDownload(fromUri);
					}
				}
				handled = true;
				break;
			case STREAM_OPTION_ID:
				playTrack(where);
				buildEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case PLAY_OPTION_ID:
				playTrack(where);
				buildEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case PAUSE_OPTION_ID:
				if (audioService != null) {
					// Pause and stop act only on the row the service is playing from this same
					// list; other rows are ignored.
					boolean isPlaylist = playlist != null
							&& playlist.isSameAs(audioService.getPlaylist());
					if (isPlaylist && playlist.isCurrentIndex(where)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent intent = new Intent(
								audioService.getPauseAction(), null,
								Podcast30032.this,
								audioService.getClass());
						startService(intent);
					}
				}
				handled = true;
				break;
			case STOP_OPTION_ID:
				if (audioService != null) {
					boolean isPlaylist = playlist != null
							&& playlist.isSameAs(audioService.getPlaylist());
					if (isPlaylist && playlist.isCurrentIndex(where)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent intent = new Intent(
								audioService.getStopAction(), null,
								Podcast30032.this, audioService.getClass());
						startService(intent);
					}
				}
				handled = true;
				break;
			case REWIND_OPTION_ID:
				// Rewinding the playing row seeks the service to 0; for any other row only the
				// stored resume position is set to 0, so playTrack later starts that episode from
				// the beginning.
				boolean start = false;
				if (audioService != null && playlist != null) {
					boolean isPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (isPlaylist && playlist.isCurrentIndex(where)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						start = true;
						if (audioCacheService != null) {
							audioCacheService.putInt(playlist.getUri(where), 0);
						}
					} else if (audioCacheService != null) {
						audioCacheService.putInt(playlist.getUri(where), 0);
						start = true;
					}
					// start is true only when a position was reset, and then the rows are redrawn.
					if (start) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				handled = true;
				break;
			case DELETE_OPTION_ID:
				if (playlist != null) {
					AudioItem ai = playlist.getItem(where);
					if (ai != null) {
						// Deleting removes the cached file only, and the playlist row stays;
						// without a bound cache service the request goes out as a DELETE intent.
						if (audioCacheService != null) {
							String fromUri = ai.uri;
							audioCacheService.deleteItem(fromUri);
						} else {
							Intent intent
									= new Intent("com.mivorio.dev245803.app720197.AudioCache.action.DELETE", null,
											getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", ai.uri);
							startService(intent);
						}
					}
				}
				handled = true;
				break;
			default:
				return super.onContextItemSelected(item);
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Sets up the list, restores saved state, and then either builds a static playlist directly or
	 * asks the manager to load an expandable one, unless the manager is already loading.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast30032_activity_title);

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// analyticsId stays -1 until looked up here; the share code uses it to find the activity
		// title.
		if (analyticsId == -1) {
			analyticsId = ActivityIds.getActivityId(this);
		}
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo =
					savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml =
					savedInstanceState.getString("LastBad7Html");
			trackInfoItem =
					(AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// Track info counts as being restored when a lookup was in progress or the info dialog
			// was showing.
			restoringTrackInfo = trackInfoItem != null ? true : showingTrackInfo;
			trackInfoTitle =
					savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum =
					savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist =
					savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear =
					savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =
					savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
					savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY =
					savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText =
					savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			progressPending =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh =
					savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
					savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		refreshPending = false;
		// While the manager is already loading, no new load is started and the activity waits for
		// its broadcast.
		boolean loading = Podcast30032_PlaylistManager.isLoading(this);
		if (!loading) {
			// Whether the playlist is expandable is read from the track-type and file arrays.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast30032_track_types,
					R.array.Podcast30032_track_files);
			if (!playlistExpandable) {
				// This is a static playlist so build it from the resources.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.folder = "Podcast30032/podcast_playlist_720197_245803_30032";
				Playlist.PlaylistExpander pe = builder.fromResources(this,
						R.array.Podcast30032_track_files,
						R.array.Podcast30032_track_titles,
						R.array.Podcast30032_track_descriptions,
						R.array.Podcast30032_track_types);
				pe.orderMode = Playlist.OrderMode.MANUAL;
				pe.shuffleMode = getShuffleMode();
				pe.repeatMode = Playlist.RepeatMode.OFF;
				pe.detailActivityClassName = "com.mivorio.dev245803.app720197.Podcast30032_Episode";
				// A static playlist is complete at once, so it is shown without going through the
				// manager.
				playlist = pe.build();
				refreshList();
			} else {
				// With no track info to restore, the saved playlist may be up to a day old;
				// otherwise 0 is passed as the age limit.
				if (!showingTrackInfo && !restoringTrackInfo) {
					// Reload it if it is older than 24 hours.
					loadPlaylistService(ONE_DAY);
				} else {
					// needRefresh is set just below either way, which keeps the refresh item in
					// the menu.
					loadPlaylistService(0);
				}
				// Need to expand it.
				needRefresh = true;
			}
		} else {
			if (savedInstanceState == null) {
				// Only a fresh start works out expandability again here; after recreation the
				// restored flags are kept.
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast30032_track_types,
						R.array.Podcast30032_track_files);
				needRefresh = playlistExpandable;
			}
			// Wait for the loader to tell us the playlist has loaded.
			if (Podcast30032_PlaylistManager.isExpanding(this)) {
				// The indicator is shown only while the manager is expanding, not while it is just
				// loading.
				showRefreshIndicator();
			}
		}

		// Need this so that our media volume buttons work correctly.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		// The ad banner is placed in the content ad container.
		AdLoader.loadBanner(this, adLayout);

		// The display rotation at creation is kept in displayRotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Set from the display in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	/**
	 * Request code for the write-settings screen, kept apart from the permission codes 1 to 3.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

	/**
	 * Builds the dialogs that showDialog asks for: the info dialog from a layout kept in infoView
	 * and the indeterminate waiting dialog; any other id goes to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder;
		switch (id) {
		case TRACK_INFO_DIALOG:
			LayoutInflater inflater = LayoutInflater.from(this);
			// infoView stays referenced so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll position.
			infoView = inflater.inflate(R.layout.audio_track_info, null);
			builder = new AlertDialog.Builder(this)
					.a()
					.a(infoView)
					.a(new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int whichButton) {
							// Dismissing the info dialog in either way clears showingTrackInfo, so
							// it is not shown again after recreation.
							showingTrackInfo = false;
						}
					})
					.a(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});
			dialog = builder.b();
			break;

		case TRACK_INFO_WAITING_DIALOG:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling during a lookup stops the task and forgets the item; with no task
					// running, nothing else happens here.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(TRACK_INFO_WAITING_DIALOG);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Inflates the options menu, keeps share only when shareVisible is set and keeps refresh only
	 * when needRefresh is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareVisible) {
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
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			// Shows an indicator requested before the menu existed.
			if (progressPending) {
				showRefreshIndicator();
			}
		} else {
			// refreshItem is set to null so the show and hide calls do nothing while the menu has
			// no refresh item.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		// A running lookup is cancelled so its callback does not post a dialog for a finished
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	/**
	 * Handles menu actions; share text comes from the service's now-playing text and URI, then
	 * from the playlist's current item, and finally from the activity title.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		if (id == R.id.preferences) {
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			handled = true;
		} else if (id == R.id.share) {
			Intent sendIntent = null;
			String shareText = "";
			String metadata = null;
			if (audioService != null
					&& audioService.hasCurrentTrack()) {
				metadata = audioService.getNowPlayingText();
				if (metadata != null && metadata.length() > 0) {
					String notPlayingText = getString(R.string.no_track);
					// The no_track placeholder from the service is not shared as now-playing text.
					if (!metadata.equals(notPlayingText)) {
						shareText = getString(R.string.listening_to, metadata);
					}
				}
				// The current item's URI is appended after a space when there is already text.
				AudioItem item1 = audioService.getCurrentItem();
				if (item1 != null) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += item1.uri;
				}
			} else if (playlist != null
					&& playlist.getCurrentIndex() != -1) {
				// Without a track in the service, the playlist's current item is described
				// instead.
				shareText = getListeningText(playlist.getCurrentItem());
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to,
						ActivityIds.getActivityTitle(this, analyticsId));
			}
			sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(sendIntent);
			handled = true;
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getStopAction(), null,
						Podcast30032.this, audioService.getClass());
				startService(intent);
			}
			handled = true;
		} else if (id == R.id.refresh) {
			// The scroll row is saved before expanding so refreshList restores it when the new
			// list arrives.
			savePosition();
			expandPlaylist();
			buildEventName();
			getActivityTitleForAnalytics();
			handled = true;
		} else if (id == R.id.shuffle_mode_on) {
			Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffle, null);
			handled = true;
		} else if (id == R.id.shuffle_mode_off) {
			Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffle, null);
			handled = true;
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (id == R.id.goto_current_track) {
			if (playlist != null && audioService != null) {
				// Opens the episode screen only when the service holds this list and a track is
				// current; the playlist goes through the manager's static slot.
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (samePlaylist && currentTrack != -1) {
					Intent intent = new Intent(this, Podcast30032_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentTrack);
					Podcast30032_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll row, playback state and current track each time the activity pauses.
		savePosition();
		retainingInstance = false;
	}

	private void savePosition() {
		if (layoutManager != null) {
			// The first fully visible row is saved; -1, which means no row is fully visible, is
			// saved as 0.
			int which = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (which == -1) {
				which = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", which);
					if (playlist != null) {
						// The playback state is stored by enum name together with the current
						// index.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Refills the info dialog from the trackInfo fields each time it is shown, hiding the
		// heading, rule and text of any empty section; for the waiting dialog it starts the lookup
		// suited to the item.
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG) {
			// Only refills while showingTrackInfo is set and the view exists.
			if (showingTrackInfo && infoView != null) {
				TextView titleView = infoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}
				View heading = infoView.findViewById(R.id.artist_heading);
				View line = infoView.findViewById(R.id.artist_line);
				TextView textView = infoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = infoView.findViewById(R.id.album_heading);
				line = infoView.findViewById(R.id.album_line);
				textView = infoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = infoView.findViewById(R.id.year_heading);
				line = infoView.findViewById(R.id.year_line);
				textView = infoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = infoView.findViewById(R.id.shoutcast_heading);
				line = infoView.findViewById(R.id.shoutcast_line);
				textView = infoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = infoView.findViewById(R.id.description_heading);
				line = infoView.findViewById(R.id.description_line);
				textView = infoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = infoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the text has been laid out,
							// restoring the saved offset.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == TRACK_INFO_WAITING_DIALOG) {
			// The item is copied into a final local variable so the callbacks below can capture
			// it.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// Show track info.
				if (item.trackType.isLiveStream()) {
					// A live stream is queried only when its URL differs from lastBadHtml;
					// otherwise empty info is shown at once.
					if (hasNewHtml(item.uri)) {
						trackInfoItem = item;
						TrackInfoCallback listener = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(TrackInfo metadata) {
								showTrackInfo(item, metadata);
							}
						};
						ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, TrackInfo.empty());
					}
				} else {
					trackInfoItem = item;
					TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo metadata) {
							showTrackInfo(item, metadata);
						}
					};
					// Asset items are read through a file descriptor; other items are looked up
					// from their URI.
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try {
							String fileName = item.uri;
							String location = playlist.folder;
							// A non-empty playlist folder is put in front of the file name, so
							// folder "a" and uri "b.mp3" open "a/b.mp3" in the assets.
							if (location != null && !"".equals(location)) {
								fileName = location + "/" + fileName;
							}
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
						} catch (IOException exception) {
							// If the asset can't be opened, the lookup ends and the dialog shows
							// the item with empty info.
							exception.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, TrackInfo.empty());
									}
								});
							}
						}
					} else {
						TrackInfoUrlTask task = new TrackInfoUrlTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no item to look up, the waiting dialog is removed on the next main-thread
				// turn.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(TRACK_INFO_WAITING_DIALOG);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// goto_current_track is visible only while the service holds this list and a track is
		// current.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			// Only show goto_current_track if this playlist is in the service.
			if (playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				item.setVisible(samePlaylist && currentTrack != -1);
			} else {
				item.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code names the sound type; when the first result is a grant, the pending row is
	 * applied, and in every case the pending request is cleared afterwards.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_PERMISSION_REQUEST_CODE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_PERMISSION_REQUEST_CODE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_PERMISSION_REQUEST_CODE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only an expandable playlist is refreshed on restart: an EXPANDED status starts a new
		// expansion and a SAVED status loads the file with the one-day limit.
		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus status = Podcast30032_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistService(ONE_DAY);
			}
		}
	}

	/**
	 * @see android.app.Activity#onRestoreInstanceState(Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Set to true when an instance is retained across a configuration change and set back to false
	 * in onPause.
	 */
	boolean retainingInstance;

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * @see android.app.Activity#onSaveInstanceState(Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		// Saves every value onCreate restores, under the same keys; the info dialog's scroll
		// offset is read from the live view only while that dialog is showing.
		super.onSaveInstanceState(bundle);
		if (trackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && infoView != null) {
			View view = infoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", progressPending);
		bundle.putBoolean("NeedRefreshAction", needRefresh);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * Reads the default play mode, binds both services and registers the four receivers; each step
	 * is guarded, so repeated starts do not bind or register twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);
		bindAudioService();

		// Start and bind to the audio cache service.
		if (!cacheBound && !cacheBindRequested) {
			// The cache bind flags work like the audio ones: requested blocks a second bind until
			// the connection arrives, and onStop clears both.
			cacheBindRequested = true;
			Intent intent = new Intent(
					"com.mivorio.dev245803.app720197.AudioCache.action.START", null,
					this, AudioCacheService.class);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Create receivers.
		if (audioCacheServiceReceiver == null) {
			// The cache actions cover download progress, cache loading, deletion, cancelling and
			// errors, and AudioCacheServiceReceiver handles them.
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app720197.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				registerReceiver(audioCacheServiceReceiver, filter);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app720197.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev245803.app720197.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev245803.app720197.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev245803.app720197.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev245803.app720197.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app720197.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev245803.app720197.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app720197.Podcast30032.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev245803.app720197.Podcast30032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev245803.app720197.Podcast30032.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev245803.app720197.Podcast30032.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev245803.app720197.Podcast30032.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	/**
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {

		// Saves an expandable playlist unless the manager is already saving, cancels the sync,
		// unbinds both services, unregisters the receivers and drops cached view handles.
		super.onStop();

		if (playlistExpandable && !Podcast30032_PlaylistManager.isSaving(this)) {
			savePlaylistFile();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}
		// The adapter loses the cache store before the cache service is unbound, so rows do not
		// query it afterwards.
		EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheStore((CacheStore)null);
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
		}
		if (audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Do this to force a refresh of the status panel.
		titleText = null;
		// Dropping these handles makes later code look the views up again.
		seekBar = null;
		hideRefreshIndicator();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// A color of -1 is ignored and the previous toolbar color is kept.
		if (color != -1) {
			toolbarColor = color;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Builds the share text: the title, any artist, album and date in brackets, then the URI, all
	 * wrapped in the listening_to string; for example, title "Ep 1" with only an artist "Artist"
	 * gives "Ep 1 (Artist) " followed by the URI.
	 */
	private String getListeningText(AudioItem item) {
		String text;
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String date = item.pubDate;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = date != null && date.length() > 0;
				// The bracket lists only the parts present, separated by ", ", and dates are
				// formatted with formatDate.
				if (hasArtist || hasAlbum || hasDate) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasDate) {
							details = details + ", " + formatDate(date);
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasDate) {
							details = details + ", " + formatDate(date);
						}
					} else if (hasDate) {
						details = details + formatDate(date);
					}
					title = details + ")";
				}
				// title is non-empty in this branch, so a space always separates it from the URI.
				text = (title.length() > 0 ? title + " " : title) + item.uri;
			} else {
				// An item without a title is described by its URI alone, or by an empty string
				// when that is empty too.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				} else {
					text = "";
				}
			}
		} else {
			text = "";
		}
		return getString(R.string.listening_to, text);
	}

	private String formatDate(String date) {
		// Parses the date text with DateParser and formats it as an abbreviated date for the
		// device's locale.
		return DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	}

	// Hand the service the new playlist, keeping its current track if it is the same list.
	private void updatePlaylist(Playlist newPlaylist) {
		// Nothing happens without a bound service and a new playlist; a service with no playlist
		// simply gets the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.checkState();
				// Callers assign the new list to the playlist field before calling, so this
				// compares the service's list with that instance; if they are the same object, the
				// track carry-over is skipped.
				if (!currentPlaylist.isSameInstance((Object)playlist)) {
					// A service playing some other list is left alone and does not get the new
					// one.
					if (!currentPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int currentTrack = currentPlaylist.getCurrentIndex();
					// When the service's index no longer points at its current item, the new list
					// is searched first by item and then by URI; with no current item the index
					// becomes -1.
					if (currentTrack == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentTrack),
							audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							// Search first by item, then by uri.
							currentTrack = newPlaylist.indexOfItem(serviceItem);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(serviceItem.uri);
							}
						} else {
							currentTrack = -1;
						}
					}
					// The index is applied only if it is valid in the new list, so a track missing
					// from the new list leaves its index as it was.
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// Copies the service's playback state, which onCreateItemContextMenu reads to
				// choose the play, pause and stop entries.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast30032_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared static checker whether the parent activity can be reached, passing
		// "material".
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public final void onItemClick(int position) {
		// A negative position opens nothing; otherwise the episode screen opens at that row once
		// AdLoader.runAfterAd lets the launcher run.
		if (position >= 0) {
			Intent intent = new Intent(this, Podcast30032_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", position);
			Podcast30032_PlaylistManager.setCurrentPlaylist(playlist);
			AdLoader.runAfterAd(this, new IntentLauncher(this, intent));
		}
	}

	/**
	 * Builds a row's context menu using each option id as the group and the row position as the
	 * item id; entries depend on whether the item is a remote file not yet downloaded, on its
	 * cache state and on whether it is the service's current track.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem ai = playlist.getItem(position);
			if (ai != null) {
				menu.setHeaderTitle(ai.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				// This branch covers remote items that are neither local files nor downloaded;
				// everything else takes the play, stop and delete branch below.
				if (ai != null && ai.isRemote()
						&& !ai.isLocalFile()
						&& !audioCacheService.isDownloaded(ai.uri)) {
					// Download and play.
					if (downloadFeatureEnabled) {
						String uri = ai.uri;
						CacheItem.CacheState cacheState = audioCacheService.getType(uri);
						// Download entries appear only when the item is not queued, downloading,
						// downloaded or playing.
						boolean canDownload = cacheState != CacheItem.CacheState.QUEUED
								&& cacheState != CacheItem.CacheState.DOWNLOADING
								&& cacheState != CacheItem.CacheState.DOWNLOADED
								&& cacheState != CacheItem.CacheState.PLAYING;
						if (canDownload) {
							// An item being streamed is offered only the plain download and not
							// download-and-play.
							if (audioCacheService.getType(ai.uri)
									!= CacheItem.CacheState.STREAMING) {
								menu.add(DOWNLOAD_AND_PLAY_OPTION_ID, position, 0, R.string.audio_context_menu_download_and_play);
							}
							// Download.
							menu.add(DOWNLOAD_OPTION_ID, position, 0, R.string.audio_context_menu_download);
						}
					}
					String downloadUri = ai.uri;
					boolean isDownloading = audioCacheService.getType(downloadUri)
							== CacheItem.CacheState.DOWNLOADING;
					// Cancel appears only while a download is running.
					if (isDownloading) {
						// Cancel download.
						menu.add(CANCEL_DOWNLOAD_OPTION_ID, position, 0, R.string.audio_context_menu_cancel_download);
					}
					// Add a Stream item if needed.
					String uri2 = ai.uri;
					CacheItem.CacheState streamState = audioCacheService.getType(uri2);
					// Stream is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					boolean canStream = streamState != CacheItem.CacheState.STREAMING
							&& streamState != CacheItem.CacheState.DOWNLOADING
							&& streamState != CacheItem.CacheState.DOWNLOADED
							&& streamState != CacheItem.CacheState.PLAYING;
					if (canStream) {
						menu.add(STREAM_OPTION_ID, position, 0, R.string.audio_context_menu_stream);
					}
					// Add a pause button if needed.
					boolean isThisPlaylist = audioService != null && playlist.isSameAs(audioService.getPlaylist());
					// playing requires isThisPlaylist, which requires a bound service, so
					// audioService is non-null wherever playing is true.
					boolean playing = isThisPlaylist && playlist.isCurrentIndex(position);
					if (playing && audioService.isPlaying()) {
						menu.add(PAUSE_OPTION_ID, position, 0, R.string.audio_context_menu_pause);
					}
					// Add stop if appropriate.
					if (!playing || (!audioService.isPlaying() && !audioService.isPaused())) {
						// A row that is not active offers rewind only when its stored resume
						// position is above 0.
						if (audioCacheService.getInt(ai.uri) > 0) {
							menu.add(REWIND_OPTION_ID, position, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						menu.add(STOP_OPTION_ID, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(REWIND_OPTION_ID, position, 0, R.string.audio_context_menu_rewind);
						}
					}
				} else {
					// Play and Stop.
					boolean isThisPlaylist = audioService != null && playlist.isSameAs(audioService.getPlaylist());
					boolean playing = isThisPlaylist && playlist.isCurrentIndex(position);
					// The playback state comes from the playlist, where updatePlaylist copies the
					// service's state.
					AudioService.PlaybackState playbackState = playlist.playbackState;
					if (!playing || playbackState != AudioService.PlaybackState.Playing) {
						menu.add(PLAY_OPTION_ID, position, 0, R.string.audio_context_menu_play);
					}
					if (playing) {
						if (playbackState == AudioService.PlaybackState.Playing
								|| playbackState == AudioService.PlaybackState.Preparing) {
							menu.add(PAUSE_OPTION_ID, position, 0, R.string.audio_context_menu_pause);
						}
						if (playbackState != AudioService.PlaybackState.Stopped) {
							menu.add(STOP_OPTION_ID, position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(REWIND_OPTION_ID, position, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						// A row that is not playing offers rewind when its stored resume position
						// is above 0.
						if (audioCacheService.getInt(ai.uri) > 0) {
							menu.add(REWIND_OPTION_ID, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					// Delete file - remove file, but leave the playlist item.
					if (ai != null && audioCacheService.isDownloaded(ai.uri)) {
						// Delete is offered only for items whose file is in the cache.
						menu.add(DELETE_OPTION_ID, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			// Share using text message.
			if (shareEnabled) {
				menu.add(SHARE_OPTION_ID, position, 0, R.string.audio_context_menu_share);
			}
			// The sound and info entries open the flows that onContextItemSelected handles.
			if (ringtoneEnabled) {
				// The three sound entries open the permission flows that onContextItemSelected
				// starts.
				menu.add(SET_RINGTONE_OPTION_ID, position, 0, R.string.audio_context_menu_set_ringtone);
			}
			if (notificationEnabled) {
				menu.add(SET_NOTIFICATION_SOUND_OPTION_ID, position, 0, R.string.audio_context_menu_set_notification);
			}
			if (alarmEnabled) {
				menu.add(SET_ALARM_SOUND_OPTION_ID, position, 0, R.string.audio_context_menu_set_alarm);
			}
			menu.add(TRACK_INFO_OPTION_ID, position, 0, R.string.audio_context_menu_info);
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// Receive broadcasts from the playlist manager.
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Reacts to the playlist manager: loaded or expanded lists replace the activity's list, a
		 * list that could not be loaded is expanded instead, and an expansion error hides the
		 * indicator.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.mivorio.dev245803.app720197.Podcast30032.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the list is replaced, comparing the service with the old list;
				// a bound service holding no list counts as playing this one.
				boolean isPlayingThisPlaylist = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					isPlayingThisPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getShuffleMode();
				// Snag the playlist from storage.
				Playlist sourcePlaylist = Podcast30032_PlaylistManager.getCurrentPlaylist();
				if (sourcePlaylist != null) {
					// The manager's list replaces the activity's own; repeat is reset to OFF while
					// the current shuffle mode is kept.
					playlist = sourcePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffle;
					// updatePlaylist carries over the service's current track and state before the
					// list is shown.
					updatePlaylist(playlist);
					// Attach the playlist to the adapter.
					refreshList();
					// Save the new playlist.
					savePlaylistFile();
					// The service gets the new list again only when it was playing the old one.
					if (isPlayingThisPlaylist) {
						// Notify service of the new playlist.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev245803.app720197.Podcast30032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The playlist couldn't be loaded so expand it. Expanding the playlist also saves it.
				expandPlaylist();
			} else if ("com.mivorio.dev245803.app720197.Podcast30032.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlayingThisPlaylist = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					isPlayingThisPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getShuffleMode();
				// Snag the playlist from storage.
				Playlist sourcePlaylist = Podcast30032_PlaylistManager.getCurrentPlaylist();
				if (sourcePlaylist != null) {
					playlist = sourcePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffle;
					updatePlaylist(playlist);
					// Attach the expanded playlist to the adapter.
					refreshList();
					if (isPlayingThisPlaylist) {
						// Notify service of the new playlist.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				hideRefreshIndicator();
			} else if ("com.mivorio.dev245803.app720197.Podcast30032.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Playlist was saved. We don't do anything else.
			} else if ("com.mivorio.dev245803.app720197.Podcast30032.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status arrives by enum name, and valueOf throws for a name that is not a
				// PlaylistStatus constant.
				String statusName = intent.getStringExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshIndicator();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the SetRingtoneService result broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app720197.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev245803.app720197.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Follows the playback service: state changes redraw the rows, position changes move the seek
	 * bar and time text, and errors go to the status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only process broadcasts associated with the playlist.
			if (!isPlaylistPlaying()) {
				// Broadcasts are ignored unless the service is playing this activity's list.
				return;
			}
			if ("com.mivorio.dev245803.app720197.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev245803.app720197.extra.STATE");
				intent.getIntExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev245803.app720197.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra counts as 0.
					int seekPosition = intent.getIntExtra("com.mivorio.dev245803.app720197.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					if (currentTimeText == null) {
						currentTimeText = findViewById(R.id.time_current);
					}
					if (currentTimeText != null) {
						currentTimeText.setText(FormatUtils.formatMillis(seekPosition));
					}
				}
			} else if ("com.mivorio.dev245803.app720197.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev245803.app720197.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev245803.app720197.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.ERROR_MESSAGE");
				if (msg != null) {
					setStatusText(msg);
				}
			}
		}
	}

	// Receive broadcasts from the audio cache service.
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Follows the cache service: status changes redraw the rows, finished downloads may start
		 * playback, and deletions, loads and errors are reported.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev245803.app720197.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// DOWNLOADED and ALREADY_IN_CACHE are handled alike, and need a non-empty source
				// URI that is in this playlist.
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					int trackIndex = -1;
					if (playlist != null) {
						trackIndex = playlist.indexOfUri(fromUri);
					}
					boolean autoplay = false;
					// Playback starts only when the broadcast's AUTOPLAY extra is true; the
					// default is false.
					if (trackIndex != -1 && intent.getBooleanExtra("com.mivorio.dev245803.app720197.extra.AUTOPLAY", autoplay)) {
						if (audioService != null) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
							audioService.setActive(true);
						}
						// Play the track.
						Intent it = new Intent(
								"com.mivorio.dev245803.app720197.audio.action.PLAY", null,
								Podcast30032.this, AudioService.class);
						it.putExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", trackIndex);
						it.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);
						startService(it);
						// Binding afterwards lets the activity follow a service this play command
						// may just have started.
						bindAudioService();
					}
				}
			} else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) {
						// A deletion is reported only for items in this playlist.
						int trackNum = playlist.indexOfUri(fromUri);
						if (trackNum != -1) {
							Toast.makeText(Podcast30032.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			} else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.LOADED".equals(action)) {
				String name = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FILENAME");
				// Only the load of this screen's cache file starts a sync and a redraw.
				if (name != null && name.equals("Podcast30032_cache.dat")) {
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null) {
						cacheSyncTask.execute(new Void[0]);
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.ERROR_MESSAGE");
				if (msg != null && msg.length() > 0) {
					Toast.makeText(Podcast30032.this, msg, Toast.LENGTH_LONG).show();
				}
			}
		}
	}


	// We run a task to synchronize the cache with the playlist.
	final class CacheSyncTask extends AsyncTask<Object, Boolean, Object> {

		/**
		 * Reconciles cache records with the playlist on a background thread: records of missing
		 * files are marked not downloaded, queued downloads restart, stale play states are reset
		 * and the service's current track gets its live state.
		 */
		public CacheSyncTask() {
		}

		@Override
		protected final Object doInBackground(Object[] arg0) {
			// Becomes true whenever a cache record changes; onPostExecute then redraws the rows.
			boolean dataChanged = false;
			if (playlist != null && audioCacheService != null) {

				// File checks run only when storage can be read, and queued downloads restart only
				// when it can be written.
				boolean verifyFiles = StorageUtils.isStorageReadable();
				boolean resumeDownloads = StorageUtils.isStorageWritable();

				if (audioService != null) {
					boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// When the service plays another list, an empty item is used, so no row counts
					// as the selected track.
					AudioItem selectedItem = isThisPlaylist
							? audioService.getCurrentItem()
							: AudioItem.empty();
					// Service is available.
					int trackCount = playlist.size();
					// Update cache status based on the actual file status.
					// This accounts for files that have been manually deleted.
					for (int i = 0; i < trackCount; i++) {
						// Cancellation is checked on each row, so onStop's cancel ends the loop
						// early.
						if (isCancelled()) {
							break;
						}
						AudioItem ai = playlist.getItem(i);
						if (ai == null) {
							continue;
						}
						String fromUri = ai.uri;
						boolean sameTrack = ai.isSameAs(selectedItem);
						if (audioCacheService.contains(fromUri)) {
							CacheItem ci = audioCacheService.getItem(fromUri);
							// Reconcile file on device with what our records say is on the
							// device.
							boolean hasFile = ci.downloaded;
							// The cache store's string for a URI is used as the path of the
							// downloaded file.
							boolean fileExistsOnDevice
									= audioCacheService != null
									&& verifyFiles
									&& fromUri != null && fromUri.length() > 0
									&& new File(audioCacheService.getString(fromUri)).exists();
							// A record that says downloaded but has no file is corrected.
							if (hasFile && !fileExistsOnDevice) {
								audioCacheService.putBoolean(fromUri, false);
								dataChanged = true;
							}
							// Restart downloads that are still queued.
							CacheItem.CacheState cacheState = ci.state;
							// Only remote items that are not live streams are downloaded again.
							if (resumeDownloads && cacheState == CacheItem.CacheState.QUEUED) {
								if (ai.isRemote()
										&& !ai.trackType.isLiveStream()) {
									audioCacheService.download(ai.uri, false, false);
								}
							} else if (cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING) {
								// A record left as playing or streaming is set to stopped unless
								// it belongs to the service's current track.
								if (!isThisPlaylist || !sameTrack) {
									audioCacheService.putItem(fromUri, CacheItem.CacheState.STOPPED);
									dataChanged = true;
								}
							}
						}
						// See if we need to restore the play state from the running service.
						if (isThisPlaylist && sameTrack) {
							// The service's current track is marked streaming, playing or paused
							// to match the service.
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									audioCacheService.putItem(fromUri, CacheItem.CacheState.STREAMING);
									dataChanged = true;
								} else {
									audioCacheService.putItem(fromUri, CacheItem.CacheState.PLAYING);
									dataChanged = true;
								}
							} else if (audioService.isPaused()) {
								audioCacheService.putItem(fromUri, CacheItem.CacheState.PAUSED);
								dataChanged = true;
							}
						}
					}
				} else {
					// Service isn't available so only check the files.
					int trackCount = playlist.size();
					// Without the service, only the downloaded flags are checked against files on
					// the device.
					for (int i = 0; i < trackCount; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem ai = playlist.getItem(i);
						if (ai == null) {
							continue;
						}
						String fromUri = ai.uri;
						if (audioCacheService.contains(fromUri) && audioCacheService.getItem(fromUri).downloaded) {
							// Reconcile file on device with what our records say is on the
							// device.
							boolean fileExistsOnDevice
									= audioCacheService != null
									&& verifyFiles
									&& fromUri != null && fromUri.length() > 0
									&& new File(audioCacheService.getString(fromUri)).exists();
							if (!fileExistsOnDevice) {
								audioCacheService.putBoolean(fromUri, false);
								dataChanged = true;
							}
						}
					}
				}
			}
			return Boolean.valueOf(dataChanged);
		}

		@Override
		protected final void onPostExecute(Object result) {
			// A cancelled task does not redraw, and a run that changed nothing does not redraw
			// either.
			boolean dataChanged = ((Boolean)result).booleanValue();
			if (!isCancelled() && dataChanged && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

}
