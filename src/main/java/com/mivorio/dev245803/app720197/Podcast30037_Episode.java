/*
 * Runs the detail screen for one playlist episode. It loads the item's title, date, notes and
 * duration into views, and keeps the play and pause buttons, seek bar, status line and menus in
 * step with a bound playback service and a bound cache service. onStart fetches the playlist,
 * loads the track from saved state or the launch intent, binds both services and registers three
 * receivers; onStop saves the cache file, unbinds and unregisters, so broadcasts and direct
 * service calls happen only between those two calls. User actions reach the services by direct
 * calls when bound, or by start intents otherwise. Results come back as broadcasts, which the
 * receivers narrow to the uri of the episode shown. All parts share playlist, trackIndex,
 * audioService and audioCache, and most helpers do nothing when a service or view is null.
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
import android.os.Build;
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

/**
 * Detail screen for one podcast episode. It shows the track at trackIndex of the shared playlist
 * and mirrors the playback state of AudioService and the download state of AudioCacheService. It
 * binds to both services in onStart and unbinds in onStop, and its broadcast receivers live only
 * between those two calls.
 */
public class Podcast30037_Episode extends MivorioActivity
{
    /**
     * -1 means no id looked up yet. onCreate fetches it only once.
     */
    int analyticsId = -1;
    /**
     * Static, so every instance of this screen shares the one checker. isParentReachable passes it
     * this activity and the key "material" and returns its answer unchanged.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new ParentChecker();
    /**
     * -1 means no episode loaded yet. It only changes when loadTrack finds an item.
     */
    private int trackIndex = -1;
    /**
     * Read only when the options menu is created. False removes the share item from the inflated
     * menu; true keeps it and pins it to the toolbar with its icon.
     */
    private boolean showShareAction = false;
    /**
     * Static and shared by all instances. When false, onPrepareOptionsMenu hides download, cancel
     * and delete, and onCreateContextMenu skips the download and download-and-play entries. The
     * context menu's play, stream, pause, stop, rewind and delete entries do not depend on it.
     */
    private static boolean downloadsEnabled = true;
    /**
     * STREAM is only the value before the first onStart, which replaces it with the stored
     * preference on every start. playItem reads it for a remote episode that is not cached: STREAM
     * sends a play intent, and any other mode starts a download with autoplay.
     */
    private PlaybackMode playMode = PlaybackMode.STREAM;
    /**
     * True only after onServiceConnected received a non-null service. onStop unbinds only when it
     * is set, and startAudio binds again only when it is clear.
     */
    private boolean serviceBound;
    /**
     * Set the moment bindService is called, before the connection callback runs, so an onStart
     * during a pending bind does not bind a second time. onStop clears it together with
     * serviceBound.
     */
    private boolean serviceBindRequested;
    /**
     * The bound playback service. It is null before the connection arrives, after onStop and after
     * a lost connection. Callers check it directly, or through isCurrentTrackActive or
     * isPlaylistPlaying, before calling into it.
     */
    private AudioService audioService;
    /**
     * Built once in onCreate and reused for every bind. unbindService in onStop needs this same
     * object, and startAudio binds with it too.
     */
    private ServiceConnection audioConnection;
    /**
     * Set whenever the cache connection callback runs, even when no service came back. onStop uses
     * it to decide whether to unbind.
     */
    private boolean cacheBound;
    /**
     * Keeps onStart from issuing a second cache bind while one is pending, just as
     * serviceBindRequested does for the audio service.
     */
    private boolean cacheBindRequested;
    /**
     * The bound cache service, null outside the bound period. Download state, resume positions and
     * the saved cache file all go through it. When it is null, download and delete fall back to
     * start intents for AudioCacheService.
     */
    private AudioCacheService audioCache;
    private ServiceConnection cacheConnection;

