/*
 * Sets up the application process: it installs MultiDex, stores the application context and
 * resources in static fields, runs the app's setup helpers and configures the rating prompt. It
 * also updates the rating prompt's stored install date and launch count in shared preferences. A
 * lifecycle callback counts started activities and reports foreground changes to the static
 * listener.
 */
package com.mivorio.dev137436.app252888;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import java.util.Date;

import app.rating.prompt.RatingPreferences;
import app.rating.prompt.RatingPrompt;

public class MivorioApplication extends AirBopApplication {
    private static Resources resources;

    private static Context appContext;

    public static Context getContext() {
        return appContext;
    }

    /**
     * appContext is set only in onCreate, so a release call made before that passes null.
     */
    static void configure(boolean debug) {
        if (debug) {
            AppConfig.applyDebug();
        } else {
            AppConfig.applyRelease(appContext);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed in attachBaseContext so that secondary dex files load before later
        // code needs their classes.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Counts started activities to notify the listener when the app enters or leaves the foreground
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedActivities++;
                // When the app switches between activities, the new one starts before the old one
                // stops, so the count goes 1, 2, 1 and never reaches 0 in between.
                if (startedActivities == 1 && foregroundListener != null) {
                    foregroundListener.onForegroundChanged(true);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
                if (startedActivities == 0 && foregroundListener != null) {
                    foregroundListener.onForegroundChanged(false);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });

        // These are set before the setup calls below, so any getContext() read inside them gets a
        // non-null value.
        resources = getResources();
        appContext = getApplicationContext();

        AppInitializer.initialize();
        ApplicationSetup.setup(this);

        // The thresholds are set on the shared instance before the install date and launch count
        // are written.
        RatingPrompt ratingApp = RatingPrompt.getInstance(this);
        ratingApp.installDays = 1;
        ratingApp.launchTimes = 0;
        ratingApp.remindInterval = 1;
        ratingApp.dialogOptions.messageTextResId = R.string.rate_popup_text;

        // Record the install date on first launch
        if (ratingApp.context.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).getLong("android_rate_install_date", 0L) == 0L) {
            SharedPreferences.Editor editor = RatingPreferences.getEditor(ratingApp.context);
            editor.putLong("android_rate_install_date", new Date().getTime());
            editor.apply();
        }

        // onCreate runs once per process, so each process start adds one launch.
        int launchTimes = RatingPreferences.getLaunchTimes(ratingApp.context) + 1;
        SharedPreferences.Editor editor = RatingPreferences.getEditor(ratingApp.context);
        editor.putInt("android_rate_launch_times", launchTimes);
        editor.apply();
    }

    /**
     * Only the lifecycle callbacks change this count.
     */
    public int startedActivities = 0;

    public interface ForegroundListener {
        void onForegroundChanged(boolean isForeground);
    }

    /**
     * While this is null, foreground changes are counted but nothing is notified.
     */
    public static ForegroundListener foregroundListener;
}
