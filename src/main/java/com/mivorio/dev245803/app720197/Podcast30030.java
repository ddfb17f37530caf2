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

public class Podcast30030 extends MivorioActivity
        implements View.OnClickListener, EpisodeListAdapter.TrackSelectListener, EpisodeListAdapter.ContextMenuBuilder {
    /**
     * Stays -1 until onCreate fills it from ActivityIds.getActivityId; it is then passed to
     * ActivityIds.getActivityTitle to build the fallback share text.
     */
    int themeColor = -1;
    /**
     * Request type of a sound-setting flow that is waiting on a dialog, the system settings screen
     * or a permission result: 1 ringtone, 2 notification, 3 alarm, -1 none. Every exit from that
     * flow resets it to -1.
     */
    private int pendingRequestType = -1;
    /**
     * Track index that belongs with pendingRequestType; onRequestPermissionsResult reads it after
     * the asynchronous permission prompt, so it must be set before the prompt starts.
     */
    private int pendingTrackIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set in onCreateOptionsMenu only when the refresh action is kept; while it is null,
     * startRefreshAnimation records the request in startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;

    /**
     * Both service references are filled in the ServiceConnection callbacks and stay null until
     * binding completes, so every use in this class checks them for null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    /**
     * Remembers a refresh animation that was requested before the menu existed;
     * onCreateOptionsMenu replays it, and it is kept across rotation through the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * When true the refresh action stays in the options menu; onCreate sets it for expandable
     * playlists and it is kept across rotation.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resource arrays describe a playlist that Podcast30030_PlaylistManager
     * has to expand; it decides whether onRestart reloads and onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next audio service connection or refreshListAdapter call starts track 0 and
     * clears it; onCreate resets it to false.
     */
    private boolean playFirstPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the following onPause.
     */
    private boolean retainingInstance;
    private Playlist playlist;
    private int toolbarSwatch;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentReachabilityChecker = new MivorioActivity.ParentChecker();

    private String statusText;

    /**
     * One Toast is reused by setRepeatMode and setShuffleMode, so rapid taps on the mode
     * indicators replace the text instead of queueing new toasts.
     */
    private Toast toast = null;

    /**
     * The three sound flags gate both the context menu entries and the handlers in
     * onContextItemSelected, so an entry cannot act once its flag is off.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = false;
    private boolean timeVisible = false;

    /**
     * Static switch for the download and download-and-play context menu entries; the stream and
     * cancel entries do not depend on it.
     */
    private static boolean downloadOptionsEnabled = true;

    /**
     * Display rotation read at the end of onCreate.
     */
    private int rotation = -1;

    private final Handler handler = new Handler();

    /**
     * Each run flips timeCurrentView between shown and hidden: with timeVisible false it hides the
     * label and sets timeVisible true, and the next run shows it again.
     */
    private Blinker blinkRunner = new Blinker(new Runnable() {
        @Override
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
     * Inflated by onCreateDialog(2) and kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog; showTrackInfo resets it to 0 for a new lookup, and it is
     * saved and restored so the dialog reopens at the same place after rotation.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are written by showTrackInfo, read by onPrepareDialog(2) and carried
     * through the instance state; an empty or null value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Volatile because the badHtml listener callback writes it from the lookup task while
     * isNewBadHtml reads it; it is also saved and restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Item whose info is being looked up; non-null means a lookup is pending, and onCreate uses a
     * restored value to skip the playlist cache.
     */
    AudioItem pendingTrackItem;
    /**
     * Running lookup task, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * True while the details dialog is shown; onPrepareDialog(2) fills the views only when it is
     * set, and the dialog's button and cancel listeners clear it.
     */
    boolean showingTrackInfo;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the key "material".
        return parentReachabilityChecker.isParentReachable(this, "material");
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
        // Class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays false for ids not matched below, and the repeat cases leave it false when there is
        // no playlist, so those selections go on to super.onOptionsItemSelected.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.preferences:
                // Preference screen
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;

            case R.id.share:
                // Share current position
                String shareText = "";
                // Service text comes first: with now-playing text "Ep 5" and item uri "u", the
                // result is the listening_to string for "Ep 5", a space, then "u".
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder is skipped so the share text does not announce that
                    // nothing is playing.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = formatListeningText(playlist.getCurrentItem());
                }
                // Falls back to the activity title when neither source gave any text.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ActivityIds.getActivityTitle(this, themeColor));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.refresh:
                // Check for new episodes
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                // A null message makes setShuffleMode skip the toast, so menu choices change the
                // mode silently while the indicator taps in onClick announce it.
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

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    // A null message keeps the change silent; without a playlist the case is not
                    // handled and falls back to super.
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
                    // The episode screen opens only when the service is playing this very playlist
                    // and it has a current track; otherwise the user gets a no_current_track
                    // toast.
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (isSamePlaylist && currentTrackIndex != -1) {
                        Intent i = new Intent(this, Podcast30030_Episode.class);
                        // CLEAR_TOP reuses an episode screen already in the task instead of
                        // stacking a second one.
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("TRACK_INDEX", currentTrackIndex);
                        // The playlist goes through Podcast30030_PlaylistManager.setPlaylist,
                        // since the intent carries only the index.
                        Podcast30030_PlaylistManager.setPlaylist(playlist);
                        startActivity(i);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stop goes to the service as a started-service intent built from its own stop
                    // action and class, the same path the stop button uses.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission passes when it opens the system
        // settings screen; the resultCode is not used, and only canWriteSettings decides whether
        // to continue.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    // Write access granted: the flow goes on to the storage permission step with
                    // the saved type and track.
                    checkStoragePermissionThenSave(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Below API 23 write-settings access is granted at install time, so only newer devices
        // need the Settings.System.canWrite check.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * With a title, extras are put in parentheses in album, artist, date order, each only when
     * non-empty. Example: title "Ep 1", album "Show", no artist, pubDate present gives "Ep 1
     * (Show, <short date>) " plus the uri. Without a title the uri alone is used; a null item
     * gives the listening_to string around an empty text.
     */
    private String formatListeningText(AudioItem audioItem) {
        String listeningText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.pubDate;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    String albumInfo = title + " (";
                    if (hasAlbum) {
                        albumInfo += album;
                        if (hasArtist) {
                            albumInfo += ", " + artist;
                        }
                        if (hasYear) {
                            // The pubDate is parsed by DateParser and shown as an abbreviated date
                            // only, with no time.
                            albumInfo += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        albumInfo += artist;
                        if (hasYear) {
                            albumInfo += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        albumInfo += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    albumInfo += ")";
                    title = albumInfo;
                }
                if (title.length() > 0) {
                    title += " ";
                }
                listeningText = title + audioItem.uri;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    listeningText = audioItem.uri;
                }
            }
        }
        // The listening_to format is applied to every result, including the empty one.
        return getString(R.string.listening_to, listeningText);
    }

    /**
     * The pending fields are set before any prompt, because the permission result arrives later in
     * onRequestPermissionsResult, which needs the track index. The request type doubles as the
     * permission request code, so 1, 2 and 3 identify the flow there.
     */
    private void checkStoragePermissionThenSave(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When Android reports that the user declined before, an explanation dialog comes
            // first and the permission is only requested if the user agrees.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast30030.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Request permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Maps request type to the ringtone type that setAsSystemSound and getSoundTypeName
            // expect: 1 and 2 stay the same, 3 (alarm) becomes 4.
            switch (requestType) {
                case 1:
                    setAsSystemSound(trackIndex, 1);
                    break;
                case 2:
                    setAsSystemSound(trackIndex, 2);
                    break;
                case 3:
                    setAsSystemSound(trackIndex, 4);
                    break;
            }

            // Permission was already granted, so the flow ends here and the pending state is
            // cleared.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Saves the pending request, then asks the user to grant write-settings access; a positive
     * answer opens the system screen for this package with request code 50, and onActivityResult
     * resumes the flow from there.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev245803.app720197"));
                                startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Callers pass one click listener that treats BUTTON_POSITIVE as consent and any other button
     * as refusal, plus a cancel listener for back or outside taps; both refusal paths clear the
     * pending request.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener
            onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .b(message)
                .a(onClickListener)
                .b(onClickListener)
                .a(onCancelListener)
                .b()
                .show();
    }

    private static String getAnalyticsEventName() {
        String eventName = "Podcast".toLowerCase();
        eventName += "_event";
        return eventName;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            // Dispatches on the clicked view's id; views with other ids fall through without
            // effect.
            int id = view.getId();
            if (id == R.id.play) {
                // Play or resume current playlist
                if (audioService != null) {
                    // The service is given this playlist before play so the track index in the
                    // intent refers to this list. When nothing is selected, the -1 that
                    // getCurrentIndex reports is passed on unchanged.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                // Stop current playback
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // Previous track in the service, or move the selection back
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        // Moves only the local selection; the adapter is redrawn so the
                        // highlighted row follows.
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
                // Next track in the service, or move the selection forward
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        // MANUAL marks this advance as user-driven for Playlist.next.
                        playlist.next(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                String status = "";
                // Toggles between SEQUENTIAL and SHUFFLE; getShuffleMode reads the playlist, then
                // the service, then defaults to SEQUENTIAL, so with neither present the first tap
                // turns shuffle on.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    status = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(shuffleMode, status);
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    status = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(shuffleMode, status);
                }
            } else if (id == R.id.indicator_repeat) {
                // Change the repeat mode.
                String status = "";
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the mode
                // counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        status = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, status);
                        break;
                    case ONE_TRACK:
                        status = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, status);
                        break;
                    case ALL_TRACKS:
                        status = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, status);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indexes are ignored; the episode screen opens through AdLoader.runAfterAd,
        // after any ad the loader shows.
        if (trackIndex >= 0) {
            Intent intent = new Intent(this, Podcast30030_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", trackIndex);
            // The intent carries only TRACK_INDEX, so the playlist is handed over through
            // Podcast30030_PlaylistManager.
            Podcast30030_PlaylistManager.setPlaylist(playlist);
            AdLoader.runAfterAd(this, new IntentLauncher(this, intent));
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                // Network, non-local items for which audioCacheService.isDownloaded(uri) returns
                // false get the download and stream entries. All other items get the play-based
                // entries.
                boolean isNetworkType = (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile());
                if (isNetworkType && !audioCacheService.isDownloaded(audioItem.uri)) {
                    if (downloadOptionsEnabled) {
                        String uri = audioItem.uri;
                        CacheItem.CacheState downloadState = audioCacheService.getType(uri);
                        // Download entries are hidden while the item is queued, downloading,
                        // downloaded or playing; download-and-play is also hidden while streaming,
                        // so a STREAMING item offers only plain download.
                        boolean showDownloadAndPlayAction = downloadState != CacheItem.CacheState.QUEUED
                                && downloadState != CacheItem.CacheState.DOWNLOADING
                                && downloadState != CacheItem.CacheState.DOWNLOADED
                                && downloadState != CacheItem.CacheState.PLAYING;
                        if (showDownloadAndPlayAction) {
                            if (audioCacheService.getType(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                        }
                    }

                    String uri = audioItem.uri;
                    // Cancel appears only while a download is running.
                    boolean showCancelDownloadAction = audioCacheService.getType(uri) == CacheItem.CacheState.DOWNLOADING;
                    if (showCancelDownloadAction) {
                        menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                    }

                    uri = audioItem.uri;
                    CacheItem.CacheState streamState = audioCacheService.getType(uri);
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean showStreamAction = streamState != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;
                    if (showStreamAction) {
                        menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
                    }

                    // A track counts as started only when the service holds this playlist and the
                    // track is its current one; the pause, stop and rewind entries depend on that.
                    boolean isSamePlaylist = (audioService != null && playlist.isSameAs(audioService.getPlaylist()));
                    boolean isStartedPlaylist = false;
                    if (isSamePlaylist && playlist.isCurrentIndex(trackIndex)) {
                        isStartedPlaylist = true;
                    }
                    if (isStartedPlaylist && audioService.isPlaying())
                        menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    // Started tracks offer rewind when the service position is past 0; other
                    // tracks use the position stored in the cache under their uri, the same value
                    // startPlaybackAt sends as SEEK_TO.
                    if (isStartedPlaylist && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getInt(audioItem.uri) > 0) {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    boolean isSamePlaylist = (audioService != null && playlist.isSameAs(audioService.getPlaylist()));
                    boolean isStartedPlaylist = false;
                    if (isSamePlaylist && playlist.isCurrentIndex(trackIndex)) {
                        isStartedPlaylist = true;
                    }
                    // For local or downloaded items the playlist's own playbackState decides the
                    // entries, rather than asking the service.
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    // Play is offered unless this track is the started one and is already playing.
                    if (!isStartedPlaylist || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
                    }
                    if (isStartedPlaylist) {
                        // Pause also appears while preparing, and stop for any state other than
                        // Stopped.
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getInt(audioItem.uri) > 0) {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete is offered only for items the cache reports as downloaded.
                    if (audioItem != null && audioCacheService.isDownloaded(audioItem.uri)) {
                        menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareMenuEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
            // The sound and info entries open the flows that onContextItemSelected handles.
            if (ringtoneMenuEnabled) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_set_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_set_notification);
            }
            if (alarmMenuEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_set_alarm);
            }
            // The info entry is added for every valid track regardless of the flags above.
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean isItemSelected = false;
        // The item id holds the track index that onCreateItemContextMenu stored; -1 marks menu
        // items not built there, which go to super.
        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            isItemSelected = true;

            switch (item.getGroupId()) {
                case 1:
                    // Set as ringtone
                    if (ringtoneMenuEnabled) {
                        // If write-settings access is already there the flow goes straight to the
                        // storage check; the break skips the settings request, which otherwise
                        // asks for that access first.
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSave(1, itemIndex);
                            break;
                        }
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                    break;

                case 2:
                    // Set as notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSave(2, itemIndex);
                            break;
                        }
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                    break;

                case 3:
                    // Set as alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSave(3, itemIndex);
                            break;
                        }
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                    break;

                case 12:
                    // Download a track from the playlist.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        // Only remote, non-live items are downloaded. The bound service is called
                        // directly; without it an intent to AudioCacheService carries the uri and
                        // an AUTOPLAY flag of false.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev245803.app720197.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                case 11:
                    // Download a track from the playlist and start playing it.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                // Same as download but with autoplay set; when the cache later
                                // broadcasts DOWNLOADED or ALREADY_IN_CACHE with AUTOPLAY true,
                                // AudioCacheServiceReceiver starts the track.
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev245803.app720197.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 15:
                    // Play and stream share startPlaybackAt, which resumes from the position
                    // stored in the cache.
                    startPlaybackAt(itemIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 14:
                    startPlaybackAt(itemIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause if playing, resume if paused (only if already started).
                    if (audioService != null && playlist != null) {
                        // Pause and stop are ignored unless the chosen row is the service's
                        // current track in this playlist, so a stale menu cannot pause another
                        // track.
                        boolean isSamePlaylist = (playlist.isSameAs(audioService.getPlaylist()));
                        boolean isStartedPlaylist = false;
                        if (isSamePlaylist && playlist.isCurrentIndex(itemIndex)) {
                            isStartedPlaylist = true;
                        }
                        if (isStartedPlaylist) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            // The pause action is sent to the service as a started-service intent;
                            // whether it pauses or resumes is up to the service.
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17:
                    // Stop only if already started.
                    if (audioService != null && playlist != null) {
                        boolean isSamePlaylist = (playlist.isSameAs(audioService.getPlaylist()));
                        boolean isStartedPlaylist = false;
                        if (isSamePlaylist && playlist.isCurrentIndex(itemIndex)) {
                            isStartedPlaylist = true;
                        }
                        if (isStartedPlaylist) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                case 18:
                    // Rewind the playing track, or reset the stored position.
                    if (audioService != null && playlist != null) {
                        boolean isSamePlaylist = (playlist.isSameAs(audioService.getPlaylist()));
                        boolean isStartedPlaylist = false;
                        if (isSamePlaylist && playlist.isCurrentIndex(itemIndex)) {
                            isStartedPlaylist = true;
                        }
                        boolean listChanged = false;
                        // A started track is sought to 0 in the service and its stored position
                        // reset; otherwise only the stored position is reset, which needs the
                        // cache service. The adapter is redrawn so the row reflects the reset.
                        if (isStartedPlaylist) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.getUri(itemIndex), 0);
                            }
                            listChanged = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.getUri(itemIndex), 0);
                                listChanged = true;
                            }
                        }
                        if (listChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    // Delete a track from the cache.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                // Deletion goes to the bound service or, without one, to an intent
                                // with the DELETE action; the outcome comes back as a DELETED
                                // broadcast.
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancel needs a bound cache service; there is no intent fallback as with
                    // download and delete.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 4:
                    // Share a link to the episode
                    if (shareMenuEnabled) {
                        String message = null;
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                // The share text comes from formatListeningText; the intent is
                                // sent only when an item was found, and toasts cover a missing
                                // item or playlist.
                                message = formatListeningText(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, ActivityIds.getActivityTitle(this, themeColor));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            boolean isLiveStream = audioItem.trackType.isLiveStream();
                            // The item is stored before showDialog(3), because onPrepareDialog(3)
                            // reads pendingTrackItem to start the lookup.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                default:
                    // Group ids not listed above go to the superclass.
                    isItemSelected = super.onContextItemSelected(item);
                    break;
            }
        } else {
            isItemSelected = super.onContextItemSelected(item);
        }
        return isItemSelected;
    }

    /**
     * True when both are present and the service's playlist isSameAs this one, whatever the
     * playback state.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaying = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            isPlaying = playlist.isSameAs(servicePlaylist);
        }
        return isPlaying;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 3:
                // Progress dialog for a lookup; cancelling it stops the task and removes the
                // dialog so the next showDialog(3) creates a fresh one and onPrepareDialog starts
                // a new lookup.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Podcast30030.this.trackInfoTask != null) {
                            Podcast30030.this.trackInfoTask.cancel(true);
                            Podcast30030.this.trackInfoTask = null;
                            Podcast30030.this.pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            case 2:
                // The inflated view is kept in trackInfoView; dismissing the dialog by button or
                // cancel clears showingTrackInfo so it is not restored after rotation.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).a()
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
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

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 gets the stored trackInfo values; dialog 3 starts the lookup whose result ends
        // in showDialog(2).
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A missing title shows track_has_no_title rather than an empty line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = trackInfoView.findViewById(R.id.artist_text);
                // Each section has a heading, a divider line and a text; all three are shown with
                // a non-empty value and set GONE otherwise, so blank fields leave no gap.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has laid out the new
                            // description; trackInfoScrollY is 0 for a new lookup and the saved
                            // offset after rotation.
                            scrollView.post(new Runnable() {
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
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }

            }
        } else if (id == 3) {
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                final boolean isLiveStream = audioItem.trackType.isLiveStream();
                // Live streams are queried with ShoutcastInfoTask unless their uri matches
                // lastBadHtml or is null, in which case empty metadata is shown at once without a
                // request.
                if (isLiveStream) {
                    if (isNewBadHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        TrackInfoListener listener;
                        listener = new TrackInfoListener(audioItem) {
                            @Override
                            public void trackInfoReady(AudioItem audioItem, TrackInfo metadata) {
                                showTrackInfo(audioItem, metadata);
                            }

                            @Override
                            public void badHtml(AudioItem audioItem, String html) {
                                if (isLiveStream) {
                                    lastBadHtml = html;
                                }
                            }

                            @Override
                            public void trackInfoFailed(AudioItem audioItem, Exception ex) {
                                // On failure the lookup state is cleared and the progress dialog
                                // is removed through the handler, so the removal runs on the
                                // thread the activity created the handler on, not in the callback.
                                trackInfoTask = null;
                                Podcast30030.this.pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            Podcast30030.this.removeDialog(3);
                                        }
                                    });
                                }
                            }
                        };

                        ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        // Report no title, no listeners
                        TrackInfo metadata = TrackInfo.empty();
                        showTrackInfo(audioItem, metadata);
                    }
                } else {
                    pendingTrackItem = audioItem;
                    TrackInfoListener listener;
                    listener = new TrackInfoListener(audioItem) {
                        @Override
                        public void trackInfoReady(AudioItem audioItem, TrackInfo metadata) {
                            showTrackInfo(audioItem, metadata);
                        }

                        @Override
                        public void badHtml(AudioItem audioItem, String html) {
                        }

                        @Override
                        public void trackInfoFailed(AudioItem audioItem, Exception ex) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        Podcast30030.this.removeDialog(3);
                                    }
                                });
                            }
                        }
                    };

                    // Assets are opened from the playlist's folder when one is set: folder "F"
                    // with uri "a.mp3" opens "F/a.mp3". An IOException from openFd ends the lookup
                    // the same way as a failed task.
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String filename = audioItem.uri;
                            if (playlist.folder == null || "".equals(playlist.folder)) {
                                // No path prepend
                            } else {
                                filename = playlist.folder + "/" + filename;
                            }
                            task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(filename)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        Podcast30030.this.removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset items are read from their uri by TrackInfoUrlTask.
                        TrackInfoUrlTask task = new TrackInfoUrlTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (handler != null) {
                // No pending item (for example after it was cleared by a cancel) just removes the
                // progress dialog.
                handler.post(new Runnable() {
                    public void run() {
                        Podcast30030.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * True only for a non-null value that differs from lastBadHtml; while lastBadHtml is null, any
     * non-null value counts as new.
     */
    private boolean isNewBadHtml(String html) {
        boolean isNew = false;
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                isNew = true;
            }
        }
        return isNew;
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

    void showTrackInfo(final AudioItem audioItem, final TrackInfo metadata) {
        // Lookup state is cleared at once, on the calling thread; the dialog work below is posted
        // to the handler.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    Podcast30030.this.removeDialog(3);
                    // Null or the TrackInfo.empty() instance (an identity comparison) keeps only
                    // the item title and clears the stream section.
                    if (metadata == null || metadata == TrackInfo.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String separator = System.getProperty("line.separator");
                        String streamTitle = metadata.getSongTitle();
                        // A non-empty song title is added under the item title after two line
                        // separators, e.g. "My Station", blank line, "Current Song".
                        if (streamTitle.length() > 0) {
                            trackInfoTitle = audioItem.title + separator + separator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A nonzero streamStatus shows online; the lines after it give current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        String ss = metadata.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        ss += separator;
                        ss += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        ss += separator;
                        ss += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        ss += separator;
                        ss += getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        ss += separator;
                        ss += getString(R.string.metadata_bitrate, metadata.bitrate);
                        trackInfoShoutcast = ss;
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those sections,
                    // and the scroll offset is reset to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog(2), since onPrepareDialog fills the views only while
                    // it is true.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    private void setStatusText(String text) {
        // The text is kept so onSaveInstanceState can store it; the view is looked up lazily
        // because onStop and startPlaybackAt drop the cached reference.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Applies the mode to the service and the playlist and stores its enum name under REPEAT_MODE
     * in a named preferences file with a synchronous commit. A toast follows only for a non-empty
     * message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save the current repeat mode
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
     * Changes only the playlist's mode; unlike setRepeatMode it neither tells the service nor
     * writes preferences.
     */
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

    private int flagMask = 0xDFFFFFFF;
    private int flagMaskCopy = 0xDFFFFFFF;

    /**
     * Set from PodcastPreferences.getDefaultPlayMode in onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;

    /**
     * Turns cache service broadcasts into list redraws, autoplay starts, toasts and a cache
     * consistency check.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // A status change in any cached item redraws every row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev245803.app720197.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String cacheKey = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
                if (cacheKey != null && cacheKey.length() > 0) {
                    int index = -1;
                    if (playlist != null) {
                        // The broadcast names the item by uri, so it is mapped back to an index in
                        // this playlist; -1 means it belongs elsewhere and nothing is played.
                        index = playlist.indexOfUri(cacheKey);
                    }
                    if (index != -1 && intent.getBooleanExtra("com.mivorio.dev245803.app720197.extra.AUTOPLAY", false)) {
                        if (audioService != null) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                            audioService.setActive(true);
                        }

                        // Start playing the track.
                        Intent playIntent = new Intent("com.mivorio.dev245803.app720197.audio.action.PLAY", null, Podcast30030.this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);
                        startService(playIntent);
                        startAndBindAudioService();
                    }
                }
            } else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.DELETED".equals(action)) {
                String cacheKey = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
                if (cacheKey != null && cacheKey.length() > 0) {
                    boolean removed = false;
                    if (playlist != null) {
                        int index = playlist.indexOfUri(cacheKey);
                        // The toast is shown only when the deleted uri belongs to this playlist.
                        if (index != -1) {
                            removed = true;
                        }
                    }
                    if (removed) {
                        Toast.makeText(Podcast30030.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FILENAME");
                // Only a LOADED broadcast for the file name this screen passed to
                // audioCacheService.play starts the consistency check, so loads from other screens
                // are ignored.
                if (filename != null && filename.equals("Podcast30030_cache.dat")) {
                    // Loading of the cache is complete. Check for incorrectly flagged items.
                    cacheStatusTask = new CacheStatusTask();
                    if (cacheStatusTask != null) {
                        cacheStatusTask.execute();
                    }

                    // Tell adapter to rebuild and redraw.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.ERROR".equals(action)) {
                // Error texts are shown only when non-empty.
                String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast30030.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Applies playback broadcasts to this screen, but only while the service's playlist isSameAs
     * the one shown here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev245803.app720197.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.STATE");
                    int playerType = intent.getIntExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev245803.app720197.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position extra defaults to 0 and moves both the seek bar and the
                        // time label, which is looked up on first use.
                        int position = intent.getIntExtra("com.mivorio.dev245803.app720197.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        if (timeCurrentView == null) {
                            timeCurrentView = findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(FormatUtils.formatMillis(position));
                        }
                    }
                } else if ("com.mivorio.dev245803.app720197.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Nothing to do
                } else if ("com.mivorio.dev245803.app720197.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do
                } else if ("com.mivorio.dev245803.app720197.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        // The service's error text replaces the track title through setStatusText,
                        // so it is also kept across rotation.
                        setStatusText(errorMessage);
                    }
                }
            }
        }
    }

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
     * Receives Podcast30030_PlaylistManager results and installs the playlist it published.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app720197.Podcast30030.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Take over the loaded playlist.
                boolean isPlayingThisPlaylist = false;
                // The service counts as playing this list when it has no playlist or an equal one;
                // the check uses the old playlist, before it is replaced.
                if (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist))) {
                    isPlayingThisPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the playlist is replaced, so the current shuffle choice carries over
                // while repeat is reset to OFF.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast30030_PlaylistManager.getPlaylist();
                boolean loadedTrackList = (loadedPlaylist != null);
                if (loadedTrackList) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's track and state into the new list before the adapter
                    // is rebuilt, then saves it through the manager.
                    setPlaylistState(playlist);
                    refreshListAdapter();
                    savePlaylist();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev245803.app720197.Podcast30030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the stored playlist
                expandPlaylist();
            } else if ("com.mivorio.dev245803.app720197.Podcast30030.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Continue with the expanded playlist
                boolean isPlayingThisPlaylist = false;
                if (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist))) {
                    isPlayingThisPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast30030_PlaylistManager.getPlaylist();
                boolean loadedPlaylist1 = (loadedPlaylist != null);
                if (loadedPlaylist1) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                }
                // Same as PLAYLIST_LOADED except for the save, since expandPlaylist asks the
                // manager to save after expanding; the refresh animation stops even when no
                // playlist came back.
                if (loadedPlaylist1) {
                    setPlaylistState(playlist);
                    refreshListAdapter();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev245803.app720197.Podcast30030.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev245803.app720197.Podcast30030.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Stop the refresh animation if expanding failed.
                String statusString = intent.getStringExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra is an enum name; PlaylistStatus.valueOf throws
                    // IllegalArgumentException for any other string. Only ERROR_EXPANDING stops
                    // the animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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
     * Copies the service position to the seek bar and time label, with "0:00" when the position is
     * -1, and reposts itself every 1000 ms while the service is playing; it stops rescheduling
     * once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        if (timeCurrentView == null) {
                            timeCurrentView = findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(FormatUtils.formatMillis(position));
                        }
                    } else {
                        seekBar.setProgress(position);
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
     * Reconciles cache flags with the files on storage and with the service's current playback in
     * the background; it returns true when any flag changed so onPostExecute redraws the list.
     */
    final class CacheStatusTask
            extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean cacheListChanged = false;

            if (playlist != null && audioCacheService != null) {
                // networkSetting holds the storage-readable result and currentNetworkReachable the
                // storage-writable result.
                boolean networkSetting = StorageUtils.isStorageReadable();
                boolean currentNetworkReachable = StorageUtils.isStorageWritable();
                int playlistSize;
                if (audioService != null) {
                    boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem audioItem;
                    if (isPlayingThisPlaylist) {
                        audioItem = audioService.getCurrentItem();
                    } else {
                        // When the service plays another playlist, items are compared with
                        // AudioItem.empty() instead of the service's current item.
                        audioItem = AudioItem.empty();
                    }
                    playlistSize = playlist.size();
                    for (int i = 0; i < playlistSize; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem != null) {
                            String audioUri = playlistItem.uri;
                            boolean isCurrentAudioItem = playlistItem.isSameAs(audioItem);
                            // In the audio cache
                            if (audioCacheService.contains(audioUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(audioUri);
                                // Flagged as cached, verify that the file exists
                                if (cacheItem.downloaded) {
                                    // A downloaded flag is cleared when storage is not readable or
                                    // no file exists at the path the cache stores for that uri.
                                    if (!(networkSetting && (audioCacheService != null && audioUri != null && audioUri.length() > 0 && new File(audioCacheService.getString(audioUri)).exists()))) {
                                        audioCacheService.putBoolean(audioUri, false);
                                        cacheListChanged = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued, and downloading is possible
                                if (currentNetworkReachable && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isRemote() && !playlistItem.trackType.isLiveStream()) {
                                        // Restart the queued download.
                                        audioCacheService.download(playlistItem.uri, false, false);
                                    }
                                    // Flagged as playing or streaming, but isn't
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!isPlayingThisPlaylist ||
                                                !isCurrentAudioItem)) {
                                    audioCacheService.putItem(audioUri, CacheItem.CacheState.STOPPED);
                                    cacheListChanged = true;
                                }
                            }
                            // The service's current item is set to STREAMING, PLAYING or PAUSED to
                            // match the service; a stopped service leaves its state alone.
                            if (isPlayingThisPlaylist && isCurrentAudioItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.putItem(audioUri, CacheItem.CacheState.STREAMING);
                                        cacheListChanged = true;
                                    } else {
                                        audioCacheService.putItem(audioUri, CacheItem.CacheState.PLAYING);
                                        cacheListChanged = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.putItem(audioUri, CacheItem.CacheState.PAUSED);
                                    cacheListChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file existence check runs.
                    playlistSize = playlist.size();
                    for (int i = 0; i < playlistSize; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem != null) {
                            String audioUri = playlistItem.uri;
                            // In the audio cache
                            if (audioCacheService.contains(audioUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(audioUri);
                                // Flagged as cached, verify that the file exists
                                if (cacheItem.downloaded) {
                                    if (!(networkSetting && (audioCacheService != null && audioUri != null && audioUri.length() > 0 && new File(audioCacheService.getString(audioUri)).exists()))) {
                                        audioCacheService.putBoolean(audioUri, false);
                                        cacheListChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService cacheService = audioCacheService;
                }
            }

            return new Boolean(cacheListChanged);
        }

        @Override
        protected void onPostExecute(Boolean cacheListChanged) {
            // A task cancelled by onStop does not touch the list.
            if (!isCancelled()) {
                if (cacheListChanged && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast30030_activity_title);

        // The RecyclerView has fixed size and a vertical LinearLayoutManager, which
        // refreshListAdapter and savePlaybackState use for scroll positions.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ActivityIds.getActivityId(this);
        }

        // Restore saved values
        boolean retrieveMetadata = false;
        // Keys here must match the ones onSaveInstanceState writes, including the spelling
        // LastBad7Html.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending lookup or an open info dialog means metadata must be shown again after the
            // restart.
            retrieveMetadata = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        playFirstPending = false;
        // While the manager is LOADING, a second load is not started; its result arrives as a
        // broadcast.
        if (Podcast30030_PlaylistManager.getStatus(this) != PlaylistStatus.LOADING) {
            // Not loading
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30030_track_types, R.array.Podcast30030_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Start the PlaylistManager to load the playlist
                long maxAge = 86400000L;
                if (showingTrackInfo || retrieveMetadata) {
                    // Not using cache
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // Non-expandable playlists are built directly from the resource arrays with manual
                // order and repeat off, and shown without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Podcast30030/podcast_playlist_720197_245803_30030";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Podcast30030_track_files,
                        R.array.Podcast30030_track_titles,
                        R.array.Podcast30030_track_descriptions,
                        R.array.Podcast30030_track_types);
                resourceExpander.orderMode = Playlist.OrderMode.MANUAL;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.detailActivityClassName = "com.mivorio.dev245803.app720197.Podcast30030_Episode";
                playlist = resourceExpander.build();
                refreshListAdapter();
            }
        } else {
            // Manager is busy. Show refresh action, if available.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this, R.array.Podcast30030_track_types, R.array.Podcast30030_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast30030_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // View ad
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance is taken from the binder's serviceReference.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;

            // Sync the playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no or an empty playlist is given this one; an equal playlist is
                // adopted from the service so index and state match what it plays; a different
                // playlist is left playing.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else {
                    boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                    if (samePlaylist) {
                        // Take over the playlist from the service
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            ((EpisodeListAdapter) adapter).setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Check for any downloads that have become active.
                cacheStatusTaskStart();

                if (playFirstPending) {
                    startPlaybackAt(0);
                    playFirstPending = false;
                }
            }
            // The options menu is rebuilt so goto_current_track reflects the new service.
            supportInvalidateOptionsMenu();
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceConnected = true;
            // Passes this screen's cache file name to the cache service; the LOADED broadcast with
            // the same name triggers the consistency check in AudioCacheServiceReceiver.
            audioCacheService.play("Podcast30030_cache.dat");

            // Sync the playlist
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // The adapter gets the cache store so rows can show download and position state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((EpisodeListAdapter) adapter).setCacheStore(audioCacheService);
            }

            // Check for any downloads that have become active.
            cacheStatusTaskStart();
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheServiceConnected = false;
            // Rows lose their cache store when the service goes away.
            cacheListing = null;

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((EpisodeListAdapter) adapter).setCacheStore((CacheStore) null);
            }
        }
    };

    private void cacheStatusTaskStart() {
        // A new task is created each time because an AsyncTask runs once; onStop cancels the one
        // held in the field.
        cacheStatusTask = new CacheStatusTask();
        if (cacheStatusTask != null) {
            cacheStatusTask.execute();
        }
    }

    CacheStatusTask cacheStatusTask;

    private boolean audioServiceBound = false;
    private boolean audioServiceBindPending = false;

    private CacheStore cacheListing;
    private boolean cacheServiceConnected;
    private boolean cacheBindRequested;

    private void startAndBindAudioService() {
        // Guarded by bound and pending flags so repeated onStart calls or autoplay broadcasts bind
        // once; bindService hands this intent to the service's onBind, not to onStartCommand.
        if (!audioServiceBound && !audioServiceBindPending) {
            audioServiceBindPending = true;
            Intent startIntent = new Intent("com.mivorio.dev245803.app720197.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    // Carries the service's current track and playback state over to a newly loaded playlist.
    private void setPlaylistState(Playlist newPlaylist) {
        // When the service holds the same instance as the current playlist, only the playback
        // state is copied. A different instance that is not isSameAs the new list stops here and
        // the service keeps its playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's current index is kept if it still points at the service's
                    // current item; otherwise the item is searched in the new list by item, then
                    // by uri. Example: an episode added at the top moves item X from 3 to 4, and
                    // indexOfItem returns 4.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOfItem(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // Indexes that do not fit the new list leave its current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Recorded before delegating; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is kept.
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
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the request types from checkStoragePermissionThenSave; type 3 maps to
        // ringtone type 4 as there. An empty result array or a denial does nothing, and the
        // pending state is cleared in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingTrackIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingTrackIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    private void setAsSystemSound(int trackIndex, int ringtoneType) {
        // External storage must be mounted; otherwise a toast names the sound type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    // Live streams cannot be set as a sound.
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean networkingIsEnabled = true;
                        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                        if (manager != null) {
                            int phoneType = manager.getPhoneType();
                            // A device with phone type NONE has no telephony, so only the ringtone
                            // choice (type 1) is refused; notification and alarm sounds go ahead.
                            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                                networkingIsEnabled = false;
                            }
                        }
                        if (!networkingIsEnabled && ringtoneType == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The work is done by SetRingtoneService, which receives the item, the
                            // playlist folder and the sound type.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev245803.app720197.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev245803.app720197.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev245803.app720197.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts the ringtone types 1, 2 and 4 produced by the mapping in the callers; any other
     * value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case 1:
                typeName = getString(R.string.ringtone);
                break;

            case 2:
                typeName = getString(R.string.notification_sound);
                break;

            case 4:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    private void startPlaybackAt(int trackIndex) {
        if (playlist != null) {
            // The selection moves even when the service is missing, so the list shows the chosen
            // row.
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem selectedItem = null;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            // The item comes from the adapter, so an index the adapter cannot resolve starts
            // nothing.
            selectedItem = (AudioItem) ((EpisodeListAdapter) adapter).getItem(trackIndex);
        }
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                // The stored position is sent as SEEK_TO when it is 0 or more, so playback resumes
                // where the track was left.
                int position = audioCacheService.getInt(selectedItem.uri);
                if (position >= 0) {
                    playIntent.putExtra("com.mivorio.dev245803.app720197.extra.SEEK_TO", position);
                }
            }
            startService(playIntent);
            // Cleared so the next setStatusText looks the view up again.
            this.trackTitleView = null;
            // Binding reuses the play intent when the service is not bound yet, so
            // onServiceConnected can sync the playlist afterwards.
            if (!audioServiceBound) {
                audioServiceBindPending = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Visible under the same condition the goto_current_track handler checks.
        MenuItem gotoCurrentTrack = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrack != null) {
            if (playlist != null && audioService != null) {
                boolean isSamePlaylist = (playlist.isSameAs(audioService.getPlaylist()));
                int currentTrackIndex = playlist.getCurrentIndex();
                if (isSamePlaylist && currentTrackIndex != -1) {
                    gotoCurrentTrack.setVisible(true);
                } else {
                    gotoCurrentTrack.setVisible(false);
                }
            } else {
                gotoCurrentTrack.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // The share action is shown as an icon when shareActionEnabled is set and removed from the
        // menu otherwise.
        if (shareActionEnabled) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needed, and an animation requested earlier is
        // replayed now that the item exists.
        if (needRefreshAction) {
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

    private void startRefreshAnimation() {
        // Without a menu item the request is deferred to onCreateOptionsMenu through
        // startProgressWhenReady.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Also clears any deferred request so a later menu does not start the animation.
        startProgressWhenReady = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Both services are bound and the receivers registered here; the null checks prevent a
        // second registration, and onStop undoes each step.
        startAndBindAudioService();
        if (!cacheServiceConnected && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent cacheIntent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app720197.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, intentFilter);
            }
        }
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
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app720197.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev245803.app720197.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.mivorio.dev245803.app720197.Podcast30030.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev245803.app720197.Podcast30030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev245803.app720197.Podcast30030.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev245803.app720197.Podcast30030.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev245803.app720197.Podcast30030.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Non-expandable playlists need no refresh. An EXPANDED status expands again and a SAVED
        // status reloads with the 24-hour limit.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast30030_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Saves the list scroll position and playback state each time the screen leaves the
        // foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager is saving or expanding, since it owns the playlist file then.
        if (playlistExpandable && !Podcast30030_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel any pending task.
        if (cacheStatusTask != null) {
            // Cancelling here keeps a running check from redrawing after the screen stops.
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbind from the audio service
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindPending = false;
        }

        // Rows are detached from the cache store before the service is unbound.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            ((EpisodeListAdapter) adapter).setCacheStore((CacheStore) null);
        }

        // Unbind from the cache service
        if (cacheServiceConnected) {
            unbindService(cacheServiceConnection);
            cacheServiceConnected = false;
            cacheBindRequested = false;
        }

        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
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

        // Cached views are dropped and looked up again when next used.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running lookup is cancelled so its callbacks do not act on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchIndex, int swatchCount) {
        // A swatch index of -1 leaves the previous value in place.
        if (swatchIndex != -1) {
            toolbarSwatch = swatchIndex;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast30030_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Asks the manager to load Podcast30030_playlist.json if it is not older than maxAge; the
     * answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev245803.app720197.Podcast30030.PlaylistManager.action.LOAD", null,
                this, Podcast30030_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.FILENAME", "Podcast30030_playlist.json");
        loadIntent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Builds a playlist carrying only the settings (folder, manual order, current shuffle, repeat
     * off, detail activity) and publishes it through Podcast30030_PlaylistManager before the
     * EXPAND request with the resource array ids. The manager saves the result to the same file
     * loadPlaylist reads.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev245803.app720197.Podcast30030.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Podcast30030_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Podcast30030/podcast_playlist_720197_245803_30030";
        expander.orderMode = Playlist.OrderMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.mivorio.dev245803.app720197.Podcast30030_Episode";
        // The local variable hides the field, so the shown playlist stays unchanged until
        // PLAYLIST_EXPANDED arrives.
        Playlist playlist = expander.build();
        Podcast30030_PlaylistManager.setPlaylist(playlist);
        intent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast30030_track_files);
        intent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast30030_track_titles);
        intent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast30030_track_descriptions);
        intent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast30030_track_types);
        intent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.FILENAME", "Podcast30030_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void savePlaylist() {
        // The intent carries only the file name, so the playlist itself is handed over through
        // Podcast30030_PlaylistManager.setPlaylist.
        Intent saveIntent = new Intent("com.mivorio.dev245803.app720197.Podcast30030.PlaylistManager.action.SAVE", null,
                this, Podcast30030_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.FILENAME", "Podcast30030_playlist.json");
        Podcast30030_PlaylistManager.setPlaylist(playlist);
        startService(saveIntent);
    }

    private void refreshListAdapter() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            // The adapter is created once with this activity as click listener and context menu
            // builder; later calls swap its playlist and, when bound, its cache store.
            if (adapter == null) {
                int rowLayoutId = R.layout.podcast_list_row_podcast30030;
                adapter = new EpisodeListAdapter(this, this, this, playlist,
                        audioCacheService, rowLayoutId);
                recyclerView.setAdapter(adapter);
            } else {
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    ((EpisodeListAdapter) adapter).setPlaylist(playlist);
                    if (audioCacheService != null) {
                        ((EpisodeListAdapter) adapter).setCacheStore(audioCacheService);
                    }
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // Scrolls back to the first fully visible row that savePlaybackState stored,
                // defaulting to the top.
                int trackIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(trackIndex);
                }
            }
            if (playFirstPending && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // A pending first play starts track 0 only when the service is stopped or paused
                // on another playlist, so it does not interrupt this list; the flag is cleared
                // either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    startPlaybackAt(0);
                }
                playFirstPending = false;
            }
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION, such as for an empty list, is stored as 0.
            int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstVisibleItemPosition = 0;
            }
            // getPreferences uses the activity's own file, separate from the named file
            // setRepeatMode writes.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reads the playlist first, then the service, and defaults to SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
}
