/*
 * Drives the Podcast6931 list and episode screens under Robolectric as a user would, against a
 * local feed server and simulated media. Each test opens the list through the launcher row, then
 * acts on it with row context menus, options menus, clicks and a seek bar, and checks the audio
 * and cache services and the shown text. startHosts copies the feed stubs into a temporary folder,
 * starts the server, holds back the welcome file and registers every episode with
 * ShadowMediaPlayer. Every helper action ends with host.run(), and await polls while advancing
 * real time, the main looper and the services, so background work can finish. stopHosts must
 * release the latch before the host and server go down.
 */
package com.mivorio.dev137436.app252888;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.view.menu.MenuBuilder;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubs.FeedServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/** The Podcast6931 section as a user runs it from the launcher, on the test's own feed and audio host. */
@RunWith(RobolectricTestRunner.class)
public class Podcast6931SectionTest {
    /**
     * Prefix of every episode URL; tests compare the player's current item uri against MEDIA plus
     * a file name, so the feed's enclosures must use this prefix.
     */
    private static final String MEDIA = "http://localhost:8089/podcasts/";
    /**
     * Every file here is registered with the shadow player twice, under its streamed URL and under
     * its cache path.
     */
    private static final String[] FILES = {"episode1.wav", "episode2.wav", "welcome.wav"};
    /** Each episode plays 3 s and takes 0.1 s to prepare. */
    private static final int DURATION = 3000;

    /**
     * A fresh folder per test, so the refresh test's rewrite of the feed never reaches the stubs
     * on disk or other tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private FeedServer server;
    private File feed;
    private ServiceHost host;
    /**
     * Counted down only in stopHosts; until then the welcome handler blocks, which keeps that
     * download in progress for the cancel checks.
     */
    private final CountDownLatch testEnded = new CountDownLatch(1);

