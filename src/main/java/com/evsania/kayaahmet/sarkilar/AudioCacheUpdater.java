/*
 * Applies one download-finished update to a stored cache map, saves the map and tells in-process
 * receivers by local broadcast. The autoplay extras are forwarded unchanged on success.
 */
package com.evsania.kayaahmet.sarkilar;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Marks a track as downloaded in a cache file other than the service's current one. For
 * ACTION_SET_DOWNLOADED it takes the map AudioCacheService has registered under
 * AUDIO_CACHE_FILENAME, or else reads that file (an empty map if it is missing), sets KEY to
 * DOWNLOADED and saved with PATH, writes the file and broadcasts SAVED (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT echoed) or ERROR (KEY). Like AudioCacheSaver it runs in the foreground on
 * API 26+.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * An intent with any other action is dropped, and no broadcast is sent for it.
     */
    public static final String ACTION_SET_DOWNLOADED =
        "com.evsania.kayaahmet.sarkilar.AudioCacheUpdater.action.SET_DOWNLOADED";

    public static final String BROADCAST_SAVED =
        "com.evsania.kayaahmet.sarkilar.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_ERROR =
        "com.evsania.kayaahmet.sarkilar.AudioCacheUpdater.broadcast.ERROR";

    private static final String EXTRA_AUDIO_CACHE_FILENAME =
        "com.evsania.kayaahmet.sarkilar.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.evsania.kayaahmet.sarkilar.extra.KEY";
    private static final String EXTRA_PATH = "com.evsania.kayaahmet.sarkilar.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "com.evsania.kayaahmet.sarkilar.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.evsania.kayaahmet.sarkilar.extra.AUTOPLAY_INTENT";

    private static final String TAG = AudioCacheUpdater.class.getSimpleName();
    /**
     * This id differs from AudioCacheSaver's 4101, so each service posts its own notification.
     */
    private static final int NOTIFICATION_ID = 4102;

    public AudioCacheUpdater() {
        super(TAG);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On API 26+ the foreground notification is posted here, before super queues the intent
        // for onHandleIntent, using AudioCacheSaver's shared builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent with any other action returns here, and no broadcast is sent for it.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }

        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        boolean saved = false;

        // All three extras must be non-empty. Otherwise saved stays false and ERROR is sent.
        if (filename != null && filename.length() > 0 &&
            key != null && key.length() > 0 &&
            path != null && path.length() > 0) {
            try {
                // A registered map takes the update first, so the in-memory copy and the file stay
                // in step.
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    // With no registered map the file is read fresh, or an empty map is started
                    // when the file is missing, so the first download creates the file.
                    map = getFileStreamPath(filename).exists()
                        ? AudioCacheMap.readFile(this, filename, null)
                        : new AudioCacheMap(null);
                }
                // The path and saved flag are set before the state, so a status listener told of
                // DOWNLOADED finds them already in place.
                map.setFilePath(key, path);
                map.setSaved(key, true);
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                // writeFile writes through a temp file under a lock shared by all maps, so this
                // write does not interleave with AudioCacheSaver's.
                map.writeFile(this, filename);
                saved = true;
            }
            catch (IOException e) {
                // A read or write failure leaves saved false. A registered map keeps its in-memory
                // change even when the file write failed.
                Log.w(TAG, "Unable to update " + filename, e);
            }
        }

        Intent broadcast = new Intent(saved ? BROADCAST_SAVED : BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_KEY, key);
        // PATH and the autoplay extras go out only on success. ERROR carries KEY alone, which may
        // be null.
        if (saved) {
            // The PendingIntent is forwarded as given, and it is null when the request had none.
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            broadcast.putExtra(EXTRA_PATH, path);
            broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
