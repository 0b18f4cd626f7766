/*
 * Forwards one audio item's live status lookup to Audio551290. A result goes to showTrackInfo
 * together with the item that started the lookup, and failures reach onError, which keeps only
 * some of them.
 */
package com.mivorio.dev614087.app993736;

/**
 * Receives a live stream's status for one audio item and records URLs reported with certain
 * result codes.
 */
final class Audio551290$AudioTagListener implements AudioTagTask.Listener {

    /**
     * This is the item named when the lookup started; the result itself does not say which item it
     * belongs to.
     */
    final AudioItem audioItem;
    final Audio551290 owner;

    Audio551290$AudioTagListener(Audio551290 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(ItemResult resolvedTrack) {
        // Results are always paired with the stored item.
        this.owner.showTrackInfo(this.audioItem, resolvedTrack);
    }

    @Override
    public final void onError(String url, int resultCode) {
        // Only a status page that was not read or not fetched records the URL. All other codes are
        // ignored.
        if (resultCode == AudioTagTask.ERROR_MALFORMED || resultCode == AudioTagTask.ERROR_NO_RESPONSE) {
            this.owner.lastBadUrl = url;
        }
    }
}
