/*
 * Changes ViewPager's drag check so that an ExtendedWebView which can still scroll sideways takes
 * the drag before the pager turns the page.
 */
package com.mivorio.dev137436.app252888;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A pager whose pages hold web views: a sideways drag scrolls a page that is wider than the screen
 * until its edge, and only then turns the page.
 */
public class WebViewPager extends ViewPager {
    public WebViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof ExtendedWebView) {
            // The pager passes the finger's motion as dx, so -dx is the way the content would
            // scroll; e.g. a leftward drag (dx < 0) asks for room to the right. The web view's
            // answer is final, and for other views ViewPager's default search through the children
            // runs.
            return ((ExtendedWebView) v).hasHorizontalScrollRoom(-dx);
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
}
