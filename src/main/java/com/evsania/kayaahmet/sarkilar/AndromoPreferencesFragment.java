/*
 * A preference screen fragment whose onCreatePreferences loads no preferences, so the screen shows
 * none.
 */
package com.evsania.kayaahmet.sarkilar;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * The fragment for application preferences.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
