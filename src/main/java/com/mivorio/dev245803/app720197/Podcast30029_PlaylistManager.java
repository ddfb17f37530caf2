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
 * Loads, expands and saves the playlist in the background, reporting the outcome through broadcasts and keeping
 * the current status in shared preferences.
 */
public class Podcast30029_PlaylistManager extends IntentService {
	/**
	 * 86,400,000 ms, which fits in an int. It is the default maximum age for a load.
	 */
	private static final int ONE_DAY_MS = 24 * 60 * 60 * 1000;
	/**
	 * The status is persisted under this file so the static getters can read it from any context,
	 * even when the service isn't running.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev245803.app720197.Podcast30029.PlaylistManager";

    private static final String ACTION_LOAD = "com.mivorio.dev245803.app720197.Podcast30029.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev245803.app720197.Podcast30029.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev245803.app720197.Podcast30029.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev245803.app720197.Podcast30029.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev245803.app720197.Podcast30029.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev245803.app720197.Podcast30029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev245803.app720197.Podcast30029.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev245803.app720197.Podcast30029.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev245803.app720197.Podcast30029.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_STATUS = "com.mivorio.dev245803.app720197.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.mivorio.dev245803.app720197.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev245803.app720197.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev245803.app720197.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev245803.app720197.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev245803.app720197.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev245803.app720197.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev245803.app720197.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev245803.app720197.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PREFS_STATUS = "STATUS";

	/**
	 * Volatile because cancellation is written from onStartCommand on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the active playlist outlives each service instance and is shared through
     * getPlaylist and setPlaylist.
     */
    private static Playlist cachedPlaylist = null;
	private volatile boolean cancelled;

	public Podcast30029_PlaylistManager() {
		super("Podcast30029_PlaylistManager");
	}

	/**
	 * Please note that this static function doesn't actually start or stop the IntentService. To do that you need to
	 * call startService(Intent) or stopService(Intent).
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// A missing key gives UNKNOWN.
		if(prefs != null && prefs.contains(PREFS_STATUS)) {
			final String statusName = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			// A stored name that is not a PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException.
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}

	/**
	 * Please note that this static function doesn't actually start or stop the IntentService. To do that you need to
	 * call startService(Intent) or stopService(Intent).
	 */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
    	return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

