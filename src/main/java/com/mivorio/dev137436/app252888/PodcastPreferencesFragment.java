package com.mivorio.dev137436.app252888;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    /**
     * Builds a new preference screen and swaps it in, detaching any previous screen. Throws
     * if called before super.onCreate. onResume relies on this method having set
     * playModePreference.
     */
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        if (getPreferenceManager() == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        PreferenceScreen newScreen = getPreferenceManager().inflateFromResource(getPreferenceManager().getContext(), R.xml.podcast_preferences, getPreferenceScreen());
        // Replace the current screen, detaching the old one
        setPreferenceScreen(newScreen);

        // Find the default play mode preference so its summary can be updated
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            // Paired with registration in onResume, so changes are handled only while this
            // fragment is resumed.
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Force an update of the summary text
        playModePreference.setSummary(playModePreference.getEntry().toString());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }


    @Override
    public void onSharedPreferenceChanged(
            SharedPreferences prefs,
            String key) {
        Preference pref = findPreference(key);
        // Only ListPreference items are updated; changes to other keys are ignored.
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntry());
        }
    }

}
