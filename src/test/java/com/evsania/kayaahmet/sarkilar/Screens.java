/*
 * Test helpers shared by the screen tests. launch binds the audio and cache services before the
 * activity is set up, delivers what it started, then measures and lays out the list at a fixed
 * size, because Robolectric lays out nothing by itself. choose relies on that layout to reach a
 * row view, then uses find to reach the menu's ListView in the dialog. awaitTasks lets a test wait
 * on AsyncTask results.
 */
package com.evsania.kayaahmet.sarkilar;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Opens an audio screen with its playlist, and works its rows as a user would. */
final class Screens {
    private Screens() {
    }

    static <T extends Activity> T open(Class<T> type) {
        return launch(Robolectric.buildActivity(type)).get();
    }

    static <T extends Activity> ActivityController<T> launch(ActivityController<T> controller) {
        // The screen binds to the services while it is being created, so the binders must be in
        // place before setup.
        Services.audioService();
        T screen = controller.setup().get();
        // Runs the service intents that the screen started during setup.
        Services.deliverStarted();
        View list = screen.findViewById(R.id.recycler);
        // A height of 4000 pixels gives the RecyclerView room to lay out every row; rows that are
        // not laid out have no view.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return controller;
    }

    /** Long-presses the row and picks the context-menu entry with that text. */
    static void choose(Activity screen, int row, int entry) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // findViewByPosition returns null for a row that is not laid out, and the long press then
        // fails with a NullPointerException.
        list.getLayoutManager().findViewByPosition(row).performLongClick();
        ListView menu = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < menu.getCount(); i++) {
            // Matches by displayed text, so the entry's position in the menu does not matter.
            if (screen.getString(entry).equals(menu.getItemAtPosition(i).toString())) {
                Shadows.shadowOf(menu).performItemClick(i);
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("No menu entry " + screen.getString(entry));
    }

    /** Waits until the AsyncTasks started so far have ended, then runs what they posted. */
    static void awaitTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks in the order they were queued, so the latch counts down
        // only after every earlier task has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // The result of await is ignored, so after 30 seconds the test goes on even if a task is
        // still running.
        done.await(30, TimeUnit.SECONDS);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first: the view itself is checked first, then its children in order; the first match
     * wins, and null means there is none.
     */
    static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            V found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
