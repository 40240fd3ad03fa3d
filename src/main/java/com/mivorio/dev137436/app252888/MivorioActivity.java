/*
 * Gives every screen the same start. onCreate applies a theme passed in the intent, lets the
 * subclass set its layout and then sets up the action bar. Up, shown when a parent screen resolves
 * or the intent asks for it, goes through onOptionsItemSelected to getParentIntent.
 * getParentIntent tries the subclass's parent class names in order. ParentChecker caches whether
 * such a parent exists.
 */
package com.mivorio.dev137436.app252888;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the layout through setContentView(), the action bar with its title
 * and Up arrow, and navigates Up to the first parent screen that the app declares.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent can be reached. One instance per screen class remembers the
     * answer.
     */
    public static class ParentChecker {
        /**
         * null until the first check. After that the first answer is kept for every later call on
         * this instance.
         */
        private Boolean reachable;

        /** The style names the kind of Up navigation; "material" is the action bar's Up arrow. */
        public boolean isParentReachable(MivorioActivity activity, String style) {
            if (reachable == null) {
                // Keeps only whether some parent class name resolves, not the intent itself.
                reachable = activity.getParentIntent() != null;
            }
            return reachable;
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** The toolbar's colours; -1 asks the screen to take them from ?attr/toolbar_theme. */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /** Called by an ad service once ads are ready; the screens load their banner again. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A theme id of 0 means none was passed, and the manifest's theme stays.
        int themeResId = getIntent().getIntExtra("ThemeResourceId", 0);
        if (themeResId != 0) {
            // setTheme must run before super.onCreate and before the layout is inflated, or the
            // views take the old theme's attributes.
            setTheme(themeResId);
        }
        super.onCreate(savedInstanceState);
        // The subclass sets its layout before getSupportActionBar, so a toolbar declared in that
        // layout can already serve as the action bar.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The "HomeAsUp" extra shows the Up arrow even when no parent screen resolves. A
                // tap then finishes the screen without starting another.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable() || getIntent().getBooleanExtra("HomeAsUp", false));
            } else {
                // With the toolbar turned off, the action bar stays in place but hidden.
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No swatch is computed from an image here, so the screens take the toolbar theme's colours.
        onToolbarSwatchReady(-1, -1);
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    protected void setToolbarTitle(String title) {
        setTitle(title);
    }

    /**
     * The screens' options menus; a screen with a play-mode setting asks for the preferences item.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showPreferences) {
        // The findItem check keeps a second call on the same menu from adding a duplicate
        // preferences item.
        if (showPreferences && menu.findItem(R.id.preferences) == null) {
            menu.add(Menu.NONE, R.id.preferences, Menu.CATEGORY_SECONDARY, R.string.options_menu_preferences);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent parentIntent = getParentIntent();
            if (parentIntent != null) {
                // FLAG_ACTIVITY_CLEAR_TOP, set by getParentIntent, brings back a running parent
                // and removes the screens above it instead of stacking a new copy.
                startActivity(parentIntent);
            }
            // Finishes even when no parent resolves, so Up always leaves this screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** An intent to the first of the parent screens that the app declares, or null. */
    Intent getParentIntent() {
        for (String className : getParentClassNamesArray()) {
            // setClassName with this context looks for the class inside this app's package.
            Intent intent = new Intent().setClassName(this, className);
            // resolveActivity returns null for a class the app does not declare. The next name is
            // tried, and null is returned after the last one.
            if (intent.resolveActivity(getPackageManager()) != null) {
                return intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
        }
        return null;
    }
}
