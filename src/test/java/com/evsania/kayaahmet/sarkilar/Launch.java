/*
 * Runs the launcher test through JUnit from a plain main method and exits with a status that
 * reflects the outcome. The test asks the package manager for the app's launch intent and loads
 * the activity class that intent names. It drives that activity with Robolectric until it is
 * visible, then renders its decor view into a 480 by 800 bitmap saved as a PNG.
 */
package com.evsania.kayaahmet.sarkilar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The README's start command: starts the app in its host, Robolectric, through the launcher
 * intent that the manifest declares, and writes a screenshot of the first screen to
 * target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    /**
     * Each failure's stack trace goes to standard error, and the process exits with 0 only if
     * every test passed, so a script can check the exit code.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launch.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when the manifest declares no launcher activity,
        // and the next line then throws NullPointerException.
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass fails here with ClassCastException if the named class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, main).setup().visible().get();
        File png = new File("target", "launcher.png");
        screenshot(activity, png);
        System.out.println("Started " + launcher.getSimpleName() + "; screenshot: " + png.getAbsolutePath());
    }

    static void screenshot(Activity activity, File png) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The view is laid out at exactly the bitmap's size, so the drawing fills the 480 by 800
        // image.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The result of mkdirs is ignored, so a failure to create the directory shows up as
        // FileNotFoundException from the stream.
        png.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(png);
        try {
            // PNG is lossless, so the quality value has no effect; the finally block closes the
            // stream even if compress throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
