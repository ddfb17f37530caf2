/*
 * Shows one podcast's episode list in a RecyclerView and drives playback, downloads, ringtone
 * setting and per-episode info from it. The playlist is handed around through
 * Podcast30037_PlaylistManager's static slot: it is loaded from a saved JSON file, expanded from
 * resource arrays by the manager service, or built here directly, and the result comes back as
 * broadcasts. Two bound services do the work: AudioService plays the list and AudioCacheService
 * tracks and downloads files per uri, while CacheSyncTask brings cache records in line with the
 * disk and the player. Binding and the four broadcast receivers are set up in onStart and torn
 * down in onStop, so service-dependent code null-checks the service fields. Ringtone actions pass
 * through a settings-permission and a storage-permission step, and pendingRequestType and
 * pendingRequestItem carry the choice across those callbacks.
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

public class Podcast30037 extends MivorioActivity implements View.OnClickListener, EpisodeListAdapter.TrackSelectListener, EpisodeListAdapter.ContextMenuBuilder {
    /**
     * -1 means no id has been fetched yet; onCreate fills it from ActivityIds, and it is later
     * used to look up the screen title for the fallback share text.
     */
    int activityId = -1;
    /**
     * The list this screen shows. It is replaced by the manager's copy after load or expand
     * broadcasts, and onServiceConnected swaps in the service's own instance when both describe
     * the same list, so playback cursor moves made by the service show up here.
     */
    private Playlist playlist;
    private CacheStore cacheList;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The latest cache reconciliation run; onStop cancels it so the background loop stops at its
     * next isCancelled check.
     */
    private CacheSyncTask cacheSyncTask;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private View trackInfoView;
    private TextView trackTitleView;
    /**
     * Dialog state for the track-info dialog: showTrackInfo fills these fields, onPrepareDialog
     * copies them into the views, and onSaveInstanceState and onCreate carry them across
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment showTrackInfo opens the info dialog until its button or cancel is used.
     * It decides whether the scroll offset is saved and whether onPrepareDialog fills the views.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched. It stays non-null while a fetch runs and is saved in
     * the Bundle; onCreate uses its presence to force a max age of 0 on the playlist load.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose info fetch failed. Declared volatile so a write from a
     * fetch callback is seen by other threads; isNewBadHtml compares against it so the same stream
     * is not fetched again.
     */
    volatile String lastBadHtml;
    /**
     * -1 means no ringtone request is in flight. Otherwise 1, 2 or 3 pick ringtone, notification
     * or alarm, and the same number is reused as the runtime-permission request code.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist position waiting for the permission result; cleared to -1 together with
     * pendingRequestType on every outcome.
     */
    private int pendingRequestItem = -1;
    private AudioService audioService;
    private PlaybackMode playerType = PlaybackMode.STREAM;
    private Toast toast = null;
    private int unsetPosition = -536870913;
    private int unsetDuration = -536870913;
    private boolean playlistExpandable;
    private boolean needsPlaylistRefresh;
    private boolean retainingInstance;
    private int toolbarColor;
    /**
     * Set when showRefreshProgress runs before the refresh menu item exists; onCreateOptionsMenu
     * replays the spinner once the item is built. It is also kept in the saved Bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh entry in the options menu; it is true only for playlists that
     * Playlist.isExpandable accepts.
     */
    private boolean needRefreshAction;
    /**
     * serviceBound becomes true only in onServiceConnected, while serviceBindRequested is set as
     * soon as bindService is called. Together they stop a second bind before the first answer
     * arrives, and onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioCacheService audioCacheService;
    /**
     * Same pair of flags as for the audio service, used for the cache service binding.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private String statusText;
    /**
     * Gates for the context-menu entries and for the share action in the options menu;
     * shareActionEnabled starts false, so the share item is removed from the toolbar menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = false;
    /**
     * Flipped on each run of blinkController, so the time label alternates between visible and
     * invisible.
     */
    private boolean timeVisible = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Created when the activity object is built, so it is bound to the main looper. Fetch
     * callbacks post their dialog and toast work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Builds "title (artist, album, date) uri" for sharing and wraps it in the listening_to
     * string. Each part in brackets appears only if non-empty. For example, title "Intro", artist
     * "Band", no album and no date gives "Intro (Band) " followed by the uri. With no title, only
     * the uri is used.
     */
    private String buildNowPlayingText(AudioItem item) {
        String message = "";

        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            message = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.pubDate;
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);

            // The bracket is added only if at least one of artist, album or date is present, so a
            // bare title never gets an empty "()".
            if (hasArtist || hasAlbum || hasYear) {
                message += " (";
                if (hasArtist) {
                    message += artist;
                    if (hasAlbum) {
                        message += ", " + album;
                    }
                    if (hasYear) {
                        // pubDate is parsed and shown as an abbreviated date, not as the raw
                        // stored string. The same formatting repeats in each branch so that the
                        // comma only appears after a preceding part.
                        message += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (hasAlbum) {
                    message += album;
                    if (hasYear) {
                        message += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (hasYear) {
                    message += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
                message += ")";
            }

            // The title is non-empty at this point, so a space always separates the text from the
            // appended uri.
            if (message.length() > 0) {
                message += " ";
            }

            message += item.uri;
        } else {
            if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
                message = item.uri;
            }
        }

        // The wrapper is applied even when message is still empty, such as for a null item, so
        // callers get the template text rather than an empty string.
        message = getString(R.string.listening_to, message);
        return message;
    }

    /**
     * Second step of the ringtone flow, after any WRITE_SETTINGS step. The type and position are
     * stored first, because a runtime-permission answer comes back in onRequestPermissionsResult
     * and only carries the request code. If storage access is already granted, setAsRingtone runs
     * at once and the pending pair is cleared.
     */
    private void requestStorageForRingtone(int type, int position) {
        pendingRequestType = type;
        pendingRequestItem = position;
        boolean asked = false;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says an explanation is due, the request is sent only after the user
            // accepts the dialog. Declining or cancelling it drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast30037.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingRequestItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestItem = -1;
                    }
                });
            } else {
                // The type doubles as the request code, so onRequestPermissionsResult can tell
                // ringtone (1), notification (2) and alarm (3) apart.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }

            asked = true;
        }

        if (!asked) {
            // Maps the request type to the RingtoneManager constant. An unknown type does nothing
            // here, but the pending pair is still cleared.
            switch (type) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingRequestItem = -1;
        }
    }

    /**
     * Asks the manager service to read the saved playlist JSON if it is no older than
     * maxAgeMillis. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * starts a fresh expand through refreshPlaylist. 86400000 ms is 24 hours.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev245803.app720197.Podcast30037.PlaylistManager.action.LOAD", null, this, Podcast30037_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.FILENAME", "Podcast30037_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Nothing to do here: showDialog(2) follows, and onPrepareDialog fills the views from the trackInfo fields.
     */
    void updateTrackInfoViews() {
    }

    /**
     * Called by the track-info helpers; this screen has nothing of the kind to change.
     */
    void hideFacebookButton() {
    }

    /**
     * Called by the track-info helpers; this screen has nothing of the kind to change.
     */
    void showFacebookButton() {
    }

    /**
     * Runs from fetch callbacks, which may come off the main thread, so the task and pending
     * references are cleared at once and all view work is posted to the handler. The posted step
     * closes the progress dialog, fills the trackInfo fields and opens the info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    // With no stream data only the item title is shown, and the empty stats text
                    // hides that section in onPrepareDialog.
                    if ((trackInfo == null) || (trackInfo == TrackInfo.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String ls = System.getProperty("line.separator");

                        if (trackInfo.getSongTitle().length() > 0) {
                            // The song title sits two line breaks below the item title: title
                            // "Show" and song "Tune" give "Show", a blank line, then "Tune".
                            trackInfoTitle = item.title + ls + ls + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A streamStatus of 0 reads as offline and any other value as online.
                        // Listener counts and bitrate follow on separate lines.
                        trackInfoShoutcast = trackInfo.streamStatus == 0
                                ? getString(R.string.metadata_status_offline)
                                : getString(R.string.metadata_status_online);
                        trackInfoShoutcast += ls + getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners) + ls +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + ls +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + ls +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    // Artist, album and year are blanked on each display, so values from an
                    // earlier item never show up in the new dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFORMATION);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Background pass over every playlist item that brings the cache service's records in line
     * with the disk and the player. It returns whether any record changed, and onPostExecute
     * redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            if ((playlist != null) && (audioCacheService != null)) {
                String url;
                AudioItem nowPlayingItem;
                // Storage readability and writability are read once per pass instead of once per
                // item.
                boolean storageReadable = StorageUtils.isStorageReadable();
                boolean needThisThing = StorageUtils.isStorageWritable();

                if (audioService != null) {
                    boolean isNowPlayingList = playlist.isSameAs(audioService.getPlaylist());
                    boolean isCurrent = false;

                    // When the service plays a different list, the empty item is compared instead,
                    // so no row here counts as current.
                    nowPlayingItem = (isNowPlayingList ? audioService.getCurrentItem() : AudioItem.empty());
                    // The loop also stops on cancellation, which onStop triggers; null items are
                    // skipped.
                    for (int i = 0, totalItems = playlist.size(); (i < totalItems) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        url = item.uri;
                        isCurrent = item.isSameAs(nowPlayingItem);
                        if (audioCacheService.contains(url)) {
                            CacheItem cacheItem = audioCacheService.getItem(url);
                            boolean cached = cacheItem.downloaded;
                            // A record marked downloaded counts as valid only if storage is
                            // readable and its file still exists. Otherwise the downloaded flag is
                            // cleared, so the row stops offering the file.
                            boolean cachedValid = cached && storageReadable && isCachedFileAvailable(url);

                            if (cached && (!cachedValid)) {
                                audioCacheService.putBoolean(url, false);
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;

                            // A queued remote, non-live item is restarted without autoplay, but
                            // only if storage can be written. A PLAYING or STREAMING mark is reset
                            // to STOPPED on any row that is not the service's current track.
                            if (needThisThing && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isRemote() && (!item.trackType.isLiveStream())) {
                                    audioCacheService.download(item.uri, false, false);
                                }
                            } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!isNowPlayingList || !isCurrent)) {
                                audioCacheService.putItem(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's record is set from the live player state: streaming,
                        // playing from a file, or paused. A stopped player leaves the record as it
                        // is.
                        if (isNowPlayingList && isCurrent) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.putItem(url, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    audioCacheService.putItem(url, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (audioService.isPaused()) {
                                audioCacheService.putItem(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the downloaded-file check runs; playback marks
                    // are left alone.
                    for (int i = 0, totalItems = playlist.size(); (i < totalItems) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        url = item.uri;
                        if (audioCacheService.contains(url)) {
                            CacheItem cacheItem = audioCacheService.getItem(url);
                            boolean cached = cacheItem.downloaded;
                            boolean cachedValid = cached && storageReadable && isCachedFileAvailable(url);
                            if (cached && (!cachedValid)) {
                                audioCacheService.putBoolean(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService service = audioCacheService;
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The refresh is skipped if the task was cancelled, or if recyclerView is not set yet.
            boolean changed = ((Boolean) result).booleanValue();

            if (!isCancelled() && changed && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Applies the mode to the service and the playlist, and stores it by enum name under
     * REPEAT_MODE. A single Toast is reused, so rapid changes replace its text instead of
     * stacking.
     */
    // Applies the shuffle mode to the activity's playlist and shows a non-empty message
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Shuffle mode is not written to preferences. getShuffleMode reads it back from this
        // playlist, and refreshPlaylist and the load receivers copy it into the next playlist they
        // install.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and reused by setRepeatMode too, so a fast
            // series of mode taps updates one toast.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        }
    }


    /**
     * Applies the repeat mode to the bound player and to this playlist, then stores the enum name
     * under REPEAT_MODE. A null or empty message skips the toast, which is how the options-menu
     * items change mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // commit writes synchronously, so the value is on disk before this method returns.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app720197.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            if ((message != null) && (message.length() > 0)) {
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
     * Reacts to cache-service broadcasts. Status changes redraw the list, finished downloads may
     * start playback, deletions and errors raise toasts, and the cache-file load starts a sync. It
     * relies on recyclerView, which onCreate sets before the receiver is registered in onStart.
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
            } else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev245803.app720197.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // The uri is matched against this playlist, so broadcasts for files from other
                // lists resolve to -1 and are ignored.
                String uri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    int position = -1;

                    if (playlist != null) {
                        position = playlist.indexOfUri(uri);
                    }
                    if (position != -1) {
                        // AUTOPLAY is set by the download-and-play menu action. The playlist is
                        // handed to the service before the PLAY intent names the track by index,
                        // so that index is read against this list.
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev245803.app720197.extra.AUTOPLAY", false);

                        if (autoplay) {
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setActive(true);
                            }
                            // Starting the service before binding keeps it running after this
                            // screen unbinds in onStop.
                            Intent startIntent = new Intent("com.mivorio.dev245803.app720197.audio.action.PLAY", null, Podcast30037.this, AudioService.class);
                            startIntent.putExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", position);
                            startIntent.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);
                            startService(startIntent);
                            bindAudioService();
                        }
                    }
                }
            } else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (playlist != null) {
                        if (playlist.indexOfUri(uri) != -1) {
                            // The toast is shown only for files that belong to this playlist.
                            Toast.makeText(Podcast30037.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FILENAME");
                // Only the load of this screen's cache file triggers a sync; loads of other files
                // are ignored. The sync result redraws rows again if records were corrected.
                if ((filename != null) && (filename.equals("Podcast30037_cache.dat"))) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.ERROR_MESSAGE");
                if ((message != null) && (message.length() > 0)) {
                    Toast.makeText(Podcast30037.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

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
     * Installs a playlist that the manager service loaded or expanded, keeping the player in step
     * with it. LOADED also writes the list back to disk, while EXPANDED and an expand error stop
     * the refresh spinner. NOT_LOADED falls back to expanding from the resource arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev245803.app720197.Podcast30037.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, so it compares the player with the old
                // list; it is also true when the player has no list. When true, the new list is
                // handed to the player after the adapter update.
                boolean isPlayingThisPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the swap, so the old list's shuffle choice carries over; repeat is
                // always reset to OFF on the new list.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist serializedPlaylist;

                serializedPlaylist = Podcast30037_PlaylistManager.getPlaylist();

                if (serializedPlaylist != null) {
                    playlist = serializedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    if ((audioService != null) && (playlist != null)) {
                        boolean keepPlaylist = true;
                        Playlist playingPlaylist = audioService.getPlaylist();
                        if (playingPlaylist != null) {
                            Playlist.checkState();
                            // If the player already holds this exact object, nothing needs
                            // matching. If it holds an equal list, the current track is found on
                            // the new one. If it holds a different list, keepPlaylist turns false
                            // and the player keeps its own list.
                            if (!playingPlaylist.isSameInstance((Object) playlist)) {
                                if (playingPlaylist.isSameAs(playlist)) {
                                    int playingTrackIndex = playingPlaylist.getCurrentIndex();
                                    // The player list's own index is trusted only if it still
                                    // points at the player's current item. Otherwise the new list
                                    // is searched, first by item and then by uri. Example: index
                                    // -1, item found at 2, so the new list's cursor becomes 2.
                                    if ((playingTrackIndex == -1) || (!AudioItem.areSame(playingPlaylist.getItem(playingTrackIndex), audioService.getCurrentItem()))) {
                                        // Look the playing track up by item, then by its uri.
                                        AudioItem playingItem = audioService.getCurrentItem();
                                        playingTrackIndex = -1;
                                        if (playingItem != null) {
                                            playingTrackIndex = playlist.indexOfItem(playingItem);
                                            if (playingTrackIndex == -1) {
                                                playingTrackIndex = playlist.indexOfUri(playingItem.uri);
                                            }
                                        }
                                    }
                                    // An index that is still -1 or out of range leaves the new
                                    // list's cursor untouched.
                                    if (playlist.isValidIndex(playingTrackIndex)) {
                                        playlist.setCurrentIndex(playingTrackIndex);
                                    }
                                } else {
                                    keepPlaylist = false;
                                }
                            }
                            if (keepPlaylist) {
                                // The new list takes over the player's state, so rows and context
                                // menus show the right play, pause or stop options.
                                playlist.playbackState = audioService.getPlaybackState();
                            }
                        }
                        if (keepPlaylist) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                    updateAdapter();
                    // The freshly loaded list is saved back through the manager, with the modes
                    // set above.
                    savePlaylist();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Rebuilding the options menu lets onPrepareOptionsMenu recompute whether "go
                    // to current track" is visible for the new list.
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev245803.app720197.Podcast30037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                refreshPlaylist();
            } else if ("com.mivorio.dev245803.app720197.Podcast30037.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as for PLAYLIST_LOADED, except that the expanded list is not
                // saved here. The refresh spinner is hidden afterwards, even if the manager held
                // no playlist.
                boolean isPlayingThisPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist serializedPlaylist;

                serializedPlaylist = Podcast30037_PlaylistManager.getPlaylist();

                if (serializedPlaylist != null) {
                    playlist = serializedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    if ((audioService != null) && (playlist != null)) {
                        boolean keepPlaylist = true;
                        Playlist playingPlaylist = audioService.getPlaylist();
                        if (playingPlaylist != null) {
                            Playlist.checkState();
                            if (!playingPlaylist.isSameInstance((Object) playlist)) {
                                if (playingPlaylist.isSameAs(playlist)) {
                                    int playingTrackIndex = playingPlaylist.getCurrentIndex();
                                    if ((playingTrackIndex == -1) || (!AudioItem.areSame(playingPlaylist.getItem(playingTrackIndex), audioService.getCurrentItem()))) {
                                        // Look the playing track up by item, then by its uri.
                                        AudioItem playingItem = audioService.getCurrentItem();
                                        playingTrackIndex = -1;
                                        if (playingItem != null) {
                                            playingTrackIndex = playlist.indexOfItem(playingItem);
                                            if (playingTrackIndex == -1) {
                                                playingTrackIndex = playlist.indexOfUri(playingItem.uri);
                                            }
                                        }
                                    }
                                    if (playlist.isValidIndex(playingTrackIndex)) {
                                        playlist.setCurrentIndex(playingTrackIndex);
                                    }
                                } else {
                                    keepPlaylist = false;
                                }
                            }
                            if (keepPlaylist) {
                                playlist.playbackState = audioService.getPlaybackState();
                            }
                        }
                        if (keepPlaylist) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                    updateAdapter();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev245803.app720197.Podcast30037.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev245803.app720197.Podcast30037.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only an expand error ends the spinner; other errors
                    // leave it as it is.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
     * Handles player broadcasts only while the player is playing this screen's list, so progress
     * and errors from another list never change these views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev245803.app720197.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.mivorio.dev245803.app720197.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev245803.app720197.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The seek position is read as milliseconds and sets both the bar and the
                        // time label; the label view is looked up once and then kept.
                        int pos = intent.getIntExtra("com.mivorio.dev245803.app720197.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        if (timeCurrentView == null) {
                            timeCurrentView = findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(FormatUtils.formatMillis(pos));
                        }
                    }
                } else if ("com.mivorio.dev245803.app720197.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev245803.app720197.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev245803.app720197.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setStatusText(message);
                    }
                }
            }
        }
    }

    /**
     * Keeps the text for onSaveInstanceState and shows it in the track-title view. The view is
     * looked up lazily, and playTrack and onStop drop the cached reference, so the next call finds
     * the current view.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = ((TextView) findViewById(R.id.track_title));
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Moves the list cursor, then asks the player to play that index. The item is read through the
     * adapter, so position must be an adapter position. Nothing is sent while the player is not
     * bound.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, Podcast30037.this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", position);
            if (audioCacheService != null) {
                // The cache service's stored int for the uri is the resume point. A value of 0 or
                // more is sent as SEEK_TO, for example 90000 resumes 90 seconds in, while a
                // negative value sends no seek.
                int seekPos = audioCacheService.getInt(item.uri);
                if (seekPos >= 0) {
                    startIntent.putExtra("com.mivorio.dev245803.app720197.extra.SEEK_TO", seekPos);
                }
            }
            startService(startIntent);
            trackTitleView = null;
            // Binding uses the same PLAY intent; serviceBindRequested guards against a second bind
            // from bindAudioService before onServiceConnected runs.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that there is a playlist, that the index
     * is valid and that the item is not a live stream. Then SetRingtoneService gets the item, the
     * playlist folder and the sound type. Each failed check ends in a toast that names the sound
     * type.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(Podcast30037.this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Without a TelephonyManager the device is treated as a phone. Only the
                        // ringtone type is refused when there is no phone radio; notification and
                        // alarm sounds still go ahead.
                        boolean isCell = true;

                        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        if (tm != null) {
                            isCell = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                        }
                        if (!isCell && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(Podcast30037.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.mivorio.dev245803.app720197.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.mivorio.dev245803.app720197.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.mivorio.dev245803.app720197.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(Podcast30037.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Podcast30037.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Podcast30037.this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have labels, and any other value throws
     * IllegalArgumentException. setAsRingtone only passes those three.
     */
    private String getTypeLabel(int ringtoneType) {
        String label;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return label;
    }

    /**
     * Lower-cases the fixed prefix, giving "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isParentReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast30037_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Puts a seed playlist with this list's id, manual order, the current shuffle mode, repeat OFF
     * and the episode screen's class name into the manager's slot. It then asks the manager
     * service to expand the four resource arrays and save the result. The seed goes in before the
     * request is sent, and PLAYLIST_EXPANDED reports completion.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev245803.app720197.Podcast30037.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast30037_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.id = "Podcast30037/podcast_playlist_720197_245803_30037";
        builder.orderMode = Playlist.OrderMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev245803.app720197.Podcast30037_Episode";
        Podcast30037_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast30037_track_files);
        intent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast30037_track_titles);
        intent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast30037_track_descriptions);
        intent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast30037_track_types);
        intent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.FILENAME", "Podcast30037_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the options menu is not built yet, the spinner is deferred through
        // startProgressWhenReady.
        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist and, when
     * bound, its cache store, so scroll state and view holders survive. It then scrolls to the row
     * saved under listIndex by savePlaybackState, 0 when nothing is saved.
     */
    private void updateAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new EpisodeListAdapter(this, this, this, playlist, audioCacheService,
                                R.layout.podcast_list_row_podcast30037));
            } else {
                EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        adapter.setCacheStore(audioCacheService);
                    }
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // A pending refresh auto-plays track 0 when the player is stopped, or paused on
            // another list. The flag is cleared only once a player is bound, so onServiceConnected
            // can handle it later.
            if (needsPlaylistRefresh && (playlist != null)) {
                if (audioService != null) {
                    boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                        playTrack(0);
                    }
                    needsPlaylistRefresh = false;
                }
            }
        }
    }

    /**
     * Wires up the list, restores dialog and menu state from the Bundle, and then chooses a
     * playlist source. If the manager holds no list, an expandable one is loaded from its JSON
     * file and a plain one is built from the resource arrays at once. Otherwise the manager's list
     * is reused, and the spinner is shown if an expand is still running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast30037_activity_title);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The id is fetched only while still -1, so an assigned id is not looked up again.
        if (activityId == -1) {
            activityId = ActivityIds.getActivityId(this);
        }

        boolean havePendingInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVE_STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(SAVE_STATE_LAST_BAD_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(SAVE_STATE_GETTING_TRACK_INFO);
            // A saved pending item means a track-info fetch was running before recreation.
            havePendingInfo = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString(SAVE_STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVE_STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVE_STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVE_STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVE_STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVE_STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVE_STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVE_STATE_STATUS_TEXT);
            // Restored status text is shown at once, so an earlier player error message stays
            // visible after rotation.
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(SAVE_STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(SAVE_STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVE_STATE_PLAYLIST_IS_EXPANDABLE);
        }

        needsPlaylistRefresh = false;

        // The manager's static slot holds a list only after an earlier load, expand or hand-off,
        // and that list is reused as is.
        if (Podcast30037_PlaylistManager.getPlaylist() == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30037_track_types, R.array.Podcast30037_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // A max age of 0 is used while track info is shown or pending.
                startPlaylistLoad(((showingTrackInfo || havePendingInfo) ? 0 : 86400000L));
            } else {
                // Playlist not expandable: build it from the resource arrays.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.id = "Podcast30037/podcast_playlist_720197_245803_30037";
                builder = builder.fromResources(this,
                        R.array.Podcast30037_track_files, R.array.Podcast30037_track_titles,
                        R.array.Podcast30037_track_descriptions, R.array.Podcast30037_track_types);
                builder.orderMode = Playlist.OrderMode.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityClassName = "com.mivorio.dev245803.app720197.Podcast30037_Episode";
                playlist = builder.build();
                updateAdapter();
            }
        } else {
            playlist = Podcast30037_PlaylistManager.getPlaylist();
            updateAdapter();
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Podcast30037_track_types, R.array.Podcast30037_track_files);
                // On a fresh start the refresh action follows whether the resources describe an
                // expandable list; after recreation the saved flags are used instead.
                needRefreshAction = playlistExpandable;
            }

            if (Podcast30037_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        // The display rotation is stored for later comparison; a missing display leaves -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Share stays in the toolbar menu only when shareActionEnabled is set. The refresh item is
     * kept, and remembered for the spinner helpers, only for expandable lists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a spinner request made before the menu existed, for example from onCreate
            // while an expand was running.
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * "Go to current track" is shown only when the player holds this list and the list has a
     * cursor; otherwise, or while unbound, it is hidden.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;

        if ((item = menu.findItem(R.id.goto_current_track)) != null) {
            if (playlist != null && audioService != null) {
                boolean isNowPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();

                item.setVisible(isNowPlayingPlaylist && (currentIndex != -1));
            } else {
                item.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.preferences:
                startActivity(new Intent(Podcast30037.this, PodcastPreferences.class));
                handled = true;
                break;
            // Prefers the player's now-playing text plus the current uri. Without a current track
            // it uses the list cursor's item, and then the screen title. If the player's text
            // equals the no_track string, only the uri is shared.
            case R.id.share: {
                Intent shareIntent = null;
                String message = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item2.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        message = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ActivityIds.getActivityTitle(Podcast30037.this, activityId));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(shareIntent);
                handled = true;
                break;
            }
            // The scroll position and playback state are saved before re-expanding, so
            // updateAdapter can scroll back once the new list arrives.
            case R.id.refresh: {
                savePlaybackState();
                refreshPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Podcast30037.this, audioService.getClass()));
                }
                handled = true;
                break;
            // Menu-driven shuffle changes pass a null message, so no toast is shown.
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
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
            // Without a playlist the repeat items stay unhandled and go to the superclass.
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
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isNowPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();

                    if (!isNowPlayingPlaylist || (currentIndex == -1)) {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    } else {
                        // CLEAR_TOP reuses an episode screen already in the task instead of
                        // stacking another. The playlist goes into the manager's slot for that
                        // screen to read, and the index points at the current track.
                        Intent intent = new Intent(this, Podcast30037_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast30037_PlaylistManager.setPlaylist(playlist);
                        startActivity(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
        }

        // Items not handled here fall through to the superclass menu handling.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when both exist and the player's list matches this one by isSameAs; it gates the
     * player broadcasts and prev/next routing.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands this list to the player and asks for the cursor's index. Without a
            // playlist, 0 is sent and the player keeps whatever list it already has.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Podcast30037.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Podcast30037.this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Podcast30037.this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // If the player runs this list, prev and next go through it. Otherwise only the
                // local cursor moves and rows are redrawn, and nothing starts playing.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Podcast30037.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Podcast30037.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, Podcast30037.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Podcast30037.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL counts as
                // on and is turned off, and the toast says which.
                Playlist.ShuffleMode mode = getShuffleMode();
                String toastText = "";

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    toastText = getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    toastText = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(mode, toastText);
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, treating a
                // missing list or a null mode as OFF. Each step persists the new mode and shows a
                // toast.
                Playlist.RepeatMode mode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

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
    public void onItemClick(int position) {
        // Negative positions are ignored. The intent waits in AdLoader.runAfterAd and is started
        // through IntentLauncher.
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast30037_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            Podcast30037_PlaylistManager.setPlaylist(playlist);
            AdLoader.runAfterAd(this, new IntentLauncher(this, intent));
        }
    }

    /**
     * Builds the long-press menu for one row. Each entry's item id is the row position and its
     * group id is the action, which onContextItemSelected reads back. Entries that depend on the
     * cache service appear only while it is bound; share, sound and info entries are added
     * whenever their flags allow.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                // This branch covers remote, non-stream-only items that are not downloaded yet, so
                // its options follow the cache record's state. The other branch covers local or
                // downloaded items and follows the playlist's playback state.
                if ((item != null) && item.isRemote() && (!item.isStreamOnly()) && (!audioCacheService.isDownloaded(item.uri))) {
                    if (debugMode) {
                        CacheItem.CacheState downloadState;
                        // A download is offered only when the record is not queued, downloading,
                        // downloaded or playing. Download-and-play is also left out while
                        // streaming, so a streaming row offers only the plain download.
                        boolean canDownload = (audioCacheService != null)
                                && ((downloadState = audioCacheService.getType(item.uri)) != CacheItem.CacheState.QUEUED)
                                && (downloadState != CacheItem.CacheState.DOWNLOADING)
                                && (downloadState != CacheItem.CacheState.DOWNLOADED)
                                && (downloadState != CacheItem.CacheState.PLAYING);
                        if (canDownload) {
                            if (audioCacheService.getType(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(AUDIO_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(AUDIO_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if ((audioCacheService != null) && (audioCacheService.getType(item.uri) == CacheItem.CacheState.DOWNLOADING)) {
                        menu.add(AUDIO_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState streamState;
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = (audioCacheService != null)
                            && ((streamState = audioCacheService.getType(item.uri)) != CacheItem.CacheState.STREAMING)
                            && (streamState != CacheItem.CacheState.DOWNLOADING)
                            && (streamState != CacheItem.CacheState.DOWNLOADED)
                            && (streamState != CacheItem.CacheState.PLAYING);
                    if (canStream) {
                        menu.add(AUDIO_GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
                    }

                    // The row is current only when the player holds this list and its cursor is on
                    // this position; with no player it is false, so the later player calls are
                    // never reached.
                    boolean isCurrent = (audioService != null ? playlist.isSameAs(audioService.getPlaylist()) : false);

                    isCurrent = isCurrent && playlist.isCurrentIndex(position);

                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(AUDIO_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    // For the current track, stop appears while playing or paused, and rewind
                    // appears once the player position is past 0. For other rows, rewind appears
                    // when a resume point above 0 is stored.
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(AUDIO_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null) {
                            if (audioService.getPosition() > 0) {
                                menu.add(AUDIO_GROUP_REST, position, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                    } else if (audioCacheService.getInt(item.uri) > 0) {
                        menu.add(AUDIO_GROUP_REST, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean nowPlayingThisPlaylist = (audioService != null ? playlist.isSameAs(audioService.getPlaylist()) : false);
                    boolean isNowPlayingItem = nowPlayingThisPlaylist && playlist.isCurrentIndex(position);
                    AudioService.PlaybackState state = playlist.playbackState;

                    // Play is offered unless this row is the one currently playing.
                    if (!isNowPlayingItem || (state != AudioService.PlaybackState.Playing)) {
                        menu.add(AUDIO_GROUP_PLAY_NOW, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isNowPlayingItem) {
                        if ((state == AudioService.PlaybackState.Playing) ||
                                (state == AudioService.PlaybackState.Preparing)) {
                            menu.add(AUDIO_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }
                        // Pause shows while playing or preparing, and stop shows in any state
                        // other than Stopped.
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(AUDIO_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null) {
                            if (audioService.getPosition() > 0) {
                                menu.add(AUDIO_GROUP_REST, position, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                    } else if (audioCacheService.getInt(item.uri) > 0) {
                        menu.add(AUDIO_GROUP_REST, position, 0, R.string.audio_context_menu_rewind);
                    }

                    // Deleting is offered only when the cache service reports a downloaded file
                    // for the uri.
                    if ((item != null) && audioCacheService.isDownloaded(item.uri)) {
                        menu.add(AUDIO_GROUP_DELETE_FILE, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareMenuEnabled) {
                menu.add(AUDIO_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            // The sound and info entries open the flows that onContextItemSelected handles.
            if (ringtoneMenuEnabled) {
                menu.add(AUDIO_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_set_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(AUDIO_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_set_notification);
            }
            if (alarmMenuEnabled) {
                menu.add(AUDIO_GROUP_ALARM, position, 0, R.string.audio_context_menu_set_alarm);
            }
            menu.add(AUDIO_GROUP_SHOW_INFO, position, 0, R.string.audio_context_menu_info);
        }
    }

    /**
     * The item id carries the row position and the group id carries the action set in
     * onCreateItemContextMenu. Groups not listed, and ids of -1, go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                case AUDIO_GROUP_PLAY_NOW:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                // Streaming and playing take the same path; playTrack sends the PLAY intent and
                // the player chooses how to play the uri.
                case AUDIO_GROUP_STREAM:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                // With the cache service bound, the download is asked for directly with autoplay
                // on. Otherwise a DOWNLOAD intent with AUTOPLAY true starts the service. Either
                // way, the finished-download broadcast later plays the track in
                // AudioCacheServiceReceiver.
                case AUDIO_GROUP_DOWNLOAD_AND_PLAY:
                    if ((playlist != null)) {
                        AudioItem uri = playlist.getItem(position);
                        if ((uri != null) && uri.isRemote() && (!uri.trackType.isLiveStream())) {
                            if (audioCacheService != null) {
                                audioCacheService.download(uri.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", uri.uri);
                                intent.putExtra("com.mivorio.dev245803.app720197.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;
                // Same as download-and-play but with autoplay off, so completion only updates the
                // row.
                case AUDIO_GROUP_DOWNLOAD:
                    if ((playlist != null)) {
                        AudioItem uri = playlist.getItem(position);
                        if ((uri != null) && uri.isRemote() && (!uri.trackType.isLiveStream())) {
                            if (audioCacheService != null) {
                                audioCacheService.download(uri.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", uri.uri);
                                intent.putExtra("com.mivorio.dev245803.app720197.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case AUDIO_GROUP_CANCEL_DOWNLOAD:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem uri = playlist.getItem(position);
                        if (uri != null) {
                            audioCacheService.cancelDownload(uri.uri);
                        }
                    }
                    handled = true;
                    break;
                // Deletion goes through the bound service or a DELETE intent; the DELETED
                // broadcast then raises the toast in the receiver.
                case AUDIO_GROUP_DELETE_FILE:
                    if ((playlist != null)) {
                        AudioItem uri = playlist.getItem(position);
                        if (uri != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(uri.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", uri.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // The item is parked in pendingTrackItem and the progress dialog opened;
                // onPrepareDialog for that dialog starts the fetch that matches the item's type.
                case AUDIO_GROUP_SHOW_INFO:
                    if (playlist != null) {
                        AudioItem uri = playlist.getItem(position);
                        if (uri != null) {
                            uri.trackType.isLiveStream();

                            pendingTrackItem = uri;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;
                // On Android 6 and up, WRITE_SETTINGS has to be granted before the storage check.
                // Without it, the settings screen is opened and onActivityResult resumes the flow
                // with the stored type and position.
                case AUDIO_GROUP_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageForRingtone(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    handled = true;
                    break;
                // Shares this row's item text. A missing item or playlist gives a toast and no
                // share intent.
                case AUDIO_GROUP_SHARE:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(position);
                            if (item2 != null) {
                                String message;
                                message = buildNowPlayingText(item2);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, ActivityIds.getActivityTitle(Podcast30037.this, activityId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(Podcast30037.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Podcast30037.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                case AUDIO_GROUP_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageForRingtone(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    handled = true;
                    break;
                case AUDIO_GROUP_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageForRingtone(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    handled = true;
                    break;
                // Pause and stop act only when this row is the player's current track; the menu
                // for another row never sends them.
                case AUDIO_GROUP_PAUSE:
                    if (audioService != null) {
                        boolean nowPlayingThisPlaylist = (playlist != null ? playlist.isSameAs(audioService.getPlaylist()) : false);
                        boolean isNowPlayingItem = nowPlayingThisPlaylist && playlist.isCurrentIndex(position);

                        if (isNowPlayingItem) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    Podcast30037.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                case AUDIO_GROUP_STOP:
                    if (audioService != null) {
                        boolean nowPlayingThisPlaylist = (playlist != null ? playlist.isSameAs(audioService.getPlaylist()) : false);
                        boolean isNowPlayingItem = nowPlayingThisPlaylist && playlist.isCurrentIndex(position);

                        if (isNowPlayingItem) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    Podcast30037.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                // Rewind seeks the player to 0 when this is the current track and also zeroes the
                // stored resume point. For other rows only the stored resume point is zeroed. The
                // row is redrawn either way.
                case AUDIO_GROUP_REST:
                    if (audioService != null && (playlist != null)) {
                        boolean nowPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean isNowPlayingItem = nowPlayingThisPlaylist && playlist.isCurrentIndex(position);

                        if (isNowPlayingItem) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            handled = true;
                            if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.getUri(position), 0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.putInt(playlist.getUri(position), 0);
                            handled = true;
                        }

                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Group ids that tell menu actions apart. They are case labels in onContextItemSelected, so
     * each must stay distinct.
     */
    final static int AUDIO_GROUP_PLAY_NOW = 15;
    final static int AUDIO_GROUP_STREAM = 14;
    final static int AUDIO_GROUP_DOWNLOAD = 12;
    final static int AUDIO_GROUP_DOWNLOAD_AND_PLAY = 11;
    final static int AUDIO_GROUP_CANCEL_DOWNLOAD = 13;
    final static int AUDIO_GROUP_DELETE_FILE = 19;
    final static int AUDIO_GROUP_RINGTONE = 1;
    final static int AUDIO_GROUP_NOTIFICATION = 2;
    final static int AUDIO_GROUP_ALARM = 3;
    final static int AUDIO_GROUP_SHARE = 4;
    final static int AUDIO_GROUP_SHOW_INFO = 6;
    final static int AUDIO_GROUP_PAUSE = 16;
    final static int AUDIO_GROUP_STOP = 17;
    final static int AUDIO_GROUP_REST = 18;

    /**
     * Managed dialog ids: 3 is the fetching-progress dialog and 2 the info dialog that replaces
     * it.
     */
    private final static int DIALOG_GET_TRACK_INFO = 3;
    private final static int DIALOG_TRACK_INFORMATION = 2;

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; a key changed on one side only would
     * lose that value on recreation.
     */
    private final String SAVE_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final String SAVE_STATE_LAST_BAD_HTML = "LastBad7Html";
    private final String SAVE_STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private final String SAVE_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private final String SAVE_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final String SAVE_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final String SAVE_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private final String SAVE_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final String SAVE_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final String SAVE_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final String SAVE_STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private final String SAVE_STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final String SAVE_STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private final String SAVE_STATE_STATUS_TEXT = "StatusText";

    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
    /**
     * While true, the download entries are added to the context menu.
     */
    private static boolean debugMode = true;
    private int displayRotation = -1;
    /**
     * Each run flips the time label's visibility; nothing happens before the label has been looked
     * up.
     */
    private Blinker blinkController = new Blinker(new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
                if (timeVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Reads the player position and shows it on the seek bar and label. A position of -1 shows
     * "0:00". The runnable re-posts itself every 1000 ms on the seek bar while the player is
     * playing, so it stops once playback stops or the bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        if (timeCurrentView == null) {
                            timeCurrentView = findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(FormatUtils.formatMillis(pos));
                        }
                    } else {
                        seekBar.setProgress(pos);
                        if (timeCurrentView == null) {
                            timeCurrentView = findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Service glue
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service, which is read out here.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist playingPlaylist = audioService.getPlaylist();

                // If the player has an equal non-empty list, its instance is adopted here and in
                // the adapter. If its list is empty or missing, this list is handed over. A
                // different non-empty list is left playing.
                if (playingPlaylist != null && (playingPlaylist.size() != 0)) {
                    if (playlist.isSameAs(playingPlaylist)) {
                        playlist = playingPlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playingPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // A sync runs on every connect, because the player state now known may change
                // PLAYING, STREAMING or PAUSED marks.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                // An auto-play that updateAdapter deferred because no player was bound is done
                // here.
                if (needsPlaylistRefresh) {
                    playTrack(0);
                    needsPlaylistRefresh = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Android calls this only when the connection is lost, for example if the service
            // process dies, not on unbindService; onStop resets the flags itself.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Loading this screen's cache file causes the LOADED broadcast, which starts another
            // sync once the records are in.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.loadCache("Podcast30037_cache.dat");
            if (audioService != null && (playlist != null)) {
                Playlist playingPlaylist = audioService.getPlaylist();

                // When the player holds this list, it is marked active again.
                if (playlist.isSameAs(playingPlaylist)) {
                    audioService.setActive(true);
                }
            }
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStore(audioCacheService);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The adapter's cache store is cleared, so rows stop reading from the lost service.
            cacheList = null;
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStore((CacheStore) null);
            }
        }
    };

    /**
     * The mode comes from this playlist, then from the player, and defaults to SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Saves the first fully visible row under listIndex, with 0 when none is fully visible, plus
     * the list's playback state and cursor. Example: row 7 at the top is saved, and updateAdapter
     * scrolls back to 7.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstPos == RecyclerView.NO_POSITION) {
                firstPos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstPos);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Binds without starting, so the player is created if needed. Both flags guard against a
     * second binding while one is bound or pending.
     */
    private void bindAudioService() {
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent bindIntent = new Intent("com.mivorio.dev245803.app720197.audio.action.START", null, Podcast30037.this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bg, int fg) {
        // A background value of -1 is ignored and leaves the previous colour.
        if (bg != -1) {
            toolbarColor = bg;
        }
    }

    /**
     * The player and cache services are bound, and the four receivers registered, only while the
     * screen is visible. Each null check stops a second registration; onStop unregisters and nulls
     * them again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        bindAudioService();

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent("com.mivorio.dev245803.app720197.AudioCache.action.START", null, Podcast30037.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioCacheServiceReceiver == null) {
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app720197.Podcast30037.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev245803.app720197.Podcast30037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev245803.app720197.Podcast30037.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev245803.app720197.Podcast30037.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev245803.app720197.Podcast30037.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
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
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list is saved only when expandable and when the manager is neither loading nor
        // expanding, so the save does not race an update in flight.
        if (playlistExpandable && !Podcast30037_PlaylistManager.isLoadingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // The adapter drops the cache store before the cache service is unbound, so rows stop
        // reading the service before it goes away.
        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheStore((CacheStore) null);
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
        // Cached views are dropped, so the next lookup uses the current layout; the spinner is
        // collapsed, since the menu may be rebuilt.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A running info fetch is cancelled, so its callback cannot post to a destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to an expandable list the manager's status decides: a finished expand is
        // redone, and a saved list is reloaded if it is no older than 24 hours.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast30037_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable(SAVE_STATE_GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(SAVE_STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SAVE_STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SAVE_STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(SAVE_STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVE_STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVE_STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVE_STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVE_STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVE_STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SAVE_STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(SAVE_STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SAVE_STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(SAVE_STATE_STATUS_TEXT, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the two managed dialogs. The progress dialog's cancel stops any running fetch, and
     * the info dialog is built around trackInfoView, with its button and cancel ending
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling clears state only when a task is running; the dialog is
                        // removed rather than dismissed, so the next showDialog builds it again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            case DIALOG_TRACK_INFORMATION: {
                // The inflated layout is kept in a field, so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                dialog = builder
                        .a()
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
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
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For the info dialog, each section (title, artist, album, year, stream stats, description) is
     * filled from its field. A section with no text has its heading, divider and text hidden,
     * while a missing title shows track_has_no_title. For the progress dialog, the fetch that
     * matches the pending item starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFORMATION) {
            if (showingTrackInfo && (trackInfoView != null)) {
                // Update title
                TextView text = trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) {
                        text.setText(getString(R.string.track_has_no_title));
                    } else {
                        text.setText(trackInfoTitle);
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restoring the scroll is posted, so it runs after the new text has been
                        // laid out and the offset can be reached.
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
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            AudioItem item = pendingTrackItem;
            if (item != null) {
                final boolean isLiveStream = item.trackType.isLiveStream();

                // A live stream's info is fetched unless its uri is the one whose last fetch
                // failed; then an empty result is shown at once.
                if (isLiveStream) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        final AudioItem finalItem = item;
                        TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                            public void onTrackInformationRetrieved(TrackInfoTask task, final TrackInfo trackInfo) {
                                showTrackInfo(finalItem, trackInfo);
                            }

                            public void onTrackInformationFetchStop(TrackInfoTask task) {
                                trackInfoTask = null;
                                pendingTrackItem = null;
                            }

                            public void onTrackInformationFetchNoPlayingTracks() {
                                showTrackInfo(finalItem, TrackInfo.empty());
                            }

                            public void onTrackInformationFetchError(TrackInfoTask task) {
                                // The failing uri is recorded, so the next info request for it
                                // takes the empty-result path instead of fetching again.
                                lastBadHtml = finalItem.uri;
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                // The dialog removal and toast are posted to the main-thread
                                // handler, whatever thread the callback arrives on.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            Toast.makeText(Podcast30037.this,
                                                    getString(R.string.unable_to_get_track_info, finalItem.title),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }

                            public void onTrackInformationFetchStart(TrackInfoTask task) {
                            }
                        };
                        ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    final AudioItem finalItem = item;

                    pendingTrackItem = item;
                    TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                        public void onTrackInformationRetrieved(TrackInfoTask task, final TrackInfo trackInfo) {
                            showTrackInfo(finalItem, trackInfo);
                        }

                        public void onTrackInformationFetchStop(TrackInfoTask task) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                        }

                        public void onTrackInformationFetchNoPlayingTracks() {
                            showTrackInfo(finalItem, TrackInfo.empty());
                        }

                        public void onTrackInformationFetchError(TrackInfoTask task) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        Toast.makeText(Podcast30037.this,
                                                getString(R.string.unable_to_get_track_info, finalItem.title),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }

                        public void onTrackInformationFetchStart(TrackInfoTask task) {
                        }
                    };
                    // Asset items are read from the app's assets under the playlist folder.
                    // Example: folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3", while an
                    // empty folder opens "ep1.mp3". Other items go to the URL-based task.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;

                        try {
                            String uri = item.uri;
                            String folder = playlist.folder;
                            String assetPath = ((folder != null) && (!"".equals(folder))) ? (folder + "/" + uri) : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        Toast.makeText(Podcast30037.this,
                                                getString(R.string.unable_to_get_track_info, finalItem.title),
                                                Toast.LENGTH_SHORT).show();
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
                // With no pending item, for example after a fetch ended while the dialog was being
                // restored, the progress dialog is only closed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Request codes 1 to 3 are the ringtone types from requestStorageForRingtone. If granted, the
     * stored position gets that sound; if denied, nothing happens. The pending pair is cleared for
     * every code, including those handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingRequestItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestItem = -1;
    }

    /**
     * The same click listener serves both buttons; the listeners above tell them apart by the
     * which value, acting on BUTTON_POSITIVE and clearing pending state otherwise.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.b(message)
                .a(clickListener)
                .b(clickListener)
                .a(cancelListener)
                .b().show();
    }

    /**
     * True for any non-null url other than the last failed one. While lastBadHtml is null, every
     * non-null url counts as new, and a null url never does.
     */
    private boolean isNewBadHtml(String url) {
        final boolean newBad = (url != null) && (!url.equals(lastBadHtml));

        return newBad;
    }

    // True when the cache service has a downloaded file for this uri on disk.
    private boolean isCachedFileAvailable(String url) {
        // The cache service's stored string for the uri is used as a file path, and only its
        // existence on disk is checked; an empty url never reaches the file check.
        return (audioCacheService != null) && (url != null) && (url.length() > 0)
                && new File(audioCacheService.getString(url)).exists();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Before Android 6, WRITE_SETTINGS is granted at install, so only newer versions ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean hasWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasWrite = Settings.System.canWrite(this);
        }

        return hasWrite;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the settings screen opened by requestWriteSettingsPermission. The grant is
        // re-read with canWriteSettings instead of from resultCode, and if granted, the parked
        // request goes on to the storage step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestType != -1) && (pendingRequestItem != -1)) {
                    requestStorageForRingtone(pendingRequestType, pendingRequestItem);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * First step of the sound flow on Android 6 and up. The request is parked, and on acceptance
     * the system screen for this app's package is opened; declining or cancelling clears the
     * parked request.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingRequestType = type;
        pendingRequestItem = position;

        final String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev245803.app720197"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingRequestItem = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestItem = -1;
            }
        });
    }

    /**
     * The current list goes into the manager's slot and a SAVE request is sent for this screen's
     * JSON file; completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev245803.app720197.Podcast30037.PlaylistManager.action.SAVE", null, Podcast30037.this, Podcast30037_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.FILENAME", "Podcast30037_playlist.json");
        Podcast30037_PlaylistManager.setPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Shows progress by expanding the refresh item's action view. Before the menu exists, the
     * request is remembered, and onCreateOptionsMenu replays it.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any deferred request, so a menu built later does not start the spinner again.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The refresh item from the last built options menu, or null when the menu removed it or has
     * not been built.
     */
    private MenuItem refreshMenuItem;
}
