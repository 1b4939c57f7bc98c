/*
 * Opens each of the three screens against the local content server and checks the playlist it
 * builds, the file it saves and the status it records in shared preferences. Titles are read from
 * each screen's RecyclerView adapter. Some tests edit the served feed or the saved file's savedAt
 * value, then reopen or refresh the screen to see whether the list is rebuilt. The last two tests
 * use PlaylistStore and PlaylistExpander directly.
 */
package com.evsania.kayaahmet.sarkilar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each screen's playlist: expanded from its arrays and feed, saved, loaded by age, refreshed. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Same order as TRACKS: row i holds the expected titles for screen i.
     */
    private static final List<Class<? extends Activity>> SCREENS =
            Arrays.<Class<? extends Activity>>asList(Audio605155.class, Audio605157.class, Audio605159.class);
    /**
     * Expected titles in list order; the Bolum entries come from each screen's served feed, and
     * the last one must be a cacheable episode URL.
     */
    private static final String[][] TRACKS = {
            {"Kum Şarkısı", "Deniz Şarkısı", "Yol Şarkısı", "Canlı Yayın", "Bolum 1", "Bolum 2"},
            {"Deniz Şarkısı", "Rüzgar Şarkısı", "Kum Şarkısı", "Dağ Şarkısı", "Canlı Yayın", "Bolum 2", "Bolum 3"},
            {"Rüzgar Şarkısı", "Kum Şarkısı", "Etiketsiz Şarkı", "Canlı Yayın", "Bolum 1", "Bolum 3"}};

    /**
     * A fresh server per test, on a fresh copy of the content, so edited feeds and a stopped
     * server do not carry into the next test.
     */
    @Rule
    public ContentServerRule server = new ContentServerRule();

    @Test
    public void eachScreenListsItsTracksWithItsFeedReplacedByTheEpisodesAndSavesThem() throws Exception {
        Services.audioService();
        for (int i = 0; i < SCREENS.size(); i++) {
            Activity screen = open(i).get();
            assertEquals(Arrays.asList(TRACKS[i]), titles(screen));
            RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
            // Checks the first bound row view as well, not only the adapter.
            assertEquals(TRACKS[i][0], ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
            AudioItem episode = ((PlaylistAdapter) list.getAdapter()).getItem(TRACKS[i].length - 1);
            // The uri is the failure message; the pattern accepts a single-digit episode file
            // only.
            assertTrue(episode.uri, episode.uri.matches("http://localhost:8765/episode\\d\\.mp3") && episode.isCacheable());
            assertEquals(PlaylistStatus.SAVED, status(i));
            // The saved file is named after the screen's simple class name, and it must read back
            // with as many items as the expected titles.
            Playlist.PlaylistStore store = new Playlist.PlaylistStore();
            store.open(app(), SCREENS.get(i).getSimpleName() + "_playlist.json");
            assertEquals(TRACKS[i].length, store.readPlaylist(app()).size());
        }
    }

    /**
     * Reopening right after a first run loads the saved file, so an episode added to the feed in
     * between does not appear. Once savedAt is moved back, the restart expands the list again and
     * the episode shows.
     */
    @Test
    public void reopeningWithinTheAgeLoadsTheSavedFileAndAnOlderFileIsExpandedAgain() throws Exception {
        Services.audioService();
        for (int i = 0; i < SCREENS.size(); i++) {
            open(i).pause().stop().destroy();
            Services.deliverStarted();
            addEpisode(i);
            ActivityController<? extends Activity> again = open(i);
            assertEquals(Arrays.asList(TRACKS[i]), titles(again.get()));
            again.pause().stop();
            Services.deliverStarted();
            File saved = app().getFileStreamPath(SCREENS.get(i).getSimpleName() + "_playlist.json");
            JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
            // 25 hours in milliseconds, 90,000,000.
            json.put("savedAt", json.getLong("savedAt") - 25 * 3600 * 1000L);
            Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
            // restart, start and resume run the screen's start-up again on the same activity
            // instance.
            again.restart().start().resume();
            Services.deliverStarted();
            assertEquals(withNewEpisode(i), titles(again.get()));
        }
    }

    /**
     * The refresh item's action view is a ProgressBar only while the fetch runs; after
     * deliverStarted it stops, and the list then holds the new episode.
     */
    @Test
    public void refreshSpinsOnItsMenuItemWhileTheFeedIsFetchedAgain() throws Exception {
        Services.audioService();
        for (int i = 0; i < SCREENS.size(); i++) {
            Activity screen = open(i).get();
            addEpisode(i);
            assertFalse(spinning(screen));
            assertTrue(refresh(screen));
            assertTrue(spinning(screen));
            Services.deliverStarted();
            assertFalse(spinning(screen));
            assertEquals(withNewEpisode(i), titles(screen));
        }
    }

    /**
     * With the port held and no listener, connections are refused. The list is empty and the
     * status is ERROR_EXPANDING, and a refresh spins, stops and leaves the same status.
     */
    @Test
    public void anExpansionErrorStopsTheSpinnerWithTheServerDown() throws Exception {
        Services.audioService();
        server.stop();
        for (int i = 0; i < SCREENS.size(); i++) {
            Activity screen = open(i).get();
            assertEquals(new ArrayList<String>(), titles(screen));
            assertEquals(PlaylistStatus.ERROR_EXPANDING, status(i));
            assertTrue(refresh(screen));
            assertTrue(spinning(screen));
            Services.deliverStarted();
            assertFalse(spinning(screen));
            assertEquals(PlaylistStatus.ERROR_EXPANDING, status(i));
        }
    }

    /**
     * Every builder field and current index 3 must come back from the file: name as id, owner
     * class as source, order, repeat mode, and each item's identity, title and description.
     */
    @Test
    public void theStoreSavesAPlaylistWithItsSaveTimeAndLoadsItBack() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app()).fromResources(app(),
                R.array.Audio605155_track_files, R.array.Audio605155_track_titles,
                R.array.Audio605155_track_descriptions, R.array.Audio605155_track_types);
        builder.name = "list";
        builder.ownerClassName = Audio605155.class.getName();
        builder.order = Playlist.PlaylistOrder.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist playlist = builder.build();
        playlist.setCurrentIndex(3);
        // before brackets the save, so the stored timestamp must lie between it and the time of
        // the check.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistStore(playlist).save(app(), "saved.json");

        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.open(app(), "saved.json");
        assertTrue(store.timestamp >= before && store.timestamp <= System.currentTimeMillis());
        Playlist loaded = store.readPlaylist(app());
        assertEquals("list", loaded.id);
        assertEquals(Audio605155.class.getName(), loaded.source);
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, loaded.order);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(3, loaded.getCurrentIndex());
        assertEquals(playlist.size(), loaded.size());
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = loaded.getItem(i);
            assertTrue(item.isSameAs(playlist.getItem(i)));
            assertEquals(playlist.getItem(i).title, item.title);
            assertEquals(playlist.getItem(i).description, item.description);
        }

        // open throws FileNotFoundException for a missing file; truncated JSON throws IOException
        // and leaves hasFailed true.
        try {
            new Playlist.PlaylistStore().open(app(), "missing.json");
            fail("a missing file opens");
        } catch (FileNotFoundException expected) {
        }
        Files.write(app().getFileStreamPath("broken.json").toPath(), "{\"playlist\":".getBytes(StandardCharsets.UTF_8));
        Playlist.PlaylistStore broken = new Playlist.PlaylistStore();
        try {
            broken.open(app(), "broken.json");
            fail("a broken file opens");
        } catch (IOException expected) {
            assertTrue(broken.hasFailed());
        }
    }

    @Test
    public void theExpanderKeepsFeedItemsWithAnEnclosureAndFailsOnAFeedItCannotGet() throws Exception {
        // The first item has no enclosure and must be dropped, so the feed expands to one URL
        // item, followed by the asset.
        Files.write(new File(server.content(), "mixed.xml").toPath(), ("<rss><channel><title>C</title>"
                + "<item><title>Notice</title></item>"
                + "<item><title>Ep</title><description>D</description><enclosure url=\"http://localhost:8765/episode1.mp3\"/></item>"
                + "</channel></rss>").getBytes(StandardCharsets.UTF_8));
        String[] types = {"feed", "asset"};
        Playlist playlist = new Playlist.PlaylistExpander("id", "title").addTracks(
                new String[]{"http://localhost:8765/mixed.xml", "kum_sarkisi.mp3"}, new String[]{"Feed", "Kum"},
                new String[]{"", ""}, types).build();
        assertEquals(2, playlist.size());
        assertEquals("Ep", playlist.getItem(0).title);
        assertEquals("D", playlist.getItem(0).description);
        assertEquals(AudioItem.Type.URL, playlist.getItem(0).type);
        assertTrue(playlist.getItem(1).isAsset());

        // A feed that the server does not have makes build return null for the whole list.
        Playlist.PlaylistExpander missing = new Playlist.PlaylistExpander("id", "title");
        assertNull(missing.addTracks(new String[]{"http://localhost:8765/none.xml", "kum_sarkisi.mp3"},
                new String[]{"Feed", "Kum"}, new String[]{"", ""}, types).build());
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static ActivityController<? extends Activity> open(int screen) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(SCREENS.get(screen)).setup();
        Services.deliverStarted();
        return controller;
    }

    private static List<String> titles(Activity screen) {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<String>();
        // A screen with no adapter yet yields an empty list, as the server-down test expects.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    private static List<String> withNewEpisode(int screen) {
        List<String> titles = new ArrayList<String>(Arrays.asList(TRACKS[screen]));
        // Must match the title that addEpisode inserts.
        titles.add("Yeni Bolum");
        return titles;
    }

    /** Adds an episode to the screen's feed on the server. */
    private void addEpisode(int screen) throws IOException {
        // Drops the first five characters of the class name: Audio605155 gives feed_605155.xml.
        File feed = new File(server.content(), "feed_" + SCREENS.get(screen).getSimpleName().substring(5) + ".xml");
        // Inserting before </channel> makes the new item the feed's last.
        String xml = new String(Files.readAllBytes(feed.toPath()), StandardCharsets.UTF_8).replace("</channel>",
                "<item><title>Yeni Bolum</title><enclosure url=\"http://localhost:8765/episode3.mp3\"/></item></channel>");
        Files.write(feed.toPath(), xml.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A missing STATUS reads as UNKNOWN; valueOf throws IllegalArgumentException if the stored
     * text names no PlaylistStatus constant.
     */
    private static PlaylistStatus status(int screen) {
        return PlaylistStatus.valueOf(app().getSharedPreferences("com.evsania.kayaahmet.sarkilar."
                + SCREENS.get(screen).getSimpleName() + ".PlaylistManager", 0).getString("STATUS", "UNKNOWN"));
    }

    private static MenuItem refreshItem(Activity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    private static boolean refresh(Activity screen) {
        // Returns whether the toolbar's menu handled the refresh item.
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
    }

    private static boolean spinning(Activity screen) {
        // getActionView returns null when there is no action view, which counts as not spinning.
        return MenuItemCompat.getActionView(refreshItem(screen)) instanceof ProgressBar;
    }
}
