/*
 * Writes a registered AudioCacheMap to its cache file off the main thread, staying in the
 * foreground while it runs, and reports the outcome as one word.
 */
package com.lorrania.pake;

import android.content.Intent;

/**
 * Writes the map registered under FILENAME to the cache file of that name, in the foreground, and
 * reports SAVED, ERROR or CANCELLED with FILENAME as a local broadcast.
 */
public class AudioCacheSaver extends WorkerService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground();
        String fileName = intent.getStringExtra("com.lorrania.pake.extra.FILENAME");
        String result = "SAVED";
        if (this.stopped) {
            result = "CANCELLED";
        } else {
            try {
                // A name with no registered map gives null here, and the resulting exception ends
                // as ERROR like any write failure.
                AudioCacheService.getCache(fileName).save(this, fileName);
            } catch (Exception e) {
                result = "ERROR";
            }
        }
        broadcast(result, intent);
        // Passing true also removes the notification.
        stopForeground(true);
    }
}
