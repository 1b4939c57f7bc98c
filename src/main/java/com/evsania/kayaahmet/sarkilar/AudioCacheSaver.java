package com.evsania.kayaahmet.sarkilar;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file in the app's
 * files folder on a worker thread, then broadcasts SAVED or ERROR with FILENAME. It is started
 * with ContextCompat.startForegroundService, so on API 26+ it runs in the foreground with a small
 * notification on the "audio_cache" channel while it works.
 */
public class AudioCacheSaver extends IntentService {

    public static final String BROADCAST_SAVED =
        "com.evsania.kayaahmet.sarkilar.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR =
        "com.evsania.kayaahmet.sarkilar.AudioCacheSaver.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.evsania.kayaahmet.sarkilar.extra.FILENAME";

    private static final String TAG = AudioCacheSaver.class.getSimpleName();
    private static final int NOTIFICATION_ID = 4101;

    public AudioCacheSaver() {
        super(TAG);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(NOTIFICATION_ID, buildNotification(this));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = BROADCAST_ERROR;

        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map != null) {
            try {
                map.writeFile(this, filename);
                result = BROADCAST_SAVED;
            }
            catch (IOException e) {
                Log.w(TAG, "Unable to write " + filename, e);
            }
        }

        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** The foreground notification of the cache file services, on the "audio_cache" channel. */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(context.getString(R.string.app_name))
            .setCategory(Notification.CATEGORY_SERVICE)
            .setShowWhen(false)
            .build();
    }
}
