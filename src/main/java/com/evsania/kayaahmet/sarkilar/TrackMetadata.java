package com.evsania.kayaahmet.sarkilar;

/**
 * The tags of an audio file that the track-info dialog shows; a missing tag is null.
 */
public class TrackMetadata {
    public String artist;
    public String album;
    public String year;
}
