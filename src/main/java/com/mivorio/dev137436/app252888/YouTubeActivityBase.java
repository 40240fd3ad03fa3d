/*
 * Drives a screen listing one video feed. onCreate derives channelId from the feed URL, registers
 * feedReceiver for the service's start and finish broadcasts, starts the cursor loader and asks
 * for an automatic first-page load. loadFeed hands the work to YouTubeService by intent, passing
 * the URL, channelId and paging flag. Broadcasts for this feed reach subclasses through
 * onRefreshStarted and onRefreshFinished, and the CursorLoader passes this channel's rows to the
 * list through swapCursor. getFeedUrl must return the same string every time, since the channel
 * key and the broadcast match both depend on it.
 */
package com.mivorio.dev137436.app252888;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import java.util.Date;

/**
 * Base for a screen that lists the videos of one YouTube feed: loads its pages through
 * YouTubeService into MediaContract.Media and shows the channel's rows there, newest first.
 */
public abstract class YouTubeActivityBase extends MivorioRecyclerActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /** An automatic load runs only when the last first-page load is older than this. */
    private static final long REFRESH_INTERVAL_MILLIS = 5 * 60 * 1000;

    /** The feed's rows in the media table: a number made from the feed URL. */
    private long channelId;

    private final BroadcastReceiver feedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts for other feeds are ignored; a STARTING extra of true means a load began,
            // and any other broadcast for this URL, including one without the extra, counts as
            // finished.
            if (getFeedUrl().equals(intent.getStringExtra("URL"))) {
                if (intent.getBooleanExtra("STARTING", false)) {
                    onRefreshStarted();
                } else {
                    onRefreshFinished();
                }
            }
        }
    };

    protected abstract String getFeedUrl();

    protected abstract void onRefreshStarted();

    protected abstract void onRefreshFinished();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // String.hashCode is fixed by the language, so the same URL gives the same id on every
        // run, and the rows and stored dates keyed by it are found again.
        channelId = getFeedUrl().hashCode();
        IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app252888.intent.action.FEED_STARTING");
        filter.addAction("com.mivorio.dev137436.app252888.intent.action.FEED_PROCESSED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before loadFeed, so it is already in place when the service
        // sends its first broadcast for this load.
        registerReceiver(feedReceiver, filter);
        // Loader id 1; initLoader reuses an existing loader with that id after a configuration
        // change instead of querying again.
        getSupportLoaderManager().initLoader(1, null, this);
        loadFeed(false, false);
    }

    @Override
    protected void onDestroy() {
        // Unregistering here matches the registration in onCreate, so the receiver does not
        // outlive the activity.
        unregisterReceiver(feedReceiver);
        super.onDestroy();
    }

    /** Reloads the first page. */
    protected void refreshFeed() {
        loadFeed(true, false);
    }

    /**
     * Loads the first page, or the page after the last one loaded. An automatic first-page load
     * (userInitiated false) is skipped while the last one is recent.
     */
    protected void loadFeed(boolean userInitiated, boolean nextPage) {
        if (!userInitiated && !nextPage) {
            // Last load times are kept per channelId in their own preferences file; when no date
            // can be parsed, lastLoad is null and the load goes ahead.
            Date lastLoad = DateParser.parse(getSharedPreferences("com.mivorio.dev137436.app252888.YouTubeRefreshDates", Context.MODE_PRIVATE)
                    .getString(String.valueOf(channelId), null));
            // Example: a load 3 minutes ago is 180000 ms, which is under the 300000 ms interval,
            // so nothing is requested.
            if (lastLoad != null && System.currentTimeMillis() - lastLoad.getTime() < REFRESH_INTERVAL_MILLIS) {
                return;
            }
        }
        // User refreshes and next-page loads skip the date check and always reach the service.
        Intent service = new Intent(this, YouTubeService.class);
        service.putExtra("URL", getFeedUrl());
        service.putExtra("CHANNEL_ID", channelId);
        service.putExtra("NEXT_PAGE", nextPage);
        service.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);
        startService(service);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = {"_id", "title", "thumb", "link"};
        // Only rows with this channel's id are returned, and pubdate orders them as the stored
        // text sorts.
        return new CursorLoader(this, MediaContract.Media.CONTENT_URI, projection, "channel_id = ?",
                new String[] {String.valueOf(channelId)}, "pubdate DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Hands the loader's cursor to the list; the loader owns it and closes the cursor it
        // replaces.
        swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clears the list's cursor before the loader closes it, so the list stops reading from it.
        swapCursor(null);
    }
}
