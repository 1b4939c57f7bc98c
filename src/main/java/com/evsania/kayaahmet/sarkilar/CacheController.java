package com.evsania.kayaahmet.sarkilar;

/**
 * The queries and updates the screens make on the audio cache, keyed by track URL.
 * AudioCacheService implements it.
 */
public interface CacheController {
    void setProgress(String filename, int percent);

    void setSaved(String filename, boolean saved);

    void setStatus(String filename, CacheItem.CacheState status);

    boolean contains(String filename);

    boolean isCached(String key);

    String getFilePath(String key);

    CacheItem getItem(String key);
}
