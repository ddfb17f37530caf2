package com.mivorio.dev245803.app720197;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev245803.app720197.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * This service holds a map of the audio files that have been cached to disk. It
 * uses FileDownloader to cache individual audio files. The map can also be
 * accessed over an IBinder interface.
 */
public class AudioCacheService extends Service implements CacheStore {

	private CacheStore.Listener statusListener;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private String loadedFileName = "";
	private boolean saving;
	private boolean loading;
	private String savingFileName;
	private String loadingFileName;
	private String pendingFileName = "";

	private CacheStore cacheMap = new AudioCacheMap();

	private final Handler handler = new Handler();

	public final CacheItem getItem(String file) {
		return cacheMap != null ? cacheMap.getItem(file) : CacheItem.empty();
	}

	public final String getName() {
		return cacheMap != null ? cacheMap.getName() : "";
	}

	/**
	 * Sets a {@link CacheStore.Listener} to receive callbacks when the state of an item in the
	 * map changes.
	 * 
	 * @param listener
	 */
	public final void setListener(CacheStore.Listener listener) {
		statusListener = listener;
	}

	/**
	 * Passes the size of an item on to the map.
	 * 
	 * @param url
	 *            URL of an audio file.
	 */
	public final void putInt(String url, int size) {
		if (cacheMap != null)
			cacheMap.putInt(url, size);

	}

	/**
	 * Passes the size and status of an item on to the map.
	 * 
	 * @param url
	 *            URL of an audio file.
	 * @param size
	 * @param status
	 */
	public final void putTyped(String url, int size, CacheItem.CacheState status) {
		if (cacheMap != null)
			cacheMap.putTyped(url, size, status);
	}

	/**
	 * Passes the status of an item on to the map.
	 * 
	 * @param url
	 *            URL of an audio file.
	 * @param status
	 */
	public final void putItem(String url, CacheState status) {
		if (cacheMap != null)
			cacheMap.putItem(url, status);
	}

	/**
	 * Associates a file path with the given key in the map.
	 * 
	 * @param url
	 *            URL of an audio file.
	 * @param file
	 *            Path of the cached version of the audio file.
	 */
	public final void putString(String url, String file) {
		if (cacheMap != null)
			cacheMap.putString(url, file);
	}

	public final void putBoolean(String url, boolean loaded) {
		if (cacheMap != null)
			cacheMap.putBoolean(url, loaded);
	}

	/**
	 * Starts {@link FileDownloader} to download an audio file into the cache.
	 * If overwriting is not requested and the cached file already exists, the
	 * item is marked READY and an "already in cache" broadcast is sent
	 * instead.
	 * 
	 * @param url
	 *            URL of an audio file.
	 * @param overwrite
	 *            Controls whether the file is downloaded again if it is
	 *            already in the cache.
	 * @param play
	 *            Passed along so the file can be played once it is available.
	 * @return true if the file was already cached or the download was started,
	 *         false otherwise.
	 */
	public final boolean download(final String url, final boolean overwrite,
			final boolean play) {
		if (cacheMap == null) {
			return false;
		}
		if (url == null || url.length() <= 0) {
			return false;
		}

		if (!overwrite) {
			// The cached path is reused only when isDownloaded(url) reports true and the file still
			// exists on disk. Otherwise the code falls through to a fresh download.
			if (cacheMap.isDownloaded(url)) {
				final String toFile = cacheMap.getString(url);
				File f = new File(toFile);
				if (f.exists()) {
					cacheMap.putItem(url, CacheState.READY);
					final Intent broadcast = new Intent();
					broadcast
							.setAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.ALREADY_IN_CACHE");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", url);
					broadcast.putExtra("com.mivorio.dev245803.app720197.extra.TO_PATH", toFile);
					broadcast.putExtra("com.mivorio.dev245803.app720197.extra.AUTOPLAY", play);
					sendBroadcast(broadcast);
					return true;
				}
			}
		}

		// This check comes after the cache check, so an existing cached file is still reported as
		// available on storage that is not writable.
		if (!StorageUtils.isStorageWritable()) {
			return false;
		}

