/*
 * Drives the Podcast7916 section end to end under Robolectric. Each test opens the list through
 * the launcher, acts through row context menus, buttons and option menus, then polls the player
 * and cache until the expected state appears. setUp copies the feed files into a temporary folder
 * that FeedServer serves on port 8089. It also registers each episode's media info under both its
 * remote URL and its cache file path, so the shadow player can prepare either. The screens,
 * latches and server kept in fields are undone in tearDown, and waitFor advances the ServiceHost
 * in 10 ms steps instead of sleeping.
 */
package com.mivorio.dev137436.app252888;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import stubs.FeedServer;

/** The Podcast7916 section as a user runs it: its list and episode screens, the player and the cache. */
@RunWith(RobolectricTestRunner.class)
public class Podcast7916SectionTest {
    /**
     * Base URL of every episode file; its host, port and path must match the FeedServer started in
     * setUp, since every uri the tests compare is built from it.
     */
    private static final String MEDIA = "http://localhost:8089/podcasts/";
    /** Each file plays 3 s and takes 0.1 s to prepare, as the host's player stand-in says. */
    private static final ShadowMediaPlayer.MediaInfo MEDIA_INFO = new ShadowMediaPlayer.MediaInfo(3000, 100);

    /**
     * Holds the copied feed and is the root FeedServer serves from; JUnit deletes it after each
     * test, so one test's feed edits never reach the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller opened through open, in opening order, so tearDown can end them; the last
     * entry is the newest screen, which a test uses to deliver a new intent.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Latches made by hold; tearDown counts them all down so a server handler still blocked on one
     * can return before the server stops.
     */
    private final List<CountDownLatch> held = new ArrayList<>();
    private FeedServer server;
    private ServiceHost services;
    private File feed;

    @Before
    public void setUp() throws Exception {
        // Set before the services are created below, so they see external storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The test's own feed host: a copy of the stand-in's podcasts, so a test can change the feed.
        File podcasts = folder.newFolder("podcasts");
        // The source path is relative to the directory the tests run in; every file there is
        // copied, not only the feed this class edits.
        for (File file : new File("stubs/feeds/podcasts").listFiles()) {
            Files.copy(file.toPath(), new File(podcasts, file.getName()).toPath());
        }
        feed = new File(podcasts, "Podcast7916.xml");
        // Served from the folder root, so the copied podcasts folder answers the /podcasts/ path
        // in MEDIA; the returned server is kept for hold and tearDown.
        server = new FeedServer(8089, folder.getRoot()).start();
        services = new ServiceHost(app);
        for (String file : new String[] {"episode1.wav", "episode2.wav", "welcome.wav"}) {
            // Each file is registered twice, under its stream URL and under the path the cache
            // service gives for it, because playback may read either; the shadow player needs a
            // MediaInfo for a source before it can prepare it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MEDIA + file), MEDIA_INFO);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(services.cacheService().getFilePath(MEDIA + file)), MEDIA_INFO);
        }
    }

    @After
    public void tearDown() {
        // Runs the rest of each screen's lifecycle, so no activity opened through open outlives
        // the test.
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        services.destroy();
        // Releases any handler still waiting in hold; counting down a latch already at zero does
        // nothing, so tests that released their own are unaffected.
        for (CountDownLatch release : held) {
            release.countDown();
        }
        // Stopped last, after blocked handlers have been let go.
        server.stop();
    }

    @Test
    public void theLauncherRowShowsTheFeedsEpisodesAndRefreshFetchesItAgain() throws Exception {
        // Rows run newest first: the feed's two items, then the welcome item.
        Podcast7916 list = openList();
        assertEquals("Workbench: episode 2", rowText(list, 0, R.id.title_text));
        assertEquals("Workbench: episode 1", rowText(list, 1, R.id.title_text));
        assertEquals("Welcome to Workbench", rowText(list, 2, R.id.title_text));

        // The feed drops its newest episode; refresh fetches it again.
        String xml = new String(Files.readAllBytes(feed.toPath()), "UTF-8");
        // Removes only the first item element: (?s) lets .*? span line breaks, and the lazy match
        // ends at the first closing tag, so exactly one episode goes.
        Files.write(feed.toPath(), xml.replaceFirst("(?s)<item>.*?</item>", "").getBytes("UTF-8"));
        shadowOf(list).clickMenuItem(R.id.refresh);
        // The count drops from 3 to 2 once the refetched feed is shown, and the old second row
        // moves to the top.
        waitForRows(list, 2);
        assertEquals("Workbench: episode 1", rowText(list, 0, R.id.title_text));
    }

