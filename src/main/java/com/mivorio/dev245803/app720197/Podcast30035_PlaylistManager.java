package com.mivorio.dev245803.app720197;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs one intent at a time on a worker thread, so LOAD, EXPAND and SAVE never overlap. CANCEL is
 * also seen earlier, in onStartCommand on the main thread. The status is kept both in a field and
 * in shared preferences, so other components can read it through getStatus without binding.
 */
public class Podcast30035_PlaylistManager extends IntentService {

	// Define intent actions
	public static final String ACTION_LOAD =
		"com.mivorio.dev245803.app720197.Podcast30035.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND =
		"com.mivorio.dev245803.app720197.Podcast30035.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE =
		"com.mivorio.dev245803.app720197.Podcast30035.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =
		"com.mivorio.dev245803.app720197.Podcast30035.PlaylistManager.action.CANCEL";
	
	// Define intent broadcasts
	public static final String BROADCAST_ERROR =
		"com.mivorio.dev245803.app720197.Podcast30035.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED =
		"com.mivorio.dev245803.app720197.Podcast30035.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.mivorio.dev245803.app720197.Podcast30035.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.mivorio.dev245803.app720197.Podcast30035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		"com.mivorio.dev245803.app720197.Podcast30035.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// Preference fields
	public static final String PLAYLIST_MANAGER_PREFERENCES = "com.mivorio.dev245803.app720197.Podcast30035.PlaylistManager";
    public static final String PREFS_KEY_STATUS = "STATUS";

    // Intent extras
    public static final String EXTRA_FILENAME =
    	"com.mivorio.dev245803.app720197.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
    	"com.mivorio.dev245803.app720197.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID =
    	"com.mivorio.dev245803.app720197.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
    	"com.mivorio.dev245803.app720197.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
    	"com.mivorio.dev245803.app720197.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
    	"com.mivorio.dev245803.app720197.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
    	"com.mivorio.dev245803.app720197.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID =
    	"com.mivorio.dev245803.app720197.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
    	"com.mivorio.dev245803.app720197.PlaylistManager.extra.STATUS";

    // Class fields
    private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
	/**
	 * Once set, this is never reset in this class, so every later EXPAND on the same instance
	 * reports CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;

	private volatile Playlist.PlaylistFile playlistLoader;
	
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	
	public Podcast30035_PlaylistManager() {
		super("Podcast30035_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Attempt to fetch the status of the PlaylistManager service from app preferences.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
		// The stored string must be a PlaylistStatus name as written by setStatus; Enum.valueOf
		// throws IllegalArgumentException for any other value.
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/**
	 * Helper method for determining if the PlaylistManager service is busy or not.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Helper method for determining if the PlaylistManager service is busy or not.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus currStatus = getStatus(context);
		// EXPANDING also counts as loading and as saving, because an expand replaces the current
		// playlist and may end in a save.
		return (currStatus == PlaylistStatus.LOADING ||
				currStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Helper method for determining if the PlaylistManager service is busy or not.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus currStatus = getStatus(context);
		return (currStatus == PlaylistStatus.SAVING ||
				currStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Attempts to load a Playlist object from File storage.
	 */
	private Playlist loadPlaylist(String filename, long maxTTLinMillisecs) {
		Playlist result = null;

		// Load the playlist object
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				// Record the current time and load the playlist
				long pollTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					// A maxTTL of zero or less turns off expiry. A negative age, meaning the file
					// timestamp is ahead of the clock, counts as stale. With the one-day default
					// of 86400000 ms, an age of exactly 86400000 is still fresh and 86400001 is
					// stale.
					long ttl = pollTime - playlistLoader.lastModified; 
					// Has the playlist expired on file?
					if (maxTTLinMillisecs <= 0 || (ttl >= 0 && ttl <= maxTTLinMillisecs)) {
						// No, the playlist is still fresh
						result = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						// Yes, the playlist has expired
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (!playlistLoader.isCancelled()) {
					// The loader reported a failure without throwing
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// There is no playlist file in storage
				setStatus(PlaylistStatus.NOT_FOUND);								
			}
			catch (IOException e) {
				// Let the error propagate to interested clients
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);								
			}
		}

