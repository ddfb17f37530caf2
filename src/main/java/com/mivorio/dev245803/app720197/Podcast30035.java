/*
 * Shows a podcast's episode list in a RecyclerView and drives playback, downloads and per-episode
 * actions through two bound services and a playlist manager service. onStart binds AudioService
 * and AudioCacheService and registers four broadcast receivers, and onStop saves the playlist,
 * unbinds and unregisters them, so service references are dependable only between those two calls.
 * The playlist field is the shared state: it is built from resource arrays or loaded and expanded
 * by Podcast30035_PlaylistManager through its static current-playlist holder, then handed to the
 * audio service, the list adapter and the background CacheSyncTask. Buttons, the options menu and
 * a per-row context menu turn into service intents, and results come back as broadcasts that
 * redraw the list, move the seek bar or set the status text. Track info lookups and saving a sound
 * as ringtone, notification or alarm each run a multi-step flow of dialogs, permission requests
 * and tasks.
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
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

import com.mivorio.dev245803.app720197.AudioService.PlaybackState;
import com.mivorio.dev245803.app720197.CacheItem.CacheState;
import com.mivorio.dev245803.app720197.Playlist.AdvanceType;
import com.mivorio.dev245803.app720197.Playlist.OrderMode;
import com.mivorio.dev245803.app720197.Playlist.PlaylistExpander;
import com.mivorio.dev245803.app720197.Playlist.RepeatMode;
import com.mivorio.dev245803.app720197.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Podcast30035 extends MivorioActivity implements View.OnClickListener,
        EpisodeListAdapter.TrackSelectListener, EpisodeListAdapter.ContextMenuBuilder {
    /**
     * Group ids for context menu entries. Each entry's item id carries the playlist index and its
     * group id names the action, which is what onContextItemSelected switches on. The three sound
     * groups double as pendingRequestType values and as permission request codes, so
     * onRequestPermissionsResult can tell which sound was being saved.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL = 13;
    private static final int GROUP_STREAM = 14;
    private static final int GROUP_PLAY = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_REWIND = 18;
    private static final int GROUP_DELETE = 19;

    /**
     * Ids passed to showDialog and matched in onCreateDialog and onPrepareDialog; they differ so
     * both dialogs can exist and be removed separately.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Sound type values sent to SetRingtoneService and named by getSaveTypeName. They differ from
     * the group ids (GROUP_ALARM is 3, RINGTONE_TYPE_ALARM is 4), so every path from a menu group
     * to saveAudioAs maps one onto the other explicitly.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Static and shared by all instances; when false, onCreateItemContextMenu offers neither
     * Download nor Download-and-play for remote items.
     */
    private static boolean debugMode = true;
    /**
     * Shared by every instance; isParentReachable delegates to it with the key "material".
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
    /**
     * Always yields "podcast_event": the literal is lowercased and the suffix appended.
     */
    private static String getEventName() {
        return ("Podcast").toLowerCase() + "_event";
    }

    /**
     * Holds -1 until onCreate resolves it through ActivityIds; the share fallback text uses it to
     * look up the activity title.
     */
    int themeIndex = -1;
    /**
     * Remember which sound action (a GROUP_ id) and which playlist index wait for a permission
     * round trip; -1 in both means nothing is pending. Every outcome of the flow resets both
     * together.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;

    /**
     * We need an Handler object for our Runnable to call it
     **/
    private final Handler handler;
    /**
     * True when the track list is produced by the playlist manager service rather than built
     * synchronously from resources. It decides whether onStop saves the playlist and whether
     * onRestart reloads it, and it survives recreation through the instance state.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is started once the audio service connects or the adapter is
     * refreshed, and the flag is cleared after use; onCreate resets it to false.
     */
    private boolean pendingPlayFirst;
    /**
     * Set just before the activity is recreated for a configuration change and cleared again in
     * onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the refresh action is part of the menu; while it is null,
     * showRefreshProgress records the request in progressPending instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Progress was requested, but the refresh menu item wasn't ready yet
     */
    private boolean progressPending;

    /**
     * Refresh menu should be shown
     */
    private boolean refreshNeeded;

    /**
     * True while the track info dialog should be showing. It is saved across recreation, gates
     * filling the dialog's views in onPrepareDialog, and is cleared by the dialog's button and
     * cancel listeners.
     */
    boolean showingTrackInfo;
    /**
     * The list the screen shows. It is replaced by the service's own instance when both describe
     * the same playlist, and by the manager's playlist after a load or expansion broadcast.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlaybackMode playbackType = PlaybackMode.STREAM;

    /**
     * Both service references come from the binders in the connection callbacks and stay null
     * until the first connection; audioService is also dropped in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheStore cacheSource;
    private CacheSyncTask cacheSyncTask;
    private SeekBar seekBar;
    private TextView timeCurrentView;

    private TextView trackTitleView;

    private View trackInfoView;

    /**
     * A single toast is reused so quick mode changes replace the shown text instead of queueing
     * several toasts.
     */
    private Toast toast = null;
    private int lastTrackPosition = -536870913;

    private int lastTrackOffset = -536870913;

    /**
     * Guards against double binding: the Binding flag is raised just before bindService and the
     * Bound flag in onServiceConnected, and onStop clears both after unbinding.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * Each flag both adds its entry to the context menu and is checked again before the chosen
     * action runs.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar menu.
     */
    private boolean showShareAction = false;
    private boolean titleBlinkOn = false;
    private int toolbarColor;
    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int rotation = -1;


    /**
     * Receives the audio service once bound. If the service already plays a playlist equal to this
     * one, the activity adopts the service's instance so both share one object; if the service
     * holds nothing, the activity's playlist is handed over. It then restarts the cache sync and
     * honours a pending request to play the first track.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; a null result is handled by the check
            // further down.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // A non-empty service playlist that is a different playlist is left untouched,
                    // so another screen's playback keeps running and this list shows no current
                    // track.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            // The same value 2 goes out as the PLAYER_TYPE extra in every intent
                            // this activity sends to the audio service.
                            audioService.playerType = 2;
                            audioService.setActive(true);

                            // The adapter switches to the service's instance so row highlighting
                            // follows the service's current index and state.
                            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setActive(true);
                    }

                    // The sync runs again here because which item is current is only known once
                    // the service is available.
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute(new Void[0]);
                    }

                    // A first-track request can only be carried out now, since playTrack does
                    // nothing while audioService is null.
                    if (pendingPlayFirst) {
                        playTrack(0);
                        pendingPlayFirst = false;
                    }

                }

            }

            // Rebuilds the menu so goto_current_track becomes visible once the service holds this
            // playlist.
            supportInvalidateOptionsMenu();

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            audioServiceBound = false;
        }

    };
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    /**
     * Receives the cache service once bound, gives it this screen's cache file name, passes it to
     * the adapter so rows can show download state, and starts a sync of cache entries against the
     * playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            // A later LOADED broadcast carrying this same file name makes
            // AudioCacheServiceReceiver run the sync again.
            cacheService.play("Podcast30035_cache.dat");

            // If the audio service already plays this playlist it is marked active again.
            if (audioService != null) {
                if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }

            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStore(cacheService);
            }

            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute(new Void[0]);
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheService keeps its reference; only the bound flag drops, and the adapter is
            // detached so rows stop querying the lost service.
            cacheServiceBound = false;
            cacheSource = null;

            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStore((CacheStore) null);
            }

        }

    };
    /**
     * Each run flips the visibility of the elapsed-time label, so repeated runs make it blink; it
     * does nothing until that view has been looked up.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {

        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (titleBlinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }

    });
    /**
     * Last status or error text written to the track title view; saved and restored so it
     * reappears after recreation.
     */
    private String statusText;
    /**
     * Item whose info is being looked up. It is set before the progress dialog is shown, read by
     * onPrepareDialog to start the lookup, cleared when the lookup ends or is cancelled, and
     * parcelled into the saved state.
     */
    AudioItem pendingTrack;

    /**
     * The running lookup, kept so the progress dialog's cancel listener and onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Compared against live stream uris by isHtmlChanged and carried across recreation in the
     * saved state.
     */
    volatile String lastBad7Html;

    /**
     * Content of the track info dialog: filled by showTrackInfo or the metadata listener, read by
     * onPrepareDialog, and saved in the instance state so the dialog can be rebuilt after
     * recreation. The scroll offset restores the description's position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Moves the seek bar and elapsed-time label to the service's position and reposts itself after
     * 1000 ms while the service is playing, so the chain ends on its own once playback pauses or
     * stops, or as soon as seekBar is null.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 means the service has none; the bar is still set to -1 and
                    // the label reset to "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        if (timeCurrentView == null) {
                            timeCurrentView = findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(FormatUtils.formatMillis(currentPosition));
                        }

                    } else {
                        seekBar.setProgress(currentPosition);
                        if (timeCurrentView == null) {
                            timeCurrentView = findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }

    };

    /**
     * The handler is tied to the thread constructing the activity, so runnables posted from task
     * callbacks run on that thread.
     */
    public Podcast30035() {
        handler = new Handler();
        rotation = -1;
    }

    /**
     * Builds the share text for an item. With a title it is "title (artist, album, date) uri",
     * where each part inside the parentheses appears only if present and the parentheses are
     * dropped when none is. For example, title "Ep 1", artist "Host" and no album or date give "Ep
     * 1 (Host) " followed by the uri. Without a title only the uri is used, and a null item yields
     * an empty track; the result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String track = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                track = title;
                String artist = item.artist;
                String album = item.album;
                String date = item.pubDate;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;

                // The first present part opens the list and later ones are joined with ", " in the
                // order artist, album, date.
                if (hasArtist || hasAlbum || hasDate) {
                    track += " (";
                    if (hasArtist) {
                        track += artist;
                        if (hasAlbum) {
                            track += ", " + album;
                        }
                        if (hasDate) {
                            // pubDate is parsed and rendered as an abbreviated date in the
                            // device's format.
                            track += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasAlbum) {
                        track += album;
                        if (hasDate) {
                            track += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasDate) {
                        track += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    track += ")";
                }
                // The title is non-empty on this path, so a space always separates the text from
                // the uri.
                if (track.length() > 0) {
                    track += " ";
                }
                track += item.uri;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    track = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, track);
    }

    /**
     * Opens the episode screen for a row. The intent only carries the index, so the playlist
     * itself is published through the manager's static holder first; CLEAR_TOP brings an existing
     * episode screen forward, and the launch waits on AdLoader.runAfterAd. Negative indexes are
     * ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            Intent intent = new Intent(this, Podcast30035_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", index);
            Podcast30035_PlaylistManager.setCurrentPlaylist(playlist);
            AdLoader.runAfterAd(this, new IntentLauncher(this, intent));
        }
    }

    /**
     * Builds the per-row menu; each entry's item id is the playlist index and its group id the
     * action. Remote items not yet downloaded get download, cancel and stream choices plus
     * transport controls; local or downloaded items get play, pause, stop, rewind and delete.
     * Share, the three sound entries and info follow for any valid index, each only when allowed.
     * No menu entries are added for an invalid index or a null playlist.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (cacheService != null) {
                    // The branch depends on cacheService.isDownloaded(item.url). The same call
                    // decides whether Delete is offered below.
                    if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isDownloaded(item.uri)) {
                        // Download checked part of menu
                        if (debugMode) {
                            // Download is offered only when the cache state is none of QUEUED,
                            // DOWNLOADING, DOWNLOADED or PLAYING. A STREAMING item still gets
                            // plain Download but not Download-and-play.
                            boolean download = false;
                            if (cacheService != null) {
                                CacheItem.CacheState status = cacheService.getType(item.uri);
                                download = status != CacheItem.CacheState.QUEUED
                                        && status != CacheItem.CacheState.DOWNLOADING
                                        && status != CacheItem.CacheState.DOWNLOADED
                                        && status != CacheItem.CacheState.PLAYING;
                            }

                            if (download) {
                                CacheItem.CacheState streamCacheState = cacheService.getType(item.uri);
                                if (streamCacheState != CacheItem.CacheState.STREAMING) {
                                    menu.add(GROUP_DOWNLOAD_AND_PLAY, index, Menu.NONE,
                                            R.string.audio_context_menu_download_and_play);
                                }
                                menu.add(GROUP_DOWNLOAD, index, Menu.NONE, R.string.audio_context_menu_download);
                            }
                        }

                        boolean canCancel;
                        canCancel = false;
                        if (cacheService != null) {
                            // Cancel appears only while the item is actually downloading.
                            canCancel = cacheService.getType(item.uri) == CacheItem.CacheState.DOWNLOADING;
                        }
                        if (canCancel) {
                            menu.add(GROUP_CANCEL, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
                        }

                        // Stream checked part of menu
                        boolean stream = false;
                        if (cacheService != null) {
                            // Stream is hidden while STREAMING, DOWNLOADING, DOWNLOADED or
                            // PLAYING; for instance a QUEUED item shows Stream but neither
                            // download entry.
                            CacheItem.CacheState status = cacheService.getType(item.uri);
                            stream = status != CacheItem.CacheState.STREAMING
                                    && status != CacheItem.CacheState.DOWNLOADING
                                    && status != CacheItem.CacheState.DOWNLOADED
                                    && status != CacheItem.CacheState.PLAYING;
                        }

                        if (stream) {
                            menu.add(GROUP_STREAM, index, Menu.NONE, R.string.audio_context_menu_stream);
                        }

                        // An item counts as current only when the service holds this same playlist
                        // and this row is its current index.
                        boolean isCurrent = (audioService != null && playlist.isSameAs(audioService.getPlaylist()))
                                && playlist.isCurrentIndex(index);
                        if (isCurrent && audioService.isPlaying()) {
                            menu.add(GROUP_PAUSE, index, Menu.NONE, R.string.audio_context_menu_pause);
                        }

                        // The current track gets Stop while playing or paused, and Rewind only
                        // once its position is past 0.
                        if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                            menu.add(GROUP_STOP, index, Menu.NONE, R.string.audio_context_menu_stop);

                            if (audioService != null) {
                                if (audioService.getPosition() > 0) {
                                    menu.add(GROUP_REWIND, index, Menu.NONE, R.string.audio_context_menu_rewind);
                                }
                            }
                        } else {
                            // For any other row Rewind depends on the resume position stored in
                            // the cache service under the item's uri, the same value playTrack
                            // sends as SEEK_TO.
                            int savedPosition = cacheService.getInt(item.uri);
                            if (savedPosition > 0) {
                                menu.add(GROUP_REWIND, index, Menu.NONE, R.string.audio_context_menu_rewind);
                            }
                        }
                    } else {
                        // Cannot download or stream this item--it's local or already downloaded
                        boolean isCurrent = (audioService != null && playlist.isSameAs(audioService.getPlaylist()))
                                && playlist.isCurrentIndex(index);
                        // This branch judges playback from the playlist's own playbackState
                        // instead of asking the service.
                        PlaybackState playbackState = playlist.playbackState;
                        // Play is offered unless this row is the current track and already
                        // playing.
                        if (!isCurrent || playbackState != PlaybackState.Playing) {
                            menu.add(GROUP_PLAY, index, Menu.NONE, R.string.audio_context_menu_play);
                        }

                        if (isCurrent) {
                            // Pause is offered while Playing or Preparing, Stop in every state
                            // other than Stopped.
                            if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
                                menu.add(GROUP_PAUSE, index, Menu.NONE, R.string.audio_context_menu_pause);
                            }

                            if (playbackState != PlaybackState.Stopped) {
                                menu.add(GROUP_STOP, index, Menu.NONE, R.string.audio_context_menu_stop);
                            }

                            if (audioService != null) {
                                if (audioService.getPosition() > 0) {
                                    menu.add(GROUP_REWIND, index, Menu.NONE, R.string.audio_context_menu_rewind);
                                }
                            }
                        } else {
                            int savedPosition = cacheService.getInt(item.uri);
                            if (savedPosition > 0) {
                                menu.add(GROUP_REWIND, index, Menu.NONE, R.string.audio_context_menu_rewind);
                            }
                        }

                        // Delete is offered only when a downloaded copy exists in the cache.
                        if (item != null && cacheService.isDownloaded(item.uri)) {
                            menu.add(GROUP_DELETE, index, Menu.NONE, R.string.audio_context_menu_delete);
                        }
                    }
                }

                if (allowShare) {
                    menu.add(GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
                }
                // The sound and info entries open the flows that onContextItemSelected handles.
                if (allowRingtone) {
                    menu.add(GROUP_RINGTONE, index, 0, R.string.audio_context_menu_set_ringtone);
                }
                if (allowNotification) {
                    menu.add(GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_set_notification);
                }
                if (allowAlarm) {
                    menu.add(GROUP_ALARM, index, 0, R.string.audio_context_menu_set_alarm);
                }
                menu.add(GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_info);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast30035_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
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
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission. On return, if writing is now allowed and a request is still
     * pending, the flow continues with the storage permission step; otherwise the pending request
     * is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestIndex != -1) {
                    requestStoragePermissionThenSave(pendingRequestType, pendingRequestIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play hands the playlist to the service and sends its
     * current index; pause and stop are plain service commands. Previous and next go to the
     * service when it plays this playlist, otherwise they only move this playlist's cursor and
     * redraw the rows. Shuffle toggles and repeat cycles through its three modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                // With no playlist the index defaults to 0.
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                // Commands go through startService with the service's own action strings, separate
                // from the binding used to read its state.
                Intent startPlayingIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                startPlayingIntent.putExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", trackIndex);
                startPlayingIntent.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);
                startService(startPlayingIntent);

                String action = getEventName();
                String label = getActivityTitleForAnalytics();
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
            if (isPlayingPlaylist()) {

                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);

            } else {
                // Without service playback the cursor moves locally and the list is redrawn so the
                // new current row shows.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.next(AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.indicator_shuffle) {
            // Only SEQUENTIAL switches to SHUFFLE; any other mode goes back to SEQUENTIAL.
            if (getPlayOrder() == ShuffleMode.SEQUENTIAL) {
                ShuffleMode newOrder = ShuffleMode.SHUFFLE;
                String message = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(newOrder, message);
            } else {
                ShuffleMode newOrder = ShuffleMode.SEQUENTIAL;
                String message = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(newOrder, message);
            }
        } else if (id == R.id.indicator_repeat) {
            // With no playlist the mode counts as OFF, so the first tap selects ONE_TRACK; the
            // cycle is OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
            RepeatMode currentMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
            switch (currentMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Runs the action picked in the row menu; the item id is the playlist index. Sound actions
     * first need permission to write system settings and then storage permission. Delete, download
     * and download-and-play call the cache service directly when bound and otherwise send the
     * equivalent intent to AudioCacheService. Known groups return true; anything else goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // An id of -1 cannot be a playlist index, so such items are left to the superclass.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();

        switch (group) {
            case GROUP_RINGTONE:
                if (allowRingtone) {
                    // If writing settings is already allowed the flow skips straight to the
                    // storage permission step; otherwise the user is asked first and the flow
                    // resumes in onActivityResult.
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSave(GROUP_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(GROUP_RINGTONE, index);
                    }
                }
                break;
            case GROUP_NOTIFICATION:
                if (allowNotification) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSave(GROUP_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(GROUP_NOTIFICATION, index);
                    }
                }
                break;
            case GROUP_ALARM:
                if (allowAlarm) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSave(GROUP_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(GROUP_ALARM, index);
                    }
                }
                break;
            case GROUP_DELETE:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        // When the service is not bound, the same delete is requested by intent,
                        // with the uri as FROM_URI.
                        if (cacheService != null) {
                            cacheService.deleteItem(item1.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", item1.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            case GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    // Only remote items that are not live streams can be downloaded.
                    if (item1 != null && item1.isRemote() && !item1.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            // The third argument matches the AUTOPLAY extra of the intent fallback
                            // below: false here and true for download-and-play.
                            cacheService.download(item1.uri, false, false);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev245803.app720197.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", item1.uri);
                            downloadIntent.putExtra("com.mivorio.dev245803.app720197.extra.AUTOPLAY", false);
                            startService(downloadIntent);

                        }
                    }
                }
                break;
            case GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null && item1.isRemote() && !item1.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            // Playback then starts in AudioCacheServiceReceiver when the
                            // DOWNLOADED or ALREADY_IN_CACHE broadcast arrives carrying AUTOPLAY
                            // true.
                            cacheService.download(item1.uri, false, true);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev245803.app720197.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", item1.uri);
                            downloadIntent.putExtra("com.mivorio.dev245803.app720197.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }

                        String action = getEventName();
                        String label = getActivityTitleForAnalytics();
                    }
                }

                break;
            case GROUP_CANCEL:
                if (playlist != null && cacheService != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        cacheService.cancelDownload(item1.uri);
                    }
                }
                break;
            case GROUP_SHARE:
                if (allowShare) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            String shareMessage = buildNowPlayingText(item1);
                            // Falls back to a message built from the activity's title.
                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to,
                                        ActivityIds.getActivityTitle(this, themeIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        item1.trackType.isLiveStream();
                        // The track info is fetched when the progress dialog is prepared
                        pendingTrack = item1;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            case GROUP_PLAY:
                // Play and Stream both go through playTrack.
                playTrack(index);
                String playAction = getEventName();
                String playLabel = getActivityTitleForAnalytics();
                break;
            case GROUP_PAUSE:
                if (audioService != null && playlist != null) {
                    // Pause and Stop act only on the row that is the current track of the
                    // service's playlist; for other rows they do nothing.
                    if ((playlist.isSameAs(audioService.getPlaylist()))
                            && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case GROUP_STOP:
                if (audioService != null && playlist != null) {
                    if ((playlist.isSameAs(audioService.getPlaylist()))
                            && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // For the current track the service seeks to 0; in both cases the saved resume
            // position is reset to 0 so the next playTrack starts from the beginning. When the row
            // is not current and the cache service is unbound nothing changes and the list is not
            // redrawn.
            case GROUP_REWIND:
                if (audioService != null && playlist != null) {
                    boolean rewound = false;

                    if ((playlist.isSameAs(audioService.getPlaylist()))
                            && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.putInt(playlist.getUri(index), 0);
                        }
                        rewound = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.putInt(playlist.getUri(index), 0);
                            rewound = true;
                        }
                    }

                    RecyclerView.Adapter adapter;
                    if (rewound) {
                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case GROUP_STREAM:
                playTrack(index);
                String streamAction = getEventName();
                String streamLabel = getActivityTitleForAnalytics();
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the list, resolves the theme index and restores dialog and status state, then
     * obtains a playlist. Expandable playlists are requested from the manager service and arrive
     * later by broadcast; others are built right away from resource arrays. If the manager is
     * already loading, only the refresh flags and spinner are restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast30035_activity_title);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = ActivityIds.getActivityId(this);
        }

        // Restores the state written in onSaveInstanceState, under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Writes the restored status text back into the title view.
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingPlayFirst = false;

        // A new load starts only when the manager is not already loading, so a recreated activity
        // does not queue a duplicate request.
        if (!Podcast30035_PlaylistManager.isLoading(Podcast30035.this)) {

            playlistExpandable = Playlist.isExpandable(Podcast30035.this, R.array.Podcast30035_track_types,
                    R.array.Podcast30035_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // Uses a maximum age of 0 instead of 86400000 ms (24 h) when an info dialog was
                // open or pending.
                long maxAgeMillisecs = (showingTrackInfo || pendingTrack != null) ? 0L : 86400000L;
                loadPlaylist(maxAgeMillisecs);
            } else {
                // Non-expandable lists are built synchronously, so the adapter can be set at once.
                PlaylistExpander builder = new PlaylistExpander(this);
                builder.id = "Podcast30035/podcast_playlist_720197_245803_30035";
                PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Podcast30035_track_files,
                        R.array.Podcast30035_track_titles, R.array.Podcast30035_track_descriptions,
                        R.array.Podcast30035_track_types);
                resourceBuilder.orderMode = OrderMode.MANUAL;
                resourceBuilder.shuffleMode = getPlayOrder();
                resourceBuilder.repeatMode = RepeatMode.OFF;
                resourceBuilder.detailActivityClassName = "com.mivorio.dev245803.app720197.Podcast30035_Episode";
                playlist = resourceBuilder.build();

                refreshAdapter();
            }
        } else {
            // After recreation during a load, these flags were already restored from the saved
            // state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Podcast30035.this, R.array.Podcast30035_track_types,
                        R.array.Podcast30035_track_files);
                refreshNeeded = playlistExpandable;
            }

            // The spinner request is kept in progressPending if the refresh item does not exist
            // yet.
            if (Podcast30035_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * The info dialog's view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
     * can reach its fields; both its button and cancel paths clear showingTrackInfo. The progress
     * dialog's cancel stops a running lookup, forgets the pending item and removes the dialog so
     * the next lookup gets a fresh one; with no task running, cancelling leaves that state alone.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder infoBuilder = new AlertDialog.Builder(this).a().a(trackInfoView).a(
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }

                        }).a(
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        });

                dialog = infoBuilder.b();
                break;
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_PROGRESS);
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
     * Share is shown as a toolbar action with an icon only when showShareAction is set. The
     * refresh item is kept only when refreshNeeded, and a spinner request made before the item
     * existed is carried out now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        MenuItem item;

        if (showShareAction) {
            item = menu.findItem(R.id.share);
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

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Stops any running lookup and drops the pending item and the service reference when the
     * activity goes away.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }

    /**
     * Handles the toolbar menu. Share uses the service's now-playing text plus the current item's
     * uri when the service has a current track, otherwise the playlist's current item, and finally
     * the activity title. The repeat entries need a playlist; unhandled ids fall through to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;
        int itemId = item.getItemId();

        Intent intent = null;

        switch (itemId) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                success = true;
                break;
            case R.id.share:
                String shareMessage = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    // A title equal to the no_track string is skipped, so only the uri is shared.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, title);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, ActivityIds.getActivityTitle(this, themeIndex));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);

                startActivity(intent);

                success = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                success = true;
                break;
            case R.id.refresh:
                // The list position is saved before the manager rebuilds the playlist.
                savePreferences();
                expandPlaylist();

                String action = getEventName();
                String label = getActivityTitleForAnalytics();
                success = true;
                break;
            case R.id.shuffle_mode_on:
                ShuffleMode shuffleOn = ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleOn, null);
                success = true;
                break;
            case R.id.shuffle_mode_off:
                ShuffleMode shuffleOff = ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleOff, null);
                success = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    success = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    success = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    success = true;
                }
                break;
            // Opens the current episode only when the service plays this playlist and an index is
            // current; otherwise a toast explains there is none.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (isPlaying && trackIndex != -1) {
                        Intent trackIntent = new Intent(this, Podcast30035_Episode.class);
                        trackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        trackIntent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast30035_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(trackIntent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                success = true;
                break;

            default:
                break;
        }

        return success || super.onOptionsItemSelected(item);
    }

    /**
     * Persists list position, playback state and current index whenever the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();

        configChanging = false;
    }

    /**
     * Fills the two dialogs just before they show. For the info dialog the title always appears,
     * with a fallback text, and for artist, album, year, shoutcast and description the heading,
     * divider line and text are shown together when the value is non-empty and all hidden
     * otherwise. For the progress dialog it starts the lookup for pendingTrack: live streams
     * through ShoutcastInfoTask, assets through AssetInfoTask, other items through
     * TrackInfoUrlTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;

                textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Posting lets the scroll apply after the new text is laid out; scrolling
                        // at once would be limited by the old content height.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            final AudioItem item = pendingTrack;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    final String url = item.uri;
                    // When isHtmlChanged is false the empty info is shown without starting any
                    // task.
                    if (isHtmlChanged(url)) {
                        pendingTrack = item;

                        TrackInfoCallback shoutcastListener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(shoutcastListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { url });
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    pendingTrack = item;

                    // Clears the task and pending item at once, then posts the dialog swap to the
                    // handler's thread. An empty metadata title falls back to the item's title,
                    // the shoutcast text is blanked and the description comes from the item.
                    TrackMetadataListener metadataListener = new TrackMetadataListener() {
                        @Override
                        public void onMetadata(final String title, final String artist, final String album,
                                final String year) {
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask metadataTask = new AssetInfoTask(metadataListener);
                        trackInfoTask = metadataTask;
                        try {
                            String url = item.uri;

                            // The asset path joins the playlist folder and the uri: folder
                            // "sounds" and uri "a.mp3" give "sounds/a.mp3", while a null or empty
                            // folder leaves the uri as is.
                            String folder = playlist.folder;
                            String filename = url;
                            if (folder != null && !("".equals(folder))) {
                                filename = folder + "/" + url;
                            }

                            // Get metadata from asset
                            metadataTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
                        } catch (IOException e2) {
                            // If the asset cannot be opened the lookup ends with empty info, so
                            // the user still gets a dialog with the title and description.
                            e2.printStackTrace();

                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                        showTrackInfo(item, TrackInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Get metadata from http or https url
                        TrackInfoUrlTask urlTask = new TrackInfoUrlTask(metadataListener);
                        trackInfoTask = urlTask;
                        urlTask.execute(new String[] { item.uri });
                    }
                }
            } else {
                // Without a pending item there is nothing to look up, so the dialog is removed on
                // the next turn of the handler's loop.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }
            }

        }

    }

    /**
     * goto_current_track is visible only when the service holds this playlist and an index is
     * current.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem miGotoCurrent = menu.findItem(R.id.goto_current_track);
        if (miGotoCurrent != null) {
            boolean isPlaying = false;
            if (playlist != null && audioService != null) {
                isPlaying = playlist.isSameAs(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                isPlaying = isPlaying && trackIndex != -1;
                miGotoCurrent.setVisible(isPlaying);
            } else {
                miGotoCurrent.setVisible(isPlaying);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the GROUP_ id stored when storage permission was requested, and each one
     * maps to its RINGTONE_TYPE_. A denial or an empty result array saves nothing, and the pending
     * request is cleared whatever the code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case GROUP_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAudioAs(pendingRequestIndex, RINGTONE_TYPE_RINGTONE);
                }

                break;
            case GROUP_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAudioAs(pendingRequestIndex, RINGTONE_TYPE_NOTIFICATION);
                }

                break;
            case GROUP_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAudioAs(pendingRequestIndex, RINGTONE_TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    /**
     * Only manager-built playlists are refreshed: if the manager reports EXPANDED the list is
     * expanded again, if SAVED the saved file is loaded with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast30035_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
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

    /**
     * Marks the next teardown as a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Keys mirror the reads in onCreate. The scroll offset is read from the live dialog only while
     * it is showing; otherwise the last stored value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBad7Html);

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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the four receivers, each only if not already bound or
     * held, so a second onStart before onStop adds nothing. onStop undoes every step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackType = PodcastPreferences.getDefaultPlayMode(this);
        startAudioService();
        // The Binding flag stops a second bind while the first connection is still on its way.
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            Intent cacheIntent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioCacheReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.mivorio.dev245803.app720197.AudioCache.broadcast.DOWNLOADED");
            iFilter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.STATUS_CHANGE");
            iFilter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.ALREADY_IN_CACHE");
            iFilter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.DELETED");
            iFilter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.LOADED");
            iFilter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.CANCELLED");
            iFilter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, iFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.mivorio.dev245803.app720197.broadcast.STATE_CHANGED");
            iFilter.addAction("com.mivorio.dev245803.app720197.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.mivorio.dev245803.app720197.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.mivorio.dev245803.app720197.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.mivorio.dev245803.app720197.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, iFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter(
                    "com.mivorio.dev245803.app720197.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.mivorio.dev245803.app720197.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, iFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter iFilter = new IntentFilter(
                    "com.mivorio.dev245803.app720197.Podcast30035.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction(
                    "com.mivorio.dev245803.app720197.Podcast30035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.mivorio.dev245803.app720197.Podcast30035.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction(
                    "com.mivorio.dev245803.app720197.Podcast30035.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.mivorio.dev245803.app720197.Podcast30035.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, iFilter);
            }
        }

    }

    /**
     * Saves a manager-built playlist unless a save is already running, cancels the sync task,
     * unbinds both services and unregisters every receiver. The adapter drops its cache store
     * before the cache service is unbound. View references are dropped and the refresh spinner
     * collapsed.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Podcast30035_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheStore((CacheStore) null);
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
        }

        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // setStatusText looks up the title view again when it is next needed.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * A color of -1 keeps the previous toolbar color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Makes trackIndex current in the playlist, then takes the item from the adapter and, if both
     * it and the service exist, hands the playlist to the service and sends a play command. The
     * saved resume position for the item's uri goes along as SEEK_TO when it is 0 or more: a
     * stored 90000 resumes there, a negative value is left out. If the service is not bound yet
     * the play intent is also used to bind it.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent startPlayingIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            startPlayingIntent.putExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", trackIndex);
            if (cacheService != null) {
                int seekTo = cacheService.getInt(item.uri);
                if (seekTo >= 0) {
                    startPlayingIntent.putExtra("com.mivorio.dev245803.app720197.extra.SEEK_TO", seekTo);
                }
            }
            startService(startPlayingIntent);

            trackTitleView = null;
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(startPlayingIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Publishes a playlist carrying only the id and mode settings through the manager's static
     * holder, then sends EXPAND with the four resource array ids and the playlist file name,
     * asking the manager to save once it is done. The result comes back as PLAYLIST_EXPANDED or an
     * ERROR broadcast, both of which collapse the spinner shown here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev245803.app720197.Podcast30035.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast30035_PlaylistManager.class);
        PlaylistExpander builder = new PlaylistExpander(this);
        builder.id = "Podcast30035/podcast_playlist_720197_245803_30035";
        builder.orderMode = OrderMode.MANUAL;
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev245803.app720197.Podcast30035_Episode";
        Podcast30035_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent
                .putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast30035_track_files);
        expandIntent
                .putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast30035_track_titles);
        expandIntent
                .putExtra(
                        "com.mivorio.dev245803.app720197.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Podcast30035_track_descriptions);
        expandIntent
                .putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast30035_track_types);

        expandIntent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.FILENAME",
                "Podcast30035_playlist.json");
        expandIntent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist and, when bound,
     * the cache store. It then scrolls to the row stored by savePreferences under "listIndex",
     * default 0, and handles a pending request to start the first track.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = null;
            adapter = recyclerView.getAdapter();
            if (adapter == null) {
                adapter = new EpisodeListAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast30035);
                recyclerView.setAdapter(adapter);
            } else {
                EpisodeListAdapter listAdapter = (EpisodeListAdapter) adapter;
                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                    if (cacheService != null) {
                        listAdapter.setCacheStore(cacheService);
                    }
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int firstIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstIndex);
                }

            }

            if (pendingPlayFirst && playlist != null && audioService != null) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                // The first track starts only if the service is preparing, or paused while holding
                // another playlist; the request is cleared either way.
                if (audioService.isPreparing() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(0);
                }
                pendingPlayFirst = false;
            }
        }
    }

    /**
     * Shuffle mode comes from the activity's playlist first, then from the service, and defaults
     * to SEQUENTIAL when neither exists.
     */
    private ShuffleMode getPlayOrder() {
        ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    // Applies the shuffle mode to the activity's playlist and shows a non-empty message
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        // Unlike setRepeatMode, only the activity's playlist changes here; the service is not
        // told.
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
     * Applies the repeat mode to the service and the playlist and stores its name under
     * REPEAT_MODE in a private preferences file; commit writes synchronously. A null or empty
     * message, as from the menu entries, shows no toast.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences settings = getSharedPreferences("com.mivorio.dev245803.app720197.SoundBoardActivity",
                MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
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
     * The same click listener is passed twice, so callers' listeners switch on the button value.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).b(message).a(clickListener).b(clickListener).a(
                cancelListener);
        AlertDialog dialog = builder.b();
        dialog.show();
    }

    /**
     * Ends the lookup: the task and the pending item are cleared, as showTrackInfo does first.
     */
    void clearTrackInfoLookup() {
        trackInfoTask = null;
        pendingTrack = null;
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
     * Clears the lookup state at once on the calling thread, then on the handler's thread swaps
     * the progress dialog for the info dialog. With live stream info the title becomes item title,
     * two line separators and song title (for example "Radio", a blank line, then "Tune"), and the
     * shoutcast text lists online or offline status, current and unique, peak and maximum
     * listeners, and bitrate, one per line. Without it only the item's title is used; artist,
     * album and year are always blanked.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);

                    if (shoutcastInfo != null && shoutcastInfo != TrackInfo.empty()) {
                        String EOL = System.getProperty("line.separator");

                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + EOL + EOL + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Any non-zero streamStatus is reported as online.
                        String shoutcastStatus = getString(shoutcastInfo.streamStatus != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        shoutcastStatus += EOL;
                        shoutcastStatus += getString(R.string.metadata_current_listeners,
                                shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
                                + EOL;
                        shoutcastStatus += getString(R.string.metadata_peak_listeners,
                                shoutcastInfo.peakListeners)
                                + EOL;
                        shoutcastStatus += getString(R.string.metadata_max_listeners,
                                shoutcastInfo.maxListeners)
                                + EOL;
                        shoutcastStatus += getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                        trackInfoShoutcast = shoutcastStatus;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isHtmlChanged(item.uri);
                }
            });
        }

    }

    /**
     * Copies the current track, index and playback state of the service's playlist
     * into the given playlist and hands it to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Before handing newPlaylist to the service, carries the service's position over to it. If
        // the service holds a different instance of the same playlist, its current index is reused
        // when it still points at the service's current item; otherwise the item is searched in
        // newPlaylist by item, then by uri. An index not found leaves newPlaylist's own index
        // untouched. If the service plays an unrelated playlist the method returns without
        // changing anything.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();

                // Callers assign newPlaylist to the playlist field first, so this compares the
                // service's instance with newPlaylist itself.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOfItem(item);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The playback state is copied whenever the service holds any playlist, even its
                // own instance of this one.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * The cache service maps a uri to a local file path; true only when that file exists. A null
     * or empty uri, or an unbound cache, gives false.
     */
    private boolean isCachedFileOnDisk(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getString(url)).exists();
    }

    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * True only for a non-null value that differs from lastBad7Html; null or an equal value gives
     * false.
     */
    private boolean isHtmlChanged(String html) {
        boolean sameBadHtml = false;
        sameBadHtml = (html != null && !html.equals(lastBad7Html));
        return sameBadHtml;
    }

    /**
     * Stores the text so it survives recreation, looking the view up lazily since onStop drops the
     * reference.
     */
    private void setStatusText(String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Before Android 6.0 there is no runtime check for writing system settings, so it counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the pending request, then asks for confirmation. Confirming opens the system screen
     * for this package with request code 50, and the flow continues in onActivityResult; any other
     * button or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int uid) {
        pendingRequestType = type;
        pendingRequestIndex = uid;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "com.mivorio.dev245803.app720197"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        };

        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Stores the pending request, then checks storage permission. If missing, the system request
     * is made either directly or after a rationale dialog, with the GROUP_ id as request code so
     * onRequestPermissionsResult finishes the job. If already granted the sound is saved at once,
     * mapping for example GROUP_ALARM (3) to RINGTONE_TYPE_ALARM (4), and the pending request is
     * cleared.
     */
    private void requestStoragePermissionThenSave(int type, int uid) {
        pendingRequestType = type;
        pendingRequestIndex = uid;

        String permissionId = "android.permission.WRITE_EXTERNAL_STORAGE";
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, permissionId);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionId)) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestType still equals the type stored above, unless
                                // the user dismissed the dialog in between.
                                ActivityCompat.requestPermissions(Podcast30035.this,
                                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                                        pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                };

                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] { permissionId }, type);
            }

        } else {
            switch (type) {
                case GROUP_RINGTONE:
                    saveAudioAs(pendingRequestIndex, RINGTONE_TYPE_RINGTONE);
                    break;
                case GROUP_NOTIFICATION:
                    saveAudioAs(pendingRequestIndex, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case GROUP_ALARM:
                    saveAudioAs(pendingRequestIndex, RINGTONE_TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingRequestIndex = -1;
        }

    }

    /**
     * Asks the playlist manager to load the saved playlist file.
     *
     * @param maxAgeMillisecs maximum age of the saved playlist that is still accepted
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // Results come back as PLAYLIST_LOADED, where the receiver adopts the manager's playlist,
        // or PLAYLIST_NOT_LOADED, where it starts an expansion instead.
        Intent loadIntent = new Intent("com.mivorio.dev245803.app720197.Podcast30035.PlaylistManager.action.LOAD",
                null, this, Podcast30035_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.FILENAME",
                "Podcast30035_playlist.json");
        loadIntent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * The intent only carries the file name, so the playlist is published through the manager's
     * static holder before the service starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev245803.app720197.Podcast30035.PlaylistManager.action.SAVE",
                null, this, Podcast30035_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.FILENAME",
                "Podcast30035_playlist.json");
        Podcast30035_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, together with the
     * playlist's playback state name and current index. refreshAdapter reads "listIndex" back.
     * Nothing is stored before the layout manager exists.
     */
    private void savePreferences() {
        if (layoutManager != null) {

            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == -1) {// no completely visible items
                firstIndex = 0; // use first item
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }

            }
        }
    }

    /**
     * If the refresh item is not in the menu yet, the request is remembered and
     * onCreateOptionsMenu shows the spinner once the item exists.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clearing progressPending also stops a later menu rebuild from showing the spinner again.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Binds with the START action; the Bound and Binding guards make repeated calls harmless until
     * the next unbind.
     */
    private void startAudioService() {
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent audioIntent = new Intent("com.mivorio.dev245803.app720197.audio.action.START", null, this,
                    AudioService.class);
            audioIntent.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Asks SetRingtoneService to use the item as the given sound type. External storage must be
     * mounted, the index valid and the item not a live stream; each failed check shows its own
     * toast. A ringtone is refused on devices without a phone radio, though notification and alarm
     * sounds are still allowed there.
     */
    private void saveAudioAs(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (!item.trackType.isLiveStream()) {
                        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                        boolean noPhone = tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
                        if (noPhone && type == RINGTONE_TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            // Lets the service set the item as ringtone, notification or alarm sound
                            Intent audioIntent = new Intent(this, SetRingtoneService.class);
                            audioIntent.putExtra("com.mivorio.dev245803.app720197.SetRingtoneService.AUDIO_ITEM", item);
                            audioIntent.putExtra("com.mivorio.dev245803.app720197.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            audioIntent.putExtra("com.mivorio.dev245803.app720197.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(audioIntent);
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSaveTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSaveTypeName(type)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Accepts only the three RINGTONE_TYPE_ values; any other value, such as 3, throws
     * IllegalArgumentException.
     */
    private String getSaveTypeName(int type) {
        String text;

        switch (type) {
            case RINGTONE_TYPE_RINGTONE:
                text = getString(R.string.ringtone);
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                text = getString(R.string.notification_sound);
                break;
            case RINGTONE_TYPE_ALARM:
                text = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return text;
    }

    /**
     * Reacts to cache service broadcasts: status changes redraw the list, a finished or already
     * cached download with AUTOPLAY starts playback of the matching row, a deletion of one of this
     * playlist's files shows a toast, loading this screen's cache file reruns the sync, and errors
     * are shown as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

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
                String fromURI = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {

                    int index = -1;
                    if (playlist != null) {
                        index = playlist.indexOfUri(fromURI);
                    }
                    // A uri that is not in this playlist is ignored.
                    if (index != -1) {
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev245803.app720197.extra.AUTOPLAY",
                                false);
                        if (autoplay) {
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setActive(true);
                            }
                            // The play intent names the action literally because audioService may
                            // still be null here; startAudioService then binds if needed so the
                            // screen can follow playback.
                            Intent playIntent = new Intent("com.mivorio.dev245803.app720197.audio.action.PLAY", null,
                                    Podcast30035.this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);
                            startService(playIntent);
                            startAudioService();
                        }
                    }
                }
            } else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.DELETED".equals(action)) {
                String fromURI = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOfUri(fromURI);
                        if (index != -1) {
                            Toast.makeText(Podcast30035.this, R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FILENAME");
                // Only this screen's cache file triggers a sync.
                if (filename != null && filename.equals("Podcast30035_cache.dat")) {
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
                String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast30035.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    /**
     * Reacts to audio service broadcasts only while the service plays this playlist. State changes
     * redraw the list, position changes move the seek bar and elapsed-time label, and errors
     * become the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingPlaylist()) {

                if ("com.mivorio.dev245803.app720197.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.STATE");
                    int playerType = intent.getIntExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 0);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.mivorio.dev245803.app720197.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev245803.app720197.extra.SEEK_POSITION",
                                0);

                        seekBar.setProgress(seekPosition);
                        if (timeCurrentView == null) {
                            timeCurrentView = findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(FormatUtils.formatMillis(seekPosition));
                        }
                    }
                } else if ("com.mivorio.dev245803.app720197.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev245803.app720197.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev245803.app720197.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Takes over playlists built by the manager. On load or expansion the manager's playlist
     * replaces the activity's, with repeat reset to OFF and shuffle kept, is synced with the
     * service and shown. A failed load triggers an expansion, and an expansion error collapses the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev245803.app720197.Podcast30035.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist is replaced: true when the service exists and holds
                // either no playlist or one equal to the old list. A null service, or a service
                // playing an unrelated playlist, gives false.
                boolean isWaiting = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    isWaiting = false;
                }

                RepeatMode repeatMode = RepeatMode.OFF;
                // Read from the old playlist before it is replaced, so the current shuffle choice
                // carries over to the new list.
                ShuffleMode shuffleMode = getPlayOrder();

                Playlist mainPlaylist = Podcast30035_PlaylistManager.getCurrentPlaylist();
                if (mainPlaylist != null) {

                    playlist = mainPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    // The loaded list is written back to the playlist file.
                    savePlaylist();

                    // A service that was waiting for this list gets the new instance directly.
                    if (isWaiting) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev245803.app720197.Podcast30035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                Podcast30035.this.expandPlaylist();
            } else if ("com.mivorio.dev245803.app720197.Podcast30035.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isWaiting = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    isWaiting = false;
                }

                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlayOrder();

                Playlist mainPlaylist = Podcast30035_PlaylistManager.getCurrentPlaylist();
                if (mainPlaylist != null) {

                    playlist = mainPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (isWaiting) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                // Expansion is finished either way, so the spinner collapses even when the manager
                // returned no playlist.
                hideRefreshProgress();
            } else if ("com.mivorio.dev245803.app720197.Podcast30035.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev245803.app720197.Podcast30035.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent
                        .getStringExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // The STATUS extra must be the name of a PlaylistStatus constant, since
                    // valueOf throws for any other text.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's two result actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev245803.app720197.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev245803.app720197.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reconciles cache entries with the files on disk and with playback, off the main thread.
     * Downloaded flags are cleared when the file is missing or storage is unreadable, queued
     * downloads restart when storage is writable, leftover PLAYING or STREAMING states become
     * STOPPED, and the current item takes its state from the service. Without a service only the
     * disk check runs. The Boolean result tells onPostExecute whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
            super();
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] nothing) {
            int position;
            boolean changed = false;

            // With no playlist or cache service bound there is nothing to compare, so no change is
            // reported.
            if (playlist == null || cacheService == null) {
                return new Boolean(changed);
            }

            boolean autoRemove = StorageUtils.isStorageReadable();
            boolean autoDownload = StorageUtils.isStorageWritable();

            AudioItem item;
            if (audioService != null) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                // When the service plays another playlist isPlaying is false, so the state updates
                // for the current item skip every row.
                AudioItem currentItem = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();

                int size = playlist.size();
                for (position = 0; position < size && !isCancelled(); ++position) {
                    item = playlist.getItem(position);
                    if (item == null) {
                        continue;
                    }

                    String url = item.uri;
                    boolean isCurrentlyPlaying = item.isSameAs(currentItem);

                    if (cacheService.contains(url)) {
                        CacheItem oldItem = cacheService.getItem(url);

                        // A downloaded flag is cleared unless storage is readable and the file
                        // exists; with unreadable storage every flag is cleared, even for files
                        // still present.
                        if (oldItem.downloaded && !(autoRemove && isCachedFileOnDisk(url))) {
                            cacheService.putBoolean(url, false);
                            changed = true;
                        }

                        CacheState oldState = oldItem.state;
                        // Queued items restart only when storage is writable and the item is a
                        // remote non-live track.
                        if (autoDownload && oldState == CacheItem.CacheState.QUEUED) {
                            if (item.isRemote() && !item.trackType.isLiveStream()) {
                                cacheService.download(item.uri, false, false);
                            }
                        } else if ((oldState == CacheState.PLAYING || oldState == CacheState.STREAMING)
                                && (!isPlaying || !isCurrentlyPlaying)) {
                            cacheService.putItem(url, CacheState.STOPPED);
                            changed = true;
                        }
                    }

                    // The current item is marked STREAMING or PLAYING by how the service plays it,
                    // or PAUSED; any other service state leaves it as it is.
                    if (isPlaying && isCurrentlyPlaying) {
                        if (audioService.isPlaying()) {
                            if (audioService.isStreaming()) {
                                cacheService.putItem(url, CacheState.STREAMING);
                            } else {
                                cacheService.putItem(url, CacheState.PLAYING);
                            }
                            changed = true;
                        } else if (audioService.isPaused()) {
                            cacheService.putItem(url, CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                int size = playlist.size();
                for (position = 0; position < size && !isCancelled(); ++position) {
                    item = playlist.getItem(position);
                    if (item == null) {
                        continue;
                    }

                    String url = item.uri;
                    if (cacheService.contains(url) && cacheService.getItem(url).downloaded
                            && !(autoRemove && isCachedFileOnDisk(url))) {
                        cacheService.putBoolean(url, false);
                        changed = true;
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Called in main thread
            boolean changed = ((Boolean) result).booleanValue();

            // A cancelled task never redraws, even if it changed entries before being stopped.
            if (!isCancelled() && changed) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

        }

    }

}
