package com.mivorio.dev137436.app252888;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioService as the screens start and bind it, with the host's media player stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String APP = "com.mivorio.dev137436.app252888.";
    private static final String EXTRA = APP + "extra.";
    private static final String MEDIA = "http://localhost:8089/podcasts/";
    /** Each item plays 3 s and takes 0.1 s to prepare. */
    private static final int DURATION = 3000;

    private final Context app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    private int startId;

    @Before
    public void bindTheService() {
        for (String file : new String[] {"episode1.wav", "episode2.wav", "welcome.wav"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MEDIA + file), new ShadowMediaPlayer.MediaInfo(DURATION, 100));
        }
        Broadcasts.record(app, broadcasts, APP + "broadcast.",
                "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR");
        Intent start = new Intent(APP + "audio.action.START", null, app, AudioService.class).putExtra(EXTRA + "PLAYER_TYPE", 2);
        controller = Robolectric.buildService(AudioService.class, start).create();
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceReference.get();
        playlist = playlistOf("Podcast4542/podcast_playlist_1", MEDIA + "episode1.wav", MEDIA + "episode2.wav", MEDIA + "welcome.wav");
    }

    @Test
    public void playOfAnIndexPlaysThatItemWithItsNotificationUntilStop() {
        handOver();
        send(play(1));
        idleFor(200);

        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(MEDIA + "episode2.wav", service.getCurrentItem().uri);
        assertTrue(service.isStreaming());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(1, service.currentTrackIndex);
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        Intent state = last("STATE_CHANGED");
        assertEquals("Playing", state.getStringExtra(EXTRA + "STATE"));
        assertEquals(2, state.getIntExtra(EXTRA + "PLAYER_TYPE", 0));
        assertTrue(playlist.getItem(1).isSameItem((AudioItem) state.getParcelableExtra(EXTRA + "CURRENT_ITEM")));
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1));
        assertEquals("1", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        Intent opens = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(APP + "Podcast4542", opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("fromNotification", false));

        send(service.getStopAction());
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void pauseThenPlayResumesWhereItStopped() {
        handOver();
        send(play(0));
        idleFor(1100);
        send(service.getPauseAction());
        idleFor(1000);
        assertEquals("Paused", last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
        int pausedAt = service.getCurrentPosition();
        assertTrue(pausedAt >= 900);

        send(play(0));
        idleFor(10);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertTrue(service.getCurrentPosition() >= pausedAt);
        assertEquals(1, count("TRACK_CHANGED"));
    }

    @Test
    public void nextAndPrevMoveByTheRepeatMode() {
        handOver();
        send(play(2));
        idleFor(200);
        send(service.getNextAction());
        assertEquals(2, playlist.getCurrentIndex());
        send(service.getPreviousAction());
        idleFor(200);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(MEDIA + "episode2.wav", service.getCurrentItem().uri);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(play(2));
        send(service.getNextAction());
        idleFor(200);
        assertEquals(0, last("TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1));
        send(service.getPreviousAction());
        idleFor(200);
        assertEquals(2, service.currentTrackIndex);
        assertTrue(service.isPlaying());
    }

    @Test
    public void theEndOfTheLastItemStartsTheFirstUnderRepeatAllAndStopsUnderOff() {
        handOver();
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send(play(2));
        idleFor(100 + DURATION + 200);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(MEDIA + "episode1.wav", service.getCurrentItem().uri);

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        send(play(2));
        idleFor(100 + DURATION + 200);
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
    }

    @Test
    public void seekToIsHonouredAndThePositionBroadcastNamesTheFile() {
        handOver();
        send(play(1).putExtra(EXTRA + "SEEK_TO", 1500));
        idleFor(1200);

        assertTrue(service.getCurrentPosition() >= 1500);
        assertEquals(DURATION, service.getDuration());
        Intent position = last("POSITION_CHANGED");
        assertEquals(MEDIA + "episode2.wav", position.getStringExtra(EXTRA + "FILE"));
        assertTrue(position.getIntExtra(EXTRA + "SEEK_POSITION", 0) >= 1500);
    }

    @Test
    public void aFailingDataSourceOrPlayerBroadcastsError() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(MEDIA + "gone.wav"), new IOException("404"));
        ShadowMediaPlayer.MediaInfo breaks = new ShadowMediaPlayer.MediaInfo(DURATION, 100);
        breaks.scheduleErrorAtOffset(500, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MEDIA + "breaks.wav"), breaks);
        playlist = playlistOf("Podcast6930/podcast_playlist_2", MEDIA + "gone.wav", MEDIA + "breaks.wav");
        handOver();

        send(play(0));
        idleFor(10);
        assertEquals("Unable to play 0", last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

        send(play(1));
        idleFor(800);
        assertEquals("Unable to play 1", last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
        assertFalse(service.isPrepared());
    }

    @Test
    public void anAutoplayStartedColdLoadsItsPlaylistThroughTheManagerThenPlays() throws Exception {
        new Playlist.PlaylistLoader(playlist).save(app, "Podcast4542_playlist.json");
        Intent load = Podcast4542_PlaylistManager.buildLoadIntent(app, "Podcast4542_playlist.json");
        send(play(2).putExtra(EXTRA + "PLAYLIST_ID", playlist.id)
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Podcast4542_PlaylistManager.getPrefix())
                .putExtra(EXTRA + "TITLE", "2")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)));

        Intent fired = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // the service binds the cache first
        while (fired != null && !load.getAction().equals(fired.getAction())) {
            fired = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        Robolectric.buildService(Podcast4542_PlaylistManager.class, fired).create().startCommand(0, 1);
        for (int wait = 0; wait < 500 && !service.isPlaying(); wait++) {
            Thread.sleep(10);
            idleFor(10);
        }
        assertTrue(service.isPlaying());
        assertTrue(playlist.isSamePlaylist(service.getPlaylist()));
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals(MEDIA + "welcome.wav", service.getCurrentItem().uri);
    }

    /** What a screen does once bound: hand over its playlist and say who plays. */
    private void handOver() {
        service.setPlaylist(playlist);
        service.playerType = 2;
        service.setNotifyCache(true);
    }

    private Intent play(int index) {
        return new Intent(APP + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", index)
                .putExtra(EXTRA + "PLAYER_TYPE", 2);
    }

    /** A PAUSE, STOP, NEXT or PREV as the screens send it. */
    private void send(String action) {
        send(new Intent(action, null, app, AudioService.class));
    }

    /** startService, as the screens do; Robolectric leaves the command to the test. */
    private void send(Intent intent) {
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Intent last(String name) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().endsWith(".broadcast." + name)) {
                return broadcasts.get(i);
            }
        }
        throw new AssertionError("no " + name + " broadcast");
    }

    private int count(String name) {
        int count = 0;
        for (Intent broadcast : broadcasts) {
            count += broadcast.getAction().endsWith(".broadcast." + name) ? 1 : 0;
        }
        return count;
    }

    /** Remote items titled by their index. */
    private static Playlist playlistOf(String id, String... files) {
        String[] titles = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = String.valueOf(i);
            types[i] = "remote";
        }
        return new Playlist.PlaylistBuilder(id, null).addTracks(files, titles, titles, types).build();
    }
}
