/*
 * Displays a single YouTube feed in a grid list by overriding the hooks of YouTubeActivityBase.
 * Its title and feed URL are string resources, and FeedAdapter is built with a "16:9" ratio.
 * Constant values configure the decoration, columns and spans. Pulling at the top runs
 * refreshFeed, pulling at the bottom runs loadFeed(true, true), and the refresh callbacks turn the
 * pull indicators on and off. One static binding-utilities object and one static parent checker
 * serve all instances.
 */
package com.mivorio.dev137436.app252888;

import android.os.Bundle;
import android.support.v4.widget.BottomSwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;

public class Youtube164116 extends YouTubeActivityBase {

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first, and only then are the swipe views searched for. A layout
        // without one of them leaves that gesture unhandled.
        super.onCreate(savedInstanceState);

        // set activity title
        setToolbarTitle(R.string.Youtube164116_activity_title);

        swipeContainer = (SwipeRefreshLayout)findViewById(R.id.swipe_container);
        if(swipeContainer != null) {
            swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public final void onRefresh() {
                    // regular refresh.
                    refreshFeed();
                }
            });
        }

        bottomSwipeContainer = (BottomSwipeRefreshLayout)findViewById(R.id.bottom_swipe_container);
        if(bottomSwipeContainer != null) {
            bottomSwipeContainer.setOnBottomRefreshListener(new BottomSwipeRefreshLayout.OnBottomRefreshListener() {
                @Override
                public final void onBottomRefresh() {
                    // handle bottom pull-to-refresh event.
                    Youtube164116.this.loadFeed(true, true);
                }
            });
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // load/inflate menu from resources
        MenuInflater inflater = getMenuInflater();
        // These menu items are added before delegating, so the base method gets the already filled
        // menu.
        inflater.inflate(R.menu.youtube_list_options_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected final String getFeedUrl() {
        // Changing the feed only means changing this string resource.
        return getString(R.string.Youtube164116_youtube_feed_url);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.youtube_main);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Youtube164116_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "YouTube";
    }

    /**
     * Constants passed back to the base class: decoration 4 with type 1, 4 columns and 4 minimum
     * spans, maximum spans of 4 in portrait and 5 in landscape, minimum span size 180, maximum 0,
     * and style 0.
     */
    @Override
    protected float getDecorationSize() {
        return 4f;
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected int getLayoutColumns() {
        return 4;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0f;
    }

    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return 180f;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() { return true; }

    @Override
    protected int getLayoutStyle() {
        return 0;
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // The adapter receives "16:9" as its item aspect.
        return new FeedAdapter(this,"16:9");
    }

    @Override
    protected final void onRefreshFinished() {
        if (swipeContainer != null) {
            swipeContainer.setRefreshing(false);
        }
        // The bottom indicator is cleared only while it is refreshing. Once the list exists, this
        // happens 350 ms later, on the UI thread.
        if (bottomSwipeContainer != null && bottomSwipeContainer.isRefreshing()) {
            // If there is no list view, the bottom indicator stays as it is.
            if(recyclerView != null) {
                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        bottomSwipeContainer.setRefreshing(false);

                        // After the bottom indicator is cleared, the list scrolls by 64 dp, turned
                        // into pixels for the current display.
                        recyclerView.smoothScrollBy(0, DisplayUtils.dpToPx(Youtube164116.this, 64f));
                    }
                }, 350);
            }
        }
    }

    @Override
    protected final void onRefreshStarted() {
        // This turns on the top indicator alone.
        if (swipeContainer != null)
            swipeContainer.setRefreshing(true);
    }

    @Override
    public ItemBindingUtils getItemBindingUtils() {
        // Built lazily and stored statically, so all instances of this activity share the same
        // DefaultItemBindingUtils.
        if (sharedBindingUtils == null) {
            sharedBindingUtils = new DefaultItemBindingUtils();
        }
        return sharedBindingUtils;
    }

    @Override
    protected boolean isParentReachable() {
        // The shared static ParentChecker answers this, given the "material" argument.
        return sharedHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * These stay null if the layout has no such view, so each use is guarded by a null check.
     */
    private SwipeRefreshLayout swipeContainer;
    private BottomSwipeRefreshLayout bottomSwipeContainer;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState); // always save base state
    }

    private static DefaultItemBindingUtils sharedBindingUtils;
    private static MivorioActivity.ParentChecker sharedHelper = new MivorioActivity.ParentChecker();
}
