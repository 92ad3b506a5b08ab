/*
 * Stands in for the Android host under Robolectric, keeping one created service per class in a
 * static map. deliver finds the class from a start intent's component, creates the service if
 * needed and calls onStartCommand with a rising start id. start then runs the IntentService worker
 * looper and the main looper, and destroys a service that stopped itself. runStartedServices and
 * runUntil repeat this until no start is left or a condition holds. A test calls reset first and
 * then listen, because the map and the broadcast manager are static and would otherwise carry over
 * between tests.
 */
package com.nordeto.innaalbumtop;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the Android host's part under Robolectric, which only records the services that the app
 * starts: it creates each started service once, hands it its start intents, lets IntentService
 * workers and the main looper run, and destroys a service that stopped itself.
 */
final class Host {
    /**
     * Keyed by class, so there is at most one live instance of each service, as on a device.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Incremented on every start and never reset, so each onStartCommand gets a new id.
     */
    private static int startId;

    private Host() { }

    /**
     * Forgets the services and local receivers of an earlier test: a test begins with this. The
     * support library's LocalBroadcastManager is static, so it outlives a test.
     */
    static void reset() {
        running.clear();
        // Nulling the singleton makes the next getInstance build a new manager with no receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** The running instance of a service, created as the host creates it when there is none. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = running.get(serviceClass);
        if (controller == null) {
            // create() runs onCreate once; later starts reuse the same instance until it is
            // destroyed.
            controller = Robolectric.buildService(serviceClass).create();
            running.put(serviceClass, controller);
        }
        return (T) controller.get();
    }

    /** Runs every service start the app has asked for, until none is left. */
    static void runStartedServices() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        do {
            // The first idle lets posted main-thread work ask for starts. The loop repeats while a
            // round produced new starts, e.g. a result handler that starts another service.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = application.getNextStartedService()) != null) start(intent);
            shadowOf(Looper.getMainLooper()).idle();
        } while (application.peekNextStartedService() != null);
    }

    /** Hands a start intent to its service, as the host does, and lets the service finish it. */
    static void start(Intent intent) {
        Service service = deliver(intent);
        if (service instanceof IntentService) {
            // IntentService queues the intent on its own looper; idling it runs onHandleIntent on
            // this thread.
            Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
            shadowOf(worker).idle();
        }
        // Delivers what the worker posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        if (shadowOf(service).isStoppedBySelf()) {
            // Removed from the map, so the next start creates a new instance and runs onCreate
            // again.
            running.remove(service.getClass()).destroy();
        }
    }

    /** Hands a start intent to its service without waiting for the work it queues. */
    static Service deliver(Intent intent) {
        try {
            // The start intent must name its component; the class is loaded by that name.
            Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
            Service service = service(serviceClass.asSubclass(Service.class));
            service.onStartCommand(intent, 0, ++startId);
            return service;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Records in the list each local broadcast of prefix + name, for each of the names. */
    static void listen(List<Intent> broadcasts, String prefix, String... names) {
        IntentFilter filter = new IntentFilter();
        for (String name : names) filter.addAction(prefix + name);
        // With DEFAULT in the filter, intents that carry that category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { broadcasts.add(intent); }
        }, filter);
    }

    /** Runs started services and the main looper until the condition holds, for at most 10 s. */
    static void runUntil(BooleanSupplier condition) {
        // Wall-clock limit of 10 s; the condition is checked after each round of starts.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            runStartedServices();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                // The pause gives worker and server threads time before the next round.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
