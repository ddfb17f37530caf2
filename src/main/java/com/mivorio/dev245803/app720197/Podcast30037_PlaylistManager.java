/*
 * An IntentService that loads, saves and expands one playlist kept in a static field. It reports
 * each outcome by broadcast and mirrors its progress status into private SharedPreferences, which
 * the static query helpers read. Load, save and expand requests run one at a time on the worker
 * thread through onHandleIntent. Cancel requests are caught in onStartCommand on the main thread,
 * so they reach a job that is already running. The volatile cancelled, loader and expander fields
 * carry state between those threads, and the worker checks them after each step to choose between
 * a cancelled, error or success broadcast.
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

public class Podcast30037_PlaylistManager extends IntentService {

	// Volatile because management and workers run in different, concurrent threads
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	
	// Volatile because status handling and destroy handler may run in different threads
	private volatile boolean cancelled; // Set to true if job is cancelled
	/**
	 * Holds the PlaylistFile from the latest load or save. It is replaced by each new job and
	 * never cleared, so cancel and destroy handling act on whichever file object was created last.
	 */
	private volatile Playlist.PlaylistFile loader;
	/**
	 * Created only by an expand job and never cleared afterwards, so later load results also test
	 * its cancelled state.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	// Current playlist kept in memory
    private static Playlist playlist; 


	/**
	 * Private preferences file where setStatus stores the status under the key "STATUS", so
	 * getStatus can read it from any context.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev245803.app720197.Podcast30037.PlaylistManager";
	
	// Service actions
	private static final String ACTION_LOAD = "com.mivorio.dev245803.app720197.Podcast30037.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev245803.app720197.Podcast30037.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev245803.app720197.Podcast30037.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = 	"com.mivorio.dev245803.app720197.Podcast30037.PlaylistManager.action.CANCEL";
	
	// Extras
	private static final String EXTRA_FILENAME = "com.mivorio.dev245803.app720197.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev245803.app720197.PlaylistManager.extra.PLAYLIST_ID"; 
	/**
	 * A value of zero or less turns off the staleness check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev245803.app720197.PlaylistManager.extra.MAX_AGE_MILLISECS"; // Stale after this
	private static final String EXTRA_STATUS = "com.mivorio.dev245803.app720197.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev245803.app720197.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Expand related
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev245803.app720197.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev245803.app720197.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev245803.app720197.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev245803.app720197.PlaylistManager.extra.TRACK_TYPES_RES_ID";


	// Broadcast intents
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev245803.app720197.Podcast30037.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev245803.app720197.Podcast30037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev245803.app720197.Podcast30037.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev245803.app720197.Podcast30037.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev245803.app720197.Podcast30037.PlaylistManager.broadcast.ERROR";
	
	/**
	 * The playlist is static, so it outlives each service instance; it is the last playlist
	 * loaded, expanded or set by a caller.
	 */
	static Playlist getPlaylist() {
		return playlist;
	}
	
	/**
	 * Lets callers supply the playlist that SAVE and EXPAND act on.
	 */
	static void setPlaylist(Playlist playlist) {
		Podcast30037_PlaylistManager.playlist = playlist;
	}
	
	public Podcast30037_PlaylistManager() {
		super("Podcast30037_PlaylistManager");
	}
	
	/**
	 * Returns UNKNOWN when no status has ever been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper currentContext) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPrefs = currentContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper currentContext) {
		return getStatus(currentContext) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper currentContext) {
		PlaylistStatus status = getStatus(currentContext);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper currentContext) {
		PlaylistStatus status = getStatus(currentContext);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * commit() writes synchronously, so the stored status is visible to the static getters before
	 * any broadcast that follows is sent.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * IntentService runs queued intents serially, so a cancel queued behind a running job would
	 * only be seen after that job ends; handling it here flags the current job at once. The cancel
	 * intent is still queued, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here, before the intent is queued for the worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null)
					loader.state = Playlist.PlaylistFile.TaskState.CANCELLED;
				if (expander != null)
					expander.cancel();

				// Ending the service leads to onDestroy, which cancels any pending or running work
				// again.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader belongs to a save, which is left to finish; only
		// loads are flagged as cancelled here.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistFile.TaskState.CANCELLED;
			}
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
			
			if (ACTION_LOAD.equals(action)) { // Load
				// Set before the work starts, so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // Default to 1 day

		        if (filename != null && !"".equals(filename)) {
		        	Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

		        	// Cancellation wins over any result, so a cancelled load never replaces the
		        	// static playlist, even when loadPlaylist returned one.
		        	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
		        	} else if (playlist == null) {
		        		// loadPlaylist has already set the status (STALE, NOT_FOUND,
		        		// ERROR_LOADING, or still LOADING after a cancel), and it is sent so
		        		// receivers can tell these cases apart.
		        		Intent resultIntent = new Intent();
		        		resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		        		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        		resultIntent.putExtra(EXTRA_STATUS, status.name());
		        		resultIntent.putExtra(EXTRA_FILENAME, filename);

		        		sendBroadcast(resultIntent);
		        	} else {
		        		if (playlist != null) {
			        		Intent resultIntent = new Intent();
			        		resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			        		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

			        		// The static playlist changes only on a fresh load; the status stays
			        		// FRESH.
			        		Podcast30037_PlaylistManager.playlist = playlist;
			        		resultIntent.putExtra(EXTRA_FILENAME, filename);
			        		sendBroadcast(resultIntent);
		        		}
		        	}
		        } else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
		        }
		    } else if (ACTION_SAVE.equals(action)) { // Save
				setStatus(PlaylistStatus.SAVING);
				
				// Saves the static playlist; a null playlist or filename ends as ERROR_SAVING
				// inside savePlaylist.
				savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
		    } else if (ACTION_EXPAND.equals(action)) {
		    	setStatus(PlaylistStatus.EXPANDING);
		    	
		    	// Works on a local copy of the reference, so a setPlaylist call from another
		    	// thread cannot swap the source mid-expansion.
		    	Playlist sourcePlaylist = playlist;
				if (sourcePlaylist != null) {
					String playlistId = sourcePlaylist.id;
					
					// A missing extra yields 0, which is not a valid resource id, so
					// getStringArray throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// A null filename passes this test; with the extra set to true, the save is
					// attempted and savePlaylist then broadcasts ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					// cancelled is only ever set to true, so once it is set, every later job in
					// this service instance ends as cancelled.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					} else if (sourcePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Stored in the field before expanding, so onStartCommand and
							// onDestroy can cancel it while it runs.
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null) {
								// Expand
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								// Carry over the original playlist's info
								expander.author = sourcePlaylist.author;
								expander.link = sourcePlaylist.link;
								expander.description = sourcePlaylist.description;
								expander.imageUrl = sourcePlaylist.imageUrl;
								
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked before success, so the result of a cancelled expander is thrown
					// away.
					if (expander != null && expander.isCancelled()) { // Cancelled?
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) { // success
						setStatus(PlaylistStatus.EXPANDED);

						if (expandedPlaylist != null) {
							// Send back result
			        		Intent resultIntent = new Intent();
			        		resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			        		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

			        		Podcast30037_PlaylistManager.playlist = expandedPlaylist;
			        		resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			        		sendBroadcast(resultIntent);
						}

		        		// The EXPANDED broadcast goes out first; the status then moves through
		        		// SAVING to SAVED or ERROR_SAVING.
		        		if (saveAfterExpanding) {
							// Save expanded playlist
							savePlaylist(expandedPlaylist, filename);
						}
					} else if (!cancelled) {
						// Fail
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// The early cancelled branch has already sent its error, so the !cancelled
						// guard keeps this path from sending a second one.
						broadcastError(null, playlistId);
					}
				} else {
					// No playlist is in memory to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
		    } else if (ACTION_CANCEL.equals(action)) { // Cancel
		    	// Do nothing - handled in onStartCommand()
		    }
		}
	}
	
	/**
	 * Carries the current status so receivers can tell which operation failed and how; the
	 * filename and id are added only when present.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent resultIntent = new Intent();
		resultIntent.setAction(BROADCAST_ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		    resultIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		sendBroadcast(resultIntent);
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field, so cancel and destroy handling now see the save's file
			// object; onDestroy leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
	            try {
					loader.save(this, filename);
						
					// Success - send back result
					setStatus(PlaylistStatus.SAVED);
					
		        	Intent resultIntent = new Intent();
		        	resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		        	resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        	resultIntent.putExtra(EXTRA_FILENAME, filename);
		        	sendBroadcast(resultIntent);
					
					// Skips the shared failure steps at the end of the method.
					return;
	                } catch (IOException e) {
	                	e.printStackTrace();
	                }
				}
		}
		
		// All other cases - just fail
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Returns null and leaves the status as set below, or as LOADING if the load was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Stored in the field before loading, so a cancel request can reach it mid-load.
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
            try {
                // Age is this time minus the file's lastModified. Example: with a maximum of
                // 86,400,000 and a file modified 90,000,000 ms earlier, the age exceeds the
                // maximum, so the status becomes STALE and null is returned. A negative age
                // (modified in the future) also counts as stale.
                long modifiedMillisecs = System.currentTimeMillis();

                loader.load(this, filename);
                // A cancelled load matches neither branch, so no new status is set and null is
                // returned.
                if (!loader.isCancelled() && !loader.isFailed()) {
    					long ageMillisecs = modifiedMillisecs - loader.lastModified;
    					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
    						// Playlist is stale
    						setStatus(PlaylistStatus.STALE);
    					} else {
    						// Playlist is fresh
    						Playlist playlist = loader.toPlaylist(this);
    						setStatus(PlaylistStatus.FRESH);
    						return playlist;
    					}
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
            	// FileNotFoundException is a subclass of IOException, so it must be caught first
            	// to report NOT_FOUND rather than ERROR_LOADING.
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
		
		// All other cases - just fail
		return null;
	}
}
