/*
 * Robolectric tests for the track-info tasks. ShoutcastInfoTask is given STREAM and is answered
 * with whatever LocalServer serves at PAGE. TrackInfoUrlTask and AssetInfoTask read tags that
 * ShadowMediaMetadataRetriever was given for a matching URL or file descriptor. Each test runs a
 * task, waits for it, and idles the main looper so its callbacks reach a Recorder, whose error and
 * result lists are then checked.
 */
package com.mivorio.dev245803.app720197;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String STREAM = "http://stream.example.com:8000/live";
    private static final String PAGE = "http://stream.example.com:8000/7.html";

    /** Records what a fetch reports: errors first, then the result. */
    private static final class Recorder implements ShoutcastInfoTask.DownloadCallback {
        /**
         * Both lists are filled by callbacks that run on the main looper, so they are complete
         * only after finish has idled it.
         */
        final List<String> errors = new ArrayList<>();
        final List<TrackInfo> results = new ArrayList<>();

        @Override
        public void onError(final String url, final int code) {
            // Each error is stored as the URL and the code joined by a space, for example STREAM +
            // " -3", so a test can compare the whole list with one assertEquals.
            errors.add(url + " " + code);
        }

        @Override
        public void onTrackInfo(final TrackInfo info) {
            results.add(info);
        }
    }

    /**
     * Blocks until the background work is done, then runs what the task posted to the main thread,
     * so that its callbacks fire before the test asserts.
     */
    private static <P> void finish(final AsyncTask<P, Void, TrackInfo> task) throws Exception {
        // get throws CancellationException for a cancelled task, and that is swallowed. The looper
        // is still idled afterwards, so a test can check that nothing was delivered.
        try {
            task.get();
        } catch (java.util.concurrent.CancellationException e) {
            // cancelled tasks have no result
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a new task on every call because an AsyncTask can be executed only once. It runs the
     * task on STREAM to completion and returns the Recorder it reported to.
     */
    private static Recorder fetchStatusPage() throws Exception {
        final Recorder recorder = new Recorder();
        final ShoutcastInfoTask task = new ShoutcastInfoTask(recorder);
        task.execute(STREAM);
        finish(task);
        return recorder;
    }

    @Test
    public void aServedStatusPageGivesTheStreamFigures() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // The page gives, in order, 12 current listeners, status 1, a peak of 40, a maximum of
            // 500, 9 unique listeners and a bitrate of 128. After those comes the title, which
            // keeps its own comma and has &amp; turned into & by the time it reaches getSongTitle.
            server.serve(PAGE, "text/html", "<html><body>12,1,40,500,9,128,Artist - Song, Live &amp; Loud</body></html>"
                    .getBytes(StandardCharsets.ISO_8859_1));
            final Recorder recorder = fetchStatusPage();
            assertEquals(List.of(), recorder.errors);
            final TrackInfo info = recorder.results.get(0);
            assertEquals(12, info.currentListeners);
            assertEquals(1, info.streamStatus);
            assertEquals(40, info.peakListeners);
            assertEquals(500, info.maxListeners);
            assertEquals(9, info.uniqueListeners);
            assertEquals(128, info.bitrate);
            assertEquals("Artist - Song, Live & Loud", info.getSongTitle());
        }
    }

    @Test
    public void anUnusablePageIsReportedAndFollowedByTheEmptyResult() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // A page that is fetched but has no status line is reported with code -3.
            server.serve(PAGE, "text/html", "<html><body>Not a status line</body></html>".getBytes(StandardCharsets.ISO_8859_1));
            Recorder recorder = fetchStatusPage();
            assertEquals(List.of(STREAM + " -3"), recorder.errors);
            // assertSame shows that a failed fetch still delivers a result after the error, and
            // that this result is the one shared empty instance rather than a new blank object.
            assertSame(TrackInfo.empty(), recorder.results.get(0));

            // The same server now answers PAGE with a 404, and a failed fetch is reported with
            // code -1.
            server.serve(PAGE, new LocalServer.Answer(404, "text/html", new byte[0], 0));
            recorder = fetchStatusPage();
            assertEquals(List.of(STREAM + " -1"), recorder.errors);
            assertSame(TrackInfo.empty(), recorder.results.get(0));

            // A 200 reply of a non-HTML type gives the same -1 as the 404. Only the error is
            // checked in this case.
            server.serve(PAGE, "audio/mpeg", new byte[100]);
            recorder = fetchStatusPage();
            assertEquals(List.of(STREAM + " -1"), recorder.errors);
        }
    }

    @Test
    public void anEpisodesTagsComeFromItsUrlAndAnAssetsFromItsFile() throws Exception {
        final String url = "http://media.example.com/a.mp3";
        // The shadow keys its metadata by DataSource, so these tags are found only when the task
        // sets an equal source, meaning this URL with no headers.
        final DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        final Recorder recorder = new Recorder();
        final TrackInfoUrlTask task = new TrackInfoUrlTask(recorder);
        task.execute(url);
        finish(task);
        final TrackInfo info = recorder.results.get(0);
        assertNotSame(TrackInfo.empty(), info);
        assertEquals("Tagged", info.getSongTitle());
        assertEquals("Band", info.artist);
        assertEquals("2026", info.year);
        // No album tag was registered, so the missing value comes back as an empty string, not
        // null.
        assertEquals("", info.album);

        final File file = File.createTempFile("asset", ".mp3");
        final ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        // The temp file is empty because the shadow returns the registered tags and reads nothing.
        // Only the descriptor, offset 0 and length 10 have to match the DataSource below.
        final AssetFileDescriptor afd = new AssetFileDescriptor(pfd, 0, 10);
        final DataSource assetSource = DataSource.toDataSource(afd.getFileDescriptor(), 0, 10);
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_TITLE, "Asset song");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        final Recorder assetRecorder = new Recorder();
        final AssetInfoTask assetTask = new AssetInfoTask(assetRecorder);
        assetTask.execute(afd);
        finish(assetTask);
        assertEquals("Asset song", assetRecorder.results.get(0).getSongTitle());
        assertEquals("Singer", assetRecorder.results.get(0).artist);
    }

    @Test
    public void aCancelledTaskCallsNoListener() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.serve(PAGE, new LocalServer.Answer(200, "text/html", new byte[8000], 200));
            final Recorder recorder = new Recorder();
            final ShoutcastInfoTask task = new ShoutcastInfoTask(recorder);
            task.execute(STREAM);
            // cancel returns true only for a task that has not finished yet. After that, neither
            // onError nor onTrackInfo may run, even once finish has idled the looper.
            assertTrue(task.cancel(true));
            finish(task);
            assertEquals(List.of(), recorder.errors);
            assertEquals(List.of(), recorder.results);
        }
    }
}
