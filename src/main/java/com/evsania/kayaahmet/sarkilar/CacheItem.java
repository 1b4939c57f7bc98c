package com.evsania.kayaahmet.sarkilar;

/**
 * One entry of the audio cache: the state of a track (keyed by its URL elsewhere), the local
 * path of its cached file, whether that file is saved, and a progress value.
 */
public class CacheItem {

    /** The states a cached track can be in. The names are sent in broadcasts and stored in files. */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public boolean saved;
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    public int progress;

    /** The shared item for unknown keys: state NONE, not saved, no file. */
    public static CacheItem empty() {
        return EMPTY;
    }

    /** A new item with the same values. */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.saved = saved;
        item.fileName = fileName;
        item.state = state;
        item.progress = progress;
        return item;
    }
}
