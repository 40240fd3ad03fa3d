/*
 * Runs the Podcast6930 list and episode screens under Robolectric, with the list opened from the
 * launcher in setUp and shared by every test through the list and controller fields. A FeedServer
 * serves the stub feeds directory itself, on the port taken from the section's first track file
 * URL, and requests for episode1.wav are held on a latch so downloads of it stay in progress.
 * Tests act through choose, click, openEpisode and menu clicks, then let ServiceHost run the
 * queued service work for fixed spans or until await's condition holds. At most one episode screen
 * is alive at a time, because openEpisode destroys the earlier one, and tearDown releases the
 * latch before destroying screens, services and server.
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
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.FeedServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/** The Podcast6930 section as a user runs it from the launcher, with the stand-in feed host and the host's player. */
@RunWith(RobolectricTestRunner.class)
public class Podcast6930SectionTest {
    /**
     * Prefix that file names are joined to, both for registering media and for comparing the
     * player's current item URI.
     */
    private static final String MEDIA = "http://localhost:8089/podcasts/";
    private static final String EPISODE2 = MEDIA + "episode2.wav";

    /**
     * Count 1. The episode1.wav handler waits on it until tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private Application app;
    private FeedServer server;
    private ServiceHost services;
    /**
     * Replaced when a test recreates or rebuilds the list, and list is reassigned with it so that
     * the helpers read the live screen.
     */
    private ActivityController<Podcast6930> controller;
    private Podcast6930 list;
    /**
     * Holds the only open episode screen, or null. openEpisode and tearDown destroy it.
     */
    private ActivityController<Podcast6930_Episode> episodeController;

