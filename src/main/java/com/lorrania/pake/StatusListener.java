/*
 * Callback that receives a key together with its new CacheItem.Status.
 */
package com.lorrania.pake;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
