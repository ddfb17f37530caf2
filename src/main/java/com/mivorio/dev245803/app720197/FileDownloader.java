/*
 * Downloads one URI per queued intent to a file on the IntentService worker thread and reports
 * each stage through broadcasts: DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED.
 * onHandleIntent reads the extras and calls downloadFile, which resolves the target file, holds a
 * Wi-Fi lock and streams the body through HttpHelper with a ProgressReporter; onHandleIntent then
 * chooses the final broadcast. CANCEL intents are handled in onStartCommand on the main thread and
 * are never queued. They either raise the cancelled flags of the running download or record the
 * URI in cancelledUris so that its queued intent is skipped. The flags and currentUri are shared
 * between the two threads, which is why they are volatile fields and a synchronized set.
 */
package com.mivorio.dev245803.app720197;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Set by a CANCEL or by onDestroy and read by onHandleIntent after downloadFile returns; it is
     * reset at the start of every intent, so a cancel never carries over to the next download.
     */
    private volatile boolean cancelled;
    /**
     * URI of the intent being handled; onStartCommand compares it to decide whether a CANCEL
     * targets the running download or a queued one, and it is null between intents.
     */
    private volatile String currentUri;
    /**
     * Each CANCEL for a queued URI adds one entry, and onHandleIntent removes it when that URI
     * comes up, so only the next intent with that URI is skipped; an entry for a URI that is not
     * queued stays until one is.
     */
    private final java.util.Set<String> cancelledUris = java.util.Collections.synchronizedSet(new java.util.HashSet<String>());
    /**
     * Replaced for every download and left in place afterwards; CANCEL and onDestroy set its
     * cancelled flag to stop the transfer.
     */
    ProgressReporter downloadListener;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    /**
     * Returns the file written, or the existing file when overwrite is false and it exists;
     * returns null on null arguments or after an IOException that has already been broadcast as
     * ERROR.
     */
    private File downloadFile(String fromUri, String toPath,
                              String acceptHeader,
                              Collection<String> unacceptableMimeTypes,
                              boolean overwrite) {
        File outputFile;
        if (fromUri != null && toPath != null) {
            outputFile = new File(toPath);
            // A directory target gets a name from the URI: a URI whose path ends in song.mp3 with
            // toPath /sdcard/Music gives /sdcard/Music/song.mp3.
            if (outputFile.isDirectory()) {
                final String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                } else {
                    outputFile = new File(outputFile, filename);
                }
            }
            // With overwrite false and the file present, nothing is fetched and no DOWNLOADING is
            // sent, yet onHandleIntent still reports DOWNLOADED for the existing file.
            if (overwrite || !outputFile.exists()) {
                final WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                final WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // Not reference counted, so the single release in finally frees the lock.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            // A failed acquire does not stop anything; the download goes on
                            // without the lock.
                            e.printStackTrace();
                        }
                    }

                    final String destinationPath = outputFile.getAbsolutePath();
                    final Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.mivorio.dev245803.app720197.FileDownloader.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.mivorio.dev245803.app720197.extra.TO_PATH", destinationPath);
                    // Sent before connecting and with the resolved absolute path, so listeners
                    // learn the final file name even when toPath was a directory.
                    sendBroadcast(downloadingIntent);

                    downloadListener = new ProgressReporter(fromUri);
                    try {
                        if (fromUri == null) {
                            throw new IllegalArgumentException("spec cannot be null");
                        }
                        final HttpURLConnection connection = HttpHelper.openConnection(fromUri,
                                acceptHeader, null, 30000, 60000);
                        if (connection != null) {
                            // FileNotFoundException is an IOException, so a rejected content type
                            // is caught below and reported as ERROR with this message.
                            if (unacceptableMimeTypes != null && HttpHelper.matchesContentType(connection, unacceptableMimeTypes)) {
                                throw new FileNotFoundException("Unacceptable content-type.");
                            }
                            HttpHelper.saveToFile(connection, outputFile, downloadListener);
                        }

                    } catch (final IOException e) {
                        e.printStackTrace();
                        broadcastError(fromUri, e.getMessage());
                        return null;
                    }

                    return outputFile;

                } finally {
                    //  Release the wifi lock if necessary.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            } else {
                return outputFile;
            }
        }
        return null;
    }

    /**
     * Used both for a transfer stopped midway and for a queued intent skipped on its turn.
     */
    private void broadcastCancelled(String fromUri) {
        final Intent cancelIntent = new Intent();
        cancelIntent.setAction("com.mivorio.dev245803.app720197.FileDownloader.broadcast.CANCELLED");
        cancelIntent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", fromUri);
        cancelIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(cancelIntent);
    }

    /**
     * Also sent for intents lacking FROM_URI or TO_PATH, in which case fromUri may be null.
     */
    private void broadcastError(String fromUri, String errorMessage) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev245803.app720197.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", fromUri);
        errorIntent.putExtra("com.mivorio.dev245803.app720197.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(errorIntent);
    }

    @Override
    public void onDestroy() {
        // Flags any download still running so that it stops when the service is destroyed.
        cancelled = true;
        if (downloadListener != null) {
            downloadListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Set before the cancelledUris check, so a CANCEL that arrives from now on targets this
        // download directly.
        currentUri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
        cancelled = false;
        // remove returns true only if this URI was cancelled while queued, and it consumes that
        // one cancellation.
        if (currentUri != null && cancelledUris.remove(currentUri)) {
            broadcastCancelled(currentUri);
            return;
        }
        final String toPath = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev245803.app720197.extra.UNACCEPTABLE_MIME_TYPES");
        // OVERWRITE defaults to true, so an existing file is replaced unless the caller opts out.
        final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev245803.app720197.extra.OVERWRITE", true);
        if (currentUri != null && toPath != null) {
            final File outputFile = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
            // Checked before the result, so a cancelled download reports CANCELLED even when
            // downloadFile returned a file or had already broadcast ERROR.
            if (cancelled) {
                broadcastCancelled(currentUri);
            } else if (outputFile != null) {
                // AUTOPLAY is only passed on to the receivers of DOWNLOADED.
                final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev245803.app720197.extra.AUTOPLAY", false);
                final Intent downloadedIntent = new Intent();
                downloadedIntent.setAction("com.mivorio.dev245803.app720197.FileDownloader.broadcast.DOWNLOADED");
                downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadedIntent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", currentUri);
                downloadedIntent.putExtra("com.mivorio.dev245803.app720197.extra.TO_PATH", outputFile.getAbsolutePath());
                downloadedIntent.putExtra("com.mivorio.dev245803.app720197.extra.AUTOPLAY", autoplay);
                sendBroadcast(downloadedIntent);
            }
        } else {
            broadcastError(currentUri, getString(R.string.error_invalid_parameters));
        }
        // No download is in progress any more, so a later CANCEL for this URI means a queued one.
        currentUri = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every intent other than CANCEL goes to the IntentService queue.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "com.mivorio.dev245803.app720197.FileDownloader.action.CANCEL":
                        final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app720197.extra.FROM_URI");
                        // A null FROM_URI cancels whatever is running. An empty one never matches.
                        // Otherwise the download in progress with that URI is cancelled (it reports
                        // CANCELLED when it ends), or a queued one is skipped when its turn comes.
                        // The other queued downloads go on.
                        if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUri))) {
                            cancelled = true;
                            // Between intents this may still be the previous download's reporter;
                            // setting its flag is harmless because each download gets a new
                            // reporter.
                            if (downloadListener != null) {
                                downloadListener.cancelled = true;
                            }
                        } else if (fromUri.length() > 0) {
                            cancelledUris.add(fromUri);
                        }
                        // Not queued: onHandleIntent would report a CANCEL as invalid parameters.
                        return START_NOT_STICKY;
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Turns each progress callback from HttpHelper into a PROGRESS broadcast, and its return value
     * tells the transfer whether to stop.
     */
    private final class ProgressReporter implements HttpHelper.ProgressListener {

        private long totalBytes;
        private String fromUri;
        /**
         * Set from the main thread by CANCEL or onDestroy; once it is true, no further PROGRESS
         * broadcasts are sent.
         */
        boolean cancelled;

        ProgressReporter(String fromUri) {
            this.fromUri = fromUri;
        }

        // Returns true when the download should stop.
        @Override
        public final boolean onProgress(final long loaded) {
            // After addTotalBytes(1000) and then onProgress(250), the broadcast carries 250 of
            // 1000; before any addTotalBytes, the total is sent as 0.
            if (!cancelled) {
                final String fromUri = this.fromUri;
                final long totalBytes = this.totalBytes;
                final Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.mivorio.dev245803.app720197.FileDownloader.broadcast.PROGRESS");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra("com.mivorio.dev245803.app720197.extra.FROM_URI", fromUri);
                downloadingIntent.putExtra("com.mivorio.dev245803.app720197.extra.PROGRESS_BYTES", loaded);
                downloadingIntent.putExtra("com.mivorio.dev245803.app720197.extra.TOTAL_BYTES", totalBytes);
                sendBroadcast(downloadingIntent);
            }
            return cancelled;
        }

        @Override
        public final void addTotalBytes(long total) {
            // Adds to the total rather than replacing it, so several calls sum up.
            totalBytes += total;

        }
    }

}
