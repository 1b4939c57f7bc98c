/*
 * Checks that the launcher lists the three audio screens in order and that each one opens from its
 * row with its title, its list and the player controls, and returns to the launcher from Up. It
 * also checks that the about screen opens from the launcher's options menu. The @Before method
 * binds the audio service, because screens bind to it while they are being created.
 */
package com.evsania.kayaahmet.sarkilar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void bindServices() {
        Services.audioService();
    }

    @Test
    public void launcherOpensEachAudioScreenAndUpReturnsToIt() {
        AndromoDashboardActivity launcher = Robolectric.buildActivity(AndromoDashboardActivity.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.screen_list);
        int[] titles = {R.string.Audio605155_activity_title, R.string.Audio605157_activity_title, R.string.Audio605159_activity_title};
        assertEquals(titles.length, list.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(launcher.getString(titles[i]), list.getAdapter().getItem(i));
            // The click only records the start intent; the screen is then built by hand from that
            // intent.
            Shadows.shadowOf(list).performItemClick(i);
            Intent open = Shadows.shadowOf(launcher).getNextStartedActivity();
            // Building with the launcher's own intent passes the screen whatever extras the
            // launcher set.
            Activity screen = Robolectric.buildActivity(AndromoDashboardActivity.SCREENS[i].asSubclass(Activity.class), open).setup().get();
            assertEquals(launcher.getString(titles[i]), screen.getTitle().toString());
            assertNotNull(((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager());
            for (int control : new int[]{R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat,
                    R.id.seekbar, R.id.time_current, R.id.time_total, R.id.track_title}) {
                // isShown requires the control and every ancestor to be visible, so a hidden
                // parent fails the check too.
                assertTrue(screen.findViewById(control).isShown());
            }
            // Up must both finish the screen and start the launcher.
            screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            assertTrue(screen.isFinishing());
            assertEquals(AndromoDashboardActivity.class.getName(),
                    Shadows.shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void aboutOpensFromTheOptionsMenu() {
        AndromoDashboardActivity launcher = Robolectric.buildActivity(AndromoDashboardActivity.class).setup().get();
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(Shadows.shadowOf(launcher).clickMenuItem(R.id.menu_about));
        assertEquals(AndromoAboutActivity.class.getName(),
                Shadows.shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }
}
