/*
 * Robolectric tests for the audio cache service. They cover downloading an episode from a local
 * HTTP server into the cache, rejecting HTML and server-error answers, cancelling running and
 * queued downloads, and saving and loading per-section cache maps. Each test calls the service,
 * which starts other services by intent. runStartedServices then drains those intents, runs each
 * handler on the test thread and idles the main looper. broadcasts() reads and clears what was
 * sent, so the order is always: call, run the started services, then check the broadcasts.
 */
package com.mivorio.dev245803.app720197;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Package prefix from which the broadcast action names and extra keys are built.
     */
    private static final String P = "com.mivorio.dev245803.app720197.";
    private static final String URL = "http://media.example.com/podcast30030/episode1.mp3";
    private Application app;
    private AudioCacheService cache;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // External storage is marked mounted before the service is created, so it reports storage
        // as available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    /** Runs the downloads and saves/loads the cache service started, as their services would. */
    private void runStartedServices() {
        // The queue is re-read on every pass, so a service started while another is handled, such
        // as a saver after a download, is run in the same loop.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            final String name = started.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                Robolectric.buildIntentService(FileDownloader.class, started).create().get().onHandleIntent(started);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildIntentService(AudioCacheSaver.class, started).create().get().onHandleIntent(started);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildIntentService(AudioCacheLoader.class, started).create().get().onHandleIntent(started);
            }
            // Idling lets handlers posted to the main looper, including broadcasts, run before the
            // next intent is handled.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The AudioCache broadcasts so far, as "ACTION extra", with the state or message. */
    private List<String> broadcasts() {
        final List<String> out = new ArrayList<>();
        for (final Intent i : shadowOf(app).getBroadcastIntents()) {
            if (i.getAction().startsWith(P + "AudioCache.broadcast.")) {
                final String status = i.getStringExtra(P + "extra.STATUS");
                final String message = i.getStringExtra(P + "extra.ERROR_MESSAGE");
                // The action's last segment is kept, plus the status or else the message, so
                // ".AudioCache.broadcast.STATUS_CHANGE" with status QUEUED becomes "STATUS_CHANGE
                // QUEUED".
                out.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1)
                        + (status != null ? " " + status : message != null ? " " + message : ""));
            }
        }
        // Clearing makes each call return only the broadcasts sent since the previous call.
        shadowOf(app).clearBroadcastIntents();
        return out;
    }

    @Test
    public void anEpisodeIsDownloadedIntoTheCacheAndFoundThereAgain() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // All bytes are zero except one marker at index 123, which changes to 8 later so the
            // file comparison can tell the two downloads apart.
            final byte[] audio = new byte[200000];
            audio[123] = 7;
            server.serve(URL, "audio/mpeg", audio);
            assertTrue(cache.download(URL, false, true));
            // The item is QUEUED before any started service runs, so download only records and
            // starts the work.
            assertEquals(CacheItem.CacheState.QUEUED, cache.getType(URL));
            runStartedServices();
            assertEquals(List.of("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING",
                    "STATUS_CHANGE DOWNLOADED", "DOWNLOADED"), broadcasts());
            assertTrue(cache.isDownloaded(URL));
            final File file = new File(cache.getString(URL));
            assertTrue(file.getPath().startsWith(cache.getName()));
            assertTrue(java.util.Arrays.equals(audio, Files.readAllBytes(file.toPath())));

            // Overwrite fetches the file again even though it is cached.
            audio[123] = 8;
            server.serve(URL, "audio/mpeg", audio);
            // With overwrite true the file is fetched again and its content must match the new
            // marker.
            assertTrue(cache.download(URL, true, false));
            runStartedServices();
            assertTrue(broadcasts().contains("DOWNLOADED"));
            assertTrue(java.util.Arrays.equals(audio, Files.readAllBytes(file.toPath())));

            assertTrue(cache.download(URL, false, false));
            // Without overwrite, a cached item gives READY and ALREADY_IN_CACHE and starts no
            // download.
            assertEquals(List.of("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), broadcasts());
            runStartedServices();

            // Delete removes the file and the downloaded mark.
            assertTrue(cache.deleteItem(URL));
            // Waits at most about two seconds, 100 rounds of 20 ms, idling the looper each round,
            // until the downloaded mark clears.
            for (int i = 0; i < 100 && cache.isDownloaded(URL); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertFalse(file.exists());
            assertFalse(cache.isDownloaded(URL));
            assertEquals(List.of("DELETED"), broadcasts());
        }
    }

    @Test
    public void anHtmlAnswerOrAServerErrorIsAnError() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.serve(URL, "text/html; charset=utf-8", "<html></html>".getBytes());
            cache.download(URL, false, false);
            runStartedServices();
            final List<String> html = broadcasts();
            // The second-to-last broadcast must be the ERROR status change, and the last one an
            // ERROR carrying a message.
            assertEquals("STATUS_CHANGE ERROR", html.get(html.size() - 2));
            assertTrue(html.get(html.size() - 1).startsWith("ERROR "));
            assertFalse(cache.isDownloaded(URL));
            // No file is left at the path that getUrl gives for the episode.
            assertFalse(new File(cache.getUrl(URL)).exists());

            server.serve(URL, new LocalServer.Answer(500, "audio/mpeg", new byte[10], 0));
            cache.download(URL, false, false);
            runStartedServices();
            final List<String> failed = broadcasts();
            assertEquals("STATUS_CHANGE ERROR", failed.get(failed.size() - 2));
            assertFalse(new File(cache.getUrl(URL)).exists());
        }
    }

    @Test
    public void cancelStopsARunningDownloadAndSkipsAQueuedOne() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.serve(URL, new LocalServer.Answer(200, "audio/mpeg", new byte[400000], 20));
            cache.download(URL, false, false);
            final Intent start = shadowOf(app).getNextStartedService();
            final FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, start).create().get();
            // The download runs on its own thread so the test can cancel it midway; after 300 ms
            // it must be in the DOWNLOADING state.
            final Thread worker = new Thread(() -> downloader.onHandleIntent(start));
            worker.start();
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(CacheItem.CacheState.DOWNLOADING, cache.getType(URL));
            cache.cancelDownload(URL);
            final Intent cancel = shadowOf(app).getNextStartedService();
            // cancelDownload starts the downloader with a cancel intent, which is delivered to the
            // same instance the worker is running, with the next start id.
            downloader.onStartCommand(cancel, 0, 2);
            // Waits until the cancelled download stops before checking that its partial file is
            // gone.
            worker.join();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(CacheItem.CacheState.CANCELLED, cache.getType(URL));
            assertFalse(new File(cache.getUrl(URL)).exists());

            // A queued download that is cancelled never runs.
            shadowOf(app).clearBroadcastIntents();
            cache.download(URL, false, false);
            final Intent queued = shadowOf(app).getNextStartedService();
            cache.cancelDownload(URL);
            // The cancel reaches the downloader before the queued intent is handled, so the
            // broadcasts show no DOWNLOADING step.
            downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 3);
            downloader.onHandleIntent(queued);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(CacheItem.CacheState.CANCELLED, cache.getType(URL));
            assertEquals(List.of("STATUS_CHANGE QUEUED", "STATUS_CHANGE CANCELLED"), broadcasts());
        }
    }

    @Test
    public void aSectionsCacheMapIsSavedToItsFileAndLoadedBack() {
        // Loading a section's map through the loader service ends in a single LOADED broadcast.
        cache.play("Podcast30030_cache.dat");
        runStartedServices();
        assertEquals(List.of("LOADED"), broadcasts());
        // All four values for the episode are set so that each can be checked after the reload.
        cache.putInt(URL, 4200);
        cache.putItem(URL, CacheItem.CacheState.DOWNLOADING);
        cache.putBoolean(URL, true);
        cache.putString(URL, "/sdcard/x.mp3");
        // Another section's map replaces this one only after this one is saved.
        cache.play("Podcast30031_cache.dat");
        runStartedServices();
        // Switching sections wrote the first map to its app-private file.
        assertTrue(app.getFileStreamPath("Podcast30030_cache.dat").exists());
        // The newly loaded section's map has no entry for the episode.
        assertFalse(cache.contains(URL));
        // A save asked for a map that is not loaded leaves that file alone.
        cache.saveCache("Podcast30030_cache.dat");
        // Asserting that no service was started shows that the save was skipped.
        assertEquals(null, shadowOf(app).getNextStartedService());

        cache.play("Podcast30030_cache.dat");
        runStartedServices();
        // The int, boolean and string values all come back from the saved file.
        assertEquals(4200, cache.getInt(URL));
        assertTrue(cache.isDownloaded(URL));
        assertEquals("/sdcard/x.mp3", cache.getString(URL));
        // An interrupted download comes back queued, so that it resumes.
        assertEquals(CacheItem.CacheState.QUEUED, cache.getType(URL));
    }
}
