package com.evsania.kayaahmet.sarkilar;

/**
 * Receives a file's tags on the main thread; null when they could not be read.
 */
public interface MetadataListener {
    void onMetadata(TrackMetadata metadata);
}
