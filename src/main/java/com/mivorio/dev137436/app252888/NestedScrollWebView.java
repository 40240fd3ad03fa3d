/*
 * Enables nested scrolling on both constructors, the one for code and the one for inflation from
 * XML.
 */
package com.mivorio.dev137436.app252888;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView that takes part in nested scrolling, so that a scrolling parent such as a
 * CoordinatorLayout follows its scrolls.
 */
public class NestedScrollWebView extends WebView {
    public NestedScrollWebView(Context context) {
        super(context);
        setNestedScrollingEnabled(true);
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNestedScrollingEnabled(true);
    }
}
