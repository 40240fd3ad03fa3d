/*
 * Starts a screen from an intent. When no screen answers the intent, the ActivityNotFoundException
 * goes back to the caller.
 */
package com.mivorio.dev137436.app252888;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

/**
 * Starting screens from an intent.
 */
public final class IntentUtils {
    private IntentUtils() {
    }

    public static void launchActivity(Activity activity, Intent intent) throws ActivityNotFoundException {
        activity.startActivity(intent);
    }
}
