/*
 * Carries the outcome of an AudioTagTask for one AudioItem back to the Audio551293 activity: a
 * resolved result goes to showTrackInfo, and a malformed or unanswered URL is recorded.
 */
package com.mivorio.dev614087.app993736;

/**
 * Listen for the live stream's status from the background task
 */
final class Audio551293$AudioTagListener implements AudioTagTask.Listener {
    final Audio551293 audio;
    final AudioItem item;

    Audio551293$AudioTagListener(Audio551293 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ItemResult resolvedTrack) {
        // The item captured at construction is passed along, which pairs the result with the track
        // that started the task.
        this.audio.showTrackInfo(this.item, resolvedTrack);
    }

    @Override
    public final void onError(String url, int code) {
        // Only these two statuses keep the failing URL on the activity; other errors are dropped.
        if (code == AudioTagTask.ERROR_MALFORMED || code == AudioTagTask.ERROR_NO_RESPONSE) {
            this.audio.lastBadUrl = url;
        }
    }
}
