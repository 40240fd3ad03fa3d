/*
 * Checks the radio station list end to end. The setup registers two fake streams with
 * ShadowMediaPlayer, one of which errors partway in. It opens the screen by tapping its launcher
 * row, builds the activity from the intent that tap started, and lets ServiceHost run what the
 * screen started. Each test then drives rows, playback controls, menu items and dialogs, and reads
 * back the AudioService, the cache service and the views. Tests that look up track info start a
 * FeedServer of their own. closeEverything shuts the screen, then the services, then any open
 * connection and server.
 */
package com.mivorio.dev137436.app252888;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubs.FeedServer;
import stubs.StreamStatusPage;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The radio screen as the launcher opens it, with the host's player and the stand-in stream host. */
@RunWith(RobolectricTestRunner.class)
public class RadioSectionTest {
    /**
     * Both streams are this prefix plus "1.wav" or "2.wav"; the tests compare player URIs and
     * cache keys against the same strings.
     */
    private static final String STATION = "http://localhost:8089/radio/station";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Owns the bound and started services for one test; made fresh in each setup.
     */
    private ServiceHost services;
    /**
     * Set only by tests that need a status page, so closeEverything stops it only when present.
     */
    private FeedServer server;
    /**
     * An open read of the second stream, held for the rest of a test and disconnected in
     * closeEverything.
     */
    private HttpURLConnection listening;
    private ActivityController<Radio71048> controller;
    private Radio71048 screen;
    private Activity000 launcher;

