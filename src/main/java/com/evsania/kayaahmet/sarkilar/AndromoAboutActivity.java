package com.evsania.kayaahmet.sarkilar;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * The deprecation suppression covers the single-argument Html.fromHtml calls below, which are
     * deprecated on newer API levels.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setting the status bar color needs FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS and exists only
        // from Lollipop, so older devices keep the default bar.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            final Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }

        setContentView(R.layout.about_layout);

        // Find and set up toolbar
        toolbar = findViewById(R.id.toolbar);
        // Without a toolbar no support action bar is installed, so the action bar below may be
        // null, and the next block guards against that.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        } else {
            Log.e("AndromoAboutActivity", "Could not find toolbar in layout.");
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // The title resource takes the app name as its format argument.
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        final TextView appVersion = findViewById(R.id.app_version);
        if (appVersion != null) {
            // The formatted version string is parsed as HTML, so markup in the resource or in the
            // version name is rendered rather than shown as text.
            appVersion.setText(Html.fromHtml(getString(R.string.about_dialog_app_version,
                    AppVersionUtils.getVersionName(this))));
        }

        final TextView appDeveloper = findViewById(R.id.app_developer);
        if (appDeveloper != null) {
            // The developer name is passed wrapped in bold tags, which Html.fromHtml turns into
            // bold text, and the view is then made visible explicitly.
            appDeveloper.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by,
                    "<b>Example Studio</b>")));
            appDeveloper.setVisibility(View.VISIBLE);
        }

        final TextView buildVersion = findViewById(R.id.build_version);
        if (buildVersion != null) {
            buildVersion.setText(getString(R.string.about_dialog_build_version, "5.1.2/476"));
        }

        final TextView copyright = findViewById(R.id.copyright);
        if (copyright != null) {
            copyright.setText(getString(R.string.about_dialog_copyright, "2019"));
        }

        final View analyticsNotice = findViewById(R.id.analytics_notice);
        if (analyticsNotice != null) {
            // The notice follows AnalyticsHelper.isEnabled() each time the screen is created, so
            // toggling analytics shows up on the next visit.
            analyticsNotice.setVisibility(AnalyticsHelper.isEnabled() ? View.VISIBLE : View.GONE);
        }

        final View separator = findViewById(R.id.about_separator);
        if (separator != null) {
            separator.setVisibility(View.VISIBLE);
        }

        // The remaining blocks show the separator and hide the branding, logo, banner and custom
        // text sections, using GONE so they take no layout space.
        final View andromo = findViewById(R.id.about_andromo);
        if (andromo != null) {
            andromo.setVisibility(View.GONE);
        }

        final View andromoLogo = findViewById(R.id.andromo_logo);
        if (andromoLogo != null) {
            andromoLogo.setVisibility(View.GONE);
        }

        final View andromoBanner = findViewById(R.id.andromo_banner);
        if (andromoBanner != null) {
            andromoBanner.setVisibility(View.GONE);
        }

        final TextView customText = findViewById(R.id.custom_text);
        if (customText != null) {
            customText.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes this activity, but the item is still passed to super, and super's
        // result is returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        new StringBuilder("About ").append(getString(R.string.app_name));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
