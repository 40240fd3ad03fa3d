package com.mivorio.dev137436.app252888;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the playlists' items; the playlist managers tell it of each playlist they load or expand.
 * The player itself comes with the playback issue.
 */
public class AudioService extends Service {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /** The last playlist a manager read, for a service that a PLAY with its PLAYLIST_ID starts cold. */
    private static Playlist loadedPlaylist;

    /** A manager read playlist from its file (on the manager's worker thread). */
    static synchronized void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /** A manager expanded basePlaylist into a new copy, so a loaded copy of it is out of date. */
    static synchronized void onPlaylistExpanded(Playlist basePlaylist) {
        if (basePlaylist.isSamePlaylist(loadedPlaylist)) {
            loadedPlaylist = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
