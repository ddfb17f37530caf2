/*
 * Shows a podcast's episode list, plays episodes through a bound audio service, and manages
 * downloads through a bound cache service. onStart binds both services and registers four
 * broadcast receivers, and onStop saves, unbinds and unregisters them in turn. The playlist is
 * either built at once from resource arrays or loaded and expanded by a manager service. The
 * manager's broadcast swaps in the new list, syncs it with the audio service and refreshes the
 * adapter. Each row's context menu uses its group id to pick an action: play, download, share, set
 * a sound through permission prompts, or fetch track info for a dialog. A background task
 * reconciles cache states with the list and the player's current item.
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
 * Acts as the click listener for the transport buttons, as the adapter's row-selection listener
 * and as the builder of each row's context menu.
 */
public class Podcast30038 extends MivorioActivity implements View.OnClickListener, EpisodeListAdapter.TrackSelectListener, EpisodeListAdapter.ContextMenuBuilder {
	/**
	 * Gates the download entries (groups 11 and 12) in the row context menu; shared by every
	 * instance of this activity.
	 */
	private static boolean downloadOptionsEnabled = true;
	/**
	 * One checker is shared by all instances, and isParentReachable asks it about the "material"
	 * parent.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Set to true when a non-configuration instance is retained and back to false on every
	 * onPause.
	 */
	private boolean retainingInstance;
	
	private AudioService audioService;
	/**
	 * serviceBinding is raised before bindService is called, so startAudioService cannot bind
	 * twice while a connection is pending; onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false, serviceBinding = false;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu keeps the refresh item; until then startRefreshAnimation only
	 * records the request in startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	
	/**
	 * Deferred spinner request; it is saved in the instance state so a spin that started before
	 * recreation resumes when the new menu appears.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps or removes the refresh item; it is true only for
	 * an expandable playlist.
	 */
	private boolean needRefreshAction;
	
	private Playlist playlist;
	
	private AudioCacheService cacheService;
	private CacheStore cacheSource;
	/**
	 * These mirror serviceBound and serviceBinding for the cache service connection and are reset
	 * together in onStop.
	 */
	private boolean cacheBound, cacheBinding;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Holds only the latest sync task; each connect or cache-loaded event replaces the reference,
	 * and onStop cancels whichever one it holds.
	 */
	private CacheSyncTask cacheTask;
	
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * -1 means no pending action. Codes 1, 2 and 3 stand for ringtone, notification and alarm, and
	 * the same code is used as the permission request code so the result callback can route it.
	 */
	private int pendingRequestCode = -1, pendingItemIndex = -1;
	
	/**
	 * Refreshed from the stored preference on every onStart.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;
	private SeekBar seekBar;
	private TextView titleView;
	private TextView currentTimeView;
	/**
	 * Each flag hides or shows one group of context-menu entries and also guards the matching
	 * branch of onContextItemSelected.
	 */
	private boolean canSetRingtone = true, canSetNotification = true, canSetAlarm = true, canShare = true;
	private boolean shareMenuVisible = false;
	private boolean blinkVisible = false;
	private int savedSeekPosition = -536870913;
	private int pendingSeekPosition = -536870913;
	/**
	 * Kept so the text shown in the title view can be saved and shown again after recreation.
	 */
	private String statusText;
	
	private boolean playlistExpandable;
	/**
	 * When true, the next refreshList or audio service connection starts track 0; onCreate resets
	 * it to false.
	 */
	private boolean refreshPending;
	
	/**
	 * True while the info dialog is meant to be visible; the dialog's button and cancel listeners
	 * clear it, and it is saved so the dialog returns after recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog's text, captured in onSaveInstanceState and applied in a
	 * posted scrollTo so it runs after layout.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info lookup is pending; it is saved as a parcelable so onCreate can tell that a
	 * lookup was in flight.
	 */
	AudioItem pendingItem;
	/**
	 * Cancelled when the fetching dialog is cancelled or the activity is destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * isNewBadHtml compares URIs against this value, which is restored from and saved to the
	 * instance state; volatile makes writes visible across threads.
	 */
	volatile String lastBadHtml;
	
