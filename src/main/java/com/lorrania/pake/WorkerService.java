/*
 * Base for IntentService workers that handle one intent at a time on a background thread. Stopping
 * is cooperative: onDestroy only raises a flag that subclasses check between steps. Results go out
 * through LocalBroadcastManager carrying the start intent's extras.
 */
package com.lorrania.pake;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * What FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater share: each works
 * through its intents one after another off the main thread, knows whether it was stopped, and
 * reports as local broadcasts com.lorrania.pake.NAME.broadcast.X with category DEFAULT.
 */
abstract class WorkerService extends IntentService {
    /**
     * Written on the main thread by onDestroy and read on the worker thread, hence volatile.
     */
    volatile boolean stopped;
    private final String name;

    WorkerService(String name) {
        super(name);
        this.name = name;
    }

    @Override
    public void onDestroy() {
        // The flag is raised before super.onDestroy, so a worker still inside onHandleIntent sees
        // it at its next check.
        this.stopped = true;
        super.onDestroy();
    }

    void broadcast(String result, Intent extras) {
        // For example, FileDownloader reporting PROGRESS sends
        // com.lorrania.pake.FileDownloader.broadcast.PROGRESS.
        Intent intent = new Intent("com.lorrania.pake." + this.name + ".broadcast." + result);
        intent.addCategory("android.intent.category.DEFAULT");
        // Copies every extra of the given intent, so receivers get the request's own values back.
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * A service started with startForegroundService goes into the foreground at once, on the
     * "audio_cache" channel.
     */
    void startForeground() {
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }
}
