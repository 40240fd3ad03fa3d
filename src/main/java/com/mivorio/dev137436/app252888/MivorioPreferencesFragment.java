package com.mivorio.dev137436.app252888;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Overrides a() with an empty body, adding nothing of its own.
 */
public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void a() {

    }
}
