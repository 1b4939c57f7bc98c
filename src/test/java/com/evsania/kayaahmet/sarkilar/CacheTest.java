/*
 * Robolectric tests of the audio cache driven through the playlist screens. ContentServerRule
 * serves files from its content folder at localhost:8765. Each test long-presses a row, picks a
 * context-menu item by group id, and delivers the started service intents through Services. It
 * then polls the cache with waitFor, which idles the main looper between sleeps. The tests cover
 * download progress, playing a cached file offline from the server, cancel, delete while offline,
 * a request for a track already cached, and reloading the cache map from its file.
 */
package com.evsania.kayaahmet.sarkilar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String YOL = "http://localhost:8765/yol_sarkisi.mp3";
    private static final String DAG = "http://localhost:8765/dag_sarkisi.mp3";
    /**
     * STREAM is the url that the cancel test adds as an episode whose file never ends.
     */
    private static final String STREAM = "http://localhost:8765/stream";

    @Rule
    public ContentServerRule server = new ContentServerRule();
    private AudioCacheService cache;

    @Before
    public void bindServices() {
        Services.playableMedia();
        Services.audioService();
        // The tests read and set the running cache service's state directly through this
        // reference.
        cache = Services.get(AudioCacheService.class);
    }

    @Test
    public void downloadShowsItsProgressThenTheTrackIsCached() throws Exception {
        byte[] song = new byte[200 * 1024];
        // Setting the last byte to 1 makes a file of the right length that was never filled fail
        // the byte comparison.
        song[song.length - 1] = 1;
        Files.write(new File(server.content(), "yol_sarkisi.mp3").toPath(), song);
        Audio605155 screen = open(Audio605155.class);
        int row = row(screen, YOL);
        // Before the download the row offers groups 6, 11, 12 and 14; after caching it offers 6,
        // 15 and 19.
        assertEquals("[6, 11, 12, 14]", cacheGroups(screen, row));
        final NotificationManager notifications = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        final List<Notification> progress = new ArrayList<Notification>();
        // At each progress broadcast the receiver snapshots the download notification, so the last
        // snapshot shows the state at the last progress update.
        BroadcastReceiver listener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(Shadows.shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        };
        LocalBroadcastManager.getInstance(screen).registerReceiver(listener, filter(FileDownloader.BROADCAST_PROGRESS));
        choose(screen, row, 12);
        // The download runs in the foreground under the download notification's id.
        assertEquals(R.id.audio_download_notification, Shadows.shadowOf(cache).getLastForegroundNotificationId());
        Services.deliverStarted();
        waitFor(() -> cache.isCached(YOL));
        LocalBroadcastManager.getInstance(screen).unregisterReceiver(listener);

        String path = cache.getFilePath(YOL);
        // Cached files go into the audio_cache folder under the app's files directory.
        assertEquals(new File(screen.getFilesDir(), "audio_cache").getPath(), new File(path).getParent());
        assertArrayEquals(song, Files.readAllBytes(new File(path).toPath()));
        Notification last = progress.get(progress.size() - 1);
        assertEquals(new File(path).getName(), last.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(song.length, last.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // Only 128 KiB of the 200 KiB are required, so the last progress update need not reach the
        // file's full length.
        assertTrue(last.extras.getInt(Notification.EXTRA_PROGRESS) >= 128 * 1024);
        // When the download ends, the foreground state is stopped and its notification removed.
        assertTrue(Shadows.shadowOf(cache).isForegroundStopped());
        assertNull(Shadows.shadowOf(notifications).getNotification(R.id.audio_download_notification));
        assertEquals("[6, 15, 19]", cacheGroups(screen, row));
    }

    @Test
    public void downloadThenPlayPlaysTheCachedFileWithTheServerStopped() throws Exception {
        Audio605157 screen = open(Audio605157.class);
        choose(screen, row(screen, DAG), 11);
        Services.deliverStarted();
        waitFor(() -> cache.isCached(DAG));
        final DataSource file = DataSource.toDataSource(cache.getFilePath(DAG));
        // Only the cached file's data source gets media info (3000 ms), and any other source gets
        // none. Stopping the server leaves the local file as the only thing that can play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(file) ? new ShadowMediaPlayer.MediaInfo(3000, 0) : null);
        server.stop();
        // The play request is delivered only now, after the server stopped, so reaching Playing
        // shows that the cached file was used.
        Services.deliverStarted();
        AudioService player = Services.get(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, player.getState());
        assertEquals(DAG, player.getCurrentItem().uri);
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        // An episode whose file never ends: its download runs until it is cancelled.
        File feed = new File(server.content(), "feed_605159.xml");
        String xml = new String(Files.readAllBytes(feed.toPath()), StandardCharsets.UTF_8);
        // An extra item is inserted before the feed's closing channel tag, with STREAM as its
        // enclosure.
        Files.write(feed.toPath(), xml.replace("</channel>", "<item><title>Endless</title><enclosure url=\"" + STREAM + "\"/></item></channel>")
                .getBytes(StandardCharsets.UTF_8));
        Audio605159 screen = open(Audio605159.class);
        int row = row(screen, STREAM);
        choose(screen, row, 12);
        Services.deliverStarted();
        // Waiting for DOWNLOADING makes the cancel hit a running download. During the download the
        // row offers groups 6, 13 and 14.
        waitFor(() -> cache.getItem(STREAM).state == CacheItem.CacheState.DOWNLOADING);
        assertEquals("[6, 13, 14]", cacheGroups(screen, row));
        choose(screen, row, 13);
        Services.deliverStarted();
        waitFor(() -> cache.getItem(STREAM).state == CacheItem.CacheState.CANCELLED);
        String path = cache.getFilePath(STREAM);
        // After cancel, neither the final file nor its .part file may remain.
        assertFalse(new File(path).exists() || new File(path + ".part").exists());
        assertFalse(cache.isCached(STREAM));
        assertTrue(Shadows.shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileEvenOffline() throws Exception {
        ActivityController<Audio605155> controller = Robolectric.buildActivity(Audio605155.class).setup();
        Services.deliverStarted();
        File file = cached(YOL);
        // STREAM is recorded as cached, but its file is deleted, so the entry points at nothing.
        cached(STREAM).delete();
        // The screen comes back: the sync at connect forgets the track whose file is gone.
        controller.pause().stop().start().resume();
        waitFor(() -> !cache.isCached(STREAM));
        Audio605155 screen = controller.get();
        int row = row(screen, YOL);
        // With no active network the device is offline, and the delete must still work.
        Shadows.shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        choose(screen, row, 19);
        waitFor(() -> !cache.isCached(YOL));
        assertFalse(file.exists());
        // After the delete, the entry stays in the cache in the READY state, and the row again
        // offers the groups it had before any download.
        assertEquals(CacheItem.CacheState.READY, cache.getItem(YOL).state);
        assertEquals("[6, 11, 12, 14]", cacheGroups(screen, row));
    }

    @Test
    public void aCachedTrackIsNotDownloadedAgain() throws Exception {
        open(Audio605157.class);
        File file = cached(DAG);
        final List<String> paths = new ArrayList<String>();
        LocalBroadcastManager.getInstance(cache).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver records the TO_PATH extra of the first broadcast and then
                // unregisters.
                paths.add(intent.getStringExtra("com.evsania.kayaahmet.sarkilar.extra.TO_PATH"));
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            }
        }, filter(AudioCacheService.BROADCAST_ALREADY_IN_CACHE));
        // as a screen sends it before its cache connection is up
        Services.deliver(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, cache, AudioCacheService.class)
                .putExtra("com.evsania.kayaahmet.sarkilar.extra.FROM_URI", DAG));
        // Idling the main looper lets the local broadcast and the service's handling run before
        // the checks.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[" + file.getPath() + "]", paths.toString());
        assertEquals(CacheItem.CacheState.READY, cache.getItem(DAG).state);
        // No further service was started and no foreground notification shown, so nothing was
        // downloaded again.
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertNull(Shadows.shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void theCacheFileKeepsTheCacheForTheNextProcess() throws Exception {
        open(Audio605159.class);
        String path = cached(YOL).getPath();
        cache.onDestroy();
        Services.deliverStarted();
        // Clearing the static map kept under this file name leaves the next service only the file
        // to read from.
        AudioCacheService.putCacheMap("audio_cache.dat", null);

        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        // DAG is set to QUEUED before the load, and it must still be QUEUED after switchCacheFile.
        next.setStatus(DAG, CacheItem.CacheState.QUEUED);
        next.switchCacheFile("audio_cache.dat");
        Services.deliverStarted();
        assertTrue(next.isCached(YOL));
        assertEquals(path, next.getFilePath(YOL));
        assertEquals(CacheItem.CacheState.QUEUED, next.getItem(DAG).state);
        // Another cache file, loaded on request, can be loaded again.
        Files.copy(next.getFileStreamPath("audio_cache.dat").toPath(), next.getFileStreamPath("old_cache.dat").toPath());
        // Each of two rounds sends ACTION_LOAD_CACHE for the copied file, checks that it starts
        // AudioCacheLoader, and runs that loader. The second round shows that a file loaded once
        // can be loaded again.
        for (int round = 0; round < 2; round++) {
            next.onStartCommand(new Intent(AudioCacheService.ACTION_LOAD_CACHE)
                    .putExtra("com.evsania.kayaahmet.sarkilar.extra.FILENAME", "old_cache.dat"), 0, round);
            Intent load = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(AudioCacheLoader.class.getName(), load.getComponent().getClassName());
            Services.deliver(load);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        next.onDestroy();
    }

    private static <T extends Activity> T open(Class<T> type) {
        // setup runs the screen through its start and resume, and then the services it started are
        // delivered.
        T screen = Robolectric.buildActivity(type).setup().get();
        Services.deliverStarted();
        return screen;
    }

    /** A downloaded track, as the cache holds it after its download. */
    private File cached(String uri) throws Exception {
        File file = new File(cache.cacheMap.createFilePath(uri));
        // The parent folder is created because no download has made it yet.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        cache.cacheMap.setFilePath(uri, file.getPath());
        cache.setSaved(uri, true);
        cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
        return file;
    }

    /** The row of a url track. */
    private static int row(Activity screen, String uri) {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Only a cacheable row is wanted, since a non-cacheable row with the same url would
            // not offer the cache's menu groups.
            if (uri.equals(adapter.getItem(i).uri) && adapter.getItem(i).isCacheable()) {
                return i;
            }
        }
        throw new AssertionError(uri);
    }

    /** The context menu of a row, long-pressed. */
    private static ContextMenuBuilder menu(Activity screen, int row) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // A 480 x 8000 layout gives every row a view holder; findViewHolderForAdapterPosition
        // returns null for a row that was not laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 8000);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        return menu;
    }

    /** The groups of a row's menu other than the sound settings (1 to 4). */
    private static String cacheGroups(Activity screen, int row) {
        ContextMenuBuilder menu = menu(screen, row);
        TreeSet<Integer> groups = new TreeSet<Integer>();
        for (int i = 0; i < menu.size(); i++) {
            // The TreeSet keeps group ids above 4 once each and in ascending order, which produces
            // strings such as "[6, 15, 19]".
            if (menu.getItem(i).getGroupId() > 4) {
                groups.add(menu.getItem(i).getGroupId());
            }
        }
        return groups.toString();
    }

    private static void choose(Activity screen, int row, int group) {
        ContextMenuBuilder menu = menu(screen, row);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                // The first item of the group is chosen, and onContextItemSelected must report it
                // handled.
                assertTrue(screen.onContextItemSelected(item));
                return;
            }
        }
        throw new AssertionError("no group " + group + " for row " + row);
    }

    private static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The loop runs at most 1000 rounds of 10 ms, about ten seconds. Each round idles the main
        // looper so that broadcasts and callbacks posted there run while background work goes on.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 1000);
            Thread.sleep(10);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
