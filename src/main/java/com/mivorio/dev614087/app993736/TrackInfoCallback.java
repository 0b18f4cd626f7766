/*
 * Implementations receive either a TrackInfo or null and must handle both.
 */
package com.mivorio.dev614087.app993736;

/**
 * Gets a track's tags, or null, on the main thread.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