		// Null covers stale, missing, failed and cancelled loads; callers tell these apart by the
		// status. A cancelled load leaves the status at LOADING.
		return result;
	}

	/**
	 * Update the playlist status in app preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		// Update the class field
		this.status = status;
		
		// Save the status to shared app preferences
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, status.name());
				// commit writes synchronously, so a getStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Attempts to save a playlist to File storage.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// parameter sanity check
		if (playlist != null && filename != null && (!"".equals(filename))) {
			// A null playlist, or a null or empty filename, skips the write and falls through to
			// ERROR_SAVING and an error broadcast.
			setStatus(PlaylistStatus.SAVING);

			// Save the new playlist
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// Let interested clients know the playlist file was saved
				Intent extras = new Intent();
				extras.setAction(BROADCAST_PLAYLIST_SAVED);
				extras.addCategory(Intent.CATEGORY_DEFAULT);
				extras.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(extras);
				// Returning here keeps a successful save from reaching the error path below.
				return;
			} catch (IOException e) {
				// Let the error propogate to listeners
				e.printStackTrace();
			}
		}
		
		// Let interested clients know an error occurred trying to save the playlist file.
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		// Let interested clients know an error occurred trying to save the playlist.
		broadcastError(filename, null);
	}
	
	/**
	 * Let interested clients know an error occurred.
	 */
	private void broadcastError(String filename, String uid) {
		// Let interested clients know an error occurred.
		Intent extras = new Intent();
		extras.setAction(BROADCAST_ERROR);
		extras.addCategory(Intent.CATEGORY_DEFAULT);
		// The reason is taken from the status field, so callers must call setStatus before
		// broadcastError.
		extras.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			extras.putExtra(EXTRA_FILENAME, filename);
		if (uid != null)
			extras.putExtra(EXTRA_PLAYLIST_ID, uid);
		sendBroadcast(extras);	
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
        // A loader that is saving is left alone, so a write in progress is not cut off; the
        // expander is always cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
        	if (playlistLoader.isRunning() || playlistLoader.isPending()) {
        		playlistLoader.state = Playlist.PlaylistFile.TaskState.CANCELLED;
        	}
        }
        if (playlistExpander != null) {
        	if (playlistExpander.isRunning() || playlistExpander.isPending()) {
        		playlistExpander.cancel();
        	}
        }

        super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
	    	final String action = intent.getAction();
	    	if (ACTION_LOAD.equals(action)) {
	    		// Indicate we're working on loading a playlist now...
	    		setStatus(PlaylistStatus.LOADING);
	
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
	    		long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
	    		// Without a filename, nothing is read and receivers get ERROR_LOADING.
	    		if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
	    		}
	    		else {
		    		// Attempt to load the playlist
		    		Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
		    		
		    		// Process any cancellation that occurred during loading
		    		if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
	    				(playlistExpander != null && playlistExpander.isCancelled())) {
		    			// Request to cancel the load task
		    			 setStatus(PlaylistStatus.CANCELLED_LOADING);
		    			 // A cancel wins even when the load finished: the playlist is discarded
		    			 // and currentPlaylist keeps its old value.
		    			 broadcastError(filename, null);
		    		}
		    		else {
			    		// Let interested clients know we loaded a new playlist			    	
						if (playlist != null) {
							if (playlist != null) {
								Intent extras = new Intent();
								extras.setAction(BROADCAST_PLAYLIST_LOADED);
								extras.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before the broadcast, so receivers
								// already see the new playlist. The status stays FRESH as set by
								// loadPlaylist.
								currentPlaylist = playlist;
								extras.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(extras);	
							}
						}
						else {
							// Let interested clients know an error occurred.
							Intent extras = new Intent();
							extras.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							extras.addCategory(Intent.CATEGORY_DEFAULT);
							// Receivers use the status to tell STALE, NOT_FOUND and ERROR_LOADING
							// apart.
							extras.putExtra(EXTRA_STATUS, status.name());
							extras.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(extras);	
						}
		    		}
	    		}
	    	} // ...Load
	    	else if (ACTION_EXPAND.equals(action)) {
	    		// Indicate we're working on expanding the current playlist with some meta data...
	    		setStatus(PlaylistStatus.EXPANDING);

	    		// Expands whatever an earlier LOAD or EXPAND left in currentPlaylist. If there is
	    		// none, the error broadcast carries no playlist id.
	    		Playlist playlistToExpand = currentPlaylist;
	    		if (playlistToExpand != null) {
	    			// Working on expanding this playlist.
		    		String uid = playlistToExpand.id;
		    		// Every array id must name a string-array resource. A missing extra yields 0,
		    		// and getStringArray then throws Resources.NotFoundException.
		    		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    		String filename = intent.getStringExtra(EXTRA_FILENAME);
		    		boolean reloadAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		    		// A null filename is not caught here; savePlaylist then reports ERROR_SAVING.
		    		if ("".equals(filename))
		    			reloadAfterExpanding = false;
		    		
		    		Playlist playlist = null;
		    		if (cancelled) {
		    			// Request to cancel the expand task
		    			 setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			 broadcastError(null, playlistToExpand.id);
		    		}
		    		else if (playlistToExpand != null) {
		    			Resources resources = getResources();
		    			if (resources != null) {
			    			playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
			    			if (playlistExpander != null) {
				    			// Expand the list items
				    			String[] files = resources.getStringArray(filesResId);
				    			String[] titles = resources.getStringArray(titlesResId);
				    			String[] descriptions = resources.getStringArray(descriptionsResId);
				    			String[] trackTypes = resources.getStringArray(trackTypesResId);
			    				playlistExpander.description = playlistToExpand.description;
			    				playlistExpander.imageUrl = playlistToExpand.imageUrl;
			    				playlistExpander.link = playlistToExpand.link;
			    				playlistExpander.lastUpdated = playlistToExpand.lastUpdated;
				    			// The four arrays are passed in a fixed order: files, titles,
				    			// descriptions, track types.
				    			playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
			    			}
			    		}
		    		}
		    		
		    		// Process any cancellation that occurred during expansion
		    		if (playlistExpander != null && playlistExpander.isCancelled()) {
		    			// Request to cancel the expand task
		    			 setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			 broadcastError(null, uid);
		    		}
		    		else if (playlist != null) {
			    		// Indicate we're done expanding the playlist and let interested clients know...	    		
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent extras = new Intent();
							extras.setAction(BROADCAST_PLAYLIST_EXPANDED);
							extras.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes current, and it is the one saved
							// below.
							currentPlaylist = playlist;
							extras.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(extras);	
						}
					
						// The save runs after the EXPANDED broadcast and moves the status on to
						// SAVED or ERROR_SAVING.
						if (reloadAfterExpanding)
							savePlaylist(playlist, filename);
		    		}
		    		else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, uid);	    		
		    		}
	    		}
	    		else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);	    				    			
	    		}
	    	}
	    	else if (ACTION_SAVE.equals(action)) {
	    		setStatus(PlaylistStatus.SAVING);

	    		String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		
	    		// With no current playlist, this ends in ERROR_SAVING.
	    		savePlaylist(currentPlaylist, filename);
	    	}
	    	else if (ACTION_CANCEL.equals(action)) {
	    		// Cancelling is handled in onStartCommand()
	    	}
    	}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
        if (intent != null) {
        	final String action = intent.getAction();
        	// This runs when the intent is delivered, not when it is dequeued, so it reaches a
        	// task still busy in onHandleIntent.
        	if (ACTION_CANCEL.equals(action)) {
        		cancelled = true;
                if (playlistLoader != null) {
                	playlistLoader.state = Playlist.PlaylistFile.TaskState.CANCELLED;
                }
                if (playlistExpander != null) {
                	playlistExpander.cancel();
                }
            	// Stopping ends the service after the current intent, so intents queued behind it
            	// are not handled.
            	stopSelf();
        	}
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startID);
	}
	
}