    @Before
    public void openTheListFromTheLauncher() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File feeds = new File("stubs/feeds");
        // Takes the port from the first track file URL, so the server listens where the section's
        // feed points.
        int port = Uri.parse(app.getResources().getStringArray(R.array.Podcast6930_track_files)[0]).getPort();
        // Serves the stub directory directly, without a copy.
        server = new FeedServer(port, feeds).start();
        // episode1.wav answers once the test releases it, so its download stays running meanwhile.
        final byte[] held = Files.readAllBytes(new File(feeds, "podcasts/episode1.wav").toPath());
        // Registered for this one path, this handler answers in place of the file on disk once the
        // latch opens.
        server.addHandler("/podcasts/episode1.wav", exchange -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag, and the file is still sent.
                Thread.currentThread().interrupt();
            }
            FeedServer.send(exchange, 200, "audio/x-wav", held);
        });
        for (String file : new String[] {"episode1.wav", "episode2.wav", "welcome.wav"}) {
            // Gives each streamed URL 3000 ms of media and 100 ms of preparation in the shadow
            // player. The timings in the tests below depend on these values.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MEDIA + file), new ShadowMediaPlayer.MediaInfo(3000, 100));
        }
        services = new ServiceHost(app);

        Activity launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView rows = (ListView) launcher.findViewById(R.id.list);
        int row = AnalyticsHelper.getActivityIndex(app, Podcast6930.class.getName());
        // Clicks the launcher row found by AnalyticsHelper, and the list is then built from the
        // intent that click started.
        rows.performItemClick(rows.getChildAt(row), row, row);
        controller = Robolectric.buildActivity(Podcast6930.class, shadowOf(launcher).getNextStartedActivity()).setup();
        list = controller.get();
        // Every test starts with all three feed rows bound.
        await(() -> list.recyclerView.getAdapter() != null && list.recyclerView.getAdapter().getItemCount() == 3);
    }

    @After
    public void tearDown() {
        // Releases a held episode1.wav request before anything is torn down.
        release.countDown();
        if (episodeController != null) {
            episodeController.pause().stop().destroy();
        }
        // Skipped when a test has already destroyed the list, such as the leave-while-syncing
        // test.
        if (!list.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        services.destroy();
        server.stop();
    }

    @Test
    public void theListShowsTheFeedsEpisodesAndRefreshFetchesItAgain() throws Exception {
        // Row order is newest first: episode 2, then episode 1, then the welcome item.
        assertEquals("Night Kitchen: episode 2", text(row(0), R.id.title_text));
        assertEquals("Night Kitchen: episode 1", text(row(1), R.id.title_text));
        assertEquals("Welcome to Night Kitchen", text(row(2), R.id.title_text));
        assertEquals("0:01", text(row(0), R.id.duration_text));

        final List<Intent> expanded = new ArrayList<>();
        // Collects the list-expanded broadcasts into expanded, so the refresh can be observed
        // completing.
        Broadcasts.record(app, expanded, "", Podcast6930_PlaylistManager.ACTION_NOTIFY_EXPANDED);
        // clickMenuItem returns true only when the screen handled the item.
        assertTrue(shadowOf(list).clickMenuItem(R.id.refresh));
        // One broadcast means the refetch finished, and the row count must then still be 3.
        await(() -> expanded.size() == 1);
        assertEquals(3, list.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void streamFromARowThenTheControlsAndTheMenuActOnThePlayer() throws Exception {
        AudioService player = services.audioService();
        choose(0, R.string.audio_context_menu_stream);
        // 1300 ms covers the 100 ms preparation and just over a second of playback, so the elapsed
        // time reads "0:01".
        services.runFor(1300);
        assertTrue(player.isPlaying());
        assertEquals(EPISODE2, player.getCurrentItem().uri);
        assertEquals("Night Kitchen: episode 2", text(list.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:01", text(list.getWindow().getDecorView(), R.id.time_current));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.playing_indicator).getVisibility());

        click(R.id.pause);
        assertTrue(player.isPaused());
        click(R.id.play);
        // Resuming can still be in preparation when the queue drains, so either state passes.
        assertTrue(player.isPlaying() || player.getPlaybackState() == AudioService.PlaybackState.Preparing);
        click(R.id.next);
        // 200 ms is more than the 100 ms preparation, so the next track is current by then.
        services.runFor(200);
        assertEquals(MEDIA + "episode1.wav", player.getCurrentItem().uri);
        click(R.id.prev);
        services.runFor(200);
        assertEquals(EPISODE2, player.getCurrentItem().uri);

        // The playlist is read once and its mode fields are checked after each tap, so every
        // change must land on this same object.
        Playlist playing = player.getPlaylist();
        click(R.id.indicator_repeat);
        // Two taps step the repeat mode to ALL_TRACKS.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playing.repeatMode);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playing.shuffleMode);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playing.shuffleMode);
        shadowOf(list).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playing.shuffleMode);
        shadowOf(list).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, playing.repeatMode);

        shadowOf(list).clickMenuItem(R.id.stop);
        services.run();
        assertTrue(player.isStopped());
    }

    @Test
    public void theRowMenusDownloadsAreShownInTheRows() throws Exception {
        AudioCacheService cache = services.cacheService();
        // Registers the local cache path for welcome.wav, so the download-and-play below can
        // prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(MEDIA + "welcome.wav")), new ShadowMediaPlayer.MediaInfo(3000, 100));
        choose(2, R.string.audio_context_menu_download_and_play);
        await(() -> services.audioService().isPlaying());
        assertTrue(services.audioService().isPlayingLocalFile());
        assertEquals(MEDIA + "welcome.wav", services.audioService().getCurrentItem().uri);
        // Plays for 1.1 s so that the position is past one second before the rewind, which must
        // bring it under 500 ms.
        services.runFor(1100);
        choose(2, R.string.audio_context_menu_rewind);
        assertTrue(services.audioService().getCurrentPosition() < 500);
        // After the rewind, the kept progress of the welcome item is 0.
        assertEquals(0, cache.getDownloadProgress(MEDIA + "welcome.wav"));

        choose(0, R.string.audio_context_menu_download);
        await(() -> cache.isInCache(EPISODE2));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED.getLabel(app), text(row(0), R.id.status_text));
        choose(0, R.string.audio_context_menu_delete);
        await(() -> !cache.isInCache(EPISODE2));
        assertFalse(new File(cache.getFilePath(EPISODE2)).exists());
        // After deletion the row must show some status other than downloaded.
        assertFalse(CacheItem.CacheStatus.DOWNLOADED.getLabel(app).equals(text(row(0), R.id.status_text)));

        // episode1.wav is held by the latched handler, so the download stays DOWNLOADING until the
        // cancel.
        choose(1, R.string.audio_context_menu_download);
        await(() -> cache.getStatus(MEDIA + "episode1.wav") == CacheItem.CacheStatus.DOWNLOADING);
        choose(1, R.string.audio_context_menu_cancel_download);
        services.run();
        assertEquals(CacheItem.CacheStatus.CANCELLED.getLabel(app), text(row(1), R.id.status_text));
    }

    @Test
    public void aRowOpensItsEpisodeWhosePlayerAndMenuActOnIt() throws Exception {
        // Row 1 is episode 1, which the screen shows as "2 of 3".
        Podcast6930_Episode episode = openEpisode(1);
        assertEquals("Night Kitchen: episode 1", text(episode.getWindow().getDecorView(), R.id.title_text));
        assertEquals("2 of 3", text(episode.getWindow().getDecorView(), R.id.track_text));
        assertEquals("The first episode of Night Kitchen.", text(episode.getWindow().getDecorView(), R.id.description_text));
        assertEquals("0:01", text(episode.getWindow().getDecorView(), R.id.time_total));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.date_text).getVisibility());

        episode.findViewById(R.id.play).performClick();
        // 1200 ms covers the 100 ms preparation and over a second of playback, so the elapsed time
        // reads "0:01".
        services.runFor(1200);
        AudioService player = services.audioService();
        assertEquals(MEDIA + "episode1.wav", player.getCurrentItem().uri);
        assertTrue(player.isStreaming());
        assertEquals("0:01", text(episode.getWindow().getDecorView(), R.id.time_current));
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        // Calls the seek listener directly with 2500 ms, as a user drag would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        services.run();
        assertTrue(player.getCurrentPosition() >= 2500);
        episode.findViewById(R.id.pause).performClick();
        services.run();
        assertTrue(player.isPaused());

        // The player goes on to the next track: the screen follows it.
        player.getPlaylist().repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        episode.findViewById(R.id.play).performClick();
        // About 500 ms of the 3000 ms track remain after the seek. With repeat set to ALL_TRACKS,
        // 900 ms is enough to finish it and prepare the welcome item (500 + 100 = 600).
        services.runFor(900);
        assertEquals("Welcome to Night Kitchen", text(episode.getWindow().getDecorView(), R.id.title_text));
        // Rewind now acts on the welcome item, the track playing after the switch.
        assertTrue(shadowOf(episode).clickMenuItem(R.id.rewind));
        services.run();
        assertTrue(player.getCurrentPosition() < 500);

        episode.onBackPressed();
        assertTrue(episode.isFinishing());
        // Reopens row 0 (episode 2) while the welcome item is current, so go-to-current-track
        // moves the screen to "3 of 3".
        episode = openEpisode(0);
        assertTrue(menuItem(episode, R.id.goto_current_track).isVisible());
        assertTrue(shadowOf(episode).clickMenuItem(R.id.goto_current_track));
        assertEquals("3 of 3", text(episode.getWindow().getDecorView(), R.id.track_text));
        assertTrue(shadowOf(episode).clickMenuItem(R.id.stop));
        services.run();
        assertTrue(player.isStopped());
    }

    @Test
    public void theEpisodesMenuDownloadsCancelsAndDeletes() throws Exception {
        Podcast6930_Episode episode = openEpisode(0);
        AudioCacheService cache = services.cacheService();
        // The download is started from the episode screen's options menu rather than the row.
        assertTrue(shadowOf(episode).clickMenuItem(R.id.download));
        await(() -> cache.isInCache(EPISODE2));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED.getLabel(app), text(episode.getWindow().getDecorView(), R.id.status_text));
        // The delete item is shown only once the file is downloaded, so its visibility is checked
        // before the tap.
        assertTrue(menuItem(episode, R.id.delete).isVisible());
        assertTrue(shadowOf(episode).clickMenuItem(R.id.delete));
        await(() -> !cache.isInCache(EPISODE2));

        episode = openEpisode(1);
        assertTrue(shadowOf(episode).clickMenuItem(R.id.download));
        // episode1.wav is held by the latched handler, so the cancel item is shown while the
        // download runs.
        await(() -> cache.getStatus(MEDIA + "episode1.wav") == CacheItem.CacheStatus.DOWNLOADING);
        assertTrue(menuItem(episode, R.id.cancel_download).isVisible());
        assertTrue(shadowOf(episode).clickMenuItem(R.id.cancel_download));
        services.run();
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getStatus(MEDIA + "episode1.wav"));
    }

    @Test
    public void aNewPlayModeFromThePreferencesMenuMakesPlayDownloadThenPlay() throws Exception {
        assertTrue(shadowOf(list).clickMenuItem(R.id.preferences));
        // Both the list and the episode screen must open the preferences screen.
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        Podcast6930_Episode episode = openEpisode(0);
        assertTrue(shadowOf(episode).clickMenuItem(R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
        // What the preferences screen stores for "Download, then play".
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        // Back from the preferences: the screen starts again and rebinds.
        episodeController.pause().stop().restart().resume();
        services.run();

        AudioCacheService cache = services.cacheService();
        // Registers the cache path of episode 2, so the local copy can be played once it is
        // downloaded.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(EPISODE2)), new ShadowMediaPlayer.MediaInfo(3000, 100));
        episode.findViewById(R.id.play).performClick();
        // Play must download episode 2 first and then play the local file, not stream it.
        await(() -> services.audioService().isPlaying());
        assertTrue(cache.isInCache(EPISODE2));
        assertTrue(services.audioService().isPlayingLocalFile());
        assertEquals(EPISODE2, services.audioService().getCurrentItem().uri);
    }

    @Test
    public void goToCurrentTrackOpensThePlayingEpisodeAndUpReturnsToTheLauncher() throws Exception {
        // Row 1 plays, and go-to-current-track must name track index 1.
        choose(1, R.string.audio_context_menu_stream);
        services.runFor(200);
        assertTrue(shadowOf(list).clickMenuItem(R.id.goto_current_track));
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast6930_Episode.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("TRACK_INDEX", -1));

        // Up starts the launcher and finishes the list.
        shadowOf(list).clickMenuItem(android.R.id.home);
        assertEquals(Activity000.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertTrue(list.isFinishing());
    }

    @Test
    public void trackInfoFromARowShowsTheFilesTags() throws Exception {
        // Gives only the episode 2 URL an artist tag, so the welcome dialog has none.
        ShadowMediaMetadataRetriever.addMetadata(EPISODE2, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tom Reyes");
        // The context entry has the same title as the dialog, so the dialog title string picks it.
        choose(0, R.string.track_info_dialog_title);
        // Waits on the list's own flag that the track info dialog is showing.
        await(() -> list.showingTrackInfo);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Night Kitchen: episode 2", text(dialog, R.id.title_text));
        assertEquals("Tom Reyes", text(dialog, R.id.artist_text));
        assertEquals("The second episode of Night Kitchen.", text(dialog, R.id.description_text));

        choose(2, R.string.track_info_dialog_title);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Welcome to Night Kitchen", text(dialog, R.id.title_text));
        // text returns null for a hidden view, so this checks that the artist row is hidden when
        // there is no tag.
        assertNull(text(dialog, R.id.artist_text));
        assertEquals("A short hello before the first episode.", text(dialog, R.id.description_text));
    }

    @Test
    public void leavingTheListWhileItsCacheSyncsReadTheRowsEndsThemWithoutACrash() throws Exception {
        choose(0, R.string.audio_context_menu_stream);
        // An empty list of throwables from HeldSyncs means leaving the list while syncs ran raised
        // nothing.
        assertEquals(new ArrayList<Throwable>(), HeldSyncs.leaveWhileSyncing(controller, services));
    }

    @Test
    public void anEpisodeShowsNoBufferingWhileAnotherSectionStartsPlaying() throws Exception {
        Podcast6930_Episode episode = openEpisode(1);
        // Built directly rather than from the launcher, on the same services, so that the shared
        // player is driven from another section.
        Podcast4542 garden = Robolectric.buildActivity(Podcast4542.class).setup().get();
        await(() -> garden.recyclerView.getAdapter() != null && garden.recyclerView.getAdapter().getItemCount() == 3);
        // The player announces Garden Hours' first track while a Night Kitchen episode is shown.
        garden.findViewById(R.id.play).performClick();
        services.run();
        // Playback starting in the other section must not make this episode screen show buffering.
        assertNotEquals(app.getString(R.string.buffering), text(episode.getWindow().getDecorView(), R.id.status_text));
    }

    @Test
    public void anEpisodeDownloadedWhileAnotherPlaysKeepsItsOwnPosition() throws Exception {
        AudioService player = services.audioService();
        choose(1, R.string.audio_context_menu_stream);
        // Episode 1 passes 1000 ms before episode 2 is downloaded, so progress under 1000 shows
        // that episode 2 kept its own position.
        await(() -> player.getCurrentPosition() >= 1000);
        click(R.id.pause);
        Podcast6930_Episode episode = openEpisode(0);
        assertTrue(shadowOf(episode).clickMenuItem(R.id.download));
        await(() -> services.cacheService().isInCache(EPISODE2));
        services.run();
        assertTrue(services.cacheService().getDownloadProgress(EPISODE2) < 1000);
    }

    @Test
    public void aTurnOfTheDeviceLeavesTheStoppedPlayerOnTheEpisodeChosenAfterTheLaunchEpisode() throws Exception {
        // Replaces the list opened in setUp with one launched with AutoPlayTrack 0, which starts
        // episode 2.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Podcast6930.class, new Intent(app, Podcast6930.class).putExtra("AutoPlayTrack", 0)).setup();
        list = controller.get();
        AudioService player = services.audioService();
        await(() -> player.isPlaying() && EPISODE2.equals(player.getCurrentItem().uri));
        choose(1, R.string.audio_context_menu_stream);
        await(() -> player.isPlaying() && (MEDIA + "episode1.wav").equals(player.getCurrentItem().uri));
        click(R.id.stop);

        // Recreating the list stands in for a turn of the device. list is reassigned because the
        // controller now holds a new instance.
        controller.recreate();
        list = controller.get();
        services.runFor(300);
        // After recreation, the launch episode must not restart, and episode 1 stays current and
        // stopped.
        assertTrue(player.isStopped());
        assertEquals(MEDIA + "episode1.wav", player.getCurrentItem().uri);
    }

    /** Leaves the episode screen shown, taps the row, then starts the episode screen it asks for. */
    private Podcast6930_Episode openEpisode(int position) throws Exception {
        // Only one episode screen stays alive, so screens opened earlier cannot react to the
        // player.
        if (episodeController != null) {
            episodeController.pause().stop().destroy();
        }
        row(position).performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        // The row tap must ask for the episode at the same position.
        assertEquals(position, open.getIntExtra("TRACK_INDEX", -1));
        episodeController = Robolectric.buildActivity(Podcast6930_Episode.class, open).setup();
        services.run();
        return episodeController.get();
    }

    /** Long-presses the row and picks the context menu's entry with this title. */
    private void choose(int position, int title) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        row(position).createContextMenu(menu);
        MenuItem chosen = null;
        // The loop does not break, so the last entry with a matching title is the one chosen.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(app.getString(title))) {
                chosen = menu.getItem(i);
            }
        }
        // Fails with the title as its message when the row's menu has no such entry.
        assertNotNull(app.getString(title), chosen);
        list.onContextItemSelected(chosen);
        services.run();
    }

    private void click(int id) throws Exception {
        list.findViewById(id).performClick();
        services.run();
    }

    private static MenuItem menuItem(Activity activity, int id) {
        // Invalidating and then idling the main looper rebuilds and prepares the menu, so
        // visibility matches the current state.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getOptionsMenu().findItem(id);
    }

    private View row(int position) {
        RecyclerView recycler = list.recyclerView;
        // Without measuring and laying out at 480 by 800, no view holders are bound. A position
        // without a holder throws NullPointerException.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The text of the view with this id, or null while it is hidden. */
    private static String text(View parent, int id) {
        TextView view = (TextView) parent.findViewById(id);
        // Returns null for a hidden view, which callers can check with assertNull.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Runs the services until the condition holds, for 10 s at most. */
    private void await(Callable<Boolean> condition) throws Exception {
        // Allows at most 1000 rounds of runFor(10).
        for (int waited = 0; waited < 10000 && !condition.call(); waited += 10) {
            services.runFor(10);
        }
        // Evaluates the condition once more, so a timeout fails with an AssertionError.
        assertTrue(condition.call());
    }
}
