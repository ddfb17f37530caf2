/*
 * Loads, expands and saves a single playlist on the worker thread of an IntentService, keeping the
 * active playlist in a static field and reporting each outcome by broadcast. Every step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static helpers
 * can answer status questions without a service instance. A cancel request arrives through
 * onStartCommand on the main thread, where it sets a flag and cancels whichever file or expander
 * task is in flight, because queued intents reach onHandleIntent only after the previous one
 * finishes. Expansion builds a new playlist from four resource string arrays named in the intent
 * and can save it straight afterwards.
 */
package com.mivorio.dev245803.app720197;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast30033_PlaylistManager extends IntentService {
    
    private static final String EXTRA_FILENAME = "com.mivorio.dev245803.app720197.PlaylistManager.extra.FILENAME";
    /**
     * Age limit for a loaded file in milliseconds; when absent it defaults to 24 * 3600 * 1000 =
     * 86,400,000, and zero or a negative value turns the staleness check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev245803.app720197.PlaylistManager.extra.MAX_AGE_MILLISECS";    
    
    /**
     * Resource IDs of the four string arrays that ACTION_EXPAND reads; a missing extra yields 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev245803.app720197.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev245803.app720197.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev245803.app720197.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev245803.app720197.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * Read only when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev245803.app720197.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev245803.app720197.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev245803.app720197.PlaylistManager.extra.STATUS";
    
    private static final String ACTION_LOAD = "com.mivorio.dev245803.app720197.Podcast30033.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev245803.app720197.Podcast30033.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev245803.app720197.Podcast30033.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev245803.app720197.Podcast30033.PlaylistManager.action.CANCEL";

    /**
     * Every broadcast sent here carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev245803.app720197.Podcast30033.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev245803.app720197.Podcast30033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev245803.app720197.Podcast30033.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev245803.app720197.Podcast30033.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev245803.app720197.Podcast30033.PlaylistManager.broadcast.ERROR";
    
    private static final String PREF_SET = "com.mivorio.dev245803.app720197.Podcast30033.PlaylistManager";
    /**
     * Holds a PlaylistStatus name, written by updateStatus and parsed back by readStatus.
     */
    private static final String PREF_KEY_STATUS = "STATUS";
    
    /**
     * Shared by all instances and by callers of the static accessors; replaced only after a
     * successful load or expand, and just before the matching broadcast.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * each new service instance starts with false.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Kept in fields so onStartCommand and onDestroy can reach the task running on the worker
     * thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Podcast30033_PlaylistManager() {
        super("Podcast30033_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Returns a playlist only when the file loaded, was neither cancelled nor failed, and is fresh
     * enough; otherwise returns null with the cause left in status. Example: with maxAgeMillis
     * 86,400,000 and a file modified 90,000,000 ms before the load started, the age exceeds the
     * limit, so STALE is set and null returned.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
        Playlist result = null;
        // Published to the field before load starts so a cancel can mark this task.
        Playlist.PlaylistFile file = playlistFile = new Playlist.PlaylistFile();
        if (file != null) {
            try {
                // Taken before the load, so time spent loading does not count toward the file's
                // age.
                long nowMillis = System.currentTimeMillis();
                file.load(this, filename);
                if (!file.isCancelled() && !file.isFailed()) {
                    long ageMillis = nowMillis - file.lastModified;
                    // a negative age means the saved time lies in the future
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        result = file.toPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                } else if (!file.isCancelled()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the persisted status, giving UNKNOWN when the key was never written; valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREF_SET, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_KEY_STATUS)) {
                String value = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(value);
            }
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty filename skips the write entirely and ends in
     * ERROR_SAVING with an error broadcast. SAVING is set before the file task exists, which
     * onDestroy relies on to leave a running save alone.
     */
    private void savePlaylistFile(Playlist playlist, String filename) {
        boolean okSaved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            Playlist.PlaylistFile file = playlistFile = new Playlist.PlaylistFile(playlist);
            if (file != null) {
                try {
                    file.save(this, filename);
                    okSaved = true;
                } catch (IOException e) {
                    okSaved = false;
                    e.printStackTrace();
                }
            }
        }
        if (okSaved) {
            updateStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcastIntent);
        } else {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so the new status is stored before the caller sends its
     * broadcast and readers in other components see it.
     */
    private void updateStatus(PlaylistStatus st) {
        status = st;
        SharedPreferences prefs = getSharedPreferences(PREF_SET, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, st.name());
                editor.commit();                
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell the cause apart; filename and playlist
     * ID are added only when non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);        
    }

    /**
     * These helpers read the persisted status, so they work from any ContextWrapper without access
     * to the service instance.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus current = readStatus(ctx);
        return (current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus current = readStatus(ctx);
        return (current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The file task is cancelled only when no save is under way, so a save in progress is not
        // cut off by the service stopping.
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.isPending() || playlistFile.isRunning()) {
                playlistFile.state = Playlist.PlaylistFile.TaskState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Each branch runs on the single worker thread, one intent at a time in arrival order.
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so a bad request still passes
                // through LOADING to ERROR_LOADING.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    Playlist result = loadPlaylistFile(filename, maxAgeMillis);
                    // Cancellation outranks any result; the expander check also covers an expander
                    // left cancelled by an earlier intent on this instance.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (result != null) {
                        if (result != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending so receivers that call getCurrentPlaylist see the
                            // new playlist.
                            currentPlaylist = result;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING, as set by
                        // loadPlaylistFile.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Taken into a local so a later setCurrentPlaylist cannot change the source in the
                // middle of expansion.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    Playlist expandedPlaylist = null;
                    // A null filename passes the empty check below, so saving may still be
                    // requested, and savePlaylistFile then rejects it with ERROR_SAVING.
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    if(!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before the arrays are read so a cancel during
                            // expansion can reach it.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                // A resource ID of 0 from a missing extra makes getStringArray
                                // throw Resources.NotFoundException.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = playlistExpander;
                                // Metadata is copied from the source playlist; only the tracks
                                // come from the resource arrays.
                                expander.description = playlist.description;
                                expander.link = playlist.link;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancelled expander is checked first, so a partial result is discarded and
                    // reported as CANCELLED_EXPANDING.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers read the expanded
                            // playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // Moves status from EXPANDED through SAVING to SAVED or ERROR_SAVING
                            // and sends a second broadcast.
                            savePlaylistFile(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    // Without a current playlist there is nothing to expand, so the error
                    // broadcast carries no playlist ID.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                // savePlaylistFile sets SAVING again before writing, or ERROR_SAVING if there is
                // no playlist or filename.
                savePlaylistFile(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every startService call, so a cancel takes effect while the
        // worker thread is still busy with an earlier intent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.TaskState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Asks the service to stop; onDestroy then repeats the task cancellation unless a save
            // is running.
            stopSelf();
        }
        // The cancel intent is still queued here, and onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

}
