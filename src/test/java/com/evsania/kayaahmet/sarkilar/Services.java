package com.evsania.kayaahmet.sarkilar;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs the app's services the way the system would: one instance per service class, bindService
 * answered with the service's own binder (Robolectric otherwise answers with none), and every
 * intent that the app starts delivered to its service.
 */
final class Services {
    private static final Map<Class<?>, Service> RUNNING = new HashMap<Class<?>, Service>();
    private static int startId;

    private Services() {
    }

    /** The running instance of a service class, created on first use. */
    static <T extends Service> T get(Class<T> type) {
        Service service = RUNNING.get(type);
        if (service == null || RuntimeEnvironment.getApplication() != service.getApplication()) {
            service = Robolectric.buildService(type).create().get();
            RUNNING.put(type, service);
        }
        return type.cast(service);
    }

    /** A service that screens can bind to. */
    static <T extends Service> T bindable(Class<T> type) {
        T service = get(type);
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service.onBind(null));
        return service;
    }

    static AudioService audioService() {
        freshBroadcasts();
        cacheService();
        return bindable(AudioService.class);
    }

    /** Every data source plays for three seconds, as a device would know from the file. */
    static void playableMedia() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(3000, 0);
            }
        });
    }

    /** Delivers the intents that the app started, and those they start, until none is left. */
    static void deliverStarted() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = Shadows.shadowOf(app).getNextStartedService()) != null; ) {
            deliver(intent);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** An IntentService handles the intent at once on this thread; other services get onStartCommand. */
    static void deliver(Intent intent) {
        try {
            Service service = get(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            if (service instanceof IntentService) {
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, ++startId);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The screens' cache connection (AudioCacheService's START intent) gets its binder. The
     * instance of an earlier test is destroyed first and its cache map forgotten, as the end of
     * its process would, so that it hears no later broadcasts.
     */
    static AudioCacheService cacheService() {
        Application app = RuntimeEnvironment.getApplication();
        Service old = RUNNING.get(AudioCacheService.class);
        if (old != null && old.getApplication() != app) {
            old.onDestroy();
            AudioCacheService.putCacheMap("audio_cache.dat", null);
        }
        AudioCacheService service = get(AudioCacheService.class);
        ComponentName name = new ComponentName(app, AudioCacheService.class);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(AudioCacheService.ACTION_START).setComponent(name), name, service.onBind(null));
        return service;
    }

    /**
     * Drops the LocalBroadcastManager that the support library keeps for the whole JVM, so that
     * the receivers of screens left open by earlier tests do not hear this test's broadcasts.
     */
    static void freshBroadcasts() {
        try {
            java.lang.reflect.Field instance = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
