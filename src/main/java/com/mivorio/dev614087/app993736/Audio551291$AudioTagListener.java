/*
 * Passes one item's live status lookup back to Audio551291. A result goes to showTrackInfo with
 * the item that started the lookup, and failures go to onError below.
 */
package com.mivorio.dev614087.app993736;

final class Audio551291$AudioTagListener implements AudioTagTask.Listener {
    final AudioItem item;

    Audio551291$AudioTagListener(Audio551291 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(ItemResult result) {
        // Results are always tagged with the item stored at construction.
        owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only a status page that was not read or not fetched keeps the URL in lastBadUrl; other
        // errors are dropped.
        if (code == AudioTagTask.ERROR_MALFORMED || code == AudioTagTask.ERROR_NO_RESPONSE) {
            owner.lastBadUrl = url;
        }
    }

    final Audio551291 owner;
}
