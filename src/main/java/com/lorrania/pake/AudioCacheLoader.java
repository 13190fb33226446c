/*
 * Works off the main thread, one intent at a time, turning a cache file in the app's private files
 * folder into a registered AudioCacheMap and reporting one result word. A stop outranks a missing
 * file, and a missing file outranks any exception from reading or parsing.
 */
package com.lorrania.pake;

import android.content.Intent;

/**
 * Reads the cache file FILENAME into a new map, registers it under that name with
 * AudioCacheService, and reports LOADED, FILE_NOT_FOUND, ERROR or CANCELLED as a local broadcast
 * that carries FILENAME and MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends WorkerService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.lorrania.pake.extra.FILENAME");
        String result = "LOADED";
        if (this.stopped) {
            result = "CANCELLED";
        } else if (!getFileStreamPath(fileName).exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                map.load(this, fileName);
                // Registration happens only after load returns, so a file that fails to read or
                // parse leaves nothing registered under its name.
                AudioCacheService.registerCache(fileName, map);
            } catch (Exception e) {
                result = "ERROR";
            }
        }
        broadcast(result, intent);
    }
}
