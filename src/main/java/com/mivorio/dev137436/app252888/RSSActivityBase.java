/*
 * Shows the entries of one feed and keeps them fresh. onCreate and onResume register a receiver
 * for the feed-starting broadcast and call refreshFeed, which inserts a channel record for the
 * feed URL, takes channelId from the returned URI, and decides from its last_update column whether
 * a fetch is due. If one is due, refreshFeed registers a response receiver and starts RssService;
 * when that receiver hears the processed broadcast for this URL, it stops the indicator,
 * unregisters itself and stamps last_update. A cursor loader lists the entries of channelId, and
 * clicks open either a detail activity or the browser, chosen by the subclass's getItemOpenMode.
 */
package com.mivorio.dev137436.app252888;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

public abstract class RSSActivityBase extends MivorioRecyclerActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        ItemListeners.ItemClickListener, ItemListeners.ItemShareListener {

    /**
     * Set when a refresh starts before the options menu exists, so onCreateOptionsMenu can start
     * the indicator later.
     */
    private boolean refreshPending;
    private MenuItem refreshMenuItem;

    public enum ItemOpenMode {
        SHOW_RSS_CONTENT, OPEN_LINK_IN_APP, OPEN_LINK_IN_BROWSER
    }

    public class RSSResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing STARTING extra counts as false, which is read as a finished fetch.
            String url = intent.getStringExtra("URL");
            boolean starting = intent.getBooleanExtra("STARTING", false);
            // The FEED_STARTING action skips the URL check and goes straight to the indicator.
            // Other actions must carry this screen's URL, and then split on STARTING: true starts
            // the indicator, false ends the refresh.
            if (!intent.getAction().equals("com.mivorio.dev137436.app252888.intent.action.FEED_STARTING")) {
                if (url == null || !url.equals(feedUrl)) {
                    return;
                }
                if (!starting) {
                    stopRefreshIndicator();

                    // Unregistering clears responseReceiver, and that is what lets the next
                    // refreshFeed call start a new fetch.
                    unregisterResponseReceiver();

                    // store the refresh date in the feed record
                    String currentDate = DateParser.getCurrentDateString();
                    ContentResolver resolver = getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put("last_update", currentDate);
                    String where = "_id=?";
                    // The long id is turned into a string because selection arguments must be
                    // strings.
                    String[] whereArgs = new String[] { channelId + "" };
                    resolver.update(RSSFeedContract.ChannelUris.CONTENT_URI, values, where, whereArgs);
                    return;
                }
            }
            startRefreshIndicator();
        }
    }

    public class RSSStartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            if (url != null && url.equals(feedUrl)) {
                startRefreshIndicator();
            }
        }
    }
    private RSSStartReceiver startReceiver;
    private RSSResponseReceiver responseReceiver;

    /**
     * Screen index taken from AnalyticsHelper in onCreate; it is used only to name the activity
     * title passed to the detail screen.
     */
    int selectedIndex = -1;

    /**
     * Stays -1 until refreshFeed reads back the inserted channel. The entry loader and the
     * last_update updates all select by this id.
     */
    private long channelId = -1;

    /**
     * This screen's feed URL, set in onCreate; both receivers compare against it.
     */
    private String feedUrl;

    private void registerStartReceiver() {
        if (startReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app252888.intent.action.FEED_STARTING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            startReceiver = new RSSStartReceiver();
            registerReceiver(startReceiver, filter);
        }
    }

    /**
     * Negative positions are ignored. Both in-app modes open the same detail class and differ only
     * in the OPEN_LINK_IN_APP extra. Browser mode builds no intent, so the shared extras and the
     * launch below are skipped, and a missing browser only shows a toast.
     */
    @Override
    public final void onItemClick(Cursor cursor, int position) {
        if (position >= 0) {
            String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            Intent intent = null;
            switch (getItemOpenMode()) {
                case SHOW_RSS_CONTENT:
                    intent = new Intent(this, getDetailActivityClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("OPEN_LINK_IN_APP", false);
                    break;
                case OPEN_LINK_IN_APP:
                    intent = new Intent(this, getDetailActivityClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("OPEN_LINK_IN_APP", true);
                    break;
                case OPEN_LINK_IN_BROWSER:
                    try {
                        BrowserUtils.openInBrowser(this, link);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(this, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
            if (intent != null) {
                // POSITION and CHANNELID let the detail screen load the same channel's entries and
                // open on the clicked one.
                intent.putExtra("POSITION", position);
                intent.putExtra("CHANNELID", channelId);
                intent.putExtra("FEED_LIST_ACTIVITY_TITLE", AnalyticsHelper.getActivityName(this, selectedIndex));
                intent.putExtra("SUPPRESS_ADMOB", false);
                intent.putExtra("SUPPRESS_ADS", false);
                intent.putExtra("UP_INTENT", getUpIntent());
                intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
                intent.putExtra("ThemeResourceId", R.style.ActivityTheme_Rss83638);
                try {
                    // A missing handler is ignored silently, so the click simply does nothing.
                    IntentUtils.launchActivity(this, intent);
                } catch (ActivityNotFoundException e) {
                    // No activity to handle the intent
                }
            }
        }
    }

    protected abstract ItemOpenMode getItemOpenMode();

    protected abstract String getFeedUrl();

    /**
     * Shares "title: link" through a chooser, for example "Daily: L" for title "Daily" and link L,
     * or just the link when the title is empty.
     */
    @Override
    public final void onItemShare(Cursor cursor, int position) {
        if (position >= 0) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            if (!title.equals("")) {
                link = title + ": " + link;
            }
            intent.putExtra(Intent.EXTRA_TEXT, link);
            startActivity(Intent.createChooser(intent, getString(R.string.share_using)));
        }
    }

    protected abstract boolean isMediaSupportEnabled();

    protected abstract void onRefreshStopped();

    protected abstract void showLoadingState();

    protected abstract Intent getUpIntent();

    protected abstract Class<?> getDetailActivityClass();

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A user request always fetches. An automatic call fetches only if last_update is blank or
     * unparseable, or if it is more than five minutes old. Calls made while a response receiver is
     * registered return at once, so only one fetch runs at a time.
     */
    public final void refreshFeed(boolean userInitiated) {
        boolean update = false;

        if (responseReceiver != null) {
            // Already updating
            return;
        }
        if (feedUrl != null && !feedUrl.equals("")) {
            ContentResolver resolver = getContentResolver();
            ContentValues data = new ContentValues();
            data.put("title", feedUrl);
            data.put("link", feedUrl);
            // The returned URI is queried and its id is used as channelId. If the cursor is null
            // or empty, update stays false and no fetch starts.
            Uri uri = resolver.insert(RSSFeedContract.ChannelUris.CONTENT_URI, data);
            String currentDate = DateParser.getCurrentDateString();
            Cursor cursor = resolver.query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                channelId = ContentUris.parseId(uri);
                if (!userInitiated) {
                    String lastUpdate = cursor.getString(cursor.getColumnIndexOrThrow("last_update"));
                    if (lastUpdate == null || lastUpdate.equals("")) {
                        update = true;
                    } else {
                        Date nextUpdate = DateParser.parse(lastUpdate);
                        if (nextUpdate != null) {
                            Calendar c = Calendar.getInstance();
                            c.setTime(nextUpdate);
                            // Worked example: last update at 10:00 gives a next-update time of
                            // 10:05. At 10:03 compareTo is positive, so there is no fetch; at
                            // 10:06 it is negative, so a fetch starts.
                            c.add(Calendar.MINUTE, 5);
                            nextUpdate = c.getTime();
                            Date currentDateObj = DateParser.parse(currentDate);
                            // If the current date fails to parse, comp stays -1 and a fetch goes
                            // ahead.
                            int comp = -1;
                            if (nextUpdate != null && currentDateObj != null) {
                                comp = nextUpdate.compareTo(currentDateObj);
                            }
                            if (comp < 0) {
                                update = true;
                            }
                        } else {
                            // There was a problem parsing the date
                            update = true;
                        }
                    }
                } else {
                    update = true;
                }
            }
            if (cursor != null) {
                cursor.close();
            }

            if (update) {
                if (!userInitiated) {
                    // The loading state is shown only for automatic refreshes. For a user refresh,
                    // the indicator comes from the broadcasts instead.
                    showLoadingState();
                }

                IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app252888.intent.action.FEED_PROCESSED");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                // The receiver must be registered before the service starts, so that the processed
                // broadcast is not missed.
                responseReceiver = new RSSResponseReceiver();
                registerReceiver(responseReceiver, filter);

                ContentValues values = new ContentValues();
                // Blanking last_update means a fetch that never finishes, for example one stopped
                // by onPause, makes the next automatic refresh fetch again.
                values.put("last_update", "");
                String where = "_id=?";
                String[] whereArgs = new String[] { channelId + "" };
                resolver.update(RSSFeedContract.ChannelUris.CONTENT_URI, values, where, whereArgs);
                Intent service = new Intent(this, RssService.class);
                service.putExtra("URL", feedUrl);
                service.putExtra("CHANNEL_ID", channelId);
                service.putExtra("MEDIA_SUPPORT", isMediaSupportEnabled());
                service.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);
                startService(service);
            } else {
                unregisterResponseReceiver();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // refreshFeed must run before initLoader because it sets channelId. Without it the loader
        // would select channel -1.
        feedUrl = getFeedUrl();
        selectedIndex = AnalyticsHelper.getActivityIndex(this);

        registerStartReceiver();
        refreshFeed(false);

        if (feedUrl != null && !feedUrl.equals("")) {
            // Loader id 1 is the only id onLoadFinished handles.
            getSupportLoaderManager().initLoader(1, null, this);
        }

        AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return getActivityType();
    }

    protected abstract String getActivityType();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getActivityTitle();
    }

    protected abstract String getActivityTitle();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = {
                "_id",
                "title",
                "summary",
                "description",
                "content",
                "link",
                "media_link",
                "pubdate",
                "_data",
                "thumb"
        };
        String where = "channel_id = ?";
        String[] whereArgs = { Long.toString(channelId) };

        android.support.v4.content.CursorLoader cursorLoader = new android.support.v4.content.CursorLoader(this,
                RSSFeedContract.EntryUris.CONTENT_URI, projection, where, whereArgs, null);

        return cursorLoader;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        refreshMenuItem = menu.findItem(R.id.refresh);
        // Replays an indicator start that arrived before the menu item existed.
        if (refreshPending) {
            startRefreshIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
        int loaderId = loader.getId();

        switch (loaderId) {
            case 1:
                swapCursor(data);
                break;
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
        swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.refresh:
                refreshFeed(true);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Both receivers are dropped and the service is stopped, which leaves last_update blank.
     * onResume then registers again and refreshes, so an interrupted fetch restarts.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (startReceiver != null) {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }
        unregisterResponseReceiver();
        stopRefreshIndicator();
        Intent intent = new Intent(this, RssService.class);
        stopService(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        registerStartReceiver();
        refreshFeed(false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    protected final void unregisterResponseReceiver() {
        if (responseReceiver != null) {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    /**
     * Expanding the refresh item's action view is the indicator. Without a menu, the request is
     * kept in refreshPending.
     */
    protected final void startRefreshIndicator(){
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            // The menu isn't created yet; start the indicator once it is
            refreshPending = true;
        }
    }

    /**
     * onRefreshStopped runs even when there is no menu. Clearing refreshPending stops a later menu
     * creation from showing a stale indicator.
     */
    protected final void stopRefreshIndicator(){
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        onRefreshStopped();
        refreshPending = false;
    }
}
