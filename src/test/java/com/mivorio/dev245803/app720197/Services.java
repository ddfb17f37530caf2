package com.mivorio.dev245803.app720197;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Makes bindService hand out the real services, as the system does on a device.
 */
final class Services {
    static AudioCacheService cache;
    static AudioService audio;

    private Services() {
    }

    static void bindReal() {
        final Application app = RuntimeEnvironment.getApplication();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        register(app, cache, new ServiceBinder<CacheStore>(cache));
        audio = Robolectric.buildService(AudioService.class).create().get();
        register(app, audio, audio.onBind(new Intent()));
    }

    private static void register(final Application app, final Service service, final android.os.IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, service.getClass()), binder);
    }
}
