/*
 * Runnable that fills Audio551291's track info fields from the item alone and opens
 * TRACK_INFO_DIALOG_ID, so track info still shows without tags.
 */
package com.mivorio.dev614087.app993736;

final class Audio551291$TrackInfoFallbackRunnable implements Runnable {
    final AudioItem item;

    Audio551291$TrackInfoFallbackRunnable(Audio551291 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback that shows the info dialog with only the item's title and description.
        owner.removeDialog(Audio551291.GET_TRACK_INFO_DIALOG_ID);
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        // The task and the pending item are cleared before the fields are filled.
        owner.trackInfoTitle = this.item.title;
        // Empty strings replace tag values left over from an earlier track.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        // The scroll position resets to 0, so the new info opens at the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // The progress dialog was discarded above, so only the info dialog stays up.
        owner.showDialog(Audio551291.TRACK_INFO_DIALOG_ID);
    }

    final Audio551291 owner;
}
