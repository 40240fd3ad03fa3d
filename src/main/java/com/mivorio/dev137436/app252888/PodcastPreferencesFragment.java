package com.mivorio.dev137436.app252888;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    /**
     * Builds a new preference screen and swaps it in, calling l() on any previous screen. Throws
     * if called before super.onCreate. onResume relies on this method having set
     * playModePreference.
     */
    @Override
    public final void a() {
        if (a == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        PreferenceScreen newScreen = a.a(d_3, b());
        // Replace the current screen, detaching the old one
        boolean changed;
        if (newScreen != a.c_3) {
            if (a.c_3 != null) {
                a.c_3.l();
            }
            a.c_3 = newScreen;
            changed = true;
        } else {
            changed = false;
        }
        if (changed) {
            if (newScreen != null) {
                b = true;
                if (c) {
                    // At most one message with what 1 is queued, however often the screen is
                    // replaced.
                    if (!e.hasMessages(1)) {
                        e.obtainMessage(1).sendToTarget();
                    }
                }
            }
        }

        // Find the default play mode preference so its summary can be updated
        playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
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
        playModePreference.a((CharSequence) playModePreference.f().toString());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }


    @Override
    public void onSharedPreferenceChanged(
            SharedPreferences prefs,
            String key) {
        Preference pref = a(key);
        // Only ListPreference items are updated; changes to other keys are ignored.
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.a(listPref.f());
        }
    }

}
