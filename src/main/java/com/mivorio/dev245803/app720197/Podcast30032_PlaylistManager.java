package com.mivorio.dev245803.app720197;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that loads, expands and saves playlists.
 */
public class Podcast30032_PlaylistManager extends IntentService {
    /** The most-recently-loaded playlist */
    private static Playlist currentPlaylist;

    /**
     * The class responsible for loading and saving a playlist file.
     */
    private volatile Playlist.PlaylistFile loader;

    /**
     * The class responsible for expanding a playlist.
     */
    private volatile Playlist.PlaylistExpander expander;

    /** Flag that is set to indicate that the service will be terminated */
    private volatile boolean cancelled;

    /** The state of the current task */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The name given to the superclass is used for the worker thread that runs onHandleIntent().
     */
    public Podcast30032_PlaylistManager() {
        super("Podcast30032_PlaylistManager");
    }

    /**
     * Get the current (most recently loaded or expanded) playlist.
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() {
        // The playlist is static, so it is shared by every instance of this service and by client
        // code; LOAD, EXPAND and setCurrentPlaylist() replace it.
        return currentPlaylist;
    }

    /**
     * Synchronously load the specified playlist file from internal storage.
     * @param filename The playlist file to be loaded.
     * @param maxAgeMillis The oldest file age that is acceptable; if the file is older
     * than this, the status is set to stale and no playlist is returned.
     * @return The loaded playlist, or null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // The result stays null when the file is stale, missing, unreadable, or its opening was
        // cancelled or failed.
        Playlist playlist = null;

        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The clock is read before open(), so the age is measured from when the request
                // started rather than after the file was read.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If opening was cancelled, the status is left as the caller set it; a failed
                // opening sets ERROR_LOADING. Null is returned either way.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long fileAge = now - loader.lastModified;
                    // A maxAgeMillis of zero or less turns off the age check. A timestamp in the
                    // future gives a negative age and is treated as stale. For example, with a
                    // limit of 86400000 (24 hours), a file written 25 hours ago is stale.
                    if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Read the most-recently-set state of the service.
     * @param c Something that has a Context.
     * @return The persisted state.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences name and the "STATUS" key must match the ones setStatus() writes.
        final SharedPreferences prefs = c.getSharedPreferences(
                "com.mivorio.dev245803.app720197.Podcast30032.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            final String state = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf() throws if the stored string is not the name of a PlaylistStatus constant.
            status = PlaylistStatus.valueOf(state);
        }
        return status;
    }

    /**
     * Set the current playlist.
     * @param p The playlist to be kept as the current playlist.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Synchronously save the specified playlist to internal storage. If the playlist or
     * filename is missing or the playlist could not be saved, an error is broadcast.
     * @param playlist The playlist to be saved.
     * @param filename The filename to save the playlist under.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename, or a null playlist, skips the write and goes to the error path
        // below.
        if (playlist != null && (filename != null && !"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, so a cancel or onDestroy() acts on this writer.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // SAVED is stored before the broadcast, so receivers that call readStatus() see
                // it.
                setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("com.mivorio.dev245803.app720197.Podcast30032.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        // This is reached on bad input and on a failed write. The status must be set first,
        // because broadcastError() sends the status field.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Set the current state of the service.
     * @param st The current state of the service.
     */
    private void setStatus(PlaylistStatus st) {
        // The field holds the status for this instance. The preferences copy is what readStatus()
        // returns to other components.
        status = st;
        final SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev245803.app720197.Podcast30032.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", st.name());
                // commit() writes synchronously, so a readStatus() call made after this returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error message to inform listeners that an error has occurred.
     * @param filename Optional filename, if known.
     * @param playlistId Optional playlist ID, if known.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev245803.app720197.Podcast30032.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status field must already be set to the error state before this is called.
        intent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Utility method to determine is the service is expanding a playlist. This can be
     * called from client code.
     * @param c Something that has a Context.
     * @return true if the service is expanding an audio playlist.
     */
    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    /**
     * Utility method to determine is the service is loading a playlist. This can be
     * called from client code. Returns true while expanding as well.
     * @param c Something that has a Context.
     * @return true if the service is loading or expanding an audio playlist.
     */
    static boolean isLoading(ContextWrapper c) {
        final PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Utility method to determine is the service is saving a playlist. This can be
     * called from client code. Returns true while expanding as well.
     * @param c Something that has a Context.
     * @return true if the service is saving or expanding an audio playlist.
     */
    static boolean isSaving(ContextWrapper c) {
        final PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled here, so the write can finish after the
        // service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistFile.TaskState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev245803.app720197.Podcast30032.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.FILENAME");
                // If the extra is absent, the default is 86400000 ms, which is 24 hours.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancellation takes precedence even when a playlist was loaded; that
                    // playlist is then not made current.
                    if (cancelled
                            || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        final Intent outputIntent = new Intent();
                        if (playlist != null) {
                            outputIntent.setAction("com.mivorio.dev245803.app720197.Podcast30032.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is set before the broadcast, so receivers get
                            // the new playlist from getCurrentPlaylist().
                            currentPlaylist = playlist;
                            outputIntent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(outputIntent);
                        }
                    }
                    else {
                        final Intent outputIntent = new Intent();
                        outputIntent.setAction("com.mivorio.dev245803.app720197.Podcast30032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS tells receivers the reason, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        outputIntent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.STATUS", status.name());
                        outputIntent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(outputIntent);
                    }
                }
            }
            else if ("com.mivorio.dev245803.app720197.Podcast30032.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // The static field is read once, so setCurrentPlaylist() called during expansion
                // does not change which playlist is expanded.
                final Playlist outerPlaylist = currentPlaylist;
                if (outerPlaylist != null) {
                    final String podcastId = outerPlaylist.id;
                    // A missing resource-ID extra gives 0, and getStringArray() rejects that with
                    // Resources.NotFoundException.
                    final int fileResId = intent.getIntExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titleResId = intent.getIntExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descResId = intent.getIntExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResId = intent.getIntExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.FILENAME");
                    // Only an empty filename disables saving here. A null filename still reaches
                    // savePlaylist(), which reports ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(filename) ? false
                            : intent.getBooleanExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, podcastId);
                    }
                    else {
                        // This local hides the static field only inside this block. The assignment
                        // after expansion updates the static field.
                        final Playlist currentPlaylist = outerPlaylist;
                        if (currentPlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                        currentPlaylist.title);
                                if (expander != null) {
                                    final String[] files = resources.getStringArray(fileResId);
                                    final String[] titles = resources.getStringArray(titleResId);
                                    final String[] descriptions = resources.getStringArray(descResId);
                                    final String[] types = resources.getStringArray(typesResId);
                                    // The expanded playlist keeps the filtering and fetch settings
                                    // of the playlist it came from.
                                    expander.filterWords = currentPlaylist.filterWords;
                                    expander.replacedText = currentPlaylist.replacedText;
                                    expander.fetchTurl = currentPlaylist.fetchTurl;
                                    expander.podType = currentPlaylist.podType;
                                    playlist = expander.expand(files, titles, descriptions, types).build();
                                }
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a playlist from a cancelled
                    // expansion is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, podcastId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            final Intent outputIntent = new Intent();
                            outputIntent.setAction("com.mivorio.dev245803.app720197.Podcast30032.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This updates the static current playlist, before both the broadcast
                            // and the optional save.
                            currentPlaylist = playlist;
                            outputIntent.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(outputIntent);
                        }
                        // When saving follows, the status moves from EXPANDED to SAVING, then to
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, podcastId);
                    }
                }
                else {
                    // Without a current playlist there is nothing to expand, so LOAD or
                    // setCurrentPlaylist() must run first.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev245803.app720197.Podcast30032.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes the static current playlist; if it is null, the result is
                // ERROR_SAVING.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.mivorio.dev245803.app720197.Podcast30032.PlaylistManager.action.CANCEL".equals(action)) {
                // the cancel action is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here, on the main thread, because onHandleIntent() runs queued
            // intents one at a time and would only see it after the running task ends.
            if ("com.mivorio.dev245803.app720197.Podcast30032.PlaylistManager.action.CANCEL".equals(action)) {
                // The flag is never reset, so it stays true for the rest of this instance's life.
                // It is volatile because it is set on the main thread and read on the worker.
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // CANCEL is still passed on and queued; onHandleIntent() then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
