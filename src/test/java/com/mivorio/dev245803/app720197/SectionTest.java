/*
 * Runs the jobs of a section through SectionDriver, once for each section class found in the
 * build. Each test opens the section from the start screen and acts through rows, context menus,
 * options items and buttons. After each action it calls settle so that the started services run.
 * It then checks the shared AudioService and AudioCacheService, the started intents, the dialogs
 * and the system sound settings. Rows come from the RecyclerView's adapter, and context menus are
 * collected through a proxy ContextMenu that records each add call.
 */
package com.mivorio.dev245803.app720197;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Every job of a section, run from the start screen, for each section in the build. Odd sections
 * list the episodes of a feed, even ones two episode files and a live stream.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SectionTest {
    /**
     * Only numbers 30029 to 30038 whose PodcastN class loads become parameters, and each run is
     * labelled PodcastN.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Podcast{0}")
    public static Collection<Object[]> sections() {
        final List<Object[]> sections = new ArrayList<>();
        for (int n = 30029; n <= 30038; n++) {
            try {
                Class.forName(SectionDriver.P + "Podcast" + n);
                sections.add(new Object[] {n});
            } catch (ClassNotFoundException e) {
                // not in the build yet
            }
        }
        return sections;
    }

    private final int section;

    public SectionTest(final int section) {
        this.section = section;
    }

    private boolean isFeed() {
        // Section 30029 is odd and so a feed section; 30030 lists files.
        return section % 2 == 1;
    }

    private String episodeUrl(final int index) {
        // For section 30030 and index 0 this ends in podcast30030/episode1.mp3; feed sections use
        // feed1.mp3 and feed2.mp3, as the driver serves them.
        return "http://media.example.com/podcast" + section + "/" + (isFeed() ? "feed" : "episode") + (index + 1) + ".mp3";
    }

    private static View row(final Activity list, final int position) {
        final RecyclerView recycler = list.findViewById(R.id.recycler);
        // Each call builds a new row with no view to reuse, so its texts and listeners match the
        // current state.
        return recycler.getAdapter().getView(position, null, recycler);
    }

    private static List<String> rowTitles(final Activity list) {
        final RecyclerView recycler = list.findViewById(R.id.recycler);
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getAdapter().getCount(); i++) {
            titles.add(((TextView) row(list, i).findViewById(R.id.title_text)).getText().toString());
        }
        return titles;
    }

    /** Long-presses a row and returns the context menu it builds. */
    private static List<RoboMenuItem> contextMenu(final Activity list, final int position) {
        final List<RoboMenuItem> items = new ArrayList<>();
        // ContextMenu is an interface, so a dynamic proxy can stand for it: only the four-argument
        // add(group, id, order, title) records an item, methods returning ContextMenu return the
        // proxy so chained calls work, and every other method returns null.
        final ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(),
                new Class<?>[] {ContextMenu.class}, (proxy, method, args) -> {
                    if (method.getName().equals("add") && args.length == 4) {
                        final RoboMenuItem item = new RoboMenuItem((Integer) args[1]);
                        item.setGroupId((Integer) args[0]);
                        // The title may be a string resource id or text; either way the item gets
                        // the text.
                        item.setTitle(args[3] instanceof Integer ? list.getString((Integer) args[3]) : (CharSequence) args[3]);
                        items.add(item);
                        return item;
                    }
                    return method.getReturnType() == ContextMenu.class ? proxy : null;
                });
        final View row = row(list, position);
        // Calls the row's registered listener directly, as a long press would, with a null
        // menuInfo.
        shadowOf(row).getOnCreateContextMenuListener().onCreateContextMenu(menu, row, null);
        return items;
    }

    private static List<String> titles(final List<RoboMenuItem> items) {
        final List<String> titles = new ArrayList<>();
        for (final MenuItem item : items) {
            titles.add(item.getTitle().toString());
        }
        return titles;
    }

    /** Chooses the context-menu entry with that title for the row. */
    private static void select(final Activity list, final int position, final int titleRes) {
        final String title = list.getString(titleRes);
        // contextMenu builds the menu anew on each call, so it reflects the cache state at that
        // moment.
        for (final RoboMenuItem item : contextMenu(list, position)) {
            if (item.getTitle().toString().equals(title)) {
                list.onContextItemSelected(item);
                return;
            }
        }
        // The failure message lists the titles that were offered.
        throw new AssertionError(title + " is not in " + titles(contextMenu(list, position)));
    }

    /** Chooses the entry and runs what it started. */
    private static void choose(final SectionDriver driver, final Activity list, final int position, final int titleRes) throws Exception {
        select(list, position, titleRes);
        driver.settle();
    }

    private static void option(final SectionDriver driver, final Activity activity, final int id) throws Exception {
        // clickMenuItem makes the activity handle the options item with that id.
        shadowOf(activity).clickMenuItem(id);
        driver.settle();
    }

    @Test
    public void listsItsEpisodes() throws Exception {
        try (SectionDriver driver = new SectionDriver(section)) {
            final Activity list = driver.openList();
            if (isFeed()) {
                // The two items that have enclosures; the feed's item without audio is not listed.
                assertEquals(List.of("Episode 1", "Episode 2"), rowTitles(list));
                final int fetches = driver.server.requests.get();
                // Refresh must send at least one more request, and the list keeps the same titles
                // afterwards.
                option(driver, list, R.id.refresh);
                assertTrue(driver.server.requests.get() > fetches);
                assertEquals(List.of("Episode 1", "Episode 2"), rowTitles(list));
            } else {
                // File sections show their two episodes, then the live stream last.
                assertEquals(List.of("Episode 1", "Episode 2", "Live"), rowTitles(list));
            }
            assertEquals(list.getString(ActivityIds.TITLE_RES_IDS[section - 30029]), list.getTitle().toString());
            // Opened again, the list shows the playlist that the section's manager already holds.
            assertEquals(rowTitles(list), rowTitles(driver.openList()));
        }
    }

    @Test
    public void playsPausesRewindsAndStopsFromTheListsContextMenu() throws Exception {
        try (SectionDriver driver = new SectionDriver(section)) {
            final Activity list = driver.openList();
            // settle runs the start that streaming queues, so the bound AudioService is playing
            // row 0 afterwards.
            choose(driver, list, 0, R.string.audio_context_menu_stream);
            final AudioService audio = Services.audio;
            assertTrue(audio.isPlaying());
            assertEquals(episodeUrl(0), audio.getCurrentItem().uri);
            choose(driver, list, 0, R.string.audio_context_menu_pause);
            assertTrue(audio.isPaused());
            // Seeks to 5 s first, so the rewind has to move the position back to 0.
            audio.seekTo(5000);
            choose(driver, list, 0, R.string.audio_context_menu_rewind);
            assertEquals(0, audio.getPosition());
            choose(driver, list, 0, R.string.audio_context_menu_stop);
            assertTrue(audio.isStopped());
        }
    }

    @Test
    public void theListsPlaybackBarGoesToTheNextEpisodePausesPlaysAndStops() throws Exception {
        try (SectionDriver driver = new SectionDriver(section)) {
            final Activity list = driver.openList();
            choose(driver, list, 0, R.string.audio_context_menu_stream);
            final AudioService audio = Services.audio;
            list.findViewById(R.id.next).performClick();
            driver.settle();
            assertTrue(audio.isPlaying());
            assertEquals(episodeUrl(1), audio.getCurrentItem().uri);
            list.findViewById(R.id.pause).performClick();
            driver.settle();
            assertTrue(audio.isPaused());
            list.findViewById(R.id.play).performClick();
            driver.settle();
            assertTrue(audio.isPlaying());
            list.findViewById(R.id.stop).performClick();
            driver.settle();
            assertTrue(audio.isStopped());
            // Two clicks leave repeat at ALL_TRACKS, and one click on shuffle turns shuffle on.
            list.findViewById(R.id.indicator_repeat).performClick();
            list.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
            list.findViewById(R.id.indicator_shuffle).performClick();
            assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        }
    }

    @Test
    public void theEpisodeScreenShowsAndPlaysTheChosenEpisode() throws Exception {
        try (SectionDriver driver = new SectionDriver(section)) {
            final Activity list = driver.openList();
            // The click only queues the episode screen; start runs it below.
            row(list, 1).performClick();
            driver.settle();
            final Intent intent = shadowOf(list).getNextStartedActivity();
            assertEquals(SectionDriver.P + "Podcast" + section + "_Episode", intent.getComponent().getClassName());
            final Activity episode = driver.start(intent);
            driver.settle();
            assertEquals("Episode 2", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());

            episode.findViewById(R.id.play).performClick();
            driver.settle();
            final AudioService audio = Services.audio;
            assertTrue(audio.isPlaying());
            assertEquals(episodeUrl(1), audio.getCurrentItem().uri);
            assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
            // The registered 90000 ms duration sets the seek bar maximum and shows as 1:30, that
            // is 90 seconds.
            assertEquals(90000, ((SeekBar) episode.findViewById(R.id.seekbar)).getMax());
            assertEquals("1:30", ((TextView) episode.findViewById(R.id.time_total)).getText().toString());

            episode.findViewById(R.id.pause).performClick();
            driver.settle();
            assertTrue(audio.isPaused());
            option(driver, episode, R.id.rewind);
            assertEquals(0, audio.getPosition());
            option(driver, episode, R.id.stop);
            assertTrue(audio.isStopped());

            // Opened without a track index, the screen has no episode to show and stays up.
            intent.removeExtra("TRACK_INDEX");
            final Activity none = driver.start(intent);
            driver.settle();
            assertFalse(none.isFinishing());
        }
    }

    @Test
    public void downloadsPlaysFromTheCacheCancelsAndDeletes() throws Exception {
        try (SectionDriver driver = new SectionDriver(section)) {
            final Activity list = driver.openList();
            final AudioCacheService cache = Services.cache;
            // The download runs in AudioCacheService during settle; the cache then maps the URL to
            // the stored file's path, which getString returns.
            choose(driver, list, 0, R.string.audio_context_menu_download);
            assertTrue(cache.isDownloaded(episodeUrl(0)));
            final File file = new File(cache.getString(episodeUrl(0)));
            assertTrue(file.exists());
            row(list, 0).performClick();
            driver.settle();
            final Activity episode = driver.start(shadowOf(list).getNextStartedActivity());
            driver.settle();
            // The options menu is created and prepared by hand, as the framework would before
            // showing it, so the visibility of delete can be read.
            final Menu menu = new RoboMenu(episode);
            episode.onCreateOptionsMenu(menu);
            episode.onPrepareOptionsMenu(menu);
            assertTrue(menu.findItem(R.id.delete).isVisible());

            // The cached file needs its own media info, because the player now opens the local
            // path instead of the URL.
            org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(file.getAbsolutePath()),
                    new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(90000, 0));
            choose(driver, list, 0, R.string.audio_context_menu_play);
            assertTrue(Services.audio.isPlaying());
            assertTrue(Services.audio.isPlayingFromCache());
            choose(driver, list, 0, R.string.audio_context_menu_stop);

            choose(driver, list, 0, R.string.audio_context_menu_delete);
            // Deletion may end on another thread, so the test polls up to 100 times at 20 ms,
            // about two seconds, running settle between checks.
            for (int i = 0; i < 100 && file.exists(); i++) {
                Thread.sleep(20);
                driver.settle();
            }
            assertFalse(file.exists());
            assertFalse(cache.isDownloaded(episodeUrl(0)));

            // Marks episode 2 as downloading so the cancel entry is offered; the idle runs pending
            // main-looper work before the menu is built.
            cache.putItem(episodeUrl(1), CacheItem.CacheState.DOWNLOADING);
            shadowOf(Looper.getMainLooper()).idle();
            // select rather than choose, because settle would take the started cancel off the
            // queue before the test reads it.
            select(list, 1, R.string.audio_context_menu_cancel_download);
            final Intent cancel = shadowOf(list.getApplication()).getNextStartedService();
            assertEquals(SectionDriver.P + "FileDownloader.action.CANCEL", cancel.getAction());
            assertEquals(episodeUrl(1), cancel.getStringExtra(SectionDriver.P + "extra.FROM_URI"));
        }
    }

    @Test
    public void theContextMenuFollowsTheCacheState() throws Exception {
        try (SectionDriver driver = new SectionDriver(section)) {
            final Activity list = driver.openList();
            final AudioCacheService cache = Services.cache;
            final String download = list.getString(R.string.audio_context_menu_download);
            final String stream = list.getString(R.string.audio_context_menu_stream);
            final String cancel = list.getString(R.string.audio_context_menu_cancel_download);
            final String delete = list.getString(R.string.audio_context_menu_delete);
            List<String> menu = titles(contextMenu(list, 0));
            assertTrue(menu.toString(), menu.contains(download) && menu.contains(stream) && !menu.contains(delete) && !menu.contains(cancel));

            // A DOWNLOADING state replaces download and stream with cancel.
            cache.putItem(episodeUrl(0), CacheItem.CacheState.DOWNLOADING);
            menu = titles(contextMenu(list, 0));
            assertTrue(menu.toString(), menu.contains(cancel) && !menu.contains(download) && !menu.contains(stream));

            // With both the flag and the DOWNLOADED state set, play and delete are offered instead
            // of download and cancel.
            cache.putBoolean(episodeUrl(0), true);
            cache.putItem(episodeUrl(0), CacheItem.CacheState.DOWNLOADED);
            menu = titles(contextMenu(list, 0));
            assertTrue(menu.toString(), menu.contains(delete) && menu.contains(list.getString(R.string.audio_context_menu_play))
                    && !menu.contains(download) && !menu.contains(cancel));
        }
    }

    @Test
    public void aLiveStreamIsNeverDownloaded() throws Exception {
        try (SectionDriver driver = new SectionDriver(section)) {
            final Activity list = driver.openList();
            final String stream = "http://stream.example.com:8000/podcast" + section;
            // Feed sections have no live stream; the others list it last.
            if (!isFeed()) {
                // Each entry is chosen only if the menu offers it, so the check holds whether the
                // menu hides these entries or the cache ignores the stream.
                for (final int entry : new int[] {R.string.audio_context_menu_download, R.string.audio_context_menu_download_and_play}) {
                    if (titles(contextMenu(list, 2)).contains(list.getString(entry))) {
                        choose(driver, list, 2, entry);
                    }
                }
                // Both checks are false only if no cache entry was made for the stream URL.
                assertFalse(Services.cache.contains(stream));
                assertFalse(Services.cache.isDownloaded(stream));
            }
        }
    }

    @Test
    public void sharesAnEpisode() throws Exception {
        try (SectionDriver driver = new SectionDriver(section)) {
            final Activity list = driver.openList();
            choose(driver, list, 0, R.string.audio_context_menu_share);
            final Intent send = shadowOf(list).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("text/plain", send.getType());
            final String text = send.getStringExtra(Intent.EXTRA_TEXT);
            // A feed episode carries its author, show and date; a listed file only its title.
            final String named = isFeed() ? "Episode 1 (Host, Show " + section + ", " : "Episode 1 " + episodeUrl(0);
            // listening_to is formatted with the expected name, so for section 30029 the text must
            // start with the formatted Episode 1 (Host, Show 30029, and end with the episode URL.
            assertTrue(text, text.startsWith(list.getString(R.string.listening_to, named)) && text.endsWith(episodeUrl(0)));
        }
    }

    private static void setCanWriteSettings(final Activity activity, final boolean allowed) {
        // Sets the write-settings app-op for this app's uid and package, as allowed or as errored.
        shadowOf((android.app.AppOpsManager) activity.getSystemService(android.content.Context.APP_OPS_SERVICE)).setMode(
                android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), activity.getPackageName(),
                allowed ? android.app.AppOpsManager.MODE_ALLOWED : android.app.AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void setsAnEpisodeAsRingtoneThroughThePermissionFlow() throws Exception {
        try (SectionDriver driver = new SectionDriver(section)) {
            final Activity list = driver.openList();
            // Without the write-settings grant, choosing the ringtone shows a dialog that asks for
            // it.
            setCanWriteSettings(list, false);
            choose(driver, list, 0, R.string.audio_context_menu_set_ringtone);
            final AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(list.getString(R.string.write_settings_permission_request),
                    ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            driver.settle();
            // The positive button starts the system write-settings screen for a result.
            final Intent settings = shadowOf(list).getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

            setCanWriteSettings(list, true);
            // Coming back from that screen with the grant now allowed resumes the flow, which then
            // asks for the storage permission.
            shadowOf(list).receiveResult(settings, Activity.RESULT_OK, null);
            driver.settle();
            shadowOf(list.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            final int code = shadowOf(list).getLastRequestedPermission().requestCode;
            // 0 is PERMISSION_GRANTED, and the request code is taken from the recorded request so
            // that the activity recognises it.
            list.onRequestPermissionsResult(code, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
            driver.settle();
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(list, RingtoneManager.TYPE_RINGTONE));

            // With both grants held, the alarm sound is set at once.
            choose(driver, list, 1, R.string.audio_context_menu_set_alarm);
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(list, RingtoneManager.TYPE_ALARM));
        }
    }

    @Test
    public void showsTrackInfo() throws Exception {
        try (SectionDriver driver = new SectionDriver(section)) {
            final Activity list = driver.openList();
            // Feed sections inspect their first episode, file sections the live stream at row 2.
            final int position = isFeed() ? 0 : 2;
            choose(driver, list, position, R.string.audio_context_menu_info);
            // The dialog with id 2 may appear only after background work, so the test polls up to
            // 100 times at 20 ms.
            for (int i = 0; i < 100 && shadowOf(list).getLastShownDialogId() != 2; i++) {
                Thread.sleep(20);
                driver.settle();
            }
            assertEquals(Integer.valueOf(2), shadowOf(list).getLastShownDialogId());
            final Dialog info = shadowOf(list).getDialogById(2);
            final String title = ((TextView) info.findViewById(R.id.title_text)).getText().toString();
            assertTrue(title, title.contains(isFeed() ? "Episode 1" : "Live"));
            if (!isFeed()) {
                final String stream = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
                // The live stream's info shows text from the status page the driver serves, which
                // contains 64.
                assertTrue(stream, stream.contains("64"));
            }
        }
    }

    @Test
    public void setsRepeatGoesToTheCurrentTrackAndOpensPreferences() throws Exception {
        try (SectionDriver driver = new SectionDriver(section)) {
            final Activity list = driver.openList();
            // Row 1 is playing, so goto_current_track below must pass TRACK_INDEX 1.
            choose(driver, list, 1, R.string.audio_context_menu_stream);
            option(driver, list, R.id.repeat_mode_all);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, Services.audio.getPlaylist().repeatMode);
            option(driver, list, R.id.shuffle_mode_on);
            assertEquals(Playlist.ShuffleMode.SHUFFLE, Services.audio.getShuffleMode());

            option(driver, list, R.id.goto_current_track);
            final Intent current = shadowOf(list).getNextStartedActivity();
            assertEquals(SectionDriver.P + "Podcast" + section + "_Episode", current.getComponent().getClassName());
            assertEquals(1, current.getIntExtra("TRACK_INDEX", -1));

            option(driver, list, R.id.preferences);
            assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void upGoesBackToTheStartScreen() throws Exception {
        try (SectionDriver driver = new SectionDriver(section)) {
            final Activity list = driver.openList();
            // android.R.id.home is the Up button; the list must start MainActivity and finish
            // itself.
            option(driver, list, android.R.id.home);
            assertEquals(MainActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
            assertTrue(list.isFinishing());
        }
    }
}
