/*
 * Base of the app's metadata fetches, supplying shared tag extraction that subclasses call from
 * doInBackground.
 */
package com.mivorio.dev614087.app993736;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A background fetch of a track's info. A cancelled task delivers no result.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * The artist, album and year of the retriever's source, or null when it has none of them.
     */
    static TrackInfo readTrackInfo(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        // Falls back to the album artist when the artist tag is absent.
        if (info.artist == null) {
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        }
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Releases the retriever here, so callers must not use it after this call. A failure to
        // release is ignored.
        try {
            retriever.release();
        } catch (Exception e) {
            // Nothing is left to free.
        }
        // Null tells callers that no tags were found, so they never get an empty TrackInfo.
        return info.artist == null && info.album == null && info.year == null ? null : info;
    }
}
