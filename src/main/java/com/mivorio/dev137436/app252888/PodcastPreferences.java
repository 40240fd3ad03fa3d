/*
 * Shows the podcast settings screen: the activity inflates its layout, puts a
 * PodcastPreferencesFragment into the content container, and sets the toolbar as action bar with
 * an up arrow and a fixed title. getDefaultPlayMode reads the DEFAULT_PLAY_MODE value that the
 * fragment's list preference edits in the default SharedPreferences.
 */
package com.mivorio.dev137436.app252888;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity{

    protected Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);

        // Replace rather than add, so a recreated activity ends with one preferences fragment
        // instead of stacking another.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        // Set up the toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // Customize the action bar
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.show();

            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // Up closes this screen and returns to whatever started it.
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
        // Called on every stop, not only when the activity finishes.
        AdHelper.release(this);
    }

    /**
     * Falls back to STREAM when the key is unset; a stored string must name a PlaybackMode
     * constant or valueOf throws IllegalArgumentException.
     */
    static public PlaybackMode getDefaultPlayMode(Context context) {
        PlaybackMode playMode = PlaybackMode.STREAM;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            playMode = PlaybackMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlaybackMode.STREAM.name()));
        }
        return playMode;
    }

}
