/*
 * Keeps a context and an intent and starts the activity only when run is called, so the start can
 * be handed to code that runs it later. An application context needs FLAG_ACTIVITY_NEW_TASK on the
 * intent.
 */
package com.mivorio.dev137436.app252888;

import android.content.Context;
import android.content.Intent;

/**
 * Starts an activity when run, for the actions that wait for an interstitial.
 */
public final class StartActivityAction implements Runnable {
    private final Context context;
    private final Intent intent;

    public StartActivityAction(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        context.startActivity(intent);
    }
}
