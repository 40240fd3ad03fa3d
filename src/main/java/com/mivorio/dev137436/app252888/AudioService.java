/*
 * Drives one MediaPlayer at a time. onStartCommand dispatches the screens' action intents, play
 * picks the item, and playIndex builds a fresh player and prepares it asynchronously; onPrepared,
 * onCompletion and onError carry on from there. Every state change goes through setState, which
 * keeps the service and the playlist in step, starts or stops the once-a-second position ticker
 * and the foreground notification, and broadcasts the new state. It binds AudioCacheService to
 * play downloaded copies and save positions, and a PLAY for a playlist not in memory waits for the
 * manager's load broadcast.
 */
package com.mivorio.dev137436.app252888;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of the one playlist the screens hand it with setPlaylist, as a started and
 * bound service: it acts on the screens' PLAY, PAUSE, STOP, NEXT and PREV intents, moves through
 * the playlist by its repeat and shuffle modes and tells the screens with local broadcasts. The
 * playlist managers tell it of each playlist they load or expand.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from playIndex until onPrepared; a PAUSE in that time moves to Paused before
     * the player can start.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PLAY = "com.mivorio.dev137436.app252888.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.mivorio.dev137436.app252888.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.mivorio.dev137436.app252888.audio.action.STOP";
    private static final String ACTION_NEXT = "com.mivorio.dev137436.app252888.audio.action.NEXT";
    private static final String ACTION_PREV = "com.mivorio.dev137436.app252888.audio.action.PREV";
    /**
     * Prefixes of every broadcast action and extra key; the screens must use the same strings.
     */
    private static final String BROADCAST = "com.mivorio.dev137436.app252888.broadcast.";
    private static final String EXTRA = "com.mivorio.dev137436.app252888.extra.";
    private static final String NOTIFICATION_CHANNEL = "audio_player";
    private static final int NOTIFICATION_ID = 1;
    /**
     * The ticker's period while playing; each tick also saves the position.
     */
    private static final long POSITION_INTERVAL_MILLIS = 1000;

    /** The last playlist a manager read, for a service that a PLAY with its PLAYLIST_ID starts cold. */
    private static Playlist loadedPlaylist;

    /** Who plays: 2 the podcast screens, 3 the radio; each sets it with its playlist. */
    public int playerType;
    /**
     * Kept in step with playlist.playbackState by setState.
     */
    public PlaybackState state = PlaybackState.Stopped;
    /** The playlist index of the item the player was last given, or -1. */
    public int currentTrackIndex = -1;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * True from onPrepared until releasePlayer; every player call that needs a prepared player is
     * guarded by it.
     */
    private boolean prepared;
    /**
     * True when a remote item plays from its URL rather than from the cache's file.
     */
    private boolean streaming;
    /** Where the item being prepared starts, in ms; -1 at its start. */
    private int pendingSeek = -1;
    /**
     * False until the screens call setNotifyCache, so no positions are saved before they ask.
     */
    private boolean notifyCache;
    /** A PLAY waiting for its playlist's manager to load the playlist, and the receiver that waits. */
    private Intent pendingPlay;
    private BroadcastReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Uses the main looper, so ticks run on the main thread alongside the service's own callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            // This cannot be -1 here, because the ticker runs only in Playing, which is set only
            // once the player is prepared.
            int position = getCurrentPosition();
            Intent intent = newBroadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", position);
            intent.putExtra(EXTRA + "FILE", currentItem.uri);
            broadcastManager.sendBroadcast(intent);
            // Each tick also stores the position, so a killed process loses about a second at
            // most.
            savePosition();
            // Reposts itself; setState removes it on any state other than Playing, which ends the
            // loop.
            handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from API 26 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Bound at creation so the cache is likely connected by the first play; until it is,
        // cacheService is null and items play from their URLs.
        bindCache();
    }

    @Override
    public void onDestroy() {
        // The waiting receiver goes first, then the position is saved while the player still
        // exists, and only then is the player released.
        cancelPendingPlay();
        savePosition();
        releasePlayer();
        handler.removeCallbacks(positionTicker);
        stopForeground(true);
        // Unbinds the connection made in onCreate.
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new ServiceBinder on each bind, through which the screens reach this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY the system does not restart the service with a null intent, so the
        // intent is not checked.
        String action = intent.getAction();
        // A missing PLAYER_TYPE keeps the current value.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        // Any new command drops a PLAY still waiting for its playlist, so the latest command wins.
        cancelPendingPlay();
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // Playback changes only when next reports a move; the new current index is then played
            // from its start.
            if (playlist != null && playlist.next(Playlist.PlaylistAdvanceReason.MANUAL)) {
                playIndex(playlist.getCurrentIndex(), -1);
            }
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null && playlist.previous()) {
                playIndex(playlist.getCurrentIndex(), -1);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX of the playlist from SEEK_TO; the item the player holds goes on where it
     * is. A PLAY naming another playlist (PLAYLIST_ID) first has that playlist's manager load it.
     */
    private void play(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // Only a PLAY naming a different playlist id counts as a switch; the same id keeps the
        // playlist already held.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // The manager's last loaded copy is used when its id matches; otherwise playing waits
            // until the manager loads it.
            Playlist loaded = getLoadedPlaylist(playlistId);
            if (loaded == null) {
                loadPlaylist(intent);
                return;
            }
            setPlaylist(loaded);
        }
        if (playlist == null) {
            return;
        }
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        // An invalid index falls back to the playlist's current index, or to 0 when that is
        // negative, so a current index of -1 gives 0.
        if (!playlist.isValidIndex(index)) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        int seekTo = intent.getIntExtra(EXTRA + "SEEK_TO", -1);
        // The same index and the same item (URI and title) in a live player means resume, not
        // restart; a different item at that index starts afresh.
        if (player != null && index == currentTrackIndex && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            // A Playing or Preparing item is left as it is, apart from the seek.
            if (state == PlaybackState.Paused) {
                // Before onPrepared there is nothing to start; setting Preparing lets onPrepared
                // start it.
                if (prepared) {
                    player.start();
                }
                setState(prepared ? PlaybackState.Playing : PlaybackState.Preparing);
            }
            return;
        }
        playIndex(index, seekTo);
    }

    /** Starts the item at index from seekTo ms (-1: its start): the cache's copy, an asset, a file or a stream. */
    private void playIndex(int index, int seekTo) {
        // Releasing first means a failure below leaves no player, and prepared starts out false
        // for the new item.
        releasePlayer();
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The playlist's index, currentTrackIndex and currentItem are all set before the
        // broadcast, so receivers see the new item.
        playlist.setCurrentIndex(index);
        currentTrackIndex = index;
        currentItem = item;
        pendingSeek = seekTo;
        Intent trackChanged = newBroadcast("TRACK_CHANGED");
        trackChanged.putExtra(EXTRA + "TRACK_INDEX", index);
        broadcastManager.sendBroadcast(trackChanged);
        // Set before prepareAsync, so onPrepared, which starts only in Preparing, starts the item
        // unless a PAUSE came first.
        setState(PlaybackState.Preparing);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Only downloadable items are looked up, and a cached copy wins over the URL, so
            // streaming is true only for a remote item with no cached file.
            String cachedPath = item.isDownloadable() ? getCachedFilePath(item.uri) : null;
            streaming = cachedPath == null && item.isRemote();
            if (cachedPath != null) {
                player.setDataSource(cachedPath);
            } else if (item.isAsset()) {
                // Assets are named relative to the playlist's folder: folder "podcast" and uri
                // "a.mp3" open "podcast/a.mp3".
                AssetFileDescriptor asset = getAssets().openFd(playlist.folder + "/" + item.uri);
                try {
                    player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                } finally {
                    // Closed right after setDataSource, since the platform lets the caller close
                    // the descriptor once that call returns.
                    asset.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any setup failure stops playback and reports the item's title; failures after
            // prepareAsync arrive through onError.
            fail(getString(R.string.unable_to_play, item.title));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // Only a positive start position is applied, and never to a live stream; 0 and -1 both
        // mean the start.
        if (pendingSeek > 0 && !currentItem.isLiveStream()) {
            mediaPlayer.seekTo(pendingSeek);
        }
        // Cleared so a later prepare does not reuse it.
        pendingSeek = -1;
        // a PAUSE while preparing keeps it paused
        if (state == PlaybackState.Preparing) {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        }
    }

    /** Goes on by the playlist's repeat and shuffle modes, or stops at the end. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // played to its end: the next PLAY of it starts over
        if (notifyCache && !currentItem.isLiveStream()) {
            saveProgress(currentItem.uri, 0);
        }
        // When next reports no move, playback ends, the notification goes away and the service
        // stops itself.
        if (playlist != null && playlist.next(Playlist.PlaylistAdvanceReason.TRACK_COMPLETED)) {
            playIndex(playlist.getCurrentIndex(), -1);
        } else {
            releasePlayer();
            setState(PlaybackState.Stopped);
            stopSelf();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail(getString(R.string.unable_to_play, currentItem.title));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void pause() {
        // Pausing a player that is Paused or Stopped does nothing.
        if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
            // savePosition needs a prepared player, so a pause during preparation saves nothing.
            savePosition();
            // A preparing player has nothing to pause; the Paused state alone keeps onPrepared
            // from starting it.
            if (prepared) {
                player.pause();
            }
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        savePosition();
        releasePlayer();
        setState(PlaybackState.Stopped);
        // stopSelf ends the started service, but it stays alive while screens are still bound.
        stopSelf();
    }

    /** Stops, then tells the screens why. */
    private void fail(String message) {
        releasePlayer();
        // Unlike stop, this neither saves the position nor calls stopSelf.
        setState(PlaybackState.Stopped);
        Intent intent = newBroadcast("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even when there is no player, so a failed setup never leaves stale flags.
        prepared = false;
        streaming = false;
    }

    /** Sets the state on the service and its playlist, and tells the screens and the notification. */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        // The ticker is removed on every change and reposted only for Playing, so at most one
        // runs.
        handler.removeCallbacks(positionTicker);
        if (newState == PlaybackState.Playing) {
            handler.post(positionTicker);
        }
        if (newState == PlaybackState.Playing || newState == PlaybackState.Preparing) {
            // While playing or preparing the service is in the foreground with the notification;
            // any other state leaves the foreground and removes the notification.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            stopForeground(true);
        }
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        // May be null before any item has been played, and is sent as it is.
        intent.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
        broadcastManager.sendBroadcast(intent);
        Intent nowPlaying = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        // The now-playing text follows as a separate broadcast after the state.
        nowPlaying.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcastManager.sendBroadcast(nowPlaying);
    }

    private static Intent newBroadcast(String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** The ongoing notification, which opens the playlist's list screen. */
    private Notification buildNotification() {
        // NEW_TASK is needed to start an activity from a service; SINGLE_TOP reuses the screen if
        // it is already on top, and fromNotification lets the screen tell where it was opened
        // from.
        Intent open = new Intent().setClassName(this, getListScreenClassName())
                .putExtra("fromNotification", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(playlist.name)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    /** The list screen's class: playlist ids are "Screen/name" or the screen's class name. */
    private String getListScreenClassName() {
        String id = playlist.id == null ? "" : playlist.id;
        int slash = id.indexOf('/');
        // "Podcasts/daily" gives the package name plus ".Podcasts"; an id with no slash is used as
        // the full class name.
        return slash < 0 ? id : AudioService.class.getPackage().getName() + "." + id.substring(0, slash);
    }

    // Playlists loaded by the managers

    /** A manager read playlist from its file (on the manager's worker thread). */
    static synchronized void onPlaylistLoaded(Playlist playlist) {
        // Static and synchronized because managers call it from their worker threads while the
        // service reads it on the main thread.
        loadedPlaylist = playlist;
    }

    /** A manager expanded basePlaylist into a new copy, so a loaded copy of it is out of date. */
    static synchronized void onPlaylistExpanded(Playlist basePlaylist) {
        // Dropping the copy makes the next PLAY for that id ask the manager to load it again
        // instead of playing the old copy.
        if (basePlaylist.isSamePlaylist(loadedPlaylist)) {
            loadedPlaylist = null;
        }
    }

    private static synchronized Playlist getLoadedPlaylist(String playlistId) {
        // Returns the copy only when its id matches, so a PLAY for another playlist never gets it.
        return loadedPlaylist != null && playlistId.equals(loadedPlaylist.id) ? loadedPlaylist : null;
    }

    /** Fires the PLAY's PLAYLIST_LOAD_INTENT and plays once its manager says the playlist is loaded. */
    private void loadPlaylist(Intent play) {
        PendingIntent loadIntent = play.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        String prefix = play.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
        // Without both extras there is no way to load the playlist or to hear back, so the play
        // fails at once.
        if (loadIntent == null || prefix == null) {
            failLoading(play);
            return;
        }
        // Only one PLAY waits at a time; onStartCommand has already dropped any earlier one.
        pendingPlay = play;
        // A prefix "x." listens for "x.broadcast.PLAYLIST_LOADED" and
        // "x.broadcast.PLAYLIST_NOT_LOADED".
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Intent waiting = pendingPlay;
                // The receiver unregisters itself first, so a second broadcast does nothing;
                // either answer is judged by whether a loaded copy now matches the id.
                cancelPendingPlay();
                if (getLoadedPlaylist(waiting.getStringExtra(EXTRA + "PLAYLIST_ID")) != null) {
                    // play runs again and this time finds the playlist through getLoadedPlaylist.
                    play(waiting);
                } else {
                    failLoading(waiting);
                }
            }
        };
        // Registered before the send, so an answer that arrives straight away is not missed.
        broadcastManager.registerReceiver(playlistReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled pending intent never answers, so the waiting receiver is removed before
            // failing.
            cancelPendingPlay();
            failLoading(play);
        }
    }

    private void failLoading(Intent play) {
        String title = play.getStringExtra(EXTRA + "TITLE");
        // The PLAY's TITLE names the failure, or the playlist id when there is no title.
        fail(getString(R.string.unable_to_play, title != null ? title : play.getStringExtra(EXTRA + "PLAYLIST_ID")));
    }

    private void cancelPendingPlay() {
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        pendingPlay = null;
    }

    // The audio cache: the downloaded files and the positions where items were left.

    private AudioCacheService cacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof ServiceBinder) {
                // Reaches the cache service through the binder's reference; a binder of another
                // type leaves cacheService null.
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private void bindCache() {
        // BIND_AUTO_CREATE creates the cache service when needed and keeps it alive while bound.
        Intent intent = new Intent("com.mivorio.dev137436.app252888.AudioCache.action.START", null, this, AudioCacheService.class);
        bindService(intent, cacheConnection, BIND_AUTO_CREATE);
    }

    /** The cache's downloaded file of uri, or null when the cache has none. */
    private String getCachedFilePath(String uri) {
        // Null while the cache is not connected, so the item plays from its URL.
        return cacheService != null && cacheService.isInCache(uri) ? cacheService.getFilePath(uri) : null;
    }

    /** Stores where uri was left, in ms, so that playing it again resumes there. */
    private void saveProgress(String uri, int positionMillis) {
        // Positions are dropped without notice while the cache is not connected.
        if (cacheService != null) {
            cacheService.setProgress(uri, positionMillis);
        }
    }

    /** Writes the playing item's position into the cache, when the screens asked for it. */
    private void savePosition() {
        // Needs a prepared player for a real position, and skips live streams, which have no place
        // to resume from.
        if (notifyCache && prepared && !currentItem.isLiveStream()) {
            saveProgress(currentItem.uri, player.getCurrentPosition());
        }
    }

    // What the screens call on the bound service

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the screen's playlist itself: the service moves its current index and play state. */
    public void setPlaylist(Playlist playlist) {
        // Does not start playback or change the current item; the next PLAY or NEXT uses the new
        // playlist.
        this.playlist = playlist;
    }

    /** Whether the service writes the play position of its items into the audio cache. */
    public void setNotifyCache(boolean notifyCache) {
        this.notifyCache = notifyCache;
    }

    /** The item last given to the player; the empty item before any. */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    /** In ms; -1 when unknown. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 when unknown, as for a live stream. */
    public int getDuration() {
        return prepared && !currentItem.isLiveStream() ? player.getDuration() : -1;
    }

    /** Moves the player to ms, or has the item being prepared start there. */
    public void seekTo(int ms) {
        // Before prepare, the position is kept for onPrepared, which applies it only when it is
        // positive.
        if (prepared) {
            player.seekTo(ms);
        } else {
            pendingSeek = ms;
        }
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public int getPlayerType() {
        return playerType;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether the player holds an item, playing, paused or preparing. */
    public boolean hasCurrentTrack() {
        // Paused and Preparing both count, so this is true even before the player is ready.
        return state != PlaybackState.Stopped;
    }

    /** Whether the player has its item ready, so its position and duration are known. */
    public boolean isPrepared() {
        return prepared;
    }

    /** Whether the player's item comes from its URL. */
    public boolean isStreaming() {
        // Both this and isPlayingLocalFile need a live player, so after releasePlayer both are
        // false.
        return player != null && streaming;
    }

    /** Whether the player's item comes from the device: the cache's file, an asset or a file. */
    public boolean isPlayingLocalFile() {
        return player != null && !streaming;
    }

    /** The playing item's title; R.string.no_track's text when nothing plays. */
    public String getNowPlayingText() {
        if (state == PlaybackState.Stopped || currentItem == null) {
            return getString(R.string.no_track);
        }
        // Falls back to the URI when the item has no title.
        return currentItem.title != null ? currentItem.title : currentItem.uri;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Ignored when no playlist is held; the mode is stored on the playlist, so a later
        // setPlaylist brings that playlist's own mode.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL when no playlist is held.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        // Screens build their intents from these getters, so the action strings are defined only
        // in this class.
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREV;
    }
}
