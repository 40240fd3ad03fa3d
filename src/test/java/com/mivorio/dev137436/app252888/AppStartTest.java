/*
 * Checks app start-up under Robolectric: the application object must be MivorioApplication, and
 * its creation must already have counted one launch in the rate-prompt preferences. The manifest's
 * launcher intent is then resolved, and the activity it names is built and set up; it must be
 * Activity000 with the app name as its title.
 */
package com.mivorio.dev137436.app252888;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsAtTheLauncherAndCountsTheLaunch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MivorioApplication);
        assertEquals(1, app.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).getInt("android_rate_launch_times", 0));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the launch intent, so the test follows the manifest. setup() runs
        // create, start, postCreate, resume and visible, so a title set in any of them is seen.
        Activity launcher = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        assertTrue(launcher instanceof Activity000);
        assertEquals(app.getString(R.string.app_name), launcher.getTitle().toString());
    }
}
