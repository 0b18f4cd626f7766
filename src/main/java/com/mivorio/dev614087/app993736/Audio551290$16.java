package com.mivorio.dev614087.app993736;

/**
 * Receives cover art results for one audio item and records URLs reported with certain result
 * codes.
 */
final class Audio551290$16 implements AudioTagTask.Listener {

    final AudioItem audioItem;
    final Audio551290 this$0;

    Audio551290$16(Audio551290 audioService, AudioItem audioItem) {
        this.this$0 = audioService;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(ItemResult resolvedTrack) {
        this.this$0.showTrackInfo(this.audioItem, resolvedTrack);
    }

    @Override
    public final void onError(String str, int resultCode) {
        // Only codes -3 and -1 record the URL. All other codes are ignored.
        if (resultCode == -3 || resultCode == -1) {
            this.this$0.lastBadHtml = str;
        }
    }
}
