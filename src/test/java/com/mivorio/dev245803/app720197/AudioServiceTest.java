/*
 * Drives AudioService through start intents and direct listener calls over a playlist built from
 * the Podcast30030 resources, with playback run by Robolectric's MediaPlayer shadow. states()
 * reads and clears the STATE_CHANGED broadcasts, each turned into "state index", so each assertion
 * sees only what changed since the previous call.
 */
package com.mivorio.dev245803.app720197;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev245803.app720197.";
    private Application app;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        final Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(app).fromResources(app,
                R.array.Podcast30030_track_files, R.array.Podcast30030_track_titles,
                R.array.Podcast30030_track_descriptions, R.array.Podcast30030_track_types);
        playlist = b.build();
        for (int i = 0; i < playlist.size(); i++) {
            // Each URI gets 60000 ms of media and no preparation delay, so preparation finishes on
            // the next idle and getDuration() returns 60000.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getUri(i)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        Services.bindReal();
        service = Services.audio;
    }

    private void send(final String action, final int index) {
        // The tests pass -1 as TRACK_INDEX where the action takes no track; PLAYER_TYPE is 2,
        // which states() also checks on every broadcast.
        service.onStartCommand(new Intent(P + "audio.action." + action).putExtra(P + "extra.TRACK_INDEX", index)
                .putExtra(P + "extra.PLAYER_TYPE", 2), 0, 1);
        // Idling lets the state broadcasts caused by the command arrive before the caller reads
        // them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The STATE_CHANGED states broadcast so far, each with the index of its current item. */
    private List<String> states() {
        final List<String> out = new ArrayList<>();
        for (final Intent i : shadowOf(app).getBroadcastIntents()) {
            if (i.getAction().equals(P + "broadcast.STATE_CHANGED")) {
                assertEquals(2, i.getIntExtra(P + "extra.PLAYER_TYPE", 0));
                final AudioItem item = i.getParcelableExtra(P + "extra.CURRENT_ITEM");
                // The index comes from looking the broadcast item up in the playlist, for example
                // "Playing 1" after NEXT.
                out.add(i.getStringExtra(P + "extra.STATE") + " " + playlist.indexOfItem(item));
            }
        }
        shadowOf(app).clearBroadcastIntents();
        return out;
    }

    @Test
    public void aPlaylistPlaysPausesResumesSeeksMovesAndStops() {
        // A PLAY sent before the playlist waits for it.
        send("PLAY", 0);
        // Nothing at all is broadcast before setPlaylist, not even Preparing.
        assertEquals(List.of(), states());
        service.setPlaylist(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Preparing 0", "Playing 0"), states());
        assertTrue(service.isPlaying() && service.isPrepared() && service.isStreaming());
        assertEquals(60000, service.getDuration());
        assertEquals("Episode 1", service.getNowPlayingText());

        send("PAUSE", -1);
        assertEquals(List.of("Paused 0"), states());
        send("PLAY", 0);
        assertEquals(List.of("Playing 0"), states());

        service.seekTo(1500);
        // The states() call before this cleared earlier broadcasts, so get(0) is the seek's own
        // broadcast.
        final Intent position = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(P + "broadcast.POSITION_CHANGED", position.getAction());
        assertEquals(playlist.getUri(0), position.getStringExtra(P + "extra.FILE"));
        assertEquals(1500, position.getIntExtra(P + "extra.SEEK_POSITION", 0));
        shadowOf(app).clearBroadcastIntents();

        send("NEXT", -1);
        assertEquals(List.of("Preparing 1", "Playing 1"), states());
        assertEquals(1, playlist.getCurrentIndex());
        send("PREVIOUS", -1);
        assertEquals(List.of("Preparing 0", "Playing 0"), states());
        send("STOP", -1);
        assertEquals(List.of("Stopped 0"), states());
        // After STOP, getPosition() gives -1 and the playlist records Stopped.
        assertEquals(-1, service.getPosition());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
    }

    @Test
    public void repeatAllWrapsRepeatOneReplaysAndRepeatOffStops() {
        service.setPlaylist(playlist);
        final int last = playlist.size() - 1;
        send("PLAY", last);
        // Discards the broadcasts from getting to the last track, so only the effect of the
        // completion is checked.
        states();
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        service.onCompletion(null);
        shadowOf(Looper.getMainLooper()).idle();
        // ALL_TRACKS wraps from the last index to 0.
        assertEquals(List.of("Preparing 0", "Playing 0"), states());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        service.onCompletion(null);
        shadowOf(Looper.getMainLooper()).idle();
        // ONE_TRACK restarts the current track, which is now 0.
        assertEquals(List.of("Preparing 0", "Playing 0"), states());

        send("PLAY", last);
        states();
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        service.onCompletion(null);
        // Stopped is read without idling; with OFF, completing the last track stops at once.
        assertEquals(List.of("Stopped " + last), states());
    }

    @Test
    public void losingFocusPausesAndRegainingItResumes() {
        service.setPlaylist(playlist);
        send("PLAY", 0);
        states();
        service.onFocusLost(true);
        // A low-attention loss leaves the state unchanged and broadcasts nothing; a full loss
        // pauses.
        assertEquals(List.of(), states());
        service.onFocusLost(false);
        assertEquals(List.of("Paused 0"), states());
        service.onFocusGained();
        assertEquals(List.of("Playing 0"), states());
    }

    @Test
    public void aPlayerErrorIsBroadcastAndStops() {
        service.setPlaylist(playlist);
        send("PLAY", 0);
        shadowOf(app).clearBroadcastIntents();
        // The ERROR broadcast comes before the Stopped state change.
        service.onError(null, 1, -1004);
        final Intent error = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(P + "broadcast.ERROR", error.getAction());
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").length() > 0);
        assertEquals(List.of("Stopped 0"), states());
    }
}
