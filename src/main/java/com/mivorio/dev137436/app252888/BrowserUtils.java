/*
 * Hands a URL to whatever app on the device handles viewing it.
 */
package com.mivorio.dev137436.app252888;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Opening links outside the app.
 */
public final class BrowserUtils {
    private BrowserUtils() {
    }

    /**
     * Throws ActivityNotFoundException when no app can view the parsed URI, so callers must catch
     * it.
     */
    public static void openInBrowser(Activity activity, String url) throws ActivityNotFoundException {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
