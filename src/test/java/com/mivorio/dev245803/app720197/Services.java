/*
 * Makes bindService in Robolectric tests connect to real service objects. bindReal creates an
 * AudioCacheService and an AudioService through Robolectric's service controllers and registers
 * their binders with the shadow application. The static fields keep both instances so tests can
 * inspect them. Call it before the code under test binds, since a bind only finds what was
 * registered beforehand.
 */
package com.mivorio.dev245803.app720197;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
        // The cache is created first, so the ServiceBinder registered next wraps a service whose
        // onCreate has already run.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        final ComponentName cacheName = new ComponentName(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivorio.dev245803.app720197.AudioCache.action.START", null, app, AudioCacheService.class),
                cacheName, new ServiceBinder<CacheStore>(cache));
        audio = Robolectric.buildService(AudioService.class).create().get();
        // Every other bind (the screens bind AudioService with START and PLAY intents) gets the player.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
    }
}
