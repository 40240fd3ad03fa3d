/*
 * Runs the Podcast4542 list and episode screens under Robolectric, as a user reaches them from the
 * launcher, against a FeedServer that serves per-test copies of the stub feed files. Each test
 * opens the list through openList, acts through choose (row context menu), clickMenu (options
 * menu) or plain view clicks, and checks state on the screens and on the audio and cache services
 * that ServiceHost exposes. Asynchronous work only moves forward when host.run or host.runFor is
 * called, so every wait goes through await, which advances the host in 10 ms steps. The
 * welcome.wav request is held on a latch so its download stays running until tearDown releases it.
 */
package com.mivorio.dev137436.app252888;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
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
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/** The Podcast4542 section as a user runs it from the launcher, on the test's own feed and audio host. */
@RunWith(RobolectricTestRunner.class)
public class Podcast4542SectionTest {
    /**
     * Prefix joined to each media file name, both when registering sources with ShadowMediaPlayer
     * and when comparing against the player's current item URI.
     */
    private static final String MEDIA = "http://localhost:8089/podcasts/";
    /** Each episode plays 3 s and takes 0.1 s to prepare. */
    private static final int DURATION = 3000;

    /**
     * Gives each test a fresh folder that is removed afterwards, so the refresh test's rewrite of
     * the feed never reaches another test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Fields set up fresh for every test in setUp and shared by the tests and helpers.
     */
    private Application app;
    private FeedServer server;
    /**
     * Hosts the audio and cache services the screens bind to; its run and runFor calls are what
     * advance their queued work.
     */
    private ServiceHost host;
    private File feed;
    /**
     * Starts at count 1, so the welcome.wav handler blocks until tearDown counts it down once.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Kept so that tests can drive the list's lifecycle themselves: recreating it, or leaving it
     * while syncs are in progress.
     */
    private ActivityController<Podcast4542> listController;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Reports external storage as mounted, so any code that checks the storage state finds it
        // available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File podcasts = folder.newFolder("podcasts");
        // The path is relative to the working directory; if the folder is missing, listFiles
        // returns null and setUp fails here.
        for (File file : new File("stubs/feeds/podcasts").listFiles()) {
            Files.copy(file.toPath(), new File(podcasts, file.getName()).toPath());
            // Registers each served URL with a 3000 ms duration and a 100 ms preparation delay, so
            // that streaming any of these files has known timing in the shadow player.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MEDIA + file.getName()), new ShadowMediaPlayer.MediaInfo(DURATION, 100));
        }
        // This is the copy the server reads, so writing to it changes what the next fetch returns.
        feed = new File(podcasts, "Podcast4542.xml");
        // The server root is the temporary folder, so request paths under podcasts/ resolve to the
        // copied files.
        server = new FeedServer(FeedServer.DEFAULT_PORT, folder.getRoot()).start();
        host = new ServiceHost(app);
        // The welcome file is sent once the test lets it go, so its download stays running meanwhile.
        final byte[] welcome = Files.readAllBytes(new File(podcasts, "welcome.wav").toPath());
        // Registered for this one path, this handler answers in place of the copied file.
        server.addHandler("/podcasts/welcome.wav", exchange -> {
            try {
                // Blocks the thread that handles the request until the latch opens, which never
                // happens before tearDown.
                release.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and then still sends the file, so the request is
                // answered even when it is interrupted.
                Thread.currentThread().interrupt();
            }
            FeedServer.send(exchange, 200, "audio/x-wav", welcome);
        });
    }

    @After
    public void tearDown() {
        // Opens the latch before the host and server are shut down, so that a held welcome.wav
        // request can return instead of staying blocked.
        release.countDown();
        host.destroy();
        server.stop();
    }

    @Test
    public void theLauncherRowOpensTheEpisodesOfTheFeedAndRefreshFetchesItAgain() throws Exception {
        Podcast4542 list = openList();
        assertEquals("Garden Hours", list.getTitle().toString());
        // The stub feed holds three items. The newest, episode 2, is row 0, episode 1 is row 1 and
        // the welcome item is row 2; every test relies on this order.
        assertEquals(3, rows(list).getAdapter().getItemCount());
        assertEquals("Garden Hours: episode 2", text(row(list, 0), R.id.title_text));
        assertEquals("0:01", text(row(list, 0), R.id.duration_text));
        assertEquals("Welcome to Garden Hours", text(row(list, 2), R.id.title_text));

        // Rewrites the served copy on disk. Only the title changes, so the row count stays at 3.
        Files.write(feed.toPath(), new String(Files.readAllBytes(feed.toPath()), StandardCharsets.UTF_8)
                .replace("Garden Hours: episode 2", "Garden Hours: episode 2, again").getBytes(StandardCharsets.UTF_8));
        shadowOf(list).clickMenuItem(R.id.refresh);
        // The refetch is asynchronous, and text returns "" while the row is hidden or missing, so
        // the condition only holds once the new title is bound.
        await("the feed fetched again", () -> "Garden Hours: episode 2, again".equals(text(row(list, 0), R.id.title_text)));
    }

    @Test
    public void aRowsStreamPlaysItsEpisodeWhichTheControlsAndTheMenuDrive() throws Exception {
        Podcast4542 list = openList();
        AudioService player = host.audioService();
        // Row 0 is episode 2, which is why the current item is expected to be episode2.wav.
        choose(list, 0, R.string.audio_context_menu_stream);
        await("episode 2 playing", player::isPlaying);
        assertEquals(MEDIA + "episode2.wav", player.getCurrentItem().uri);
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.playing_indicator).getVisibility());
        assertEquals(View.INVISIBLE, row(list, 1).findViewById(R.id.playing_indicator).getVisibility());
        assertEquals("Garden Hours: episode 2", ((TextView) list.findViewById(R.id.track_title)).getText().toString());
        // With 100 ms of preparation, the clock reaches 0:01 only after about 1.1 s of host time,
        // so this is polled rather than asserted.
        await("the elapsed time", () -> "0:01".equals(((TextView) list.findViewById(R.id.time_current)).getText().toString()));

        list.findViewById(R.id.pause).performClick();
        // The click only queues work for the service, and the state is read once run has drained
        // it.
        host.run();
        assertTrue(player.isPaused());
        list.findViewById(R.id.play).performClick();
        host.run();
        assertTrue(player.isPlaying());
        list.findViewById(R.id.next).performClick();
        // From row 0, next moves to row 1, which is episode 1. Previous then returns to episode 2.
        await("episode 1 playing", () -> player.isPlaying() && (MEDIA + "episode1.wav").equals(player.getCurrentItem().uri));
        list.findViewById(R.id.prev).performClick();
        await("episode 2 again", () -> player.isPlaying() && (MEDIA + "episode2.wav").equals(player.getCurrentItem().uri));
        list.findViewById(R.id.stop).performClick();
        host.run();
        assertTrue(player.isStopped());

        // Two taps on the indicator step the repeat mode to ONE_TRACK and then ALL_TRACKS, while
        // the menu item sets OFF directly.
        list.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);
        list.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
        shadowOf(list).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, player.getPlaylist().repeatMode);
        // Each tap on the shuffle indicator toggles between SHUFFLE and SEQUENTIAL. The menu item
        // then sets SHUFFLE directly.
        list.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        list.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
        shadowOf(list).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());

        // A row can still be streamed after the controls have stopped the player. The options
        // menu's stop then stops it as the control button did.
        choose(list, 1, R.string.audio_context_menu_stream);
        await("episode 1 playing", player::isPlaying);
        shadowOf(list).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(player.isStopped());
    }

    @Test
    public void aRowsDownloadsAreStartedCancelledDeletedAndRewoundFromItsMenu() throws Exception {
        Podcast4542 list = openList();
        AudioService player = host.audioService();
        choose(list, 0, R.string.audio_context_menu_download);
        // The status text is read from the row itself, so this also checks that the list redraws
        // when the cache changes.
        await("episode 2 downloaded", () -> "Downloaded".equals(text(row(list, 0), R.id.status_text)));
        assertTrue(host.cacheService().isInCache(MEDIA + "episode2.wav"));
        choose(list, 0, R.string.audio_context_menu_delete);
        await("episode 2 deleted", () -> !host.cacheService().isInCache(MEDIA + "episode2.wav"));
        // Deleting a download from the row menu must also show the deleted-file toast.
        assertEquals(list.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());

        choose(list, 0, R.string.audio_context_menu_stream);
        await("episode 2 playing", player::isPlaying);
        // While episode 2 plays, its row's duration text carries a position prefix ("0:01 / ...")
        // instead of the plain length.
        await("its position kept", () -> text(row(list, 0), R.id.duration_text).startsWith("0:01 / "));
        // Download-and-play on row 1 switches the player to episode 1. The local copy plays
        // because openList registered the cache paths with the shadow player.
        choose(list, 1, R.string.audio_context_menu_download_and_play);
        await("episode 1 played once downloaded", () -> player.isPlaying() && (MEDIA + "episode1.wav").equals(player.getCurrentItem().uri));
        assertTrue(player.isPlayingLocalFile());
        // Rewind on the row that is no longer playing clears its kept position, so the row goes
        // back to the plain "0:01".
        choose(list, 0, R.string.audio_context_menu_rewind);
        assertEquals("0:01", text(row(list, 0), R.id.duration_text));

        // welcome.wav is held by the latched handler, so its status stays Downloading until the
        // cancel below.
        choose(list, 2, R.string.audio_context_menu_download);
        await("the welcome downloading", () -> "Downloading".equals(text(row(list, 2), R.id.status_text)));
        choose(list, 2, R.string.audio_context_menu_cancel_download);
        await("the download cancelled", () -> "Download cancelled".equals(text(row(list, 2), R.id.status_text)));
    }

    @Test
    public void aRowTapOpensItsEpisodeWhosePlayerAndMenuDriveItUntilTheNextEpisode() throws Exception {
        Podcast4542 list = openList();
        AudioService player = host.audioService();
        choose(list, 1, R.string.audio_context_menu_stream);
        await("episode 1 playing", player::isPlaying);
        // Row 0 (episode 2) is opened while episode 1 plays, so the screen first shows a track
        // other than the player's.
        row(list, 0).performClick();
        Podcast4542_Episode episode = openEpisode(list);
        assertEquals("Garden Hours: episode 2", text(episode, R.id.title_text));
        // The track text is one-based: row 0 reads "1 of 3".
        assertEquals("1 of 3", text(episode, R.id.track_text));
        assertEquals("The second episode of Garden Hours.", text(episode, R.id.description_text));
        assertEquals("0:01", text(episode, R.id.time_total));
        assertFalse(text(episode, R.id.date_text).isEmpty());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());

        // Go-to-current-track jumps the screen to the playing episode, row 1 ("2 of 3"), whose
        // button shows pause.
        clickMenu(episode, R.id.goto_current_track);
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        episode.findViewById(R.id.pause).performClick();
        host.run();
        assertTrue(player.isPaused());
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        // Calls the listener directly, as a user drag would, with a 2000 ms position that reads
        // "0:02".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.run();
        assertEquals("0:02", text(episode, R.id.time_current));
        assertEquals(2000, player.getCurrentPosition());
        clickMenu(episode, R.id.rewind);
        assertEquals(0, player.getCurrentPosition());
        assertEquals("0:00", text(episode, R.id.time_current));
        clickMenu(episode, R.id.stop);
        assertTrue(player.isStopped());

        clickMenu(episode, R.id.download);
        await("episode 1 downloaded", () -> host.cacheService().isInCache(MEDIA + "episode1.wav"));
        clickMenu(episode, R.id.delete);
        await("episode 1 deleted", () -> !host.cacheService().isInCache(MEDIA + "episode1.wav"));
        assertEquals(list.getString(R.string.status_deleted), text(episode, R.id.status_text));

        // The local copy was just deleted, so play has to stream episode 1.
        episode.findViewById(R.id.play).performClick();
        await("episode 1 streaming", player::isPlaying);
        assertTrue(player.isStreaming());
        // Episode 1 runs 3000 ms. When it ends the player moves to the welcome item, and the
        // screen follows to "3 of 3".
        await("the player's next episode shown", () -> "3 of 3".equals(text(episode, R.id.track_text)));
        assertEquals("Welcome to Garden Hours", text(episode, R.id.title_text));
        clickMenu(episode, R.id.download);
        // The welcome download is held by the latched handler, so it stays DOWNLOADING long enough
        // for the cancel to reach it.
        await("the welcome downloading", () -> host.cacheService().getStatus(MEDIA + "welcome.wav") == CacheItem.CacheStatus.DOWNLOADING);
        clickMenu(episode, R.id.cancel_download);
        await("the download cancelled", () -> "Download cancelled".equals(text(episode, R.id.status_text)));

        clickMenu(episode, R.id.preferences);
        // The preferences menu item only starts the preferences screen, so checking the started
        // intent is enough.
        assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theListsCurrentEpisodeItemOpensTheEpisodePlaying() throws Exception {
        Podcast4542 list = openList();
        // Streams row 1 so that the playing episode differs from row 0, which a tap would open.
        choose(list, 1, R.string.audio_context_menu_stream);
        await("episode 1 playing", host.audioService()::isPlaying);
        clickMenu(list, R.id.goto_current_track);
        // Go-to-current-track from the list starts the episode screen for the playing row, episode
        // 1 ("2 of 3"), and shows its pause button.
        Podcast4542_Episode episode = openEpisode(list);
        assertEquals("Garden Hours: episode 1", text(episode, R.id.title_text));
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void aDownloadPlayModeSetInThePreferencesMakesTheEpisodesPlayDownloadFirst() throws Exception {
        Podcast4542 list = openList();
        clickMenu(list, R.id.preferences);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), open.getComponent().getClassName());
        // Builds the preferences screen from the captured intent, because Robolectric does not
        // start it by itself.
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class, open).setup().get();
        host.run();
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) preferences.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ((ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE")).setValue(PlaybackMode.DOWNLOAD.name());

        row(list, 0).performClick();
        Podcast4542_Episode episode = openEpisode(list);
        episode.findViewById(R.id.play).performClick();
        AudioService player = host.audioService();
        // In download mode, play first downloads the file and then plays the local copy, so both
        // must hold.
        await("episode 2 played once downloaded", () -> player.isPlaying() && player.isPlayingLocalFile());
        assertTrue(host.cacheService().isInCache(MEDIA + "episode2.wav"));
        assertEquals(MEDIA + "episode2.wav", player.getCurrentItem().uri);
    }

    @Test
    public void backFromTheEpisodeReturnsToTheListAndUpFromTheListToTheLauncher() throws Exception {
        Podcast4542 list = openList();
        row(list, 2).performClick();
        Podcast4542_Episode episode = openEpisode(list);
        // Back from the episode screen only finishes it, which leaves the list as the screen
        // below.
        episode.onBackPressed();
        assertTrue(episode.isFinishing());

        // Up from the list starts the launcher and finishes the list.
        shadowOf(list).clickMenuItem(android.R.id.home);
        assertEquals(Activity000.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertTrue(list.isFinishing());
    }

    @Test
    public void theTrackInfoOfEachRowShowsItsTitle() throws Exception {
        Podcast4542 list = openList();
        // The same check serves both rows, because each choose opens a new dialog that becomes the
        // latest one.
        Callable<Boolean> shown = () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
        choose(list, 0, R.string.audio_context_menu_track_info);
        await("the track info", shown);
        assertEquals("Garden Hours: episode 2", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));

        choose(list, 1, R.string.audio_context_menu_track_info);
        await("the second track info", shown);
        assertEquals("Garden Hours: episode 1", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
    }

    @Test
    public void leavingTheListWhileItsCacheSyncsReadTheRowsEndsThemWithoutACrash() throws Exception {
        choose(openList(), 0, R.string.audio_context_menu_stream);
        // HeldSyncs returns the throwables it caught. An empty list means leaving the list while
        // syncs were running raised nothing.
        assertEquals(new ArrayList<Throwable>(), HeldSyncs.leaveWhileSyncing(listController, host));
    }

    @Test
    public void anEpisodeDownloadedWhileAnotherPlaysKeepsItsOwnPosition() throws Exception {
        Podcast4542 list = openList();
        AudioService player = host.audioService();
        choose(list, 0, R.string.audio_context_menu_stream);
        // The playing episode passes 1000 ms before the other episode is downloaded, so a download
        // progress under 1000 for episode 1 shows that it did not take episode 2's position.
        await("episode 2 a second in", () -> player.getCurrentPosition() >= 1000);
        list.findViewById(R.id.pause).performClick();
        row(list, 1).performClick();
        Podcast4542_Episode episode = openEpisode(list);
        clickMenu(episode, R.id.download);
        await("episode 1 downloaded", () -> "Downloaded".equals(text(episode, R.id.status_text)));
        assertTrue(host.cacheService().getDownloadProgress(MEDIA + "episode1.wav") < 1000);
    }

    @Test
    public void aTurnOfTheDeviceLeavesTheStoppedPlayerOnTheEpisodeChosenAfterTheLaunchEpisode() throws Exception {
        // AutoPlayTrack 0 makes the list start playing row 0 (episode 2) as it opens.
        Podcast4542 list = openList(0);
        AudioService player = host.audioService();
        await("the launch episode playing", () -> player.isPlaying() && (MEDIA + "episode2.wav").equals(player.getCurrentItem().uri));
        choose(list, 1, R.string.audio_context_menu_stream);
        await("episode 1 playing", () -> player.isPlaying() && (MEDIA + "episode1.wav").equals(player.getCurrentItem().uri));
        list.findViewById(R.id.stop).performClick();

        // Recreating the list stands in for a turn of the device. The new list must neither
        // restart the launch episode nor leave the stopped episode 1.
        listController.recreate();
        host.runFor(300);
        assertTrue(player.isStopped());
        assertEquals(MEDIA + "episode1.wav", player.getCurrentItem().uri);
    }

    /** The list, opened from the launcher's row, once its playlist is shown. */
    private Podcast4542 openList() throws Exception {
        // Passes -1, which asks for no autoplay.
        return openList(-1);
    }

    /** The list, launched to play the track autoPlayTrack (-1: none). */
    private Podcast4542 openList(int autoPlayTrack) throws Exception {
        // Goes through the launcher so that the list is opened with the intent the launcher row
        // builds.
        Activity launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView sections = (ListView) launcher.findViewById(R.id.list);
        // The launcher row position comes from AnalyticsHelper, so the click lands on this
        // section's row whatever its position in the list.
        int position = AnalyticsHelper.getActivityIndex(app, Podcast4542.class.getName());
        sections.performItemClick(sections.getChildAt(position), position, position);
        // The extra is added to the captured intent before the list is built, so the list sees it
        // in onCreate.
        Intent open = shadowOf(launcher).getNextStartedActivity().putExtra("AutoPlayTrack", autoPlayTrack);
        listController = Robolectric.buildActivity(Podcast4542.class, open).setup();
        final Podcast4542 list = listController.get();
        // Waits until the adapter exists and has rows, because row() and choose need bound rows.
        await("the episodes", () -> rows(list).getAdapter() != null && rows(list).getAdapter().getItemCount() > 0);
        // The player's media, downloaded too.
        for (String file : new String[] {"episode1.wav", "episode2.wav", "welcome.wav"}) {
            // Registers the cache paths of all three files, so that a downloaded copy can be
            // prepared and played like a streamed URL.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.cacheService().getFilePath(MEDIA + file)),
                    new ShadowMediaPlayer.MediaInfo(DURATION, 100));
        }
        return list;
    }

    /** The episode screen the list started. */
    private Podcast4542_Episode openEpisode(Activity list) throws Exception {
        // Lets the list finish handling the click before its started intent is taken.
        host.run();
        Intent open = shadowOf(list).getNextStartedActivity();
        // Fails here if the list started some other screen.
        assertEquals(Podcast4542_Episode.class.getName(), open.getComponent().getClassName());
        Podcast4542_Episode episode = Robolectric.buildActivity(Podcast4542_Episode.class, open).setup().get();
        host.run();
        return episode;
    }

    /** A tap on an options menu item, which the screen shows. */
    private void clickMenu(Activity screen, int id) throws Exception {
        Menu menu = shadowOf(screen).getOptionsMenu();
        // Prepares the menu first, so item visibility reflects the screen's current state.
        screen.onPrepareOptionsMenu(menu);
        // A hidden item fails the test, because a user could not tap it.
        assertTrue("menu item shown", menu.findItem(id).isVisible());
        shadowOf(screen).clickMenuItem(id);
        host.run();
    }

    /** The row's context menu as a long press shows it: its entries' titles, then the entry chosen. */
    private void choose(Activity list, int position, int title) throws Exception {
        // Builds a new context menu each time, so entries match the row's current state, for
        // example whether it is downloaded.
        ContextMenu menu = contextMenu(list, position);
        for (int i = 0; i < menu.size(); i++) {
            // Matches on the shown title, and the first entry with that title is taken.
            if (menu.getItem(i).getTitle().toString().equals(list.getString(title))) {
                list.onContextItemSelected(menu.getItem(i));
                host.run();
                return;
            }
        }
        // Reached only when no entry has the title, which also catches entries that the row's
        // state hides.
        fail("No " + list.getString(title) + " in the menu of row " + position);
    }

    private static ContextMenu contextMenu(Activity list, int position) throws Exception {
        // Creates the framework's context menu builder by reflection. createContextMenu then fills
        // it the way a long press would.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(list);
        row(list, position).createContextMenu(menu);
        return menu;
    }

    private static RecyclerView rows(Activity list) {
        return (RecyclerView) list.findViewById(R.id.recycler);
    }

    /**
     * Without measuring and laying out at 480 by 800, the RecyclerView has no child views.
     * findViewByPosition returns null for a position that is not laid out, and text treats that
     * null as "".
     */
    private static View row(Activity list, int position) {
        RecyclerView rows = rows(list);
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        return rows.getLayoutManager().findViewByPosition(position);
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** The text, or "" while the view is hidden or its row is being redrawn. */
    private static String text(View view, int id) {
        // A null row gives "", so polling conditions stay false while a row is being rebound.
        if (view == null) {
            return "";
        }
        TextView text = (TextView) view.findViewById(id);
        // Throws ClassCastException if the id is not a TextView, and NullPointerException if the
        // id is missing from the view.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    private void await(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is 20 s of wall-clock time. The host advances 10 ms between checks, and
        // fail throws, which ends the loop.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            host.runFor(10);
        }
    }
}