    @Before
    public void openTheStationListFromTheLauncher() throws Exception {
        // Built before either activity, so the bind mappings it installs exist when the screens
        // bind.
        services = new ServiceHost(app);
        // MediaInfo takes a duration and a preparation delay in milliseconds, so each stream lasts
        // an hour (3600000 ms) and becomes ready 100 ms after it is prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STATION + "1.wav"), new ShadowMediaPlayer.MediaInfo(3600000, 100));
        ShadowMediaPlayer.MediaInfo breaks = new ShadowMediaPlayer.MediaInfo(3600000, 100);
        // The second stream raises a player error once playback reaches 1500 ms, which
        // aStationThatBreaksOffShowsThePlayersError waits for.
        breaks.scheduleErrorAtOffset(1500, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STATION + "2.wav"), breaks);
        launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView rows = (ListView) launcher.findViewById(R.id.list);
        // Row index of the radio screen in the launcher list; the same number is passed as both
        // view position and id.
        int row = AnalyticsHelper.getActivityIndex(app, Radio71048.class.getName());
        rows.performItemClick(rows.getChildAt(row), row, row);
        // Robolectric does not start the launched activity itself, so the intent the click
        // recorded is taken and built into a fully set-up controller.
        controller = Robolectric.buildActivity(Radio71048.class, shadowOf(launcher).getNextStartedActivity()).setup();
        screen = controller.get();
        // Runs the services the screen started on creation and drains the main looper before any
        // test acts.
        services.run();
    }

    @After
    public void closeEverything() {
        // The screen goes first, so it unbinds and stops while the services it uses still exist.
        controller.pause().stop().destroy();
        services.destroy();
        if (listening != null) {
            listening.disconnect();
        }
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void eachStationIsARowAndUpAndBackReturnToTheLauncher() {
        assertEquals(app.getString(R.string.Radio71048_activity_title), screen.getTitle().toString());
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals("City Radio One", rowTitle(0));
        assertEquals("City Radio Two", rowTitle(1));
        // the stations are no feed to refresh, and sharing is switched off
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.share));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // Home starts the launcher with CLEAR_TOP and finishes this screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
        // Clears the finishing flag that home set, so the next check shows that the back press
        // finishes the screen on its own.
        shadowOf(screen).resetIsFinishing();
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aRowTapPlaysItsStationWhichTheControlsPauseAndStop() throws Exception {
        row(0).performClick();
        // About 100 of these 1300 ms go to preparation, leaving a little over a second of
        // playback, which time_current shows as 0:01.
        services.runFor(1300);
        AudioService player = services.audioService();
        assertTrue(player.isPlaying());
        assertEquals(STATION + "1.wav", player.getCurrentItem().uri);
        assertEquals("City Radio One", text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_current));
        // The play button is hidden while playing and comes back on pause.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        // run() delivers whatever the click started or posted before the player state is read.
        services.run();
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.play).performClick();
        services.runFor(100);
        assertTrue(player.isPlaying());
        screen.findViewById(R.id.stop).performClick();
        services.run();
        assertTrue(player.isStopped());
        // Stopping clears the title shown for the track.
        assertEquals("", text(R.id.track_title));

        row(1).performClick();
        services.runFor(300);
        // The options menu's stop item reaches the same stop as the button.
        shadowOf(screen).clickMenuItem(R.id.stop);
        services.run();
        assertTrue(player.isStopped());
    }

    @Test
    public void aStationThatBreaksOffShowsThePlayersError() throws Exception {
        row(1).performClick();
        services.runFor(300);
        assertEquals("City Radio Two", text(R.id.track_title));
        // After the first 300 ms the second stream has played about 200 ms. Another 1500 ms
        // carries it past the error at 1500 ms, after which the title line shows unable_to_play
        // with the station name.
        services.runFor(1500);
        assertEquals(app.getString(R.string.unable_to_play, "City Radio Two"), text(R.id.track_title));
    }

    @Test
    public void theIndicatorsCycleRepeatAndShuffleAndTheMenuSetsThem() throws Exception {
        Playlist stations = services.audioService().getPlaylist();
        // Each tap on the repeat indicator steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
        // Shuffle toggles between SEQUENTIAL and SHUFFLE, and the first step of each shows a
        // toast.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, stations.repeatMode);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, stations.repeatMode);
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.OFF, stations.repeatMode);
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, stations.shuffleMode);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, stations.shuffleMode);

        // The menu items set a mode directly instead of stepping it.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, stations.repeatMode);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, stations.shuffleMode);
    }

    @Test
    public void onReturnTheCacheMarksThePlayingStationAsStreaming() throws Exception {
        row(0).performClick();
        services.runFor(300);
        // Takes the screen off and back on so its return path runs. The loop then waits up to 1000
        // rounds of 10 ms for the first stream's cache status to leave NONE.
        controller.pause().stop();
        controller.start().resume();
        for (int wait = 0; wait < 1000 && services.cacheService().getStatus(STATION + "1.wav") == CacheItem.CacheStatus.NONE; wait++) {
            Thread.sleep(10);
            services.run();
        }
        assertEquals(CacheItem.CacheStatus.STREAMING, services.cacheService().getStatus(STATION + "1.wav"));
    }

    @Test
    public void trackInfoShowsTheSongListenersAndBitrateFromTheStationsStatusPage() throws Exception {
        // Serves files under stubs/feeds; StreamStatusPage adds the stations' status pages to the
        // same server.
        server = new FeedServer(FeedServer.DEFAULT_PORT, new File("stubs/feeds"));
        new StreamStatusPage(new File("stubs/feeds")).register(server);
        server.start();
        // Opens the second stream and reads its first byte, then holds the connection so the
        // stream stays open while the track info is looked up and the listener figures below are
        // read.
        listening = (HttpURLConnection) new URL(STATION + "2.wav").openConnection();
        assertEquals('R', listening.getInputStream().read());

        // The first station's dialog is read only for its description here.
        assertEquals("News and talk, all day.", dialogText(trackInfo(0), R.id.description_text));
        Dialog info = trackInfo(1);
        // The title text is the station name, a blank line, then a second line that appears only
        // when a status page answered.
        assertEquals("City Radio Two\n\nstation2", dialogText(info, R.id.title_text));
        String figures = dialogText(info, R.id.shoutcast_text);
        // The figures line begins with the online status and holds the listener count and bitrate,
        // each formatted from a string resource.
        assertTrue(figures, figures.startsWith(app.getString(R.string.metadata_status_online)));
        assertTrue(figures, figures.contains(app.getString(R.string.metadata_current_listeners, 1, 1)));
        assertTrue(figures, figures.contains(app.getString(R.string.metadata_bitrate, 64)));
        assertEquals("Music through the night.", dialogText(info, R.id.description_text));
    }

    @Test
    public void aStationWithoutAStatusPageShowsTheFailureToastThenOnlyItsNameAndDescription() throws Exception {
        server = new FeedServer(FeedServer.DEFAULT_PORT, new File("stubs/feeds"));
        // In this test the server has no status pages registered. This handler answers only its
        // one path, with plain text, and the lookup below still fails.
        server.addHandler("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                FeedServer.send(exchange, 200, "text/plain", "on the air".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        assertNull(trackInfo(0));
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        // known to have no page, it is not asked again
        server.stop();
        // Set to null so closeEverything does not stop it a second time.
        server = null;
        Dialog info = trackInfo(0);
        assertEquals("City Radio One", dialogText(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("News and talk, all day.", dialogText(info, R.id.description_text));
    }

    @Test
    public void aStatusPageOutOfReachShowsTheFailureToastAndIsAskedAgainNextTime() throws Exception {
        // No server is running yet, so the lookup cannot connect and no info dialog is shown.
        assertNull(trackInfo(0));
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        // Unlike a station known to have no page, an unreachable one is asked again, and this time
        // the lookup succeeds.
        server = new FeedServer(FeedServer.DEFAULT_PORT, new File("stubs/feeds"));
        new StreamStatusPage(new File("stubs/feeds")).register(server);
        server.start();
        assertEquals("City Radio One\n\nstation1", dialogText(trackInfo(0), R.id.title_text));
    }

    @Test
    public void aTurnOfTheDeviceKeepsTheStationChosenAfterTheLaunchStation() throws Exception {
        // The setup's screen is closed first, so only the relaunched one, started with
        // AutoPlayTrack 0, holds the services.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Radio71048.class, new Intent(app, Radio71048.class).putExtra("AutoPlayTrack", 0)).setup();
        screen = controller.get();
        services.runFor(300);
        // The launch extra played the first station; the row tap then switches to the second.
        assertEquals(STATION + "1.wav", services.audioService().getCurrentItem().uri);
        row(1).performClick();
        services.runFor(300);

        // recreate builds a new activity from the saved state. After it, the second station, not
        // the launch one, is still current and shown.
        controller.recreate();
        screen = controller.get();
        services.runFor(300);
        assertEquals(STATION + "2.wav", services.audioService().getCurrentItem().uri);
        assertEquals("City Radio Two", text(R.id.track_title));
    }

    /** The row's context menu's track info: once its lookup's dialog is gone, the info dialog, or null for none. */
    private Dialog trackInfo(int position) throws Exception {
        // A long press opens the row's context menu as an AlertDialog whose first item is track
        // info.
        row(position).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.audio_context_menu_track_info), menu.getListView().getAdapter().getItem(0).toString());
        // Picking it starts the lookup. The loop then runs services and the looper, up to 1000
        // rounds of 10 ms, until the dialog with id 3 is gone.
        menu.getListView().performItemClick(null, 0, 0);
        for (int wait = 0; wait < 1000 && shadowOf(screen).getDialogById(3) != null; wait++) {
            Thread.sleep(10);
            services.run();
        }
        assertNull(shadowOf(screen).getDialogById(3));
        // Null when no dialog with id 2 was shown, as when the lookup failed.
        return shadowOf(screen).getDialogById(2);
    }

    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int position) {
        RecyclerView list = list();
        // Robolectric lays nothing out on its own. The list is measured and laid out into 480 by
        // 800 pixels so view holders are bound for the visible rows before one is looked up.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.title_text)).getText().toString();
    }
}
