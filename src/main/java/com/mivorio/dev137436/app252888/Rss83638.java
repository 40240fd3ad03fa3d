/*
 * Shows an RSS feed as a grid by filling in RSSActivityBase's hooks: feed URL and title come from
 * string resources, items open in RSSClassicContentActivity, and most overrides return fixed
 * layout values the base class reads. A swipe-to-refresh container starts feed reloads and mirrors
 * the base class's loading and refresh-stopped callbacks.
 */
package com.mivorio.dev137436.app252888;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

public class Rss83638 extends RSSActivityBase {
    /**
     * Items open showing the RSS content, as returned by getItemOpenMode.
     */
    RSSActivityBase.ItemOpenMode contentMode = RSSActivityBase.ItemOpenMode.SHOW_RSS_CONTENT;

    @Override
    protected final ItemOpenMode getItemOpenMode() {
        return contentMode;
    }
    /**
     * Static and created on first use in getItemBindingUtils, so all instances share one.
     */
    private static ItemBindingUtilsImpl itemBindingUtils = null;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private SwipeRefreshLayout refreshLayout;
    /**
     * Returned by isMediaSupportEnabled and passed to the adapter; nothing in this class changes
     * it.
     */
    private boolean swipeEnabled = true;

    @Override
    protected int getLayoutStyle() {
        return 0;
    }
    @Override
    protected final String getFeedUrl() {
        return getString(R.string.Rss83638_rss_feed_url);
    }
    @Override
    protected final boolean isMediaSupportEnabled() {
        return swipeEnabled;
    }
    @Override
    protected RecyclerView.Adapter createAdapter() {
        return new ItemListeners(this, this, this, swipeEnabled, "16:9");
    }
    @Override
    protected final String getActivityType() {
        return "RSS";
    }
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Rss83638_activity_title);
    }
    /**
     * refreshLayout is null when no swipe_container view was found, which makes this and
     * showLoadingState do nothing.
     */
    @Override
    protected final void onRefreshStopped() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }
    @Override
    protected final void showLoadingState() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(true);
        }
    }
    @Override
    protected float getDecorationSize() {
        return 4.0f;
    }
    @Override
    protected int getDecorationType() {
        return 1;
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    public ItemBindingUtils getItemBindingUtils() {
        if (itemBindingUtils == null) {
            itemBindingUtils = new ItemBindingUtilsImpl();
        }
        return itemBindingUtils;
    }
    @Override
    protected int getLayoutColumns() {
        return 4;
    }
    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }
    @Override
    protected float getLayoutMaxSpanSize() {
        return 0.0f;
    }
    /**
     * Grid span limits: up to 5 columns in landscape and 4 in portrait, at least 4, with a minimum
     * span size of 180.
     */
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
        return 180.0f;
    }
    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected final Class<?> getDetailActivityClass() {
        return RSSClassicContentActivity.class;
    }
    /**
     * CLEAR_TOP brings back an existing instance of this activity instead of stacking a new one;
     * the HomeAsUp extra marks the launch as an up navigation.
     */
    @Override
    protected final Intent getUpIntent() {
        Intent upIntent = new Intent(this, Rss83638.class);
        upIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        upIntent.putExtra("HomeAsUp", true);
        return upIntent;
    }
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static ParentChecker with the "material" tag.
        return Rss83638.parentChecker.isParentReachable(this, "material");
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Rss83638_activity_title);
        this.refreshLayout = (SwipeRefreshLayout) this.findViewById(R.id.swipe_container);
        if (this.refreshLayout != null) {
            // A swipe forces a reload through refreshFeed(true); the spinner is turned off again
            // in onRefreshStopped.
            this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public final void onRefresh() {
                    Rss83638.this.refreshFeed(true);
                }
            });
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the list options, then returns the base class's result so it decides whether the
        // menu is shown.
        this.getMenuInflater().inflate(R.menu.rss_list_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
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
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.rss_main);
    }
}
