/*
 * Checks SetRingtoneService and the preferences screen. setSound builds a SetRingtoneService
 * intent for an AudioItem, runs onHandleIntent on the test thread and returns the action of the
 * first broadcast, which the test compares with the service's RINGTONE_SET and ERROR actions while
 * a LocalServer answers the episode URL. The preferences test opens PodcastPreferences, checks
 * that the play mode starts at STREAM, and checks that choosing DOWNLOAD changes both the stored
 * mode and the summary.
 */
package com.mivorio.dev245803.app720197;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.preference.PreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RingtoneAndPreferencesTest {
    /**
     * Prefix of the service's extra and action names.
     */
    private static final String P = "com.mivorio.dev245803.app720197.SetRingtoneService.";

    private String setSound(final String uri, final int type) {
        final Application app = RuntimeEnvironment.getApplication();
        final AudioItem item = new AudioItem();
        item.uri = uri;
        item.title = "Episode";
        final Intent intent = new Intent(app, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", "").putExtra(P + "RINGTONE_TYPE", type);
        // Cleared first, so get(0) is the broadcast from this run only.
        shadowOf(app).clearBroadcastIntents();
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        return shadowOf(app).getBroadcastIntents().get(0).getAction();
    }

    @Test
    public void aServedEpisodeBecomesTheRingtoneAndTheAlarmAndAMissingOneIsAnError() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        try (LocalServer server = new LocalServer()) {
            // Only tone.mp3 gets an answer, 5000 bytes, so the server replies 404 for missing.mp3.
            server.serve("http://media.example.com/tone.mp3", "audio/mpeg", new byte[5000]);
            assertEquals(P + "RINGTONE_SET", setSound("http://media.example.com/tone.mp3", RingtoneManager.TYPE_RINGTONE));
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
            assertEquals(P + "RINGTONE_SET", setSound("http://media.example.com/tone.mp3", RingtoneManager.TYPE_ALARM));
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
            assertEquals(P + "ERROR", setSound("http://media.example.com/missing.mp3", RingtoneManager.TYPE_NOTIFICATION));
        }
    }

    @Test
    public void thePreferencesScreenShowsAndStoresThePlayMode() {
        final PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        // Runs the work posted to the main looper during setup before the screen is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaybackMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));
        assertEquals(activity.getString(R.string.options_menu_preferences), activity.getActionBar().getTitle());
        final PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.podcast_pref_content);
        final android.preference.ListPreference mode = (android.preference.ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals(activity.getString(R.string.play_mode_stream), mode.getSummary());

        // setValue stores the value through the preference, so getDefaultPlayMode reads DOWNLOAD
        // and the summary is updated as well.
        mode.setValue("DOWNLOAD");
        assertEquals(PlaybackMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
        assertEquals(activity.getString(R.string.play_mode_download), mode.getSummary());
    }
}
