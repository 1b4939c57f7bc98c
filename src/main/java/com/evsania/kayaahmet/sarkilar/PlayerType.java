package com.evsania.kayaahmet.sarkilar;

/**
 * How the audio screens play their tracks: streamed from their source, or from the offline cache.
 */
public enum PlayerType {
    STREAM,
    CACHE
}
