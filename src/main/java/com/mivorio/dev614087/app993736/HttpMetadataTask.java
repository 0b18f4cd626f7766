/*
 * Runs MediaMetadataRetriever on a remote URL in the background and delivers the extracted
 * TrackInfo, or null, to the callback on the main thread.
 */
package com.mivorio.dev614087.app993736;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track by its URL.
 */
class HttpMetadataTask extends MetadataTask<String, TrackInfo> {

    private final TrackInfoCallback callback;

    HttpMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // Uses the overload that takes request headers, here an empty map, for a network
            // source.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // Null means either a failure or a track with none of the three tags.
        callback.onTrackInfo(trackInfo);
    }
}
