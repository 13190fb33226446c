/*
 * Under Robolectric, bound calls reach the service object directly through its ServiceBinder, and
 * commands go straight to onStartCommand. Each worker start the code queues is handed to one
 * controller per service class. settle repeats passes of sleeping, draining the main looper,
 * starting queued services and destroying those that stopped themselves with their latest id. It
 * ends when no worker runs, no AsyncTask is active and the looper is idle, so late results such as
 * a FileDeleteTask's callback are still delivered.
 */
package com.lorrania.pake;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The start: Robolectric plays Android's part for AudioCacheService. It creates the service with
 * external storage mounted and binds it, sends it commands, then starts each service that the code
 * asks Android for and runs the main looper until they have all stopped. It records the service's
 * local broadcasts. The tests share it. Run it with
 * mvn -q test -Dtest=AudioCacheHost -Dcommands="START DOWNLOAD http://127.0.0.1:8000/a.mp3 ..."
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheHost {
    /**
     * Every recorded AudioCache broadcast in arrival order; callers clear it between steps.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    AudioCacheService service;
    AudioCacheApi api;
    private ServiceController<AudioCacheService> controller;
    /**
     * Registered in create and removed in destroy; it records only the actions named in create's
     * filter.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AudioCacheHost.this.broadcasts.add(intent);
        }
    };
    /**
     * Maps each started worker's controller to the id of its latest start.
     */
    private final Map<ServiceController<? extends Service>, Integer> running = new HashMap<>();
    /**
     * One counter serves both the commands sent to the cache service and the worker starts, so
     * every start id is unique.
     */
    private int startId;

    void create() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        this.controller = Robolectric.buildService(AudioCacheService.class).create();
        this.service = this.controller.get();
        // onBind is called directly, and the unchecked cast relies on the service returning a
        // ServiceBinder of itself.
        this.api = ((ServiceBinder<AudioCacheService>) this.service.onBind(new Intent())).getService();
        IntentFilter filter = new IntentFilter();
        // Worker actions such as FileDownloader's PROGRESS are not listed, so only the cache
        // service's own broadcasts are kept.
        for (String name : new String[]{"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED"}) {
            filter.addAction("com.lorrania.pake.AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.service).registerReceiver(this.recorder, filter);
    }

    /**
     * Destroys the service as Android does, which unregisters its receivers from the process-wide
     * LocalBroadcastManager.
     */
    void destroy() {
        LocalBroadcastManager.getInstance(this.service).unregisterReceiver(this.recorder);
        this.controller.destroy();
    }

    /**
     * Sends an action of the service, with one extra when extra is not null, and settles.
     */
    int command(String action, String extra, Object value) throws InterruptedException {
        Intent intent = new Intent("com.lorrania.pake.AudioCache.action." + action);
        if (extra != null) {
            intent.putExtras(extras(extra, value));
        }
        // The return value is Service's start mode, which callers such as the tests can check.
        int result = this.service.onStartCommand(intent, 0, ++this.startId);
        settle();
        return result;
    }

    static Bundle extras(Object... pairs) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) {
            String key = "com.lorrania.pake.extra." + pairs[i];
            // Booleans and Parcelables keep their type, and anything else is cast to String, so
            // any other value type throws ClassCastException; an odd number of arguments runs past
            // the end of the array.
            if (pairs[i + 1] instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) pairs[i + 1]);
            } else if (pairs[i + 1] instanceof android.os.Parcelable) {
                bundle.putParcelable(key, (android.os.Parcelable) pairs[i + 1]);
            } else {
                bundle.putString(key, (String) pairs[i + 1]);
            }
        }
        return bundle;
    }

    /**
     * Starts the services asked for and runs the main looper until they have stopped, and no
     * AsyncTask or message is left.
     */
    void settle() throws InterruptedException {
        // The pool that AsyncTask runs on; it is watched so that a FileDeleteTask still in
        // progress keeps the loop going.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        do {
            // A short sleep gives the workers' background threads time to make progress between
            // passes.
            Thread.sleep(5);
            // Runs main-looper messages that are due, such as local broadcast deliveries and
            // AsyncTask results.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent; (intent = shadowOf(this.service.getApplication()).getNextStartedService()) != null; ) {
                start(intent);
            }
            // Android stops a service when stopSelf gets the id of its latest start.
            this.running.entrySet().removeIf(entry -> {
                ShadowService shadow = shadowOf(entry.getKey().get());
                boolean stopped = shadow.isStoppedBySelf() && shadow.getStopSelfId() == entry.getValue();
                if (stopped) {
                    // Destroying runs onDestroy as Android would, which for a WorkerService raises
                    // its stopped flag.
                    entry.getKey().destroy();
                }
                return stopped;
            });
        } while (!this.running.isEmpty() || tasks.getActiveCount() > 0 || !shadowOf(Looper.getMainLooper()).isIdle());
    }

    private void start(Intent intent) {
        ServiceController<? extends Service> controller = null;
        for (ServiceController<? extends Service> each : this.running.keySet()) {
            // Android keeps one instance per service class, so a later start of the same class
            // goes to the running controller.
            if (each.get().getClass().getName().equals(intent.getComponent().getClassName())) {
                controller = each;
            }
        }
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // Recording the new id replaces the older one, so a service is kept until it stops with
        // its latest start.
        this.running.put(controller, ++this.startId);
        controller.withIntent(intent).startCommand(0, this.startId);
    }

    /**
     * Looks only at the cache service, not the workers: it counts as foreground when it has shown
     * a foreground notification that has not since been stopped.
     */
    boolean isForeground() {
        ShadowService shadow = shadowOf(this.service);
        return shadow.getLastForegroundNotification() != null && !shadow.isForegroundStopped();
    }

    static String describe(Intent intent) {
        // For example, an action ending in broadcast.SAVED with a FILENAME extra of two.json gives
        // SAVED FILENAME=two.json.
        StringBuilder line = new StringBuilder(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        for (String key : intent.getExtras().keySet()) {
            line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(intent.getExtras().get(key));
        }
        return line.toString();
    }

    /**
     * Runs the commands of -Dcommands in order: START, SET_ITEM, DOWNLOAD url, DELETE url,
     * SAVE_CACHE name, LOAD_CACHE name, and CURRENT name for setCurrentFile.
     */
    @Test
    public void run() throws InterruptedException {
        create();
        // Without the property the list is just START; words may be separated by any whitespace.
        String[] args = System.getProperty("commands", "START").trim().split("\\s+");
        Set<String> keys = new LinkedHashSet<>();
        for (int i = 0; i < args.length; i++) {
            String action = args[i];
            // START and SET_ITEM take no value. Every other action consumes the next word, and a
            // missing one throws ArrayIndexOutOfBoundsException.
            String value = action.equals("START") || action.equals("SET_ITEM") ? null : args[++i];
            System.out.println("> " + action + (value != null ? " " + value : ""));
            // setCurrentFile is called on the service directly, so settle runs here to finish any
            // work it queued.
            if (action.equals("CURRENT")) {
                this.service.setCurrentFile(value, false);
                settle();
            } else if (action.equals("DOWNLOAD") || action.equals("DELETE")) {
                keys.add(value);
                System.out.println("  returned " + command(action, "FROM_URI", value));
            } else {
                // Any other action sends its value as FILENAME, or no extra when it has no value.
                System.out.println("  returned " + command(action, value != null ? "FILENAME" : null, value));
            }
            for (Intent intent : this.broadcasts) {
                System.out.println("  " + describe(intent));
            }
            this.broadcasts.clear();
            System.out.println("  foreground: " + isForeground());
        }
        // Reads each key through the binder; a key the cache does not hold shows the default READY
        // item and an empty path.
        for (String key : keys) {
            CacheItem item = this.api.getItem(key);
            System.out.println(key + ": " + item.status + ", downloaded " + item.downloaded + ", " + this.api.getFilePath(key));
        }
        destroy();
    }
}
