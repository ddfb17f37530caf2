/*
 * Runs playlist loading, expansion and saving as queued background work in an IntentService, and
 * reports each outcome by broadcast. A LOAD reads a playlist file, checks its age and, when fresh,
 * publishes it as the static current playlist. An EXPAND builds a fuller playlist from that
 * current one plus four string-array resources, and can then save it. A SAVE writes the current
 * playlist to a file. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, which the static query methods read, while CANCEL is caught on the main
 * thread and flags the worker's loader or expander.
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

public class Podcast30031_PlaylistManager extends IntentService {
	/**
	 * Actions handled by onHandleIntent, except CANCEL, which onStartCommand acts on before the
	 * intent is queued.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev245803.app720197.Podcast30031.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev245803.app720197.Podcast30031.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev245803.app720197.Podcast30031.PlaylistManager.action.CANCEL";
	public static final String ACTION_SAVE = "com.mivorio.dev245803.app720197.Podcast30031.PlaylistManager.action.SAVE";
	
	/**
	 * The four resource ids name string arrays used only by EXPAND; FILENAME is used by all three
	 * work actions and echoed back in broadcasts.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev245803.app720197.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev245803.app720197.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev245803.app720197.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev245803.app720197.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev245803.app720197.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev245803.app720197.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev245803.app720197.PlaylistManager.extra.STATUS";
	/**
	 * Read only by EXPAND, and ignored when FILENAME is empty.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev245803.app720197.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev245803.app720197.PlaylistManager.extra.PLAYLIST_ID";
    	
	/**
	 * Every broadcast carries CATEGORY_DEFAULT; ERROR and NOT_LOADED also carry the status name in
	 * EXTRA_STATUS.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev245803.app720197.Podcast30031.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev245803.app720197.Podcast30031.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev245803.app720197.Podcast30031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev245803.app720197.Podcast30031.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev245803.app720197.Podcast30031.PlaylistManager.broadcast.ERROR";

	private static final String PREFERENCE_FILE = "com.mivorio.dev245803.app720197.Podcast30031.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Written on the worker thread but read or cancelled from the main thread in onStartCommand
	 * and onDestroy, hence volatile. playlistLoader is also reused for saving, so it refers to
	 * whichever load or save ran last.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * Mirrors the persisted status; broadcastError and the not-loaded broadcast read it after it
	 * has been set.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives each service instance and is shared with every caller in the process;
	 * LOAD and EXPAND replace it on success, while EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
		
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted value rather than the field, so it works without a running service.
	 * Returns UNKNOWN when nothing is stored; a stored name that is not a PlaylistStatus constant
	 * makes Enum.valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
		
		if (prefs != null)
			if (prefs.contains(PREF_STATUS))
				result = Enum.valueOf(PlaylistStatus.class, prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public Podcast30031_PlaylistManager() {
		super("Podcast30031_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches the loader or
		// expander while the worker thread is still busy with an earlier intent.
		final String action = intent != null ? intent.getAction() : null;
		
		if (intent != null)
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistFile.TaskState.CANCELLED;
				
				if (playlistExpander != null)
					playlistExpander.cancel();
				
				// Stopping the service leads to onDestroy, which also cancels a running or pending
				// expander.
				stopSelf();
			}
		
		// The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is allowed to finish
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null)
				if (playlistLoader.isRunning() || playlistLoader.isPending())
					playlistLoader.state = Playlist.PlaylistFile.TaskState.CANCELLED;
		}
		
		// Unlike the loader, the expander is cancelled whatever the status.
		if (playlistExpander != null)
			if (playlistExpander.isRunning() || playlistExpander.isPending())
				playlistExpander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				Playlist aPlaylist = null;
				
				String filename = intent.getStringExtra(Podcast30031_PlaylistManager.EXTRA_FILENAME);				
				// 86400000 ms is one day, used when the extra is absent; zero or less turns the
				// age check off.
				final long maxAgeMilliSecs = intent.getLongExtra(Podcast30031_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// An empty or null filename is reported as ERROR_LOADING without touching the file
				// system; a null one is then left out of the error broadcast.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					aPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
					
					// Checked after loading because CANCEL sets these flags from the main thread
					// while loadPlaylist runs; a cancelled loader returns null with the status
					// still LOADING until it is replaced here.
					if (cancelled || 
							(playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (aPlaylist != null) {
                        if (aPlaylist != null) {
                            final Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(Podcast30031_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current before the broadcast goes out, so
                            // receivers can fetch it through getCurrentPlaylist.
                            setCurrentPlaylist(aPlaylist);
                            intentBroadcast.putExtra(Podcast30031_PlaylistManager.EXTRA_FILENAME, filename);
                            sendBroadcast(intentBroadcast);
                        }
					} else {                      
                        // The status explains the failure: STALE, NOT_FOUND or ERROR_LOADING.
                        final Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction(Podcast30031_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        intentBroadcast.putExtra(Podcast30031_PlaylistManager.EXTRA_STATUS, status.name());
                        intentBroadcast.putExtra(Podcast30031_PlaylistManager.EXTRA_FILENAME, filename);
                        sendBroadcast(intentBroadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {	
				setStatus(PlaylistStatus.EXPANDING);
				
				// EXPAND depends on an earlier LOAD or EXPAND having set the current playlist;
				// with none it fails at once with ERROR_EXPANDING.
				final Playlist aPlaylist = Podcast30031_PlaylistManager.getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				String playlistID = null;
				
				if (aPlaylist != null) {
					playlistID = aPlaylist.id;
					
					// Missing ids default to 0, which is never a valid resource id, so
					// getStringArray would throw Resources.NotFoundException; callers must supply
					// all four.
					final int filesResId = intent.getIntExtra(Podcast30031_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(Podcast30031_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(Podcast30031_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(Podcast30031_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Podcast30031_PlaylistManager.EXTRA_FILENAME);
					// An empty filename forces saving off; a null one still reads the flag, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpand = !"".equals(filename) ? intent.getBooleanExtra(Podcast30031_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false) : false;
					
					// The flag may already be set by a CANCEL that arrived before this intent was
					// handled.
					if (cancelled) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, aPlaylist.id);
					} else {
						if (aPlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								playlistExpander = new Playlist.PlaylistExpander(aPlaylist.id, aPlaylist.title);
		
								if (playlistExpander != null) {
									final String[] fileNames = resources.getStringArray(filesResId);
									final String[] trackTitles = resources.getStringArray(titlesResId);
									final String[] trackDescs = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									
									// Id and title go through the constructor; the other header
									// fields are copied so the expanded playlist keeps the
									// source's metadata.
									playlistExpander.category = aPlaylist.category;
									playlistExpander.author = aPlaylist.author;
									playlistExpander.description = aPlaylist.description;
									playlistExpander.imageUrl = aPlaylist.imageUrl;
									
									expandedPlaylist = playlistExpander.expand(fileNames, trackTitles, trackDescs, trackTypes).build();
								}
							}
						}
					}
					
					// Checked after expand() because onStartCommand can cancel the expander while
					// it runs.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							if (expandedPlaylist != null) {
								final Intent intentBroadcast = new Intent();
								intentBroadcast.setAction(Podcast30031_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
								intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the current one before the
								// broadcast, and any save follows it, so receivers learn of the
								// expansion even if the save then fails.
								setCurrentPlaylist(expandedPlaylist);
								intentBroadcast.putExtra(Podcast30031_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								sendBroadcast(intentBroadcast);
							}
							
							if (saveAfterExpand)
								savePlaylist(expandedPlaylist, filename);
						} else if (!cancelled) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current, so this follows a LOAD or EXPAND; with none,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(Podcast30031_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(Podcast30031_PlaylistManager.EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns the playlist only when the file loads without being cancelled or failing and is
	 * fresh enough; every other outcome returns null and leaves the reason in the status: STALE,
	 * NOT_FOUND, ERROR_LOADING, or LOADING when cancelled.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist aPlaylist = null;
		
		// Held in the field rather than a local so onStartCommand and onDestroy can cancel it.
		playlistLoader = new Playlist.PlaylistFile();
		
		if (playlistLoader != null) {
			try {
				// Taken before loading, so the age is measured from when the load began.
				final long currentMillisecs = System.currentTimeMillis();
				
				this.playlistLoader.load(this, fileName);
				
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					final long fileAgeMillisecs = currentMillisecs - playlistLoader.lastModified;
					
					// && binds tighter than ||, so a max age of 0 or less accepts any file;
					// otherwise the age must lie between 0 and the max. With the default
					// 86,400,000 and a file modified 3,600,000 ms earlier the file is FRESH; at
					// 90,000,000 ms, or a future modification time giving a negative age, it is
					// STALE.
					if (maxAgeMillisecs <= 0 || fileAgeMillisecs >= 0 && fileAgeMillisecs <= maxAgeMillisecs) {
						aPlaylist = this.playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else
						setStatus(PlaylistStatus.STALE);
				} else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return aPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String fileName) {
		// Nothing is written when there is no playlist or no filename.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			// Set again because EXPAND reaches here with the status at EXPANDED.
			setStatus(PlaylistStatus.SAVING);
			
			// Replacing the loader field lets CANCEL target this save, while onDestroy leaves it
			// alone as long as the status is SAVING.
			playlistLoader = new Playlist.PlaylistFile(playlist);
			
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					
					final Intent intentBroadcast = new Intent();
					intentBroadcast.setAction(Podcast30031_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					intentBroadcast.putExtra(Podcast30031_PlaylistManager.EXTRA_FILENAME, fileName);
					sendBroadcast(intentBroadcast);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	// The status is persisted so other components can query it
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first for broadcastError; commit() writes synchronously, so a getStatus
		// call made after this returns sees the new value.
		status = newStatus;
		
		final SharedPreferences pref = getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
		
		if (pref != null) {
			final SharedPreferences.Editor editor = pref.edit();
			
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the status at send time, so callers set it first; a null filename or id is left out of
	 * the intent.
	 */
	private void broadcastError(String fileName, String playlistID) {
		final Intent intentBroadcast = new Intent();
		intentBroadcast.setAction(Podcast30031_PlaylistManager.BROADCAST_ERROR);
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentBroadcast.putExtra(Podcast30031_PlaylistManager.EXTRA_STATUS, status.name());
		
		if (fileName != null)
			intentBroadcast.putExtra(Podcast30031_PlaylistManager.EXTRA_FILENAME, fileName);
		
		if (playlistID != null)
			intentBroadcast.putExtra(Podcast30031_PlaylistManager.EXTRA_PLAYLIST_ID, playlistID);
		
		sendBroadcast(intentBroadcast);
	}
	
	/**
	 * These helpers reflect only the last recorded step, so a finished one no longer counts: after
	 * EXPANDED, isExpanding returns false.
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;
		final PlaylistStatus theStatus = getStatus(context);
		
		result = (theStatus == PlaylistStatus.EXPANDING);
		
		return result;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean result = false;
		final PlaylistStatus theStatus = getStatus(context);
		
		result = (theStatus == PlaylistStatus.LOADING || theStatus == PlaylistStatus.EXPANDING);
		
		return result;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean result = false;
		final PlaylistStatus theStatus = getStatus(context);
		
		result = (theStatus == PlaylistStatus.SAVING || theStatus == PlaylistStatus.EXPANDING);
		
		return result;
	}
}
