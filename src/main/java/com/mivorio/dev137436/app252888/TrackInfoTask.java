/*
 * Shared base for AsyncTask lookups that read Params in the background and hand a Result to a
 * listener. It only stores that listener as an Object, so one field can hold whichever listener
 * kind a subclass's constructor took. The subclass must cast it back to that kind before calling
 * it.
 */
package com.mivorio.dev137436.app252888;

import android.os.AsyncTask;

/**
 * The lookup a track info dialog runs: a stream's status page, or a file's or an asset's tags. It
 * reads in the background and tells its listener on the UI thread; a cancelled task tells nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Told the stream's figures, or null when the lookup failed; a file or an asset gives ListenerStats.empty(). */
    public interface Callback {
        void onTrackInfo(ListenerStats stats);
    }

    /** One of the listener kinds the task's constructors take. */
    final Object listener;

    TrackInfoTask(Object listener) {
        this.listener = listener;
    }
}
