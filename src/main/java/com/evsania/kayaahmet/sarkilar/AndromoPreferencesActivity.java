/*
 * Hosts the settings fragment in the window's content area.
 */
package com.evsania.kayaahmet.sarkilar;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The settings screen: it shows AndromoPreferencesFragment.
 */
public class AndromoPreferencesActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment itself, so a new one is added
        // only on first creation.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new AndromoPreferencesFragment())
                    .commit();
        }
    }
}
