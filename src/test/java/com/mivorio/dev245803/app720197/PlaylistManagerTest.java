/*
 * Drives Podcast30029_PlaylistManager directly through onHandleIntent with intents built here,
 * then reads the broadcasts it sent and its static playlist and status to check loading, feed
 * expansion, saving, staleness, failure and cancellation. A LocalServer answers the feed URL
 * wherever a fetch is needed. Other tests build Playlist objects from the Podcast30030 resource
 * arrays to check repeat and shuffle movement, and round-trip an AudioItem through a Parcel. setUp
 * installs an empty playlist in the manager's static before each test, so no state from an earlier
 * test carries over.
 */
package com.mivorio.dev245803.app720197;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Package prefix that the action and extra names are built from.
     */
    private static final String P = "com.mivorio.dev245803.app720197.";
    private static final String FEED = "http://feeds.example.com/podcast30029.xml";
    /**
     * Name of the file the manager saves to and loads from.
     */
    private static final String FILE = "Podcast30029_playlist.json";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Podcast30029_PlaylistManager.setPlaylist(shell());
    }

    /**
     * A playlist with only an id and a detail class and no items; setUp installs it, and one test
     * saves it as an old file.
     */
    private Playlist shell() {
        final Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(app);
        b.id = "Podcast30029/podcast_playlist_720197_245803_30029";
        b.detailActivityClassName = P + "Podcast30029_Episode";
        return b.build();
    }

    /**
     * Every intent carries the file name, the save-after-expanding flag and the four resource
     * arrays; the action name is appended to the section's action prefix.
     */
    private Intent intent(final String action) {
        return new Intent(P + "Podcast30029.PlaylistManager.action." + action)
                .putExtra(P + "PlaylistManager.extra.FILENAME", FILE)
                .putExtra(P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true)
                .putExtra(P + "PlaylistManager.extra.FILES_RES_ID", R.array.Podcast30029_track_files)
                .putExtra(P + "PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast30029_track_titles)
                .putExtra(P + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast30029_track_descriptions)
                .putExtra(P + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast30029_track_types);
    }

    private void run(final Intent intent) {
        // create() runs onCreate, and onHandleIntent is then called on the test thread, so the
        // work and its broadcasts are finished when run returns.
        final Podcast30029_PlaylistManager manager = Robolectric.buildIntentService(Podcast30029_PlaylistManager.class, intent).create().get();
        manager.onHandleIntent(intent);
    }

    /** The broadcasts sent so far, as "ACTION STATUS". */
    private List<String> broadcasts() {
        final List<String> out = new ArrayList<>();
        for (final Intent i : shadowOf(app).getBroadcastIntents()) {
            // Keeps only the text after the last dot, so a full action name reduces to its last
            // segment, such as PLAYLIST_LOADED.
            final String action = i.getAction().substring(i.getAction().lastIndexOf('.') + 1);
            final String status = i.getStringExtra(P + "PlaylistManager.extra.STATUS");
            out.add(status == null ? action : action + " " + status);
        }
        // Clearing after each read makes every call return only the broadcasts sent since the
        // previous call.
        shadowOf(app).clearBroadcastIntents();
        return out;
    }

    @Test
    public void loadWithoutASavedFileExpandsTheFeedAndSavesIt() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.serve(FEED, "application/rss+xml", LocalServer.feed("Show", "http://media.example.com/a.mp3",
                    "http://media.example.com/b.mp3").getBytes(StandardCharsets.UTF_8));
            // No file has been saved yet, so the load reports NOT_FOUND.
            run(intent("LOAD"));
            assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), broadcasts());
            run(intent("EXPAND"));
            // SAVE_AFTER_EXPANDING is set in every intent, so the expansion is followed by a save
            // broadcast.
            assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
            assertEquals(PlaylistStatus.SAVED, Podcast30029_PlaylistManager.getStatus(app));

            final Playlist p = Podcast30029_PlaylistManager.getPlaylist();
            assertEquals(2, p.size());
            final AudioItem first = p.getItem(0);
            assertEquals("http://media.example.com/a.mp3", first.uri);
            assertEquals("Episode 1", first.title);
            assertEquals("About 1", first.description);
            assertEquals("Mon, 01 Jun 2026 10:00:00 GMT", first.pubDate);
            // The feed writes 1:00 for the first item, which is 60 seconds.
            assertEquals(60, first.durationSeconds);
            assertEquals("Show", first.album);
            assertEquals("Host", first.artist);
            assertEquals("Podcast30029", p.classNameFragment);
            assertEquals(p.id, p.folder);

            // The saved file is fresh for a day: it loads without a fetch.
            final int fetches = server.requests.get();
            run(intent("LOAD").putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L));
            assertEquals(List.of("PLAYLIST_LOADED"), broadcasts());
            assertEquals(PlaylistStatus.FRESH, Podcast30029_PlaylistManager.getStatus(app));
            assertTrue(Podcast30029_PlaylistManager.getPlaylist().isSameAs(p));
            // An unchanged count shows that the load read the saved file and sent no request.
            assertEquals(fetches, server.requests.get());
        }
    }

    @Test
    public void anOlderSavedPlaylistIsStaleAndExpandsAgain() throws Exception {
        final Playlist old = shell();
        // Two days back (2 × 86400000 ms) is older than the one-day maximum age passed below.
        old.lastUpdated = System.currentTimeMillis() - 2 * 86400000L;
        new Playlist.PlaylistFile(old).save(app, FILE);
        run(intent("LOAD").putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L));
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), broadcasts());
        // With no maximum age the same file is fresh.
        run(intent("LOAD").putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 0L));
        assertEquals(List.of("PLAYLIST_LOADED"), broadcasts());
    }

    @Test
    public void aFeedThatFailsGivesErrorExpanding() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // No answer is registered yet, so the server replies 404 to the feed request.
            run(intent("EXPAND"));
            assertEquals(List.of("ERROR ERROR_EXPANDING"), broadcasts());
            // A 500 with an empty body fails the expansion the same way.
            server.serve(FEED, new LocalServer.Answer(500, "text/html", new byte[0], 0));
            run(intent("EXPAND"));
            assertEquals(List.of("ERROR ERROR_EXPANDING"), broadcasts());
        }
    }

    @Test
    public void cancelDuringAnExpansionGivesTheCancelledStatus() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // 40000 bytes in 4096-byte chunks with 100 ms after each keep the download running for
            // about a second, long enough to send the cancel.
            server.serve(FEED, new LocalServer.Answer(200, "text/xml", new byte[40000], 100));
            final Podcast30029_PlaylistManager manager = Robolectric.buildIntentService(Podcast30029_PlaylistManager.class).create().get();
            // onHandleIntent blocks until the expansion ends, so it runs on its own thread while
            // the test thread sends the cancel.
            final Thread worker = new Thread(() -> manager.onHandleIntent(intent("EXPAND")));
            worker.start();
            // Waits until the manager reports EXPANDING and the server has seen the request, so
            // the cancel arrives during the download rather than before it starts.
            while (Podcast30029_PlaylistManager.getStatus(app) != PlaylistStatus.EXPANDING || server.requests.get() == 0) {
                Thread.sleep(10);
            }
            // The cancel goes through onStartCommand on the test thread while onHandleIntent is
            // still busy on the worker.
            manager.onStartCommand(intent("CANCEL"), 0, 1);
            // join waits for the cancelled expansion to finish before the broadcasts are read.
            worker.join();
            assertEquals(List.of("ERROR CANCELLED_EXPANDING"), broadcasts());
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast30029_PlaylistManager.getStatus(app));
        }
    }

    @Test
    public void aSectionWithoutFeedsBuildsFromItsArrays() {
        assertTrue(Playlist.isExpandable(app, R.array.Podcast30029_track_types, R.array.Podcast30029_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Podcast30030_track_types, R.array.Podcast30030_track_files));
        final Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(app).fromResources(app,
                R.array.Podcast30030_track_files, R.array.Podcast30030_track_titles,
                R.array.Podcast30030_track_descriptions, R.array.Podcast30030_track_types);
        b.id = "Podcast30030/podcast_playlist_720197_245803_30030";
        final Playlist p = b.build();
        final String[] files = app.getResources().getStringArray(R.array.Podcast30030_track_files);
        final String[] types = app.getResources().getStringArray(R.array.Podcast30030_track_types);
        assertEquals(files.length, p.size());
        for (int i = 0; i < files.length; i++) {
            assertEquals(files[i], p.getItem(i).uri);
            assertEquals(AudioItem.TrackType.fromString(types[i]), p.getItem(i).trackType);
        }
        // A playlist that has just been built has no current track: index -1 and a null current
        // item.
        assertEquals(-1, p.getCurrentIndex());
        assertNull(p.getCurrentItem());
    }

    @Test
    public void playlistMovesByRepeatAndShuffleRules() {
        final Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(app).fromResources(app,
                R.array.Podcast30030_track_files, R.array.Podcast30030_track_titles,
                R.array.Podcast30030_track_descriptions, R.array.Podcast30030_track_types);
        final Playlist p = b.build();
        final int last = p.size() - 1;
        // From index -1, a manual next moves to the first track.
        assertTrue(p.next(Playlist.AdvanceType.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(last);
        // At the last track, with the mode the playlist starts with, automatic advance fails and
        // the index stays put.
        assertFalse(p.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(last, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps automatic advance on the same track.
        assertTrue(p.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(last, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from the last index to 0, and previous then wraps from 0 back to the
        // last.
        assertTrue(p.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(last, p.getCurrentIndex());
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Each of ten shuffled moves must land on a valid index other than the one before, which
        // needs at least two tracks in the arrays.
        for (int i = 0; i < 10; i++) {
            final int before = p.getCurrentIndex();
            p.next(Playlist.AdvanceType.MANUAL);
            assertTrue(p.isValidIndex(p.getCurrentIndex()) && p.getCurrentIndex() != before);
        }
        // An out-of-range index such as 99 is not kept as given; the index that results is still
        // valid.
        p.setCurrentIndex(99);
        assertTrue(p.isValidIndex(p.getCurrentIndex()));
    }

    @Test
    public void anAudioItemSurvivesAParcel() {
        final AudioItem item = new AudioItem();
        item.uri = "http://media.example.com/a.mp3";
        item.title = "A";
        item.description = "d";
        item.pubDate = "2026";
        item.durationSeconds = 61;
        item.artist = "Host";
        item.album = "Show";
        item.trackType = AudioItem.TrackType.STREAM;
        final Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Reading has to start at position 0, where writeToParcel began.
        parcel.setDataPosition(0);
        final AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isSameAs(item));
        assertEquals(61, copy.durationSeconds);
        assertEquals("2026", copy.pubDate);
        assertEquals("Host", copy.artist);
        assertEquals("Show", copy.album);
        assertEquals("d", copy.description);
        // A STREAM track type counts as remote, live and stream-only.
        assertTrue(copy.isRemote() && copy.isLiveStream() && copy.isStreamOnly());
    }
}
