/*
 * Records a finished download in a named cache file off the main thread and in the foreground, by
 * marking the item downloaded and saving the map. It uses the registered map when one exists, so
 * the change also shows in memory. Otherwise it uses a map read from disk, or a fresh one.
 */
package com.lorrania.pake;

import android.content.Intent;

import java.io.File;

/**
 * Records a finished download in the cache file AUDIO_CACHE_FILENAME, which need not be the current
 * one: KEY is marked downloaded at PATH in that file's map (the registered one, else the file read,
 * else a new one) and the file is written. Reports SAVED, ERROR or CANCELLED as a local broadcast
 * that carries the extras it was started with.
 */
public class AudioCacheUpdater extends WorkerService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground();
        String fileName = intent.getStringExtra("com.lorrania.pake.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.lorrania.pake.extra.KEY");
        String result = "SAVED";
        if (this.stopped) {
            result = "CANCELLED";
        } else {
            try {
                AudioCacheMap map = AudioCacheService.getCache(fileName);
                // With no registered map, this starts from the file when it exists and from empty
                // otherwise; this map has no listener, so its changes are silent.
                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    if (getFileStreamPath(fileName).exists()) {
                        map.load(this, fileName);
                    }
                }
                // Only the name is stored, and the map rebuilds the full path from its own folder.
                // A missing PATH extra makes File throw, and the result is ERROR.
                map.setFileName(key, new File(intent.getStringExtra("com.lorrania.pake.extra.PATH")).getName());
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.save(this, fileName);
            } catch (Exception e) {
                result = "ERROR";
            }
        }
        broadcast(result, intent);
        stopForeground(true);
    }
}
