/*
 * Robolectric tests of the app's outer screens and one custom view. They cover the about screen's
 * lines and its analytics notice, the settings screen opened from the dashboard menu, and the rate
 * prompt that waits a day after install. They also cover how AspectRatioImageView sizes a 200 x
 * 100 image against a target view. startProcess stands in for a process restart by clearing the
 * rate library's singleton and rerunning the application's onCreate. measure builds the image
 * inside a frame that carries the target id and measures it at the target's size.
 */
package com.evsania.kayaahmet.sarkilar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import hotchemi.android.rate.AppRate;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {

    @Test
    public void aboutShowsEachLineAndUpClosesIt() throws Exception {
        // With analytics on, the notice is visible; after disable a newly built screen hides it,
        // so the notice follows the setting at the time the screen is created.
        AnalyticsHelper.enable();
        AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
        // The expected version comes from the package manager, so the test need not change when
        // the version does.
        String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        assertEquals("About " + about.getString(R.string.app_name), about.getSupportActionBar().getTitle().toString());
        assertEquals("Version " + version, text(about, R.id.app_version));
        assertEquals("Developed by Example Studio", text(about, R.id.app_developer));
        assertEquals("Build 5.1.2/476", text(about, R.id.build_version));
        assertEquals("Copyright © 2019", text(about, R.id.copyright));
        assertEquals(View.VISIBLE, about.findViewById(R.id.analytics_notice).getVisibility());
        // The up arrow arrives as android.R.id.home, and selecting it must finish the about
        // activity.
        about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(about.isFinishing());

        AnalyticsHelper.disable(about);
        about = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
        assertEquals(View.GONE, about.findViewById(R.id.analytics_notice).getVisibility());
    }

    @Test
    public void settingsOpensFromTheOptionsMenu() {
        AndromoDashboardActivity launcher = Robolectric.buildActivity(AndromoDashboardActivity.class).setup().get();
        // clickMenuItem returns true only when the menu item was handled; the intent it started is
        // then used to build the settings screen, so the test also shows that the intent leads to
        // the preferences fragment.
        assertTrue(Shadows.shadowOf(launcher).clickMenuItem(R.id.menu_settings));
        Intent open = Shadows.shadowOf(launcher).getNextStartedActivity();
        AndromoPreferencesActivity settings = Robolectric.buildActivity(AndromoPreferencesActivity.class, open).setup().get();
        assertTrue(settings.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof AndromoPreferencesFragment);
    }

    @Test
    public void ratePromptShowsADayAfterInstallOnly() {
        // On the first start the install date has just been recorded, so no dialog may appear.
        startProcess();
        Robolectric.buildActivity(AndromoDashboardActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Context app = RuntimeEnvironment.getApplication();
        // The library's install date is moved back 25 hours, just over a day, and commit writes it
        // before the restart reads it.
        app.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).edit()
                .putLong("android_rate_install_date", System.currentTimeMillis() - 25L * 60 * 60 * 1000).commit();
        startProcess();
        Robolectric.buildActivity(AndromoDashboardActivity.class).setup();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals(app.getString(R.string.rate_popup_text), Shadows.shadowOf(prompt).getMessage().toString());
    }

    @Test
    public void aspectRatioImageViewKeepsTheRatioWithinItsTarget() {
        Context context = RuntimeEnvironment.getApplication();
        // A 200 x 100 image in a 400 x 400 space.
        assertSize(400, 200, measure(context, "width", 1f, 1f, 400, 400));
        assertSize(800, 400, measure(context, "height", 1f, 1f, 400, 400));
        assertSize(400, 200, measure(context, "width|height", 1f, 1f, 400, 400));
        // Within half the target's width and a quarter of its height.
        assertSize(200, 100, measure(context, "width|height", 0.5f, 0.5f, 400, 400));
        assertSize(100, 50, measure(context, "width|height", 0.5f, 0.125f, 400, 400));
        // Shown in a window where no ancestor carries the target's id: the walk ends at the window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View image = measure(activity, "width", 0.5f, 0.5f, 400, 400);
        ((View) image.getParent()).setId(View.NO_ID);
        activity.setContentView((View) image.getParent());
        image.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        assertSize(400, 200, image);
    }

    /** A new process: the rate library's singleton is new, and the application starts. */
    private static void startProcess() {
        // Clearing the static field lets the next onCreate create a new instance, as a real
        // process start would.
        ReflectionHelpers.setStaticField(AppRate.class, "singleton", null);
        RuntimeEnvironment.getApplication().onCreate();
    }

    private static View measure(Context context, String adjust, float widthRatio, float heightRatio, int width, int height) {
        // targetViewId names the toolbar id, which the frame built below carries, so the image
        // finds its target by walking up its parents.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust)
                .addAttribute(R.attr.targetViewId, "@+id/toolbar")
                .addAttribute(R.attr.widthRatio, String.valueOf(widthRatio))
                .addAttribute(R.attr.heightRatio, String.valueOf(heightRatio))
                .build();
        FrameLayout target = new FrameLayout(context);
        target.setId(R.id.toolbar);
        target.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        AspectRatioImageView image = new AspectRatioImageView(context, attrs);
        // The 200 x 100 bitmap sets the 2:1 ratio that every expected size follows.
        image.setImageDrawable(new BitmapDrawable(context.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        target.addView(image);
        image.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        return image;
    }

    private static void assertSize(int width, int height, View view) {
        // Comparing one "WxH" string makes a failure show both dimensions at once.
        assertEquals(width + "x" + height, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    }

    private static String text(AndromoAboutActivity about, int id) {
        return ((TextView) about.findViewById(id)).getText().toString();
    }
}
