/*
 * Pages through every entry of one channel, opened from the list screen. onCreate reads the extras
 * the list put in the intent (start position, channel id, title, link mode, ad flags and up
 * intent), builds the pager through subclass hooks and starts loader 1. onLoadFinished hands the
 * cursor to the adapter and jumps once to the start position. The options menu adds sharing of the
 * current entry and an optional custom up target.
 */
package com.mivorio.dev137436.app252888;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

public abstract class RSSContentActivity extends MivorioActivity implements LoaderManager.LoaderCallbacks<Cursor>, ViewPager.OnPageChangeListener {

    private boolean suppressAdMob;
    private boolean suppressAds;
    private Intent upIntent;
    protected ViewPager viewPager;
    String activityTitle = "";
    boolean openLinkInApp = false;
    int pendingPosition = -1;
    protected ContentPagerAdapter pagerAdapter;

    /**
     * Falls back from content to description to summary whenever a value is null or empty, and
     * never returns null. For example, content "" with description null and summary "S" gives "S";
     * if all three are null, the result is "".
     */
    protected static String getContentText(Cursor cursor) {
        String content = cursor.getString(cursor.getColumnIndexOrThrow("content"));

        if (content == null || content.equals("")) {
            content = cursor.getString(cursor.getColumnIndexOrThrow("description"));
        }
        if (content == null || content.equals("")) {
            content = cursor.getString(cursor.getColumnIndexOrThrow("summary"));
            if (content == null) {
                content = "";
            }
        }
        return content;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return activityTitle;
    }

    private long channelId = 0;
    /**
     * Starting page taken from POSITION. With no extras it stays -1, so onLoadFinished never moves
     * the pager.
     */
    private int position = -1;
    private boolean onlyShowItemsInFeed = false;

    protected abstract ContentPagerAdapter createPagerAdapter();

    @Override
    public final void onPageScrollStateChanged(int state) {

    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    protected abstract ViewPager createViewPager();

    @Override
    public final void onPageSelected(int position) {

    }

    protected abstract int getMenuResId();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onClick(View v) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // When extras exist, a missing POSITION defaults to page 0 and a missing CHANNELID to
            // -1.
            position = extras.getInt("POSITION", 0);
            channelId = extras.getLong("CHANNELID", -1);
            activityTitle = extras.getString("FEED_LIST_ACTIVITY_TITLE");
            openLinkInApp = extras.getBoolean("OPEN_LINK_IN_APP", false);
            suppressAdMob = extras.getBoolean("SUPPRESS_ADMOB", false);
            suppressAds = extras.getBoolean("SUPPRESS_ADS", false);
            upIntent = extras.getParcelable("UP_INTENT");
            onlyShowItemsInFeed = extras.getBoolean("ONLY_SHOW_ITEMS_IN_FEED", false);
        }
        // getString returns null for a missing title key, and the toolbar and analytics need a
        // non-null string.
        if (activityTitle == null) {
            activityTitle = "";
        }

        setToolbarTitle(activityTitle);

        // Instantiate a ViewPager and a PagerAdapter.
        viewPager = createViewPager();
        // Keeps two pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(2);
        pagerAdapter = createPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        // Registered as the page listener, but all three callbacks here are empty.
        viewPager.setOnPageChangeListener(this);

        getSupportLoaderManager().initLoader(1, null, this);

        if (!suppressAds){
            AdHelper.loadBannerAd(this,(LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdAlignment.NONE, suppressAdMob);
        }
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

        String channelIdString = Long.toString(channelId);

        String where = "channel_id = ?";
        String[] whereArgs = new String[] { channelIdString };

        // When set, only entries whose last_update is at least the date stored for this channel id
        // are shown. Without a stored date the query falls back to the channel filter alone.
        if (onlyShowItemsInFeed) {
            SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev137436.app252888.RssRefreshDates",
                    Context.MODE_PRIVATE);
            String currentDate = null;

            if (sharedPref != null) {
                currentDate = sharedPref.getString(channelIdString, null);
            }

            if (currentDate != null) {
                where += " AND last_update >= ?";
                whereArgs = new String[] { channelIdString, currentDate };
            }
        }

        android.support.v4.content.CursorLoader cursorLoader = new android.support.v4.content.CursorLoader(this,
                RSSFeedContract.EntryUris.CONTENT_URI, projection, where, whereArgs, null);

        return cursorLoader;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(getMenuResId(), menu);
        // The share item is added in code with R.id.share, so onOptionsItemSelected handles it in
        // any menu resource.
        MenuItem item = menu.add(Menu.NONE, R.id.share, 0, R.string.options_menu_share);
        if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        if (!suppressAds){
            AdHelper.loadBannerAd(this,(LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdAlignment.NONE, suppressAdMob);
        }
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
                if (pagerAdapter != null) {
                    pagerAdapter.swapCursor(data);
                }
                // Only the first load opens the pager on the start position; later loads keep
                // the page the user is on.
                if (viewPager != null && position >= 0) {
                    // Jumps without animation, then clears position so later reloads leave the
                    // user's page alone.
                    viewPager.setCurrentItem(position, false);
                    position = -1;
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
        pagerAdapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                // An UP_INTENT from the list screen takes priority. Without it, default up
                // handling runs.
                if (upIntent != null) {
                    IntentUtils.launchActivity(this, upIntent);
                    return true;
                }
                return super.onOptionsItemSelected(item);
            case R.id.share:
                int position = viewPager.getCurrentItem();

                String title;
                String link;

                Intent intent = null;
                Cursor cursor = pagerAdapter.getCursor();
                // With no cursor or no rows, no intent is built, yet the item still counts as
                // handled. Unlike the list screen, the share is sent directly without a chooser.
                if (position >= 0 && cursor != null && cursor.getCount() > 0) {
                    cursor.moveToPosition(position);
                    title = String.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("title")));
                    link = cursor.getString(cursor.getColumnIndexOrThrow("link"));

                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");

                    // Prefixes "title: " only for a non-empty title, so "T" and link L give "T:
                    // L".
                    if (!title.equals("")) {
                        title += ": ";
                    }
                    intent.putExtra(Intent.EXTRA_TEXT, title + link);
                }
                if (intent != null) {
                    startActivity(intent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
