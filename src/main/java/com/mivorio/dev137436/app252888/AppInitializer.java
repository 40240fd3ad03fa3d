/*
 * Reads whether the installed app is debuggable from its ApplicationInfo flags and hands that flag
 * to MivorioApplication.configure. The application context must already be stored, so this runs
 * after MivorioApplication has it.
 */
package com.mivorio.dev137436.app252888;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * One-time process initialisation, run once the application context is known.
 */
final class AppInitializer {
    private AppInitializer() {
    }

    static void initialize() {
        Context context = MivorioApplication.getContext();
        MivorioApplication.configure((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }
}