	/**
	 * Please note that this static function doesn't actually start or stop the IntentService. To do that you need to
	 * call startService(Intent) or stopService(Intent).
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Please note that this static function doesn't actually start or stop the IntentService. To do that you need to
	 * call startService(Intent) or stopService(Intent).
	 */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
    	final PlaylistStatus status = getStatus(contextWrapper);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * @return the internal playlist field holding our currently active Playlist.
     */
	static Playlist getPlaylist() {
		return cachedPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Cancels any load (unless we are saving) or expansion that is still in progress.
	 */
	@Override
	public void onDestroy() {
		// A running save is left alone so that a save shares the loader field without being
		// interrupted.
		if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistFile.TaskState.CANCELLED;
		}
		if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Loads the specified playlist/index file, treating it as stale if it is older than the specified maximum age.
	 * @return the loaded and freshly parsed Playlist if successful or null otherwise.
	 */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
        Playlist result = null;

        this.loader = new Playlist.PlaylistFile();
        if(this.loader != null) {
	        try {
		        // Try to parse the playlist file
	            final long currentTime = System.currentTimeMillis();
		        this.loader.load(this, filename);
		        // After a cancelled or failed open, null is returned with CANCELLED_LOADING or
		        // ERROR_LOADING set.
		        if(this.loader.isCancelled() || this.loader.isFailed()) {
		        	this.setStatus(this.loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
		        } else {
		        	// Check to see if it isn't too old or... if (for some reason) it has a modified date in the
			        // future
		        	final long fileAge = currentTime - this.loader.lastModified;
		            // A maximum age of zero or less means no limit. A modified time in the future
		            // counts as stale. For example, with one day allowed, 3 hours old (10,800,000)
		            // is fresh and 25 hours old is stale.
		            if (maxAgeMilliseconds <= 0 || (fileAge >= 0 && fileAge <= maxAgeMilliseconds)) {
			            result = this.loader.toPlaylist(this);
	                    this.setStatus(PlaylistStatus.FRESH);
		            } else {
	                    // A stale file is not parsed, so the caller sees null and broadcasts
	                    // NOT_LOADED with STALE.
	                    this.setStatus(PlaylistStatus.STALE);
		            }
		        }
	        } catch (FileNotFoundException e) {
	            this.setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
		        e.printStackTrace();
	            this.setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
        return result;
    }

	/**
	 * @param newPlaylist the Playlist that becomes the currently active one.
     */
	static void setPlaylist(final Playlist newPlaylist) {
		cachedPlaylist = newPlaylist;
	}

	/**
	 * Saves the given Playlist using the given filename and broadcasts the appropriate response depending on
	 * whether or not the save was successful (including the filename that was used).
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
		// broadcast.
		final boolean canSavePlaylist = playlist != null && !(filename == null || "".equals(filename));
		if (canSavePlaylist) {
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistFile(playlist);
			if(this.loader != null) {
				try {
					this.loader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					Intent broadcastPlaylistSavedIntent = new Intent();
					broadcastPlaylistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastPlaylistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastPlaylistSavedIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastPlaylistSavedIntent);
					// Only success returns early, so the lines below run on invalid input and on
					// IOException.
					return; // SUCCESS!
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * The status is persisted with commit, which is synchronous, so the static getters see the new
	 * value as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;
		final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(PREFS_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers use this status to tell which stage failed or was cancelled.
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if(filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.sendBroadcast(broadcastIntent);
	}

    /**
     * A cancel request is handled here right away instead of waiting in the queue behind onHandleIntent(Intent).
     */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if(this.loader != null) {
				this.loader.state = Playlist.PlaylistFile.TaskState.CANCELLED;
			}
			if(this.expander != null) {
				this.expander.cancel();
			}
			this.stopSelf();
		}
		// A cancel intent is still forwarded, so IntentService queues it. onHandleIntent then does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MS);
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					// Load and parse the source playlist/index file
					final Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist was parsed.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if(loadedPlaylist != null) {
						if(loadedPlaylist != null) {
							final Intent broadcastPlaylistLoadedIntent = new Intent();
							broadcastPlaylistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastPlaylistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before broadcasting, so receivers calling
							// getPlaylist already see it.
							this.setPlaylist(loadedPlaylist);
							broadcastPlaylistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							this.sendBroadcast(broadcastPlaylistLoadedIntent);
						}
					} else {
						final Intent broadcastPlaylistNotLoadedIntent = new Intent();
						broadcastPlaylistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastPlaylistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						broadcastPlaylistNotLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
						broadcastPlaylistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						this.sendBroadcast(broadcastPlaylistNotLoadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = this.getPlaylist();
				if (currentPlaylist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				} else {
					// The id is captured up front so error broadcasts can name the playlist that
					// was being expanded.
					final String currentPlaylistId = currentPlaylist.id;
					Playlist processedPlaylist = null;
					// All four array ids must be supplied. A missing one gives 0, for which
					// getStringArray throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// Should we save the result immediately? (NB: Not if the filename is empty)
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check. savePlaylist then reports ERROR_SAVING.
					final boolean saveIndexAfterUpdate =
							!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// This handles a cancel that arrived before expansion started.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, currentPlaylist.id);
					} else if (currentPlaylist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							// Create the playlist expander
							this.expander =
									new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (this.expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copy over the various important attributes from the original playlist to the
								// playlist expander
								this.expander.description = currentPlaylist.description;
								this.expander.link = currentPlaylist.link;
								this.expander.author = currentPlaylist.author;
								this.expander.imageUrl = currentPlaylist.imageUrl;
								// Expand and parse/add new items to the playlist
								processedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation takes priority over any result the expander produced.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, currentPlaylistId);
					} else if (processedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						if (processedPlaylist != null) {
							final Intent broadcastPlaylistExpandedIntent = new Intent();
							broadcastPlaylistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastPlaylistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist is stored before broadcasting, for the same
							// reason as after a load.
							this.setPlaylist(processedPlaylist);
							broadcastPlaylistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, processedPlaylist.id);
							this.sendBroadcast(broadcastPlaylistExpandedIntent);
						}
						// Saving runs after the EXPANDED broadcast, so the persisted status then
						// moves on to SAVING and then SAVED or ERROR_SAVING.
						if (saveIndexAfterUpdate) {
							this.savePlaylist(processedPlaylist, filename);
						}
					} else if (this.status != PlaylistStatus.CANCELLED_EXPANDING) {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, currentPlaylistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again only when its inputs are valid.
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(this.getPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if(ACTION_CANCEL.equals(action)) {
				// Cancelling is already handled in onStartCommand
			}
		}
	}
}
