/*
 * Background service that loads, expands and saves playlists on the IntentService worker thread,
 * one intent at a time, and reports each outcome by broadcast. onHandleIntent dispatches on the
 * action to loadPlaylist, the expander or savePlaylist. Each step goes through setStatus, which
 * keeps the status both in a field and in private SharedPreferences, so the static getStatus
 * helpers can read it from any component. The static currentPlaylist holds the last loaded or
 * expanded playlist and is what EXPAND and SAVE read, so a LOAD or setCurrentPlaylist must come
 * first. CANCEL is handled early, in onStartCommand on the main thread.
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

public class Podcast30038_PlaylistManager extends IntentService {
	/**
	 * Last value passed to setStatus; volatile because onDestroy reads it on the main thread while
	 * the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by a CANCEL intent on the main thread and checked by LOAD and EXPAND after their long
	 * steps; nothing resets it, so it holds for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The load/save task and the expander are kept in fields so the main thread can cancel them
	 * from onStartCommand or onDestroy while the worker thread runs them.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so a playlist loaded by one run of the service is what later EXPAND and SAVE intents
	 * work on.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Reads the persisted status rather than the field, so callers need no service instance;
	 * UNKNOWN when nothing is stored. setStatus stores name(), which valueOf maps back to the
	 * constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev245803.app720197.Podcast30038.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public Podcast30038_PlaylistManager() {
		super("Podcast30038_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
		// a task already running in onHandleIntent instead of waiting behind it.
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.mivorio.dev245803.app720197.Podcast30038.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.TaskState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				// stopSelf leads to onDestroy, which again cancels an expander that is still
				// pending or running.
				stopSelf();
			}
		}
		
		// super still queues the CANCEL intent, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING the file task is left to finish; in any other state a pending
		// or running file task is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistFile.TaskState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.mivorio.dev245803.app720197.Podcast30038.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String fileName = intent.getStringExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86,400,000 ms, one day; a value of 0 or less turns
				// the age check in loadPlaylist off.
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.MAX_AGE_MILLISECS", (1000L * 60L * 60L * 24L));
				
				if (fileName != null && !"".equals(fileName)) {
					final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
				
					// Checked after loading because a CANCEL may arrive while load runs; any of
					// the three flags wins over a playlist that did load.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(fileName, null);
					}
					else {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction("com.mivorio.dev245803.app720197.Podcast30038.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is set before the broadcast so receivers calling
								// getCurrentPlaylist see the new playlist; status stays FRESH as
								// loadPlaylist set it.
								currentPlaylist = playlist;
								broadcast.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.FILENAME", fileName);
								sendBroadcast(broadcast);
							}
						}
						else {
							// STATUS tells receivers why nothing loaded: STALE, NOT_FOUND or
							// ERROR_LOADING from loadPlaylist.
							final Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev245803.app720197.Podcast30038.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(broadcast);
						}
					}
				}
				else {
					// A null or empty file name fails at once; broadcastError leaves FILENAME out
					// when it is null.
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(fileName, null);
				}
			}
			else if ("com.mivorio.dev245803.app720197.Podcast30038.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Without a playlist from an earlier LOAD or setCurrentPlaylist this fails with
				// ERROR_EXPANDING and an error broadcast carrying no id.
				final Playlist srcPlaylist = currentPlaylist;
				
				if (srcPlaylist != null) {
					final String playlistId = srcPlaylist.id;

					// Each of these four extras must name a string-array resource; 0 is the value
					// used when an extra is missing.
					final int filesResId = intent.getIntExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String fileName = intent.getStringExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.FILENAME");
					// A null FILENAME passes the empty-string test, so with SAVE_AFTER_EXPANDING
					// true savePlaylist is still called and ends in ERROR_SAVING.
					final boolean saveAfter = !"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					Playlist playlist = null;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					}
					else {
						final Resources res = getResources();
						
						if (res != null) {
							expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.title);
							
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								
								// The id and title (through the constructor) and the folder, base
								// URL, file name and mode are copied from the source playlist.
								expander.folder = srcPlaylist.folder;
								expander.baseUrl = srcPlaylist.baseUrl;
								expander.fileName = srcPlaylist.fileName;
								expander.mode = srcPlaylist.mode;
								
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				
					// Checked again after expand, so a CANCEL during expansion yields
					// CANCELLED_EXPANDING with the source playlist's id.
					if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
							
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev245803.app720197.Podcast30038.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so receivers and a
							// following save see the expanded playlist; the broadcast carries the
							// new playlist's id.
							currentPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcast);
						}
						
						if (saveAfter) {
							savePlaylist(playlist, fileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev245803.app720197.Podcast30038.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				final String fileName = intent.getStringExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.FILENAME");

				// Saves whatever currentPlaylist holds; a null playlist or a null or empty name
				// ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			}
			else if ("com.mivorio.dev245803.app720197.Podcast30038.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Returns a playlist only when the file loads and is fresh. With the default maximum age, a
	 * lastModified two hours back gives an age of 7,200,000, below 86,400,000, so the status is
	 * FRESH. Twenty-five hours gives 90,000,000, so the status is STALE and the method returns
	 * null. A negative age, from a timestamp after now, also counts as STALE. When the task was
	 * cancelled, it returns null and leaves the status as it was.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
		Playlist playlist = null;
		
		playlistFile = new Playlist.PlaylistFile();
		
		if (playlistFile != null) {
			try {
				// now is read before load, so the time spent loading is not added to the age.
				final long now = System.currentTimeMillis();

				playlistFile.load(this, fileName);
				
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					final long age = now - playlistFile.lastModified;
					
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (playlistFile.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * The PlaylistFile is kept in the field so CANCEL can reach it. Success sets SAVED and
	 * broadcasts PLAYLIST_SAVED. A null playlist, a null or empty name, or an IOException falls
	 * through to ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			
			playlistFile = new Playlist.PlaylistFile(playlist);
			
			if (playlistFile == null) {
				return;
			}
			
			try {
				playlistFile.save(this, fileName);
				
				setStatus(PlaylistStatus.SAVED);
				
				final Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev245803.app720197.Podcast30038.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(broadcast);
				
				// Returning here skips the error path below, which every other way out reaches.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(fileName, null);
	}

	/**
	 * commit writes synchronously, so the static getStatus helpers see the new value as soon as
	 * this returns; the preferences name must match the one getStatus opens.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app720197.Podcast30038.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The current status name is always included; FILENAME and PLAYLIST_ID are added only when
	 * non-null, so receivers must treat them as optional.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev245803.app720197.Podcast30038.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.STATUS", status.name());
		
		if (fileName != null)
			broadcast.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.FILENAME", fileName);
		
		if (playlistId != null)
			broadcast.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		sendBroadcast(broadcast);
	}
	
}
