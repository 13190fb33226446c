/*
 * A mutable record with public fields. A new item is READY, not downloaded, at progress zero and
 * with an empty file name, which AudioCacheMap treats as having no path.
 */
package com.lorrania.pake;

/**
 * One audio item of an AudioCacheMap: the name of its file in the map's folder, whether that file
 * is downloaded, its status and its download progress.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String fileName = "";
    public boolean downloaded;
    public Status status = Status.READY;
    public int progress;

    /**
     * Returns a fresh object on each call, so a caller that changes it affects no one else.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
