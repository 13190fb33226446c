/*
 * Operations a client in the same process calls on the audio cache, keyed by audio URL: start or
 * delete downloads, read an item's state, name and path, and set its status, progress and
 * downloaded flag directly. In the tests, the setters' filename parameter receives that same key.
 */
package com.lorrania.pake;

import android.app.PendingIntent;

/**
 * What a bound client asks of AudioCacheService.
 */
public interface AudioCacheApi {
    boolean download(String key, boolean force, boolean autoplay, PendingIntent autoplayCallback);

    boolean downloadDefault(String key);

    boolean deleteAudio(String key);

    CacheItem getItem(String key);

    boolean isCached(String key);

    boolean hasFile(String key);

    String getFilePath(String key);

    String getFileName(String key);

    String getAudioCacheDir();

    void markDownloaded(String key, boolean downloaded);

    void setStatus(String filename, CacheItem.Status status);

    void setProgress2(String filename, int progress);

    void setProgressStatus(String filename, int progress, CacheItem.Status status);
}
