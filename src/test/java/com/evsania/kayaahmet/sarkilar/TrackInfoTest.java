/*
 * Robolectric tests that open each of the three Audio screens, pick the track-info entry of a
 * row's context menu, and compare the visible texts of the resulting dialog with expected lists.
 * Tags for the asset and URL tracks are planted in ShadowMediaMetadataRetriever beforehand. The
 * stream tests talk to the local server that the rule runs. ShadowPausedAsyncTask.overrideExecutor
 * holds lookups back so that a slow network, a cancelled wait and a screen rotation can be staged.
 * shown() then checks that the progress dialog is gone and gathers the info dialog's texts
 * depth-first.
 */
package com.evsania.kayaahmet.sarkilar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /** Each screen, its descriptions, and the rows of its asset kum_sarkisi.mp3 and of its stream. */
    private static final Object[][] SCREENS = {
            {Audio605155.class, R.array.Audio605155_track_descriptions, 0, 3},
            {Audio605157.class, R.array.Audio605157_track_descriptions, 2, 4},
            {Audio605159.class, R.array.Audio605159_track_descriptions, 1, 3}};
    /**
     * The title, then the Description heading and text, with no Stream section: what a stream
     * shows when its server gives no status.
     */
    private static final List<String> STREAM_ALONE = Arrays.asList("Canlı Yayın", "Description", "The live radio stream.");

    @Rule
    public ContentServerRule server = new ContentServerRule();

    @Test
    public void anAssetShowsItsTagsOnEachScreen() throws Exception {
        // The host reads a file's tags, here those that make-media.sh gave kum_sarkisi.mp3.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("kum_sarkisi.mp3");
        DataSource file = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        asset.close();
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Artist A");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Asset Album");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        for (Object[] screen : SCREENS) {
            ActivityController<? extends Activity> controller = Screens.launch(Robolectric.buildActivity(((Class<?>) screen[0]).asSubclass(Activity.class)));
            Activity s = controller.get();
            Screens.choose(s, (Integer) screen[2], R.string.audio_context_menu_track_info);
            Screens.awaitTasks();
            // Order follows the dialog: title, label and value pairs, then Description; sections
            // for tags not added here are hidden and so left out.
            List<String> tags = Arrays.asList("Kum Şarkısı", "Artist", "Test Artist A", "Album", "Asset Album", "Year", "2001",
                    "Description", s.getResources().getStringArray((Integer) screen[1])[(Integer) screen[2]]);
            assertEquals(tags, shown(s));
            // Turned while a lookup runs: the new screen asks again before its playlist is back.
            ShadowDialog.getLatestDialog().cancel();
            List<Runnable> held = new ArrayList<Runnable>();
            ShadowPausedAsyncTask.overrideExecutor(held::add);
            Screens.choose(s, (Integer) screen[2], R.string.audio_context_menu_track_info);
            // Dropping the old screen's lookup means its result never arrives; only what the
            // recreated screen queues during recreate() is run at the forEach.
            held.clear();
            s = controller.recreate().get();
            // Android shows the saved progress dialog again; Robolectric leaves that to the test.
            s.showDialog(3);
            ShadowPausedAsyncTask.overrideExecutor(null);
            held.forEach(Runnable::run);
            Services.deliverStarted();
            Screens.awaitTasks();
            assertEquals(tags, shown(s));
        }
    }

    @Test
    public void aUrlTrackShowsItsTagsOrElseItsTitleAndDescription() throws Exception {
        // Metadata is keyed by this exact string, so it must equal the address the screen plays
        // from.
        String tagged = "http://localhost:8765/yol_sarkisi.mp3";
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Server Artist");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "2010");
        Activity s = Screens.open(Audio605155.class);
        Screens.choose(s, 2, R.string.audio_context_menu_track_info);
        Screens.awaitTasks();
        assertEquals(Arrays.asList("Yol Şarkısı", "Artist", "Server Artist", "Year", "2010", "Description",
                "A song on the web server."), shown(s));
        // untagged.mp3 has no tags at all.
        s = Screens.open(Audio605159.class);
        Screens.choose(s, 2, R.string.audio_context_menu_track_info);
        Screens.awaitTasks();
        // No tags means no Artist or Year sections, only the title and the description.
        assertEquals(Arrays.asList("Etiketsiz Şarkı", "Description", "A song on the web server without tags."), shown(s));
    }

    @Test
    public void theStreamShowsWhatItsServerReportsNowAndCancellingEndsTheLookup() throws Exception {
        // One song on the air, and one listener tuned in.
        assertTrue(new File(server.content(), "stream/canli_2.mp3").delete());
        InputStream listener = new URL("http://localhost:8765/stream").openStream();
        // The server counts a listener before its first write, so waiting for one byte ensures the
        // count is 1 when the status is read: Listeners 1, Peak 1, with Max 32 from the server's
        // constant.
        listener.read();
        for (Object[] screen : SCREENS) {
            Activity s = Screens.open(((Class<?>) screen[0]).asSubclass(Activity.class));
            // The lookup is held back, as on a slow network, and the user cancels the wait.
            List<Runnable> held = new ArrayList<Runnable>();
            ShadowPausedAsyncTask.overrideExecutor(held::add);
            Screens.choose(s, (Integer) screen[3], R.string.audio_context_menu_track_info);
            Dialog progress = ShadowDialog.getLatestDialog();
            progress.cancel();
            Screens.awaitTasks();
            ShadowPausedAsyncTask.overrideExecutor(null);
            // The held Runnable is the task's Future, cancelled along with the progress dialog;
            // running it afterwards does nothing, which the two checks below confirm: no new
            // dialog, and the old one stays hidden.
            assertTrue(((Future<?>) held.get(0)).isCancelled());
            held.get(0).run();
            Screens.awaitTasks();
            assertFalse(progress.isShowing());
            assertSame(progress, ShadowDialog.getLatestDialog());

            Screens.choose(s, (Integer) screen[3], R.string.audio_context_menu_track_info);
            Screens.awaitTasks();
            assertEquals(Arrays.asList("Canlı Yayın\n\nCanli Yayin Bir", "Stream", "Stream is online\nListeners: 1 (1 unique)\n"
                    + "Peak listeners: 1\nMax listeners: 32\nBitrate: 32 kbps", "Description", "The live radio stream."), shown(s));
        }
        listener.close();
    }

    @Test
    public void withTheServerDownTheStreamShowsItsTitleAndIsNotAskedAgain() throws Exception {
        List<Activity> screens = new ArrayList<Activity>();
        for (Object[] screen : SCREENS) {
            screens.add(Screens.open(((Class<?>) screen[0]).asSubclass(Activity.class)));
        }
        // Stopped before any lookup, so every screen's first request fails to connect.
        server.stop();
        for (int round = 0; round < 2; round++) {
            for (int i = 0; i < SCREENS.length; i++) {
                Screens.choose(screens.get(i), (Integer) SCREENS[i][3], R.string.audio_context_menu_track_info);
                Screens.awaitTasks();
                assertEquals(STREAM_ALONE, shown(screens.get(i)));
            }
            // The connection failed (-1), so the screens do not ask the server again once it is back.
            if (round == 0) {
                server.start();
            }
        }
    }

    /**
     * The texts of the info dialog's visible sections, once the screen has removed its progress
     * dialog (Robolectric's removeDialog forgets a dialog without closing its window).
     */
    private static List<String> shown(Activity screen) {
        // A null here proves the screen removed its progress dialog rather than only hiding it.
        assertNull(Shadows.shadowOf(screen).getDialogById(3));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        List<String> texts = new ArrayList<String>();
        // Only views inside the scroll view are gathered, in layout order, so the expected lists
        // follow the layout.
        collect(info.findViewById(R.id.scrollview), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden parent drops its whole subtree, so the children of an empty section are never
        // visited.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        // The instanceof test runs on every pass, so a leaf such as a TextView loops zero times
        // and contributes only its own text.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
