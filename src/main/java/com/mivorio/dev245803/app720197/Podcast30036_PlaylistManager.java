/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * The resulting playlist is kept in a static field that other code reads and replaces through the
 * static accessors. Each step records its progress as a PlaylistStatus, both in a field and in
 * private SharedPreferences, so readStatus and the is… helpers can report it without a service
 * instance. Outcomes go out as broadcasts carrying a filename or playlist id. A CANCEL intent is
 * acted on at once in onStartCommand on the main thread, setting flags that the worker checks
 * after each long-running step.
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

public class Podcast30036_PlaylistManager extends IntentService {
	/**
	 * Shared by the service and its callers; it is replaced after a successful load or expand, and
	 * EXPAND and SAVE read it as their source.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * In-memory copy of the last status passed to saveStatus; broadcasts read this field, so
	 * saveStatus must run before broadcastError.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by onStartCommand on the main thread and read on the worker thread, hence volatile;
	 * nothing in this class resets it to false.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Holds the file task of the current load or save so cancellation code can reach it;
	 * savePlaylist replaces it with a save task.
	 */
	private volatile Playlist.PlaylistFile playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;

	public Podcast30036_PlaylistManager() {
		super("Podcast30036_PlaylistManager");
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return (Podcast30036_PlaylistManager.readStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = Podcast30036_PlaylistManager.readStatus(ctx);
		
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = Podcast30036_PlaylistManager.readStatus(ctx);
		
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the persisted status, so it reflects the last saveStatus call even when no service
	 * instance exists; a missing key or missing prefs gives UNKNOWN. The stored string is an enum
	 * name written by saveStatus, which valueOf maps back.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev245803.app720197.Podcast30036.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}


	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Loader cancellation is skipped while the status is SAVING, so a save task started by
		// savePlaylist keeps running; the expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistFile.TaskState.CANCELLED;
				}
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
	public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gets an empty action, so the equals check below fails.
        final String action = ((intent != null) ? intent.getAction() : "");
		
