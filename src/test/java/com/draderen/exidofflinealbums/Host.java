package com.draderen.exidofflinealbums;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part under Robolectric, which only records started services: each started
 * service is created once and handed its start intents, and a bindService to AudioCacheService is
 * answered with its binder.
 */
final class Host {
    private static final int STOP_SELF = -2;
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Forgets the services of an earlier test and answers bindService to AudioCacheService. */
    static AudioCacheService start() {
        services.clear();
        // A fresh LocalBroadcastManager, so that no receiver of an earlier test hears this one's.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        AudioCacheService cache = service(AudioCacheService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), AudioCacheService.class), cache.onBind(null));
        return cache;
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService((Class<T>) t).create()).get();
    }

    /** Hands each recorded start intent to its service, as Android would. */
    static boolean runStartedServices() {
        boolean ran = false;
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ran = true) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // Robolectric records a bindService as a start too: the binder answers that one.
                if (type == AudioCacheService.class && intent.getAction() == null)
                    continue;
                ShadowService shadow = shadowOf(service(type));
                ReflectionHelpers.setField(shadow, "selfStopped", false);
                ReflectionHelpers.setField(shadow, "stopSelfId", STOP_SELF);
                services.get(type).withIntent(intent).startCommand(0, 1);
                // stopSelf() from onStartCommand ends the instance: the next start gets a new one.
                // (An IntentService's worker calls stopSelf(startId) when done: that one is left.)
                if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == STOP_SELF)
                    services.remove(type).destroy();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return ran;
    }

    /**
     * Waits for each IntentService's worker to finish: one that ran on after its test would call
     * stopForeground when Robolectric has no application.
     */
    static void settle() {
        for (ServiceController<? extends Service> controller : services.values())
            if (controller.get() instanceof IntentService)
                shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
    }

    /** Runs services and the main looper until the condition holds; false after the timeout. */
    static boolean until(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }
}