		// The item is marked QUEUED before FileDownloader starts. The receiver only updates URLs
		// that contain() reports, and this is the state it moves on from.
		cacheMap.putItem(url, CacheState.QUEUED);

		final File dir = new File(cacheMap.getName());
		dir.mkdirs();

		// The target path comes from getUrl(url) and is stored under the URL, then read back for
		// TO_PATH. The stored path and the one the downloader writes to are therefore the same
		// value.
		final String f = cacheMap.getUrl(url);
		cacheMap.putString(url, f);

		final Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", url);
		intent.putExtra("com.mivorio.dev245803.app720197.extra.TO_PATH", cacheMap.getString(url));
		intent.putExtra("com.mivorio.dev245803.app720197.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.mivorio.dev245803.app720197.extra.AUTOPLAY", play);
		intent.putExtra("com.mivorio.dev245803.app720197.extra.OVERWRITE", overwrite);

		final ArrayList<String> unacceptable = new ArrayList<String>();
		unacceptable.add("text/html");
		intent.putStringArrayListExtra(
				"com.mivorio.dev245803.app720197.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
		startService(intent);

		return true;
	}

	final void broadcastError() {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev245803.app720197.extra.FILE", "");
		sendBroadcast(broadcast);
	}

	final void broadcastStatus(final String url, final CacheItem.CacheState state) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.STATUS_CHANGE");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev245803.app720197.extra.STATUS", state.name());
		broadcast.putExtra("com.mivorio.dev245803.app720197.extra.FILE", url);
		sendBroadcast(broadcast);
	}

	/**
	 * Checks if the specified key is in the map.
	 * 
	 * @param url
	 *            URL of an audio file.
	 */
	public final boolean contains(String url) {
		return cacheMap != null ? cacheMap.contains(url) : false;
	}

	/**
	 * @param url
	 *            URL of an audio file.
	 */
	public final boolean isDownloaded(String url) {
		return cacheMap != null ? cacheMap.isDownloaded(url) : false;
	}

	/**
	 * Gets the file size from the cache map corresponding to the given key.
	 * 
	 * @param url
	 *            URL of an audio file.
	 */
	public final int getInt(String url) {
		// -1 means no map is available, not a stored size.
		return cacheMap != null ? cacheMap.getInt(url) : -1;
	}

	/**
	 * Returns the {@link CacheState} associated with an entry in the map.
	 * 
	 * @param url
	 *            URL of an audio file.
	 */
	public final CacheState getType(String url) {
		return cacheMap != null ? cacheMap.getType(url)
				: CacheState.NONE;
	}

	/**
	 * Returns the path of the cached file corresponding to the given key.
	 * 
	 * @param url
	 *            URL of an audio file.
	 */
	public final String getString(String url) {
		return cacheMap != null ? cacheMap.getString(url) : "";
	}

	public final String getFileName(String url) {
		return cacheMap != null ? cacheMap.getFileName(url) : "";
	}

	public final String getUrl(String url) {
		return cacheMap != null ? cacheMap.getUrl(url) : "";
	}

	final void saveCache(String filename) {
		if (filename == null || filename.length() <= 0) {
			return;
		}
		// Only the loaded map is saved, and only under its own name, so that no section's file is
		// overwritten with another (or an empty) map.
		if (cacheMap == null || !filename.equals(loadedFileName)) {
			return;
		}
		// A second request for the filename already being saved is dropped rather than queued.
		if (filename.equals(savingFileName)) {
			// The requested filename is already being saved to disk. Do
			// nothing.
			return;
		}
		final Intent intent = new Intent(this, AudioCacheSaver.class);
		// The cast requires cacheMap to be an AudioCacheMap. Any other CacheStore throws here.
		intent.putExtra("com.mivorio.dev245803.app720197.extra.AUDIO_CACHE", (AudioCacheMap) cacheMap);
		intent.putExtra("com.mivorio.dev245803.app720197.extra.FILENAME", filename);
		saving = true;
		// A save for another filename overwrites savingFileName, so the receiver ignores any
		// result still to come for the earlier name.
		savingFileName = filename;
		startService(intent);
	}

	final void loadCache(String filename) {
		if (filename == null || filename.length() <= 0) {
			return;
		}
		if (cacheMap == null) {
			return;
		}
		// A second request for the filename already being loaded is dropped rather than queued.
		if (filename.equals(loadingFileName)) {
			// The requested filename is already being loaded from disk. Do
			// nothing.
			return;
		}
		final Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.mivorio.dev245803.app720197.extra.FILENAME", filename);
		loading = true;
		loadingFileName = filename;
		startService(intent);

		// If the requested filename is currently pending, then it is no longer
		// pending because the load operation has been queued.
		if (filename.equals(pendingFileName)) {
			pendingFileName = "";
		}
	}

	/**
	 * Attempts to load the cache map which was last saved to disk under the
	 * given file name. If a map is already loaded under another name, it is
	 * saved first, while the requested name is kept as the "pending" one.
	 * 
	 * @param filename
	 *            filename to load
	 */
	public final void play(String filename) {
		// The filename must not be null. An empty name is ignored.
		if (filename.length() <= 0) {
			return;
		}
		// When no map has been loaded yet, there is nothing to save, so the load starts directly.
		if (loadedFileName == null || loadedFileName.length() == 0) {
			loadCache(filename);
			return;
		}
		if (!filename.equals(loadedFileName)) {
			this.pendingFileName = filename;
			// The current map is saved before the requested one is loaded, because a load replaces
			// cacheMap. The requested name waits in pendingFileName, and the saver receiver loads
			// it once the save ends, whether it was saved, cancelled or failed.
			saveCache(loadedFileName);
		} else {
			// Filename is already loaded. Clear pending entry.
			pendingFileName = "";
		}
	}

	/**
	 * Asks {@link FileDownloader} to cancel the download of the given URL if it
	 * is currently downloading.
	 * 
	 * @param url
	 *            URL of an audio file.
	 */
	public final void cancelDownload(String url) {
		if (cacheMap == null)
			return;
		if (url == null || url.length() <= 0) {
			return;
		}
		final CacheState status = cacheMap.getType(url);
		// Only an item in the QUEUED or DOWNLOADING state gets a cancel request. Every other state
		// sends nothing.
		if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
			final Intent intent = new Intent("com.mivorio.dev245803.app720197.FileDownloader.action.CANCEL",
					null, getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", url);
			startService(intent);
		}
	}

	/**
	 * Deletes the file on disk associated with the given key asynchronously.
	 * When the file is gone, the entry is marked READY and a "deleted"
	 * broadcast is sent; if deleting fails, an error broadcast is sent.
	 * 
	 * @param orig
	 *            String to be used as a lookup key for an entry in the cache
	 *            map.
	 * @return false if nothing could be done for the key, true otherwise.
	 */
	public final boolean deleteItem(final String orig) {
		if (cacheMap == null) {
			return false;
		}
		if (orig == null || orig.length() <= 0) {
			return false;
		}
		if (!StorageUtils.isStorageWritable()) {
			return false;
		}
		if (!cacheMap.isDownloaded(orig)) {
			return false;
		}
		final String s = cacheMap.getString(orig);

		// With no stored path there is no file to delete. True is returned and the item's state is
		// left unchanged.
		if (s == null || s.length() <= 0) {
			return true;
		}
		final File f = new File(s);
		if (f.exists()) {
			// Deletion runs asynchronously, so this method returns true before the outcome is
			// known. The callback then sets loaded=false and READY, or sends an ERROR broadcast
			// with a message naming the path.
			final DeleteFileTask deleter = new DeleteFileTask(
					new DeleteFileTask.DeleteCallback() {
						@Override
						public void onDeleted(boolean result) {
							if (result) {
								cacheMap.putBoolean(orig, false);
								cacheMap.putItem(orig, CacheItem.CacheState.READY);
								final Intent broadcast = new Intent();
								broadcast
										.setAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.DELETED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								broadcast.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI",
										orig);
								broadcast
										.putExtra("com.mivorio.dev245803.app720197.extra.TO_PATH", s);
								sendBroadcast(broadcast);
							} else {
								final String message = getString(R.string.unable_to_delete_file, s);
								final Intent broadcast = new Intent();
								broadcast.setAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.ERROR");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								broadcast.putExtra(
										"com.mivorio.dev245803.app720197.extra.ERROR_MESSAGE",
										message);
								broadcast.putExtra("com.mivorio.dev245803.app720197.extra.FILE", orig);
								broadcast.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", orig);
								sendBroadcast(broadcast);
							}
						}
					});
			deleter.execute(s);
		} else {
			// When the file is already gone, the state is updated at once and no DELETED broadcast
			// is sent.
			cacheMap.putBoolean(orig, false);
			cacheMap.putItem(orig, CacheItem.CacheState.READY);
		}
		return true;
	}

	/**
	 * Sets up {@link BroadcastReceiver}s and {@link Listener}s for various
	 * actions. Also instantiates the cache map if it has not been yet.
	 */
	@Override
	public void onCreate() {

		// An absent map or the shared EMPTY instance is replaced, so the listener below is never
		// attached to EMPTY.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap();
		}

		// Modify statusListener to broadcast events.
		cacheMap.setListener(new Listener() {
			@Override
			public void onItemChanged(String url, CacheState state) {
				broadcastStatus(url, state);
				if (statusListener != null) {
					statusListener.onItemChanged(url, state);
				}
			}
		});

		// The null checks keep a receiver from being registered twice. Registering also resets the
		// saving and loading markers, so no earlier request is treated as in flight.
		if (downloaderReceiver == null) {

			final IntentFilter filter = new IntentFilter(
					"com.mivorio.dev245803.app720197.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev245803.app720197.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev245803.app720197.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app720197.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {

			final IntentFilter filter = new IntentFilter(
					"com.mivorio.dev245803.app720197.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev245803.app720197.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app720197.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerReceiver(saverReceiver, filter);
				saving = false;
				savingFileName = "";
			}
		}

		if (loaderReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.mivorio.dev245803.app720197.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev245803.app720197.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app720197.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerReceiver(loaderReceiver, filter);
				loading = false;
				loadingFileName = "";
			}
		}
	}

	/**
	 * Unregisters {@link BroadcastReceiver}s for this service and fires an
	 * intent to save the cache.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Clearing savingFileName here stops saveCache(loadedFileName) below from being
			// skipped as a duplicate of a save that was still in flight. The receivers are already
			// gone, so the result of this last save is not observed.
			saving = false;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		// Save the runtime map to disk.
		saveCache(loadedFileName);

		if (cacheMap != null) {
			// Remove our statusListener from the map.
			cacheMap.setListener(null);
		}
		// From here on, every accessor returns its fallback value: an empty item, an empty string,
		// false, -1 or NONE.
		cacheMap = null;
	}

	/**
	 * This {@link BroadcastReceiver} receives intents from
	 * {@link FileDownloader} when a file is downloading, downloaded, cancelled,
	 * or errors out. The class then updates the internal cache map accordingly.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * Updates the status of the specified item.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev245803.app720197.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String url = intent
						.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					// Events for URLs that are not in the map are ignored, including downloads
					// started before a different map was loaded.
					if (cacheMap.contains(url)) {
						final String path = intent
								.getStringExtra("com.mivorio.dev245803.app720197.extra.TO_PATH");
						cacheMap.putItem(url, CacheState.DOWNLOADING);

						final Intent broadcast = new Intent();
						broadcast
								.setAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.DOWNLOADING");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", url);
						broadcast.putExtra("com.mivorio.dev245803.app720197.extra.TO_PATH", path);
						sendBroadcast(broadcast);
					}
				}
			}

			if ("com.mivorio.dev245803.app720197.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String url = intent
						.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (cacheMap.contains(url)) {
						final String path = intent
								.getStringExtra("com.mivorio.dev245803.app720197.extra.TO_PATH");
						// The loaded flag is set before the state changes, so a status listener
						// that reacts to DOWNLOADED already sees the file marked as loaded.
						cacheMap.putBoolean(url, true);
						cacheMap.putItem(url, CacheState.DOWNLOADED);

						final boolean play = intent.getBooleanExtra(
								"com.mivorio.dev245803.app720197.extra.AUTOPLAY", false);

						final Intent broadcast = new Intent();
						broadcast
								.setAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.DOWNLOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", url);
						broadcast.putExtra("com.mivorio.dev245803.app720197.extra.TO_PATH", path);
						broadcast.putExtra("com.mivorio.dev245803.app720197.extra.AUTOPLAY", play);
						sendBroadcast(broadcast);
					}
				}
			} else if ("com.mivorio.dev245803.app720197.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String url = intent
						.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (cacheMap.contains(url)) {
						cacheMap.putItem(url, CacheState.CANCELLED);
					}
				}
			} else if ("com.mivorio.dev245803.app720197.FileDownloader.broadcast.ERROR".equals(action)) {
				final String url = intent
						.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
				if (url != null && url.length() > 0) {

					if (cacheMap.contains(url)) {
						cacheMap.putItem(url, CacheState.ERROR);

						final String s = intent
								.getStringExtra("com.mivorio.dev245803.app720197.extra.ERROR_MESSAGE");
						// When the downloader gives no message, a generic ERROR broadcast with an
						// empty FILE extra is sent instead of the message and URL.
						if (s != null && s.length() > 0) {
							final Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.ERROR");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.mivorio.dev245803.app720197.extra.ERROR_MESSAGE", s);
							broadcast.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", url);
							sendBroadcast(broadcast);
						} else {
							broadcastError();
						}

					}

				}
			}
		}
	}

	/**
	 * 
	 * This is the BroadcastReceiver for the intents this service fires to save
	 * cache to disk and receive notifications when the save operation finishes
	 * or errors out.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Called when the file has been saved successfully.
			if ("com.mivorio.dev245803.app720197.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent
						.getStringExtra("com.mivorio.dev245803.app720197.extra.FILENAME");
				// Results are matched by filename. A broadcast for a name that is no longer being
				// saved, or that has no name, changes no state.
				if (filename == null || !filename.equals(savingFileName)) {
					// This write operation belongs to something else. Ignore it.
					return;
				}

				final Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.mivorio.dev245803.app720197.extra.FILENAME", filename);
				sendBroadcast(broadcast);

				saving = false;
				savingFileName = "";

				// A name that was deferred by play() is loaded only now, after the save of the
				// previous map has finished.
				if (pendingFileName != null && pendingFileName.length() > 0) {
					loadCache(pendingFileName);
					pendingFileName = "";
				}
				return;
			}

			// Called when saving has been cancelled.
			if ("com.mivorio.dev245803.app720197.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent
						.getStringExtra("com.mivorio.dev245803.app720197.extra.FILENAME");
				if (filename == null || !filename.equals(savingFileName)) {
					// This write operation belongs to something else. Ignore it.
					return;
				}

				broadcastCancelled(filename);

				saving = false;
				savingFileName = "";

				if (pendingFileName != null && pendingFileName.length() > 0) {
					loadCache(pendingFileName);
					pendingFileName = "";
				}
				return;
			}

			// Called when there was an error writing the file to disk.
			if ("com.mivorio.dev245803.app720197.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent
						.getStringExtra("com.mivorio.dev245803.app720197.extra.FILENAME");
				if (filename == null || !filename.equals(savingFileName)) {
					// This write operation belongs to something else. Ignore it.
					return;
				}

				broadcastError();

				saving = false;
				savingFileName = "";

				if (pendingFileName != null && pendingFileName.length() > 0) {
					loadCache(pendingFileName);
					pendingFileName = "";
				}
				return;
			}
		}
	}

	/**
	 * This is the BroadcastReceiver for the intents this service fires to load
	 * cache from disk and receive notifications when the load operation
	 * finishes or errors out.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Called when the file has been loaded successfully.
			if ("com.mivorio.dev245803.app720197.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent
						.getStringExtra("com.mivorio.dev245803.app720197.extra.FILENAME");
				// Only the load that is currently expected is accepted. A stale LOADED broadcast
				// for another name must not replace the map.
				if (filename == null || !filename.equals(loadingFileName)) {
					// This load operation belongs to something else. Ignore it.
					return;
				}

				loadedFileName = filename;
				// The loaded map replaces the in-memory one here, so any changes made since the
				// last save are lost unless play() saved them first. The new object has no
				// listener, which is why one is attached again below.
				cacheMap = (AudioCacheMap) intent
						.getParcelableExtra("com.mivorio.dev245803.app720197.extra.AUDIO_CACHE");

				// If the requested filename is currently pending, then it is
				// no longer pending because it has been loaded.
				if (filename.equals(pendingFileName)) {
					pendingFileName = "";
				}

				// Modify statusListener to broadcast events again.
				cacheMap.setListener(new Listener() {
					@Override
					public void onItemChanged(String url, CacheState state) {
						broadcastStatus(url, state);
						if (statusListener != null) {
							statusListener.onItemChanged(url, state);
						}
					}
				});

				final Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.mivorio.dev245803.app720197.extra.FILENAME", filename);
				sendBroadcast(broadcast);

				loading = false;
				loadingFileName = "";
				return;
			}

			// Called when loading has been cancelled.
			if ("com.mivorio.dev245803.app720197.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent
						.getStringExtra("com.mivorio.dev245803.app720197.extra.FILENAME");
				if (filename == null || !filename.equals(loadingFileName)) {
					// This load operation belongs to something else. Ignore it.
					return;
				}

				broadcastCancelled(filename);

				loading = false;
				loadingFileName = "";
				return;
			}

			// Called when there was an error loading the file from disk.
			if ("com.mivorio.dev245803.app720197.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent
						.getStringExtra("com.mivorio.dev245803.app720197.extra.FILENAME");
				if (filename == null || !filename.equals(loadingFileName)) {
					// This load operation belongs to something else. Ignore it.
					return;
				}

				broadcastError();

				loading = false;
				loadingFileName = "";
				return;
			}
		}
	}

	final void broadcastCancelled(final String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev245803.app720197.AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev245803.app720197.extra.FILENAME", filename);
		sendBroadcast(broadcast);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Each bind gets a new binder that wraps this service as a CacheStore.
		return new ServiceBinder<CacheStore>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind for clients that bind again later.
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		final String action = intent.getAction();
		String s = null;

		// START only needs the service to be running, which this call already ensures.
		if (action.equals("com.mivorio.dev245803.app720197.AudioCache.action.START")) {
			// Nothing to do; starting keeps the service running.
		} else if (action.equals("com.mivorio.dev245803.app720197.AudioCache.action.SAVE_CACHE")) {
			s = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FILENAME");
			// A missing or empty FILENAME extra falls back to the default cache file name.
			saveCache(
					(s == null || s.length() == 0) ? "com.mivorio.dev245803.app720197_cache.dat"
							: s);
		} else if (action.equals("com.mivorio.dev245803.app720197.AudioCache.action.LOAD_CACHE")) {
			s = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FILENAME");
			loadCache((s == null || s.length() == 0) ? "com.mivorio.dev245803.app720197_cache.dat"
					: s);
		} else if (action.equals("com.mivorio.dev245803.app720197.AudioCache.action.SET_ITEM")) {
			// Not handled.
		} else if (action.equals("com.mivorio.dev245803.app720197.AudioCache.action.DOWNLOAD")) {
			download(
					intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI"),
					intent.getBooleanExtra("com.mivorio.dev245803.app720197.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.mivorio.dev245803.app720197.extra.AUTOPLAY", false));
		} else if (action.equals("com.mivorio.dev245803.app720197.AudioCache.action.DELETE")) {
			deleteItem(intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI"));
		}

		// START_NOT_STICKY means the system does not restart the service with a null intent, which
		// getAction() here could not handle.
		return Service.START_NOT_STICKY;
	}

}
