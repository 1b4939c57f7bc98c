package com.evsania.kayaahmet.sarkilar;

/**
 * Told when the state of a cache entry changes. fileName is the entry's key (the track URL).
 */
public interface StatusListener {
    void onStatusChanged(String fileName, CacheItem.CacheState status);
}
