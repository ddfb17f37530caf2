/*
 * Shows a podcast's episode list and drives playback through a bound AudioService, and downloads
 * and resume positions through a bound AudioCacheService. The playlist either comes from
 * Podcast30034_PlaylistManager, which loads a saved JSON file or expands the resource arrays and
 * answers by broadcast, or is built directly from the resource arrays. The activity shares that
 * playlist with the audio service, and applyCurrentPlaylist keeps the service's current track when
 * a new copy arrives. onStart binds both services and registers four receivers whose broadcasts
 * redraw the list or move the seek bar; onStop undoes all of it and saves an expandable playlist.
 * Row long-presses offer play, download, rewind, delete, share, info and set-as-sound entries, and
 * the info entry chains a progress dialog, a fetch task and a second dialog filled from the
 * trackInfo fields, all carried across recreation by saved instance state.
 */
package com.mivorio.dev245803.app720197;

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
import android.graphics.Color;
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
 * Plays three roles at once: View.OnClickListener for the transport and mode buttons handled in
 * onClick, plus the two EpisodeListAdapter listener types. updateAdapter passes this activity to
 * the adapter constructor, which is how row events reach it.
 */
public class Podcast30034 extends MivorioActivity implements
		View.OnClickListener,
		EpisodeListAdapter.TrackSelectListener,
		EpisodeListAdapter.ContextMenuBuilder {
	/**
	 * Keys in the activity's private preferences from getPreferences. savePlaybackState writes all
	 * three; updateAdapter reads KEY_LIST_INDEX back to scroll the list to the row that was first
	 * fully visible.
	 */
	private static final String KEY_LIST_INDEX = "listIndex";
	private static final String KEY_PLAYER_STATE = "playerState";
	private static final String KEY_CURRENT_TRACK = "currentTrack";

	/**
	 * Request codes for the storage permission. saveWithPermission passes its type argument
	 * straight through as the request code, so the sound types 1, 2 and 3 must stay equal to these
	 * values for onRequestPermissionsResult to route the answer.
	 */
	private static final int PERMISSIONS_REQUEST_WRITE_STORAGE_RINGTONE = 1;
	private static final int PERMISSIONS_REQUEST_WRITE_STORAGE_NOTIFICATION = 2;
	private static final int PERMISSIONS_REQUEST_WRITE_STORAGE_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult compares against the
	 * literal 50, so both must change together.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * -1 means not yet resolved; onCreate fills it from ActivityIds, and both share fallbacks use
	 * it to look up the activity title.
	 */
	int themeId = -1;

	/**
	 * Managed dialog ids. showTrackInfo calls showDialog(2) and removeDialog(3), and the info menu
	 * entry calls showDialog(3), all with literals, so renumbering these needs those calls changed
	 * too.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Context menu group ids. Every entry added in onCreateItemContextMenu uses the row position
	 * as its item id, so onContextItemSelected takes the action from the group id and the row from
	 * the item id.
	 */
	private static final int CONTEXT_GROUP_RINGTONE = 1;
	private static final int CONTEXT_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_GROUP_ALARM = 3;
	private static final int CONTEXT_GROUP_SHARE = 4;
	private static final int CONTEXT_GROUP_INFO = 6;
	private static final int CONTEXT_GROUP_DL_SYNC_MP3 = 11;
	private static final int CONTEXT_GROUP_DL_NOSYNC_MP3 = 12;
	private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_GROUP_STREAM = 14;
	private static final int CONTEXT_GROUP_PLAY = 15;
	private static final int CONTEXT_GROUP_PAUSE = 16;
	private static final int CONTEXT_GROUP_STOP = 17;
	private static final int CONTEXT_GROUP_REWIND = 18;
	private static final int CONTEXT_GROUP_DELETE = 19;

	// saved instance state keys
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_START_PROGRESS_WHEN_AVAILABLE = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_STATUS_TEXT = "StatusText";
	/**
	 * Holds the AudioItem whose info lookup was running, stored as a parcelable; its presence on
	 * restore makes onCreate treat a lookup as in progress.
	 */
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_LAST_BAD_HTML = "LastBad7Html";

	/**
	 * Static, so one checker serves every instance of this activity; isParentReachable is its only
	 * use here.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	/**
	 * Static switch for the download entries of the context menu; nothing in this class changes
	 * it.
	 */
	private static boolean downloadEnabled = true;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Last error text put into the track title view by setStatusText; it is saved with instance
	 * state and reapplied in onCreate.
	 */
	private java.lang.String statusText;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It follows playlistExpandable on
	 * a fresh start and comes from saved state after recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Item whose info is being fetched. Non-null from the info menu entry until showTrackInfo or a
	 * cancel clears it; onSaveInstanceState saves it so a recreated activity restarts the lookup.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running fetch for the info dialog. Cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNewBadHtml with a live stream's uri; when they are equal the info dialog skips
	 * the stream query and shows empty info. It is carried across recreation through the saved
	 * state.
	 */
	volatile String lastBadHtml;

	/**
	 * The list shown by the adapter. Several paths replace it: the audio service connection may
	 * switch it to the service's object, and PlaylistManagerReceiver switches it to the manager's
	 * object.
	 */
	private Playlist playlist;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Latest sync started by startCacheSync; onStop cancels it and clears the field.
	 */
	private Podcast30034.CacheSyncTask cacheSyncTask;

	private View trackInfoView;
	/**
	 * When set, the audio service connection or the next updateAdapter that finds a service plays
	 * track 0 and clears it. onCreate sets it false.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the framework retains a non-configuration instance, cleared in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Records a spinner request made before the options menu existed; onCreateOptionsMenu starts
	 * the spinner when it finds this set, and the flag survives recreation through the saved
	 * state.
	 */
	private boolean refreshSpinnerPending;
	/**
	 * True when the resource arrays describe a playlist that is loaded or expanded through
	 * Podcast30034_PlaylistManager instead of being built directly; it gates saving in onStop and
	 * reloading in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * Vertical scroll of the info dialog's description, kept so a recreated dialog reopens at the
	 * same spot.
	 */
	int trackInfoScrollY;
	/**
	 * True while the info dialog should show its content; set by showTrackInfo, cleared by the
	 * dialog's button and cancel listeners.
	 */
	boolean showingTrackInfo;
	private int lastRotation = -1;
	/**
	 * The trackInfo strings are the info dialog's content. showTrackInfo fills them,
	 * onPrepareDialog copies them into views and hides a section whose string is null or empty,
	 * and instance state carries them across recreation.
	 */
	String trackInfoDescription;
	String trackInfoShoutcast;
	String trackInfoYear;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoTitle;

	/**
	 * Refresh menu item, kept only while the menu shows it; null means spinner requests must be
	 * deferred through refreshSpinnerPending.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * These view fields are looked up lazily; onStop resets trackTitleView and seekBar to null,
	 * and playTrack resets trackTitleView, so the next use finds the view again.
	 */
	private TextView currentTimeView;
	private SeekBar seekBar;
	private TextView trackTitleView;
	/**
	 * Sound request waiting on a permission: the type (1 ringtone, 2 notification, 3 alarm) and
	 * the row position. -1 in either means none, and every outcome of the permission flows resets
	 * both.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionItem = -1;
	/**
	 * Replaced in onStart with PodcastPreferences.getDefaultPlayMode.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;
	/**
	 * Single toast reused by setShuffleMode and setRepeatMode, created on first use.
	 */
	private Toast toast = null;
	/**
	 * Toolbar colour from onToolbarSwatchReady; a white swatch leaves the previous value.
	 */
	private int toolbarColor;
	private int noValueA = 0xdfffffff;
	private int noValueB = 0xdfffffff;

	/**
	 * Set only once the cache service connection reports connected, and cleared on disconnect and
	 * in onStop; onStop unbinds the cache service only while it is set.
	 */
	private boolean audioCacheBinding;
	/**
	 * Set when onStart requests the cache-service bind and cleared in onStop; together with
	 * audioCacheBinding it stops onStart from binding twice while the first request is still
	 * pending.
	 */
	private boolean audioServiceBound;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * audioServiceBinding is set when a bind is requested, in startAudioService or playTrack, and
	 * audioServiceConnected when the callback arrives. startAudioService binds only when both are
	 * false; onStop clears both after unbinding.
	 */
	private boolean audioServiceConnected = false;
	private boolean audioServiceBinding = false;
	/**
	 * On connect the service is taken from the binder. If the service already holds a non-empty
	 * playlist that isSameAs this one, the activity switches to the service's object and gives it
	 * to the adapter; if the service holds none or an empty one, it receives this playlist. A
	 * different non-empty playlist on the service is left alone. Then a cache sync runs and a
	 * pending autoplay starts track 0.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName paramComponentName,
				IBinder paramIBinder) {
			Podcast30034.this.audioService = ((AudioService) ((ServiceBinder) paramIBinder).serviceReference
					.get());
			audioServiceConnected = true;
			if ((Podcast30034.this.playlist != null)
					&& (Podcast30034.this.audioService != null)) {
				Playlist localPlaylist = Podcast30034.this.audioService.getPlaylist();
				if ((localPlaylist != null) && (localPlaylist.size() != 0)) {
					if (Podcast30034.this.playlist.isSameAs(localPlaylist)) {
						Podcast30034.this.playlist = localPlaylist;
						// Player type 2 is the value this activity uses everywhere it sets the
						// type or the PLAYER_TYPE extra.
						audioService.playerType = 2;
						audioService.setActive(true);
						EpisodeListAdapter localEpisodeListAdapter = (EpisodeListAdapter) Podcast30034.this.recyclerView
								.getAdapter();
						if (localEpisodeListAdapter != null) {
							localEpisodeListAdapter
									.setPlaylist(localPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				startCacheSync();
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Rebuilds the menu so onPrepareOptionsMenu can show the go-to-current-track item now
			// that the service is known.
			supportInvalidateOptionsMenu();
		}

		// Only the connected flag is cleared; audioService keeps its last reference.
		public final void onServiceDisconnected(ComponentName paramComponentName) {
			Podcast30034.this.audioServiceConnected = false;
		}
	};

	private CacheStore cacheList;

	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName paramComponentName,
				IBinder paramIBinder) {
			// The cache service's play is passed the cache file name; the LOADED broadcast handler
			// in AudioCacheServiceReceiver reacts to that same name by syncing and redrawing.
			audioCacheService = ((AudioCacheService) ((ServiceBinder) paramIBinder).serviceReference
					.get());
			audioCacheBinding = true;
			Podcast30034.this.audioCacheService
					.play("Podcast30034_cache.dat");
			// Re-activates the audio service only when it is playing this activity's playlist.
			if ((audioService != null)
					&& (playlist != null)
					&& (playlist.isSameAs(audioService.getPlaylist())))
				audioService.setActive(true);
			EpisodeListAdapter localEpisodeListAdapter = (EpisodeListAdapter) recyclerView
					.getAdapter();
			if (localEpisodeListAdapter != null)
				localEpisodeListAdapter
						.setCacheStore(Podcast30034.this.audioCacheService);
			// A sync now can see the cache entries, so rows get their download and play states.
			startCacheSync();
		}

		// Clears the flag so onStop does not unbind again, and detaches the cache store from the
		// adapter so rows stop reading it.
		public final void onServiceDisconnected(ComponentName paramComponentName) {
			audioCacheBinding = false;
			cacheList = null;
			EpisodeListAdapter localEpisodeListAdapter = (EpisodeListAdapter) recyclerView
					.getAdapter();
			if (localEpisodeListAdapter != null)
				localEpisodeListAdapter
						.setCacheStore((CacheStore) null);
		}
	};

	/**
	 * Each run shows or hides the elapsed-time view and then flips timeBlinkVisible, so successive
	 * runs alternate; nothing changes while the view is null.
	 */
	private Blinker blinker = new Blinker(new Runnable() {

		public final void run() {
			if (currentTimeView != null) {
				if (timeBlinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});
	/**
	 * Feature switches for the context menu: each is checked both when its entry is added and
	 * again when the entry is chosen.
	 */
	private boolean ringtonePermitted = true;
	private boolean notificationPermitted = true;
	private boolean alarmPermitted = true;
	private boolean shareEnabled = true;
	/**
	 * Controls whether the options menu keeps the share item and pins it to the bar.
	 */
	private boolean shareMenuEnabled = false;
	private boolean timeBlinkVisible = false;
	private final Handler handler = new Handler();

	/**
	 * Copies the service's position into the seek bar and elapsed-time text, then reposts itself
	 * after 1000 ms while the service is still playing. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		public final void run() {
			if (audioService != null) {
				if (Podcast30034.this.seekBar != null) {
					int i = audioService.getPosition();
					if (i != -1) {
						Podcast30034.this.seekBar.setProgress(i);
						if (Podcast30034.this.currentTimeView == null)
							Podcast30034.this.currentTimeView = ((TextView) Podcast30034.this
									.findViewById(R.id.time_current));
						if (Podcast30034.this.currentTimeView != null) {
							String str = FormatUtils
									.formatMillis(i);
							Podcast30034.this.currentTimeView.setText(str);
						}
					} else {
						Podcast30034.this.seekBar.setProgress(i);
						if (Podcast30034.this.currentTimeView == null)
							Podcast30034.this.currentTimeView = ((TextView) Podcast30034.this
									.findViewById(R.id.time_current));
						if (Podcast30034.this.currentTimeView != null)
							Podcast30034.this.currentTimeView.setText("0:00");
					}
					// Not reposting here is what ends the loop once playback stops; a new post is
					// needed to restart it.
					if (audioService.isPlaying())
						Podcast30034.this.seekBar.postDelayed(
								Podcast30034.this.progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * BIND_AUTO_CREATE creates the service if it is not running. The bind intent carries the START
	 * action and PLAYER_TYPE 2.
	 */
	private void startAudioService() {
		if ((!audioServiceConnected) && (!audioServiceBinding)) {
			audioServiceBinding = true;
			Intent serviceIntent = new Intent(
					"com.mivorio.dev245803.app720197.audio.action.START", null, this,
					AudioService.class);
			serviceIntent.putExtra(
					"com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Each call replaces the field with a fresh task; onStop cancels whichever task the field
	 * holds at that time.
	 */
	private void startCacheSync() {
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null)
			cacheSyncTask.execute(new Void[0]);
	}

	/**
	 * Builds the share text: the title, then a bracket with whichever of album, artist and date
	 * are present, then the uri, all inside the listening_to string. For title Intro, no album,
	 * artist Host and a date, the inner text is Intro (Host, formatted date) followed by a space
	 * and the uri. An empty title uses only the uri, and a null item gives an empty inner text.
	 */
	private String getTitle(AudioItem item) {
		String title;
		if (item != null) {
			title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String date = item.pubDate;
				boolean haveAlbum;
				boolean haveArtist;
				boolean haveDate;

				if (album != null && album.length() > 0) {
					haveAlbum = true;
				} else {
					haveAlbum = false;
				}
				if (artist != null && artist.length() > 0) {
					haveArtist = true;
				} else {
					haveArtist = false;
				}
				if (date != null && date.length() > 0) {
					haveDate = true;
				} else {
					haveDate = false;
				}

				// The bracket is added only when at least one of the three parts is present, with
				// a comma between consecutive parts.
				if (haveAlbum || haveArtist || haveDate) {
					title += " (";
					if (haveAlbum) {
						title += album;
						if (haveArtist)
							title += ", " + artist;
						// The date string goes through DateParser and is reformatted for the
						// current locale by DateUtils.
						if (haveDate)
							title += ", " + DateUtils
									.formatDateTime(this,
											DateParser
													.parse(date)
													.getTime(), 524304);
					} else if (haveArtist) {
						title += artist;
						if (haveDate)
							title += ", " + DateUtils
									.formatDateTime(this,
											DateParser
													.parse(date)
													.getTime(), 524304);
					} else if(haveDate){
						title += DateUtils.formatDateTime(this, DateParser.parse(
								date).getTime(), 524304);
					}
					title += ")";
				}
				if (title.length() > 0)
					title += " ";
				title += item.uri;
			} else {
				String fileName = item.uri;
				if (fileName != null && fileName.length() > 0)
					title = item.uri;
				else
					title = "";
			}
		} else {
			title = "";
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * paramInt1 is the sound type (1 ringtone, 2 notification, 3 alarm) and doubles as the
	 * permission request code; paramInt2 is the row. Without storage permission it shows the
	 * rationale dialog or requests directly, and the answer arrives in onRequestPermissionsResult,
	 * which reads the pending fields. With permission it maps the type to RingtoneManager types 1,
	 * 2 and 4 and calls setTrackAs at once.
	 */
	private void saveWithPermission(int paramInt1, int paramInt2) {
		this.pendingPermissionType = paramInt1;
		this.pendingPermissionItem = paramInt2;
		// Any result other than 0, which is PERMISSION_GRANTED, means the permission is missing.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE") != 0)
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE"))
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface paramDialogInterface,
									int i) {
								// -1 is the positive button and requests the permission with the
								// pending type as request code; -2, the negative button, and any
								// other button drop the pending request.
								switch (i) {
								default:
									pendingPermissionType = -1;
									pendingPermissionItem = -1;
									break;
								case -1:
									ActivityCompat.requestPermissions(
											Podcast30034.this, new String[] {
												"android.permission.WRITE_EXTERNAL_STORAGE"
											}, pendingPermissionType);
									break;
								case -2:
									pendingPermissionType = -1;
									pendingPermissionItem = -1;
								}
							}
						}, new DialogInterface.OnCancelListener() {

							public final void onCancel(DialogInterface paramDialogInterface) {
								pendingPermissionType = -1;
								pendingPermissionItem = -1;
							}
						});
			else
				ActivityCompat.requestPermissions(this, new String[] {
					"android.permission.WRITE_EXTERNAL_STORAGE"
				}, paramInt1);
		else {
			switch (paramInt1) {
			case 1:
				setTrackAs(paramInt2, 1);
				break;
			case 2:
				setTrackAs(paramInt2, 2);
				break;
			case 3:
				setTrackAs(paramInt2, 4);
				break;
			}
			// Cleared here because no permission callback follows on this path.
			this.pendingPermissionType = -1;
			this.pendingPermissionItem = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing the age limit in
	 * milliseconds. The outcome comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist. Callers pass 0 or one day,
	 * 86,400,000.
	 */
	private void loadPlaylistIfStale(long maxAgeMillis) {
		Intent loadIntent = new Intent(
				"com.mivorio.dev245803.app720197.Podcast30034.PlaylistManager.action.LOAD",
				null, this, Podcast30034_PlaylistManager.class);
		loadIntent.putExtra(
				"com.mivorio.dev245803.app720197.PlaylistManager.extra.FILENAME",
				"Podcast30034_playlist.json");
		loadIntent.putExtra(
				"com.mivorio.dev245803.app720197.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Ends the lookup: the task and the pending item are cleared, as showTrackInfo does first.
	 */
	void clearTrackInfoLookup() {
		trackInfoTask = null;
		pendingTrackItem = null;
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

	String trackInfoErrorMessage;

	/**
	 * Called by the fetch callbacks with the finished result. The task and pending item are
	 * cleared at once, and the dialog work is posted to the main handler: it removes the progress
	 * dialog, builds the content strings and shows DIALOG_TRACK_INFO, whose onPrepareDialog fills
	 * the views.
	 */
	void showTrackInfo(final AudioItem item,
			final TrackInfo paramTrackInfo) {
		Podcast30034.this.trackInfoTask = null;
		Podcast30034.this.pendingTrackItem = null;
		if (Podcast30034.this.handler != null)
			Podcast30034.this.handler.post(new Runnable() {

				public final void run() {
					Podcast30034.this.removeDialog(3);
					// Null or TrackInfo.empty() means no metadata, so the dialog shows only the
					// item title and description.
					if ((paramTrackInfo != null)
							&& (paramTrackInfo != TrackInfo
									.empty())) {
						String str1 = System
								.getProperty(
										"line.separator");
						// A known song title is appended after a blank line, for example Morning
						// Show, an empty line, then the song title.
						if (paramTrackInfo.getSongTitle()
								.length() > 0)
							trackInfoTitle = (item.title
											+ str1 + str1 + paramTrackInfo
											.getSongTitle());
						else
							trackInfoTitle = (item.title);
						StringBuilder localStringBuilder = new StringBuilder();
						int i;
						if (paramTrackInfo.streamStatus != 0)
							i = R.string.metadata_status_online;
						else
							i = R.string.metadata_status_offline;
						String str2 = localStringBuilder
								.append(
										Podcast30034.this
												.getString(i))
								.append(str1)
								.toString();

						// Five lines joined by the line separator: status, current and unique
						// listeners, peak, maximum and bitrate, with no separator after the last.
						trackInfoShoutcast = (str2
									+ Podcast30034.this.getString(
											R.string.metadata_current_listeners,
											new Object[] {
												Integer.valueOf(paramTrackInfo.currentListeners),
												Integer.valueOf(paramTrackInfo.uniqueListeners)
											}) + str1
									+ Podcast30034.this.getString(
											R.string.metadata_peak_listeners,
											new Object[] {
												Integer.valueOf(paramTrackInfo.peakListeners)
											}) + str1
									+ Podcast30034.this.getString(
											R.string.metadata_max_listeners,
											new Object[] {
												Integer.valueOf(paramTrackInfo.maxListeners)
											}) + str1
									+ Podcast30034.this.getString(
											R.string.metadata_bitrate, new Object[] { Integer
													.valueOf(paramTrackInfo.bitrate) }));
					} else {
						trackInfoTitle = (item.title);
						trackInfoShoutcast = ("");
					}

					// These three are always blank on this path, so onPrepareDialog hides their
					// sections.
					trackInfoArtist = ("");
					trackInfoAlbum = ("");
					trackInfoYear = ("");
					trackInfoDescription = (item.description);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					Podcast30034.this.isNewBadHtml(item.uri);
				}
			});
	}

	/**
	 * Applies the mode to the service and to the local playlist and stores its enum name under
	 * REPEAT_MODE. One Toast is reused, so quick taps replace its text instead of queueing
	 * messages.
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
	 * Sets the mode on the service and the local playlist, stores its enum name under REPEAT_MODE
	 * and shows the message if it is non-empty. The named preferences file is not the one
	 * getPreferences uses in savePlaybackState, so readers must open it by this name.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev245803.app720197.SoundBoardActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Stores the text for instance state and shows it in the track title view, looked up only when
	 * the cached reference is null.
	 */
	private void setStatusText(String paramString) {
		statusText = paramString;
		if (trackTitleView == null)
			trackTitleView = ((TextView) findViewById(R.id.track_title));
		if (trackTitleView != null)
			trackTitleView.setText(paramString);
	}

	private void showPermissionDialog(String paramString,
			DialogInterface.OnClickListener paramOnClickListener,
			DialogInterface.OnCancelListener paramOnCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).b(paramString)
				.a(paramOnClickListener).b(paramOnClickListener)
				.a(paramOnCancelListener).b().show();
	}

	/**
	 * True only for a non-null uri that differs from lastBadHtml; a null lastBadHtml and any
	 * non-null uri give true, and a null uri gives false.
	 */
	private boolean isNewBadHtml(String paramString) {
		if ((paramString != null) && (!paramString.equals(lastBadHtml))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Keeps the type and row pending, then offers the system MANAGE_WRITE_SETTINGS screen for this
	 * package. The result arrives in onActivityResult with REQUEST_WRITE_SETTINGS, which resumes
	 * with saveWithPermission if the permission is now held. The negative button, any other button
	 * and cancel drop the request.
	 */
	private void requestWriteSettingsPermission(final int type, final int item) {
		this.pendingPermissionType = type;
		this.pendingPermissionItem = item;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface paramDialogInterface,
							int i) {
						switch (i) {
						case -1:
							Intent localIntent = new Intent(
									"android.settings.action.MANAGE_WRITE_SETTINGS");
							localIntent.setData(Uri.parse("package:com.mivorio.dev245803.app720197"));
							Podcast30034.this.startActivityForResult(
									localIntent,
									REQUEST_WRITE_SETTINGS);
							break;
						default:
							pendingPermissionType = -1;
							pendingPermissionItem = -1;
							break;
						case -2:
							pendingPermissionType = -1;
							pendingPermissionItem = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface paramDialogInterface) {
						pendingPermissionType = -1;
						pendingPermissionItem = -1;
					}
				});
	}

	/**
	 * Reconciles a freshly delivered playlist with the service. If the service holds a playlist
	 * that is neither this activity's current object nor isSameAs the new one, it returns and
	 * leaves the service alone. Otherwise it carries the service's current track over into the new
	 * playlist, copies the playback state and hands the new playlist to the service; with no
	 * service playlist it hands it over directly.
	 */
	private void applyCurrentPlaylist(Playlist paramPlaylist) {
		if ((audioService != null) && (paramPlaylist != null)) {
			Playlist localPlaylist = audioService.getPlaylist();
			if (localPlaylist != null) {
				Playlist.checkState();
				// When the service already holds this activity's object, the index step is skipped
				// and only the playback state is copied.
				if (!localPlaylist.isSameInstance((Object) playlist)) {
					if (!localPlaylist.isSameAs(paramPlaylist)) {
						return;
					}
					// The service's index is reused only while it still points at the service's
					// current item; otherwise that item is looked up in the new list by item, then
					// by uri. Example: index 3 no longer matches, the item is found at 5, so 5
					// becomes current. No index is set when none is valid.
					int i = localPlaylist.getCurrentIndex();
					if (i == -1 || !AudioItem.areSame(localPlaylist.getItem(i),
							audioService.getCurrentItem())) {
						AudioItem localAudioItem = audioService.getCurrentItem();
						if (localAudioItem != null) {
							i = paramPlaylist.indexOfItem(localAudioItem);
							if (i == -1) {
								i = paramPlaylist.indexOfUri(localAudioItem.uri);
							}
						} else {
							i = -1;
						}
					}
					if (paramPlaylist.isValidIndex(i))
						paramPlaylist.setCurrentIndex(i);
				}
				paramPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(paramPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Marks the row current, then starts it on the service with TRACK_INDEX and, when the cache
	 * service has a stored position of 0 or more for the uri, SEEK_TO. Nothing is sent unless the
	 * adapter yields an item and a service reference exists.
	 */
	private void playTrack(int paramInt) {
		AudioItem audioItem = null;
		if (playlist != null)
			playlist.setCurrentIndex(paramInt);
		EpisodeListAdapter localEpisodeListAdapter = (EpisodeListAdapter) recyclerView
				.getAdapter();
		// The item comes from the adapter at the same position as the playlist index, so both must
		// list rows in the same order.
		if (localEpisodeListAdapter != null)
			audioItem = (AudioItem) localEpisodeListAdapter
					.getItem(paramInt);
		if ((audioItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent audioServiceIntent = new Intent(
					audioService.getPlayAction(), null, this,
					audioService.getClass());
			audioServiceIntent
					.putExtra(
							"com.mivorio.dev245803.app720197.extra.TRACK_INDEX",
							paramInt);
			if (audioCacheService != null) {
				// REWIND stores 0 here, so a rewound track starts with SEEK_TO 0; a negative value
				// sends no seek.
				int i = audioCacheService.getInt(audioItem.uri);
				if (i >= 0)
					audioServiceIntent
							.putExtra(
									"com.mivorio.dev245803.app720197.extra.SEEK_TO",
									i);
			}
			startService(audioServiceIntent);
			// Forces setStatusText to look the view up again.
			trackTitleView = null;
			if (!audioServiceConnected) {
				audioServiceBinding = true;
				// The bind reuses the play intent so the activity
				// can reach the service it just started.
				bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Needs mounted external storage, a playlist and a valid row. Live streams are refused, and
	 * the ringtone type is refused on a device with no phone radio; otherwise SetRingtoneService
	 * gets the item, the playlist folder and the RingtoneManager type, and answers through
	 * broadcasts to SetRingtoneReceiver.
	 */
	private void setTrackAs(int paramInt1, int paramInt2) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem ai = null;
				if (this.playlist.isValidIndex(paramInt1) == true) {
					ai = this.playlist.getItem(paramInt1);
				}
				if(ai != null) {
					if (ai.trackType.isLiveStream()) {
						String soundType = getSoundTypeName(paramInt2);
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, soundType),
								Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						// True when the telephony manager is missing or reports any phone type
						// other than PHONE_TYPE_NONE.
						boolean isOnCellular = ((tm != null) && (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) ? false : true;
						if (!isOnCellular &&
								paramInt2 == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
									.show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev245803.app720197.SetRingtoneService.AUDIO_ITEM", ai);
							intent.putExtra("com.mivorio.dev245803.app720197.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev245803.app720197.SetRingtoneService.RINGTONE_TYPE", paramInt2);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			String soundType = getSoundTypeName(paramInt2);
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, soundType),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps RingtoneManager types 1, 2 and 4 to display names for messages; any other value throws
	 * IllegalArgumentException, and the callers here pass only those three.
	 */
	private String getSoundTypeName(int paramInt2) {
		switch (paramInt2) {
		case 1:
			return getString(R.string.ringtone);
		case 2:
			return getString(R.string.notification_sound);
		case 4:
			return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + paramInt2);
	}

	/**
	 * Returns podcast_event.
	 */
	private static String getEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Starts a full rebuild: a playlist shell with the fixed id, manual order, the current shuffle
	 * mode and repeat off becomes the manager's current playlist before the EXPAND request starts
	 * with the resource arrays, the JSON file name and save-after-expanding. The spinner runs
	 * until PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(
				"com.mivorio.dev245803.app720197.Podcast30034.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast30034_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Podcast30034/podcast_playlist_720197_245803_30034";
		expander.orderMode = Playlist.OrderMode.MANUAL;
		// getPlayOrder keeps the user's current shuffle choice across a refresh.
		expander.shuffleMode = getPlayOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailActivityClassName = "com.mivorio.dev245803.app720197.Podcast30034_Episode";
		Podcast30034_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent
				.putExtra(
						"com.mivorio.dev245803.app720197.PlaylistManager.extra.FILES_RES_ID",
						R.array.Podcast30034_track_files);
		expandIntent
				.putExtra(
						"com.mivorio.dev245803.app720197.PlaylistManager.extra.TITLES_RES_ID",
						R.array.Podcast30034_track_titles);
		expandIntent
				.putExtra(
						"com.mivorio.dev245803.app720197.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Podcast30034_track_descriptions);
		expandIntent
				.putExtra(
						"com.mivorio.dev245803.app720197.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Podcast30034_track_types);
		expandIntent
				.putExtra(
						"com.mivorio.dev245803.app720197.PlaylistManager.extra.FILENAME",
						"Podcast30034_playlist.json");
		expandIntent
				.putExtra(
						"com.mivorio.dev245803.app720197.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						true);
		startService(expandIntent);
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter on the first call and afterwards swaps its playlist and cache store.
	 * Each call also scrolls to the saved list index, 0 when none, and settles a pending autoplay.
	 */
	private void updateAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new EpisodeListAdapter(this, this, this,
						playlist, audioCacheService, R.layout.podcast_list_row_podcast30034));
			} else {
				EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					// A null cache service is not passed here; onServiceDisconnected and onStop
					// detach the store themselves.
					if (audioCacheService != null) {
						adapter.setCacheStore(audioCacheService);
					}
				}
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int trackToScrollTo = preferences.getInt(KEY_LIST_INDEX, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(trackToScrollTo);
				}
			}

			if (autoPlayPending && playlist != null && audioService != null) {
				boolean thisPlaylistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
				// Starts only if the service is stopped, or paused on a different playlist; paused
				// on this playlist is left for the user to resume. The flag is cleared either way.
				if (audioService.isStopped() || (audioService.isPaused() && !thisPlaylistIsPlaying)) {
					// Start playing
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Order of preference: the local playlist's mode, then the service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlayOrder() {
		Playlist.ShuffleMode playOrder = null;
		if (playOrder == null) {
			if (playlist != null)
				playOrder = playlist.shuffleMode;
			else if (audioService != null)
				playOrder = audioService.getShuffleMode();
			else
				playOrder = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return playOrder;
	}

	/**
	 * Writes the first fully visible row and, with a playlist, its playback state name and current
	 * index. commit writes synchronously, so the values are stored before this returns.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int position = getCurrentListIndex();
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(KEY_LIST_INDEX, position);
					if (playlist != null) {
						editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * NO_POSITION comes back when no row is fully visible, such as an empty list or a row taller
	 * than the list, and is stored as 0.
	 */
	private int getCurrentListIndex() {
		int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstIndex == RecyclerView.NO_POSITION) {
			firstIndex = 0;
		}
		return firstIndex;
	}

	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Below API 23 there is no runtime check and writing counts as allowed.
	 */
	private boolean canWriteSettings() {
		boolean rc = true;
		if (Build.VERSION.SDK_INT >= 23) {
			rc = Settings.System.canWrite(this);
		}
		return rc;
	}

	/**
	 * Expanding the refresh item's action view shows the spinner. Without the menu item the
	 * request waits in refreshSpinnerPending for onCreateOptionsMenu.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			// Start refresh spinner
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinnerPending = false;
		} else {
			refreshSpinnerPending = true;
		}
	}

	/**
	 * Clears the pending flag too, so a stop before the menu exists also cancels a deferred start.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinnerPending = false;
	}

	/**
	 * Hands the current playlist to the manager, then asks it to save to the JSON file;
	 * PlaylistManagerReceiver takes no action on the PLAYLIST_SAVED reply.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent(
				"com.mivorio.dev245803.app720197.Podcast30034.PlaylistManager.action.SAVE",
				null, this, Podcast30034_PlaylistManager.class);
		saveIntent.putExtra(
				"com.mivorio.dev245803.app720197.PlaylistManager.extra.FILENAME",
				"Podcast30034_playlist.json");
		Podcast30034_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Opens the episode screen for a non-negative row, sharing the playlist through
	 * Podcast30034_PlaylistManager. CLEAR_TOP brings back an existing episode screen in the task
	 * by finishing the activities above it. The launch is handed to AdLoader.runAfterAd wrapped in
	 * IntentLauncher.
	 */
	@Override
	public void onItemClick(int position) {
		if (position >= 0) {
			Intent intent = new Intent(this, Podcast30034_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", position);
			Podcast30034_PlaylistManager.setCurrentPlaylist(playlist);
			AdLoader.runAfterAd(this, new IntentLauncher(this, intent));
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null)
				contextMenu.setHeaderTitle(audioItem.title);
			else
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

			if (audioCacheService != null) {
				// The first branch covers downloadable remote tracks for which isDownloaded(uri)
				// returns false. Every other track gets the play, pause and stop set below.
				if (audioItem != null && audioItem.isRemote()
						&& !audioItem.isLocalFile()
						&& !audioCacheService.isDownloaded(audioItem.uri)) {
					// Download entries need the static switch and a cache state outside queued,
					// downloading, downloaded and playing; download-and-play is left out while the
					// uri is streaming.
					if (downloadEnabled) {
						if (isDownloadMenuNeeded(audioItem.uri)) {
							if (audioCacheService.getType(audioItem.uri) != CacheItem.CacheState.STREAMING) {
								contextMenu.add(CONTEXT_GROUP_DL_SYNC_MP3, position, 0,
										R.string.audio_context_menu_download_and_play);
							}
							contextMenu.add(CONTEXT_GROUP_DL_NOSYNC_MP3, position, 0,
									R.string.audio_context_menu_download);
						}
					}
					if (isDownloading(audioItem.uri)) {
						contextMenu.add(CONTEXT_GROUP_CANCEL_DOWNLOAD, position, 0,
								R.string.audio_context_menu_cancel_download);
					}
					if (isAutoActionNeeded(audioItem.uri)) {
						contextMenu.add(CONTEXT_GROUP_STREAM, position, 0,
								R.string.audio_context_menu_stream);
					}
					// This row counts as playing only when the service holds a playlist isSameAs
					// this one and the row is its current index.
					boolean playingThisTrack = (audioService != null)
							&& playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					if (playingThisTrack && audioService.isPlaying()) {
						contextMenu.add(CONTEXT_GROUP_PAUSE, position, 0,
								R.string.audio_context_menu_pause);
					}
					// Stop and rewind follow the service's live state; a row that is not current
					// gets rewind only if the cache stores a position above 0 for it.
					if (playingThisTrack
							&& (audioService.isPlaying() || audioService.isPaused())) {
						contextMenu.add(CONTEXT_GROUP_STOP, position, 0,
								R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							contextMenu.add(CONTEXT_GROUP_REWIND, position, 0,
									R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getInt(audioItem.uri) > 0) {
						contextMenu.add(CONTEXT_GROUP_REWIND, position, 0,
								R.string.audio_context_menu_rewind);
					}
				} else {
					boolean playingThisTrack = (audioService != null)
							&& playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					// This branch reads the playlist's copied playback state instead of asking the
					// service.
					AudioService.PlaybackState currentState = playlist.playbackState;
					// Play is offered unless this exact row is Playing, so a Preparing row shows
					// both Play and Pause.
					if (!playingThisTrack
							|| currentState != AudioService.PlaybackState.Playing) {
						contextMenu.add(CONTEXT_GROUP_PLAY, position, 0,
								R.string.audio_context_menu_play);
					}
					if (playingThisTrack) {
						if (currentState == AudioService.PlaybackState.Playing
								|| currentState == AudioService.PlaybackState.Preparing) {
							contextMenu.add(CONTEXT_GROUP_PAUSE, position, 0,
									R.string.audio_context_menu_pause);
						}
						if (currentState != AudioService.PlaybackState.Stopped) {
							contextMenu.add(CONTEXT_GROUP_STOP, position, 0,
									R.string.audio_context_menu_stop);
						}
						if (audioService != null
								&& audioService.getPosition() > 0) {
							contextMenu.add(CONTEXT_GROUP_REWIND, position, 0,
									R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getInt(audioItem.uri) > 0) {
						contextMenu.add(CONTEXT_GROUP_REWIND, position, 0,
								R.string.audio_context_menu_rewind);
					}
					// Delete appears only for a downloaded uri.
					if (audioItem != null
							&& audioCacheService.isDownloaded(audioItem.uri)) {
						contextMenu.add(CONTEXT_GROUP_DELETE, position, 0,
								R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareEnabled) {
				contextMenu.add(CONTEXT_GROUP_SHARE, position, 0,
						R.string.audio_context_menu_share);
			}
			// The sound and info entries open the flows that onContextItemSelected handles.
			if (ringtonePermitted) {
				contextMenu.add(CONTEXT_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_set_ringtone);
			}
			if (notificationPermitted) {
				contextMenu.add(CONTEXT_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_set_notification);
			}
			if (alarmPermitted) {
				contextMenu.add(CONTEXT_GROUP_ALARM, position, 0, R.string.audio_context_menu_set_alarm);
			}
			contextMenu.add(CONTEXT_GROUP_INFO, position, 0, R.string.audio_context_menu_info);
		}
	}

	/**
	 * True when the cache is bound and the uri's state is none of QUEUED, DOWNLOADING, DOWNLOADED
	 * and PLAYING, so STREAMING, PAUSED or STOPPED still qualify.
	 */
	private boolean isDownloadMenuNeeded(String uri) {
		boolean retval = false;

		if (audioCacheService != null) {
			CacheItem.CacheState state = audioCacheService.getType(uri);
			if (state != CacheItem.CacheState.QUEUED
					&& state != CacheItem.CacheState.DOWNLOADING
					&& state != CacheItem.CacheState.DOWNLOADED
					&& state != CacheItem.CacheState.PLAYING) {
				retval = true;
			}
		}

		return retval;
	}

	/**
	 * Same test as isDownloadMenuNeeded except that QUEUED qualifies and STREAMING does not.
	 */
	private boolean isAutoActionNeeded(String uri) {
		boolean retval = false;

		if (audioCacheService != null) {
			CacheItem.CacheState state = audioCacheService.getType(uri);
			if (state != CacheItem.CacheState.STREAMING
					&& state != CacheItem.CacheState.DOWNLOADING
					&& state != CacheItem.CacheState.DOWNLOADED
					&& state != CacheItem.CacheState.PLAYING) {
				retval = true;
			}
		}

		return retval;
	}

	private boolean isDownloading(String uri) {
		boolean retval = false;

		if (audioCacheService != null) {
			CacheItem.CacheState state = audioCacheService.getType(uri);
			if (state == CacheItem.CacheState.DOWNLOADING) {
				retval = true;
			}
		}

		return retval;
	}

	/**
	 * Handles the return from the write-settings screen. The permission is rechecked with
	 * canWriteSettings instead of reading the result code; if granted with a sound request
	 * pending, saveWithPermission continues, and it may still ask for storage permission.
	 */
	@Override
	protected void onActivityResult(int paramInt1, int paramInt2,
			Intent paramIntent) {
		if (paramInt1 == 50) {
			if (canWriteSettings()) {
				if ((pendingPermissionType != -1)
						&& (pendingPermissionItem != -1))
					saveWithPermission(pendingPermissionType,
							pendingPermissionItem);
			} else {
				pendingPermissionType = -1;
				pendingPermissionItem = -1;
			}
		}
		super.onActivityResult(paramInt1, paramInt2, paramIntent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Hands the playlist to the service and plays its current index, or index 0 without a
			// playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(
							audioService.getPlayAction(), null, this,
							audioService.getClass());
					int position = 0;
					if (playlist != null) {
						position = playlist.getCurrentIndex();
					}
					intent.putExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", position);
					intent.putExtra(
							"com.mivorio.dev245803.app720197.extra.PLAYER_TYPE",
							2);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(
							audioService.getPauseAction(), null,
							this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(
							audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service plays this playlist the step goes to the service; otherwise
				// only the local current index moves and the list redraws.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(
							audioService.getPreviousAction(), null,
							this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(
							audioService.getNextAction(), null,
							this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceType.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL turns
				// shuffle off.
				Playlist.ShuffleMode shuffleMode = getPlayOrder();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or mode
				// counts as OFF.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
				default:
					break;
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * The item id is the row position and the group id the action, as set in
	 * onCreateItemContextMenu; an id of -1 and unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem paramMenuItem) {
		int index = paramMenuItem.getItemId();
		boolean retval = true;
		if (index != -1) {
			switch (paramMenuItem.getGroupId()) {
			// Sound entries first need write-settings permission, then storage permission inside
			// saveWithPermission; the type numbers 1, 2 and 3 travel through both flows.
			case CONTEXT_GROUP_RINGTONE:
				if (ringtonePermitted) {
					if (canWriteSettings()) {
						saveWithPermission(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;
			case CONTEXT_GROUP_NOTIFICATION:
				if (notificationPermitted) {
					if (canWriteSettings()) {
						saveWithPermission(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;
			case CONTEXT_GROUP_ALARM:
				if (alarmPermitted) {
					if (canWriteSettings()) {
						saveWithPermission(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;
			case CONTEXT_GROUP_SHARE:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem ai = playlist.getItem(index);
						if (ai != null) {
							// getTitle already wraps its text in the listening_to string.
							String title = getTitle(ai);
							if (title.length() == 0) {
								String start = ActivityIds.getActivityTitle(this, themeId);
								title = getString(R.string.listening_to, start);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");

							intent.putExtra(Intent.EXTRA_TEXT, title);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Only stores the item and opens the progress dialog; onPrepareDialog for that id
			// starts the fetch.
			case CONTEXT_GROUP_INFO:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null) {
						boolean isLiveStream = audioItem.trackType.isLiveStream();
						this.pendingTrackItem = audioItem;
						this.showDialog(3);
					}
				}
				break;
			// The direct download call differs from the NOSYNC case only in its last argument,
			// true here and false there, matching the AUTOPLAY extra of the intent used when the
			// cache service is not bound. A DOWNLOADED broadcast with AUTOPLAY true makes
			// AudioCacheServiceReceiver play the track.
			case CONTEXT_GROUP_DL_SYNC_MP3:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null && audioItem.isRemote() == true && !audioItem.trackType.isLiveStream()) {
						if(audioCacheService != null){
							audioCacheService.download(audioItem.uri, false, true);
						}else{
							Intent intent = new Intent(
									"com.mivorio.dev245803.app720197.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.mivorio.dev245803.app720197.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra(
									"com.mivorio.dev245803.app720197.extra.AUTOPLAY",
									true);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case CONTEXT_GROUP_DL_NOSYNC_MP3:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isRemote() == true && !audioItem.trackType.isLiveStream()) {
						if(audioCacheService != null){
							audioCacheService.download(audioItem.uri, false, false);
						}else{
							Intent intent = new Intent(
									"com.mivorio.dev245803.app720197.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.mivorio.dev245803.app720197.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra(
									"com.mivorio.dev245803.app720197.extra.AUTOPLAY",
									false);
							startService(intent);
						}
					}
				}
				break;
			case CONTEXT_GROUP_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Streaming and playing share playTrack; the cache state only decided which label the
			// menu showed.
			case CONTEXT_GROUP_STREAM:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case CONTEXT_GROUP_PLAY:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only on the service's current row of this playlist; the service
			// is re-activated with player type 2 before the intent is sent.
			case CONTEXT_GROUP_PAUSE:
				if (audioService != null && playlist != null) {
					boolean isPlayingThisTrack = (playlist.isSameAs(audioService.getPlaylist())) &&
							(playlist.isCurrentIndex(index));
					if (isPlayingThisTrack) {
						audioService.playerType = 2;
						audioService.setActive(true);
						startService(new Intent(
								audioService.getPauseAction(), null,
								this, audioService.getClass()));
					}
				}
				break;
			case CONTEXT_GROUP_STOP:
				if (audioService != null && playlist != null) {
					boolean isPlayingThisTrack = (playlist.isSameAs(audioService.getPlaylist())) &&
							(playlist.isCurrentIndex(index));
					if (isPlayingThisTrack) {
						audioService.playerType = 2;
						audioService.setActive(true);
						startService(new Intent(
								audioService.getStopAction(), null,
								this, audioService.getClass()));
					}
				}
				break;
			// For the playing row the service seeks to 0 and the stored position is zeroed; for
			// any other row only the stored position is zeroed, which needs the cache service. The
			// list redraws so rewind entries and progress update.
			case CONTEXT_GROUP_REWIND:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(index))) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						changed = true;
						if (audioCacheService != null) {
							audioCacheService.putInt(playlist.getUri(index), 0);
						}
					} else {
						if (audioCacheService != null) {
							audioCacheService.putInt(playlist.getUri(index), 0);
							changed = true;
						}
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes through the bound cache service or, when it is not bound, through a DELETE
			// intent; AudioCacheServiceReceiver shows a toast on the DELETED broadcast for a uri
			// in this list.
			case CONTEXT_GROUP_DELETE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if(audioCacheService != null){
							audioCacheService.deleteItem(audioItem.uri);
						}else{
							Intent intent = new Intent(
									"com.mivorio.dev245803.app720197.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.mivorio.dev245803.app720197.extra.FROM_URI",
									audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				retval = super.onContextItemSelected(paramMenuItem);
				break;
			}
		} else {
			retval = super.onContextItemSelected(paramMenuItem);
		}
		return retval;
	}

	/**
	 * Builds the list, restores dialog and menu state, and sets up the playlist by one of three
	 * routes below. autoPlayPending is forced false, so none of these routes starts playback.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setToolbarTitle(R.string.Podcast30034_activity_title);
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1) {
			themeId = ActivityIds.getActivityId(this);
		}

		boolean isGettingTrackInfo = false;
		// A pending item in the bundle means a lookup was cut off by recreation; onPrepareDialog
		// for the restored progress dialog starts it again.
		if (bundle != null) {
			showingTrackInfo = bundle.getBoolean(KEY_SHOWING_TRACK_INFO);
			lastBadHtml = bundle.getString(KEY_LAST_BAD_HTML);
			pendingTrackItem = (AudioItem) bundle.getParcelable(KEY_GETTING_TRACK_INFO);
			if (pendingTrackItem != null) {
				isGettingTrackInfo = true;
			}
			trackInfoTitle = bundle.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = bundle.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = bundle.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = bundle.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = bundle
					.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = bundle
					.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = bundle.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = bundle.getString(KEY_STATUS_TEXT);
			if (statusText != null) {
				setStatusText(statusText);
			}
			refreshSpinnerPending = bundle.getBoolean(KEY_START_PROGRESS_WHEN_AVAILABLE);
			needRefreshAction = bundle.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = bundle.getBoolean(KEY_PLAYLIST_EXPANDABLE);
		}

		autoPlayPending = false;
		// The manager already holds a playlist, so none is built here. On a fresh start
		// expandability is recomputed, and a running expansion gets its spinner.
		if (Podcast30034_PlaylistManager.getCurrentPlaylist() != null) {
			if (null == bundle) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30034_track_types, R.array.Podcast30034_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Podcast30034_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		} else {
			// No playlist yet: an expandable one is loaded from the JSON file, any other is built
			// straight from the resource arrays and shown.
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30034_track_types, R.array.Podcast30034_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// An age of 0 is passed while the info dialog is open or being fetched, one day
				// otherwise.
				loadPlaylistIfStale(showingTrackInfo ||
						isGettingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
			} else {
				// Uses the same id and modes as expandPlaylist.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Podcast30034/podcast_playlist_720197_245803_30034";
				expander = expander.fromResources(this, R.array.Podcast30034_track_files,
						R.array.Podcast30034_track_titles,
						R.array.Podcast30034_track_descriptions,
						R.array.Podcast30034_track_types);
				expander.orderMode = Playlist.OrderMode.MANUAL;
				expander.shuffleMode = getPlayOrder();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.detailActivityClassName = "com.mivorio.dev245803.app720197.Podcast30034_Episode";
				this.playlist = expander.build();
				updateAdapter();
			}
		}

		// The volume keys change media volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	/**
	 * Creates the two managed dialogs. The info dialog's inflated view is kept in trackInfoView,
	 * where onPrepareDialog fills it and onSaveInstanceState reads its scroll position; its button
	 * and cancel listeners clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog retval = null;
		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			retval = new android.support.v7.app.AlertDialog.Builder(this)
					.a().a(trackInfoView)
					.a(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).a(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).b();
			break;
		// Indeterminate progress while fetching. Cancelling it cancels a running task, clears the
		// pending item and removes the dialog so the next request creates it anew.
		case DIALOG_GETTING_TRACK_INFO:
			final ProgressDialog progressDialog = new ProgressDialog(this);
			retval = progressDialog;
			progressDialog
					.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		default:
			retval = super.onCreateDialog(id);
			break;
		}

		return retval;
	}

	/**
	 * Share stays, pinned to the bar with the share icon, only when shareMenuEnabled. Refresh
	 * stays only when needRefreshAction; its reference is kept for the spinner, which starts here
	 * if it was requested earlier.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu paramMenu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, paramMenu);
		if (shareMenuEnabled) {
			MenuItem item = paramMenu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(com.mivorio.dev245803.app720197.R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			paramMenu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = paramMenu.findItem(R.id.refresh);
			if (refreshSpinnerPending)
				startRefreshSpinner();
		} else {
			refreshMenuItem = null;
			paramMenu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, paramMenu, true);
	}

	/**
	 * Cancels any lookup and drops the pending item and service reference. State saving happens
	 * before onDestroy, so a pending item already written to the bundle survives.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	/**
	 * Each known item sets handled; anything else goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
		boolean handled = false;
		switch (paramMenuItem.getItemId()) {
		case R.id.preferences:
			handled = true;
			startActivity(new Intent(this, PodcastPreferences.class));
			break;
		case R.id.share:
			handled = true;
			String msg = "";
			// Share prefers the service's now-playing text, unless it equals no_track, plus the
			// current item's uri; without a current service track it uses getTitle on the local
			// current item; with nothing, the activity title inside listening_to.
			if (audioService != null && audioService.hasCurrentTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null
						&& title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					msg = getString(R.string.listening_to, title);
				}
				AudioItem nsi = audioService.getCurrentItem();
				if (nsi != null) {
					if (msg.length() > 0) {
						msg += " ";
					}
					msg += nsi.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem ai = playlist.getCurrentItem();
					msg = getTitle(ai);
				}
			}
			if (msg.length() == 0) {
				String start = ActivityIds.getActivityTitle(this, themeId);
				msg = getString(R.string.listening_to, start);
			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
			startActivity(sendIntent);
			break;
		case R.id.stop:
			handled = true;
			if (audioService != null) {
				startService(new Intent(
						audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
			break;
		// Saves the scroll position first, because the rebuilt playlist reaches updateAdapter,
		// which scrolls to the saved index.
		case R.id.refresh:
			handled = true;
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.shuffle_mode_on: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			handled = true;
			break;
		}
		case R.id.shuffle_mode_off: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			handled = true;
			break;
		}
		// Repeat items count as handled only with a playlist; without one they fall through to the
		// superclass.
		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		// Opens the episode screen for the current row only when the service plays this playlist
		// and it has a current index; otherwise a toast says there is no current track.
		case R.id.goto_current_track:
			handled = true;
			if ((playlist != null) && (audioService != null)) {
				boolean playingThisPlaylist = playlist.isSameAs(audioService
						.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				if ((!playingThisPlaylist) || (trackIndex == -1)) {
					Toast.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				} else {
					Intent episodeIntent = new Intent(this,
							Podcast30034_Episode.class);
					episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					episodeIntent
							.putExtra(
									"TRACK_INDEX",
									trackIndex);
					Podcast30034_PlaylistManager
							.setCurrentPlaylist(playlist);
					startActivity(episodeIntent);
					break;
				}
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
						.show();
			}
		}
		if ((handled) || (super.onOptionsItemSelected(paramMenuItem))) {
			return true;
		}
		return false;
	}

	/**
	 * Stores the scroll position and playback state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * For the info dialog it copies the trackInfo strings into views; for the progress dialog it
	 * starts the fetch. It runs on every showDialog and also when managed dialogs are restored
	 * after recreation.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each section (heading, divider line, text) is shown when its string is non-empty and set
		// GONE otherwise, so empty sections take no space. An empty title shows
		// track_has_no_title.
		if (id == DIALOG_TRACK_INFO) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView trackTitleView = (TextView) this.trackInfoView
						.findViewById(R.id.title_text);
				if (trackTitleView != null) {
					if ((this.trackInfoTitle != null)
							&& (this.trackInfoTitle.length() > 0))
						trackTitleView.setText(this.trackInfoTitle);
					else
						trackTitleView
								.setText(getString(R.string.track_has_no_title));
				}
				View artistHeadingView = this.trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLineView = this.trackInfoView
						.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) this.trackInfoView
						.findViewById(R.id.artist_text);
				if ((this.trackInfoArtist != null)
						&& (this.trackInfoArtist.length() > 0)) {
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.VISIBLE);
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(this.trackInfoArtist);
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

				View albumHeadingView = this.trackInfoView
						.findViewById(R.id.album_heading);
				View albumLineView = this.trackInfoView
						.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) this.trackInfoView
						.findViewById(R.id.album_text);
				if ((this.trackInfoAlbum != null)
						&& (this.trackInfoAlbum.length() > 0)) {
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.VISIBLE);
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(this.trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeadingView = this.trackInfoView
						.findViewById(R.id.year_heading);
				View yearLineView = this.trackInfoView
						.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) this.trackInfoView
						.findViewById(R.id.year_text);
				if ((this.trackInfoYear != null)
						&& (this.trackInfoYear.length() > 0)) {
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.VISIBLE);
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(this.trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeadingView = this.trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = this.trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) this.trackInfoView
						.findViewById(R.id.shoutcast_text);
				if ((this.trackInfoShoutcast != null)
						&& (this.trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(this.trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeadingView = this.trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLineView = this.trackInfoView
						.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) this.trackInfoView
						.findViewById(R.id.description_text);
				if ((this.trackInfoDescription != null)
						&& (this.trackInfoDescription.length() > 0)) {
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.VISIBLE);
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView
								.setText(this.trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) this.trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the saved scroll offset applies after the new text has
							// been laid out.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView
											.scrollTo(
													0,
													Podcast30034.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Picks a fetch by item kind: live streams query the stream unless their uri equals
			// lastBadHtml, assets read a file descriptor, anything else uses the url task. Every
			// path ends in showTrackInfo, which swaps this dialog for the info dialog.
			final AudioItem paramItem = this.pendingTrackItem;
			if (paramItem != null)
				if (paramItem.trackType.isLiveStream()) {
					if (this.isNewBadHtml(paramItem.uri)) {
						this.pendingTrackItem = paramItem;
						TrackInfoCallback callback = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(TrackInfo trackInfo) {
								showTrackInfo(paramItem, trackInfo);
							}
						};
						ShoutcastInfoTask fetchTask = new ShoutcastInfoTask(callback);
						trackInfoTask = fetchTask;
						fetchTask
								.execute(new String[] { paramItem.uri });
					} else {
						showTrackInfo(paramItem, TrackInfo.empty());
					}
				} else {
					this.pendingTrackItem = paramItem;
					TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo trackInfo) {
							showTrackInfo(paramItem, trackInfo);
						}
					};
					// Asset paths get the playlist folder as prefix, so folder audio and uri
					// ep1.mp3 open audio/ep1.mp3. If opening fails, empty info is posted so the
					// info dialog still appears.
					if (paramItem.isAsset()) {
						AssetInfoTask metadataTask = new AssetInfoTask(callback);
						trackInfoTask = metadataTask;
						try {
							String fileName = paramItem.uri;
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
							metadataTask
									.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
						} catch (IOException localIOException) {
							localIOException.printStackTrace();
							trackInfoTask = null;
							this.pendingTrackItem = null;
							if (this.handler != null)
								this.handler.post(new Runnable() {
									public void run() {
										Podcast30034.this
												.showTrackInfo(
														paramItem,
														TrackInfo.empty());
									}
								});
						}
					} else {
						TrackInfoUrlTask urlTask = new TrackInfoUrlTask(callback);
						trackInfoTask = urlTask;
						urlTask
								.execute(new String[] { paramItem.uri });
					}
				}
			else if (this.handler != null)
				this.handler.post(new Runnable() {
					public void run() {
						removeDialog(3);
					}
				});
		}
	}

	/**
	 * The go-to-current-track item is visible only when the service plays this playlist and it has
	 * a current index; the supportInvalidateOptionsMenu calls elsewhere make this run again.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			if ((playlist == null) || (audioService == null)) {
				item.setVisible(false);
			} else {
				boolean playingThisPlaylist = playlist.isSameAs(audioService
						.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				item.setVisible((playingThisPlaylist)
						&& (trackIndex != -1));
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the sound types; a grant applies that type to the pending row. An
	 * empty result array, as after an interrupted request, counts as denied. The pending request
	 * is cleared after every code, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case PERMISSIONS_REQUEST_WRITE_STORAGE_RINGTONE: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAs(this.pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case PERMISSIONS_REQUEST_WRITE_STORAGE_NOTIFICATION: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAs(this.pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case PERMISSIONS_REQUEST_WRITE_STORAGE_ALARM: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAs(this.pendingPermissionItem, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		this.pendingPermissionType = -1;
		this.pendingPermissionItem = -1;
	}

	/**
	 * For expandable playlists the manager's status decides: EXPANDED re-expands, SAVED reloads
	 * with a one-day age limit, and other states do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus chapterIndexStatus = Podcast30034_PlaylistManager.readStatus(this);
			if (chapterIndexStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (chapterIndexStatus == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle paramBundle) {
		super.onRestoreInstanceState(paramBundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the lookup, dialog content and menu flags. The scroll offset is read from the live
	 * view and written only while the info dialog shows; otherwise the key is absent and onCreate
	 * reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle paramBundle) {
		super.onSaveInstanceState(paramBundle);
		if (this.pendingTrackItem != null) {
			paramBundle.putParcelable(KEY_GETTING_TRACK_INFO,
					this.pendingTrackItem);
		}
		paramBundle.putString(KEY_LAST_BAD_HTML, this.lastBadHtml);
		paramBundle.putBoolean(KEY_SHOWING_TRACK_INFO,
				this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View localView = this.trackInfoView
					.findViewById(R.id.scrollview);
			if (localView != null) {
				this.trackInfoScrollY = localView.getScrollY();
				paramBundle.putInt(KEY_TRACK_INFO_SCROLL_Y,
						this.trackInfoScrollY);
			}
		}
		paramBundle.putString(KEY_TRACK_INFO_TITLE, this.trackInfoTitle);
		paramBundle.putString(KEY_TRACK_INFO_ALBUM, this.trackInfoAlbum);
		paramBundle.putString(KEY_TRACK_INFO_ARTIST, this.trackInfoArtist);
		paramBundle.putString(KEY_TRACK_INFO_YEAR, this.trackInfoYear);
		paramBundle.putString(KEY_TRACK_INFO_SHOUTCAST,
				this.trackInfoShoutcast);
		paramBundle.putString(KEY_TRACK_INFO_DESCRIPTION,
				this.trackInfoDescription);
		paramBundle.putBoolean(KEY_START_PROGRESS_WHEN_AVAILABLE, this.refreshSpinnerPending);
		paramBundle.putBoolean(KEY_NEED_REFRESH_ACTION, this.needRefreshAction);
		paramBundle.putBoolean(KEY_PLAYLIST_EXPANDABLE, this.playlistExpandable);
		paramBundle.putString(KEY_STATUS_TEXT, this.statusText);
	}

	/**
	 * Binds both services and registers the four receivers; each receiver is created only when its
	 * field is null, matching the unregister-and-null pairs in onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(Podcast30034.this);
		startAudioService();

		// The flag 1 is BIND_AUTO_CREATE.
		if (!audioCacheBinding && !audioServiceBound) {
			audioServiceBound = true;
			bindService(new Intent(
					"com.mivorio.dev245803.app720197.AudioCache.action.START", null,
					this, AudioCacheService.class), this.audioCacheConnection, 1);
		}

		// Cache broadcasts about downloads, deletions, loading and errors, handled by
		// AudioCacheServiceReceiver.
		if (audioCacheServiceReceiver == null) {
			IntentFilter localIntentFilter3 = new IntentFilter(
					"com.mivorio.dev245803.app720197.AudioCache.broadcast.DOWNLOADED");
			localIntentFilter3
					.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.STATUS_CHANGE");
			localIntentFilter3
					.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.ALREADY_IN_CACHE");
			localIntentFilter3
					.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.DELETED");
			localIntentFilter3
					.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.LOADED");
			localIntentFilter3
					.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.CANCELLED");
			localIntentFilter3
					.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.ERROR");
			localIntentFilter3.addCategory("android.intent.category.DEFAULT");
			audioCacheServiceReceiver = new Podcast30034.AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null)
				registerReceiver(audioCacheServiceReceiver,
						localIntentFilter3);
		}

		if (audioServiceReceiver == null) {
			IntentFilter localIntentFilter2 = new IntentFilter(
					"com.mivorio.dev245803.app720197.broadcast.STATE_CHANGED");
			localIntentFilter2
					.addAction("com.mivorio.dev245803.app720197.broadcast.NOW_PLAYING_TEXT_CHANGED");
			localIntentFilter2
					.addAction("com.mivorio.dev245803.app720197.broadcast.POSITION_CHANGED");
			localIntentFilter2
					.addAction("com.mivorio.dev245803.app720197.broadcast.TRACK_CHANGED");
			localIntentFilter2
					.addAction("com.mivorio.dev245803.app720197.broadcast.ERROR");
			localIntentFilter2.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new Podcast30034.AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(this.audioServiceReceiver,
						localIntentFilter2);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter localIntentFilter2 = new IntentFilter(
					"com.mivorio.dev245803.app720197.SetRingtoneService.RINGTONE_SET");
			localIntentFilter2
					.addAction("com.mivorio.dev245803.app720197.SetRingtoneService.ERROR");
			localIntentFilter2.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null)
				registerReceiver(this.setRingtoneReceiver,
						localIntentFilter2);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter localIntentFilter = new IntentFilter(
					"com.mivorio.dev245803.app720197.Podcast30034.PlaylistManager.broadcast.PLAYLIST_LOADED");
			localIntentFilter
					.addAction("com.mivorio.dev245803.app720197.Podcast30034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			localIntentFilter
					.addAction("com.mivorio.dev245803.app720197.Podcast30034.PlaylistManager.broadcast.PLAYLIST_SAVED");
			localIntentFilter
					.addAction("com.mivorio.dev245803.app720197.Podcast30034.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			localIntentFilter
					.addAction("com.mivorio.dev245803.app720197.Podcast30034.PlaylistManager.broadcast.ERROR");
			localIntentFilter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new Podcast30034.PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver,
						localIntentFilter);
		}
	}

	/**
	 * Saves an expandable playlist unless the manager reports it SAVED, cancels the sync, unbinds
	 * the audio service, detaches the cache store from the adapter before unbinding the cache
	 * service, unregisters all four receivers, drops cached views and stops the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && Podcast30034_PlaylistManager.readStatus(this) != PlaylistStatus.SAVED) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds only after the connection callback has arrived.
		if (audioServiceConnected) {
			unbindService(audioServiceConnection);
			audioServiceConnected = false;
			audioServiceBinding = false;
		}

		EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheStore((CacheStore) null);
		}

		if (audioCacheBinding) {
			unbindService(audioCacheConnection);
			audioCacheBinding = false;
			audioServiceBound = false;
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

		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor) {
		// A white swatch is ignored and the previous colour kept.
		if (primaryColor != Color.WHITE) {
			toolbarColor = primaryColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the tag material.
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast30034_activity_title);
	}

	/**
	 * Reacts to cache broadcasts: STATUS_CHANGE redraws; ALREADY_IN_CACHE or DOWNLOADED with
	 * AUTOPLAY plays that uri's row; DELETED toasts for a uri in the list; LOADED for this
	 * activity's cache file syncs and redraws; ERROR toasts its message; CANCELLED does nothing.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context paramContext, Intent paramIntent) {
			String str = paramIntent.getAction();
			if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.STATUS_CHANGE".equals(str)) {
				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if (("com.mivorio.dev245803.app720197.AudioCache.broadcast.ALREADY_IN_CACHE"
					.equals(str) || "com.mivorio.dev245803.app720197.AudioCache.broadcast.DOWNLOADED"
					.equals(str))) {
				str = paramIntent
						.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
				if (str != null && str.length() > 0) {
					int i;
					if (playlist != null) {
						i = playlist.indexOfUri(str);
					} else {
						i = -1;
					}
					// Playback starts only when the uri is in this playlist and the sender asked
					// for autoplay.
					if (i != -1
							&& paramIntent
									.getBooleanExtra(
											"com.mivorio.dev245803.app720197.extra.AUTOPLAY",
											false)) {
						if (audioService != null) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
							audioService.setActive(true);
						}
						// Uses the fixed PLAY action instead of getPlayAction, so it works while
						// the service reference is null; startAudioService then binds unless a
						// bind is already requested or connected.
						Intent localIntent = new Intent(
								"com.mivorio.dev245803.app720197.audio.action.PLAY",
								null, Podcast30034.this, AudioService.class);
						localIntent.putExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", i);
						localIntent.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);
						startService(localIntent);
						startAudioService();
					}
				}
			} else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.DELETED".equals(str)) {
				str = paramIntent
						.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
				if (str != null && str.length() > 0) {
					if (playlist != null
							&& playlist.indexOfUri(str) != -1) {
						Toast.makeText(
								Podcast30034.this,
								R.string.downloaded_file_deleted, 1)
								.show();
					}
				}
			} else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.LOADED".equals(str)) {
				str = paramIntent
						.getStringExtra("com.mivorio.dev245803.app720197.extra.FILENAME");
				// Only this activity's cache file counts; other file names are ignored.
				if (str != null
						&& str.equals("Podcast30034_cache.dat")) {
					startCacheSync();
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.CANCELLED"
					.equals(str)) {
			} else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.ERROR"
					.equals(str)) {
				str = paramIntent
						.getStringExtra("com.mivorio.dev245803.app720197.extra.ERROR_MESSAGE");
				if (str != null && str.length() > 0) {
					Toast.makeText(Podcast30034.this, str, Toast.LENGTH_LONG)
							.show();
				}
			}
		}
	}

	/**
	 * Reconciles the cache entry of every row with storage and with the service off the main
	 * thread, returning whether anything changed so onPostExecute can redraw. The loop checks
	 * isCancelled before each row, so the cancel in onStop ends it early.
	 */
	final class CacheSyncTask extends AsyncTask {
		public CacheSyncTask() {
		}

		// true when the cached copy of the given track exists on storage
		private boolean cacheEnabled(String paramString) {
			return audioCacheService != null && paramString != null
					&& paramString.length() > 0
					&& new File(audioCacheService.getString(paramString)).exists();
		}

		@Override
		protected final Object doInBackground(Object[] paramArrayOfObject) {
			boolean changed;
			if (playlist != null && audioCacheService != null) {
				boolean storageReadable = StorageUtils.isStorageReadable();
				boolean storageWritable = StorageUtils.isStorageWritable();
				if (audioService != null) {
					// b tells whether the service plays this playlist. With a different one the
					// current item is AudioItem.empty(), and the checks below that use the current
					// track also test b, so rows then count as not current.
					boolean b = Podcast30034.this.playlist.isSameAs(audioService.getPlaylist());
					AudioItem ai = b ?
							audioService.getCurrentItem() : AudioItem.empty();
					int kmax = playlist.size();
					changed = false;
					for (int k = 0; k < kmax && !isCancelled(); k++) {
						AudioItem audioItem = playlist.getItem(k);
						if (audioItem != null) {
							String fileName = audioItem.uri;
							boolean currentTrack = audioItem.isSameAs(ai);
							if (audioCacheService.contains(fileName)) {
								CacheItem item = audioCacheService.getItem(fileName);
								// An entry marked downloaded whose file is missing, or whose
								// storage is unreadable, gets putBoolean(uri, false) and marks the
								// list changed.
								if (item.downloaded
										&& !(storageReadable && cacheEnabled(fileName))) {
									audioCacheService.putBoolean(fileName, false);
									changed = true;
								}
								CacheItem.CacheState state = item.state;
								// Queued entries restart their download when storage is writable
								// and the track is remote and not live.
								if (storageWritable
										&& state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isRemote()
											&& !audioItem.trackType.isLiveStream()) {
										audioCacheService.download(audioItem.uri,
												false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING)
										&& (!b || !currentTrack)) {
									audioCacheService.putItem(fileName,
											CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current row takes its state from the live service;
							// while playing or paused this marks a change on every sync.
							if (b && currentTrack) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.putItem(fileName,
												CacheItem.CacheState.STREAMING);
									} else {
										audioCacheService.putItem(fileName,
												CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (audioService.isPaused()) {
									audioCacheService.putItem(fileName,
											CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the downloaded-file check runs.
					int kmax = playlist.size();
					changed = false;
					for (int k = 0; k < kmax && !isCancelled(); k++) {
						AudioItem audioItem = playlist.getItem(k);
						if (audioItem != null) {
							String fileName = audioItem.uri;
							if (audioCacheService.contains(fileName)
									&& audioCacheService.getItem(fileName).downloaded
									&& !(storageReadable && cacheEnabled(fileName))) {
								audioCacheService.putBoolean(fileName, false);
								changed = true;
							}
						}
					}
				}
			} else {
				if (playlist != null) {
					AudioCacheService cacheService = audioCacheService;
				}
				changed = false;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object paramObject) {
			Boolean changed = (Boolean) paramObject;
			// A cancelled task or a run with no changes leaves the list alone.
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Ignores every broadcast unless the service plays this playlist. STATE_CHANGED redraws the
	 * list, POSITION_CHANGED moves the seek bar and time text, and ERROR shows the message as
	 * status text; NOW_PLAYING_TEXT_CHANGED and TRACK_CHANGED do nothing.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context paramContext, Intent paramIntent) {
			String str = paramIntent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev245803.app720197.broadcast.STATE_CHANGED".equals(str)) {
					paramIntent
							.getStringExtra("com.mivorio.dev245803.app720197.extra.STATE");
					paramIntent
							.getIntExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 0);
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev245803.app720197.broadcast.POSITION_CHANGED"
						.equals(str)) {
					if (Podcast30034.this.seekBar != null) {
						int n = paramIntent
								.getIntExtra("com.mivorio.dev245803.app720197.extra.SEEK_POSITION", 0);
						Podcast30034.this.seekBar.setProgress(n);
						if (Podcast30034.this.currentTimeView == null)
							Podcast30034.this.currentTimeView = ((TextView) Podcast30034.this
									.findViewById(R.id.time_current));
						if (Podcast30034.this.currentTimeView != null) {
							str = FormatUtils.formatMillis(n);
							Podcast30034.this.currentTimeView
									.setText(str);
						}
					}
				} else if ("com.mivorio.dev245803.app720197.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(str)) {
				} else if ("com.mivorio.dev245803.app720197.broadcast.TRACK_CHANGED"
						.equals(str)) {
				} else if ("com.mivorio.dev245803.app720197.broadcast.ERROR".equals(str)) {
					str = paramIntent
							.getStringExtra("com.mivorio.dev245803.app720197.extra.ERROR_MESSAGE");
					if (str != null) {
						setStatusText(str);
					}
				}
			}
		}
	}

	/**
	 * Handles playlist manager results. LOADED and EXPANDED adopt the manager's playlist, reset
	 * repeat to OFF, keep the shuffle mode, reconcile with the service and redraw; LOADED also
	 * saves, EXPANDED also stops the spinner. NOT_LOADED starts an expansion, and an
	 * ERROR_EXPANDING status stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context paramContext, Intent paramIntent) {
			String str = paramIntent.getAction();
			if ("com.mivorio.dev245803.app720197.Podcast30034.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(str)) {
				// Computed before the playlist is replaced: false with no service or when the
				// service holds a playlist not isSameAs the current one, true when it holds none
				// or a matching one. Only when true is the new playlist forced onto the service.
				boolean includeEnclosureBar = Podcast30034.this.audioService == null
						|| (Podcast30034.this.audioService.getPlaylist() != null && !Podcast30034.this.audioService
								.getPlaylist().isSameAs(Podcast30034.this.playlist))
						? false : true;
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlayOrder();
				Playlist enclosure = Podcast30034_PlaylistManager
						.getCurrentPlaylist();
				if (enclosure != null) {
					playlist = enclosure;
					// Repeat is reset to OFF on every load; the REPEAT_MODE preference written by
					// setRepeatMode is not consulted here.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyCurrentPlaylist(playlist);
					updateAdapter();
					savePlaylist();
					if (includeEnclosureBar) {
						audioService
								.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev245803.app720197.Podcast30034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(str)) {
				expandPlaylist();
			} else if ("com.mivorio.dev245803.app720197.Podcast30034.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(str)) {
				boolean includeEnclosureBar = Podcast30034.this.audioService == null
						|| (Podcast30034.this.audioService.getPlaylist() != null && !Podcast30034.this.audioService
								.getPlaylist().isSameAs(Podcast30034.this.playlist))
						? false : true;
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlayOrder();
				Playlist enclosure = Podcast30034_PlaylistManager
						.getCurrentPlaylist();
				if (enclosure != null) {
					playlist = enclosure;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyCurrentPlaylist(playlist);
					updateAdapter();
					if (includeEnclosureBar) {
						audioService
								.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshSpinner();
			} else if ("com.mivorio.dev245803.app720197.Podcast30034.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(str)) {
			} else if ("com.mivorio.dev245803.app720197.Podcast30034.PlaylistManager.broadcast.ERROR"
					.equals(str)) {
				str = paramIntent
						.getStringExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.STATUS");
				if (str == null) {
					return;
				}
				// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
				// constant, so the sender must use exact constant names.
				PlaylistStatus localPlaylistStatus = PlaylistStatus
						.valueOf(str);
				switch (localPlaylistStatus) {
				case ERROR_EXPANDING:
					stopRefreshSpinner();
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Both recognised actions return without further work; registration is paired in onStart and
	 * onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context paramContext, Intent paramIntent) {
			String str = paramIntent.getAction();
			if ("com.mivorio.dev245803.app720197.SetRingtoneService.RINGTONE_SET"
					.equals(str)) {
				return;
			}

			if ("com.mivorio.dev245803.app720197.SetRingtoneService.ERROR"
					.equals(str)) {
				return;
			}
		}
	}
}
