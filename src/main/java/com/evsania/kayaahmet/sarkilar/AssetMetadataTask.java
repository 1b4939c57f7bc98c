/*
 * Extracts the tags of one asset in doInBackground and hands the result, or null on failure, to
 * the listener in onPostExecute.
 */
package com.evsania.kayaahmet.sarkilar;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset from its file descriptor, which it closes.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackMetadata> {
    private final MetadataListener listener;

    public AssetMetadataTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is used, so at least one must be passed.
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick the asset's bytes out of the larger file the descriptor
            // points into.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return FileMetadataTask.readTags(retriever);
        } catch (RuntimeException e) {
            // A source the retriever cannot read throws a RuntimeException, and the listener then
            // gets null.
            return null;
        } finally {
            // The retriever and the descriptor are released on every path, whether or not the read
            // succeeded.
            FileMetadataTask.release(retriever);
            try {
                afd.close();
            } catch (IOException ignored) {
                // Closing a read-only descriptor cannot lose data.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onMetadata(metadata);
    }
}
