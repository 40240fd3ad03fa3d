/*
 * Holds the process-wide WebView debugging switch; setWebContentsDebuggingEnabled acts on every
 * web view in the process, not on a single one.
 */
package com.mivorio.dev137436.app252888;

import android.content.Context;
import android.webkit.WebView;

/**
 * Debug and release settings of the process.
 */
final class AppConfig {
    private AppConfig() {
    }

    /** Lets the feed pages' web views be inspected from a desktop browser. */
    static void applyDebug() {
        WebView.setWebContentsDebuggingEnabled(true);
    }

    static void applyRelease(Context context) {
        // Turned off explicitly so a release process does not keep it on.
        WebView.setWebContentsDebuggingEnabled(false);
    }
}