	/**
	 * Created with the activity, so it posts onto the main thread; background info callbacks use
	 * it to touch dialogs and views.
	 */
	private final Handler handler = new Handler();
	/**
	 * A single toast is reused so that quick mode changes replace the text instead of queuing
	 * messages.
	 */
	private Toast toast = null;
	/**
	 * Stays -1 unless onCreate can read the default display's rotation.
	 */
	private int displayRotation = -1;
	/**
	 * Each run flips the current-time label between visible and invisible, giving a blink when the
	 * Blinker repeats it.
	 */
	private Blinker blinkHandler = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// The flag flips after the view is set, so the next run shows the opposite state.
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Copies the service's position into the seek bar and the time label, then reposts itself
	 * every 1000 ms while the service is playing. Once playback stops it stops rescheduling, so
	 * something must post it again to resume.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					// A position of -1 means the service has none to report; the bar still
					// receives -1, but the label reads 0:00 instead of a formatted time.
					if (pos != -1) {
						seekBar.setProgress(pos);
						// The label is looked up lazily on first use and then cached in the field.
						if (currentTimeView == null) currentTimeView = findViewById(R.id.time_current);
						if (currentTimeView != null) {
							currentTimeView.setText(FormatUtils.formatMillis(pos));
						}
					} else {
						seekBar.setProgress(pos);
						if (currentTimeView == null) currentTimeView = findViewById(R.id.time_current);
						if (currentTimeView != null) {
							currentTimeView.setText("0:00");
						}
					}
					// Rescheduling on the seek bar ties the loop to that view's message queue; the
					// loop ends after the first tick that finds playback stopped.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	
	/**
	 * Only a real swatch colour is kept; -1 from the callback leaves the previous value.
	 */
	private int toolbarSwatch;
	/**
	 * Resolved once in onCreate and used as the fallback share text when there is nothing better
	 * to describe.
	 */
	int defaultLabelId = -1;
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	private String describeItem(AudioItem item) {
		String desc = "";
		if (item != null) {
			String title = item.title;
			// A missing title falls back to the bare URI; in that branch no album, artist or date
			// is appended.
			if (title == null || title.length() <= 0) {
				title = item.uri;
				if (title != null && title.length() > 0) {
					desc = item.uri;
				}
			} else {
				String album = item.album;
				String artist = item.artist;
				String year = item.pubDate;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) title += ", " + artist;
						// pubDate is parsed into milliseconds and formatted as an abbreviated
						// date, so an unparsable string fails here rather than being shown raw.
						if (hasYear) title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					} else if (hasArtist) {
						title += artist;
						if (hasYear) title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					} else if (hasYear) {
						title += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}
					title += ")";
				}
				if (title.length() > 0) title += " ";
				desc = title + item.uri;
			}
		}
		return getString(R.string.listening_to, desc);
	}
	
	/**
	 * The pending code and index are stored first because the permission callback receives only
	 * the request code. The type doubles as that code, so onRequestPermissionsResult can switch on
	 * 1, 2 or 3. With the permission already granted, the action runs at once and the pending
	 * state is cleared.
	 */
	private void startRingtoneAction(int type, int index) {
		pendingRequestCode = type;
		pendingItemIndex = index;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// We need to ask...
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// We need to tell the user why we need the permission and if they're okay with that ask again
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						  case DialogInterface.BUTTON_POSITIVE:
						  	// pendingRequestCode still equals the type passed in, so the result
						  	// comes back under the same 1 to 3 code.
						  	ActivityCompat.requestPermissions(Podcast30038.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
						  	break;
						  case DialogInterface.BUTTON_NEGATIVE:
						  default:
						  	// Declining, or any button other than the positive one, drops the
						  	// pending action so a later permission result cannot act on a stale
						  	// index.
						  	pendingRequestCode = -1;
						  	pendingItemIndex = -1;
						  	break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
			} else {
				// No need to tell the user why we need it - just ask for it
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// We already have the needed permission
			switch (type) {
				// Maps the menu code to the RingtoneManager type: 1 is ringtone, 2 is notification
				// and 3 is alarm; other codes do nothing.
				case 1:
					saveRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					saveRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					saveRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}
	
	/**
	 * Asks the manager service to load the list from its JSON file if the file is no older than
	 * the given age. The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
	 * triggers an expand. Callers pass 86400000 ms (24 hours) or 0.
	 */
	private void loadPlaylist(long loadMaxAgeMillis) {
		Intent serviceIntent = new Intent("com.mivorio.dev245803.app720197.Podcast30038.PlaylistManager.action.LOAD", null, this, Podcast30038_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.FILENAME", "Podcast30038_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.MAX_AGE_MILLISECS", loadMaxAgeMillis);
		startService(serviceIntent);
	}
	
	/**
	 * Ends the lookup: the task and the pending item are cleared, as showTrackInfo does first.
	 */
	void clearTrackInfoLookup() {
		infoTask = null;
		pendingItem = null;
	}

	/**
	 * Nothing to do here: showDialog(2) follows, and onPrepareDialog fills the views from the trackInfo fields.
	 */
	void updateTrackInfoViews() {
	}

	/**
	 * The next info dialog opens at the top.
	 */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * May be called from a background task's callback, so it clears the task and pending item at
	 * once and posts all dialog and field work to the main thread handler. An empty result shows
	 * the plain title; otherwise the song title is appended after a blank line and stream
	 * statistics fill trackInfoShoutcast.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo info) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) handler.post(new Runnable() {
			@Override
			public final void run() {
				removeDialog(FETCHING_TRACK_INFO_DIALOG_ID);
				// The == test matches only the very object returned by TrackInfo.empty(), which is
				// what onPrepareDialog passes when it skips a stream lookup.
				if (info == null || info == TrackInfo.empty()) {
					// Set the title to the plain item title, and note that we have no Shoutcast information
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				} else {
					// Set the title to the item title plus the Shoutcast "track" and note that we have Shoutcast information
					String lineSep = System.getProperty("line.separator");
					String trackTitle = info.getSongTitle();
					// An empty song title leaves the item title unchanged, so no trailing blank
					// lines are added.
					if (trackTitle.length() > 0) {
						trackInfoTitle = item.title + lineSep + lineSep + trackTitle;
					} else {
						trackInfoTitle = item.title;
					}
					// Five lines: online or offline from a non-zero streamStatus, then current and
					// unique listeners, peak listeners, maximum listeners and bitrate.
					trackInfoShoutcast =
						(info.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
							+ lineSep
							+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep
							+ getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep
							+ getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep
							+ getString(R.string.metadata_bitrate, info.bitrate);
				}
				// Blank strings make onPrepareDialog hide the artist, album and year rows for
				// these lookups.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				
				showingTrackInfo = true;
				// showDialog leads to onPrepareDialog, which copies the fields set above into the
				// inflated views.
				showDialog(TRACK_INFO_DIALOG_ID);
				isNewBadHtml(item.uri);
			}
		});
	}
	
	/**
	 * Applies the mode to service and playlist and stores it under REPEAT_MODE. One Toast instance
	 * is reused, so repeated changes replace the message instead of queuing toasts.
	 */
	// Applies the shuffle mode to the activity's playlist and shows a non-empty message
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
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
	 * The mode is stored by enum name, so any reader must map it back with valueOf. commit writes
	 * synchronously on the calling thread. The options-menu paths pass a null message and so show
	 * no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;
		// The preferences file is opened by a fixed name rather than this activity's own
		// preferences, so the value is shared with anything else that opens the same file.
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev245803.app720197.SoundBoardActivity", 0);
		if (settings != null) {
			SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null) {
				settingsEditor.putString("REPEAT_MODE", mode.name());
				settingsEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}
	
	/**
	 * Callers tell the positive button from the rest through the which argument; the cancel
	 * listener covers dismissal without a button press.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.b(message).a(listener).b(listener).a(cancelListener);
		AlertDialog dialog = builder.b();
		dialog.show();
	}
	
	/**
	 * True for any non-null URI that differs from lastBadHtml; while lastBadHtml is null, every
	 * non-null URI counts as new. onPrepareDialog uses this to choose between a stream status
	 * fetch and an empty result.
	 */
	private boolean isNewBadHtml(String loadingUrl) {
		return loadingUrl != null && !loadingUrl.equals(lastBadHtml);
	}
	
	/**
	 * Opens the system screen that grants write-settings access to this package. The result
	 * arrives in onActivityResult under ANDROID_6_PERMISSION_REQUEST_CODE, which replays the
	 * stored action.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		pendingRequestCode = type;
		pendingItemIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				  case DialogInterface.BUTTON_POSITIVE:
				  	Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				  	settingsIntent.setData(Uri.parse("package:com.mivorio.dev245803.app720197"));
				  	startActivityForResult(settingsIntent, ANDROID_6_PERMISSION_REQUEST_CODE);
				  	break;
				  case DialogInterface.BUTTON_NEGATIVE:
				  default:
				  	pendingRequestCode = -1;
				  	pendingItemIndex = -1;
				  	break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}
	
	/**
	 * Receivers call this right after assigning the field, so playlist and newPlaylist are usually
	 * the same object. If the service holds a different instance with different content, it keeps
	 * its own list (early return). If the content matches, the current track is remapped into the
	 * new instance. For example, the service's index 3 no longer holds its current item X, and X
	 * sits at 5 in the new list, so index 5 is set.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.checkState();
				if (!serviceList.isSameInstance(playlist)) {
					if (!serviceList.isSameAs(newPlaylist)) return;
					// It's the same list, possibly a different instance. Fix the current track.
					int currentTrackIndex = serviceList.getCurrentIndex();
					// The service's index is trusted only if the item at that index is still the
					// one it reports as current; otherwise the search runs by item and then by
					// URI.
					if (currentTrackIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentTrackIndex), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							currentTrackIndex = newPlaylist.indexOfItem(serviceItem);
							if (currentTrackIndex == -1) currentTrackIndex = newPlaylist.indexOfUri(serviceItem.uri);
						} else {
							currentTrackIndex = -1;
						}
					}
					// An index of -1 or one out of range leaves the new list's own current index
					// in place.
					if (newPlaylist.isValidIndex(currentTrackIndex)) newPlaylist.setCurrentIndex(currentTrackIndex);
				}
				// Copies the service's live state so the rows draw the right play or pause
				// indicator.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}
	
	/**
	 * The text is stored before the view lookup, so it is saved even when the title view isn't in
	 * the layout yet.
	 */
	private void showStatusText(String text) {
		statusText = text;
		if (titleView == null) titleView = findViewById(R.id.track_title);
		if (titleView != null) titleView.setText(text);
	}
	
	/**
	 * Moves the playlist cursor, hands the list to the service and starts a play intent for that
	 * index. If the cache holds a saved position of 0 or more for the URI, it is passed as SEEK_TO
	 * so playback resumes there. Without an adapter item or a service, only the cursor moves.
	 */
	private void playTrack(int pos) {
		if (playlist != null) playlist.setCurrentIndex(pos);
		EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) item = (AudioItem)adapter.getItem(pos);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", pos);
			if (cacheService != null) {
				int seekTime = cacheService.getInt(item.uri);
				if (seekTime >= 0) playIntent.putExtra("com.mivorio.dev245803.app720197.extra.SEEK_TO", seekTime);
			}
			startService(playIntent);
			// Dropping the cached view forces the next showStatusText to look it up again.
			titleView = null;
			// Starting the service alone does not give this activity a reference to it, so a bind
			// follows unless a connection already exists.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, playlistConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}
	
	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
	 * telephony for the ringtone type. Each failure shows its own toast. Otherwise the item, its
	 * folder and the type go to SetRingtoneService, whose result arrives as a broadcast.
	 */
	private void saveRingtone(int position, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) item = playlist.getItem(position);
				if (item != null) {
					if (!item.trackType.isLiveStream()) {
						TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						// Devices without telephony can't take a ringtone
						boolean noTelephony = tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
						if (noTelephony && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev245803.app720197.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev245803.app720197.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev245803.app720197.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Only the three RingtoneManager types are accepted; any other value throws.
	 */
	private String getRingtoneTypeName(int type) {
		String name;
		switch (type) {
		  case RingtoneManager.TYPE_RINGTONE:
		  	name = getString(R.string.ringtone);
		  	break;
		  case RingtoneManager.TYPE_NOTIFICATION:
		  	name = getString(R.string.notification_sound);
		  	break;
		  case RingtoneManager.TYPE_ALARM:
		  	name = getString(R.string.alarm_sound);
		  	break;
		  default:
		  	throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}
	
	/**
	 * Runs on a background thread and reads the activity's playlist and services directly. It
	 * returns whether any cache entry changed, so onPostExecute redraws the list only when needed.
	 * With no audio service bound, it only clears downloaded flags whose files are gone.
	 */
	final class CacheSyncTask extends AsyncTask {
		public CacheSyncTask() {}
		
		@Override
		protected final Object doInBackground(Object[] p) {
			boolean anyCacheChanges = false;
			// We only do this work if we have a playlist and are bound to the cache service.
			boolean canDoCacheWork = playlist != null && cacheService != null;
			if (canDoCacheWork) {
				// When storage isn't readable, the file check is skipped, cachedFileExists stays
				// false and every downloaded flag met in the loop is cleared.
				boolean cleanupCache = StorageUtils.isStorageReadable();
				boolean doAutoDownload = StorageUtils.isStorageWritable();
				if (audioService != null) {
					// We only care about the current item if the current track is from this playlist.
					boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// When the service plays another playlist, no item of this list should match,
					// so AudioItem.empty() stands in for the current item.
					AudioItem currentPlaylistItem = isThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize = playlist.size();
					// Loop through the items in the playlist
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentItem = item.isSameAs(currentPlaylistItem);
							if (cacheService.contains(url)) {
								CacheItem cacheItem = cacheService.getItem(url);
								// Check if the file is actually present if it's marked as cached.
								boolean cachedFileExists;
								// The string the cache stores for a URL is treated as the file
								// path of the download.
								if (cacheItem.downloaded && cleanupCache && cacheService != null && url != null && url.length() > 0 && (new File(cacheService.getString(url))).exists()) {
									cachedFileExists = true;
								} else {
									cachedFileExists = false;
								}
								// Remove the cached status if it's not really cached.
								if (cacheItem.downloaded && !cachedFileExists) {
									cacheService.putBoolean(url, false);
									anyCacheChanges = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading only when storage is writable,
								// with the same call as the plain Download menu entry; live
								// streams and local items are skipped.
								if (doAutoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.trackType.isLiveStream()) cacheService.download(item.uri, false, false);
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isThisPlaylist || !isCurrentItem)) {
									// Marked as playing or streaming, but this is not the current item.
									cacheService.putItem(url, CacheItem.CacheState.STOPPED);
									anyCacheChanges = true;
								}
							}
							// The current item's state is rewritten from the player on each run:
							// STREAMING or PLAYING while playing, PAUSED while paused, and left
							// alone when stopped.
							if (isThisPlaylist && isCurrentItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.putItem(url, CacheItem.CacheState.STREAMING);
										anyCacheChanges = true;
									} else {
										cacheService.putItem(url, CacheItem.CacheState.PLAYING);
										anyCacheChanges = true;
									}
								} else if (audioService.isPaused()) {
									cacheService.putItem(url, CacheItem.CacheState.PAUSED);
									anyCacheChanges = true;
								}
							}
						}
					}
				} else {
					// Audio service isn't bound, only clean up the cached flags.
					int playlistSize = playlist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (cacheService.contains(url)) {
								CacheItem cacheItem = cacheService.getItem(url);
								// Check if the file is actually present if it's marked as cached.
								boolean cachedFileExists;
								if (cacheItem.downloaded && cleanupCache && cacheService != null && url != null && url.length() > 0 && (new File(cacheService.getString(url))).exists()) {
									cachedFileExists = true;
								} else {
									cachedFileExists = false;
								}
								// Remove the cached status if it's not really cached.
								if (cacheItem.downloaded && !cachedFileExists) {
									cacheService.putBoolean(url, false);
									anyCacheChanges = true;
								}
							}
						}
					}
				}
			}
			// Boxed so onPostExecute can cast the generic result back to Boolean.
			return new Boolean(anyCacheChanges);
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			// A cancelled task never touches the adapter, and onCancelled does nothing, so its
			// result is dropped.
			if (!isCancelled()) {
				if (((Boolean)result).booleanValue() && recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected final void onCancelled() {}
	}
	
	/**
	 * Returns "podcast_event".
	 */
	private static String getEventName() {
		return "Podcast".toLowerCase() + "_event";
	}
	
	/**
	 * Gives the manager a fresh playlist shell with this list's id, manual order, the current
	 * shuffle mode and repeat off. It then asks the manager to fill it from the four resource
	 * arrays and save the result. PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops the spinner
	 * started here.
	 */
	private void expandPlaylist() {
		// Use the Manager class to try to expand the playlist.
		Intent managerIntent = new Intent("com.mivorio.dev245803.app720197.Podcast30038.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast30038_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Podcast30038/podcast_playlist_720197_245803_30038";
		builder.orderMode = Playlist.OrderMode.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "com.mivorio.dev245803.app720197.Podcast30038_Episode";
		// The shell is stored in the manager's static slot before the service starts, since the
		// expand request carries no playlist of its own.
		Podcast30038_PlaylistManager.setCurrentPlaylist(builder.build());
		managerIntent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast30038_track_files);
		managerIntent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast30038_track_titles);
		managerIntent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast30038_track_descriptions);
		managerIntent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast30038_track_types);
		managerIntent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.FILENAME", "Podcast30038_playlist.json");
		managerIntent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(managerIntent);
		
		startRefreshAnimation();
	}
	
	/**
	 * The adapter is created once; later calls swap in the current playlist and cache store. The
	 * list scrolls back to the row saved under listIndex. If an auto-play was requested, track 0
	 * starts only when the player is stopped, or paused on another playlist.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new EpisodeListAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast30038));
			} else {
				EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (cacheService != null) adapter.setCacheStore(cacheService);
				}
			}
			// Get the last selected top row
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				// Defaults to row 0 when nothing has been saved yet.
				int xx = settings.getInt("listIndex", 0);
				if (layoutManager != null) layoutManager.scrollToPosition(xx);
			}
			if (refreshPending && playlist != null && audioService != null) {
				boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) playTrack(0);
				refreshPending = false;
			}
		}
	}
	
	/**
	 * Priority is the playlist's mode, then the service's, then SEQUENTIAL. For example, the
	 * static build in onCreate runs before any binding with playlist still null, so it gets
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) mode = playlist.shuffleMode;
			else if (audioService != null) mode = audioService.getShuffleMode();
			else mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}
	
	/**
	 * Stores the first fully visible row, with 0 when none is fully visible, plus the playback
	 * state name and current index. Nothing is written until the layout manager exists.
	 */
	private void savePlaybackState() {
		// Note the scroll position
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION) pos = 0;
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor settingsEditor = settings.edit();
				if (settingsEditor != null) {
					settingsEditor.putInt("listIndex", pos);
					if (playlist != null) {
						settingsEditor.putString("playerState", playlist.playbackState.name());
						settingsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					settingsEditor.commit();
				}
			}
		}
	}
	
	/**
	 * Compares list content, not playback, so it is also true when the service is paused or
	 * stopped on an equal list.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * Before API 23 there is no runtime write-settings grant to check, so it always returns true
	 * there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this)) return true;
		return false;
	}
	
	/**
	 * Expanding the refresh item's action view shows the progress; the flag is cleared because the
	 * request has been served.
	 */
	private void startRefreshAnimation() {
		// If the menu item is already present, animate it - otherwise mark it for animation later
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}
	
	/**
	 * The list goes into the manager's static slot before the SAVE request starts, because the
	 * intent carries only the filename.
	 */
	private void savePlaylist() {
		// Save the track list to storage via the Manager
		Intent managerIntent = new Intent("com.mivorio.dev245803.app720197.Podcast30038.PlaylistManager.action.SAVE", null, this, Podcast30038_PlaylistManager.class);
		managerIntent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.FILENAME", "Podcast30038_playlist.json");
		Podcast30038_PlaylistManager.setCurrentPlaylist(playlist);
		startService(managerIntent);
	}
	
	/**
	 * Binds without calling startService; BIND_AUTO_CREATE creates the service if needed and the
	 * extra sets its player type. The two flags make repeated calls harmless until onStop resets
	 * them.
	 */
	private void startAudioService() {
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent playIntent = new Intent("com.mivorio.dev245803.app720197.audio.action.START", null, this, AudioService.class);
			// Add an extra that sets the player type in the service if it's started
			playIntent.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);
			bindService(playIntent, playlistConnection, Context.BIND_AUTO_CREATE);
		}
	}
	
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int FETCHING_TRACK_INFO_DIALOG_ID = 3;
	/**
	 * Kept apart from the ringtone codes 1 to 3, so onActivityResult can tell the write-settings
	 * screen's return from other results.
	 */
	protected static final int ANDROID_6_PERMISSION_REQUEST_CODE = 50;
	
	/**
	 * When the service already has a non-empty list with the same content, this activity adopts
	 * the service's instance so both share one cursor and state. A non-empty but different list is
	 * left alone, and an empty service receives ours. Each connect then starts a cache sync,
	 * serves any pending auto-play and rebuilds the menu, since goto_current_track depends on the
	 * service.
	 */
	private ServiceConnection playlistConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			// Check if the service has a playlist.  If so, make sure it's the one we want -- if not, use ours instead.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);
						EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				// Sync the cache states with the playlist
				cacheTask = new CacheSyncTask();
				if (cacheTask != null) cacheTask.execute();
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			// Runs even without a playlist, so the menu reflects the newly bound service.
			supportInvalidateOptionsMenu();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};
	
	/**
	 * Loads this screen's cache file into the service, gives the adapter the store and starts a
	 * sync. A LOADED broadcast naming the same file starts another sync once loading finishes.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			cacheService.loadCache("Podcast30038_cache.dat");
			// Marks the service active again when it is already playing this list.
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
				audioService.setActive(true);
			}
			EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setCacheStore(cacheService);
			cacheTask = new CacheSyncTask();
			if (cacheTask != null) cacheTask.execute();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheSource = null;
			EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
			// Detaching the store from the adapter stops the rows from reading cache state from a
			// lost service.
			if (adapter != null) adapter.setCacheStore((CacheStore)null);
		}
	};
	
	@Override
	public final void onItemClick(int pos) {
		if (pos >= 0) {
			Intent itemIntent = new Intent(this, Podcast30038_Episode.class);
			itemIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			itemIntent.putExtra("TRACK_INDEX", pos);
			Podcast30038_PlaylistManager.setCurrentPlaylist(playlist);
			// Display the next interstitial ad unit
			AdLoader.runAfterAd(this, new IntentLauncher(this, itemIntent));
		}
	}
	
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
		if (playlist != null && playlist.isValidIndex(pos)) {
			AudioItem item = playlist.getItem(pos);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (cacheService != null) {
				if (item != null && item.isRemote() && !item.isLiveStream() && !cacheService.isDownloaded(item.uri)) {
					if (downloadOptionsEnabled) {
						String url = item.uri;
						CacheItem.CacheState state;
						// The state is read inside the condition; queued, downloading, downloaded
						// or playing items get no download entries.
						if (cacheService != null && (state = cacheService.getType(url)) != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
							&& state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING) {
							// Download-and-play is also withheld while the item is being streamed.
							if (cacheService.getType(item.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(11, pos, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, pos, 0, R.string.audio_context_menu_download);
						}
					}
					if (cacheService != null && cacheService.getType(item.uri) == CacheItem.CacheState.DOWNLOADING) {
						menu.add(13, pos, 0, R.string.audio_context_menu_cancel_download);
					}
					if (cacheService != null) {
						String url = item.uri;
						CacheItem.CacheState state = cacheService.getType(url);
						if (state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING
							&& state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING) {
							menu.add(14, pos, 0, R.string.audio_context_menu_stream);
						}
					}
					// True when this row is the service's current track on an equal list, whether
					// or not audio is actually playing.
					boolean isPlaying = (audioService != null && playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(pos);
					if (isPlaying && audioService.isPlaying()) {
						menu.add(16, pos, 0, R.string.audio_context_menu_pause);
					}
					if (isPlaying && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, pos, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, pos, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						// Can rewind/restart
						if (cacheService.getInt(item.uri) > 0) menu.add(18, pos, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					// This branch covers local, live or already downloaded items and reads the
					// play state from the playlist rather than from the service.
					boolean isPlaying = (audioService != null && playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(pos);
					AudioService.PlaybackState state = playlist.playbackState;
					// Play is offered unless this exact row is already playing.
					if (!isPlaying || state != AudioService.PlaybackState.Playing) {
						menu.add(15, pos, 0, R.string.audio_context_menu_play);
					}
					if (isPlaying) {
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
							menu.add(16, pos, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(17, pos, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) menu.add(18, pos, 0, R.string.audio_context_menu_rewind);
					} else {
						// Can rewind/restart
						if (cacheService.getInt(item.uri) > 0) menu.add(18, pos, 0, R.string.audio_context_menu_rewind);
					}
					// Delete appears only for items whose download is complete.
					if (item != null && cacheService.isDownloaded(item.uri)) menu.add(19, pos, 0, R.string.audio_context_menu_delete);
				}
			}
			// These entries are added to every valid row, each behind its capability flag.
			if (canShare) menu.add(4, pos, 0, R.string.audio_context_menu_share);
			// The sound and info entries open the flows that onContextItemSelected handles.
			if (canSetRingtone) {
				menu.add(1, pos, 0, R.string.audio_context_menu_set_ringtone);
			}
			if (canSetNotification) {
				menu.add(2, pos, 0, R.string.audio_context_menu_set_notification);
			}
			if (canSetAlarm) {
				menu.add(3, pos, 0, R.string.audio_context_menu_set_alarm);
			}
			menu.add(6, pos, 0, R.string.audio_context_menu_info);
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					// Add an extra that sets the player type in the service if it's started
					playIntent.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				if (isPlaylistPlaying()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						// Many things could have changed, so just update the list
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						// The cursor move can change which row is highlighted, so all rows are
						// redrawn.
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceType.MANUAL);
						// Many things could have changed, so just update the list
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// A missing playlist or mode counts as OFF, so the first tap then selects
				// ONE_TRACK.
				Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
		int position = item.getItemId();
		if (position == -1) return super.onContextItemSelected(item);
		
		switch (item.getGroupId()) {
		  case 1:
		  	// Set ringtone
		  	if (canSetRingtone) {
		  		// Setting a sound needs two grants: write-settings access here, then storage
		  		// access inside startRingtoneAction.
		  		if (canWriteSettings()) {
		  			startRingtoneAction(1, position);
		  		} else {
		  			requestWriteSettingsPermission(1, position);
		  		}
		  	}
		  	break;
		  case 2:
		  	// Set notification sound
		  	if (canSetNotification) {
		  		if (canWriteSettings()) {
		  			startRingtoneAction(2, position);
		  		} else {
		  			requestWriteSettingsPermission(2, position);
		  		}
		  	}
		  	break;
		  case 3:
		  	// Set alarm sound
		  	if (canSetAlarm) {
		  		if (canWriteSettings()) {
		  			startRingtoneAction(3, position);
		  		} else {
		  			requestWriteSettingsPermission(3, position);
		  		}
		  	}
		  	break;
		  case 4:
		  	if (canShare) {
		  		Intent shareIntent = null;
		  		if (playlist != null) {
		  			AudioItem item2 = playlist.getItem(position);
		  			if (item2 != null) {
		  				// describeItem always wraps its text in the listening_to string.
		  				String text = describeItem(item2);
		  				// Provide a summary if we don't have one yet
		  				if (text.length() == 0) {
		  					text = getString(R.string.listening_to, ActivityIds.getActivityTitle(this, defaultLabelId));
		  				}
		  				shareIntent = new Intent(Intent.ACTION_SEND);
		  				shareIntent.setType("text/plain");
		  				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		  			} else {
		  				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		  			}
		  		} else {
		  			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		  		}
		  		if (shareIntent != null) startActivity(shareIntent);
		  	}
		  	break;
		  case 6:
		  	// Track info
		  	if (playlist != null) {
		  		AudioItem item2 = playlist.getItem(position);
		  		if (item2 != null) {
		  			item2.trackType.isLiveStream();
		  			// pendingItem must be set before showDialog, because onPrepareDialog reads it
		  			// to start the lookup.
		  			pendingItem = item2;
		  			showDialog(FETCHING_TRACK_INFO_DIALOG_ID);
		  		}
		  	}
		  	break;
		  case 11:
		  	// Download and play
		  	if (playlist != null) {
		  		AudioItem item2 = playlist.getItem(position);
		  		if (item2 != null && item2.isRemote() && !item2.trackType.isLiveStream()) {
		  			if (cacheService != null) {
		  				// With the cache bound, the download is requested directly; otherwise an
		  				// intent starts the cache service with AUTOPLAY set. The DOWNLOADED
		  				// broadcast then starts playback through the cache receiver.
		  				cacheService.download(item2.uri, false, true);
		  			} else {
		  				Intent serviceIntent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		  				serviceIntent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", item2.uri);
		  				serviceIntent.putExtra("com.mivorio.dev245803.app720197.extra.AUTOPLAY", true);
		  				startService(serviceIntent);
		  			}
		  			getEventName();
		  			getActivityTitleForAnalytics();
		  		}
		  	}
		  	break;
		  case 12:
		  	// Download
		  	if (playlist != null) {
		  		AudioItem item2 = playlist.getItem(position);
		  		if (item2 != null && item2.isRemote() && !item2.trackType.isLiveStream()) {
		  			if (cacheService != null) {
		  				cacheService.download(item2.uri, false, false);
		  			} else {
		  				Intent serviceIntent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		  				serviceIntent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", item2.uri);
		  				serviceIntent.putExtra("com.mivorio.dev245803.app720197.extra.AUTOPLAY", false);
		  				startService(serviceIntent);
		  			}
		  		}
		  	}
		  	break;
		  case 13:
		  	// Cancel download
		  	if (playlist != null && cacheService != null) {
		  		AudioItem item2 = playlist.getItem(position);
		  		if (item2 != null) {
		  			cacheService.cancelDownload(item2.uri);
		  		}
		  	}
		  	break;
		  case 14:
		  	// Stream
		  	playTrack(position);
		  	getEventName();
		  	getActivityTitleForAnalytics();
		  	break;
		  case 15:
		  	// Play
		  	playTrack(position);
		  	getEventName();
		  	getActivityTitleForAnalytics();
		  	break;
		  case 16:
		  	// Pause
		  	if (audioService != null && playlist != null) {
		  		if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
		  			audioService.playerType = 2;
		  			audioService.setActive(true);
		  			Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		  			startService(pauseIntent);
		  		}
		  	}
		  	break;
		  case 17:
		  	// Stop
		  	if (audioService != null && playlist != null) {
		  		if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
		  			audioService.playerType = 2;
		  			audioService.setActive(true);
		  			Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		  			startService(stopIntent);
		  		}
		  	}
		  	break;
		  case 18:
		  	// Rewind: the service handles it if it's the current track
		  	if (audioService != null && playlist != null) {
		  		boolean needUpdate;
		  		// For the service's current track, the player seeks to 0 and the saved position is
		  		// reset too. For any other track, only the saved position is reset, so the next
		  		// playTrack passes SEEK_TO 0.
		  		if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
		  			audioService.playerType = 2;
		  			audioService.setActive(true);
		  			audioService.seekTo(0);
		  			// Record the position in the cache for the indicator
		  			if (cacheService != null) cacheService.putInt(playlist.getUri(position), 0);
		  			needUpdate = true;
		  		} else if (cacheService != null) {
		  			cacheService.putInt(playlist.getUri(position), 0);
		  			needUpdate = true;
		  		} else {
		  			needUpdate = false;
		  		}
		  		if (needUpdate) {
		  			RecyclerView.Adapter adapter = recyclerView.getAdapter();
		  			if (adapter != null) adapter.notifyDataSetChanged();
		  		}
		  	}
		  	break;
		  case 19:
		  	// Delete the downloaded file
		  	if (playlist != null) {
		  		AudioItem item2 = playlist.getItem(position);
		  		if (item2 != null) {
		  			if (cacheService != null) {
		  				cacheService.deleteItem(item2.uri);
		  			} else {
		  				Intent serviceIntent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		  				serviceIntent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", item2.uri);
		  				startService(serviceIntent);
		  			}
		  		}
		  	}
		  	break;
		  // Pass the rest up
		  default:
		  	return super.onContextItemSelected(item);
		}
		
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ANDROID_6_PERMISSION_REQUEST_CODE) {
			// If we were prompting the user for the settings permission, we may be able to perform the
			// action we originally wanted now.
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					startRingtoneAction(pendingRequestCode, pendingItemIndex);
				}
			} else {
				// User didn't grant the needed permission, so we clear the pending action
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast30038_activity_title);
		
		recyclerView = findViewById(R.id.recycler);
		// Row size doesn't depend on adapter content here, which lets the RecyclerView skip
		// relayout of itself on changes.
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// Get the app details
		if (defaultLabelId == -1) defaultLabelId = ActivityIds.getActivityId(this);
		
		boolean gettingInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// Either a lookup in flight or a dialog that was showing counts as getting info.
			gettingInfo = pendingItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Routed through showStatusText so the title view shows the saved text at once.
			if (statusText != null) showStatusText(statusText);
			// Note whether we need to be spinning the progress wheel
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			// Note whether action bar contains a refresh action bar menu item
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// An auto-play request never survives recreation.
		refreshPending = false;
		
		if (!Podcast30038_PlaylistManager.isLoadingOrExpanding(this)) {
			// Check if this playlist is expandable
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30038_track_types, R.array.Podcast30038_track_files);
			
			if (playlistExpandable) {
				needRefreshAction = true;
				// A max age of 0 instead of 24 hours is passed when the info dialog was showing or
				// a lookup was in flight.
				loadPlaylist(!showingTrackInfo && !gettingInfo ? 86400000L : 0L);
			} else {
				// Static playlist
				// Build the playlist synchronously and then use it to set the recycler adapter
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Podcast30038/podcast_playlist_720197_245803_30038";
				Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Podcast30038_track_files, R.array.Podcast30038_track_titles, R.array.Podcast30038_track_descriptions, R.array.Podcast30038_track_types);
				trackBuilder.orderMode = Playlist.OrderMode.MANUAL;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.detailActivityClassName = "com.mivorio.dev245803.app720197.Podcast30038_Episode";
				// Building before refreshList lets the adapter receive the finished list.
				playlist = trackBuilder.build();
				refreshList();
			}
		} else {
			// After recreation the saved flags are kept; only a fresh start recomputes whether the
			// list can expand.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30038_track_types, R.array.Podcast30038_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Resumes the spinner for an expand that is still running.
			if (Podcast30038_PlaylistManager.isExpanding(this)) startRefreshAnimation();
		}
		
		// Always set the stream for the volume controls to use
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Display the starting banner ad unit
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);
		
		// Captures the rotation the screen was created in.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		  case FETCHING_TRACK_INFO_DIALOG_ID:
		  	ProgressDialog fetchDialog = new ProgressDialog(this);
		  	dialog = fetchDialog;
		  	fetchDialog.setMessage(getString(R.string.getting_track_info));
		  	fetchDialog.setIndeterminate(true);
		  	fetchDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		  		@Override
		  		public final void onCancel(DialogInterface dlog) {
			  		// Cancel acts only while a task is held; cancelling before a task starts
			  		// leaves pendingItem as it is.
			  		if (infoTask != null) {
			  			infoTask.cancel(true);
			  			infoTask = null;
			  			pendingItem = null;
			  			// removeDialog, unlike dismiss, drops the cached instance, so the next
			  			// showDialog builds and prepares a new one.
			  			removeDialog(FETCHING_TRACK_INFO_DIALOG_ID);
			  		}
			  	}
		  	});
		  	break;
		  case TRACK_INFO_DIALOG_ID:
		  	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
		  	dialog = (new AlertDialog.Builder(this)).a().a(trackInfoView)
		  		.a(new DialogInterface.OnClickListener() {
		  			@Override
		  			public final void onClick(DialogInterface dlog, int which) {
		  				// Either closing path clears the flag, so a recreated activity doesn't
		  				// reopen the dialog.
		  				showingTrackInfo = false;
		  			}
		  		}).a(new DialogInterface.OnCancelListener() {
		  			@Override
		  			public final void onCancel(DialogInterface dlog) {
		  				showingTrackInfo = false;
		  			}
		  		}).b();
		  	break;
		  default:
		  	dialog = super.onCreateDialog(id);
		  	break;
		}
		return dialog;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareMenuVisible) {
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
			if (startProgressWhenReady) startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
		  case R.id.preferences:
		  	startActivity(new Intent(this, PodcastPreferences.class));
		  	handled = true;
		  	break;
		  case R.id.share:
			String text = "";
			if (audioService != null && audioService.hasCurrentTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null) {
					if (text.length() > 0) text += " ";
					text += item2.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = describeItem(playlist.getCurrentItem());
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to, ActivityIds.getActivityTitle(this, defaultLabelId));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		    startActivity(shareIntent);
			handled = true;
		  	break;
		  case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		  	handled = true;
			break;
		  case R.id.refresh:
		  	// Update the playlist in the background
		  	savePlaybackState();
		  	expandPlaylist();
		  	getEventName();
		  	getActivityTitleForAnalytics();
		  	handled = true;
		  	break;
		  case R.id.shuffle_mode_on: {
		  	Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
		  	// A null message makes the mode change silent.
		  	setShuffleMode(mode, null);
		  	handled = true;
		  	break;
		  }
		  case R.id.shuffle_mode_off: {
		  	Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		  	setShuffleMode(mode, null);
		  	handled = true;
		  	break;
		  }
		  case R.id.repeat_mode_off:
		  	// Repeat changes need a playlist; without one the event falls through to the base
		  	// class.
		  	if (playlist != null) {
		  		setRepeatMode(Playlist.RepeatMode.OFF, null);
		  		handled = true;
		  	}
		  	break;
		  case R.id.repeat_mode_single:
		  	if (playlist != null) {
		  		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
		  		handled = true;
		  	}
		  	break;
		  case R.id.repeat_mode_all:
		  	if (playlist != null) {
		  		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
		  		handled = true;
		  	}
		  	break;
		  case R.id.goto_current_track:
		  	// Display the current track
		  	if (playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				int currentTrackPosition = playlist.getCurrentIndex();
				if (isCurrentPlaylist && currentTrackPosition != -1)	{
					Intent itemIntent = new Intent(this, Podcast30038_Episode.class);
					itemIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					itemIntent.putExtra("TRACK_INDEX", currentTrackPosition);
					Podcast30038_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(itemIntent);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
		  	handled = true;
			break;
		  default:
		  	break;
		}
		
		// Unhandled items, and repeat items with no playlist, go to the base class.
		return handled || super.onOptionsItemSelected(item);
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
	}
	
	@Override
	protected void onPause() {
		// Saving on each pause keeps the scroll row and state current before the activity can be
		// killed.
		super.onPause();
		// Store the list index upon pausing:
		savePlaybackState();
		retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG_ID) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView view;
				// Title always occupies its own row
				view = trackInfoView.findViewById(R.id.title_text);
				if (view != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) view.setText(trackInfoTitle);
					else view.setText(getString(R.string.track_has_no_title));
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View firstRowLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (firstRowLine != null) firstRowLine.setVisibility(View.VISIBLE);
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (firstRowLine != null) firstRowLine.setVisibility(View.GONE);
					if (artistView != null) artistView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				firstRowLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (firstRowLine != null) firstRowLine.setVisibility(View.VISIBLE);
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (firstRowLine != null) firstRowLine.setVisibility(View.GONE);
					if (albumView != null) albumView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				firstRowLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (firstRowLine != null) firstRowLine.setVisibility(View.VISIBLE);
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (firstRowLine != null) firstRowLine.setVisibility(View.GONE);
					if (yearView != null) yearView.setVisibility(View.GONE);
				}
				// Only shown if Shoutcast info is available
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				firstRowLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (firstRowLine != null) firstRowLine.setVisibility(View.VISIBLE);
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (firstRowLine != null) firstRowLine.setVisibility(View.GONE);
					if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				firstRowLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (firstRowLine != null) firstRowLine.setVisibility(View.VISIBLE);
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						// Scroll to the saved position when we're done
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (firstRowLine != null) firstRowLine.setVisibility(View.GONE);
					if (descriptionView != null) descriptionView.setVisibility(View.GONE);
				}
			}
		} else if (id == FETCHING_TRACK_INFO_DIALOG_ID) {
			final AudioItem item = pendingItem;
			if (item != null) {
				if (!item.trackType.isLiveStream()) {
					pendingItem = item;
					TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public final void onTrackInfo(TrackInfo info) {
							// A null result clears the pending item and dismisses the progress
							// dialog on the main thread instead of opening the info dialog.
							if (info != null) {
								showTrackInfo(item, info);
							} else {
								pendingItem = null;
								// On main thread
								if (handler != null) handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(FETCHING_TRACK_INFO_DIALOG_ID);
										// Only show an error if we're not showing another track's info
										if (!showingTrackInfo) Toast.makeText(Podcast30038.this, R.string.no_track_information, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					};
					// Bundled files are read through an asset file descriptor on a background
					// task; other non-live items are fetched by URL.
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						infoTask = task;
						try {
							// This is a local file in the assets folder, so add the playlist folder to its path
							String trackUrl = item.uri;
							String folder = playlist.folder;
							// The playlist folder is prefixed when set: folder "pod" and URI
							// "e1.mp3" give "pod/e1.mp3", and a null or empty folder leaves
							// "e1.mp3".
							String fullTrackUrl = folder != null && !"".equals(folder) ? folder + "/" + trackUrl : trackUrl;
							task.execute(getAssets().openFd(fullTrackUrl));
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							// On main thread
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(FETCHING_TRACK_INFO_DIALOG_ID);
										showStatusText(getString(R.string.error_could_not_get_track_info, item.uri));
									}
								});
							}
						}
					} else {
						// In the URL case, start fetching right away
						TrackInfoUrlTask task = new TrackInfoUrlTask(callback);
						infoTask = task;
						task.execute(item.uri);
					}
				} else {
					// A live stream whose URI matches lastBadHtml skips the network fetch and goes
					// straight to an empty result.
					if (isNewBadHtml(item.uri)) {
						pendingItem = item;
						// It's a Shoutcast stream, fetch its status page for the track info
						TrackInfoCallback callback = new TrackInfoCallback() {
							@Override
							public final void onTrackInfo(TrackInfo info) {
								if (info != null) {
									showTrackInfo(item, info);
								} else {
									pendingItem = null;
									if (handler != null) handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(FETCHING_TRACK_INFO_DIALOG_ID);
											// Only show an error if we're not showing another track's info
											if (!showingTrackInfo) Toast.makeText(Podcast30038.this, R.string.no_track_information, Toast.LENGTH_LONG).show();
									  }
									});
								}
							}
						};
						ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
						infoTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfo(item, TrackInfo.empty());
					}
				}
			} else {
				// A null pending item, for example after a lookup was cancelled, just closes the
				// progress dialog with a toast.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(FETCHING_TRACK_INFO_DIALOG_ID);
							Toast.makeText(Podcast30038.this, R.string.no_track_information, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.goto_current_track);
		if (menuItem != null) {
			if (playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				int currentTrackPosition = playlist.getCurrentIndex();
				menuItem.setVisible(isCurrentPlaylist && currentTrackPosition != -1);
			} else {
				menuItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// We got permission - set ringtone
					saveRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// We got permission - set notification sound
					saveRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// We got permission - set alarm sound
					saveRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Clear the pending action
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus status = Podcast30038_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) expandPlaylist();
			else if (status == PlaylistStatus.SAVED) loadPlaylist(86400000L);
		}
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
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Find the last-set play mode in preferences
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		startAudioService();
		
		// Connect to cache service
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			Intent cacheStartIntent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(cacheStartIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app720197.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, filter);
			}
		}
		
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app720197.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev245803.app720197.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev245803.app720197.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev245803.app720197.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev245803.app720197.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app720197.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev245803.app720197.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app720197.Podcast30038.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev245803.app720197.Podcast30038.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev245803.app720197.Podcast30038.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev245803.app720197.Podcast30038.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev245803.app720197.Podcast30038.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Save the playlist to storage via the Manager
		if (playlistExpandable && !Podcast30038_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
		if (cacheTask != null) {
			// The sync task is cancelled first so it stops reading the services about to be
			// unbound.
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbind from the audio service
		if (serviceBound) {
			unbindService(playlistConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
		// The adapter lets go of the cache store before the cache service is unbound, so rows stop
		// reading from it.
		if (adapter != null) adapter.setCacheStore((CacheStore)null);
		// Disconnect from cache service
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
		}
		
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Dropping cached views makes the next onStart lookups find the current layout's views.
		titleView = null;
		seekBar = null;
		
		// Collapses the spinner so a stale refresh state isn't left on the menu item.
		stopRefreshAnimation();
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchIndex) {
		// -1 is treated as no swatch and ignored.
		if (swatchColor != -1) toolbarSwatch = swatchColor;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Neither result needs any handling here
			if ("com.mivorio.dev245803.app720197.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev245803.app720197.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * Keeps the rows in step with the cache service. DOWNLOADED or ALREADY_IN_CACHE with AUTOPLAY
	 * set for a URI in this list starts playback of that track. DELETED shows a toast for this
	 * list's items, and LOADED for this screen's cache file starts a sync. Errors are shown as
	 * toasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Need to update the displayed items for the status change
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev245803.app720197.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String cacheUri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
				if (cacheUri != null && cacheUri.length() > 0) {
					int trackIndex = playlist != null ? playlist.indexOfUri(cacheUri) : -1;
					// Autoplay applies only when the URI is found in this list; otherwise the
					// track index would be -1.
					if (trackIndex != -1 && intent.getBooleanExtra("com.mivorio.dev245803.app720197.extra.AUTOPLAY", false)) {
						if (audioService != null) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
							audioService.setActive(true);
						}
						Intent playIntent = new Intent("com.mivorio.dev245803.app720197.audio.action.PLAY", null, Podcast30038.this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);
						startService(playIntent);
						// Binding again ensures audioService is set for later controls; it does
						// nothing when already bound or binding.
						startAudioService();
					}
				}
			} else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.DELETED".equals(action)) {
				String cacheUri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
				if (cacheUri != null && cacheUri.length() > 0) {
					if (playlist != null) {
						int trackIndex = playlist.indexOfUri(cacheUri);
						if (trackIndex != -1) Toast.makeText(Podcast30038.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FILENAME");
				// Other screens' cache files use the same broadcast, so the filename check keeps
				// this screen from syncing on their loads.
				if (filename != null && filename.equals("Podcast30038_cache.dat")) {
					// Our cache has loaded, sync it with the items in the list
					cacheTask = new CacheSyncTask();
					if (cacheTask != null) cacheTask.execute();
					RecyclerView.Adapter adapterRefreshCache = recyclerView.getAdapter();
					if (adapterRefreshCache != null) adapterRefreshCache.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					// Toast the error on top of the list
					Toast.makeText(Podcast30038.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * LOADED and EXPANDED follow the same steps: decide whether the service may take the new list,
	 * swap it in with repeat reset to OFF, sync the service and refresh the rows. LOADED also
	 * saves the list, while EXPANDED stops the spinner, since the manager already saved it.
	 * NOT_LOADED falls back to an expand.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app720197.Podcast30038.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Only hand the new playlist to the service if it has none or already uses this one
				boolean servicePlaylistUpdated = true;
				// && binds tighter than ||, so the test reads: no service, or a service holding a
				// list that differs from the old one. For example, a service playing another
				// podcast keeps its list.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					servicePlaylistUpdated = false;
				}
				// Reset repeat and shuffle mode
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before the list is replaced, so the previous list's shuffle mode carries
				// over to the new one.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast30038_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					savePlaylist();
					if (servicePlaylistUpdated) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev245803.app720197.Podcast30038.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev245803.app720197.Podcast30038.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Only hand the new playlist to the service if it has none or already uses this one
				boolean servicePlaylistUpdated = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					servicePlaylistUpdated = false;
				}
				// Reset repeat and shuffle mode
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast30038_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					if (servicePlaylistUpdated) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev245803.app720197.Podcast30038.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev245803.app720197.Podcast30038.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status name the enum doesn't
					// define.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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
	 * Every broadcast is ignored unless the service's list matches this one. STATE_CHANGED redraws
	 * the rows, POSITION_CHANGED moves the seek bar and time label, and ERROR shows its message in
	 * the title view.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlaylistPlaying()) {
				if ("com.mivorio.dev245803.app720197.broadcast.STATE_CHANGED".equals(action)) {
					intent.getStringExtra("com.mivorio.dev245803.app720197.extra.STATE");
					intent.getIntExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 0);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else if ("com.mivorio.dev245803.app720197.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// A missing position extra counts as 0.
						int pos = intent.getIntExtra("com.mivorio.dev245803.app720197.extra.SEEK_POSITION", 0);
						seekBar.setProgress(pos);
						if (currentTimeView == null) currentTimeView = findViewById(R.id.time_current);
						if (currentTimeView != null) {
							currentTimeView.setText(FormatUtils.formatMillis(pos));
						}
					}
				} else if ("com.mivorio.dev245803.app720197.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev245803.app720197.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev245803.app720197.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.ERROR_MESSAGE");
					if (message != null) {
						showStatusText(message);
					}
				}
			}
		}
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isToolbarEnabled() {
		// Returning true turns on the toolbar whose title onCreate sets.
		return true;
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		// The activity type reported for analytics is "Podcast".
		return "Podcast";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast30038_activity_title);
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
