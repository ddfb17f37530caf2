/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picked by the intent's action string, and reports each outcome as a broadcast. A loaded or
 * expanded playlist is kept in a static field that callers read through getPlaylist, and SAVE
 * writes whatever that field holds, so a load, expand or setPlaylist must come first. Each step
 * records a PlaylistStatus in a volatile field and in private shared preferences, which the static
 * helpers read. Cancel requests are handled in onStartCommand, which flags the current loader and
 * expander before the intent is queued.
 */
package com.mivorio.dev245803.app720197;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast30030_PlaylistManager extends IntentService {

	/**
	 * Mirrors the value last written to preferences by setStatus, and is read by broadcastError,
	 * the not-loaded broadcast and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on every load and on every save, and volatile so that onStartCommand and onDestroy
	 * see the task the worker is currently using.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request, and nothing in this class clears it, so it stays true for the
	 * rest of this service instance.
	 */
	private volatile boolean cancelled;
	private static final String PREF_NAME = "com.mivorio.dev245803.app720197.Podcast30030.PlaylistManager"; //$NON-NLS-1$
	private static final String PREF_STATUS = "STATUS"; //$NON-NLS-1$
	protected static final String ACTION_LOAD = "com.mivorio.dev245803.app720197.Podcast30030.PlaylistManager.action.LOAD"; //$NON-NLS-1$
	protected static final String ACTION_EXPAND = "com.mivorio.dev245803.app720197.Podcast30030.PlaylistManager.action.EXPAND"; //$NON-NLS-1$
	protected static final String ACTION_SAVE = "com.mivorio.dev245803.app720197.Podcast30030.PlaylistManager.action.SAVE"; //$NON-NLS-1$
	protected static final String ACTION_CANCEL = "com.mivorio.dev245803.app720197.Podcast30030.PlaylistManager.action.CANCEL"; 
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev245803.app720197.Podcast30030.PlaylistManager.broadcast.PLAYLIST_LOADED"; 
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev245803.app720197.Podcast30030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; 
	
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev245803.app720197.Podcast30030.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; 
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev245803.app720197.Podcast30030.PlaylistManager.broadcast.PLAYLIST_SAVED"; 
	static final String BROADCAST_ERROR = "com.mivorio.dev245803.app720197.Podcast30030.PlaylistManager.broadcast.ERROR"; 
    protected static final String EXTRA_STATUS = "com.mivorio.dev245803.app720197.PlaylistManager.extra.STATUS"; 
    protected static final String EXTRA_FILENAME = "com.mivorio.dev245803.app720197.PlaylistManager.extra.FILENAME"; 
    protected static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev245803.app720197.PlaylistManager.extra.MAX_AGE_MILLISECS"; 
    protected static final String EXTRA_FILES_RES_ID = "com.mivorio.dev245803.app720197.PlaylistManager.extra.FILES_RES_ID"; 
    protected static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev245803.app720197.PlaylistManager.extra.TITLES_RES_ID"; 
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev245803.app720197.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; 
    protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev245803.app720197.PlaylistManager.extra.TRACK_TYPES_RES_ID"; 
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev245803.app720197.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; 
    protected static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev245803.app720197.PlaylistManager.extra.PLAYLIST_ID"; 
	/**
	 * Static, so it is shared by every instance of the service and by callers of getPlaylist and
	 * setPlaylist, and it outlives a single request.
	 */
	private static Playlist currentPlaylist;
	
	public Podcast30030_PlaylistManager() {
		super("Podcast30030_PlaylistManager"); //$NON-NLS-1$
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the file loads without cancel or failure and is fresh enough,
	 * and returns null otherwise with the reason left in the status.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillis ) {
		Playlist result = null;

		loader = new Playlist.PlaylistFile();
		if( loader != null ) {
			try {
				// The clock is read before loading, so the age is measured from the start of the
				// request.
				long timeNow = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load sets CANCELLED_LOADING and a timed out load sets ERROR_LOADING,
				// and the method returns null.
				if( ( loader.isCancelled() ) || ( loader.isFailed() ) ) {
					//cancelled or timed out
					setStatus( loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING );
				}
				else {
					// With maxAgeMillis 86400000 and a file modified two hours earlier, the age is
					// 7200000 and the playlist is FRESH. A file dated in the future gives a
					// negative age and counts as STALE, unless maxAgeMillis is zero or less, which
					// turns off the age check.
					long ageInMilliSeconds = timeNow - loader.lastModified;
					if( maxAgeMillis <= 0 || ((ageInMilliSeconds >= 0) && (ageInMilliSeconds <= maxAgeMillis)) ) {
						result = loader.toPlaylist(this);
						setStatus( PlaylistStatus.FRESH );
					}
					else {
						// A stale file is not converted, so the caller gets null and broadcasts
						// PLAYLIST_NOT_LOADED.
						setStatus( PlaylistStatus.STALE );
					}
				}
			} catch (FileNotFoundException e) {
				setStatus( PlaylistStatus.NOT_FOUND );
			} catch (IOException e) {
				//error loading playlist
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return result;
	}
	
	/**
	 * Returns UNKNOWN until setStatus has stored a value. valueOf throws IllegalArgumentException
	 * if the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus( ContextWrapper context ) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences( PREF_NAME, MODE_PRIVATE );
		if( ( prefs != null ) && ( prefs.contains( PREF_STATUS ) ) ) {
			result = PlaylistStatus.valueOf( prefs.getString( PREF_STATUS, PlaylistStatus.UNKNOWN.name() ) );
		}
		
		return result;
	}

	static void setPlaylist( Playlist playlist ) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, skips the write and reports ERROR_SAVING
	 * through an error broadcast.
	 */
	private void savePlaylist( Playlist playlist, String filename ) {
		if( ( playlist != null ) && ( filename != null ) && !"".equals( filename ) ) { //$NON-NLS-1$
			setStatus( PlaylistStatus.SAVING );
			// The save reuses the loader field, which is why onDestroy leaves the loader alone
			// while the status is SAVING.
			loader = new Playlist.PlaylistFile( playlist );
			if( loader != null ) {
				try {
					loader.save(this, filename);
					setStatus( PlaylistStatus.SAVED );

					//send notification
					Intent intent = new Intent();
					intent.setAction( BROADCAST_PLAYLIST_SAVED );
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra( EXTRA_FILENAME, filename );
					sendBroadcast(intent);
					// Returning here skips the error status and error broadcast below, which are
					// reached by every other path.
					return;
				} catch( IOException e ) {
					e.printStackTrace();
				}
			}
		}
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}

	private void setStatus( PlaylistStatus status ) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences( PREF_NAME, MODE_PRIVATE );
		if( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null ) {
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so a getStatus call from another component sees the
				// new value as soon as this returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Includes the current status name, so receivers can tell which kind of failure happened, and
	 * adds the filename or playlist id only when they are non-null.
	 */
	private void broadcastError( String filename, String playlistID ) {
		Intent intent = new Intent();
		intent.setAction( BROADCAST_ERROR );
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra( EXTRA_STATUS, status.name() );
		if( filename != null ) {
			intent.putExtra( EXTRA_FILENAME, filename );
		}
		if( playlistID != null ) {
			intent.putExtra( EXTRA_PLAYLIST_ID, playlistID );
		}
		sendBroadcast(intent);
	}

	static boolean isExpanding( ContextWrapper context ) {
		return getStatus( context ) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding( ContextWrapper context ) {
		PlaylistStatus status = getStatus( context );
		return ( status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING );
	}
	
	static boolean isSavingOrExpanding( ContextWrapper context ) {
		PlaylistStatus status = getStatus( context );
		return ( status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING );
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if( intent != null ) {
			final String action = intent.getAction();
			if( ACTION_LOAD.equals( action ) ) {
				setStatus( PlaylistStatus.LOADING );
				String filename = intent.getStringExtra( EXTRA_FILENAME );
				// If the extra is missing, files older than one day count as stale.
				long maxAgeMillis = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS,  86400000L ); // one day

				if( (filename == null) || "".equals( filename ) ) { //$NON-NLS-1$
					//invalid filename
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
				else {
					Playlist playlist = loadPlaylist( filename, maxAgeMillis );
					// Cancellation is caught from the flag or from either task. The expander may
					// still be the one left over from an earlier expand.
					if( !cancelled && ( ( loader == null ) || !loader.isCancelled() ) && ( ( expander == null ) || !expander.isCancelled() ) ) {

						//send notification
						if( playlist != null ) {
							if( playlist != null ) {
								Intent broadcast = new Intent();
								broadcast.setAction( BROADCAST_PLAYLIST_LOADED );
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is updated before the broadcast, so
								// receivers that call getPlaylist get the new one.
								currentPlaylist = playlist;
								broadcast.putExtra( EXTRA_FILENAME, filename );
								sendBroadcast(broadcast);
							}
						}
						else {
							Intent broadcast = new Intent();
							broadcast.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Here the status is STALE, NOT_FOUND, or ERROR_LOADING, including
							// after a timeout.
							broadcast.putExtra( EXTRA_STATUS, status.name() );
							broadcast.putExtra( EXTRA_FILENAME, filename );
							sendBroadcast(broadcast);
						}
					}
					else {
						//cancelled
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
				}
			}

			else if( ACTION_EXPAND.equals( action ) ) {
				setStatus( PlaylistStatus.EXPANDING );

				// Expanding works on the playlist currently held, read once into a local so that
				// later changes to the field do not affect this run.
				final Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if( playlist != null ) {
					final String playlistID = playlist.id;

					// A missing extra leaves the ID at 0, which getStringArray rejects with
					// Resources.NotFoundException.
					final int filesResID = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					final int titlesResID = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					final int descriptionsResID = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					final int trackTypesResID = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );

					final String filename = intent.getStringExtra( EXTRA_FILENAME );
					// Only an empty filename is excluded here. A null filename passes, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals( filename ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ); //$NON-NLS-1$

					if( cancelled ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlist.id );
					}
					else if (playlist != null) {
						final Resources resources = getResources();
						if( resources != null ) {
							expander = new Playlist.PlaylistExpander( playlist.id, playlist.title );
							if( expander != null ) {
								String[] fileNames = resources.getStringArray( filesResID );
								String[] titles = resources.getStringArray( titlesResID );
								
								String[] descriptions = resources.getStringArray( descriptionsResID );
								String[] trackTypes = resources.getStringArray( trackTypesResID );

								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.link = playlist.link;
								// The four arrays are passed in the same order they are read, and
								// the builder result becomes the new playlist.
								expandedPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes).build();

							}
						}
					}
					if( ( expander != null ) && expander.isCancelled() ) {
						//cancelled
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistID );
					}
					else if( expandedPlaylist != null ) {
						setStatus( PlaylistStatus.EXPANDED );

						//send notification
						if( expandedPlaylist != null ) {
							Intent broadcast = new Intent();
							broadcast.setAction( BROADCAST_PLAYLIST_EXPANDED );
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the shared playlist with the expanded one before the
							// broadcast carries its id.
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );
							sendBroadcast(broadcast);
						}

						// The status moves from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING, each step with its own broadcast.
						if( saveAfterExpanding ) {
							savePlaylist( expandedPlaylist, filename );
						}
					}
					else if (!cancelled) {
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, playlistID );
					}
				}
				else {
					// Without a current playlist there is no id to report, so the error broadcast
					// carries neither a filename nor an id.
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, (String)null );
				}
			}

			else if( ACTION_SAVE.equals( action ) ) {
				// savePlaylist sets SAVING again when its inputs are valid, and otherwise moves
				// straight to ERROR_SAVING.
				setStatus( PlaylistStatus.SAVING );

				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra( EXTRA_FILENAME );

				savePlaylist( playlist, filename );
			}

			else if( ACTION_CANCEL.equals( action ) ) {
			}
		}
	}

	@Override
	public void onDestroy() {
		// The loader is also used for saving, so it is not marked cancelled while a save is in
		// progress.
		if( ( status != PlaylistStatus.SAVING ) && ( loader != null ) && ( loader.isPending() || loader.isRunning() ) ) {
			loader.state = Playlist.PlaylistFile.TaskState.CANCELLED;
		}
		if( ( expander != null ) && ( expander.isPending() || expander.isRunning() ) ) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs before the intent reaches the worker queue, so a running load or expand is
		// flagged right away rather than after the current request finishes.
		if( ( intent != null ) && ACTION_CANCEL.equals( intent.getAction() ) ) {
			cancelled = true;
			if( loader != null ) {
				loader.state = Playlist.PlaylistFile.TaskState.CANCELLED;
			}
			if( expander != null ) {
				expander.cancel();
			}
			// Stopping the service leads to onDestroy, which cancels any task that is still
			// pending or running.
			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
