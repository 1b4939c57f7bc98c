/*
 * Builds the launcher list by turning each title resource into a string, and maps a tapped row
 * back to a screen class by its position, so SCREENS and TITLES must keep the same length and
 * order. The base onCreate sets the layout and toolbar first, and this class then fills the list.
 */
package com.evsania.kayaahmet.sarkilar;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import hotchemi.android.rate.AppRate;

/**
 * The launcher: lists the audio screens by title and opens the one tapped.
 */
public class AndromoDashboardActivity extends AndromoActivity {
    /**
     * Entry i must be the screen titled by TITLES[i], because the tapped row's position indexes
     * this array directly.
     */
    static final Class<?>[] SCREENS = {Audio605155.class, Audio605157.class, Audio605159.class};
    private static final int[] TITLES = {
            R.string.Audio605155_activity_title, R.string.Audio605157_activity_title, R.string.Audio605159_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.launcher_title);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        // The view exists here only because super.onCreate has already called setContentView(),
        // which inflates R.layout.dashboard.
        ListView list = (ListView) findViewById(R.id.screen_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent(AndromoDashboardActivity.this, SCREENS[position]));
            }
        });
        // AppRate decides from its own stored conditions whether the rate dialog appears on this
        // launch.
        AppRate.showRateDialogIfMeetsConditions(this);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Passing false lets the base add the settings and About items unless isDetailActivity()
        // is overridden.
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }
}