    @Test
    public void aRowsContextMenuPlaysItAndTheControlsAndModesActOnIt() throws Exception {
        Podcast7916 list = openList();
        final AudioService player = services.audioService();
        // Entries are looked up by group id; row 0 offers nothing in group 15 at this point, while
        // group 14 is present.
        assertNull(contextItem(list, 0, 15));
        list.onContextItemSelected(contextItem(list, 0, 14));
        // Polled because preparing takes MEDIA_INFO's 100 ms of service time before playing is
        // true.
        waitFor(playing(player, "episode2.wav"));
        assertEquals("Workbench: episode 2", text(list, R.id.track_title));
        // 1100 ms of service time puts playback at 1.1 s, which the screen shows in minutes and
        // seconds as 0:01.
        services.runFor(1100);
        assertEquals("0:01", text(list, R.id.time_current));

        list.findViewById(R.id.pause).performClick();
        // run executes the service work the click queued, so the state check sees its effect.
        services.run();
        assertTrue(player.isPaused());
        list.findViewById(R.id.play).performClick();
        services.run();
        assertTrue(player.isPlaying());
        // Next moves from row 0's episode 2 to episode 1 in the following row; prev then returns
        // to episode 2.
        list.findViewById(R.id.next).performClick();
        waitFor(playing(player, "episode1.wav"));
        assertEquals("Workbench: episode 1", text(list, R.id.track_title));
        list.findViewById(R.id.prev).performClick();
        waitFor(playing(player, "episode2.wav"));
        list.findViewById(R.id.stop).performClick();
        services.run();
        assertTrue(player.isStopped());

        // The repeat indicator goes round its three modes; the menu sets one.
        Playlist playlist = player.getPlaylist();
        // The modes are read straight from the player's playlist object, not from the screen, so
        // each click must reach the player synchronously.
        list.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        list.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        shadowOf(list).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
        list.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        shadowOf(list).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);

