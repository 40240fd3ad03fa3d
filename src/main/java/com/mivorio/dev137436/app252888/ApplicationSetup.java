/*
 * Writes the defaults of the podcast preferences XML into the default shared preferences. With
 * false, values the user has already set are kept, and the defaults are applied only once.
 */
package com.mivorio.dev137436.app252888;

import android.app.Application;
import android.support.v7.preference.PreferenceManager;

/**
 * One-time setup that needs the application.
 */
final class ApplicationSetup {
    private ApplicationSetup() {
    }

    static void setup(Application application) {
        PreferenceManager.setDefaultValues(application, R.xml.podcast_preferences, false);
    }
}
