package app.rating.prompt;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the rating-prompt library's preference store: the file and keys that
 * MivorioApplication reads and writes.
 */
public final class RatingPreferences {
    private static final String PREF_FILE = "android_rate_pref_file";
    private static final String KEY_LAUNCH_TIMES = "android_rate_launch_times";

    private RatingPreferences() {
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor getEditor(Context context) {
        return getPreferences(context).edit();
    }

    public static int getLaunchTimes(Context context) {
        return getPreferences(context).getInt(KEY_LAUNCH_TIMES, 0);
    }
}
