/*
 * Loads, expands and saves a podcast playlist on the IntentService worker thread, and reports each
 * outcome by broadcast. onHandleIntent picks a branch from the intent action. LOAD reads a file
 * through Playlist.PlaylistFile and keeps it only if it is fresh. EXPAND builds a longer playlist
 * from string-array resources through Playlist.PlaylistExpander and can then save it. SAVE writes
 * the current playlist. The loaded or expanded playlist lives in a static field that outlasts the
 * service instance. Every status change is also written to private shared preferences, which the
 * static helpers read. CANCEL is handled in onStartCommand on the main thread, which sets flags
 * that the worker checks after each step.
 */
package com.mivorio.dev245803.app720197;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast30034_PlaylistManager extends IntentService {
	/**
	 * Name of the private preferences file; setStatus stores the status under the key "STATUS",
	 * and readStatus reads it back from there.
	 */
	private static final String STATUS_PREFS = "com.mivorio.dev245803.app720197.Podcast30034.PlaylistManager";

	public static final String BROADCAST_ERROR = "com.mivorio.dev245803.app720197.Podcast30034.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev245803.app720197.Podcast30034.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev245803.app720197.Podcast30034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev245803.app720197.Podcast30034.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev245803.app720197.Podcast30034.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String ACTION_LOAD = "com.mivorio.dev245803.app720197.Podcast30034.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev245803.app720197.Podcast30034.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev245803.app720197.Podcast30034.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev245803.app720197.Podcast30034.PlaylistManager.action.CANCEL";

	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev245803.app720197.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev245803.app720197.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev245803.app720197.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev245803.app720197.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev245803.app720197.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev245803.app720197.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev245803.app720197.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev245803.app720197.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECONDS = "com.mivorio.dev245803.app720197.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Static, so a later EXPAND or SAVE intent, even in a new service instance, acts on the
	 * playlist that LOAD or EXPAND left here.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loading and saving share this field, so it refers to whichever PlaylistFile was created
	 * last; onDestroy relies on that together with the status.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; any stored value comes from status.name()
	 * in setStatus, so valueOf gets a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	public Podcast30034_PlaylistManager() {
		// Used to name the worker thread, important only for debugger.
		super("Podcast30034_PlaylistManager");
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If no extra is given, the maximum age is 86400000 ms, which is 24 hours.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist result = null;
					result = loadPlaylist(filename, maxAge);
					// The result is used only if neither the service flag nor the loader or
					// expander reports a cancel. Otherwise loadPlaylist left LOADING, and the else
					// branch turns that into CANCELLED_LOADING.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (result != null) {
							if (result != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = result;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						}
						else {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// At this point status holds what loadPlaylist set, such as STALE,
							// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
							// loaded.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}	
					}			
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					// Reached when the filename extra is missing or empty; nothing is read.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				Playlist original = currentPlaylist;
				if (original != null) {
					String id = original.id;
					// Each id defaults to 0. Resources.getStringArray throws NotFoundException for
					// an id it cannot find, so callers must pass all four array ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Take a null filename with the flag set: this yields true, and savePlaylist
					// then rejects the null name and broadcasts ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before expansion began skips the resource reads
					// entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
					}
					else if (original != null) {
						Resources res = this.getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(original.id, original.title);
							if (playlistExpander != null) {
								String[] filenames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The expander constructor takes only id and title, so the
								// remaining metadata is copied from the original playlist here.
								Playlist.PlaylistExpander expander = playlistExpander;
								expander.description = original.description;
								expander.imageUrl = original.imageUrl;
								expander.author = original.author;
								expander.link = original.link;
								expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// This is checked before the result, so a cancel during expansion wins even if
					// a playlist was built.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast is sent, so
							// receivers that call getCurrentPlaylist see the expanded one.
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcast);
						}
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else if (!cancelled) {
						// Reached only if expansion produced nothing and the service flag is
						// clear; when the flag is set, no status or broadcast is issued here.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Holds the filename extra. A missing current playlist or an empty name ends in
				// ERROR_SAVING inside savePlaylist.
				String id = intent.getStringExtra(EXTRA_FILENAME);
				Playlist current = currentPlaylist;
				savePlaylist(current, id);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// This is handled from onStartCommand 
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread while onHandleIntent may still be busy on the
				// worker, so it only sets flags that the worker polls. The CANCEL intent is still
				// passed to super, which queues it, and onHandleIntent then ignores it.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistFile.TaskState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels whatever loader or expander is still
				// pending or running.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Don't interrupt a save
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistFile.TaskState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Returns null unless the file loads without error and is fresh. Sets FRESH, STALE, NOT_FOUND
	 * or ERROR_LOADING, or leaves LOADING on a cancel.
	 */
	private Playlist loadPlaylist(String filename, long cacheExpiryMilliseconds) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				// The time is taken before the load, so the age is measured against the moment
				// loading started.
				long now = System.currentTimeMillis();
				playlistLoader.load(Podcast30034_PlaylistManager.this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					// For example, with a max age of 86400000 and a file changed two hours before,
					// loadAge is 7200000, so the result is FRESH. A modification time in the
					// future gives a negative age, which is STALE.
					long loadAge = now - playlistLoader.lastModified;
					// A max age of zero or less turns off the freshness check, so any successful
					// load is returned.
					if (cacheExpiryMilliseconds <= 0 || (loadAge >= 0 && loadAge <= cacheExpiryMilliseconds)) {
						result = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if (playlistLoader.isFailed()) {
					// A load that was cancelled but did not fail sets no status here, so LOADING
					// stays in place for the caller to turn into CANCELLED_LOADING.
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
		return result;
	}

	/**
	 * Wraps the playlist in a new PlaylistFile and writes it. Bad arguments and IOException both
	 * fall through to ERROR_SAVING and an error broadcast; success broadcasts SAVED and returns
	 * early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader == null)
				return;
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		// The field is set before the preferences. commit writes synchronously, so readStatus from
		// another component sees the new value once this returns.
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status name, so receivers can tell a cancel such as
		// CANCELLED_EXPANDING from an error; filename and id are added only when known.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcast);
	}
}