    @Before
    public void startHosts() throws Exception {
        // Set before the ServiceHost is built, so the services see mounted storage from their
        // start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File podcasts = folder.newFolder("podcasts");
        // The path is relative to the working directory; listFiles returns null if the folder is
        // absent, which fails here with a NullPointerException.
        for (File file : new File("stubs/feeds/podcasts").listFiles()) {
            Files.copy(file.toPath(), new File(podcasts, file.getName()).toPath());
        }
        // Kept so a test can rewrite the feed in place; the next fetch then serves the changed
        // copy.
        feed = new File(podcasts, "Podcast6931.xml");
        server = new FeedServer(FeedServer.DEFAULT_PORT, folder.getRoot()).start();
        // The welcome file is sent once the test ends, so its download goes on meanwhile.
        final byte[] welcome = Files.readAllBytes(new File(podcasts, "welcome.wav").toPath());
        server.addHandler("/podcasts/welcome.wav", exchange -> {
            try {
                // Runs on the server's request thread, so only that request waits while the test
                // goes on.
                testEnded.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and still sends the file, so the request is always
                // answered.
                Thread.currentThread().interrupt();
            }
            FeedServer.send(exchange, 200, "audio/x-wav", welcome);
        });
        // Built after the storage state is set and the server is running.
        host = new ServiceHost(app);
        // The player's media, streamed and downloaded.
        for (String file : FILES) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MEDIA + file), new ShadowMediaPlayer.MediaInfo(DURATION, 100));
            // The cached path comes from the cache service itself, so playback after a download
            // finds media info just as streaming does.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.cacheService().getFilePath(MEDIA + file)), new ShadowMediaPlayer.MediaInfo(DURATION, 100));
        }
    }

    @After
    public void stopHosts() {
        // Releases any held welcome request first, so the handler returns before the host is
        // destroyed and the server stops.
        testEnded.countDown();
        host.destroy();
        server.stop();
    }

    @Test
    public void theLauncherRowShowsTheFeedsEpisodesAndRefreshFetchesItAgain() throws Exception {
        Podcast6931 list = openList();
        assertEquals("Trail Notes", list.getTitle().toString());
        // Three rows: episode 2, episode 1 and the welcome, newest first.
        assertEquals(3, rows(list).getAdapter().getItemCount());
        assertEquals("Trail Notes: episode 2", text(row(list, 0), R.id.title_text));
        assertEquals("0:01", text(row(list, 0), R.id.duration_text));
        assertEquals("Welcome to Trail Notes", text(row(list, 2), R.id.title_text));

        // Changes only the first row's title in the served copy; the refresh must fetch again for
        // the new title to appear, so the check polls.
        Files.write(feed.toPath(), new String(Files.readAllBytes(feed.toPath()), StandardCharsets.UTF_8)
                .replace("Trail Notes: episode 2", "Trail Notes: the second walk").getBytes(StandardCharsets.UTF_8));
        shadowOf(list).clickMenuItem(R.id.refresh);
        await("the feed fetched again", () -> "Trail Notes: the second walk".equals(text(row(list, 0), R.id.title_text)));
    }

    @Test
    public void aRowsStreamPlaysItsEpisodeWhichTheControlsAndTheMenuDrive() throws Exception {
        final Podcast6931 list = openList();
        final AudioService audio = host.audioService();
        // Row 0 is episode 2, so the stream and the expected uri below both name episode2.wav.
        choose(list, 0, R.string.audio_context_menu_stream);
        await("episode 2 playing", audio::isPlaying);
        assertEquals(MEDIA + "episode2.wav", audio.getCurrentItem().uri);
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.playing_indicator).getVisibility());
        assertEquals("Trail Notes: episode 2", text(list.getWindow().getDecorView(), R.id.track_title));
        // The elapsed time comes from periodic updates, so it is awaited rather than asserted at
        // once.
        await("the elapsed time", () -> "0:01".equals(text(list.getWindow().getDecorView(), R.id.time_current)));

        click(list, R.id.pause);
        assertTrue(audio.isPaused());
        click(list, R.id.play);
        assertTrue(audio.isPlaying());
        click(list, R.id.next);
        // next goes from episode 2 to episode 1, following the list order.
        await("episode 1 playing", () -> audio.isPlaying() && (MEDIA + "episode1.wav").equals(audio.getCurrentItem().uri));
        click(list, R.id.prev);
        await("episode 2 again", () -> audio.isPlaying() && (MEDIA + "episode2.wav").equals(audio.getCurrentItem().uri));
        click(list, R.id.stop);
        assertTrue(audio.isStopped());

        // Each indicator click moves repeat on one step: ONE_TRACK, then ALL_TRACKS; the options
        // menu item sets OFF directly.
        click(list, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        click(list, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        shadowOf(list).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
        // Shuffle toggles between SHUFFLE and SEQUENTIAL on each click, while the menu item forces
        // SHUFFLE.
        click(list, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        click(list, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        shadowOf(list).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());

        choose(list, 2, R.string.audio_context_menu_stream);
        await("the welcome playing", audio::isPlaying);
        // Stops through the options menu this time rather than the on-screen button; host.run()
        // lets the service apply it.
        shadowOf(list).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(audio.isStopped());
    }

    @Test
    public void aRowsDownloadsAreStartedCancelledDeletedAndRewoundFromItsMenu() throws Exception {
        final Podcast6931 list = openList();
        final AudioService audio = host.audioService();
        final AudioCacheService downloads = host.cacheService();
        choose(list, 0, R.string.audio_context_menu_download);
        await("episode 2 downloaded", () -> "Downloaded".equals(text(row(list, 0), R.id.status_text)));
        assertTrue(downloads.isInCache(MEDIA + "episode2.wav"));
        choose(list, 0, R.string.audio_context_menu_delete);
        // Deletion runs in the background, so it is polled; the toast is checked only after it
        // completes.
        await("episode 2 deleted", () -> !downloads.isInCache(MEDIA + "episode2.wav"));
        assertEquals(list.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());

        choose(list, 0, R.string.audio_context_menu_stream);
        // A streamed row shows its position over its duration, as "0:01 / ..." once it has played
        // a second.
        await("its position kept", () -> text(row(list, 0), R.id.duration_text).startsWith("0:01 / "));
        choose(list, 1, R.string.audio_context_menu_download_and_play);
        await("episode 1 played once downloaded", () -> audio.isPlaying() && (MEDIA + "episode1.wav").equals(audio.getCurrentItem().uri));
        assertTrue(audio.isPlayingLocalFile());
        // After a rewind the row shows only the duration again, with no position part.
        choose(list, 0, R.string.audio_context_menu_rewind);
        assertEquals("0:01", text(row(list, 0), R.id.duration_text));

        choose(list, 2, R.string.audio_context_menu_download);
        // The welcome request is held by testEnded, so the row stays at "Downloading" until it is
        // cancelled.
        await("the welcome downloading", () -> "Downloading".equals(text(row(list, 2), R.id.status_text)));
        choose(list, 2, R.string.audio_context_menu_cancel_download);
        await("its download cancelled", () -> "Download cancelled".equals(text(row(list, 2), R.id.status_text)));
    }

    @Test
    public void aRowsTapOpensItsEpisodeWhichPlaysSeeksAndFollowsThePlayer() throws Exception {
        Podcast6931 list = openList();
        final AudioService audio = host.audioService();
        final Podcast6931_Episode episode = openEpisode(list, 1);
        View screen = episode.getWindow().getDecorView();
        assertEquals("Trail Notes: episode 1", text(screen, R.id.title_text));
        // Row 1 is the second of three episodes in list order.
        assertEquals("2 of 3", text(screen, R.id.track_text));
        assertTrue(text(screen, R.id.date_text).length() > 0);
        assertEquals("The first episode of Trail Notes.", text(screen, R.id.description_text));
        assertEquals("0:01", text(screen, R.id.time_total));

        click(episode, R.id.play);
        await("episode 1 playing", audio::isPlaying);
        assertEquals(MEDIA + "episode1.wav", audio.getCurrentItem().uri);
        assertTrue(audio.isStreaming());
        click(episode, R.id.pause);
        assertTrue(audio.isPaused());
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        // setProgress reports fromUser as false, so the listener is called again with true, as a
        // drag would call it.
        seekBar.setProgress(2000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.run();
        assertEquals(2000, audio.getCurrentPosition());
        assertEquals("0:02", text(screen, R.id.time_current));

        // Playing from 2000 of 3000 ms lets the episode end within await's limit; the player moves
        // to the next track and the screen follows it to the welcome.
        click(episode, R.id.play);
        await("the next episode shown", () -> "Welcome to Trail Notes".equals(text(screen, R.id.title_text)));
        assertEquals("3 of 3", text(screen, R.id.track_text));
    }

    @Test
    public void anEpisodesMenuGoesToTheCurrentTrackRewindsStopsDownloadsDeletesOpensPreferencesAndCancels() throws Exception {
        Podcast6931 list = openList();
        final AudioService audio = host.audioService();
        final AudioCacheService downloads = host.cacheService();
        choose(list, 0, R.string.audio_context_menu_stream);
        // Waiting until a second in makes the rewind's drop below 500 ms observable.
        await("episode 2 a second in", () -> audio.getCurrentPosition() >= 1000);
        final Activity episode = openEpisode(list, 1);
        final View screen = episode.getWindow().getDecorView();
        // The screen was opened on episode 1; going to the current track switches it to the
        // playing episode 2.
        menu(episode, R.id.goto_current_track);
        assertEquals("Trail Notes: episode 2", text(screen, R.id.title_text));
        menu(episode, R.id.rewind);
        assertTrue(audio.getCurrentPosition() < 500);
        assertEquals("0:00", text(screen, R.id.time_current));
        menu(episode, R.id.stop);
        assertTrue(audio.isStopped());

        menu(episode, R.id.download);
        await("episode 2 downloaded", () -> "Downloaded".equals(text(screen, R.id.status_text)));
        menu(episode, R.id.delete);
        await("episode 2 deleted", () -> !downloads.isInCache(MEDIA + "episode2.wav"));
        menu(episode, R.id.preferences);
        // Preferences are started through the application, so its shadow records the intent rather
        // than the activity's.
        assertEquals(PodcastPreferences.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        final Activity welcome = openEpisode(list, 2);
        menu(welcome, R.id.download);
        await("the welcome downloading", () -> "Downloading".equals(text(welcome.getWindow().getDecorView(), R.id.status_text)));
        menu(welcome, R.id.cancel_download);
        await("its download cancelled", () -> "Download cancelled".equals(text(welcome.getWindow().getDecorView(), R.id.status_text)));
    }

    @Test
    public void theListsMenuOpensTheEpisodeOfThePlayingItem() throws Exception {
        Podcast6931 list = openList();
        choose(list, 1, R.string.audio_context_menu_stream);
        await("episode 1 playing", host.audioService()::isPlaying);
        menu(list, R.id.goto_current_track);
        Intent open = shadowOf(list).getNextStartedActivity();
        Activity episode = Robolectric.buildActivity(Podcast6931_Episode.class, open).setup().get();
        assertEquals("Trail Notes: episode 1", text(episode.getWindow().getDecorView(), R.id.title_text));
    }

    @Test
    public void aPlayModeChosenInThePreferencesMakesTheEpisodesPlayButtonDownloadThenPlay() throws Exception {
        Podcast6931 list = openList();
        menu(list, R.id.preferences);
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class, shadowOf(list).getNextStartedActivity()).setup().get();
        // Lets the preferences activity attach its fragment before findFragmentById looks for it.
        host.run();
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) preferences.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // Setting the value writes the play mode, which the episode's play button then reads.
        playMode.setValue("DOWNLOAD");

        final AudioService audio = host.audioService();
        Activity episode = openEpisode(list, 0);
        click(episode, R.id.play);
        await("episode 2 played once downloaded", () -> audio.isPlaying() && (MEDIA + "episode2.wav").equals(audio.getCurrentItem().uri));
        assertTrue(audio.isPlayingLocalFile());
        assertTrue(host.cacheService().isInCache(MEDIA + "episode2.wav"));
    }

    @Test
    public void upLeadsToTheLauncherAndBackFromAnEpisodeToTheList() throws Exception {
        Podcast6931 list = openList();
        Activity episode = openEpisode(list, 0);
        episode.onBackPressed();
        // Back finishes the episode screen and returns to the list.
        assertTrue(episode.isFinishing());
        shadowOf(list).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(list).getNextStartedActivity();
        assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
        // Up from the list reopens the launcher with FLAG_ACTIVITY_CLEAR_TOP set.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void theTrackInfoOfARowShowsItsTitleAndDescription() throws Exception {
        Podcast6931 list = openList();
        // Reused for both dialogs; each time it checks the latest dialog, which the second choice
        // replaces.
        Callable<Boolean> shown = () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
        choose(list, 1, R.string.audio_context_menu_track_info);
        await("the track info", shown);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Trail Notes: episode 1", text(dialog, R.id.title_text));
        assertEquals("The first episode of Trail Notes.", text(dialog, R.id.description_text));

        choose(list, 0, R.string.audio_context_menu_track_info);
        await("the second track info", shown);
        dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Trail Notes: episode 2", text(dialog, R.id.title_text));
        assertEquals("The second episode of Trail Notes.", text(dialog, R.id.description_text));
    }

    @Test
    public void aCacheSyncRunningAsTheListStopsFinishesItsPass() throws Exception {
        Podcast6931 list = openList();
        final AudioCacheService cache = host.cacheService();
        // Marked playing while nothing plays: a sync's pass marks it stopped.
        cache.setStatus(MEDIA + "episode2.wav", CacheItem.CacheStatus.PLAYING);
        HeldSyncs.stopWhileASyncWaitsAtTheCache(host, list::onStop);
        await("the first sync's pass", () -> cache.getStatus(MEDIA + "episode2.wav") == CacheItem.CacheStatus.STOPPED);
    }

    @Test
    public void anEpisodeDownloadedWhileAnotherPlaysKeepsItsOwnPosition() throws Exception {
        Podcast6931 list = openList();
        final AudioService audio = host.audioService();
        final AudioCacheService downloads = host.cacheService();
        choose(list, 0, R.string.audio_context_menu_stream);
        await("episode 2 a second in", () -> audio.getCurrentPosition() >= 1000);
        // Pauses episode 2 at one second or more, so its position is fixed before episode 1 is
        // downloaded.
        click(list, R.id.pause);
        final Activity episode = openEpisode(list, 1);
        menu(episode, R.id.download);
        await("episode 1 downloaded", () -> "Downloaded".equals(text(episode.getWindow().getDecorView(), R.id.status_text)));
        // Episode 1's recorded value stays below the 1000 ms episode 2 had reached, so the
        // download carries none of the other episode's position.
        assertTrue(downloads.getDownloadProgress(MEDIA + "episode1.wav") < 1000);
    }

    @Test
    public void anEpisodeShowsNoBufferingWhileAnotherSectionStartsPlaying() throws Exception {
        Podcast6931_Episode episode = openEpisode(openList(), 1);
        Podcast4542 garden = Robolectric.buildActivity(Podcast4542.class).setup().get();
        // Garden Hours loads its own feed, so the check waits until its three episodes are in the
        // adapter.
        await("Garden Hours' episodes", () -> rows(garden).getAdapter() != null && rows(garden).getAdapter().getItemCount() == 3);
        // The player announces Garden Hours' first track while a Trail Notes episode is shown.
        click(garden, R.id.play);
        // The Trail Notes screen must ignore the other section's playback state, so it does not
        // show buffering.
        assertNotEquals(app.getString(R.string.buffering), text(episode.getWindow().getDecorView(), R.id.status_text));
    }

    @Test
    public void aTurnOfTheDeviceLeavesTheStoppedPlayerOnTheEpisodeChosenAfterTheLaunchEpisode() throws Exception {
        ActivityController<Podcast6931> controller = Robolectric.buildActivity(Podcast6931.class,
                new Intent(app, Podcast6931.class).putExtra("AutoPlayTrack", 0)).setup();
        final AudioService audio = host.audioService();
        await("the launch episode playing", () -> audio.isPlaying() && (MEDIA + "episode2.wav").equals(audio.getCurrentItem().uri));
        choose(controller.get(), 1, R.string.audio_context_menu_stream);
        await("episode 1 playing", () -> audio.isPlaying() && (MEDIA + "episode1.wav").equals(audio.getCurrentItem().uri));
        click(controller.get(), R.id.stop);

        // Recreate rebuilds the activity as a rotation does; the runFor(300) that follows gives
        // the services time to act, and the player must stay stopped on episode 1, not restart the
        // launch episode.
        controller.recreate();
        host.runFor(300);
        assertTrue(audio.isStopped());
        assertEquals(MEDIA + "episode1.wav", audio.getCurrentItem().uri);
    }

    /** The list, opened from the launcher's row, once it shows its episodes. */
    private Podcast6931 openList() throws Exception {
        Activity launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView sections = (ListView) launcher.findViewById(R.id.list);
        // The section's row position in the launcher list; getChildAt needs that row to be laid
        // out.
        int position = AnalyticsHelper.getActivityIndex(app, Podcast6931.class.getName());
        sections.performItemClick(sections.getChildAt(position), position, position);
        final Podcast6931 list = Robolectric.buildActivity(Podcast6931.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        // More than two items means all three episodes of the feed are shown.
        await("the episodes", () -> rows(list).getAdapter() != null && rows(list).getAdapter().getItemCount() > 2);
        return list;
    }

    private Podcast6931_Episode openEpisode(Activity list, int position) throws Exception {
        // Tapping a row only records the start intent; the episode activity is then built from
        // that intent and set up.
        row(list, position).performClick();
        Podcast6931_Episode episode = Robolectric.buildActivity(Podcast6931_Episode.class, shadowOf(list).getNextStartedActivity()).setup().get();
        host.run();
        return episode;
    }

    /** The entry titled title of the row's context menu, as a long press shows it, chosen. */
    private void choose(Activity list, int position, int title) throws Exception {
        // A context menu built through a hidden platform class, the kind a long press creates; the
        // row's creator fills it and entries are matched by title, not id.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(list);
        row(list, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(list.getString(title))) {
                list.onContextItemSelected(menu.getItem(i));
                host.run();
                return;
            }
        }
        // Reached only when no entry has that title, such as one the row's state leaves out.
        fail("No " + list.getString(title) + " in the menu of row " + position);
    }

    /** The item id of the screen's options menu, as the menu shows it, chosen. */
    private void menu(Activity activity, int id) throws Exception {
        // A fresh menu on each call, so onPrepareOptionsMenu reflects the screen's current state,
        // and an item is chosen only after it is asserted visible.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(id).getTitle() + " shown", menu.findItem(id).isVisible());
        activity.onOptionsItemSelected(menu.findItem(id));
        host.run();
    }

    private void click(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        host.run();
    }

    /** Lets real time, the main thread's clock and the services go on until condition holds. */
    private void await(String what, Callable<Boolean> condition) throws Exception {
        // Waits about ten seconds in 10 ms steps; the time the condition itself takes is not
        // counted, so the real wait can be longer.
        for (int waited = 0; !condition.call(); waited += 10) {
            if (waited > 10000) {
                fail("Timed out waiting for " + what);
            }
            // Sleeping in real time lets the server and download threads progress, while idleFor
            // runs the main looper's tasks due within the step.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            host.run();
        }
    }

    private static RecyclerView rows(Activity list) {
        return (RecyclerView) list.findViewById(R.id.recycler);
    }

    private static View row(Activity list, int position) {
        RecyclerView rows = rows(list);
        // Measuring and laying out at 480 by 800 makes the RecyclerView bind its rows;
        // findViewByPosition returns null for a position that is not laid out.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        return rows.getLayoutManager().findViewByPosition(position);
    }

    /** The text, or "" while the view is hidden or its row is being redrawn. */
    private static String text(View view, int id) {
        // A null row, as row() returns while a position is not laid out, reads as empty, so awaits
        // keep polling rather than failing.
        if (view == null) {
            return "";
        }
        TextView text = (TextView) view.findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }
}
