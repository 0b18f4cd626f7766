package com.mivorio.dev614087.app993736;

/**
 * Listen for completion in the background task
 */
final class Audio551293$CoverArtListener implements AudioTagTask.Listener {
    final Audio551293 audio;
    final AudioItem item;

    Audio551293$CoverArtListener(Audio551293 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ItemResult resolvedTrack) {
        this.audio.showTrackInfo(this.item, resolvedTrack);
    }

    @Override
    public final void onError(String badTrackHTML, int lastRequestStatus) {
        // Only these two statuses keep the failing HTML on the activity; other errors are dropped.
        if (lastRequestStatus == -3 || lastRequestStatus == -1) {
            this.audio.lastBadHtml = badTrackHTML;
        }
    }
}
