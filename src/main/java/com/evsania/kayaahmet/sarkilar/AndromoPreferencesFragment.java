package com.evsania.kayaahmet.sarkilar;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * The fragment for application preferences.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    /**
     * Left empty, so this fragment adds no preferences of its own.
     */
    @Override
    public final void a() {
    }
}
