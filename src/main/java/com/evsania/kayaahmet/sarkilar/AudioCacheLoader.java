/*
 * Turns a stored cache file into an in-memory map registered with AudioCacheService and reports
 * the outcome by local broadcast, so only receivers in this process hear it. IntentService runs
 * one intent at a time on its worker thread.
 */
package com.evsania.kayaahmet.sarkilar;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Reads the cache file named by FILENAME from the app's files folder on a worker thread,
 * registers the map with AudioCacheService.putCacheMap and then broadcasts LOADED. A missing
 * file gives FILE_NOT_FOUND, a read error ERROR. Each broadcast echoes FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public static final String BROADCAST_LOADED =
        "com.evsania.kayaahmet.sarkilar.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND =
        "com.evsania.kayaahmet.sarkilar.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_ERROR =
        "com.evsania.kayaahmet.sarkilar.AudioCacheLoader.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.evsania.kayaahmet.sarkilar.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.evsania.kayaahmet.sarkilar.extra.MERGE_AND_DELETE";

    private static final String TAG = AudioCacheLoader.class.getSimpleName();

    public AudioCacheLoader() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // ERROR is the default, so a null or empty filename and a failed read both end in
        // BROADCAST_ERROR.
        String result = BROADCAST_ERROR;

        if (filename != null && filename.length() > 0) {
            // The existence check tells a missing file apart from an unreadable one, which
            // readFile reports as an IOException.
            if (!getFileStreamPath(filename).exists()) {
                result = BROADCAST_FILE_NOT_FOUND;
            }
            else {
                try {
                    // The map is read with no deletion listener attached.
                    AudioCacheMap map = AudioCacheMap.readFile(this, filename, null);
                    // This is reached only after the whole file has parsed, because readFile
                    // throws before it on a bad file.
                    AudioCacheService.putCacheMap(filename, map);
                    result = BROADCAST_LOADED;
                }
                catch (IOException e) {
                    Log.w(TAG, "Unable to read " + filename, e);
                }
            }
        }

        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The filename is echoed even when it is null, so receivers must allow for that.
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // MERGE_AND_DELETE is only passed back here, and it is false when the request did not
        // carry it.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
