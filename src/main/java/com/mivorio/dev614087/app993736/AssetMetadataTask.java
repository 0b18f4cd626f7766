/*
 * Reads the metadata of a track opened as an asset file descriptor and hands the result to a
 * TrackInfoCallback. The retriever reads only the descriptor's byte range, and the descriptor is
 * closed whether reading succeeds or fails.
 */
package com.mivorio.dev614087.app993736;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track, then closes its descriptor.
 */
class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoCallback callback;

    AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
        AssetFileDescriptor asset = assets[0];
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // Offset and length limit the retriever to this track's bytes inside the descriptor's
            // file.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return readTrackInfo(retriever);
        } catch (RuntimeException e) {
            // A failed read yields null instead of an exception, and that null reaches the
            // callback.
            return null;
        } finally {
            try {
                asset.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