        // Play after stop starts episode 2 again, the track that prev had left current.
        list.findViewById(R.id.play).performClick();
        waitFor(playing(player, "episode2.wav"));
        shadowOf(list).clickMenuItem(R.id.stop);
        services.run();
        assertTrue(player.isStopped());
    }

    @Test
    public void aRowsContextMenuDownloadsCancelsDeletesAndRewindsIt() throws Exception {
        Podcast7916 list = openList();
        final AudioCacheService cache = services.cacheService();
        final String episode1 = MEDIA + "episode1.wav";
        // The hold is set before the download is asked for, so the download stays in DOWNLOADING
        // long enough to be cancelled.
        CountDownLatch release = hold("episode1.wav");
        list.onContextItemSelected(contextItem(list, 1, 12));
        waitFor(rowShows(list, 1, label(list, CacheItem.CacheStatus.DOWNLOADING)));
        // While the download runs, row 1 no longer offers group 12.
        assertNull(contextItem(list, 1, 12));
        list.onContextItemSelected(contextItem(list, 1, 13));
        waitFor(rowShows(list, 1, label(list, CacheItem.CacheStatus.CANCELLED)));
        // Releasing after the cancel lets the blocked response finish; the file must still be
        // absent from the cache.
        release.countDown();
        assertFalse(cache.isInCache(episode1));

        // The hold handler is still registered but its latch is now zero, so this second download
        // is served at once.
        list.onContextItemSelected(contextItem(list, 1, 12));
        waitFor(inCache(cache, episode1, true));
        waitFor(rowShows(list, 1, label(list, CacheItem.CacheStatus.DOWNLOADED)));
        assertNull(contextItem(list, 1, 12));
        list.onContextItemSelected(contextItem(list, 1, 19));
        waitFor(inCache(cache, episode1, false));
        // Group 19 is offered only while the row's file is cached.
        assertNull(contextItem(list, 1, 19));

        // Download and play, then play from the cache: stopped, the row keeps its place until rewound.
        list.onContextItemSelected(contextItem(list, 2, 11));
        // Group 11 on row 2 both fetches and plays; isPlayingLocalFile shows playback reads the
        // cached copy, not the URL.
        waitFor(playing(services.audioService(), "welcome.wav"));
        assertTrue(services.audioService().isPlayingLocalFile());
        list.onContextItemSelected(contextItem(list, 2, 17));
        services.run();
        assertTrue(services.audioService().isStopped());
        list.onContextItemSelected(contextItem(list, 2, 15));
        waitFor(playing(services.audioService(), "welcome.wav"));
        // 1100 ms of play before stopping leaves a stored value above zero, which the row's
        // duration text shows starting with 0:01.
        services.runFor(1100);
        list.onContextItemSelected(contextItem(list, 2, 17));
        services.run();
        assertTrue(cache.getDownloadProgress(MEDIA + "welcome.wav") > 0);
        assertTrue(rowText(list, 2, R.id.duration_text).startsWith("0:01"));
        // Group 18 sets the stored value back to 0 and is then no longer offered.
        list.onContextItemSelected(contextItem(list, 2, 18));
        services.run();
        assertEquals(0, cache.getDownloadProgress(MEDIA + "welcome.wav"));
        assertNull(contextItem(list, 2, 18));
    }

    @Test
    public void aRowTapOpensItsEpisodeWhichPlaysPausesSeeksAndFollowsThePlayer() throws Exception {
        Podcast7916 list = openList();
        final AudioService player = services.audioService();
        row(list, 0).performClick();
        // open checks that the row tap started the episode screen and builds it from that very
        // intent, extras included.
        final Podcast7916_Episode episode = open(Podcast7916_Episode.class, shadowOf(list).getNextStartedActivity());
        // run lets pending service work fill the screen's fields before they are read.
        services.run();
        assertEquals("Workbench: episode 2", text(episode, R.id.title_text));
        // Row 0 reads as track 1 of 3; tracks are counted from one.
        assertEquals("1 of 3", text(episode, R.id.track_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.date_text).getVisibility());
        assertEquals("The second episode of Workbench.", text(episode, R.id.description_text));
        assertEquals("0:01", text(episode, R.id.time_total));

        episode.findViewById(R.id.play).performClick();
        waitFor(playing(player, "episode2.wav"));
        // No play mode is stored in this test, so the episode streams from its URL.
        assertTrue(player.isStreaming());
        episode.findViewById(R.id.pause).performClick();
        services.run();
        assertTrue(player.isPaused());
        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would, seeking to 2000 ms; the
        // screen then shows 0:02.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        services.run();
        assertEquals(2000, player.getCurrentPosition());
        assertEquals("0:02", text(episode, R.id.time_current));

        // Played to its end, the episode gives way to the next, and the screen follows.
        episode.findViewById(R.id.play).performClick();
        // After the seek to 2 s, about 1 s of the 3 s file remains; the poll waits on the screen's
        // track text, which moves on when the next track loads.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "2 of 3".equals(text(episode, R.id.track_text));
            }
        });
        assertEquals("Workbench: episode 1", text(episode, R.id.title_text));
        waitFor(playing(player, "episode1.wav"));
    }

    @Test
    public void inDownloadModeAnEpisodeDownloadsThenPlaysAndItsMenuActsOnIt() throws Exception {
        // commit writes synchronously, so the list opened next already reads DOWNLOAD as its play
        // mode.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast7916 list = openList();
        final AudioService player = services.audioService();
        final AudioCacheService cache = services.cacheService();
        final String welcome = MEDIA + "welcome.wav";
        row(list, 2).performClick();
        Podcast7916_Episode episode = open(Podcast7916_Episode.class, shadowOf(list).getNextStartedActivity());
        services.run();
        assertEquals("3 of 3", text(episode, R.id.track_text));
        // Nothing is cached yet, so the download item is shown.
        assertTrue(menu(episode).findItem(R.id.download).isVisible());

        episode.findViewById(R.id.play).performClick();
        waitFor(playing(player, "welcome.wav"));
        // In download mode play fetches the file first and plays the local copy; after that the
        // menu offers delete instead of download.
        assertTrue(player.isPlayingLocalFile());
        Menu menu = menu(episode);
        assertFalse(menu.findItem(R.id.download).isVisible());
        assertTrue(menu.findItem(R.id.delete).isVisible());
        services.runFor(1100);
        shadowOf(episode).clickMenuItem(R.id.rewind);
        services.run();
        // Rewind sets the stored value back to 0, and the screen shows 0:00.
        assertEquals(0, cache.getDownloadProgress(welcome));
        assertEquals("0:00", text(episode, R.id.time_current));
        shadowOf(episode).clickMenuItem(R.id.stop);
        services.run();
        assertTrue(player.isStopped());
        shadowOf(episode).clickMenuItem(R.id.delete);
        waitFor(inCache(cache, welcome, false));
        // Held before the download so it stays in progress while cancel is tried.
        CountDownLatch release = hold("welcome.wav");
        shadowOf(episode).clickMenuItem(R.id.download);
        waitFor(shows(episode, R.id.status_text, label(episode, CacheItem.CacheStatus.DOWNLOADING)));
        assertTrue(menu(episode).findItem(R.id.cancel_download).isVisible());
        shadowOf(episode).clickMenuItem(R.id.cancel_download);
        waitFor(shows(episode, R.id.status_text, label(episode, CacheItem.CacheStatus.CANCELLED)));
        // Releasing lets the blocked response finish; the handler then serves the next download
        // immediately.
        release.countDown();
        shadowOf(episode).clickMenuItem(R.id.download);
        waitFor(inCache(cache, welcome, true));

        // The list plays another episode, which the screen follows; a row tap brings the screen
        // back to this one, and "current episode" to the playing one.
        list.onContextItemSelected(contextItem(list, 0, 14));
        waitFor(playing(player, "episode2.wav"));
        // The episode screen follows the player to track 1 without being reopened.
        assertEquals("1 of 3", text(episode, R.id.track_text));
        row(list, 2).performClick();
        // Delivers the list's new intent to the episode screen already open, the last controller
        // in screens, as a reused activity would receive it.
        screens.get(screens.size() - 1).newIntent(shadowOf(list).getNextStartedActivity());
        assertEquals("3 of 3", text(episode, R.id.track_text));
        // The screen now shows track 3 while track 1 plays, so the menu offers the current track.
        assertTrue(menu(episode).findItem(R.id.goto_current_track).isVisible());
        shadowOf(episode).clickMenuItem(R.id.goto_current_track);
        assertEquals("1 of 3", text(episode, R.id.track_text));
        shadowOf(episode).clickMenuItem(R.id.preferences);
        // Only the started intent is checked; the preferences screen itself is covered by
        // PodcastPreferencesTest.
        assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theListsCurrentEpisodeOpensThePlayingOneAndBackAndUpReturn() throws Exception {
        Podcast7916 list = openList();
        // Hidden while nothing plays; it appears once a track is playing.
        assertFalse(menu(list).findItem(R.id.goto_current_track).isVisible());
        list.onContextItemSelected(contextItem(list, 1, 14));
        waitFor(playing(services.audioService(), "episode1.wav"));
        assertTrue(menu(list).findItem(R.id.goto_current_track).isVisible());
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        Podcast7916_Episode episode = open(Podcast7916_Episode.class, shadowOf(list).getNextStartedActivity());
        assertEquals("Workbench: episode 1", text(episode, R.id.title_text));

        episode.onBackPressed();
        // Back finishes the episode screen instead of opening another.
        assertTrue(episode.isFinishing());
        // android.R.id.home is the action bar's up button; it must start the launcher with
        // FLAG_ACTIVITY_CLEAR_TOP, so an existing launcher is brought back and the activities
        // above it are cleared.
        shadowOf(list).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(list).getNextStartedActivity();
        assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void theTrackInfoOfARowShowsItsTitleAndDescription() throws Exception {
        Podcast7916 list = openList();
        // Polled through waitFor, so a dialog that appears only after service work still counts;
        // it must be an AlertDialog and showing.
        Callable<Boolean> shown = new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
            }
        };
        list.onContextItemSelected(contextItem(list, 2, 6));
        waitFor(shown);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Welcome to Workbench", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A short hello before the first episode.", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());

        // The dialog is fetched again, so the second check reads the latest dialog and not the one
        // from row 2.
        list.onContextItemSelected(contextItem(list, 1, 6));
        waitFor(shown);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Workbench: episode 1", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The first episode of Workbench.", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void aCacheSyncRunningAsTheListStopsFinishesItsPass() throws Exception {
        Podcast7916 list = openList();
        final AudioCacheService cache = services.cacheService();
        // Marked playing while nothing plays: a sync's pass marks it stopped.
        cache.setStatus(MEDIA + "episode2.wav", CacheItem.CacheStatus.PLAYING);
        // The list's onStop is the step HeldSyncs runs while a sync is held at the cache; the wait
        // below shows the sync's pass still finished and marked the item STOPPED.
        HeldSyncs.stopWhileASyncWaitsAtTheCache(services, list::onStop);
        waitFor(() -> cache.getStatus(MEDIA + "episode2.wav") == CacheItem.CacheStatus.STOPPED);
    }

    @Test
    public void anEpisodeDownloadedWhileAnotherPlaysKeepsItsOwnPosition() throws Exception {
        Podcast7916 list = openList();
        final AudioService player = services.audioService();
        list.onContextItemSelected(contextItem(list, 0, 14));
        // At least 1000 ms into episode 2 before pausing, so a position carried over from it would
        // show as 1000 or more below.
        waitFor(() -> player.getCurrentPosition() >= 1000);
        list.findViewById(R.id.pause).performClick();
        row(list, 1).performClick();
        Podcast7916_Episode episode = open(Podcast7916_Episode.class, shadowOf(list).getNextStartedActivity());
        shadowOf(episode).clickMenuItem(R.id.download);
        waitFor(inCache(services.cacheService(), MEDIA + "episode1.wav", true));
        services.run();
        // Episode 1's stored value stays under 1000, so it did not take the paused episode's
        // position.
        assertTrue(services.cacheService().getDownloadProgress(MEDIA + "episode1.wav") < 1000);
    }

    @Test
    public void anEpisodeShowsNoBufferingWhileAnotherSectionStartsPlaying() throws Exception {
        Podcast7916 list = openList();
        row(list, 1).performClick();
        Podcast7916_Episode episode = open(Podcast7916_Episode.class, shadowOf(list).getNextStartedActivity());
        // A second section opened straight by intent, with no launcher step, while the Workbench
        // episode screen stays open.
        final Podcast4542 garden = open(Podcast4542.class, new Intent(app, Podcast4542.class));
        // Waits for its three rows through the public recyclerView field before its play button is
        // used.
        waitFor(() -> garden.recyclerView.getAdapter() != null && garden.recyclerView.getAdapter().getItemCount() == 3);
        // The player announces Garden Hours' first track while a Workbench episode is shown.
        garden.findViewById(R.id.play).performClick();
        services.run();
        // The status line must not show the buffering string, since the track being prepared
        // belongs to the other section.
        assertNotEquals(app.getString(R.string.buffering), text(episode, R.id.status_text));
    }

    @Test
    public void aTurnOfTheDeviceKeepsTheEpisodeChosenAfterTheLaunchEpisode() throws Exception {
        // AutoPlayTrack names a launch track, index 0; the test then picks track 1 and checks a
        // later restart keeps it.
        Podcast7916 list = open(Podcast7916.class, new Intent(app, Podcast7916.class).putExtra("AutoPlayTrack", 0));
        final AudioService player = services.audioService();
        waitForRows(list, 3);
        list.onContextItemSelected(contextItem(list, 1, 14));
        waitFor(playing(player, "episode1.wav"));

        // The player connects before the saved list is loaded, so a launch track waits for the
        // next start.
        waitForRows((Podcast7916) screens.get(0).recreate().get(), 3);
        // A full stop and start after the recreate is the next start at which a waiting launch
        // track could apply; 300 ms covers the 100 ms prepare, and episode 1 must still be
        // current.
        screens.get(0).pause().stop().start().resume();
        services.runFor(300);
        assertEquals(MEDIA + "episode1.wav", player.getCurrentItem().uri);
    }

    /** Opens the section from its launcher row and waits for the feed's episodes and the welcome item. */
    private Podcast7916 openList() throws Exception {
        // setup runs create, start and resume, so the launcher's list is laid out and its rows
        // exist as children.
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView rows = (ListView) launcher.findViewById(R.id.list);
        // The row index comes from AnalyticsHelper, so the test follows whatever order the
        // launcher lists sections in.
        int row = AnalyticsHelper.getActivityIndex(app, Podcast7916.class.getName());
        // The row index is passed as both position and id.
        rows.performItemClick(rows.getChildAt(row), row, row);
        Podcast7916 list = open(Podcast7916.class, shadowOf(launcher).getNextStartedActivity());
        waitForRows(list, 3);
        return list;
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // Fails early if the intent names another activity than the caller expects.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // Recorded so tearDown can end it.
        screens.add(controller);
        return controller.get();
    }

    private void waitForRows(Podcast7916 list, final int count) throws Exception {
        final RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Counts both adapter items and attached child views, so the rows are bound as
                // well as loaded and row can find their view holders.
                return rows.getAdapter() != null && rows.getAdapter().getItemCount() == count && rows.getChildCount() == count;
            }
        });
    }

    private static View row(Podcast7916 list, int position) {
        // The view holder is null for a position not laid out; callers run after waitForRows has
        // seen every row attached.
        return ((RecyclerView) list.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String rowText(Podcast7916 list, int position, int viewId) {
        TextView view = (TextView) row(list, position).findViewById(viewId);
        // A hidden view reads as null, so a comparison with an expected string fails instead of
        // matching stale text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** The entry of the row's context menu with the action group, or null when the menu lacks it. */
    private static MenuItem contextItem(Podcast7916 list, int position, int group) {
        // A fresh builder each call rebuilds the menu from the row's current state, so an entry's
        // presence reflects that moment.
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        row(list, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // The first entry with the group is returned; the order is whatever order the row adds
            // its entries in.
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private static Callable<Boolean> inCache(final AudioCacheService cache, final String uri, final boolean cached) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cache.isInCache(uri) == cached;
            }
        };
    }

    private static String label(Activity screen, CacheItem.CacheStatus status) {
        // Labels come from the status itself, so tests never hard-code the screen's strings.
        return status.getLabel(screen);
    }

    /** The host holds the file's downloads until the test counts the latch down. */
    private CountDownLatch hold(final String file) {
        final CountDownLatch release = new CountDownLatch(1);
        held.add(release);
        // The handler blocks the thread serving this request until the latch reaches zero, then
        // sends the file's bytes from the feed folder as read at that moment.
        server.addHandler("/podcasts/" + file, exchange -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and still sends the file, so the request is
                // answered.
                Thread.currentThread().interrupt();
            }
            FeedServer.send(exchange, 200, "audio/x-wav", Files.readAllBytes(new File(feed.getParentFile(), file).toPath()));
        });
        return release;
    }

    private static Callable<Boolean> shows(final Activity screen, final int viewId, final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(text(screen, viewId));
            }
        };
    }

    private static Callable<Boolean> rowShows(final Podcast7916 list, final int position, final String status) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return status.equals(rowText(list, position, R.id.status_text));
            }
        };
    }

    /** The options menu as the screen builds and prepares it. */
    private static Menu menu(Activity screen) {
        Menu menu = new RoboMenu(screen);
        // onPrepareOptionsMenu runs after creation as the framework would before showing it, so
        // items it changes are in their shown state.
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static Callable<Boolean> playing(final AudioService player, final String file) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both must hold: playing alone could still be the previous track.
                return player.isPlaying() && (MEDIA + file).equals(player.getCurrentItem().uri);
            }
        };
    }

    private static String text(Activity screen, int viewId) {
        return ((TextView) screen.findViewById(viewId)).getText().toString();
    }

    /** Runs the services until the condition holds; a busy machine's may take up to 30 s. */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        // Checks before each step, then advances 10 ms of service time; waited counts service
        // time, not wall clock, so after 3000 steps, 30000 ms, the assert fails.
        for (int waited = 0; !condition.call(); waited += 10) {
            assertTrue("timed out", waited < 30000);
            services.runFor(10);
        }
    }
}
