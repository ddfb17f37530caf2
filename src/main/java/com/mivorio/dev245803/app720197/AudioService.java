/*
 * Keeps one MediaPlayer for the track at currentTrackIndex of a Playlist that screens set after
 * binding through ServiceBinder. A command goes from play to load, which picks the asset, the
 * downloaded file found through the bound AudioCacheService's CacheStore, or the network address,
 * and then calls prepareAsync. onPrepared applies a pending seek, and start asks for audio focus
 * before playing. Every state, track and position change goes out by broadcast, which first copies
 * the index and state into the shared Playlist. A PLAY that arrives before any playlist is kept,
 * and setPlaylist runs it.
 */
package com.mivorio.dev245803.app720197;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the current playlist with MediaPlayer. Screens bind to it, hand it their playlist and send
 * it PLAY, PAUSE, STOP, NEXT and PREVIOUS intents; it reports every change by broadcast.
 */
public class AudioService extends Service implements AudioFocusCallback, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String P = "com.mivorio.dev245803.app720197";
    public static final String ACTION_PLAY = P + ".audio.action.PLAY";
    public static final String ACTION_PAUSE = P + ".audio.action.PAUSE";
    public static final String ACTION_STOP = P + ".audio.action.STOP";
    public static final String ACTION_NEXT = P + ".audio.action.NEXT";
    public static final String ACTION_PREVIOUS = P + ".audio.action.PREVIOUS";
    public static final String BROADCAST_STATE_CHANGED = P + ".broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = P + ".broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = P + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = P + ".broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = P + ".broadcast.ERROR";
    public static final String EXTRA_TRACK_INDEX = P + ".extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = P + ".extra.PLAYER_TYPE";
    public static final String EXTRA_SEEK_TO = P + ".extra.SEEK_TO";
    public static final String EXTRA_STATE = P + ".extra.STATE";
    public static final String EXTRA_CURRENT_ITEM = P + ".extra.CURRENT_ITEM";
    public static final String EXTRA_FILE = P + ".extra.FILE";
    public static final String EXTRA_SEEK_POSITION = P + ".extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = P + ".extra.ERROR_MESSAGE";
    /**
     * The spacing of position broadcasts while playing: one per second.
     */
    private static final long POSITION_INTERVAL_MS = 1000;

    /** The kind of screen that owns the service; podcast screens write 2. */
    public int playerType;
    /** Index, in the held playlist, of the loaded or playing track. */
    public int currentTrackIndex = -1;
    public PlaybackState playbackState = PlaybackState.Stopped;

    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer; getPosition, getDuration and seekTo
     * depend on it.
     */
    private boolean prepared;
    /**
     * Set when load chose the downloaded file, and reset by releasePlayer.
     */
    private boolean playingFromCache;
    /**
     * Milliseconds to seek to once prepared, or -1; it also carries the seek of a pending PLAY.
     */
    private int seekOnPrepared = -1;
    /**
     * Together with pendingTrackIndex, remembers a PLAY received while the playlist was null.
     */
    private boolean playPending;
    private int pendingTrackIndex = -1;
    /**
     * Marks a pause caused by losing focus, so onFocusGained resumes only that kind of pause and
     * not one the user asked for.
     */
    private boolean pausedByFocusLoss;
    private boolean active;
    private AudioFocusHelper focusHelper;
    /**
     * Null until the AudioCacheService connection completes and again after it drops; load then
     * plays remote items from the network.
     */
    private CacheStore cacheStore;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every second while Playing, and the chain ends on any other state. start
     * removes any earlier chain before posting, so only one chain runs.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (playbackState == PlaybackState.Playing) {
                broadcastPosition(getPosition());
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder must be this app's ServiceBinder, and the service it refers to must
            // implement CacheStore; any other type throws ClassCastException.
            cacheStore = (CacheStore) ((ServiceBinder) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheStore = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        focusHelper = new AudioFocusHelper(this, this);
        // BIND_AUTO_CREATE starts the cache service if needed and keeps it alive while this
        // service stays bound.
        bindService(new Intent(P + ".AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true makes the system call onRebind when a screen binds again after all
        // screens have unbound.
        return true;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent == null ? null : intent.getAction();
        // The player type changes only when the extra is present, so a plain PAUSE keeps the
        // owner.
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        if (ACTION_PLAY.equals(action)) {
            // Missing extras give -1, which means the current track and no seek.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1), intent.getIntExtra(EXTRA_SEEK_TO, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // When next or previous returns false, nothing is loaded and no broadcast is sent.
            if (playlist != null && playlist.next(Playlist.AdvanceType.MANUAL)) {
                load(playlist.getCurrentIndex(), -1);
            }
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null && playlist.previous()) {
            load(playlist.getCurrentIndex(), -1);
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service with
        // a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releases the player and focus before dropping the cache connection.
        stop();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Keeps this very instance; it does not interrupt what plays. A PLAY sent earlier runs now. */
    public void setPlaylist(final Playlist newPlaylist) {
        if (newPlaylist == null) {
            return;
        }
        playlist = newPlaylist;
        // Takes over the playlist's own position, so a playlist already at track 3 makes the
        // service report 3 without loading it.
        currentTrackIndex = newPlaylist.getCurrentIndex();
        if (playPending) {
            playPending = false;
            // A pendingTrackIndex of -1 means the new playlist's current track.
            play(pendingTrackIndex, seekOnPrepared);
        }
    }

    public void setActive(final boolean active) {
        this.active = active;
    }

    public int getPlayerType() {
        return playerType;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isPreparing() {
        return playbackState == PlaybackState.Preparing;
    }

    /** The player holds the current track ready, so its duration is known. */
    public boolean isPrepared() {
        return prepared;
    }

    /** The loaded track plays from its network address. */
    public boolean isStreaming() {
        return player != null && !playingFromCache && getCurrentItem().isRemote();
    }

    /** The loaded track plays from its downloaded file. */
    public boolean isPlayingFromCache() {
        return player != null && playingFromCache;
    }

    /** In ms; -1 when no player is prepared. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 when unknown. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * Before preparation the request is stored and onPrepared applies it; either way the position
     * broadcast goes out at once, with the requested value.
     */
    public void seekTo(final int ms) {
        if (prepared) {
            player.seekTo(ms);
        } else {
            seekOnPrepared = ms;
        }
        broadcastPosition(ms);
    }

    /** Never null: an empty item when there is no current track. */
    public AudioItem getCurrentItem() {
        final AudioItem item = playlist == null ? null : playlist.getItem(currentTrackIndex);
        return item == null ? AudioItem.empty() : item;
    }

    public boolean hasCurrentTrack() {
        return playlist != null && playlist.isValidIndex(currentTrackIndex);
    }

    public String getNowPlayingText() {
        if (!hasCurrentTrack()) {
            return getString(R.string.no_track);
        }
        final AudioItem item = getCurrentItem();
        // Falls back to the uri when the title is empty.
        return TextUtils.isEmpty(item.title) ? item.uri : item.title;
    }

    public void setRepeatMode(final Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /** Plays track index (-1: the current one, else the first), resuming it if it is loaded. */
    private void play(int index, final int seekTo) {
        if (playlist == null) {
            playPending = true;
            pendingTrackIndex = index;
            seekOnPrepared = seekTo;
            return;
        }
        if (index < 0) {
            // Example: with the playlist at -1 this plays track 0, and at 4 it plays track 4.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        if (!playlist.isValidIndex(index)) {
            // An index out of range is dropped without any broadcast.
            return;
        }
        // The same track is already loaded. If it is not yet prepared, only the seek is updated;
        // if it is prepared (playing or paused), it seeks when asked and resumes without
        // reloading.
        if (index == currentTrackIndex && player != null && playbackState != PlaybackState.Stopped) {
            if (!prepared) {
                seekOnPrepared = seekTo;
                return;
            }
            if (seekTo >= 0) {
                player.seekTo(seekTo);
            }
            start();
            return;
        }
        load(index, seekTo);
    }

    /** Prepares track index from its asset, its downloaded file or its network address. */
    private void load(final int index, final int seekTo) {
        // Releasing first also clears the prepared and playingFromCache flags left by the previous
        // track.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentTrackIndex = index;
        // The track and text broadcasts go out before the data source is set, so screens switch
        // tracks even if opening the track then fails.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
        final AudioItem item = playlist.getItem(index);
        // Overwrites any earlier seek, so a pending seek always belongs to this track.
        seekOnPrepared = seekTo;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                final String folder = playlist.folder;
                // The asset path is folder/uri, e.g. folder lists/a and uri x.mp3 give
                // lists/a/x.mp3; an empty folder opens the uri from the asset root. The descriptor
                // may be closed as soon as setDataSource returns.
                try (AssetFileDescriptor afd = getAssets().openFd(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else if (cacheStore != null && cacheStore.isDownloaded(item.uri)) {
                playingFromCache = true;
                player.setDataSource(cacheStore.getString(item.uri));
            } else {
                player.setDataSource(item.uri);
            }
            // Preparing is announced only once a data source is set; errors before that go
            // straight to fail.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Some exceptions carry no message, so the exception's toString is sent instead.
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    private void start() {
        // Without focus the track stays loaded and is reported as Paused; a later PLAY of the same
        // index tries start again.
        if (!focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            setState(PlaybackState.Paused);
            return;
        }
        pausedByFocusLoss = false;
        player.start();
        setState(PlaybackState.Playing);
        handler.removeCallbacks(positionTicker);
        handler.postDelayed(positionTicker, POSITION_INTERVAL_MS);
    }

    private void pause() {
        // Pausing from any state other than Playing does nothing and sends nothing.
        if (playbackState == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            broadcastPosition(getPosition());
        }
    }

    private void stop() {
        releasePlayer();
        if (focusHelper != null) {
            ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(focusHelper);
        }
        // Avoids sending a second Stopped broadcast.
        if (playbackState != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        // Leaves the foreground state and removes its notification, if there is one.
        stopForeground(true);
    }

    private void releasePlayer() {
        // Stopping the ticker here means no position broadcast follows a release.
        handler.removeCallbacks(positionTicker);
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        playingFromCache = false;
    }

    private void fail(final String message) {
        // The error goes out first and the Stopped state after it, so receivers see the message
        // before the state change.
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        prepared = true;
        // A seek of 0 is skipped, since a fresh player already starts there; -1 means no seek.
        if (seekOnPrepared > 0) {
            player.seekTo(seekOnPrepared);
        }
        // Cleared so that a later preparation does not repeat this seek.
        seekOnPrepared = -1;
        start();
    }

    @Override
    public void onCompletion(final MediaPlayer mediaPlayer) {
        // When next returns false, playback ends: the player is released and Stopped is sent.
        if (playlist != null && playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
            load(playlist.getCurrentIndex(), -1);
        } else {
            releasePlayer();
            setState(PlaybackState.Stopped);
        }
    }

    @Override
    public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
        fail(getString(R.string.error_message, "MediaPlayer " + what + "/" + extra));
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public void onFocusLost(final boolean lowAttention) {
        if (lowAttention) {
            if (player != null) {
                // Lowers the volume to 20% and keeps playing; onFocusGained restores full volume.
                player.setVolume(0.2f, 0.2f);
            }
        } else if (playbackState == PlaybackState.Playing) {
            pause();
            // Set after pause() so the flag stays set; start() clears it when playback resumes.
            pausedByFocusLoss = true;
        }
    }

    @Override
    public void onFocusGained() {
        if (player != null) {
            player.setVolume(1.0f, 1.0f);
        }
        // Resumes only if the player is still paused from that focus loss.
        if (pausedByFocusLoss && playbackState == PlaybackState.Paused) {
            start();
        }
    }

    private void setState(final PlaybackState state) {
        playbackState = state;
        // Sends the state's name rather than the enum, along with the owner type and the current
        // item.
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType).putExtra(EXTRA_CURRENT_ITEM, getCurrentItem()));
    }

    private void broadcastPosition(final int ms) {
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_FILE, getCurrentItem().uri)
                .putExtra(EXTRA_SEEK_POSITION, ms));
    }

    /** The shared playlist is brought up to date first, since screens read it directly. */
    private void broadcast(final Intent intent) {
        if (playlist != null) {
            // Makes the shared playlist's index and state equal to the service's before any
            // receiver reads them.
            playlist.setCurrentIndex(currentTrackIndex);
            playlist.playbackState = playbackState;
        }
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }
}
