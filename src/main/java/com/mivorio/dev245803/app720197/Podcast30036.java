/*
 * Shows one podcast's episode list and drives playback, downloads and sound settings for it
 * through two bound services. onCreate either builds the playlist from resource arrays or asks
 * Podcast30036_PlaylistManager to load it. The manager's broadcasts then replace the screen
 * playlist, sync it with AudioService and refresh the EpisodeListAdapter. onStart binds
 * AudioService and AudioCacheService and registers four receivers, and onStop saves, cancels the
 * prune task, unbinds and unregisters them again. The row context menu and the options menu turn
 * user choices into service intents, while PruneCacheTask reconciles cache records with files on
 * disk and live playback. Track-info lookups start in progress dialog 3 and end in details dialog
 * 2.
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
 * Acts as the click listener for the transport buttons and as the row-selection and
 * row-context-menu callbacks of EpisodeListAdapter; updateList passes this activity to the
 * adapter's constructor three times. State is split between the screen playlist, the two bound
 * services and several flags that the lifecycle methods set and clear in pairs.
 */
public class Podcast30036 extends MivorioActivity implements View.OnClickListener,
        EpisodeListAdapter.TrackSelectListener, EpisodeListAdapter.ContextMenuBuilder {
    /**
     * Used only to fetch this section's title from ActivityIds when the share text has nothing
     * better to name; onCreate fills it from ActivityIds.getActivityId on first creation.
     */
    int podcastId;

    /**
     * Static, so the value is shared by every instance of this screen. In this class it is only
     * read, when onCreateItemContextMenu decides whether download entries may appear for remote
     * tracks.
     */
    private static boolean downloadsEnabled = true;

    /**
     * One checker shared by all instances; isParentReachable asks it with the key "material" each
     * time the superclass needs to know whether up-navigation has a parent.
     */
    private static MivorioActivity.ParentChecker navigationChecker = new MivorioActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers it only when the field is null, and onStop unregisters it and clears the
     * field.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Holds the most recently started prune. audioConnection, cacheConnection and the LOADED cache
     * broadcast each assign a new task here, and onStop cancels whichever one the field refers to
     * at that moment.
     */
    private PruneCacheTask pruneCacheTask;

    /**
     * Taken from the binder in audioConnection. Only onDestroy sets it back to null, so after
     * onServiceDisconnected or onStop it can still be non-null; audioServiceBound is the flag that
     * tells whether a binding is live.
     */
    private AudioService audioService;
    /**
     * The list shown on screen. It is replaced by the manager's playlist on PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED, and by the service's own instance when audioConnection finds the service
     * holding the same list, after which index and state changes are visible to both.
     */
    private Playlist playlist;
    /**
     * Set in cacheConnection and never set back to null in this class, not even on disconnect;
     * cacheServiceBound tells whether a binding is live. Several branches fall back to intents
     * addressed to AudioCacheService while this is null.
     */
    private AudioCacheService audioCacheService;
    private CacheStore cacheStore;

    /**
     * Single toast reused by setShuffleMode and setRepeatMode. It is created on first use with an
     * empty text and a short duration, and later messages overwrite its text instead of creating
     * new toasts.
     */
    private Toast toast;
    /**
     * These views are looked up lazily with findViewById. onStop clears trackTitleText and
     * seekBar, and the code that uses them either looks them up again or skips its work while they
     * are null.
     */
    private TextView currentTimeText;
    private SeekBar seekBar;
    private TextView trackTitleText;
    /**
     * Last text written to the track title view; kept so onSaveInstanceState can save it and
     * onCreate can show it again after recreation.
     */
    private String statusText;

    /**
     * The Requested flags are set when bindService is called and the Bound flags when the
     * connection arrives. onStart and startAudioService bind only when both are false, so no
     * second bind is sent while one is pending. retainingConfig is set in
     * onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean audioServiceBound,
            audioBindRequested,
            cacheServiceBound,
            cacheServiceBindRequested,
            retainingConfig;

    /**
     * The three sound flags and shareEnabled start true and decide which entries the row context
     * menu offers and which groups onContextItemSelected acts on. showShareAction starts false,
     * which removes the share item from the options menu. startProgressWhenReady stores a spinner
     * request made before the refresh item exists, and playlistExpandable selects the
     * manager-based load path.
     */
    private boolean canSetRingtone,
            canSetNotification,
            canSetAlarm,
            shareEnabled,
            showShareAction,
            startProgressWhenReady,
            playlistExpandable,
            blinkVisible;
    /**
     * True for expandable playlists only. While it is set, onCreateOptionsMenu keeps the refresh
     * item and remembers it in refreshMenuItem; otherwise the item is removed. The value is saved
     * and restored across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Non-null only while the menu has a refresh item. startRefreshAnimation and
     * stopRefreshAnimation act on it directly and fall back to the startProgressWhenReady flag
     * while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Final and created in the constructor, so it is bound to the looper of the thread that
     * constructs the activity. Track-info results and dialog removal are posted through it so they
     * run on that thread after the current callback returns.
     */
    private final Handler handler;

    private int statusFlagA;
    private int statusFlagB;
    /**
     * When true, the next call that finds both a playlist and a bound service starts track 0,
     * either in updateList or in audioConnection, and then clears it; onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Last usable toolbar colour reported to onToolbarSwatchReady; a report of -1 leaves it
     * unchanged.
     */
    private int toolbarSwatchColor;
    /**
     * pendingRequestType is the sound group (1 ringtone, 2 notification, 3 alarm) and
     * pendingTrackIndex the row. Both are carried across the write-settings screen and the storage
     * permission dialog, and both return to -1 when the flow ends either way.
     */
    private int pendingRequestType;
    private int pendingTrackIndex;
    /**
     * Default play mode from PodcastPreferences; the constructor sets STREAM and onStart replaces
     * it on every start.
     */
    private PlaybackMode playbackMode;
    /**
     * Rotation reported by the default display in onCreate; it stays -1 if no display was
     * returned.
     */
    private int displayRotation;

    /**
     * True from the moment showTrackInfo decides to show dialog 2 until the user closes it. It is
     * saved across recreation; onPrepareDialog fills dialog 2 only while it is true, and onCreate
     * uses it to load the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The uri that isNewHtml treats as already seen, so live-stream info for it is not fetched
     * again. volatile makes a write on one thread visible to reads on another; the value is also
     * saved and restored in the instance state.
     */
    volatile String lastBad7Html;
    /**
     * Root view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills its children and
     * onSaveInstanceState reads its scroll offset.
     */
    View trackInfoView;
    /**
     * These strings fill dialog 2. A null or empty value hides its section, except the title,
     * which falls back to track_has_no_title. showTrackInfo writes them and the instance state
     * carries them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical offset of the details scroll view; restored from saved state, reset to 0 for each
     * new result, and applied in a posted scroll after the description text is set.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. Non-null means a lookup is in progress:
     * onSaveInstanceState saves it, onCreate reads its presence as a running fetch, and
     * onPrepareDialog for dialog 3 starts the task for it.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task; it is cancelled when dialog 3 is cancelled or the activity is
     * destroyed, and cleared once a result arrives.
     */
    TrackInfoTask trackInfoTask;


    /**
     * Only sets starting values. Views are found in onCreate, services are bound in onStart, and
     * the playlist is built or requested in onCreate.
     */
    public Podcast30036() {
        super();
        handler = new Handler();
        // -1 means not yet resolved; onCreate looks the id up only while it is still -1.
        podcastId = -1;

        audioServiceBound = false;
        audioBindRequested = false;
        // Share and the three sound-setting entries are enabled by default, and nothing in this
        // class turns them off, so their context-menu items appear for every valid row.
        canSetRingtone = true;
        canSetNotification = true;
        canSetAlarm = true;
        shareEnabled = true;
        showShareAction = false;
        blinkVisible = false;

        // Both start as every bit except 0x20000000, which is 0xDFFFFFFF or -536870913.
        statusFlagA = ~0x20000000;
        statusFlagB = ~0x20000000;
        // -1 in either field means no sound-setting request is pending; onActivityResult continues
        // only when both are set.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
        // Replaced in onStart from PodcastPreferences before anything in this class reads it.
        playbackMode = PlaybackMode.STREAM;
        displayRotation = -1;

        toast = null;
    }

    /**
     * The detail screen receives only the index; the playlist itself is passed through
     * Podcast30036_PlaylistManager.setCurrentPlaylist, which must happen before the launch.
     * Negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            Intent detailIntent = new Intent(this, Podcast30036_Episode.class);
            // CLEAR_TOP reuses an existing detail screen instead of stacking a second one.
            detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // TRACK_INDEX is the row position; the detail screen finds the track in the playlist
            // handed to the manager just below.
            detailIntent.putExtra("TRACK_INDEX", position);

            Podcast30036_PlaylistManager.setCurrentPlaylist(playlist);
            // The launch is wrapped in an IntentLauncher and handed to AdLoader.runAfterAd instead
            // of being started here, unlike the go-to-current-track menu item, which starts the
            // same kind of intent directly.
            AdLoader.runAfterAd(this, new IntentLauncher(this, detailIntent));
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast30036_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent screens are read from the activity_000_classes string-array resource
        // each time they are asked for.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared navigationChecker with the fixed key "material".
        return navigationChecker.isParentReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Empty override: leaving the screen through the home button triggers nothing here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        // Pass-through to the superclass; back navigation has no extra handling on this screen.
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int complementaryColor) {
        // -1 means no swatch colour, and the previous colour is kept.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
        }
    }

    @Override
    public void onClick(View v) {
        // A null view is ignored before its id is read.
        if (v == null) {
            return;
        }

        final int id = v.getId();

        // Play, pause and stop are sent as intents to the bound service's own class. Each needs
        // audioService to be set for its action string, so before the first connection these
        // buttons do nothing.
        if (id == R.id.play) {
            if (audioService != null) {
                // The playlist is handed over before the play intent so TRACK_INDEX refers to this
                // list; without a playlist the index falls back to 0.
                audioService.setPlaylist(playlist);
                // Player type 2 is written both to the field and to the PLAYER_TYPE extra below;
                // every play path in this class uses the same value.
                audioService.playerType = 2;
                // The action comes from getPlayAction and the target from the runtime class of the
                // bound instance, so the intent reaches the same service implementation that is
                // bound.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays another list, prev and next only move this screen's cursor
            // and redraw the rows; nothing starts playing.
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
            // Toggles shuffle. Any value other than SEQUENTIAL counts as on and is switched to
            // SEQUENTIAL. With no playlist, setShuffleMode only shows the toast, because the mode
            // is stored on the screen playlist alone.
            Playlist.ShuffleMode mode = getShuffleMode();
            String message;
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(mode, message);
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist or with a null
            // mode the current value counts as OFF, so the tap selects ONE_TRACK; setRepeatMode
            // still applies it to the service and the preferences in that case.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            String message;
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    setRepeatMode(mode, message);
                    break;

                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(mode, message);
                    break;

                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(mode, message);
                    break;
            }
        }
    }

    /**
     * Context-menu items carry the row position as item id and the action as group id: 1 to 3
     * sound types, 4 share, 6 track info, 11 download and play, 12 download, 13 cancel download,
     * 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. An id of -1 is not one of this
     * screen's items.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // The group id selects the action. Each case checks its own feature flag or required
        // objects and does nothing, or shows a toast, when they are missing.
        final int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                // Setting a sound first needs the system-settings write permission, then the
                // storage permission; each step saves the group and position as the pending
                // request.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestSoundPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        // A null item for the row shows an error toast instead of opening the
                        // share sheet; the same happens with no playlist.
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            // buildNowPlayingText already wraps the track in listening_to; the
                            // fallback below puts the podcast title into the same string instead.
                            String messageText = buildNowPlayingText(trackItem);
                            if (messageText.length() == 0) {
                                String podcastName = ActivityIds.getActivityTitle(this, podcastId);
                                messageText = getString(R.string.listening_to, podcastName);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    // startActivity runs only when an intent was built; both failure branches have
                    // already shown their toast.
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        boolean isWebStream = trackItem.trackType.isLiveStream();

                        trackInfoItem = trackItem;
                        // Track info is fetched when progress dialog 3 is prepared, not here. Only
                        // the item is stored for that step.
                        showDialog(3);
                    }
                }
                break;

            case 11: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    // Only remote items that are not live streams can be downloaded; for any other
                    // track the choice does nothing.
                    if (trackItem != null && trackItem.isRemote() && !trackItem.trackType.isLiveStream()) {
                        // Without a bound cache service, the same request goes to the service by
                        // intent; AUTOPLAY makes the DOWNLOADED broadcast start playback.
                        if (audioCacheService != null) {
                            // The third argument is true here and false in group 12, matching the
                            // AUTOPLAY extra that each case sends on its intent path.
                            audioCacheService.download(trackItem.uri, false, true);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", trackItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev245803.app720197.extra.AUTOPLAY", true);
                            startService(cacheIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }

            case 12:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    // Same checks as group 11 but without autoplay, so the DOWNLOADED broadcast
                    // for this uri starts nothing.
                    if (trackItem != null && trackItem.isRemote() && !trackItem.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri, false, false);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", trackItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev245803.app720197.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling has no intent path; it needs the bound cache service, and without one
                // the choice is ignored.
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;

            case 14:
                // Stream (14) and play (15) both go through playTrack; only the menu builder
                // decides which label a row gets.
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                if (audioService != null && playlist != null) {
                    // Pause, stop and rewind only act on the track the service is currently
                    // playing from this playlist.
                    boolean isActiveTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isActiveTrack) {
                        // Player type 2 and setActive(true) are applied before the pause intent,
                        // as in the stop and rewind cases.
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean match = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (match) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 18:
                if (audioService != null && playlist != null) {
                    boolean isActiveTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    boolean update = false;
                    if (isActiveTrack) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        // Rewinding also resets the stored resume position to 0, so a later play
                        // of this track starts from the beginning; for a non-active track only the
                        // stored position changes.
                        audioService.seekTo(0);
                        update = true;
                        if (audioCacheService != null) {
                            // The stored resume position is keyed by the uri at this row of the
                            // screen playlist.
                            String key = playlist.getUri(position);
                            audioCacheService.putInt(key, 0);
                        }
                    } else if (audioCacheService != null) {
                        String key = playlist.getUri(position);
                        audioCacheService.putInt(key, 0);
                        update = true;
                    }

                    // Rows are redrawn only if something was reset; a non-active track with no
                    // cache service changes nothing and triggers no redraw.
                    if (update) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            // When the cache service is bound it deletes directly; otherwise the
                            // delete is sent by intent. Either way the DELETED broadcast shows the
                            // toast.
                            audioCacheService.deleteItem(trackItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", trackItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            // Groups not listed here are left to the superclass. Every listed group returns true,
            // even when its guard skipped the work.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the per-track menu with the same group ids that onContextItemSelected handles. Apart
     * from share, items are added only while the cache service is bound.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // With no playlist or an index outside it, the menu stays empty and gets no header.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem track = playlist.getItem(position);
        if (track != null) {
            // The header shows the track title, or a generic title when the row has no item.
            menu.setHeaderTitle(track.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (audioCacheService != null) {
            // The first branch covers tracks handled as playable (missing, not downloadable, local,
            // or reported by audioCacheService.isDownloaded); the else branch is reached only with
            // a non-null, downloadable, non-local track.
            if (track == null || !track.isRemote() || track.isLocalFile() || audioCacheService.isDownloaded(track.uri)) {
                boolean isActiveTrack = audioService != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                // The state comes from the screen playlist; syncPlaylistWithService copies the
                // service's state into it, and audioConnection may make it the service's own
                // instance.
                AudioService.PlaybackState trackState = playlist.playbackState;
                // Play is hidden only while this exact track is the one playing.
                if (!isActiveTrack || trackState != AudioService.PlaybackState.Playing) {
                    menu.add(15, position, 0, R.string.audio_context_menu_play);
                }
                if (isActiveTrack) {
                    if (trackState == AudioService.PlaybackState.Playing
                            || trackState == AudioService.PlaybackState.Preparing) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop is offered in every state but Stopped, so a paused or preparing active
                    // track can also be stopped.
                    if (trackState != AudioService.PlaybackState.Stopped) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }
                    // For the active track, rewind depends on the service's live position; for any
                    // other track it depends on the stored resume position read through
                    // audioCacheService.getInt.
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getInt(track.uri) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
                // Delete is offered whenever the cache reports the file as downloaded, regardless
                // of playback.
                if (track != null && audioCacheService.isDownloaded(track.uri)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            } else {
                if (downloadsEnabled) {
                    String trackId = track.uri;
                    boolean canDownload = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState state = audioCacheService.getType(trackId);
                        // Download is offered only when the track is not queued, downloading,
                        // downloaded or playing; download-and-play is also hidden while it is
                        // streaming.
                        canDownload =
                                state != CacheItem.CacheState.QUEUED
                                        && state != CacheItem.CacheState.DOWNLOADING
                                        && state != CacheItem.CacheState.DOWNLOADED
                                        && state != CacheItem.CacheState.PLAYING;
                    }
                    if (canDownload) {
                        if (audioCacheService.getType(track.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }
                // Each of the following checks reads the cache state for the uri again instead of
                // reusing an earlier reading.
                String trackId = track.uri;
                boolean isDownloading = false;
                // Cancel is offered only in the DOWNLOADING state, not while the track is QUEUED.
                if (audioCacheService != null) {
                    CacheItem.CacheState state = audioCacheService.getType(trackId);
                    isDownloading = state == CacheItem.CacheState.DOWNLOADING;
                }
                if (isDownloading) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                trackId = track.uri;
                boolean canStream = false;
                if (audioCacheService != null) {
                    CacheItem.CacheState state = audioCacheService.getType(trackId);
                    // Streaming is offered only when the track is not already streaming,
                    // downloading, downloaded or playing.
                    canStream = state != CacheItem.CacheState.STREAMING
                            && state != CacheItem.CacheState.DOWNLOADING
                            && state != CacheItem.CacheState.DOWNLOADED
                            && state != CacheItem.CacheState.PLAYING;
                }
                if (canStream) {
                    menu.add(14, position, 0, R.string.audio_context_menu_stream);
                }
                // In this branch pause and stop follow the service's isPlaying and isPaused, not
                // the playlist's playbackState used in the branch above.
                boolean isActiveTrack = audioService != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                if (isActiveTrack && audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                if (isActiveTrack && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getInt(track.uri) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
            }
        }

        // Share and the sound entries are added for every valid row, whether or not the cache
        // service is bound.
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        // The sound and info entries open the flows that onContextItemSelected handles.
        if (canSetRingtone) {
            menu.add(1, position, 0, R.string.audio_context_menu_set_ringtone);
        }
        if (canSetNotification) {
            menu.add(2, position, 0, R.string.audio_context_menu_set_notification);
        }
        if (canSetAlarm) {
            menu.add(3, position, 0, R.string.audio_context_menu_set_alarm);
        }
        // Info is added unconditionally, so every valid row gets at least this entry.
        menu.add(6, position, 0, R.string.audio_context_menu_info);
    }

    /**
     * Restores saved dialog and refresh state first, then either loads the playlist through the
     * manager (expandable playlists) or builds it directly from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast30036_activity_title);

        recyclerView = findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter content changes do not change its own
        // size, so item updates can skip a full layout of the view.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        // The layout manager is kept in a field because saveListState and updateList read and
        // restore the first fully visible row through it.
        recyclerView.setLayoutManager(layoutManager);

        if (podcastId == -1) {
            podcastId = ActivityIds.getActivityId(this);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // Every restored value comes from a key written in onSaveInstanceState; a missing key
            // yields false, null or the given default.
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBad7Html = savedInstanceState.getString(LAST_BAD7_HTML_KEY);
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            // A saved track item means a fetch was in progress; together with showingTrackInfo, it
            // makes the playlist load with a maximum age of 0.
            gettingTrackInfo = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                // setStatusText writes the text to statusText again and to the track title view if
                // it can be found yet.
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }
        // A refresh requested before recreation is not carried over.
        refreshPending = false;

        // While the manager is busy, no new load is started; its result broadcast reaches the
        // receiver that onStart registers.
        boolean loadingOrExpanding = Podcast30036_PlaylistManager.isLoadingOrExpanding(this);
        if (!loadingOrExpanding) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Podcast30036_track_types, R.array.Podcast30036_track_files);
            // Expandable playlists arrive asynchronously through PlaylistManagerReceiver. The
            // 86400000 ms limit is 24 × 60 × 60 × 1000, one day.
            if (playlistExpandable) {
                needRefreshAction = true;
                // reuse the saved playlist only if it is less than a day old, unless track info is pending
                loadPlaylist(
                        showingTrackInfo || gettingTrackInfo ?
                                0L :
                                86400000L);
            } else {
                // A fixed playlist is built synchronously. Its path and detail class must match
                // those in expandPlaylist so both ways produce equivalent lists.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Podcast30036/podcast_playlist_720197_245803_30036";
                builder = builder.fromResources(
                        this,
                        R.array.Podcast30036_track_files,
                        R.array.Podcast30036_track_titles,
                        R.array.Podcast30036_track_descriptions,
                        R.array.Podcast30036_track_types
                );
                // Order MANUAL and repeat OFF match expandPlaylist and the manager receiver.
                // Shuffle carries over getShuffleMode, which falls back to the service or
                // SEQUENTIAL while the playlist is still null.
                builder.orderMode = Playlist.OrderMode.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityClassName = "com.mivorio.dev245803.app720197.Podcast30036_Episode";
                playlist = builder.build();

                // updateList creates the adapter on first use and restores the saved scroll row.
                updateList();
            }
        } else {
            // While the manager is still busy, expandability is recomputed only on a fresh start;
            // a recreated screen keeps the saved flag. A running expansion restarts the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Podcast30036_track_types, R.array.Podcast30036_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast30036_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);

        // The banner is loaded into contentAdLayout on every creation, including recreation after
        // a configuration change.
        AdLoader.loadBanner(this, adLayout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // displayRotation stays -1 when no display is available.
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // reload or re-expand the playlist depending on its saved status
        if (playlistExpandable) {
            // Only an EXPANDED playlist is expanded again and only a SAVED one reloaded with the
            // one-day limit. Any other status leaves the playlist as it is.
            AdLoader.onActivityRestart();

            // Of the statuses readStatus can return, only EXPANDED and SAVED lead to any work
            // here.
            PlaylistStatus status = Podcast30036_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // showShareAction is false from the constructor, so by default the share item is removed;
        // when it is set, the item is forced into the toolbar with a share icon.
        if (showShareAction) {
            MenuItem actionItem = menu.findItem(R.id.share);
            if (actionItem != null) {
                actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (actionItem != null) {
                    actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    actionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keeping refreshMenuItem lets the spinner calls reach the item, and a spinner requested
        // before the menu existed is started now. Without a refresh action the item is removed and
        // the spinner calls only set the flag.
        if (needRefreshAction) {
            // findItem returns null if the inflated menu has no refresh item; the spinner methods
            // then behave as if the menu did not exist yet.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // "Go to current track" is visible only when the service plays this screen's playlist and
        // it has a current index.
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                // -1 is treated as "no current track", both here and in the go-to-current-track
                // handler.
                boolean show = isCurrentPlaylist && currentTrackIndex != -1;
                menuItem.setVisible(show);
            } else {
                menuItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.preferences:
                // Opens PodcastPreferences; onStart rereads the default play mode when this screen
                // comes back.
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;

            case R.id.share:
                String messageText = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    // Now-playing text equal to the no_track string is treated as empty. The track
                    // uri is appended after a space.
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        messageText = getString(R.string.listening_to, nowPlayingText);
                    }

                    // The uri is appended even when the text part is empty, so the message may
                    // consist of the uri alone.
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null) {
                        if (messageText.length() > 0) {
                            messageText += " ";
                        }
                        messageText += trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the playlist's current track is shared, already
                    // wrapped in listening_to by buildNowPlayingText.
                    messageText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // When nothing is playing or selected, the share text names the podcast instead.
                if (messageText.length() == 0) {
                    String siteName = ActivityIds.getActivityTitle(this, podcastId);
                    messageText = getString(R.string.listening_to, siteName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                startActivity(shareIntent);
                handled = true;
                break;

            // Options-menu shuffle choices pass a null message, so no toast is shown, unlike the
            // shuffle indicator button.
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = true;
                break;

            // Without a playlist the repeat choices are not handled here and fall through to the
            // superclass, while the shuffle choices always count as handled.
            case R.id.repeat_mode_off:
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

            case R.id.refresh:
                // The scroll position is saved before expanding so updateList can restore it
                // afterwards.
                saveListState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.stop:
                // The stop item is always reported as handled, even with no service to send the
                // intent to.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                // Opens the detail screen for the track the service is playing from this playlist,
                // as onItemClick does but without the ad step; otherwise a toast says there is no
                // current track.
                boolean sameList = false;
                int currentTrack = -1;
                if (playlist != null && audioService != null) {
                    sameList = playlist.isSameAs(audioService.getPlaylist());
                    currentTrack = playlist.getCurrentIndex();
                }

                if (sameList && currentTrack != -1) {
                    Intent detailIntent = new Intent(this, Podcast30036_Episode.class);
                    detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    detailIntent.putExtra("TRACK_INDEX", currentTrack);

                    Podcast30036_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(detailIntent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                handled = true;
                break;
        }

        // The superclass is consulted only for items not handled here.
        handled = handled || super.onOptionsItemSelected(item);

        return handled;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the framework asks for data to retain across a configuration change; onPause
        // sets it back to false.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The default play mode is reread on each start, so a change made in PodcastPreferences
        // takes effect on return.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        // startAudioService binds only when no binding exists or is pending.
        startAudioService();

        // Bound or requested keeps a second bind from being issued; onStop resets both after
        // unbinding.
        if (!cacheServiceBound && !cacheServiceBindRequested) {
            cacheServiceBindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.START",
                    null, this, AudioCacheService.class);
            bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null. onStop unregisters it and sets
        // the field back to null, so every start is matched by exactly one unregister.
        if (audioCacheServiceReceiver == null) {
            // Only the cache actions that AudioCacheServiceReceiver handles are listed;
            // CATEGORY_DEFAULT is added to this filter and to the three below.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app720197.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }

        if (audioServiceReceiver == null) {
            // Playback broadcasts from AudioService; the receiver drops all of them while the
            // service plays another playlist.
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

        if (setRingtoneReceiver == null) {
            // Results of SetRingtoneService; the receiver takes both actions but changes nothing
            // on screen.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app720197.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev245803.app720197.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // All five manager results arrive here; PLAYLIST_SAVED is received but needs no
            // action.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app720197.Podcast30036.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev245803.app720197.Podcast30036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev245803.app720197.Podcast30036.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev245803.app720197.Podcast30036.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev245803.app720197.Podcast30036.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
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

        // The scroll position and player state are saved on every pause.
        saveListState();

        retainingConfig = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Podcast30036_PlaylistManager.isSavingOrExpanding(this)) {
            // savePlaylist hands the screen playlist to the manager as its current one before
            // sending SAVE.
            savePlaylist();
        }

        // The prune task reads both services, so it is cancelled before they are unbound.
        if (pruneCacheTask != null) {
            // cancel(true) also interrupts the worker thread; onPostExecute is then not called,
            // and the loops stop at their next isCancelled check.
            pruneCacheTask.cancel(true);
            pruneCacheTask = null;
        }
        // Both audio flags are reset so the next onStart binds again.
        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
        }

        // The adapter stops reading the cache store before the cache service is unbound.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            ((EpisodeListAdapter)adapter).setCacheStore((CacheStore) null);
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBindRequested = false;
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
        // These views are looked up again when next needed.
        trackTitleText = null;
        // Both views are looked up again when next used; the current-time view reference is kept.
        seekBar = null;

        // Also clears the pending-spinner flag, so a stopped refresh is not replayed by
        // onCreateOptionsMenu.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // The track-info task is cancelled so its result does not arrive after destruction.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // The pending item is dropped along with the task. audioService is cleared only here,
        // because the audio connection's disconnect callback leaves it set.
        trackInfoItem = null;
        audioService = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only while a fetch is running; onCreate treats its presence as a fetch
        // in progress.
        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
        }

        // Saved even when null, in which case onCreate reads back null.
        outState.putString(LAST_BAD7_HTML_KEY, lastBad7Html);

        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is saved only while the details dialog is open; otherwise onCreate
        // reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        // The info strings are saved unconditionally, so a recreated dialog 2 shows the same
        // content.
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        // Saved so onCreate can show the text again through setStatusText.
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Dialog 2 shows track details and dialog 3 is the "getting track info" progress dialog. Any
     * other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept so onPrepareDialog and onSaveInstanceState can reach its
                // children later; a new view is inflated each time dialog 2 is created.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .a()
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            // Closing dialog 2 by button or by cancel clears showingTrackInfo.
                            // Otherwise a recreated activity would open it again from saved state.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .a(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .b();
                break;

            case 3:
                // No progress value is ever set; the dialog shows only the getting_track_info
                // message until it is removed.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog(3) builds a new one and onPrepareDialog starts a new fetch.
                        // Nothing happens if no task is running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                // Other ids are built by the superclass.
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is refilled every time it is shown, because a managed dialog keeps its views
        // between showings and onPrepareDialog runs before each one.
        if (id == 2) {
            // Each section (artist, album, year, stream details, description) shows its heading,
            // divider and text only when its value is non-empty, and hides all three otherwise.
            // The title always shows, falling back to track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // The same three lookups are repeated for each section; any view missing from the
                // layout is simply skipped.
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the description text has been laid
                        // out. trackInfoScrollY is the offset restored from saved state, or 0 for
                        // a new dialog.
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
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Progress dialog 3 is where fetching starts: showing it picks the source for the
            // track-info task, and the task's result closes it through showTrackInfo.
            final AudioItem trackItem = trackInfoItem;
            // Without an item there is nothing to fetch, and the branch at the end removes dialog
            // 3 again.
            if (trackItem != null) {
                boolean isWebStream = trackItem.trackType.isLiveStream();
                if (isWebStream) {
                    // A live stream whose uri equals lastBad7Html is not fetched again; empty info
                    // is shown at once.
                    if (isNewHtml(trackItem.uri)) {
                        trackInfoItem = trackItem;
                        // The task gets a TrackInfoDownloadCallback built from this activity and
                        // the item. It is stored in trackInfoTask so that cancelling dialog 3 or
                        // destroying the activity can cancel it.
                        ShoutcastInfoTask task = new ShoutcastInfoTask(new TrackInfoDownloadCallback(this, trackItem));
                        trackInfoTask = task;
                        task.execute(trackItem.uri);
                    } else if (handler != null) {
                        handler.post(new ShowTrackInfoRunnable(this, trackItem));
                    }
                } else {
                    trackInfoItem = trackItem;
                    // The asset and URL paths share this one TrackInfoLoadCallback for the item.
                    TrackInfoCallback listener = new TrackInfoLoadCallback(this, trackItem);

                    if (trackItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            // Asset names are relative to the playlist folder. For example, folder
                            // "audio" and uri "ep1.mp3" open "audio/ep1.mp3"; a null or empty
                            // folder leaves the uri unchanged.
                            String filename = trackItem.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            // openFd works only for assets stored uncompressed; otherwise, or when
                            // the file does not exist, it throws an IOException and the error path
                            // below runs.
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // The dialog is removed through a posted call rather than directly, so
                            // the removal runs after the current prepare-and-show sequence has
                            // finished.
                            if (handler != null) {
                                handler.post(new TrackInfoErrorRunnable30036(this));
                            }
                        }
                    } else {
                        // Any item that is neither an asset nor a live stream is looked up by its
                        // uri on a background task.
                        TrackInfoUrlTask task = new TrackInfoUrlTask(listener);
                        trackInfoTask = task;
                        task.execute(trackItem.uri);
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used by requestWriteSettingsPermission. If the user granted the setting,
        // the stored request continues to the storage permission step; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both fields must still be set; a request that was cleared in the meantime is not
                // continued.
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestSoundPermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        // Forwarded to the superclass for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 come from requestSoundPermission and map to the RingtoneManager ringtone,
     * notification and alarm types. The pending request is cleared after every result, granted or
     * not.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array means the request was interrupted and is treated as
                // a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // Unknown codes go to the superclass; the pending request is still cleared
                // afterwards.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * False for null and for the uri recorded as lastBad7Html, so that uri is not fetched again.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBad7Html);
    }

    /**
     * True only with a bound cache service, a non-empty uri and an existing file at its cache
     * path.
     */
    private boolean isFileInCache(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getString(uri)).exists();
    }

    /**
     * The requested flag keeps repeated onStart calls from binding twice before the connection
     * arrives. onStop resets both flags after unbinding.
     */
    private void startAudioService() {
        if (!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev245803.app720197.audio.action.START", null, this,
                    AudioService.class);
            // Player type 2 is written to every play intent and to audioService.playerType in this
            // class; the values must stay equal.
            serviceIntent.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);
            // BIND_AUTO_CREATE creates the service if needed; the connection result arrives in
            // audioConnection.
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Returns "podcast_event", the lower-cased activity type followed by "_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Builds share text such as "Intro (Host, Show, <date>) ep1.mp3" inside the listening_to
     * string. Each part in parentheses appears only if non-empty, joined by ", ", and the uri
     * follows after a space. Without a title, only the uri is used.
     */
    private String buildNowPlayingText(AudioItem trackItem) {
        String messageText = "";
        if (trackItem != null) {
            String trackTitle = trackItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = trackItem.artist;
                String trackAlbum = trackItem.album;
                String trackDate = trackItem.pubDate;

                boolean trackArtistFound = trackArtist != null && trackArtist.length() > 0;
                boolean trackAlbumFound = trackAlbum != null && trackAlbum.length() > 0;
                boolean trackDateFound = trackDate != null && trackDate.length() > 0;

                // Example: artist "Host", no album and a pubDate give "Intro (Host, <date>)"; an
                // album alone gives "Intro (Show)"; with none of the three there are no
                // parentheses at all.
                if (trackArtistFound || trackAlbumFound || trackDateFound) {
                    trackTitle += " (";
                    if (trackArtistFound) {
                        trackTitle += trackArtist;
                        if (trackAlbumFound) {
                            trackTitle += ", " + trackAlbum;
                        }
                        if (trackDateFound) {
                            // DateParser.parse turns the raw pubDate into a date, which is
                            // formatted with abbreviated names and the date part only.
                            trackTitle += ", " + DateUtils.formatDateTime(
                                    this, DateParser.parse(trackDate).getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE
                            );
                        }
                    } else if (trackAlbumFound) {
                        trackTitle += trackAlbum;
                        if (trackDateFound) {
                            trackTitle += ", " + DateUtils.formatDateTime(
                                    this, DateParser.parse(trackDate).getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE
                            );
                        }
                    } else if (trackDateFound) {
                        trackTitle += DateUtils.formatDateTime(
                                this, DateParser.parse(trackDate).getTime(),
                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE
                        );
                    }

                    trackTitle += ")";
                }

                // trackTitle is non-empty in this branch, so a space always separates it from the
                // uri.
                if (trackTitle.length() > 0) {
                    trackTitle += " ";
                }
                trackTitle += trackItem.uri;

                messageText = trackTitle;
            } else {
                // Without a title only a non-empty uri is used; otherwise the text inside
                // listening_to stays empty.
                String trackName = trackItem.uri;
                if (trackName != null && trackName.length() > 0) {
                    messageText = trackItem.uri;
                }
            }
        }

        // Every path, including the empty one, returns the listening_to string with the text
        // filled in.
        return getString(R.string.listening_to, messageText);
    }

    /**
     * Makes position the current track, hands the playlist to the service and starts playback. A
     * resume position stored by the cache service for this uri is sent as SEEK_TO when it is 0 or
     * more.
     */
    private void playTrack(int position) {
        AudioItem track = null;
        if (playlist != null) {
            // The current index changes even if playback then cannot start because the adapter or
            // service is missing.
            playlist.setCurrentIndex(position);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null) {
            // The track is read from the adapter at the same position, so the adapter must hold
            // the screen playlist for the index to match.
            track = (AudioItem)((EpisodeListAdapter)adapter).getItem(position);
        }

        if (track != null && audioService != null) {
            // The playlist is handed to the service before the play intent, so TRACK_INDEX refers
            // to this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", position);

            int seekPosition = -1;
            if (audioCacheService != null) {
                seekPosition = audioCacheService.getInt(track.uri);
                if (seekPosition >= 0) {
                    playIntent.putExtra("com.mivorio.dev245803.app720197.extra.SEEK_TO",
                            seekPosition);
                }
            }

            startService(playIntent);

            // The title view is looked up again on the next status update.
            trackTitleText = null;
            // If the service is not yet bound, the play intent is also used to bind it.
            if (!audioServiceBound) {
                audioBindRequested = true;
                // The binding request reuses the play intent and sets audioBindRequested, so
                // onStart does not bind a second time.
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Shows the message with one click listener, which tells the buttons apart through its which
     * argument, and a cancel listener; both the write-settings step and the storage-permission
     * step use it.
     */
    private void showPermissionDialog(
            String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.b(message);
        builder.a(listener);
        builder.b(listener);
        builder.a(cancelListener);
        builder.b().show();
    }

    /**
     * Stores the request in the pending fields first, because the rationale dialog and
     * onRequestPermissionsResult read them rather than the arguments. The permission request code
     * equals the sound type (1 ringtone, 2 notification, 3 alarm), which is how the result is
     * mapped back.
     */
    private void requestSoundPermission(int type, final int position) {
        pendingRequestType = type;
        pendingTrackIndex = position;

        // Setting a sound requires WRITE_EXTERNAL_STORAGE; when it is already held, the else
        // branch sets the sound at once.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is shown only when the platform asks for it. Declining or
            // cancelling clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Podcast30036.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dlg) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        };
                showPermissionDialog(message, listener, cancelListener);
            } else {
                // No rationale is needed, so the system dialog is requested directly with the type
                // as request code; the answer arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // we already have the required permission from the user
            switch (type) {
                case 1:
                    setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // When permission is already held, the sound is set at once and nothing stays pending.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Below API 23 (M) the permission is granted at install time, so the answer is always true
     * there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Settings.System.canWrite reports whether the user has allowed this app to modify
            // system settings.
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Sends the user to the system screen for changing system settings for this app's package.
     * Returning from it arrives in onActivityResult with request code 50, which then continues
     * with requestSoundPermission.
     */
    private void requestWriteSettingsPermission(int type, final int position) {
        pendingRequestType = type;
        pendingTrackIndex = position;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // ACTION_MANAGE_WRITE_SETTINGS opens the system page where the user can
                        // allow this app to modify system settings.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package in this uri must be this app's application id, or the
                        // settings screen opens for another app.
                        intent.setData(Uri.parse("package:com.mivorio.dev245803.app720197"));
                        // Request code 50 is the value onActivityResult checks to continue the
                        // flow.
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dlg) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };
        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Prefers the screen playlist's mode, then the service's, then SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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
     * The text is kept in statusText so onSaveInstanceState can save it and onCreate can reapply
     * it. The view is looked up lazily because onStop clears the reference.
     */
    private void setStatusText(final String text) {
        statusText = text;
        if (trackTitleText == null) {
            trackTitleText = findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, accepting a copy no older than
     * maxAgeMillis. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev245803.app720197.Podcast30036.PlaylistManager.action.LOAD",
                null, this, Podcast30036_PlaylistManager.class);
        // The file name is shared by load, expand and save, so all three work on the same saved
        // playlist.
        loadIntent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.FILENAME", "Podcast30036_playlist.json");
        // For example, 86400000 accepts a copy saved up to a day ago; onCreate passes 0 while
        // track info is pending.
        loadIntent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Ends the lookup: the task and the pending item are cleared, as showTrackInfo does first.
     */
    void clearTrackInfoLookup() {
        // Dialogs and the info strings are left untouched.
        trackInfoTask = null;
        trackInfoItem = null;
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
     * May be called from a task's result listener. All field and dialog work is therefore posted
     * to handler, which was created with the activity on the main thread. Task and item are
     * cleared first so onSaveInstanceState no longer records a fetch in progress.
     */
    void showTrackInfo(final AudioItem trackItem, final TrackInfo trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dialog 3 is removed first, so the progress dialog is gone before dialog 2
                    // appears.
                    removeDialog(3);

                    // With no stream details, only the item's own title is shown and the stream
                    // section stays empty, which hides it in onPrepareDialog.
                    if (trackInfo == TrackInfo.empty() || trackInfo == null) {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        // The platform line separator joins every line built below.
                        String eol = System.getProperty("line.separator");
                        // For example, item title "Live" and stream title "Song" give "Live", an
                        // empty line, then "Song", using the platform line separator.
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = trackItem.title + eol + eol + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }
                        // Five lines: online or offline (any non-zero status counts as online),
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        trackInfoShoutcast =
                                (trackInfo.streamStatus != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) +
                                        eol +
                                        getString(R.string.metadata_current_listeners,
                                                trackInfo.currentListeners, trackInfo.uniqueListeners) +
                                        eol +
                                        getString(R.string.metadata_peak_listeners,
                                                trackInfo.peakListeners) +
                                        eol +
                                        getString(R.string.metadata_max_listeners,
                                                trackInfo.maxListeners) +
                                        eol +
                                        getString(R.string.metadata_bitrate,
                                                trackInfo.bitrate);
                    }

                    // Artist, album and year are cleared so values from a previous track are not
                    // shown; the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    // A new result always opens at the top, unlike a recreated dialog, which
                    // restores the saved offset.
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog, and onPrepareDialog fills the views only
                    // while it is true.
                    showingTrackInfo = true;
                    // showDialog(2) goes through onPrepareDialog, which fills the views from the
                    // fields set just above.
                    showDialog(2);

                    isNewHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * Hands a freshly loaded or expanded playlist to the audio service and carries over the
     * service's position. If the service plays a list that is neither the current screen playlist
     * nor the same as newPlaylist, the method returns early and the service keeps its own list.
     * Otherwise the current track is found in newPlaylist, the playback state is copied, and the
     * service is switched to newPlaylist.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Nothing happens without a service or without a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service already holds the screen's own instance, no index search is
                // needed and only the state copy and hand-over below run.
                if (!servicePlaylist.isSameInstance((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // find the service's current track in the new playlist
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's stored index is trusted only if the item at that index is
                    // still the one the service reports as current. Otherwise the item is looked
                    // up in the new list, first as an item and then by uri. If neither lookup
                    // finds it, the index stays -1 and isValidIndex leaves the new list's current
                    // index unchanged.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Example: the service reports item B, but its stored index 4 now
                            // holds A. B is then searched in newPlaylist, first as an item and
                            // then by uri, and if it is found at 2, that becomes the current
                            // index.
                            trackIndex = newPlaylist.indexOfItem(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The state is copied even when the service list matched the screen playlist. This
                // lets the adapter show the service's real Playing/Paused/Stopped state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached whenever the early return did not happen, including when the service had no
            // playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Asks SetRingtoneService to install the track as the given RingtoneManager type. Each failure
     * shows a toast instead: storage not mounted, no playlist, an invalid index, or a live stream.
     */
    private void setTrackAsSound(int position, int type) {
        String storageState = Environment.getExternalStorageState();
        // External storage must be mounted; any other state shows a toast naming the sound type.
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem trackItem = null;
                // An out-of-range index leaves trackItem null and shows the could-not-get-item
                // toast.
                if (playlist.isValidIndex(position)) {
                    trackItem = playlist.getItem(position);
                }
                if (trackItem != null) {
                    boolean isWebStream = trackItem.trackType.isLiveStream();
                    if (isWebStream) {
                        Context context = this;
                        String message = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type));
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager telephonyManager =
                                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // A ringtone is refused only on devices with no phone radio; notification
                        // and alarm sounds are still allowed there. A missing TelephonyManager is
                        // treated as a phone.
                        boolean noPhone = telephonyManager != null
                                && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;

                        if (noPhone && type == RingtoneManager.TYPE_RINGTONE) {
                            Context context = this;
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        } else {
                            // The item, the playlist folder and the RingtoneManager type go to
                            // SetRingtoneService; its RINGTONE_SET or ERROR broadcast reaches
                            // SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev245803.app720197.SetRingtoneService.AUDIO_ITEM", trackItem);
                            intent.putExtra("com.mivorio.dev245803.app720197.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev245803.app720197.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Context context = this;
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }
            } else {
                Context context = this;
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        } else {
            Context context = this;
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        final String result;

        // The values here are RingtoneManager constants, as passed by setTrackAsSound, not the 1
        // to 3 group codes.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                return result;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return result;
    }

    /**
     * Applies the mode to the service and the screen playlist and stores its name under
     * REPEAT_MODE. commit writes synchronously. The single toast is reused, so rapid taps replace
     * its text instead of queueing toasts.
     */
    // Applies the shuffle mode to the activity's playlist and shows a non-empty message
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Only the screen playlist's mode is changed here; neither the service nor the preferences
        // are updated.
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


    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // The repeat mode goes to the service and to the screen playlist, each only if it exists.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // The mode is stored by its constant name, for example "ALL_TRACKS", in a private
        // preferences file with a fixed name.
        SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev245803.app720197.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            if (toastMessage != null && toastMessage.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * The adapter is created once; later calls swap in the current playlist and, when bound, the
     * cache store. The scroll position saved by saveListState is restored each time.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }

        boolean noAdapter = recyclerView.getAdapter() == null;
        if (noAdapter) {
            // The adapter receives this activity three times, the playlist, the cache service,
            // which may still be null, and the row layout.
            recyclerView.setAdapter(
                    new EpisodeListAdapter(this, this, this, playlist, audioCacheService,
                            R.layout.podcast_list_row_podcast30036));
        } else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((EpisodeListAdapter)adapter).setPlaylist(playlist);
                if (audioCacheService != null) {
                    ((EpisodeListAdapter)adapter).setCacheStore(audioCacheService);
                }
            }
        }

        // getPreferences uses this activity's private file, the same one saveListState writes
        // listIndex to; a missing value scrolls to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int scrollIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }

        // A pending refresh starts track 0 only if the service is stopped, or paused on another
        // list. The flag stays set until both playlist and service exist, so the audio connection
        // can act on it instead.
        if (refreshPending) {
            if (playlist != null && audioService != null) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }

                refreshPending = false;
            }
        }
    }

    /**
     * NO_POSITION (-1) when no row is fully visible is stored as 0. The player state and current
     * index are saved alongside.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // Example: if row 3 is partly hidden and row 4 is the first fully visible one, 4 is
            // saved and updateList later scrolls back to it.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The playback state is saved by name and the current index as it is,
                        // which may be -1.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds an empty playlist with the same path, modes and detail class as onCreate and hands it
     * to the manager, which expands it from the resource arrays and then saves it.
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev245803.app720197.Podcast30036.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast30036_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Podcast30036/podcast_playlist_720197_245803_30036";
        builder.orderMode = Playlist.OrderMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev245803.app720197.Podcast30036_Episode";

        // This local shadows the field, so the screen playlist stays unchanged until
        // PLAYLIST_EXPANDED delivers the manager's result.
        Playlist playlist = builder.build();
        // The empty playlist is handed to the manager before the EXPAND intent is sent, in the
        // same order savePlaylist uses for SAVE.
        Podcast30036_PlaylistManager.setCurrentPlaylist(playlist);

        expandIntent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast30036_track_files);
        expandIntent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast30036_track_titles);
        expandIntent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast30036_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast30036_track_types);
        expandIntent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.FILENAME", "Podcast30036_playlist.json");
        // With SAVE_AFTER_EXPANDING set, the receiver's EXPANDED branch sends no save of its own.
        expandIntent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAnimation();
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev245803.app720197.Podcast30036.PlaylistManager.action.SAVE",
                null, this, Podcast30036_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.FILENAME", "Podcast30036_playlist.json");
        // The manager saves whatever playlist is current, so it has to be set before the save
        // intent is sent.
        Podcast30036_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The transport buttons and AudioServiceReceiver use this to decide whether the service is
     * playing this screen's list.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * If the refresh menu item does not exist yet, the request is remembered and
     * onCreateOptionsMenu starts the spinner once the item is created.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            // expandActionView shows the refresh item's action view, which serves as the spinner.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the item if it exists and always clears the pending flag, so a later menu creation
     * does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Shows the service position on the seek bar. It reschedules itself every 1000 ms only while
     * playing, and a position of -1 shows "0:00".
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // The same value drives both the seek bar and the time text.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        if (currentTimeText == null) {
                            currentTimeText = findViewById(R.id.time_current);
                        }
                        if (currentTimeText != null) {
                            currentTimeText.setText(FormatUtils.formatMillis(position));
                        }
                    } else {
                        seekBar.setProgress(position);
                        if (currentTimeText == null) {
                            currentTimeText = findViewById(R.id.time_current);
                        }
                        if (currentTimeText != null) {
                            currentTimeText.setText("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        // The next update is posted on the seek bar's queue; once the service is
                        // no longer playing, the chain ends until something posts the updater
                        // again.
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each run shows or hides the current-time view and flips blinkVisible. It never posts itself,
     * so any repetition must come from whoever runs it.
     */
    private Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                // The flag is flipped after it has been applied, so successive runs alternate
                // between visible and invisible.
                blinkVisible = !blinkVisible ? true : false;
            }
        }
    };

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED both replace the screen
     * playlist with the manager's current playlist, reset repeat mode to OFF and reapply the
     * shuffle mode.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED and EXPANDED run the same steps, except that only LOADED saves again and only
            // EXPANDED stops the spinner.
            if ("com.mivorio.dev245803.app720197.Podcast30036.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sameList must be computed before playlist is replaced below, because it compares
                // the service's list with the old screen playlist. A service with no playlist at
                // all counts as a match, so it also gets the new list.
                boolean sameList = audioService != null && (
                        audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast30036_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The sync uses the new list; updateList then shows it and restores the scroll
                    // row.
                    syncPlaylistWithService(newPlaylist);
                    updateList();
                    // A loaded playlist is saved again after syncing. After expansion, the manager
                    // saves on its own because expandPlaylist sets SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Rebuilds the options menu so the go-to-current-track item reflects the new
                    // list.
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev245803.app720197.Podcast30036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the playlist is expanded from its sources instead.
                expandPlaylist();
            } else if ("com.mivorio.dev245803.app720197.Podcast30036.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameList = audioService != null && (
                        audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast30036_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(newPlaylist);
                    updateList();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner stops even when the manager has no playlist to hand over.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev245803.app720197.Podcast30036.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev245803.app720197.Podcast30036.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives by name in the STATUS extra.
                String statusName = intent.getStringExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException if the status name is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING stops the spinner here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives cache service broadcasts. Each download-related action looks its uri up in the
     * current playlist and ignores uris that are not in it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // A status change only redraws the rows; the adapter reads the new states from its
                // cache store.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev245803.app720197.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    int trackIndex = -1;
                    if (playlist != null) {
                        // A uri that is not in this playlist gives -1 and is ignored.
                        trackIndex = playlist.indexOfUri(fromUri);
                    }
                    // Autoplay happens only when the download request set AUTOPLAY; context-menu
                    // group 11 sets it and group 12 does not. The playlist is handed to the
                    // service before the play intent, so TRACK_INDEX refers to this list.
                    if (trackIndex != -1) {
                        boolean autoplay = intent.getBooleanExtra(
                                "com.mivorio.dev245803.app720197.extra.AUTOPLAY", false);
                        if (autoplay) {
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setActive(true);
                            }
                            // The action string is written out rather than taken from
                            // audioService, so the play request works even before the service is
                            // bound.
                            Intent playIntent = new Intent("com.mivorio.dev245803.app720197.audio.action.PLAY",
                                    null, Podcast30036.this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);
                            startService(playIntent);

                            // Binds the audio service if it is not bound or already requested, so
                            // the screen receives the playback that was just started.
                            startAudioService();
                        }
                    }
                }
            } else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean inPlaylist = false;
                    if (playlist != null) {
                        int location = playlist.indexOfUri(fromUri);
                        inPlaylist = location != -1;
                    }
                    if (inPlaylist) {
                        // The deletion toast appears only for uris in this playlist; the rows are
                        // not redrawn here.
                        Toast.makeText(Podcast30036.this, R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FILENAME");
                // Only the load of this screen's cache file, the name passed in cacheConnection,
                // triggers pruning. Loads of other files are ignored.
                if (filename != null && filename.equals("Podcast30036_cache.dat")) {
                    // Pruning starts once this screen's cache file has been loaded, so the records
                    // it checks reflect the loaded file.
                    pruneCacheTask = new PruneCacheTask();
                    if (pruneCacheTask != null) {
                        pruneCacheTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.ERROR".equals(action)) {
                // Cache errors with a non-empty message are shown as a long toast; others are
                // dropped.
                String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast30036.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Receives playback broadcasts. They are ignored while the service plays a different playlist,
     * so another list's position or errors never show on this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev245803.app720197.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.STATE");
                int id = intent.getIntExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 0);
                // A state change redraws all rows so each row's state follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev245803.app720197.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when missing, which resets the bar and
                    // shows the start time.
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
                String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Errors replace the status text, which is also saved for recreation; a null
                    // message is ignored.
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart so both result actions are received; neither branch changes anything
     * on screen.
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
     * Runs on a background thread and brings the cache records for every track in playlist into
     * line with the files on disk and with what the audio service is doing. onStop cancels it, and
     * each loop checks isCancelled so a cancelled run stops between tracks.
     */
    final class PruneCacheTask extends AsyncTask<Void, Void, Boolean> {
        public PruneCacheTask() {
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            boolean dataChanged = false;

            // Without a playlist or a cache service nothing is checked and the result is false.
            if (playlist != null && audioCacheService != null) {
                // Readable storage is needed to keep a downloaded flag, and writable storage is
                // needed to queue a QUEUED track again.
                boolean autoDeleteInternal =
                        StorageUtils.isStorageReadable();
                boolean autoRemoveQueued =
                        StorageUtils.isStorageWritable();
                if (audioService != null) {
                    // The comparison is made once before the loop, so every track is checked
                    // against the same service state.
                    boolean sameList = playlist.isSameAs(
                            audioService.getPlaylist());
                    AudioItem currentItem = null;
                    if (sameList) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        // sameTrack is only ever used together with sameList, so when the lists
                        // differ the placeholder's comparison result does not matter.
                        currentItem = AudioItem.empty();
                    }

                    int playlistCount = playlist.size();
                    for (int i = 0; !isCancelled() && i < playlistCount; ++i) {
                        AudioItem trackItem = playlist.getItem(i);
                        if (trackItem != null) {
                            String trackUri = trackItem.uri;
                            boolean sameTrack = trackItem.isSameAs(currentItem);
                            boolean pruned = false;
                            if (audioCacheService.contains(trackUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(trackUri);
                                // drop the cached flag if the file is gone
                                if (cacheItem.downloaded) {
                                    // Example: with readable storage and the file present, pruned
                                    // is true and the flag stays; if the file is missing or
                                    // storage is unreadable, the downloaded flag is set to false.
                                    pruned =
                                            autoDeleteInternal && isFileInCache(
                                                    trackUri);
                                    if (!pruned) {
                                        audioCacheService.putBoolean(trackUri, false);
                                        dataChanged = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // A track left QUEUED is queued again for download (without
                                // autoplay) if downloads are currently possible. Live streams and
                                // tracks that are not downloadable stay as they are.
                                if (autoRemoveQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isRemote()) {
                                        boolean webStream = trackItem.trackType.isLiveStream();
                                        if (!webStream) {
                                            // Queuing again sends no autoplay, so finishing that
                                            // download starts nothing.
                                            audioCacheService.download(trackUri, false,
                                                    false);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING record that does not belong to the
                                    // service's current track is left over from earlier playback,
                                    // so it is reset to STOPPED.
                                    if (!sameList || !sameTrack) {
                                        audioCacheService.putItem(trackUri,
                                                CacheItem.CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }
                            // The record of the service's current track is rewritten from the live
                            // player state. It becomes STREAMING or PLAYING while playing and
                            // PAUSED while paused, and is left unchanged when stopped.
                            if (sameList && sameTrack) {
                                if (audioService.isPlaying()) {
                                    boolean streaming = audioService.isStreaming();
                                    if (streaming) {
                                        audioCacheService.putItem(trackUri,
                                                CacheItem.CacheState.STREAMING);
                                        dataChanged = true;
                                    } else {
                                        audioCacheService.putItem(trackUri,
                                                CacheItem.CacheState.PLAYING);
                                        dataChanged = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.putItem(trackUri,
                                            CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are checked; playback states are
                    // left as they are.
                    int playlistCount = playlist.size();
                    for (int i = 0; !isCancelled() && i < playlistCount; ++i) {
                        AudioItem trackItem = playlist.getItem(i);
                        if (trackItem != null) {
                            String trackUri = trackItem.uri;
                            if (audioCacheService.contains(trackUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(trackUri);
                                if (cacheItem.downloaded) {
                                    boolean pruned =
                                            autoDeleteInternal && isFileInCache(
                                                    trackUri);
                                    if (!pruned) {
                                        audioCacheService.putBoolean(trackUri, false);
                                        dataChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(dataChanged);
        }

        @Override
        protected void onPostExecute(Boolean dataChanged) {
            // The adapter is refreshed only when a record actually changed and the task was not
            // cancelled. A cancelled task's result is dropped.
            if (!isCancelled()) {
                if (dataChanged && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; a key changed on one side only makes
     * the other side read defaults after recreation.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Connection to the audio service. If the service has no playlist or an empty one, it is given
     * this screen's playlist. If it already holds the same list, the screen adopts the service's
     * instance, so the current index and state are shared rather than copied.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The binder is cast to ServiceBinder and the service taken from its serviceReference.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;
            // Nothing is synced until the screen has a playlist; the options menu is still
            // refreshed below.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSameAs(serviceList)) {
                    // Adopting the service's instance means later index and state changes made by
                    // either side are seen by both.
                    playlist = serviceList;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        ((EpisodeListAdapter)adapter).setPlaylist(serviceList);
                    }
                }

                // Pruning runs on every audio connect because the current-track records depend on
                // the service state that just became available.
                pruneCacheTask = new PruneCacheTask();
                if (pruneCacheTask != null) {
                    pruneCacheTask.execute();
                }

                // A refresh that asked for autoplay before the service was connected is carried
                // out here, starting at track 0.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Re-runs onPrepareOptionsMenu so the "go to current track" item reflects the
            // now-known service playlist.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            audioServiceBound = false;
        }
    };
    /**
     * Connection to the cache service. play is called with the same file name that
     * AudioCacheServiceReceiver checks for in the LOADED broadcast; that broadcast starts another
     * prune and refreshes the list.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The same ServiceBinder unwrapping as in the audio connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            cacheServiceBound = true;
            String filename = "Podcast30036_cache.dat";
            audioCacheService.play(filename);

            // setActive is called only when the service is playing this screen's list.
            boolean connected = audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist());
            if (connected) {
                audioService.setActive(true);
            }

            // The adapter reads download states through this store. onStop and
            // onServiceDisconnected set it back to null.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((EpisodeListAdapter)adapter).setCacheStore(audioCacheService);
            }

            pruneCacheTask = new PruneCacheTask();
            if (pruneCacheTask != null) {
                pruneCacheTask.execute();
            }
        }

        // Only the adapter's store is cleared here. The audioCacheService field keeps its last
        // value.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheStore = null;

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((EpisodeListAdapter)adapter).setCacheStore((CacheStore) null);
            }
        }
    };
    /**
     * The Blinker is created with the activity and given blinkRunnable.
     */
    private Blinker blinker = new Blinker(blinkRunnable);
}
