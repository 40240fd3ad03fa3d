/*
 * Static lookups only, with no instance. The resource arrays are read again on every call, so
 * nothing is cached between calls.
 */
package com.mivorio.dev137436.app252888;

import android.app.Activity;
import android.content.Context;

import java.util.Arrays;

/**
 * Looks the app's sections up in the launcher's section table: a section's index is its row in
 * R.array.activity_000_sections, its name the same row of R.array.activity_000_titles.
 */
public final class AnalyticsHelper {
    private AnalyticsHelper() {
    }

    /** The row of the section with this class name, or -1. */
    public static int getActivityIndex(Context context, String className) {
        // indexOf compares with equals, so the class name must match the table entry exactly,
        // package included; with duplicate rows the first one wins.
        return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_sections)).indexOf(className);
    }

    public static int getActivityIndex(Activity activity) {
        // getClass().getName() gives the runtime class, so a subclass of a listed section gets -1.
        return getActivityIndex(activity, activity.getClass().getName());
    }

    /** The name of the section at this row, or "" for none. */
    public static String getActivityName(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        // With three titles, indexes 0 to 2 give a title and 3 or -1 give the empty string, so a
        // -1 from getActivityIndex maps straight to "".
        return index >= 0 && index < titles.length ? titles[index] : "";
    }
}
