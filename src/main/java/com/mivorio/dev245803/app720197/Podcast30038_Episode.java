/*
 * Shows one podcast episode from the shared current playlist and lets the user play, pause, stop,
 * rewind, stream, download, cancel or delete it. Playback goes through a bound AudioService and
 * cache state through a bound AudioCacheService. Both are bound in onStart and unbound in onStop,
 * so each service call here first checks its field for null or falls back to a service intent.
 * Updates reach the screen through the connection callbacks, three broadcast receivers registered
 * in onStart, and a one-second progress poller. trackIndex selects the shown item, and the URI
 * derived from it is what each receiver compares before touching the UI.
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

import com.mivorio.dev245803.app720197.CacheItem.CacheState;

import java.util.Date;

/**
 * Shared state rule: trackIndex, playlist and the two service fields together decide every "is
 * this the running track" test, so any code that changes one of them should call loadTrack or
 * refreshPlaybackUi afterwards to keep the buttons, seek bar and status label consistent.
 */
public class Podcast30038_Episode extends MivorioActivity {
    /**
     * Cache file name handed to the cache service: passed to play when the cache service connects,
     * saved in onStop, and matched against the FILENAME extra of LOADED broadcasts so only loads
     * of this file refresh the download items.
     */
    private static final String FILENAME = "Podcast30038_cache.dat";
    /**
     * Static, so one checker is shared by every instance of the screen; isParentReachable passes
     * it this activity and a fixed key.
     */
    private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();
    private View buttonsView;
    private ImageButton playButton;
    /**
     * Both listeners are built once with the fields; updateControlButtons swaps them on
     * buttonsView, so a tap on the button area does the opposite of the current playing state.
     */
    private View.OnClickListener playClickListener = new PlayClickListener();
    private ImageButton pauseButton;
    private View.OnClickListener pauseClickListener = new PauseClickListener();
    /**
     * The menu item references stay null until onCreateOptionsMenu runs, and every method that
     * toggles their visibility checks for null first.
     */
    private MenuItem goToCurrentItem;
    private FileDownloaderReceiver downloadReceiver;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ProgressBar downloadProgress;
    private Playlist playlist;
    /**
     * -1 means no track is shown. loadTrack sets it only after playlist.getItem(index) returns an
     * item, and onSaveInstanceState stores it under "Track" so recreation can restore it.
     */
    private int trackIndex = -1;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Created with the activity on the main thread, so the delayed status restore posted by the
     * DELETED broadcast runs on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Resolved once in onCreate through ActivityIds and later passed back to
     * ActivityIds.getActivityTitle in loadTrack.
     */
    int activityId = -1;
    /**
     * audioBound and cacheBound turn true in onServiceConnected. The two bind-requested flags keep
     * onStart from calling bindService again while a first bind is still pending; onStop resets
     * both pairs after unbinding.
     */
    private boolean audioBound, cacheBound;
    private boolean audioBindRequested;
    private boolean cacheBindRequested;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * While false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean shareEnabled = false;
    /**
     * Flipped on each blinker tick; the next tick applies the value stored here, so the label
     * alternates between visible and invisible.
     */
    private boolean blinkVisible;
    /**
     * Static and not changed in this class; when false, onPrepareOptionsMenu hides all three
     * download items and the context menu leaves out the two download choices.
     */
    private static boolean allowDownload = true;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast30038_activity_title);
        // Each view is looked up only while its field is still null, so a reference set earlier is
        // kept. Registering for a context menu makes a long press on play, pause or the button
        // area open the menu built in onCreateContextMenu.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        if (activityId == -1)
            activityId = ActivityIds.getActivityId(this, "com.mivorio.dev245803.app720197.Podcast30038");
        // On recreation the saved index is read back, but the track is loaded here only if
        // playlist is already set; otherwise onStart fetches the playlist and loads the restored
        // index there.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
                loadTrack(trackIndex);
        }
        // With a playlist but no restored track, TRACK_INDEX from the launching intent picks the
        // episode; loadTrack changes nothing when getItem returns no item for that index.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast30038_PlaylistManager.getCurrentPlaylist();
                loadTrack(newTrackIndex);
            }
        }
        LinearLayout ad = findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, ad);
        // Makes the hardware volume keys adjust the music stream while this screen is in front,
        // even when nothing is playing yet.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Passing -1 tells applyToolbarColor to take the accent from the theme's toolbar_theme
        // attribute instead of an explicit colour.
        applyToolbarColor(-1);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /*
     * Audio player
     */
    private SeekBar seekBar;
    /**
     * Fallback accent for the buttons and labels, kept whenever the theme lookup in
     * applyToolbarColor finds no toolbar_theme attribute.
     */
    private int accentColor = 0xDFFFFFFF;

    /**
     * Lazily finds the seek bar. onStop clears the field, so the first call after a restart looks
     * the view up again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Returns 0 when there is no seek bar, so the PLAY intents built from it then ask the service
     * to start from the beginning.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Default play mode; onStart replaces it with the user's preference, and startPlayback uses it
     * to choose between streaming and download-first for a remote item that is not cached.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;

    /**
     * The binder carries a reference to the service; when its get() yields null, nothing else runs
     * and audioBound stays false.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName instance,
                                       IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (audioService != null) {
                audioBound = true;
                refreshPlaybackUi();
                // With a playlist already shown, the service's list is adopted when isSameAs
                // matches, so both sides share one object and index comparisons agree. A different
                // list replaces the service's only while that one is not preparing, playing or
                // paused, so a running list is left alone. An empty or missing service playlist is
                // always replaced, and player type 2 is set with it.
                if (playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                        }
                        else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing && servicePlaylist.playbackState != AudioService.PlaybackState.Playing && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                    else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // The options menu is rebuilt so onPrepareOptionsMenu sees the bound service.
                    // If the service is paused on this very item, the current-time label starts
                    // blinking to mark the pause.
                    supportInvalidateOptionsMenu();
                    if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playbackState == AudioService.PlaybackState.Paused) {
                        AudioItem ai1 = playlist.getCurrentItem();

                        if (ai1 != null) {
                            AudioItem ai2 = audioService.getCurrentItem();
                            if (ai1.isSameAs(ai2))
                                startBlinking();
                        }
                    }
                }
                else {
                    // Without a playlist, the screen takes over the service's list only when it
                    // has items, uses player type 2 and was started from this activity class,
                    // matched by exact name or by containing the stored fragment; the service's
                    // current index then becomes the shown track.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                        String thisClassName = Podcast30038_Episode.this.getClass().getName();
                        if (thisClassName.equals(servicePlaylist.activityClassName) || thisClassName.contains(servicePlaylist.classNameFragment)) {
                            playlist = servicePlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Runs when the service connection is lost; dropping the pointer makes every guarded call
        // skip the service until a new bind succeeds.
        public void onServiceDisconnected(ComponentName instance) {
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * Asks the cache for the item's state and falls back to defaultState when the cache is unbound
     * or reports NONE. For example, a cached DOWNLOADED is shown as DOWNLOADED, while NONE with
     * default PLAYING shows PLAYING.
     */
    private CacheState cacheStatusOrDefault(String uri, CacheState defaultState) {
        CacheState savedItemState = CacheState.NONE;

        if (audioCacheService != null)
            savedItemState = audioCacheService.getType(uri);
        if (savedItemState == CacheState.NONE)
            savedItemState = defaultState;
        return savedItemState;
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName instance, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            // cacheBound is set even when get() yields null; later code still tests
            // audioCacheService itself, so nothing is called on a missing service.
            cacheBound = true;
            if (audioCacheService != null) {
                // Hands the service this screen's cache file name; LOADED broadcasts naming the
                // same file later refresh the download items.
                audioCacheService.play(FILENAME);
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null) {
                        updateCacheStatus(item.uri);
                        // The saved position is restored only when the player is not on this exact
                        // track; while it is, refreshPlaybackUi and progressUpdater show the live
                        // position, which the stored one would otherwise overwrite.
                        if (audioService != null) {
                            boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                            if (!isPlaying)
                                restoreProgress(item.uri);
                        }
                        else
                            restoreProgress(item.uri);
                    }
                    updateDownloadMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName instance) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /*
     * Blinking current time label
     */
    private Blinker blinkController = new Blinker(new Runnable() {

        @Override
        public void run() {
            if (currentTimeText != null) {
                if (blinkVisible)
                    currentTimeText.setVisibility(View.VISIBLE);
                else
                    currentTimeText.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Stopping also forces the label visible, so it is never left hidden when the blinker halts on
     * an invisible tick.
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeText != null) {
            blinkController.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkController != null)
            blinkController.start();
    }

    /**
     * Polls the service once per second while it plays. It reposts itself only while isPlaying is
     * true, so a pause ends the loop, and refreshPlaybackUi starts it again. The seek bar and
     * label change only when the service is on this playlist and this track, and a cleared seekBar
     * field ends the loop on its next run.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (seekBar != null) {
                if (audioService != null && (audioService.isPlaying()
                        || audioService.isPaused())) {
                    boolean isPlaying =
                            playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                    if (isPlaying) {
                        int time = audioService.getPosition();

                        // A position of zero or below shows 0:00 and an empty bar rather than
                        // formatting the raw value.
                        if (time > 0) {
                            seekBar.setProgress(time);
                            setCurrentTime(FormatUtils.formatMillis(time));
                        }
                        else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Only trackIndex is saved; the playlist itself comes back from Podcast30038_PlaylistManager
     * in onStart.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    /**
     * -1 means use the theme: toolbar_theme is resolved to a theme resource whose colour becomes
     * the accent, and when that attribute is missing (0) the current accentColor stays. Any other
     * value is used as the colour itself. SRC_IN tints the play and pause images by replacing
     * their colour while keeping their alpha, and five labels get the same text colour.
     */
    private void applyToolbarColor(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarThemeAttr = ThemeUtils.getAttributeResourceId(this, R
                    .attr.toolbar_theme);

            if (toolbarThemeAttr != 0) {

                int resolvedThemeResourceId = ThemeUtils.resolveThemeValue
                        (this, toolbarThemeAttr);

                accentColor = ThemeUtils.resolveColor(resolvedThemeResourceId);
            }
        }
        else
            accentColor = toolbarColor;
        ImageView image;

        image = findViewById(R.id.play);
        if (image != null)
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        image = findViewById(R.id.pause);
        if (image != null)
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView tv = findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(accentColor);
        tv = findViewById(R.id.status_text);
        if (tv != null)
            tv.setTextColor(accentColor);
        tv = findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(accentColor);
        tv = findViewById(R.id.track_text);
        if (tv != null)
            tv.setTextColor(accentColor);
        tv = findViewById(R.id.date_text);
        if (tv != null)
            tv.setTextColor(accentColor);
    }

    private int swatchColor;

    /**
     * The swatch colour paints the controls strip and the episode header unless it is -1; the
     * toolbar colour is passed on in every case, so -1 there falls back to the theme accent.
     */
    @Override
    protected void onToolbarSwatchReady(int navigationBarSwatchColor, int toolbarColor) {
        if (navigationBarSwatchColor != -1) {
            swatchColor = navigationBarSwatchColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(swatchColor);
            LinearLayout episodeHeader = findViewById(
                    R.id.episode_header);
            if (episodeHeader != null)
                episodeHeader.setBackgroundColor(swatchColor);
        }
        applyToolbarColor(toolbarColor);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // "Go to current" shows only when the service holds this playlist, has a current index,
        // and that index differs from the shown track. For example, service on item 4 while item 2
        // is shown makes it visible; on item 2 it hides.
        if (goToCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());

                int currentTrackIndex = playlist.getCurrentIndex();
                goToCurrentItem.setVisible(isPlaylistPlaying && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
            }
            else
                goToCurrentItem.setVisible(false);
        }
        // Download items appear only when downloads are allowed, the cache is bound and a playlist
        // exists; otherwise all three are hidden. Download needs a startable state, cancel needs
        // QUEUED or DOWNLOADING, and delete needs a remote item already downloaded.
        if (allowDownload && audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();
            boolean needsDownload = false;
            AudioItem item = playlist.getItem(trackIndex);

            // needsDownload is true only for items that need the cache and for which
            // isDownloaded(uri) returned false.
            if (item != null && item.isRemote()) {
                if (!audioCacheService.isDownloaded(uri))
                    needsDownload = true;
            }
            if (downloadItem != null)
                downloadItem.setVisible(needsDownload && canStartDownload(uri));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(needsDownload && isDownloadQueued(uri));
            if (deleteItem != null)
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isDownloaded(uri));
        }
        else {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Both helpers test only which playlist and index the service holds, not whether audio is
     * sounding; callers add isPlaying or isPaused where they need the actual state.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // STOP goes out as a service intent only when the service holds this playlist, so
            // stopping from here never halts a different list.
            case R.id.stop:
                if (isPlaylistPlaying())
                    startService
                            (new Intent
                                    ("com.mivorio.dev245803.app720197.audio.action.STOP", null,
                                            getApplicationContext(),
                                            AudioService.class));
                handled = true;
                break;
            // Bound, the request goes straight to the cache service; unbound, the same request
            // travels as a DOWNLOAD intent with FROM_URI and AUTOPLAY false. The third argument of
            // download pairs with that AUTOPLAY extra, as the matching pairs in the context menu
            // show.
            case R.id.download: {
                if (audioCacheService != null)
                    audioCacheService.download(getCurrentUri(), false, false);
                else {
                    Intent intent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev245803.app720197.extra.AUTOPLAY", false);
                    startService(intent);
                }
                handled = true;
                break;
            }
            // Cancelling needs the bound cache service; when it is not bound, no request is sent.
            case R.id.cancel_download: {
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentUri());
                handled = true;
                break;
            }
            // Jumps the screen to the playlist's current index; -1 shows the "no current track"
            // toast, and a missing playlist shows the "no playlist" toast.
            case R.id.goto_current_track: {
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1)
                        loadTrack(currentIndex);
                    else
                        Toast.makeText(Podcast30038_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(Podcast30038_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Rewind seeks the service to 0 and stores 0 as the saved position of the playlist's
            // current item, the one the service holds; the seek bar and label reset only when that
            // is also the shown track.
            case R.id.rewind: {
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem ai = playlist.getCurrentItem();

                        if (ai != null)
                            audioCacheService.putInt(ai.uri, 0);
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                handled = true;
                break;
            }
            // Mirrors download: a direct deleteItem call when bound, otherwise a DELETE intent
            // carrying the same URI.
            case R.id.delete: {
                if (audioCacheService != null)
                    audioCacheService.deleteItem(getCurrentUri());
                else {
                    Intent intent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                handled = true;
                break;
            }
            // Builds "title (artist, album, date) uri" from the fields present. Examples: artist
            // "Ann", album "Show" and a parsable date give "Ep (Ann, Show, date) uri"; only an
            // album gives "Ep (Show) uri"; none gives "Ep uri". A date DateParser cannot parse is
            // dropped from the parentheses. With no playlist the application title is shared
            // instead.
            case R.id.share: {
                String textToShare = "";
                String applicationName = getTitle().toString();

                if (playlist != null) {
                    AudioItem ai = playlist.getItem(trackIndex);

                    if (ai != null) {
                        textToShare = ai.title;
                        String artist = ai.artist;
                        String album = ai.album;
                        String date = ai.pubDate;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            textToShare += " (";
                            if (hasArtist) {
                                textToShare += artist;
                                if (hasAlbum)
                                    textToShare += ", " + album;
                                if (hasDate) {
                                    Date pubDate = DateParser.parse(date);
                                    if (pubDate != null)
                                        textToShare += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            else if (hasAlbum) {
                                textToShare += album;
                                if (hasDate) {
                                    Date pubDate = DateParser.parse(date);
                                    if (pubDate != null)
                                        textToShare += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            else if (hasDate) {
                                Date pubDate = DateParser.parse(date);
                                if (pubDate != null)
                                    textToShare += DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                            textToShare += ")";
                        }
                        textToShare += " ";

                        textToShare += ai.uri;
                    }
                }
                else
                    textToShare = applicationName;

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                // The composed text is wrapped by the listening_to string and offered to any app
                // that accepts plain-text ACTION_SEND.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, textToShare));
                startActivity(intent);
                handled = true;
                break;
            }
            // Opens the preferences screen; a changed default play mode takes effect on the next
            // onStart.
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            }
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * False while the cache is unbound. Otherwise true for any state except QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING, so NONE, PAUSED, STREAMING, CANCELLED and ERROR all allow a new
     * download.
     */
    private boolean canStartDownload(String uri) {
        boolean canStart = false;

        if (audioCacheService != null) {
            CacheState itemState = audioCacheService.getType(uri);
            canStart = itemState != CacheState.QUEUED && itemState != CacheState.DOWNLOADING && itemState != CacheState.DOWNLOADED && itemState != CacheState.PLAYING;
        }
        return canStart;
    }

    /**
     * True only for QUEUED or DOWNLOADING, the two states in which a cancel request has something
     * to stop.
     */
    private boolean isDownloadQueued(String uri) {
        boolean isQueued = false;

        if (audioCacheService != null) {
            CacheState itemState = audioCacheService.getType(uri);
            isQueued = itemState == CacheState.QUEUED || itemState == CacheState.DOWNLOADING;
        }
        return isQueued;
    }

    /**
     * Acts only when the service is on this playlist and this track. The cache records PAUSED for
     * the URI before the PAUSE intent is sent, so the stored state already matches when the
     * service's state broadcast arrives.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

            if (isSamePlaylist && audioService.currentTrackIndex == trackIndex) {
                if (audioCacheService != null)
                    audioCacheService.putItem(getCurrentUri(), CacheState.PAUSED);
                Intent intent = new Intent("com.mivorio.dev245803.app720197.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Starts or resumes the displayed track. A bound service first gets this playlist and a
     * changed flag, so TRACK_INDEX in the PLAY intent refers to this list. Local files and assets
     * play directly. Remote items that need the cache either play, stream or download first,
     * depending on isDownloaded(uri) and the mode.
     */
    private void startPlayback(PlaybackMode mode) {
        // Nothing happens for an invalid index, so a missing or out-of-range track never reaches
        // the service.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Local files and assets skip the cache entirely and play through the final else
                // branch; remote items that are not live streams go through the cache checks
                // below.
                if (!item.isLocalFile() && !item.isAsset()) {
                    if (!item.isLiveStream() && item.isRemote()) {
                        if (audioCacheService != null) {
                            // isDownloaded(uri) returning true selects the play-from-cache path.
                            if (audioCacheService.isDownloaded(item.uri)) {
                                // Already in the cache: play the downloaded file
                                Intent intent = new Intent("com.mivorio.dev245803.app720197.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);
                                // The seek bar position is both sent as SEEK_TO and stored in the
                                // cache, so the next visit to this episode restores the same
                                // point.
                                int position = getSeekPosition();
                                intent.putExtra("com.mivorio.dev245803.app720197.extra.SEEK_TO", position);
                                audioCacheService.putInt(item.uri, position);
                                // Although the file is cached, the label says STREAMING when the
                                // service is still streaming this same file; otherwise it says
                                // PLAYING.
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
                                    setStatusText(CacheState.STREAMING);
                                else
                                    setStatusText(CacheState.PLAYING);
                                startAndBindAudio(intent);
                            }
                            else if (mode == PlaybackMode.STREAM) {
                                Intent intent = new Intent("com.mivorio.dev245803.app720197.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);
                                int position = getSeekPosition();
                                intent.putExtra("com.mivorio.dev245803.app720197.extra.SEEK_TO", position);
                                audioCacheService.putInt(item.uri, position);
                                // The inverse case: when the service already plays this file from
                                // the cache, the label says PLAYING instead of STREAMING.
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache())
                                    setStatusText(CacheState.PLAYING);
                                else
                                    setStatusText(CacheState.STREAMING);
                                startAndBindAudio(intent);
                            }
                            else if (canStartDownload(item.uri)) {
                                // Download first, then play when the download completes
                                String uri = item.uri;
                                if (uri != null && uri.length() > 0) {
                                    if (StorageUtils.isStorageWritable()) {
                                        audioCacheService.putInt(item.uri, getSeekPosition());
                                        if (!audioCacheService.download(uri, false, true))
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                    else
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    // Local files and assets are played directly, with status PLAYING and the seek
                    // bar position stored when the cache is bound.
                    Intent intent = new Intent("com.mivorio.dev245803.app720197.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);
                    int position = getSeekPosition();
                    intent.putExtra("com.mivorio.dev245803.app720197.extra.SEEK_TO", position);
                    if (audioCacheService != null)
                        audioCacheService.putInt(item.uri, position);
                    setStatusText(CacheState.PLAYING);
                    startAndBindAudio(intent);
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The playlist is fetched only when the field is empty, so a list adopted from the service
        // or from onNewIntent is kept.
        if (playlist == null) {
            playlist = Podcast30038_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast30038_PlaylistManager.getCurrentPlaylist();
        }
        // The track is loaded before the services are bound, so loadTrack runs with null service
        // fields; the connection callbacks later refresh the parts that need the services.
        if (playlist != null) {
            if (trackIndex != -1)
                loadTrack(trackIndex);
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newTrackIndex != -1)
                        loadTrack(newTrackIndex);
                }
            }
        }
        // Reading the preference on every start means a change made in PodcastPreferences applies
        // as soon as the user returns.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // BIND_AUTO_CREATE creates the service if needed; the request flag is set before binding
        // so a repeat onStart before the connection arrives does not bind twice.
        if (!audioBound) {
            if (!audioBindRequested) {
                audioBindRequested = true;
                Intent intent = new Intent("com.mivorio.dev245803.app720197.audio.action.START", null, getApplicationContext(), AudioService.class);

                intent.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            if (!cacheBindRequested) {
                cacheBindRequested = true;
                Intent intent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

                bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // Each receiver is registered only while its field is null, and onStop unregisters and
        // clears it, so every start and stop pair registers each receiver once.
        if (audioReceiver == null) {
            IntentFilter intFilter = new IntentFilter("com.mivorio.dev245803.app720197.broadcast.STATE_CHANGED");

            intFilter.addAction("com.mivorio.dev245803.app720197.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intFilter.addAction("com.mivorio.dev245803.app720197.broadcast.POSITION_CHANGED");
            intFilter.addAction("com.mivorio.dev245803.app720197.broadcast.TRACK_CHANGED");
            intFilter.addAction("com.mivorio.dev245803.app720197.broadcast.ERROR");
            intFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, intFilter);
        }
        if (downloadReceiver == null) {
            IntentFilter intFilter = new IntentFilter("com.mivorio.dev245803.app720197.FileDownloader.broadcast.DOWNLOADED");

            intFilter.addAction("com.mivorio.dev245803.app720197.FileDownloader.broadcast.PROGRESS");
            intFilter.addAction("com.mivorio.dev245803.app720197.FileDownloader.broadcast.CANCELLED");
            intFilter.addAction("com.mivorio.dev245803.app720197.FileDownloader.broadcast.ERROR");
            intFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null)
                registerReceiver(downloadReceiver, intFilter);
        }
        if (cacheReceiver == null) {
            IntentFilter intFilter = new IntentFilter("com.mivorio.dev245803.app720197.AudioCache.broadcast.DOWNLOADED");
            intFilter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.LOADED");
            intFilter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.DOWNLOADING");
            intFilter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.STATUS_CHANGE");
            intFilter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.ALREADY_IN_CACHE");
            intFilter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.DELETED");
            intFilter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.CANCELLED");
            intFilter.addAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.ERROR");
            intFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                registerReceiver(cacheReceiver, intFilter);
        }
        // On a first start audioService is still null here, so this call only finds the seek bar
        // again; the full refresh happens in the player connection callback.
        refreshPlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The cache is saved before unbinding, since the direct path needs the bound service;
        // otherwise a SAVE_CACHE intent carries the file name.
        if (audioCacheService != null)
            audioCacheService.saveCache(FILENAME);
        else
        {
            Intent intent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);

            intent.putExtra("com.mivorio.dev245803.app720197.extra.FILENAME", FILENAME);
            startService(intent);
        }
        if (audioBound) {
            unbindService(playerConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Dropping the cached views makes the lazy getters find them again after a restart;
        // clearing seekBar also ends progressUpdater on its next run.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only the header title is set unless the cache is bound and a playlist exists; the
        // numbers 11 to 19 are local item IDs that onContextItemSelected matches.
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (audioCacheService != null && playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);

                // This branch covers items that need the cache where isDownloaded(uri) is false:
                // download, cancel and stream choices, plus pause/stop for the running track.
                if (item != null && item.isRemote() && !audioCacheService.isDownloaded(getCurrentUri())) {
                    if (allowDownload && canStartDownload(getCurrentUri())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                    if (isDownloadQueued(getCurrentUri()))
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    String uri = getCurrentUri();
                    boolean showStreamMenu = false;
                    if (audioCacheService != null) {
                        CacheState itemState = audioCacheService.getType(uri);
                        // Stream is offered unless the item is already streaming, downloading,
                        // downloaded, playing or paused; a QUEUED item, for example, still gets
                        // the stream choice.
                        showStreamMenu = itemState != CacheState.STREAMING && itemState != CacheState.DOWNLOADING && itemState != CacheState.DOWNLOADED && itemState != CacheState.PLAYING && itemState != CacheState.PAUSED;
                    }
                    if (showStreamMenu)
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    if (isCurrentTrackPlaying() && audioService.isPlaying())
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
                else if (audioService != null) {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    if (isCurrentTrackPlaying() && audioService.isPlaying())
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
                else if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                // Rewind is offered only after the seek bar has moved past zero.
                if (seekBar != null && seekBar.getProgress() > 0)
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                // Delete is offered for any shown URI the cache reports as downloaded.
                if (audioCacheService.isDownloaded(getCurrentUri()))
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        // IDs follow onCreateContextMenu: 15 plays in the preferred mode, 14 streams, 11 downloads
        // then plays, 12 only downloads, 13 cancels, 16 pauses, 17 stops, 18 rewinds and 19
        // deletes.
        switch (item.getItemId()) {
            case 15: {
                startPlayback(playerType);

                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case 11: {
                if (audioCacheService != null)
                    audioCacheService.download(getCurrentUri(), false, true);
                else {
                    Intent intent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev245803.app720197.extra.AUTOPLAY", true);
                    startService(intent);
                }
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case 19: {
                if (audioCacheService != null)
                    audioCacheService.deleteItem(getCurrentUri());
                else {
                    Intent intent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case 14: {
                startPlayback(PlaybackMode.STREAM);
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case 12: {
                if (audioCacheService != null)
                    audioCacheService.download(getCurrentUri(), false, false);
                else {
                    Intent intent = new Intent("com.mivorio.dev245803.app720197.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev245803.app720197.extra.AUTOPLAY", false);
                    startService(intent);
                }
                handled = true;
                break;
            }
            case 13: {
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentUri());
                handled = true;
                break;
            }
            case 16: {
                if (isCurrentTrackPlaying())
                    pausePlayback();
                handled = true;
                break;
            }
            case 17: {
                if (isPlaylistPlaying())
                    startService
                            (new Intent
                                    ("com.mivorio.dev245803.app720197.audio.action.STOP", null,
                                            getApplicationContext(),
                                            AudioService.class));
                handled = true;
                break;
            }
            case 18: {
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem ai = playlist.getCurrentItem();

                        if (ai != null)
                            audioCacheService.putInt(ai.uri, 0);
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                handled = true;
                break;
            }
            default:
                handled = super.onContextItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast30038_activity_title);
    }

    /**
     * Always looks the seek bar up again. When the service is prepared on this track, the bar
     * takes the service's duration and position and the poller starts if it plays; otherwise the
     * bar shows the position saved in the cache for the shown item. The seek listener is replaced
     * on every call, and the buttons are updated last.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isPlaylistPlaying = playlist != null && playlist.isSameAs(audioService.getPlaylist());
            boolean isTrackPlaying = isPlaylistPlaying && audioService.currentTrackIndex == trackIndex;

            if (audioService.isPrepared() && isTrackPlaying) {
                seekBar.setMax(audioService.getDuration());
                int time = audioService.getPosition();

                if (time > 0) {
                    seekBar.setProgress(time);
                    setCurrentTime(FormatUtils.formatMillis(time));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration > 0)
                    setTotalTime(FormatUtils.formatMillis(duration));
                else
                    setTotalTime("0:00");
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else {
                AudioItem item = null;

                if (playlist != null)
                    item = playlist.getItem(trackIndex);

                if (audioCacheService != null && item != null) {
                    int cachePosition = audioCacheService.getInt(item.uri);
                    if (cachePosition > 0) {
                        seekBar.setProgress(cachePosition);
                        setCurrentTime(FormatUtils.formatMillis(cachePosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else
                    seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                // Only user drags count. The service seeks only when it is on this track, but the
                // new value is always stored in the cache, and startPlayback later reads the bar
                // as SEEK_TO.
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean isPlaylistPlaying = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                        boolean isTrackPlaying = isPlaylistPlaying && audioService.currentTrackIndex == trackIndex;

                        if (isTrackPlaying)
                            audioService.seekTo(progress);
                        setCurrentTime(FormatUtils.formatMillis(progress));
                        if (audioCacheService != null)
                            audioCacheService.putInt(getCurrentUri(), progress);
                    }
                }
            });
            // True only when the service is playing this very track; true shows the pause button.
            boolean isPlaying = audioService.isPlaying() && isTrackPlaying;
            updateControlButtons(isPlaying);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeText == null)
            currentTimeText = findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(time);
    }

    private void setTotalTime(String time) {
        if (totalTimeText == null)
            totalTimeText = findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(time);
    }

    /**
     * STOPPED and READY clear the label; every other state shows its own label from CacheState.
     */
    private void setStatusText(CacheState state) {
        if (statusText == null)
            statusText = findViewById(R.id.status_text);
        if (statusText != null)
            if (state == CacheState.STOPPED || state == CacheState.READY)
                statusText.setText("");
            else
                statusText.setText(state.getLabel(this));
    }

    /**
     * Used for free text such as buffering, deletion notices and download progress that no
     * CacheState label covers.
     */
    private void setStatusMessage(String msg) {
        if (statusText == null)
            statusText = findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(msg);
    }

    /**
     * Resets the bar and the time label to zero, looking the bar up first if onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * When paused is true the pause button shows, the play button hides and a tap on the button
     * area pauses; false does the reverse.
     */
    private void updateControlButtons(boolean paused) {
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null)
            buttonsView.setOnClickListener(paused ? pauseClickListener
                    : playClickListener);
        if (playButton != null)
            playButton.setVisibility(paused ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(paused ? View.VISIBLE : View.GONE);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev245803.app720197.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev245803.app720197.extra.CURRENT_ITEM");

                // State changes drive the UI only for player type 2 when the playlist's current
                // index is the shown track and the broadcast item isSameAs the playlist's current
                // item. Otherwise the screen resets to a stopped look; for example, browsing item
                // 3 while item 1 plays shows 0:00 and the play button.
                boolean isChannelPlaying = playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem());
                if (isChannelPlaying) {
                    // valueOf throws when the STATE extra is missing or not a constant name, so
                    // the service is expected to send a PlaybackState name.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                    updateControlButtons(playbackState == AudioService.PlaybackState.Playing);
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        refreshPlaybackUi();
                        stopBlinking();
                        setStatusText(cacheStatusOrDefault(getCurrentUri(), CacheState.PLAYING));
                    }
                    else if (playbackState == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        setStatusText(CacheState.PAUSED);
                    }
                    else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        setStatusText(cacheStatusOrDefault(getCurrentUri(), CacheState.STOPPED));
                    }
                    else if (playbackState == AudioService.PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            // Buffering is shown only for items that need the cache and for which
                            // isDownloaded(uri) is not true.
                            if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)))
                                setStatusMessage(getString(R.string.buffering));
                        }
                    }
                    // Only a Playing state can change which track the service is on, so the go-to
                    // item is checked then.
                    AudioService.PlaybackState playbackState1 = AudioService.PlaybackState.valueOf(state);
                    if (playbackState1 == AudioService.PlaybackState.Playing)
                        updateGotoMenuItem();
                }
                else {
                    resetProgress();
                    updateControlButtons(false);
                    stopBlinking();
                }
            }
            else if ("com.mivorio.dev245803.app720197.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates for other files are ignored; for the shown one, the bar and
                // label move and the cache keeps the position for later visits.
                String filename = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FILE");
                if (isCurrentFile(filename)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev245803.app720197.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(FormatUtils.formatMillis(seekPosition));
                    }
                    if (audioCacheService != null)
                        audioCacheService.putInt(filename, seekPosition);
                }
            }
            else if ("com.mivorio.dev245803.app720197.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // now playing text is not shown on this screen
            }
            else if ("com.mivorio.dev245803.app720197.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track; loadTrack ignores an index for which the
                // playlist has no item.
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", -1);

                if (newTrackIndex != trackIndex)
                    loadTrack(newTrackIndex);
            }
            else if ("com.mivorio.dev245803.app720197.broadcast.ERROR".equals(action)) {
                // Service errors are shown only while the player is bound.
                if (audioService != null) {
                    setStatusText(CacheState.ERROR);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FILENAME");

                // Only loads of this screen's cache file refresh the menu; loads of other files
                // are ignored.
                if (filename != null && filename.equals(FILENAME))
                    updateDownloadMenuItems();
            }
            else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
                    updateDownloadMenuItems();
            }
            else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev245803.app720197.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    if (downloadProgress == null)
                        downloadProgress = findViewById(R.id.download_progress);
                    if (downloadProgress != null)
                        downloadProgress.setVisibility(View.GONE);
                    updateDownloadMenuItems();
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev245803.app720197.extra.AUTOPLAY", false);

                    // Autoplay marks the item PLAYING in the cache and sends PLAY with the shown
                    // track index and player type 2 but no SEEK_TO extra.
                    if (autoplay) {
                        Intent serviceIntent = new Intent("com.mivorio.dev245803.app720197.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                        setStatusText(CacheState.PLAYING);
                        if (uri != null && audioCacheService != null && playlist != null) {
                            // -1 means "no position from the audio service", used when it is not on
                            // this track. The item is then stored with its new state only.
                            int savedPosition = -1;

                            if (isCurrentTrackPlaying())
                                savedPosition = audioService.getPosition();
                            if (savedPosition != -1)
                                audioCacheService.putTyped(uri, savedPosition, CacheState.PLAYING);
                            else
                                audioCacheService.putItem(uri, CacheState.PLAYING);
                        }
                        serviceIntent.putExtra("com.mivorio.dev245803.app720197.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("com.mivorio.dev245803.app720197.extra.PLAYER_TYPE", 2);
                        startAndBindAudio(serviceIntent);
                    }
                    else {
                        // Without autoplay the item is marked DOWNLOADED, keeping the service's
                        // position when it is on this track.
                        setStatusText(CacheState.DOWNLOADED);
                        if (uri != null && audioCacheService != null && playlist != null) {
                            int savedPosition = -1;

                            if (isCurrentTrackPlaying())
                                savedPosition = audioService.getPosition();
                            if (savedPosition != -1)
                                audioCacheService.putTyped(uri, savedPosition, CacheState.DOWNLOADED);
                            else
                                audioCacheService.putItem(uri, CacheState.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");

                // The deletion message stays for 4.5 seconds; then the label is rebuilt from the
                // service's playing or paused state, or else from the cache state, using whichever
                // services are bound when the delayed runnable runs.
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null)
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying())
                                        setStatusText(CacheState.PLAYING);
                                    else if (audioService.isPaused())
                                        setStatusText(CacheState.PAUSED);
                                    else if (audioCacheService != null)
                                        setStatusText(audioCacheService.getType(getCurrentUri()));
                                }
                                else if (audioCacheService != null)
                                    setStatusText(audioCacheService.getType(getCurrentUri()));
                                updateDownloadMenuItems();
                            }
                        }, 4500);
                    Toast.makeText(Podcast30038_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    // A cancelled download reports CANCELLED and refreshes the menu so the
                    // download choice can reappear.
                    setStatusText(CacheState.CANCELLED);
                    updateDownloadMenuItems();
                }
            }
            else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.ERROR_MESSAGE");

                    // A non-empty error text from the service is shown in the error_message
                    // string; otherwise the generic ERROR label is used.
                    if (errorMessage != null && errorMessage.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    else
                        setStatusText(CacheState.ERROR);
                    updateDownloadMenuItems();
                }
            }
            else if ("com.mivorio.dev245803.app720197.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Status changes name the item in the FILE extra rather than FROM_URI, and the
                // STATUS string is converted with valueOf.
                String uri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FILE");

                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    String savedItemStateStr = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.STATUS");

                    if (savedItemStateStr != null) {
                        CacheState savedItemState = CacheState.valueOf(savedItemStateStr);

                        setStatusText(savedItemState);
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource, so the set of parent screens is
        // defined in resources.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Found in onCreateOptionsMenu and toggled later by onPrepareOptionsMenu and
     * updateDownloadMenuItems.
     */
    private MenuItem downloadItem, cancelDownloadItem, deleteItem;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // References are kept so visibility can change later without searching the menu again.
        goToCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        if (newIntent != null) {
            // Replacing the stored intent means later getIntent calls, such as in onStart, read
            // the new TRACK_INDEX. The playlist is swapped only when the manager has one, and the
            // track loads only when the extra is present.
            setIntent(newIntent);
            Playlist currentPlaylist = Podcast30038_PlaylistManager.getCurrentPlaylist();

            if (currentPlaylist != null)
                playlist = currentPlaylist;

            int newTrackIndex = newIntent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1)
                loadTrack(newTrackIndex);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isParentReachable(this, "material");
    }

    /**
     * A null or empty name never matches, so with no track shown no broadcast is treated as the
     * current file.
     */
    private boolean isCurrentFile(String filename) {
        String currentFilename = getCurrentUri();
        return filename != null && filename.length() > 0 && filename.equals(currentFilename);
    }

    /**
     * Without a playlist or an item at trackIndex, the empty result fails every receiver's length
     * check, so no broadcast touches the UI.
     */
    private String getCurrentUri() {
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        return item != null ? item.uri : "";
    }

    /**
     * Only positive saved positions are applied; zero leaves the bar where it is.
     */
    private void restoreProgress(String uri) {
        if (audioCacheService != null) {
            int cachePosition = audioCacheService.getInt(uri);
            if (cachePosition > 0 && getSeekBar() != null) {
                seekBar.setProgress(cachePosition);
                setCurrentTime(FormatUtils.formatMillis(cachePosition));
            }
        }
    }

    /**
     * Shows the cache's state for the URI; STOPPED and READY blank the label through
     * setStatusText.
     */
    private void updateCacheStatus(String uri) {
        if (audioCacheService != null)
            setStatusText(audioCacheService.getType(uri));
    }

    private void updateGotoMenuItem() {
        if (goToCurrentItem != null) {
            boolean itemVisible = goToCurrentItem.isVisible();
            // Visible when the service is bound, a track is shown, the service holds this
            // playlist, and its current index differs from the shown one. The menu is invalidated
            // only when visibility changes, so frequent Playing broadcasts do not rebuild it.
            boolean visible = audioService != null && trackIndex != -1 && isPlaylistPlaying() && (playlist == null || playlist.getCurrentIndex() != trackIndex);

            if (itemVisible != visible) {
                goToCurrentItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Applies the same three visibility rules as onPrepareOptionsMenu, except that cancel shows
     * only in DOWNLOADING, and it invalidates the menu only when some item actually changes. With
     * the cache unbound or no playlist, visible items are hidden.
     */
    private void updateDownloadMenuItems() {
        boolean invalidate = false;
        if (audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();
            boolean needsDownload = false;
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null && item.isRemote()) {
                if (!audioCacheService.isDownloaded(uri))
                    needsDownload = true;
            }
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean needShow = needsDownload && canStartDownload(uri);

                if (visible != needShow) {
                    downloadItem.setVisible(needShow);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean needShow = needsDownload && audioCacheService != null && audioCacheService.getType(uri) == CacheState.DOWNLOADING;

                if (visible != needShow) {
                    cancelDownloadItem.setVisible(needShow);
                    invalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean needShow = item != null && item.isRemote() && audioCacheService.isDownloaded(uri);

                if (visible != needShow) {
                    deleteItem.setVisible(needShow);
                    invalidate = true;
                }
            }
        }
        else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidate = true;
            }
        }
        if (invalidate)
            supportInvalidateOptionsMenu();
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // With a known total, the status shows "x of y" and the bar works in kilobytes, hiding
            // once current reaches max; for example 500 of 1000 kilobytes leaves it half full and
            // visible. A total of 0 means unknown size, so only the byte count is shown.
            if ("com.mivorio.dev245803.app720197.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev245803.app720197.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev245803.app720197.extra.TOTAL_BYTES", 0);

                    if (totalBytes > 0) {
                        String downloadingMsg = context.getString(R.string.downloading_x_of_y_bytesize);
                        String progress = FormatUtils.formatDownloadProgress(context, progressBytes, totalBytes, downloadingMsg);

                        setStatusMessage(progress);
                        int currentProgress = FormatUtils.toKilobytes(progressBytes);
                        int maxProgress = FormatUtils.toKilobytes(totalBytes);

                        if (downloadProgress == null)
                            downloadProgress = findViewById(R.id.download_progress);
                        if (downloadProgress != null) {
                            downloadProgress.setMax(maxProgress);
                            downloadProgress.setProgress(currentProgress);
                            downloadProgress.setVisibility(currentProgress < maxProgress ? View.VISIBLE : View.GONE);
                        }
                    }
                    else {
                        String downloadingMsg = context.getString(R.string.downloading_x_bytesize);
                        String progress = FormatUtils.formatDownloadedBytes(context, progressBytes, downloadingMsg);

                        setStatusMessage(progress);
                    }
                    updateDownloadMenuItems();
                }
            }
            else if ("com.mivorio.dev245803.app720197.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");

                // A cancelled transfer of the shown item hides the progress bar and refreshes the
                // menu.
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    setStatusText(CacheState.CANCELLED);
                    if (downloadProgress == null)
                        downloadProgress = findViewById(R.id.download_progress);
                    if (downloadProgress != null)
                        downloadProgress.setVisibility(View.GONE);
                    updateDownloadMenuItems();
                }
            }
            else if ("com.mivorio.dev245803.app720197.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");

                // A failed transfer shows the error text when given, otherwise the ERROR label,
                // and hides the progress bar.
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    else
                        setStatusText(CacheState.ERROR);
                    if (downloadProgress == null)
                        downloadProgress = findViewById(R.id.download_progress);
                    if (downloadProgress != null)
                        downloadProgress.setVisibility(View.GONE);
                    updateDownloadMenuItems();
                }
            }
        }
    }

    /**
     * An ID already in the menu is not added again, so repeated calls or the same choice in two
     * branches never duplicate an entry.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int itemSring) {
        MenuItem menuItem = menu.findItem(itemId);

        if (menuItem == null)
            menu.add(0, itemId, 0, itemSring);
    }

    /**
     * startService keeps the service running beyond the binding. If not yet bound, the bind's
     * connection callback refreshes the UI; if already bound, the refresh happens at once.
     */
    private void startAndBindAudio(Intent intent) {
        startService(intent);
        if (!audioBound) {
            audioBindRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else
            refreshPlaybackUi();
    }

    /**
     * Plays in the preferred mode from onStart, so the button follows the user's stream or
     * download-first setting.
     */
    private final class PlayClickListener implements View.OnClickListener {
        public void onClick(View v) {
            startPlayback(playerType);
            getActivityTitleForAnalytics();
        }
    }

    private final class PauseClickListener implements View.OnClickListener {
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Does nothing unless the playlist has an item at index. Otherwise it becomes the shown track
     * and the title, position label, date and description are filled, the cached status and
     * position restored, the duration applied, the menus updated, and, when the player is bound,
     * the buttons and label mirror its current state.
     */
    private void loadTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;
                String title = item.title;
                String description = item.description;
                String formattedDate = "";
                if (item.pubDate != null && item.pubDate.length() > 0) {
                    Date date = DateParser.parse(item.pubDate);
                    Date now = new Date();

                    // A parsable date becomes a relative span in minutes or more, for example "3
                    // days ago"; an unparsable one is shown as its raw text.
                    if (date != null)
                        formattedDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    else
                        formattedDate = item.pubDate;
                }
                TextView tv = findViewById(R.id.title_text);
                if (tv != null)
                    tv.setText(title);
                tv = findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The index is shown one-based: index 0 in a 12-item list gives 1 and 12 for
                    // the x_of_y string.
                    String trackSummary = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

                    if (tv != null) {
                        tv.setText(trackSummary);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                tv = findViewById(R.id.date_text);
                if (formattedDate != null && formattedDate.length() > 0) {
                    if (tv != null) {
                        tv.setText(formattedDate);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                tv = findViewById(R.id.description_text);
                if (tv != null) {
                    // A missing description shows the no_description string instead of an empty
                    // area.
                    if (description != null)
                        tv.setText(description);
                    else
                        tv.setText(getString(R.string.no_description));
                }
                TextView heading = findViewById(R.id.artist_heading);
                View view = findViewById(R.id.artist_line);
                tv = findViewById(R.id.artist_text);
                if ("".length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText("");
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                updateCacheStatus(item.uri);
                restoreProgress(item.uri);

                // Duration in seconds sets the total label and the bar maximum in milliseconds; 90
                // seconds gives a maximum of 90000, matching the service's millisecond positions.
                if (item.durationSeconds > 0) {
                    setTotalTime(FormatUtils.formatSeconds(item.durationSeconds));
                    if (getSeekBar() != null)
                        seekBar.setMax(item.durationSeconds * 1000);
                }
                updateGotoMenuItem();
                updateDownloadMenuItems();
                // This block reads the service's overall playback state directly and applies the
                // same label, blinking and progress handling as a STATE_CHANGED broadcast.
                if (audioService != null) {
                    boolean isPlaying = audioService.isPlaying();
                    updateControlButtons(isPlaying);
                    AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        refreshPlaybackUi();
                        stopBlinking();
                        setStatusText(cacheStatusOrDefault(getCurrentUri(), CacheState.PLAYING));
                    }
                    else if (playbackState == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        setStatusText(CacheState.PAUSED);
                    }
                    else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        setStatusText(cacheStatusOrDefault(getCurrentUri(), CacheState.STOPPED));
                    }
                    else if (playbackState == AudioService.PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem ai = playlist.getItem(trackIndex);
                            if (ai != null && ai.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(ai.uri)))
                                setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
                getActivityTitleForAnalytics();
                StringBuilder sb = new StringBuilder("Podcast (");
                sb.append(ActivityIds.getActivityTitle(this, activityId));
                sb.append(")");
            }
        }
    }
}