        // This runs on the main thread before the intent is queued, so it takes effect while the
        // worker is still busy with a long load or expand.
        if ("com.mivorio.dev245803.app720197.Podcast30036.PlaylistManager.action.CANCEL".equals(action)) {
			cancelled = true;
        	
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistFile.TaskState.CANCELLED;
			}

			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			
			stopSelf();
        }

		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.mivorio.dev245803.app720197.Podcast30036.PlaylistManager.action.LOAD".equals(action)) {
				saveStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.FILENAME");
				// The default maximum age is one day (86,400,000 ms); zero or a negative value
				// turns off the staleness check in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if ((filename != null) && !"".equals(filename)) {
					// Load the playlist
					final Playlist pl = loadPlaylist(filename, maxAgeMillis);
					
					// If we are no longer loading the playlist, i.e. if the loading of the playlist has been cancelled, we finish here.
					// After the preceding long running call the onDestroy method of this service might have cancelled the loading
					// or the service may have been given a cancel request.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						// Cancellation takes priority over the result: even a successfully loaded
						// playlist is dropped and not published.
						saveStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (pl == null) {
						// We couldn't load the playlist so nothing more to do.
						// The status will help tell the UI what happened
						
						// Send a PLAYLIST_NOT_LOADED message so that the UI can be updated accordingly.
						final Intent bcast = new Intent();
						bcast.setAction("com.mivorio.dev245803.app720197.Podcast30036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						bcast.addCategory("android.intent.category.DEFAULT");
						// This is whatever loadPlaylist recorded, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						bcast.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.STATUS", status.name());
						bcast.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(bcast);
					} else {				
						// Send a PLAYLIST_LOADED message so that the UI can be updated.
						if (pl != null) {
							final Intent bcast = new Intent();
							bcast.setAction("com.mivorio.dev245803.app720197.Podcast30036.PlaylistManager.broadcast.PLAYLIST_LOADED");
							bcast.addCategory("android.intent.category.DEFAULT");
							// The playlist is stored before the broadcast is sent, so receivers
							// can read it with getCurrentPlaylist.
							currentPlaylist = pl;
							bcast.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(bcast);
						}
					}
				} else {
					saveStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev245803.app720197.Podcast30036.PlaylistManager.action.EXPAND".equals(action)) {
				saveStatus(PlaylistStatus.EXPANDING);

				Playlist pl = null;
				
				// Expansion works from whatever a load or setCurrentPlaylist left in the static
				// field; with none, the else branch reports ERROR_EXPANDING with neither filename
				// nor id.
				final Playlist workingCopy = getCurrentPlaylist();
				
				if (workingCopy != null) {
					final String playlistId = workingCopy.id;
					
					// Each extra names a string-array resource; res.getStringArray resolves them
					// below, and the four arrays go to the expander together.
					final int filesArrayId = intent.getIntExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesArrayId = intent.getIntExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsArrayId = intent.getIntExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesArrayId = intent.getIntExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.FILENAME");
					// Saving needs the flag set and a non-empty filename; a null filename passes
					// this check, and savePlaylist then records ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					if (cancelled) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
					} else {
						if (workingCopy != null) {
							final Resources res = getResources();

							if (res != null) {
								// The expander is stored in the field before expanding so that
								// onDestroy or a CANCEL request can cancel it mid-run.
								playlistExpander = new Playlist.PlaylistExpander(workingCopy.id, workingCopy.title);
								
								if (playlistExpander != null) {
									final String[] files = res.getStringArray(filesArrayId);
									final String[] titles = res.getStringArray(titlesArrayId);
									final String[] descriptions = res.getStringArray(descriptionsArrayId);
									final String[] trackTypes = res.getStringArray(trackTypesArrayId);
									
									playlistExpander.author = workingCopy.author;
									playlistExpander.imageUrl = workingCopy.imageUrl;
									playlistExpander.description = workingCopy.description;
									playlistExpander.link = workingCopy.link;
									
									pl = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// The expander can report itself cancelled even when this instance's flag was
					// never set, for example after onDestroy cancelled it.
					if (cancelled || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (pl == null) {
						// We couldn't expand the playlist so nothing more to do.
						// The status will help tell the UI what happened
						saveStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, playlistId);
					} else {
						saveStatus(PlaylistStatus.EXPANDED);
			
						// Send a PLAYLIST_EXPANDED message so that the UI can be updated.
						if (pl != null) {
							final Intent bcast = new Intent();
							bcast.setAction("com.mivorio.dev245803.app720197.Podcast30036.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							bcast.addCategory("android.intent.category.DEFAULT");
							// Replaces the static playlist with the expanded one, so a later SAVE
							// writes this version.
							setCurrentPlaylist(pl);
							bcast.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.PLAYLIST_ID", pl.id);
							sendBroadcast(bcast);
						}

						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast, so listeners get EXPANDED first
							// and then SAVED or ERROR.
							savePlaylist(pl, filename);
						}
					}
				} else {
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev245803.app720197.Podcast30036.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again only when its inputs are valid; otherwise this
				// status stands until ERROR_SAVING follows.
				saveStatus(PlaylistStatus.SAVING);

				final Playlist toSave = getCurrentPlaylist();
				final String filename = intent.getStringExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.FILENAME");
				
				savePlaylist(toSave, filename);
			} else if ("com.mivorio.dev245803.app720197.Podcast30036.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand, so do nothing
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxStaleMillis) {
		Playlist pl = null;
		
		playlistLoader = new Playlist.PlaylistFile();

		if (playlistLoader != null) {
			try {
				// Taken before load, so the time spent loading does not count towards the file's
				// age.
				final long now = System.currentTimeMillis();

				playlistLoader.load(this, filename);
				
				// A cancelled load records no status here and leaves LOADING until onHandleIntent
				// writes CANCELLED_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					final long age = now - playlistLoader.lastModified;

					// Example: with the one-day default and a file modified two hours ago, age is
					// 7,200,000 ms, within 86,400,000, so the playlist is built and FRESH is
					// recorded. A negative age, meaning a modification time after now, counts as
					// STALE, and a stale file is not turned into a playlist.
					if ((maxStaleMillis <= 0) || ((age >= 0) && (age <= maxStaleMillis))) {
						pl = playlistLoader.toPlaylist(this);
						
						saveStatus(PlaylistStatus.FRESH);
					} else {
						saveStatus(PlaylistStatus.STALE);
					}
				} else if (!playlistLoader.isCancelled()) {
					saveStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				saveStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return pl;
	}

	private void savePlaylist(Playlist pl, String filename) {
		boolean saved = false;

		// A null playlist, or a null or empty filename, skips saving and falls through to
		// ERROR_SAVING below.
		if ((pl != null) && (filename != null) && !"".equals(filename)) {
			saveStatus(PlaylistStatus.SAVING);
			
			// Storing the save task in the field lets onDestroy see it, and onDestroy leaves it
			// running while the status is SAVING.
			playlistLoader = new Playlist.PlaylistFile(pl);

			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					saved = true;
					saveStatus(PlaylistStatus.SAVED);
					
					// Send a PLAYLIST_SAVED message so that the UI can be updated.
					final Intent bcast = new Intent();
					bcast.setAction("com.mivorio.dev245803.app720197.Podcast30036.PlaylistManager.broadcast.PLAYLIST_SAVED");
					bcast.addCategory("android.intent.category.DEFAULT");
					bcast.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(bcast);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Reached on invalid input or on an IOException from save; the status is saved first so
		// the error broadcast carries ERROR_SAVING.
		if (!saved) {
			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastError(String filename, String albumId) {
		final Intent bcast = new Intent();
		bcast.setAction("com.mivorio.dev245803.app720197.Podcast30036.PlaylistManager.broadcast.ERROR");
		bcast.addCategory("android.intent.category.DEFAULT");
		// The status extra is the current in-memory status, which is why callers save their status
		// first.
		bcast.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			bcast.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.FILENAME", filename);
		}
		if (albumId != null) {
			// Callers pass a playlist id here, and it is sent under the PLAYLIST_ID extra.
			bcast.putExtra("com.mivorio.dev245803.app720197.PlaylistManager.extra.PLAYLIST_ID", albumId);
		}
		
		sendBroadcast(bcast);
	}

	private void saveStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app720197.Podcast30036.PlaylistManager", Context.MODE_PRIVATE);
			
		if (prefs != null) {
			final SharedPreferences.Editor ed = prefs.edit();
			
			if (ed != null) {
				ed.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				ed.commit();
			}
		}
	}
}
