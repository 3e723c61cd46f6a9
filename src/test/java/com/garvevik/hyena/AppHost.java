/*
 * Lets the tests run the app's services on one thread under Robolectric. The constructor points
 * java.io.tmpdir at the app's cache folder, drops the shared LocalBroadcastManager and registers
 * one recorder for every listed action. Each round of run idles the main looper and drains the
 * AsyncTasks. It then hands every intent started since the last round to deliver, grouped by
 * service, and rounds repeat until one starts nothing. deliver queues a batch on one instance; for
 * an IntentService it also runs the worker and then destroys the service.
 */
package com.garvevik.hyena;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Does the Android host's part for the tests and the start: hands each started intent to its
 * service (one instance a class, created on first use), lets the services' worker threads, the
 * AsyncTasks and the main looper run until nothing is left to run, destroys an IntentService once
 * its queue is empty, and records every local broadcast.
 */
class AppHost {
    /**
     * Each row is a prefix followed by suffixes that the constructor joins; only these actions are
     * recorded.
     */
    private static final String[][] BROADCASTS = {
        {Audio71599_PlaylistManager.getNamePrefix() + "broadcast.",
            "PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "ERROR"},
        {"com.garvevik.hyena.AudioCache.broadcast.", "STATUS_CHANGE", "ALREADY_IN_CACHE",
            "DOWNLOADING", "DOWNLOADED", "SAVED", "LOADED", "CANCELLED", "DELETED", "ERROR"},
        {"com.garvevik.hyena.FileDownloader.broadcast.", "DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR"},
        {"com.garvevik.hyena.AudioCacheSaver.broadcast.", "SAVED", "ERROR"},
        {"com.garvevik.hyena.AudioCacheLoader.broadcast.", "LOADED", "FILE_NOT_FOUND", "ERROR"},
        {"com.garvevik.hyena.AudioCacheUpdater.broadcast.", "SAVED", "ERROR"},
    };

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver in arrival order; received filters it by action.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Keyed by class name; removing an IntentService after its batch makes the next start build a
     * new instance with a new worker.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Increases across all deliveries, so every onStartCommand call gets its own start id.
     */
    private int startId;

    AppHost() {
        // As on Android, where java.io.tmpdir is the app's cache folder.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // A new process: no LocalBroadcastManager yet, so none of an earlier test's receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter filter = new IntentFilter();
        for (String[] group : BROADCASTS) {
            for (int i = 1; i < group.length; i++) {
                filter.addAction(group[0] + group[i]);
            }
        }
        // All of an intent's categories must be in the filter, so DEFAULT is needed to match
        // broadcasts that add it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** The running instance of the service, created when there is none. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass.getName());
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass.getName(), controller);
        }
        return (T) controller.get();
    }

    IBinder bind(Class<? extends Service> serviceClass) {
        // Calls onBind directly, without a connection, and creates the service first when needed.
        return service(serviceClass).onBind(new Intent(app, serviceClass));
    }

    /** Runs the started services, in turn, until none is left to run. */
    void run() throws InterruptedException {
        while (true) {
            // Runs the main-thread work that is already pending.
            ShadowLooper.idleMainLooper();
            CountDownLatch asyncTasksDone = new CountDownLatch(1);
            // The serial executor runs tasks in order, so this marker counts down only after every
            // AsyncTask queued before it; await gives up after 30 seconds and the round goes on.
            AsyncTask.SERIAL_EXECUTOR.execute(asyncTasksDone::countDown);
            asyncTasksDone.await(30, TimeUnit.SECONDS);
            // Runs the main-thread work those tasks posted, such as onPostExecute.
            ShadowLooper.idleMainLooper();
            Map<String, List<Intent>> started = new LinkedHashMap<>();
            // Takes every start made so far, grouped by class in order of first start, so intents
            // started by one step reach a service together.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                started.computeIfAbsent(intent.getComponent().getClassName(), k -> new ArrayList<>()).add(intent);
            }
            // No new start means everything has settled; starts made by the services just
            // delivered to are picked up in the next round.
            if (started.isEmpty()) {
                return;
            }
            for (Map.Entry<String, List<Intent>> entry : started.entrySet()) {
                deliver(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * The intents reach onStartCommand() before an IntentService's worker takes the first, as
     * when they arrive together on a device.
     */
    @SuppressWarnings("unchecked")
    private void deliver(String className, List<Intent> intents) throws InterruptedException {
        Service service;
        try {
            service = service((Class<? extends Service>) Class.forName(className));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // The worker looper is read from the IntentService's private field; other services get
        // none and stay running.
        Looper worker = (service instanceof IntentService)
                ? ReflectionHelpers.getField(service, "mServiceLooper") : null;
        if (worker != null) {
            // Pausing holds the worker, so every intent of the batch passes through onStartCommand
            // before onHandleIntent takes the first.
            shadowOf(worker).pause();
        }
        for (Intent intent : intents) {
            service.onStartCommand(intent, 0, ++startId);
        }
        if (worker != null) {
            shadowOf(worker).unPause();
            // Runs onHandleIntent for each queued intent, in order, on this thread.
            shadowOf(worker).idle();
            // The destroyed instance leaves the map, so the next start creates a new one.
            services.remove(className).destroy();
        }
    }

    List<Intent> received(String action) {
        List<Intent> result = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Matches on the action alone and keeps arrival order; no match gives an empty list.
            if (action.equals(intent.getAction())) {
                result.add(intent);
            }
        }
        return result;
    }
}
