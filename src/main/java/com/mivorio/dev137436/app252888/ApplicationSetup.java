package com.mivorio.dev137436.app252888;

import android.app.Application;

/**
 * One-time setup that needs the application.
 */
final class ApplicationSetup {
    private ApplicationSetup() {
    }

    static void setup(Application application) {
    }
}
