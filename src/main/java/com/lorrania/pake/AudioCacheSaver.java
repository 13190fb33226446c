package com.lorrania.pake;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map registered under FILENAME to the cache file of that name, in the foreground, and
 * reports SAVED, ERROR or CANCELLED with FILENAME as a local broadcast.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        this.stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
        String fileName = intent.getStringExtra("com.lorrania.pake.extra.FILENAME");
        String result = "SAVED";
        if (this.stopped) {
            result = "CANCELLED";
        } else {
            try {
                AudioCacheService.getCache(fileName).save(this, fileName);
            } catch (Exception e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.lorrania.pake.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.lorrania.pake.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
