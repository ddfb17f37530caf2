/*
 * Sets up one section for a test and runs it as the app would. The constructor marks external
 * storage mounted and starts a LocalServer with the section's feed, four episode files and a
 * stream status page. It registers playback durations with ShadowMediaPlayer, clears the section
 * manager's static playlist and only then calls Services.bindReal. openList clicks the section's
 * row on the start screen and starts the activity that follows, and start builds any activity from
 * an intent. settle drains the main looper and runs queued services until none are left, and close
 * stops the server.
 */
package com.mivorio.dev245803.app720197;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

/**
 * Runs a section as the app does: from the start screen, with the real services bound, the
 * started services run and a local server behind the section's feeds, episodes and status pages.
 */
final class SectionDriver implements AutoCloseable {
    /**
     * Package prefix used to form class and action names.
     */
    static final String P = "com.mivorio.dev245803.app720197.";
    final int section;
    final Application app = RuntimeEnvironment.getApplication();
    final LocalServer server;

    SectionDriver(final int section) throws Exception {
        this.section = section;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new LocalServer();
        final String base = "http://media.example.com/podcast" + section + "/";
        server.serve("http://feeds.example.com/podcast" + section + ".xml", "application/rss+xml",
                LocalServer.feed("Show " + section, base + "feed1.mp3", base + "feed2.mp3").getBytes(StandardCharsets.UTF_8));
        for (final String name : new String[] {"feed1.mp3", "feed2.mp3", "episode1.mp3", "episode2.mp3"}) {
            // Each file is 70000 bytes, and the shadow player gives it a 90000 ms duration with no
            // preparation delay, which the episode screen shows as 1:30.
            server.serve(base + name, "audio/mpeg", new byte[70000]);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + name), new ShadowMediaPlayer.MediaInfo(90000, 0));
        }
        server.serve("http://stream.example.com:8000/7.html", "text/html",
                "<html><body>3,1,7,50,2,64,Live song</body></html>".getBytes(StandardCharsets.ISO_8859_1));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://stream.example.com:8000/podcast" + section),
                new ShadowMediaPlayer.MediaInfo(-1, 0));
        // The manager's playlist is cleared before the services are bound.
        resetManager();
        Services.bindReal();
    }

    /** The section's playlist manager keeps its playlist in a static; each run starts without one. */
    private void resetManager() throws Exception {
        final Class<?> manager = Class.forName(P + "Podcast" + section + "_PlaylistManager");
        // Any one-argument method named setPlaylist or setCurrentPlaylist is called, so the reset
        // works whichever of the two a manager class declares.
        for (final Method m : manager.getDeclaredMethods()) {
            if ((m.getName().equals("setPlaylist") || m.getName().equals("setCurrentPlaylist")) && m.getParameterCount() == 1) {
                m.setAccessible(true);
                // The receiver is null because these methods are static; the cast makes null the
                // single argument instead of a null varargs array.
                m.invoke(null, (Object) null);
            }
        }
    }

    /** Opens the section from the start screen. */
    Activity openList() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = main.findViewById(R.id.section_list);
        // TITLE_RES_IDS is indexed from the first section, so section 30031 uses index 2.
        final String title = main.getString(ActivityIds.TITLE_RES_IDS[section - 30029]);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
            }
        }
        final Intent intent = shadowOf(main).getNextStartedActivity();
        assertNotNull(intent);
        final Activity activity = start(intent);
        settle();
        return activity;
    }

    Activity start(final Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        final Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible.
        final ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        return controller.get();
    }

    /** Runs what the screens started, and what that started, until nothing is left. */
    void settle() throws Exception {
        // At most 50 rounds, so services that keep starting one another cannot loop forever.
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            final Intent started = shadowOf(app).getNextStartedService();
            if (started == null) {
                // When the queue looks empty, a short sleep and another idle give background
                // threads time to post work or start a service; settle returns only if peek still
                // finds nothing.
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
                if (shadowOf(app).peekNextStartedService() == null) {
                    return;
                }
                // A service was queued meanwhile; the next round takes it.
                continue;
            }
            final Class<?> cls = Class.forName(started.getComponent().getClassName());
            if (cls == AudioService.class) {
                // The bound AudioService and AudioCacheService receive their starts, so their
                // state stays on the instances the tests read through Services.
                Services.audio.onStartCommand(started, 0, 1);
            } else if (cls == AudioCacheService.class) {
                Services.cache.onStartCommand(started, 0, 1);
            } else if (IntentService.class.isAssignableFrom(cls)) {
                @SuppressWarnings("unchecked")
                final IntentService service = Robolectric.buildIntentService((Class<? extends IntentService>) cls, started).create().get();
                if (started.getAction() != null && started.getAction().endsWith(".CANCEL")) {
                    service.onStartCommand(started, 0, 1);
                } else {
                    // Run at once, on this thread, as the service's worker thread would.
                    final Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, started);
                }
            }
        }
    }

    @Override
    public void close() {
        // Closing the server also clears the proxy properties.
        server.close();
    }
}
