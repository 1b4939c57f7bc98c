/*
 * Reads a track's artist, album and year off the main thread. doInBackground opens the uri in a
 * MediaMetadataRetriever and readTags pulls the three tags. release frees the retriever whether or
 * not reading worked, and onPostExecute hands the result, which may be null, to the listener on
 * the main thread.
 */
package com.evsania.kayaahmet.sarkilar;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track from its URL or path.
 */
public class FileMetadataTask extends MetadataTask<String, TrackMetadata> {
    private final MetadataListener listener;

    public FileMetadataTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        // Only the first uri is read; any further arguments are ignored.
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Web addresses use the overload that takes a header map, empty here; any other string
            // is opened as a local path.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A source the retriever cannot open or read throws here, and the listener gets null,
            // just as for a file with no tags.
            return null;
        } finally {
            // Runs after either return, so the retriever is released on success and on failure.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onMetadata(metadata);
    }

    /** The tags the retriever found, or null when the file has none of them. */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        TrackMetadata metadata = new TrackMetadata();
        metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (metadata.artist == null && metadata.album == null && metadata.year == null) {
            return null;
        }
        return metadata;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException ignored) {
            // The retriever is done with either way.
        }
    }
}
