package com.evsania.kayaahmet.sarkilar;

import android.app.Application;
import android.content.ComponentName;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Creates the app's local services the way the system would and hands their binders to
 * bindService, which Robolectric otherwise answers with no binder.
 */
final class Services {
    private Services() {
    }

    static AudioService audioService() {
        Application app = RuntimeEnvironment.getApplication();
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
        return service;
    }
}
