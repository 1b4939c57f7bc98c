package com.evsania.kayaahmet.sarkilar;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;

/**
 * The base of the app's screens: it sets the screen's content view and toolbar, gives Up
 * navigation to the parent screen and builds the common options menu (settings and About).
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether the app runs with a given family of theme. */
    public static class ThemeHelper {
        public ThemeHelper() {
        }

        /** True when the theme of the context is named after the family, e.g. "material". */
        public boolean matchesTheme(Context context, String themeName) {
            int theme = context.getApplicationInfo().theme;
            try {
                return theme != 0 && context.getResources().getResourceEntryName(theme)
                        .toLowerCase(java.util.Locale.US).contains(themeName.toLowerCase(java.util.Locale.US));
            } catch (Resources.NotFoundException e) {
                return false;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A screen that does not colour its window itself gets the theme's status bar colour.
        if (!getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }
        setContentView();
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable() && getParentClassNamesArray().length > 0) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar has the theme's primary colour; -1 lets the screen take its text colour from
        // the toolbar theme.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    /** Sets the screen's layout; called from onCreate before any view is looked up. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /** Adds the common items to a screen's menu, unless the screen is a detail screen. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        if (!detail && !isDetailActivity()) {
            menu.add(Menu.NONE, R.id.menu_settings, 100, R.string.menu_settings);
            menu.add(Menu.NONE, R.id.menu_about, 101, R.string.menu_about);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            navigateToParent();
            return true;
        } else if (id == R.id.menu_about) {
            startActivity(new Intent(this, AndromoAboutActivity.class));
            return true;
        } else if (id == R.id.menu_settings) {
            startActivity(new Intent(this, AndromoPreferencesActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Goes back to the first parent screen that exists, closing this one. */
    private void navigateToParent() {
        for (String name : getParentClassNamesArray()) {
            try {
                Intent parent = new Intent(this, Class.forName(name));
                parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(parent);
                break;
            } catch (ClassNotFoundException e) {
                Log.w("AndromoActivity", "No parent screen " + name);
            }
        }
        finish();
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** False lets the base colour the status bar from the theme. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** The class names of the screens that Up leads to, first choice first. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return true;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Called when ads may be loaded; the screens load their banner then. */
    public void onDelayedAdLoad() {
    }

    /** Called with the toolbar's background colour and text colour once they are known; -1 = none. */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }
}