    /**
     * Looked up on first use by the download receivers. They show it for progress of known size
     * and hide it on finish, cancel or error.
     */
    private ProgressBar downloadProgress;
    /**
     * The list that trackIndex indexes. It comes from Podcast30037_PlaylistManager. After
     * connecting, it may be replaced by the service's own instance when both are the same
     * playlist, and the service's current index is then read straight from it.
     */
    private Playlist playlist;
    /**
     * Status line, looked up lazily. onStop drops it, and setStatusText or setStatusMessage looks
     * it up again on the next call.
     */
    private TextView statusText;
    /**
     * Tint for the play and pause icons and the text views. applyThemeColor sets it to a given
     * colour, or to the toolbar theme colour when asked with opaque white. If that theme attribute
     * does not resolve, this starting value stays.
     */
    private int themeColor = 0xDFFFFFFF;
    /**
     * This and the three items below are captured in onCreateOptionsMenu and stay null until the
     * menu is first built. That is why updateGotoMenu, updateDownloadMenu and onPrepareOptionsMenu
     * test them before use.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Cached seek bar, scaled in milliseconds. getSeekBar finds it lazily, onStop clears it, and
     * syncWithService always fetches it again.
     */
    private SeekBar seekBar;
    /**
     * Elapsed-time text. It is also the view the blinker toggles, so blinking only starts once
     * this field has been looked up.
     */
    private TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * Visibility that the blinker runnable applies on its next run. The runnable flips it after
     * each use, so successive runs alternate visible and invisible.
     */
    private boolean blinkVisible;
    /**
     * Created once in onCreate around the runnable that toggles currentTimeText. startBlinking and
     * stopBlinking are the only callers that start and stop it.
     */
    private Blinker blinker;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Each receiver field is non-null only between onStart and onStop. The null check in onStart
     * prevents a second registration, and onStop unregisters the receiver and clears the field.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloadReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * Created while the activity is constructed, so delayed runnables run on the looper of that
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * Click action for the play button and, while nothing here is playing, for the whole button
     * area. It plays the episode shown in the current playMode.
     */
    private final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View arg0)
        {
            playItem(playMode);
            getActivityTitleForAnalytics();
        }
    }
    /**
     * Created once, so updatePlayPauseButtons can swap the same listeners onto the button area.
     */
    private Podcast30037_Episode.PlayClickListener playListener = new Podcast30037_Episode.PlayClickListener();

    /**
     * Click action for the pause button and, while this episode plays, for the whole button area.
     */
    private final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View v)
        {
            // pausePlayback does nothing unless the service is on this episode of this playlist,
            // so a click while another track plays has no effect.
            pausePlayback();
        }
    }
    private Podcast30037_Episode.PauseClickListener pauseListener = new Podcast30037_Episode.PauseClickListener();
    /**
     * Container of the play and pause buttons. updatePlayPauseButtons swaps its click listener, so
     * a tap anywhere in it runs the action of the button shown.
     */
    private View buttonLayout;
    /**
     * Header colour passed to onToolbarSwatchReady. It is set only when that colour is not opaque
     * white.
     */
    private int accentColor;

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    /**
     * Parent class names come from a string-array resource, so the list of parent screens lives in
     * resources.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed()
    {
        // finish() is requested before the superclass handles back, so this screen closes whatever
        // the superclass does with the press.
        finish();
        super.onBackPressed();
    }

    /**
     * Mirrors AudioService broadcasts into the controls. Registered in onStart and removed in
     * onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every test below calls equals on the literal, so a null action matches no branch and
            // the broadcast is ignored.
            String action = intent.getAction();

            if ("com.mivorio.dev245803.app720197.broadcast.STATE_CHANGED".equals(action))
            {
                // Service changed state, so update buttons, runtime and play-bar
                String stateText = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.STATE");
                // Defaults to 0, so a broadcast without the extra never passes the player-type
                // check below.
                int playerType = intent.getIntExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 0);

                // A missing CURRENT_ITEM gives null, which sends the broadcast to the reset branch
                // below instead of the per-state handling.
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev245803.app720197.extra.CURRENT_ITEM");

                // Only react when the broadcast comes from player type 2 and the service's current
                // item is the episode shown here. The index must match trackIndex and isSameItem
                // must hold. Any other state change, including one for another episode or another
                // player, resets the bar and shows the play button.
                if (playerType == 2 && playlist != null && item != null &&
                        (playlist.getCurrentIndex() == trackIndex) &&
                        item.isSameAs(playlist.getCurrentItem()))
                {
                    // stateText must be the exact name of a PlaybackState constant. Enum.valueOf
                    // throws on any other string, and on null.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateText);
                    // Only Playing shows the pause button. Paused, Stopped and Preparing all show
                    // play, and the click on the button area follows the same choice.
                    updatePlayPauseButtons(newState == AudioService.PlaybackState.Playing);

                    if (newState == AudioService.PlaybackState.Playing)
                    {
                        // Pulls position and duration from the service. Because it is playing,
                        // this also starts the progressUpdater loop that keeps the bar moving.
                        syncWithService();
                        // The elapsed time flashes while playing, stopped or preparing, and stops
                        // flashing only while paused.
                        startBlinking();
                        // A file with a cache state keeps it, for example DOWNLOADED. PLAYING is
                        // shown only when the cache reports NONE, or when no cache is bound.
                        setStatusText(getCacheStateOr(getCurrentFile(), CacheItem.CacheState.PLAYING));
                    }
                    else if (newState == AudioService.PlaybackState.Paused)
                    {
                        stopBlinking();
                        // PAUSED is set directly, so any cache state of the file is not consulted
                        // on this path.
                        setStatusText(CacheItem.CacheState.PAUSED);
                    }
                    else if (newState == AudioService.PlaybackState.Stopped)
                    {
                        // Stopping returns the bar and elapsed time to the start, 0 and "0:00".
                        resetSeekBar();
                        startBlinking();
                        // When the cache has no state for the file, the fallback STOPPED makes
                        // setStatusText clear the line.
                        setStatusText(getCacheStateOr(getCurrentFile(), CacheItem.CacheState.STOPPED));
                    }
                    else if (newState == AudioService.PlaybackState.Preparing)
                    {
                        startBlinking();
                        if (playlist != null)
                        {
                            // On this path the playlist's current index equals trackIndex, so this
                            // is the same episode the service is preparing.
                            AudioItem item2 = playlist.getItem(trackIndex);
                            // "Buffering" is shown only for a downloadable episode that is not in
                            // the cache, because only such an episode is loaded from the network.
                            if (item2 != null && item2.isRemote() && (audioCache == null || !audioCache.isDownloaded(item2.uri)))
                            {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }

                    if (newState == AudioService.PlaybackState.Playing)
                    {
                        // Here the playlist's current index equals trackIndex, so updateGotoMenu
                        // hides the go-to item if it was shown.
                        updateGotoMenu();
                    }
                }
                else
                {
                    // Any state change that is not about this episode gets the idle look: bar at
                    // 0, play button visible, time flashing.
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startBlinking();
                }
            }
            else if ("com.mivorio.dev245803.app720197.broadcast.POSITION_CHANGED".equals(action))
            {
                // The uri of the file whose position changed, compared with the episode shown just
                // below.
                String uriString = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FILE");

                // Position broadcasts for other files are ignored, so another episode's playback
                // never moves this seek bar.
                if (isCurrentFile(uriString))
                {
                    // Position in milliseconds, the same scale as the bar's maximum, so it goes to
                    // setProgress unchanged.
                    int progress = intent.getIntExtra("com.mivorio.dev245803.app720197.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null)
                    {
                        // getSeekBar has just filled the field when it returns non-null, so the
                        // field is used directly.
                        seekBar.setProgress(progress);
                        setCurrentTime(FormatUtils.formatMillis(progress));
                    }

                    if (audioCache != null)
                    {
                        // Every reported position is stored, so the episode resumes there after
                        // the activity or the service is gone.
                        audioCache.putInt(uriString, progress);
                    }
                }
            }
            else if ("com.mivorio.dev245803.app720197.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev245803.app720197.broadcast.TRACK_CHANGED".equals(action))
            {
                // This local trackIndex shadows the field, so the field is reached through
                // Podcast30037_Episode.this. A track change is only loaded when it differs from
                // the episode already shown.
                int trackIndex = intent.getIntExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast30037_Episode.this.trackIndex)
                {
                    // loadTrack ignores an index without an item, such as the -1 default when the
                    // extra is missing, and the screen then stays as it is.
                    Podcast30037_Episode.this.loadTrack(trackIndex);
                }
            }
            else if ("com.mivorio.dev245803.app720197.broadcast.ERROR".equals(action))
            {
                if (audioService != null)
                {
                    // The error is shown only while the playback service is bound. Otherwise the
                    // broadcast leaves the status line alone.
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Shows download progress and result for the episode on screen only. Broadcasts for other uris
     * are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * Handles PROGRESS, CANCELLED and ERROR from the downloader. Each branch first requires a
         * non-empty uri equal to the file shown, and each ends by recomputing the download menu
         * entries.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev245803.app720197.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // Progress for any other file is ignored, so downloads of other episodes never
                    // touch this screen.
                    if (fromUri.equals(getCurrentFile()))
                    {
                        Context ctx = context;

                        // Both values are read as longs with 0 as default, so a missing
                        // TOTAL_BYTES takes the unknown-size branch below.
                        long progress = intent.getLongExtra("com.mivorio.dev245803.app720197.extra.PROGRESS_BYTES", 0);
                        long maxBytes = intent.getLongExtra("com.mivorio.dev245803.app720197.extra.TOTAL_BYTES", 0);

                        // A total of 0 or less means the size is unknown, so only the byte count
                        // is shown and the progress bar is left as it was.
                        if (maxBytes > 0)
                        {
                            // The message is built from both byte counts and the
                            // downloading_x_of_y_bytesize format string.
                            setStatusMessage(FormatUtils.formatDownloadProgress(ctx, progress, maxBytes, ctx.getString(R.string.downloading_x_of_y_bytesize)));
                            // ProgressBar takes ints, so both byte counts go through the same
                            // conversion and the displayed ratio is kept.
                            int newProgress = FormatUtils.toKilobytes(progress);
                            int newMax = FormatUtils.toKilobytes(maxBytes);

                            // The bar is found once and kept in the field. A layout without it
                            // gets the text but no bar updates.
                            if (downloadProgress == null) downloadProgress = findViewById(R.id.download_progress);
                            if (downloadProgress != null)
                            {
                                // The maximum is set before the progress, so the new value is not
                                // clamped against the maximum of an earlier download.
                                downloadProgress.setMax(newMax);
                                downloadProgress.setProgress(newProgress);
                                // The bar hides itself once progress reaches the maximum.
                                downloadProgress.setVisibility(newProgress < newMax ? View.VISIBLE : View.GONE);
                            }
                        }
                        else
                        {
                            setStatusMessage(FormatUtils.formatDownloadedBytes(ctx, progress, ctx.getString(R.string.downloading_x_bytesize)));
                        }

                        // Progress can change what the menu offers, for example replacing download
                        // with cancel. updateDownloadMenu rebuilds the menu only when a visibility
                        // actually changed, so frequent progress broadcasts cost little.
                        updateDownloadMenu();
                    }
                }
            }
            else if ("com.mivorio.dev245803.app720197.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentFile()))
                    {
                        // The CANCELLED label replaces any progress text, and the bar is hidden
                        // because no further progress comes for this download.
                        setStatusText(CacheItem.CacheState.CANCELLED);
                        if (downloadProgress == null) downloadProgress = findViewById(R.id.download_progress);
                        if (downloadProgress != null)
                        {
                            downloadProgress.setVisibility(View.GONE);
                        }
                        updateDownloadMenu();
                    }
                }
            }
            else if ("com.mivorio.dev245803.app720197.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentFile()))
                    {
                        Context ctx = context;

                        // A non-empty message from the downloader is shown inside the
                        // error_message format; otherwise the generic ERROR label is used.
                        String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.ERROR_MESSAGE");

                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            setStatusMessage(ctx.getString(R.string.error_message, errorMessage));
                        }
                        else
                        {
                            setStatusText(CacheItem.CacheState.ERROR);
                        }

                        if (downloadProgress == null) downloadProgress = findViewById(R.id.download_progress);
                        if (downloadProgress != null)
                        {
                            downloadProgress.setVisibility(View.GONE);
                        }
                        updateDownloadMenu();
                    }
                }
            }
        }
    }

    /**
     * Tracks cache events for the episode on screen and starts autoplay after a download-and-play
     * finishes.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * LOADED is matched by cache file name. Every other branch needs a non-empty uri equal to
         * the file shown. Most branches recompute the download menu at once; DELETED does it after
         * its delay.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.LOADED".equals(action))
            {
                // The state cache is now loaded, so call to update the menu
                String fileName = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FILENAME");
                // Reacts only to the load of this podcast's cache file. Other caches loaded by the
                // same service are ignored.
                if (fileName != null && fileName.equals("Podcast30037_cache.dat"))
                {
                    updateDownloadMenu();
                }
            }
            else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                // A download of the current episode started, so update the menu
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentFile()))
                    {
                        // A started download can swap download for cancel, depending on the state
                        // the cache now reports.
                        updateDownloadMenu();
                    }
                }
            }
            else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev245803.app720197.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentFile()))
                    {
                        // Whether the file was just downloaded or was cached already, no further
                        // progress follows, so the bar is hidden.
                        if (downloadProgress == null) downloadProgress = findViewById(R.id.download_progress);
                        if (downloadProgress != null)
                        {
                            downloadProgress.setVisibility(View.GONE);
                        }
                        updateDownloadMenu();

                        // Autoplay is set when the download was started as download-and-play.
                        // Playback then starts on the episode shown, with player type 2.
                        boolean play = intent.getBooleanExtra("com.mivorio.dev245803.app720197.extra.AUTOPLAY", false);
                        if (play)
                        {
                            // Built first and sent last, after the cache has been updated, so the
                            // service starts with the new state already stored.
                            Intent play_intent = new Intent("com.mivorio.dev245803.app720197.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                            // PLAYING is shown at once, before the service reports its own state
                            // change.
                            setStatusText(CacheItem.CacheState.PLAYING);
                            if (fromUri != null && audioCache != null && playlist != null)
                            {
                                int pos = -1;
                                // Checked first because it is false whenever audioService is null.
                                // That lets getPosition be called without a separate null check.
                                if (isCurrentTrackActive())
                                {
                                    pos = audioService.getPosition();
                                }
                                // A position of -1 means the audio service is not on this track.
                                // Only the state is stored then, so no position is written.
                                if (pos != -1)
                                {
                                    // Stores position and state together, so the live position of
                                    // the running track is kept along with the new state.
                                    audioCache.putTyped(fromUri, pos, CacheItem.CacheState.PLAYING);
                                }
                                else
                                {
                                    audioCache.putItem(fromUri, CacheItem.CacheState.PLAYING);
                                }
                            }

                            // The play intent names the episode shown by index and uses player
                            // type 2, the value the STATE_CHANGED handler checks for.
                            play_intent.putExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", trackIndex);
                            play_intent.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);
                            // startAudio starts the service with this intent, and binds as well if
                            // the screen is not bound yet.
                            startAudio(play_intent);
                        }
                        else
                        {
                            // Without autoplay the episode is only marked DOWNLOADED, in the
                            // status line and in the cache.
                            setStatusText(CacheItem.CacheState.DOWNLOADED);
                            if (fromUri != null && audioCache != null && playlist != null)
                            {
                                int pos = -1;
                                if (isCurrentTrackActive())
                                {
                                    pos = audioService.getPosition();
                                }
                                if (pos != -1)
                                {
                                    audioCache.putTyped(fromUri, pos, CacheItem.CacheState.DOWNLOADED);
                                }
                                else
                                {
                                    audioCache.putItem(fromUri, CacheItem.CacheState.DOWNLOADED);
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentFile()))
                    {
                        // The status_deleted message is shown first, and the delayed runnable
                        // below replaces it.
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null)
                        {
                            // The "deleted" message stays for 4500 ms. Then the status is rebuilt
                            // from the service state, or from the cache when the service is idle
                            // or unbound.
                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (audioService != null)
                                    {
                                        if (audioService.isPlaying())
                                        {
                                            setStatusText(CacheItem.CacheState.PLAYING);
                                        }
                                        else if (audioService.isPaused())
                                        {
                                            setStatusText(CacheItem.CacheState.PAUSED);
                                        }
                                        else if (audioCache != null)
                                        {
                                            setStatusText(audioCache.getType(getCurrentFile()));
                                        }
                                    }
                                    else if (audioCache != null)
                                    {
                                        setStatusText(audioCache.getType(getCurrentFile()));
                                    }
                                    updateDownloadMenu();
                                }
                            }, 4500);
                        }

                        // A long toast confirms the deletion, alongside the temporary status
                        // message.
                        Toast.makeText(Podcast30037_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentFile()))
                    {
                        // Same outcome as the downloader's CANCELLED broadcast, except that this
                        // branch leaves the progress bar alone.
                        setStatusText(CacheItem.CacheState.CANCELLED);
                        updateDownloadMenu();
                    }
                }
            }
            else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentFile()))
                    {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.ERROR_MESSAGE");

                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        }
                        else
                        {
                            setStatusText(CacheItem.CacheState.ERROR);
                        }
                        updateDownloadMenu();
                    }
                }
            }
            else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // STATUS_CHANGE carries its uri in the FILE extra, not FROM_URI like the other
                // cache broadcasts.
                String fileUri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FILE");
                if (fileUri != null && fileUri.length() > 0)
                {
                    if (fileUri.equals(getCurrentFile()))
                    {
                        // STATUS carries the name of a CacheState. A broadcast without it is
                        // skipped by the check below.
                        String state = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.STATUS");
                        if (state != null)
                        {
                            // The STATUS extra must be the exact name of a CacheState constant, or
                            // valueOf throws. A missing extra is skipped by the null check above.
                            CacheItem.CacheState newState = CacheItem.CacheState.valueOf(state);
                            // The new state is shown and the menu recomputed, since the state
                            // decides whether download, cancel and delete are visible.
                            setStatusText(newState);
                            updateDownloadMenu();
                        }
                    }
                }
            }
        }
    }

    /**
     * Binds the audio service and reconciles the service's playlist with the one shown here.
     */
    private final class AudioServiceConnection implements ServiceConnection
    {
        /**
         * Runs once per successful bind. It stores the service and refreshes the controls, then
         * settles which playlist the service and this screen share.
         */
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder hands out the service through serviceReference. When get() yields null,
            // the connection is treated as not bound.
            audioService = (AudioService) binder.serviceReference.get();

            if (audioService != null)
            {
                serviceBound = true;
                // Refreshes bar, times and buttons from the newly bound service before the
                // playlist decision below. If the service holds another playlist or track, the
                // stored cache position is shown instead of the live one.
                syncWithService();

                // With a playlist of its own, the screen decides what the service should hold.
                // Without one, it may adopt the service's playlist in the else branch.
                if (playlist != null)
                {
                    // Hand our playlist to the service unless it is busy with another one
                    Playlist activePlaylist = audioService.getPlaylist();
                    // A non-empty playlist already in the service is replaced only when it is not
                    // Preparing, Playing or Paused. Opening an episode never interrupts another
                    // playlist's playback.
                    if (activePlaylist != null && activePlaylist.size() != 0)
                    {
                        // For the same playlist, the service's instance is adopted. Current index
                        // and state are then shared, not copied.
                        if (playlist.isSameAs(activePlaylist))
                        {
                            // The same playlist is playing, so update our reference to it so we're in sync!
                            playlist = activePlaylist;
                        }
                        else if (activePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                                activePlaylist.playbackState != AudioService.PlaybackState.Playing &&
                                activePlaylist.playbackState != AudioService.PlaybackState.Paused)
                        {
                            // Only change the playlist if the state is not "active"
                            audioService.setPlaylist(playlist);
                            // Player type 2 is the value the STATE_CHANGED handler requires, so
                            // later broadcasts for this playlist reach its per-state handling.
                            audioService.playerType = 2;
                        }
                    }
                    else // (activePlaylist == null || activePlaylist.getSize() == 0)
                    {
                        // An empty or missing service playlist is always replaced by ours.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // The options menu depends on the service's playlist, for example the
                    // go-to-track item, so it is rebuilt once the playlist is settled.
                    supportInvalidateOptionsMenu();

                    // The track on display is the paused current item of the service
                    if (audioService != null &&
                            playlist.getCurrentIndex() == trackIndex &&
                            audioService.playbackState == AudioService.PlaybackState.Paused)
                    {
                        // Index and item must both match. With a matching index but a different
                        // item, the time keeps flashing.
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem()))
                        {
                            stopBlinking();
                        }
                    }
                }
                else
                {
                    // Obtain the current playlist from the service, if playing a podcast episode
                    Playlist activePlaylist = audioService.getPlaylist();
                    // A service with no playlist leaves this screen empty; nothing is loaded.
                    if (activePlaylist != null)
                    {
                        // Without a playlist of its own, the activity adopts the service's
                        // playlist only for player type 2 and only when the playlist records this
                        // activity's class. Matches are by full name or by name part.
                        if (activePlaylist.size() > 0 && audioService.getPlayerType() == 2)
                        {
                            // The full runtime class name, compared against the names recorded in
                            // the service's playlist.
                            String className = getClass().getName();
                            if (className.equals(activePlaylist.activityClassName) || className.contains(activePlaylist.classNameFragment))
                            {
                                playlist = activePlaylist;
                                // Loads the service's current track, so reopening this screen
                                // without a playlist shows the episode being played.
                                loadTrack(playlist.getCurrentIndex());
                            }
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Android calls this when the connection is lost unexpectedly, not on unbind. The
            // reference is dropped so later code takes the no-service paths.
            serviceBound = false;
            audioService = null;
        }
    }

    /**
     * Binds the cache service, then shows the cached state and resume position of the episode.
     */
    private final class AudioCacheConnection implements ServiceConnection
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            // Taken from the binder's serviceReference, as for the audio service. It may be null,
            // which the check below handles.
            audioCache = (AudioCacheService) binder.serviceReference.get();

            // Unlike the audio connection, the bound flag is set even when the reference yields no
            // service. onStop then still unbinds.
            cacheBound = true;

            if (audioCache != null)
            {
                // The same cache file name is matched in the LOADED broadcast handler and saved in
                // onStop. All three must stay identical, or the menu never refreshes on load and
                // state is saved elsewhere.
                audioCache.play("Podcast30037_cache.dat");

                // Get the current state and update the button state
                if (playlist != null)
                {
                    // The episode at trackIndex. With no track loaded yet, getItem finds nothing
                    // and only the menu is refreshed.
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        // Shows the cached state of the episode in the status line now that the
                        // cache is available.
                        updateCacheState(item.uri);

                        if (audioService != null)
                        {
                            boolean is_same_playlist = playlist.isSameAs(audioService.getPlaylist());

                            // Restore the stored position only when the service is not on this
                            // track. When it is, syncWithService already shows the live position,
                            // and a stored one would overwrite it.
                            if (!is_same_playlist || (audioService.currentTrackIndex != trackIndex))
                            {
                                // Runs when the service holds another playlist or is on another
                                // track, so the bar shows this episode's own resume point.
                                restoreProgress(item.uri);
                            }
                        }
                        else
                        {
                            // With no audio service bound yet, the stored position is always
                            // restored. A later sync can replace it with the live position.
                            restoreProgress(item.uri);
                        }
                    }

                    // The download entries depend on the cache, so they are recomputed once it is
                    // bound.
                    updateDownloadMenu();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Clears the cache reference when the connection is lost, so menus and actions take
            // their no-cache paths.
            cacheBound = false;
            audioCache = null;
        }
    }

    /**
     * Wires the buttons and creates the two service connections and the blinker once. It also
     * reads the saved track index. The services are bound, and the track is normally loaded, later
     * in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast30037_activity_title);

        // Buttons are looked up only if the fields are not set yet. updatePlayPauseButtons uses
        // the same lazy lookup.
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            // Each control is also registered for a context menu, so a long press opens the menu
            // built by onCreateContextMenu.
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonLayout == null)
        {
            buttonLayout = findViewById(R.id.buttons);
        }
        if (buttonLayout != null)
        {
            registerForContextMenu(buttonLayout);
        }

        if (audioConnection == null)
        {
            // The connections are created once and kept, so onStart and startAudio bind with the
            // same objects that onStop unbinds.
            audioConnection = new Podcast30037_Episode.AudioServiceConnection();
        }

        if (cacheConnection == null)
        {
            cacheConnection = new Podcast30037_Episode.AudioCacheConnection();
        }

        if (blinker == null)
        {
            // Each tick flips the elapsed-time text between visible and invisible. blinkVisible
            // holds the state to apply on the next tick.
            blinker = new Blinker(new Runnable()
            {
                @Override
                public final void run()
                {
                    if (currentTimeText != null)
                    {
                        if (blinkVisible)
                        {
                            currentTimeText.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            currentTimeText.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            });
        }

        if (analyticsId == -1)
        {
            analyticsId = ActivityIds.getActivityId(this, "com.mivorio.dev245803.app720197.Podcast30037");

        }

        if (savedInstanceState != null)
        {
            // Bundle.getInt gives 0 when the key is absent. onSaveInstanceState always writes it,
            // so a bundle saved by this screen holds the real index, -1 included.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
            {
                loadTrack(trackIndex);
            }
        }

        // With a playlist but no track yet, take the track from the launching intent
        if (playlist != null && trackIndex == -1) {
            // See if there's an intent extra
            Intent activeIntent = getIntent();
            if (activeIntent != null)
            {
                // The launch intent uses the plain key "TRACK_INDEX", unlike the namespaced extra
                // that service intents and broadcasts use.
                int selectedIndex = activeIntent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast30037_PlaylistManager.getPlaylist();
                loadTrack(selectedIndex);
            }
        }
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Opaque white asks applyThemeColor to take the colour from the toolbar theme.
        applyThemeColor(0xFFFFFFFF);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast30037_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    /**
     * Receives a header colour and a text colour from the superclass. A header that is not opaque
     * white recolours the controls bar and the episode header. The text colour then tints the
     * controls through applyThemeColor.
     */
    @Override
    protected void onToolbarSwatchReady(int headerColor, int primaryTextColor)
    {
        // An opaque white header keeps the layout's own backgrounds. Any other colour becomes the
        // accent for the controls and the header.
        if (headerColor != 0xFFFFFFFF)
        {
            accentColor = headerColor;
            LinearLayout controlLayout = findViewById(R.id.music_controls);
            if (controlLayout != null)
            {
                controlLayout.setBackgroundColor(accentColor);
            }
            LinearLayout headerLayout = findViewById(R.id.episode_header);
            if (headerLayout != null)
            {
                headerLayout.setBackgroundColor(accentColor);
            }
        }

        applyThemeColor(primaryTextColor);
    }

    /**
     * Resolves the tint and applies it to the play and pause icons and to five text views. Views
     * missing from the layout are skipped. SRC_IN paints each icon in the tint colour and keeps
     * its shape and transparency.
     */
    private void applyThemeColor(int color)
    {
        // White is the request for the theme colour. If the toolbar theme attribute does not
        // resolve, themeColor keeps its previous value.
        if (color == 0xFFFFFFFF)
        {
            int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0)
            {
                // The attribute yields the toolbar theme. From it the colour resource, and then
                // the colour itself, are resolved.
                int resId = ThemeUtils.resolveThemeValue(this, toolbarThemeResId);
                int toolbarColor = ThemeUtils.resolveColor(resId);
                themeColor = toolbarColor;
            }
        }
        else
        {
            themeColor = color;
        }

        // Views are looked up here, not read from the cached fields, so this also works before
        // those fields are set.
        ImageView playImagePlay = findViewById(R.id.play);
        if (playImagePlay != null)
        {
            playImagePlay.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = findViewById(R.id.pause);
        if (pauseImage != null)
        {
            pauseImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView startTimerText = findViewById(R.id.time_current);
        if (startTimerText != null)
        {
            startTimerText.setTextColor(themeColor);
        }
        TextView status = findViewById(R.id.status_text);
        if (status != null)
        {
            status.setTextColor(themeColor);
        }
        TextView timerLeftText = findViewById(R.id.time_total);
        if (timerLeftText != null)
        {
            timerLeftText.setTextColor(themeColor);
        }
        TextView episodeText = findViewById(R.id.track_text);
        if (episodeText != null)
        {
            episodeText.setTextColor(themeColor);
        }
        TextView episodeDate = findViewById(R.id.date_text);
        if (episodeDate != null)
        {
            episodeDate.setTextColor(themeColor);
        }
    }

    /**
     * Handles a new launch delivered to this existing instance. It replaces the intent and
     * playlist, then loads the requested track.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        // Called by system when we've received a new intent
        if (intent != null)
        {
            // setIntent makes later getIntent calls, such as the one in onStart, see this intent
            // instead of the first launch.
            setIntent(intent);
            Playlist newPlaylist = Podcast30037_PlaylistManager.getPlaylist();
            // A null from the manager keeps the playlist already held.
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            // This local shadows the field. loadTrack sets the field only if the index has an
            // item.
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            // -1 means the new intent names no track, so the episode shown stays.
            if (trackIndex != -1)
            {
                loadTrack(trackIndex);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Save UI state changes to the savedInstanceState.
        // Remember which episode is shown
        super.onSaveInstanceState(savedInstanceState);

        // Stored under "Track", the key read back in onCreate. onStart then loads that track.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Loads the episode, reads the play mode, binds both services and registers the three
     * receivers. onStop undoes each of these, so every start gets fresh bindings and receivers.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The playlist is fetched only while none is held, so one adopted from the service in an
        // earlier start is kept.
        if (playlist == null)
        {
            // Get the playlist from the PlaylistManager
            playlist = Podcast30037_PlaylistManager.getPlaylist();
            playlist = Podcast30037_PlaylistManager.getPlaylist();
        }

        if (playlist != null)
        {
            // A trackIndex restored from the saved state, or kept from an earlier start, wins over
            // the launch intent.
            if (trackIndex != -1)
            {
                // Reloading a kept index refreshes views and status from the current cache and
                // service state, which may have changed while the screen was stopped.
                loadTrack(trackIndex);
            }
            else
            {
                // No track yet, so try to retrieve the track index from the intent
                Intent activeIntent = getIntent();
                if (activeIntent != null)
                {
                    // Same plain "TRACK_INDEX" key as onCreate and onNewIntent.
                    int selectedIndex = activeIntent.getIntExtra("TRACK_INDEX", -1);
                    // -1 means the intent carries no track, so nothing is loaded.
                    if (selectedIndex != -1)
                    {
                        loadTrack(selectedIndex);
                    }
                }
            }
        }

        // Load the default play mode from preferences
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Connect to AudioService
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;

            // The START intent carries player type 2 like every PLAY intent. BIND_AUTO_CREATE
            // creates the service if it is not running.
            final Intent start = new Intent("com.mivorio.dev245803.app720197.audio.action.START", null, getApplicationContext(), AudioService.class);
            start.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);

            // bindService returns at once and the connection callback runs later, so audioService
            // stays null for the rest of onStart.
            bindService(start, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Connect to AudioCacheService
        if (!cacheBound && !cacheBindRequested)
        {
            cacheBindRequested = true;

            // The cache service is bound with its own START action. Its connection loads the
            // podcast's cache file once connected.
            bindService(new Intent("com.mivorio.dev245803.app720197.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Configure IntentFilter to listen for audio service state broadcasts
        if (audioServiceReceiver == null)
        {
            // These five actions are exactly the ones AudioServiceReceiver handles.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app720197.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app720197.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app720197.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app720197.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app720197.broadcast.ERROR");
            // Every category of a broadcast must appear in the filter, so listing the default
            // category lets broadcasts that carry it still match.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerLocalReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Configure IntentFilter to listen for file downloader state broadcasts
        if (fileDownloadReceiver == null)
        {
            // Actions the downloader sends for any file; the receiver narrows them to the episode
            // shown.
            IntentFilter downloaderIntentFilter = new IntentFilter("com.mivorio.dev245803.app720197.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.mivorio.dev245803.app720197.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.mivorio.dev245803.app720197.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.mivorio.dev245803.app720197.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloadReceiver = new FileDownloaderReceiver();
            if (fileDownloadReceiver != null)
            {
                registerLocalReceiver(fileDownloadReceiver, downloaderIntentFilter);
            }
        }

        // Configure IntentFilter to listen for audio cache state broadcasts
        if (audioCacheReceiver == null)
        {
            // Cache events. DOWNLOADED and ALREADY_IN_CACHE share one branch in the receiver.
            IntentFilter cacheIntentFilter = new IntentFilter("com.mivorio.dev245803.app720197.AudioCache.broadcast.DOWNLOADED");
            cacheIntentFilter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.LOADED");
            cacheIntentFilter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.DOWNLOADING");
            cacheIntentFilter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.STATUS_CHANGE");
            cacheIntentFilter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheIntentFilter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.DELETED");
            cacheIntentFilter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.CANCELLED");
            cacheIntentFilter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.ERROR");
            cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
            {
                registerLocalReceiver(audioCacheReceiver, cacheIntentFilter);
            }
        }

        // Ensure buttons are properly enabled/disabled
        syncWithService();
    }

    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        // From TIRAMISU on, a runtime receiver can declare its exported state, and
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app. On older versions the
        // receiver only accepts senders holding this package's INTERNAL_BROADCAST permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            // A null scheduler runs onReceive on the main thread, where the handlers update views.
            registerReceiver(receiver, filter, getPackageName() + ".permission.INTERNAL_BROADCAST", null);
        }
    }

    /**
     * Saves the cache, unbinds both services and unregisters the receivers. The save comes first,
     * while the cache service may still be bound.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the audio cache to disk, through the service if it is not bound
        if (audioCache != null)
        {
            // The cache is saved on every stop. When the cache service is not bound, a SAVE_CACHE
            // intent asks the service to save the same file.
            audioCache.saveCache("Podcast30037_cache.dat");
        }
        else
        {
            // The SAVE_CACHE intent names the same cache file, and startService delivers it even
            // though nothing is bound.
            Intent save_cache_intent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            save_cache_intent.putExtra("com.mivorio.dev245803.app720197.extra.FILENAME", "Podcast30037_cache.dat");
            startService(save_cache_intent);
        }

        // Disconnect from AudioService
        if (serviceBound)
        {
            // Unbinding needs the same connection object used for bindService. The flags and
            // reference are reset so no call reaches a service after this point.
            unbindService(audioConnection);
            // Cleared so the next onStart binds again.
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }

        // Disconnect from AudioCacheService
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCache = null;
        }

        // Receivers registered in onStart are removed here. No broadcast is handled while the
        // activity is stopped. Nulling each field lets onStart register a fresh one next time.
        if (audioServiceReceiver != null)
        {
            // unregisterReceiver needs the same object that was registered, so the field is kept
            // until here.
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloadReceiver != null)
        {
            unregisterReceiver(fileDownloadReceiver);
            fileDownloadReceiver = null;
        }

        if (audioCacheReceiver != null)
        {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Null components that may be holding on to references
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void setContentView()
    {
        // The layout for this screen. Most lookups here are null-checked, so an id missing from it
        // makes the matching update do nothing.
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Built on each long press from the current cache and service state. Remote episodes not yet
     * cached get download, cancel, stream, pause and stop choices. Other episodes get play, pause
     * and stop. Rewind and delete may be added to either.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu != null)
        {
            // Build context menu based on the state of the audio service
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Without a bound cache or a playlist, only the header title is set and the menu has
            // no entries.
            if (audioCache != null && playlist != null)
            {
                AudioItem item = playlist.getItem(trackIndex);
                // This branch handles downloadable episodes not yet in the cache. Local or cached
                // episodes get the plain play, pause and stop entries below.
                if (item != null && item.isRemote() && !audioCache.isDownloaded(getCurrentFile()))
                {
                    // Download entries need the static downloadsEnabled flag and a cache state
                    // that canDownload accepts.
                    if (downloadsEnabled && canDownload(getCurrentFile()))
                    {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }

                    // isQueued is true for QUEUED and DOWNLOADING, so cancel appears both while
                    // waiting and while running.
                    if (isQueued(getCurrentFile()))
                    {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    String currentFile = getCurrentFile();
                    boolean canStream = false;

                    if (audioCache != null)
                    {
                        // State of the file in the cache; canStream stays false when no cache is
                        // bound.
                        CacheItem.CacheState state = audioCache.getType(currentFile);
                        // Streaming is offered only when the episode is in none of the listed
                        // states.
                        canStream = state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED &&
                                state != CacheItem.CacheState.PLAYING && state != CacheItem.CacheState.PAUSED;
                    }

                    if (canStream)
                    {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }
                    // isCurrentTrackActive() runs first and is false whenever audioService is
                    // null. So audioService is non-null whenever isPlaying() or isPaused() is
                    // reached here and in the next check.
                    if (isCurrentTrackActive() && audioService.isPlaying())
                    {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
                else
                {
                    if (audioService != null)
                    {
                        // Play is offered unless this very track is playing. A paused track, or
                        // another track playing, still gets play.
                        if (!isCurrentTrackActive() || !audioService.isPlaying())
                        {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                        if (isCurrentTrackActive() && audioService.isPlaying())
                        {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }
                        // Stop is offered for this track while it plays or is paused.
                        if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                        {
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    }
                    else
                    {
                        // In this branch audioService is null, so isCurrentTrackActive() is false.
                        // The || stops before audioService is touched, and the Play entry is
                        // always added.
                        if (!isCurrentTrackActive() || !audioService.isPlaying())
                        {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                    }
                }

                // Add seek to start option
                if (seekBar != null && seekBar.getProgress() > 0)
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

                // audioCache is known to be non-null inside this block.
                if (audioCache.isDownloaded(getCurrentFile()))
                {
                    // Delete is offered for any cached file, whether or not the item is remote.
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * The same id can be requested by more than one branch, for example pause and stop. findItem
     * keeps each id in the menu once.
     */
    private static void addMenuItem(ContextMenu menu, int id, int title)
    {
        if (menu.findItem(id) == null)
        {
            // Group and order 0 for every entry, so entries keep the order in which they were
            // added.
            menu.add(0, id, 0, title);
        }
    }

    /**
     * Inflates the menu and keeps references to the items that other methods show and hide.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // These references let updateGotoMenu and updateDownloadMenu change visibility later
        // without a Menu argument.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareAction)
        {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null)
            {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenu != null)
                {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            // Removing the item makes its case in onOptionsItemSelected unreachable while the flag
            // is false.
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Runs before the menu is shown and after each invalidation. It recomputes every visibility
     * from scratch, overriding whatever updateGotoMenu or updateDownloadMenu set earlier.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (gotoTrackItem != null)
        {
            // Without the service or a playlist there is no current track to go to.
            if (playlist != null && audioService != null)
            {
                boolean is_same_playlist = playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                // Go-to is offered only when the service holds this playlist and its current index
                // is set and differs from the episode shown.
                gotoTrackItem.setVisible(is_same_playlist && (currentIndex != -1) && (currentIndex != trackIndex));
            }
            else
            {
                gotoTrackItem.setVisible(false);
            }
        }

        // All three download entries are hidden when downloads are disabled, no cache is bound, or
        // there is no playlist.
        if (downloadsEnabled && audioCache != null && playlist != null)
        {
            String currentFile = getCurrentFile();

            AudioItem item = playlist.getItem(trackIndex);
            // Remote and not yet cached; download and cancel apply only to such an episode.
            boolean is_remote_podcast_episode = (item != null && item.isRemote() && !audioCache.isDownloaded(currentFile));

            if (downloadItem != null)
            {
                // Download entries also depend on downloadsEnabled, the same static flag that
                // gates the context menu.
                downloadItem.setVisible(is_remote_podcast_episode && canDownload(currentFile));
            }
            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(is_remote_podcast_episode && isQueued(currentFile));
            }
            if (deleteItem != null)
            {
                // Delete needs the opposite: a remote episode that is already cached.
                deleteItem.setVisible(item != null && item.isRemote() && audioCache.isDownloaded(currentFile));
            }
        }
        else
        {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each handled item returns true, and unknown ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.share:
            {
                // Builds the share text as "title (artist, album, date) uri". Each part is left
                // out when empty, and a date DateParser cannot parse is dropped. Title "Ep 1",
                // artist "A", album "B" and no date give "Ep 1 (A, B) " followed by the item's
                // uri.
                String postUrl = "";
                // The activity title is the share text when there is no playlist.
                String postTitle = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        String title = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String pubDate = audioItem.pubDate;

                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasPubDate = pubDate != null && pubDate.length() > 0;

                        if (hasArtist || hasAlbum || hasPubDate)
                        {
                            title += " (";
                            if (hasArtist)
                            {
                                title += artist;
                                if (hasAlbum)
                                {
                                    title += ", " + album;
                                }
                                if (hasPubDate)
                                {
                                    Date nextTrackDate = DateParser.parse(pubDate);
                                    if (nextTrackDate != null)
                                    {
                                        // Dates are formatted with abbreviated names and the date
                                        // only, following the device's locale.
                                        title += ", " + DateUtils.formatDateTime(this, nextTrackDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (hasAlbum)
                            {
                                title += album;
                                if (hasPubDate)
                                {
                                    Date nextTrackDate = DateParser.parse(pubDate);
                                    if (nextTrackDate != null)
                                    {
                                        title += ", " + DateUtils.formatDateTime(this, nextTrackDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (hasPubDate)
                            {
                                Date nextTrackDate = DateParser.parse(pubDate);
                                if (nextTrackDate != null)
                                {
                                    // No leading comma here, because the date is the first part
                                    // inside the parentheses.
                                    title += DateUtils.formatDateTime(this, nextTrackDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            title += ")";
                        }
                        // The uri is appended even when no artist, album or date part was added.
                        title += " ";
                        title += audioItem.uri;
                        postUrl = title;
                    }
                }
                else
                {
                    // Without a playlist, the activity title is shared instead of an episode.
                    postUrl = postTitle;
                }

                // Share the episode as plain text
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // The composed text goes into the listening_to string and is sent as plain text to
                // an app that handles ACTION_SEND.
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, postUrl));
                startActivity(sendIntent);
                return true;
            }
            case R.id.preferences:
            {
                // Opens the preferences screen. The chosen play mode is read back in the next
                // onStart.
                Intent startPreferencesActivity = new Intent(this, PodcastPreferences.class);
                startActivity(startPreferencesActivity);
                return true;
            }
            case R.id.stop:
            {
                // Stop the current item
                if (isPlaylistPlaying())
                {
                    // Stop is sent only when the service holds this playlist, whichever track it
                    // is on.
                    Intent stopIntent = new Intent("com.mivorio.dev245803.app720197.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            }
            case R.id.cancel_download:
            {
                if (audioCache != null)
                {
                    // Cancel needs a bound cache; without one the selection does nothing.
                    audioCache.cancelDownload(getCurrentFile());
                }
                return true;
            }
            case R.id.download:
            {
                if (audioCache != null)
                {
                    // The last argument false means no autoplay, so the later DOWNLOADED broadcast
                    // only marks the episode as downloaded.
                    audioCache.download(getCurrentFile(), false, false);
                }
                else
                {
                    // Start download manually, if cache not already available
                    Intent downloadItemIntent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    // Without a bound cache, the same download is requested by intent, with
                    // AUTOPLAY false carried as an extra.
                    downloadItemIntent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", getCurrentFile());
                    downloadItemIntent.putExtra("com.mivorio.dev245803.app720197.extra.AUTOPLAY", false);
                    startService(downloadItemIntent);
                }
                return true;
            }
            case R.id.goto_current_track:
            {
                if (playlist != null)
                {
                    int currentIndex = playlist.getCurrentIndex();
                    // An index of -1 means the playlist has no current track, so the user is told
                    // instead of navigating.
                    if (currentIndex != -1)
                    {
                        // loadTrack shows the service's current episode on this same screen,
                        // without opening another one.
                        loadTrack(currentIndex);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            }
            case R.id.rewind:
            {
                if (isPlaylistPlaying())
                {
                    // isPlaylistPlaying() returned true, which needs a non-null audioService, so
                    // seekTo cannot run against a missing service.
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                        {
                            // Rewinding also resets the stored position for the service's current
                            // item, so a later resume starts from 0.
                            audioCache.putInt(audioItem.uri, 0);
                        }
                    }
                    // The bar is reset only when the service is on the episode shown. Rewinding
                    // another track leaves this bar alone.
                    if (getSeekBar() != null && isCurrentTrackActive())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case R.id.delete:
            {
                if (audioCache != null)
                {
                    // The cache's DELETED broadcast later updates the status line and menu.
                    audioCache.deleteItem(getCurrentFile());
                }
                else
                {
                    // Start delete manually, if cache not already available
                    Intent delete_intent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    delete_intent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", getCurrentFile());
                    startService(delete_intent);
                }
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Handle the selected context menu item
        switch (item.getItemId())
        {
            // The case ids match those passed to addMenuItem in onCreateContextMenu.
            case 11:	// Download and play item
            {
                if (audioCache != null)
                {
                    // Autoplay true: when the cache later reports DOWNLOADED with AUTOPLAY, the
                    // receiver starts playback of the episode shown.
                    audioCache.download(getCurrentFile(), false, true);
                }
                else
                {
                    // Start download manually, if cache not already available
                    Intent downloadItemIntent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadItemIntent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", getCurrentFile());
                    downloadItemIntent.putExtra("com.mivorio.dev245803.app720197.extra.AUTOPLAY", true);
                    startService(downloadItemIntent);
                }

                getActivityTitleForAnalytics();

                return true;
            }
            case 12:	// Download item
            {
                if (audioCache != null)
                {
                    audioCache.download(getCurrentFile(), false, false);
                }
                else
                {
                    // Start download manually, if cache not already available
                    Intent downloadItemIntent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadItemIntent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", getCurrentFile());
                    downloadItemIntent.putExtra("com.mivorio.dev245803.app720197.extra.AUTOPLAY", false);
                    startService(downloadItemIntent);
                }

                return true;
            }
            case 13:	// Cancel download
            {
                if (audioCache != null)
                {
                    audioCache.cancelDownload(getCurrentFile());
                }
                return true;
            }
            case 14:	// Stream item
            {
                // Streams whatever the preferred playMode is.
                playItem(PlaybackMode.STREAM);
                getActivityTitleForAnalytics();
                return true;
            }
            case 15:	// Play current item
            {
                // Uses the preferred playMode, the same as tapping the play button.
                playItem(playMode);
                getActivityTitleForAnalytics();
                return true;
            }
            case 16:	// Pause current item
            {
                if (isCurrentTrackActive())
                {
                    pausePlayback();
                }
                return true;
            }
            case 17:	// Stop
            {
                // Stop goes to the service by intent when it holds this playlist.
                if (isPlaylistPlaying())
                {
                    Intent stopIntent = new Intent("com.mivorio.dev245803.app720197.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            }
            case 18:	// Rewind item
            {
                if (isPlaylistPlaying())
                {
                    // Same reasoning as the options-menu rewind: isPlaylistPlaying() guarantees
                    // audioService here.
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                        {
                            audioCache.putInt(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackActive())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                return true;
            }
            case 19:	// Delete downloaded item
            {
                if (audioCache != null)
                {
                    // Same delete path as the options menu.
                    audioCache.deleteItem(getCurrentFile());
                }
                else
                {
                    // Start delete manually, if cache not already available
                    Intent delete_intent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    delete_intent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", getCurrentFile());
                    startService(delete_intent);
                }

                return true;
            }
        }

        // If we get here, we couldn't process the click, so pass along
        return super.onContextItemSelected(item);
    }

    /**
     * Plays the episode shown in the given mode. Local files and assets play at once. Remote
     * episodes play from the cache when downloaded, and otherwise stream or download first,
     * depending on the mode. Every path that plays sends the seek bar position as SEEK_TO.
     */
    private void playItem(PlaybackMode playMode)
    {
        // isValidIndex guards every use of trackIndex below, so an unset -1 does nothing.
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            if (audioService != null)
            {
                // Unlike the connection handler, an explicit play always gives the service this
                // playlist, replacing whatever it was playing.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                // All three settings are made by direct calls before the PLAY intent below is
                // sent, so the service already holds this playlist and player type 2 when the
                // intent arrives.
                audioService.setActive(true);
            }

            AudioItem item = playlist.getItem(trackIndex);

            if (item != null)
            {
                // Local and podcast-file items play directly, with no cache lookup or download.
                if (item.isLocalFile() || item.isAsset())
                {
                    Intent play_intent = new Intent("com.mivorio.dev245803.app720197.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    play_intent.putExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", trackIndex);
                    play_intent.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);

                    // The bar shows the live, stored or user-dragged position, so playback starts
                    // where the bar is: a bar at 90000 sends SEEK_TO 90000.
                    int seekTo = getSeekPosition();
                    play_intent.putExtra("com.mivorio.dev245803.app720197.extra.SEEK_TO", seekTo);
                    if (audioCache != null)
                    {
                        audioCache.putInt(item.uri, seekTo);
                    }
                    // PLAYING is shown before the service reports its own state.
                    setStatusText(CacheItem.CacheState.PLAYING);
                    startAudio(play_intent);
                }
                else if (!item.isStreamOnly() && item.isRemote())
                {
                    if (audioCache != null)
                    {
                        // A cached copy is played even in STREAM mode.
                        if (audioCache.isDownloaded(item.uri))
                        {
                            // The file is already downloaded, so play it
                            Intent play_intent = new Intent("com.mivorio.dev245803.app720197.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            play_intent.putExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", trackIndex);
                            play_intent.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);

                            // The current seek bar position is sent as SEEK_TO and stored.
                            // Playback and the cache then agree on where it started.
                            int seekTo = getSeekPosition();
                            play_intent.putExtra("com.mivorio.dev245803.app720197.extra.SEEK_TO", seekTo);
                            audioCache.putInt(item.uri, seekTo);

                            // If the service is already streaming this very file, the status stays
                            // STREAMING, not PLAYING.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
                            {
                                setStatusText(CacheItem.CacheState.STREAMING);
                            }
                            else
                            {
                                setStatusText(CacheItem.CacheState.PLAYING);
                            }

                            startAudio(play_intent);
                        }
                        else
                        {
                            // An uncached episode is streamed in STREAM mode. In any other mode it
                            // is downloaded with autoplay, provided canDownload allows it.
                            if (playMode == PlaybackMode.STREAM)
                            {
                                Intent play_intent = new Intent("com.mivorio.dev245803.app720197.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                play_intent.putExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", trackIndex);
                                play_intent.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);

                                int seekTo = getSeekPosition();
                                play_intent.putExtra("com.mivorio.dev245803.app720197.extra.SEEK_TO", seekTo);
                                // audioCache is known to be non-null in this branch, so the
                                // position is stored without a check.
                                audioCache.putInt(item.uri, seekTo);

                                // If the service already plays this file from cache, the status
                                // shows PLAYING instead of STREAMING.
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache())
                                {
                                    setStatusText(CacheItem.CacheState.PLAYING);
                                }
                                else
                                {
                                    setStatusText(CacheItem.CacheState.STREAMING);
                                }

                                startAudio(play_intent);
                            }
                            else if (canDownload(item.uri))
                            {
                                String fromUri = item.uri;

                                if (fromUri != null && fromUri.length() > 0)
                                {
                                    // Downloads need writable storage. Otherwise a toast says why
                                    // nothing started.
                                    if (StorageUtils.isStorageWritable())
                                    {
                                        // The resume position is stored before downloading. The
                                        // DOWNLOADED broadcast with AUTOPLAY then starts playback,
                                        // and the position is already in the cache.
                                        audioCache.putInt(item.uri, getSeekPosition());
                                        // The third argument matches the AUTOPLAY flag of the
                                        // DOWNLOAD intents. A false return means the download
                                        // could not be started.
                                        if (!audioCache.download(fromUri, false, true))
                                        {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    else
                                    {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        // Remote episodes need the cache to choose between cached playback,
                        // streaming and download, so without it only a toast is shown.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    private boolean canDownload(String fileUri)
    {
        if (audioCache != null)
        {
            CacheItem.CacheState state = audioCache.getType(fileUri);
            // Download is offered only when the episode is not already queued, downloading,
            // downloaded or playing from cache. Without a bound cache it is never offered.
            return state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
        }
        return false;
    }

    /**
     * Only compares playlists. It does not check the service's playback state.
     */
    private boolean isPlaylistPlaying()
    {
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            return playlist.isSameAs(servicePlaylist);
        }

        return false;
    }

    /**
     * Moves the bar to 0 and shows "0:00". The time text is updated even when the layout has no
     * seek bar.
     */
    private void resetSeekBar()
    {
        if (seekBar == null) seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * 0 when the seek bar is not in the layout, so playback then starts from the beginning.
     */
    private int getSeekPosition()
    {
        int seekPosition = 0;
        if (getSeekBar() != null)
        {
            seekPosition = seekBar.getProgress();
        }
        return seekPosition;
    }

    /**
     * True only when the service holds this playlist and its current index is the episode shown.
     */
    private boolean isCurrentTrackActive()
    {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Sends the intent to the service before binding. A started service keeps running after onStop
     * unbinds, so playback outlives this screen. Binding only happens when not already bound. When
     * already bound, the UI is refreshed at once.
     */
    private void startAudio(Intent startIntent)
    {
        // Start AudioService explicitly before binding to it
        startService(startIntent);

        // When already bound, the refresh happens at once. Otherwise it is left to
        // onServiceConnected.
        if (!serviceBound)
        {
            // Set before bindService so onStart does not issue a second bind while this one is
            // pending.
            serviceBindRequested = true;
            // The play intent itself is used for binding, with the same audioConnection as
            // onStart, so onServiceConnected runs the usual sync and playlist checks.
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            syncWithService();
        }
    }

    /**
     * With no playlist this returns an empty string. isCurrentFile and the receivers' length
     * checks then never match it.
     */
    private String getCurrentFile()
    {
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            return item != null ? item.uri : "";
        }
        return "";
    }

    /**
     * Returns the cached bar and looks it up once when the field is empty. It gives null when the
     * layout has no bar.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private void setCurrentTime(String timeStr)
    {
        if (currentTimeText == null)
        {
            currentTimeText = findViewById(R.id.time_current);
        }
        if (currentTimeText != null)
        {
            currentTimeText.setText(timeStr);
        }
    }

    private void setTotalTime(String timeStr)
    {
        if (totalTimeText == null)
        {
            totalTimeText = findViewById(R.id.time_total);
        }
        if (totalTimeText != null)
        {
            totalTimeText.setText(timeStr);
        }
    }

    /**
     * Shows free text, such as progress or error messages, bypassing the state labels of
     * setStatusText. The next setStatusText call replaces it.
     */
    private void setStatusMessage(String message)
    {
        if (statusText == null)
        {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null)
        {
            statusText.setText(message);
        }
    }

    /**
     * Shows the episode at the given index and makes it this screen's current one. It fills title,
     * track number, date and notes, then applies cache state, stored position and duration. It
     * then refreshes both menus and finally lays the service's playback state on top.
     */
    private void loadTrack(int trackIndex)
    {
        if (playlist != null)
        {
            // An index the playlist does not hold gives a null item. Then nothing changes, and
            // trackIndex keeps its old value.
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                // trackIndex is only updated once the item exists. Later lookups by getCurrentFile
                // and the menus then always find an item for it.
                this.trackIndex = trackIndex;

                // Title and description are used as given. A null description later shows the
                // no_description text.
                String itemname = item.title;
                String medianotes = item.description;
                String pubdate = "";
                String artist = "";

                if (item.pubDate != null && item.pubDate.length() > 0)
                {
                    // The parsed date is compared with the current time for the relative text
                    // below.
                    Date localDate = DateParser.parse(item.pubDate);
                    Date currentDate = new Date();

                    if (localDate != null)
                    {
                        // Shows the publish date relative to now, at minute granularity with
                        // abbreviated units. A pubDate that DateParser cannot parse is shown as
                        // its raw text.
                        pubdate = DateUtils.getRelativeTimeSpanString(localDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else
                    {
                        pubdate = item.pubDate;
                    }
                }

                TextView itemTitleText = findViewById(R.id.title_text);
                if (itemTitleText != null)
                {
                    itemTitleText.setText(itemname);
                }

                TextView trackText = findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null)
                {
                    // Track numbers are shown one-based. Index 0 of a 12-item playlist gives "1"
                    // and "12" in the x_of_y string.
                    String track = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (trackText != null)
                    {
                        trackText.setText(track);
                        trackText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (trackText != null)
                    {
                        trackText.setVisibility(View.GONE);
                    }
                }

                TextView dateText = findViewById(R.id.date_text);
                if (pubdate != null && pubdate.length() > 0)
                {
                    if (dateText != null)
                    {
                        dateText.setText(pubdate);
                        dateText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (dateText != null)
                    {
                        dateText.setVisibility(View.GONE);
                    }
                }

                TextView notesText = findViewById(R.id.description_text);
                if (notesText != null)
                {
                    if (medianotes != null)
                    {
                        notesText.setText(medianotes);
                    }
                    else
                    {
                        notesText.setText(getString(R.string.no_description));
                    }
                }

                TextView artistHeader = findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = findViewById(R.id.artist_text);
                if (artist.length() > 0)
                {
                    if (artistHeader != null)
                    {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeader != null)
                    {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Show the cache state and the stored resume position before the service state
                // below. A playing or paused service then overrides these values.
                updateCacheState(item.uri);
                restoreProgress(item.uri);

                if (item.durationSeconds > 0)
                {
                    // The total comes from the item's duration in seconds. A zero or negative
                    // duration leaves the previous total and bar maximum in place.
                    setTotalTime(FormatUtils.formatSeconds(item.durationSeconds));
                    if (getSeekBar() != null)
                    {
                        // The bar is scaled by 1000, into the same unit as the service positions
                        // fed to setProgress. A duration of 90 gives a max of 90000.
                        seekBar.setMax(item.durationSeconds * 1000);
                    }
                }

                // Both menus depend on which track is shown, so they are recomputed for the new
                // index.
                updateGotoMenu();
                updateDownloadMenu();

                if (audioService != null)
                {
                    updatePlayPauseButtons(audioService.isPlaying());

                    // The branches below repeat the per-state updates of the STATE_CHANGED
                    // handler, but read the state straight from the service.
                    AudioService.PlaybackState currentState = audioService.getPlaybackState();
                    if (currentState == AudioService.PlaybackState.Playing)
                    {
                        syncWithService();
                        startBlinking();
                        setStatusText(getCacheStateOr(getCurrentFile(), CacheItem.CacheState.PLAYING));
                    }
                    else if (currentState == AudioService.PlaybackState.Paused)
                    {
                        stopBlinking();
                        setStatusText(CacheItem.CacheState.PAUSED);
                    }
                    else if (currentState == AudioService.PlaybackState.Stopped)
                    {
                        resetSeekBar();
                        startBlinking();
                        setStatusText(getCacheStateOr(getCurrentFile(), CacheItem.CacheState.STOPPED));
                    }
                    else if (currentState == AudioService.PlaybackState.Preparing)
                    {
                        startBlinking();
                        if (playlist != null)
                        {
                            AudioItem item2 = playlist.getItem(this.trackIndex);
                            if (item2 != null && item2.isRemote() && (audioCache == null || !audioCache.isDownloaded(item2.uri)))
                            {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }

                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ActivityIds.getActivityTitle(this, analyticsId)).append(")");
            }
        }
    }

    /**
     * Puts the seek bar at the position the cache stored for this uri. A stored 0 or less leaves
     * the bar unchanged.
     */
    private void restoreProgress(String uri)
    {
        if (audioCache != null)
        {
            int progress = audioCache.getInt(uri);
            // Positions of 0 or less are not applied, so the bar keeps whatever it showed.
            if (progress > 0 && getSeekBar() != null)
            {
                // Stored positions use the bar's millisecond scale, so they go to setProgress
                // unchanged.
                seekBar.setProgress(progress);
                setCurrentTime(FormatUtils.formatMillis(progress));
            }
        }
    }

    /**
     * Recomputes the visibility of download, cancel and delete for the episode shown. It
     * invalidates the menu only if one of them changed.
     */
    private void updateDownloadMenu()
    {
        boolean refreshMenu = false;

        if (audioCache != null && playlist != null)
        {
            String currentFile = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            // A remote episode that is not in the cache; download and cancel apply only to it.
            boolean is_remote_episode = (item != null && item.isRemote() && !audioCache.isDownloaded(currentFile));

            if (downloadItem != null)
            {
                // Download: remote, not cached, and in a state that canDownload allows.
                boolean newState = is_remote_episode && canDownload(currentFile);

                // Only a real visibility change marks the menu for rebuilding. Repeated broadcasts
                // with the same state then cause no invalidation.
                if (downloadItem.isVisible() != newState)
                {
                    downloadItem.setVisible(newState);
                    refreshMenu = true;
                }
            }

            if (cancelDownloadItem != null)
            {
                // The options-menu cancel item is shown only while DOWNLOADING, a narrower test
                // than isQueued.
                boolean newState = is_remote_episode && (audioCache != null && audioCache.getType(currentFile) == CacheItem.CacheState.DOWNLOADING);

                if (cancelDownloadItem.isVisible() != newState)
                {
                    cancelDownloadItem.setVisible(newState);
                    refreshMenu = true;
                }
            }

            if (deleteItem != null)
            {
                // Delete: remote and already cached.
                boolean newState = item != null && item.isRemote() && audioCache.isDownloaded(currentFile);

                if (deleteItem.isVisible() != newState)
                {
                    deleteItem.setVisible(newState);
                    refreshMenu = true;
                }
            }
        }
        else
        {
            // With no cache or playlist every download entry is hidden, again counting only real
            // changes.
            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                refreshMenu = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                refreshMenu = true;
            }
            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                refreshMenu = true;
            }
        }

        if (refreshMenu)
        {
            // Rebuilding triggers onPrepareOptionsMenu, which applies the same visibility rules
            // again.
            supportInvalidateOptionsMenu();	// Rebuild the options menu
        }
    }

    /**
     * Sets the go-to item's visibility from the service state and rebuilds the menu only when that
     * visibility changes.
     */
    private void updateGotoMenu()
    {
        if (gotoTrackItem != null)
        {
            boolean currentState = gotoTrackItem.isVisible();
            boolean newState = true;

            // The go-to item is hidden when there is no service or track, when the service holds
            // another playlist, or when the service's current track is the one shown.
            if (audioService == null || trackIndex == -1 || !isPlaylistPlaying() || (playlist != null && playlist.getCurrentIndex() == trackIndex))
            {
                newState = false;
            }

            if (currentState != newState)
            {
                gotoTrackItem.setVisible(newState);
                // The invalidation reruns onPrepareOptionsMenu, which decides the final visibility
                // with its own test.
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Puts the cache's state for the file into the status line. Without a bound cache the line is
     * left unchanged.
     */
    private void updateCacheState(String currentFile)
    {
        if (audioCache != null)
        {
            // Whatever the cache reports is passed on. STOPPED and READY then become an empty
            // status line.
            CacheItem.CacheState type = audioCache.getType(currentFile);
            setStatusText(type);
        }
    }

    private boolean isQueued(String fileUri)
    {
        if (audioCache != null)
        {
            CacheItem.CacheState state = audioCache.getType(fileUri);
            // Both QUEUED and DOWNLOADING count as queued. The context menu offers cancel in
            // either state.
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
            {
                return true;
            }
        }
        return false;
    }

    private CacheItem.CacheState getCacheStateOr(String uri, CacheItem.CacheState fallback)
    {
        // Without a cache the state counts as NONE. NONE falls back to the caller's state, so
        // DOWNLOADED stays DOWNLOADED, while NONE with fallback PLAYING gives PLAYING.
        CacheItem.CacheState result = audioCache != null ? audioCache.getType(uri) : CacheItem.CacheState.NONE;
        if (result == CacheItem.CacheState.NONE)
        {
            result = fallback;
        }
        return result;
    }

    private void setStatusText(CacheItem.CacheState state)
    {
        if (statusText == null)
        {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null)
        {
            // STOPPED and READY clear the status line. Every other state shows its own text.
            if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY)
            {
                statusText.setText("");
            }
            else
            {
                // getLabel turns the state into display text, with this activity as the context
                // for resources.
                statusText.setText(state.getLabel(this));
            }
        }
    }

    private boolean isCurrentFile(String uri)
    {
        // Null or empty uris never count as the current file.
        return uri != null && uri.length() > 0 && uri.equals(getCurrentFile());
    }

    /**
     * Brings the seek bar, times, seek listener and play and pause buttons in line with the
     * service. It needs a bar in the layout and a bound service; otherwise it only looks up the
     * bar.
     */
    private void syncWithService()
    {
        // The seek bar is always looked up again, not reused. onStop nulls the field, and this
        // method may run before any other lookup.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null)
            {
                // Live service values apply only when the service holds this playlist and sits on
                // trackIndex.
                boolean is_same_playlist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                boolean is_current_podcast_playing = is_same_playlist && (audioService.currentTrackIndex == trackIndex);

                // Live position and duration are shown only when the service is prepared and on
                // this very track. Otherwise the stored position from the cache is shown, so a
                // paused or unplayed episode keeps its resume point.
                if (audioService.isPrepared() && is_current_podcast_playing)
                {
                    // The service's duration becomes the bar maximum, replacing the item-based
                    // maximum set in loadTrack.
                    seekBar.setMax(audioService.getDuration());
                    int position = audioService.getPosition();
                    if (position > 0)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(FormatUtils.formatMillis(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration > 0)
                    {
                        setTotalTime(FormatUtils.formatMillis(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Starts the once-per-second refresh loop. progressUpdater re-posts itself
                        // only while the service keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    // Load the last recorded position from cache
                    int progress = 0;
                    AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                    if (audioCache != null && item != null)
                    {
                        progress = audioCache.getInt(item.uri);
                        if (progress > 0)
                        {
                            seekBar.setProgress(progress);
                            setCurrentTime(FormatUtils.formatMillis(progress));
                        }
                        else
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    else
                    {
                        // Without a cache or item the bar goes to 0, and the time text keeps what
                        // it showed.
                        seekBar.setProgress(0);
                    }
                }

                // The listener is replaced on every sync. Only one instance is ever attached, and
                // it always reads the current fields.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // fromUser filters out the programmatic setProgress calls made by the sync
                        // code and the position broadcasts. Only the user's drags cause a seek.
                        if (fromUser && audioService != null)
                        {
                            boolean is_same_playlist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                            boolean is_current_podcast_playing = is_same_playlist && (audioService.currentTrackIndex == trackIndex);

                            // Seek the service only when it is on this track. Otherwise the new
                            // position is just stored. playItem later passes it as SEEK_TO, so
                            // playback starts from where the user dragged.
                            if (is_current_podcast_playing)
                            {
                                // The seek runs on each progress change during the drag, not only
                                // when the touch ends.
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(FormatUtils.formatMillis(progress));

                            if (audioCache != null)
                            {
                                // Storing every drag position makes the cache hold the latest
                                // position even when nothing is playing.
                                audioCache.putInt(getCurrentFile(), progress);
                            }
                        }
                    }
                });

                // Pause is shown only when the service plays and is on this track.
                updatePlayPauseButtons(audioService.isPlaying() && is_current_podcast_playing);
            }
        }
    }

    /**
     * Needs currentTimeText to have been looked up already, for example by setCurrentTime. Before
     * that, no blinking starts. Starting also makes the time visible first.
     */
    private void startBlinking()
    {
        if (blinker != null && currentTimeText != null)
        {
            blinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinking()
    {
        if (blinker != null)
        {
            blinker.stop();
        }
    }

    /**
     * Shows exactly one of play and pause, and points the click of the surrounding area at the
     * same action. The views are looked up on first use.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }

        if (buttonLayout == null)
        {
            buttonLayout = findViewById(R.id.buttons);
        }

        if (buttonLayout != null)
        {
            // The whole button area runs whichever action matches the visible button: pause while
            // playing, play otherwise.
            buttonLayout.setOnClickListener(isPlaying ? pauseListener : playListener);
        }

        if (playButton != null)
        {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Pauses only when the service is on this episode of this playlist. PAUSED is written to the
     * cache before the pause intent goes out.
     */
    private void pausePlayback()
    {
        if (audioService != null && playlist != null)
        {
            boolean is_same_playlist = playlist.isSameAs(audioService.getPlaylist());
            boolean is_current_playlist_item_playing = is_same_playlist && (audioService.currentTrackIndex == trackIndex);

            if (is_current_playlist_item_playing)
            {
                if (audioCache != null)
                {
                    audioCache.putItem(getCurrentFile(), CacheItem.CacheState.PAUSED);
                }
                Intent pauseIntent = new Intent("com.mivorio.dev245803.app720197.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                // Pause is requested by intent. When the service broadcasts Paused, the receiver
                // switches the buttons and stops the flashing.
                startService(pauseIntent);
            }
        }
    }

    /**
     * Refreshes the seek bar and elapsed time from the service. It re-posts itself every 1000 ms
     * only while playing, so pausing or stopping ends the loop until syncWithService posts it
     * again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Refresh the position shown while the service plays or is paused
            if (seekBar != null && audioService != null)
            {
                if (audioService.isPlaying() || audioService.isPaused())
                {
                    boolean is_same_playlist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                    boolean is_current_podcast_playing = is_same_playlist && (audioService.currentTrackIndex == trackIndex);

                    // When the service has moved to another track, the bar is left alone, but the
                    // loop keeps running while playback continues.
                    if (is_current_podcast_playing)
                    {
                        int progress = audioService.getPosition();

                        // A position of 0 or less shows "0:00" and a zero bar instead of the raw
                        // value.
                        if (progress > 0)
                        {
                            seekBar.setProgress(progress);
                            setCurrentTime(FormatUtils.formatMillis(progress));
                        }
                        else
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    if (audioService.isPlaying())
                    {
                        // Posting on the seek bar runs the next refresh on that view's thread.
                        // Each run checks the seekBar field first, so clearing it in onStop ends
                        // the loop.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
}
