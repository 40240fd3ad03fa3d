package app.rating.prompt;

import android.content.Context;

/**
 * Stand-in for the rating-prompt library: the one prompt of the process, holding the thresholds
 * and dialog options that the application sets. Its launch monitoring is done by the application
 * itself through RatingPreferences.
 */
public final class RatingPrompt {
    private static RatingPrompt instance;

    /** Days since the install date before the prompt may show. */
    public int installDays;
    /** Launches counted before the prompt may show. */
    public int launchTimes;
    /** Days between reminders. */
    public int remindInterval;
    public final Context context;
    public final DialogOptions dialogOptions = new DialogOptions();

    public static final class DialogOptions {
        public int messageTextResId;
    }

    private RatingPrompt(Context context) {
        this.context = context.getApplicationContext();
    }

    /** One prompt per application; a test run makes a new application for each test. */
    public static synchronized RatingPrompt getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new RatingPrompt(context);
        }
        return instance;
    }
}
