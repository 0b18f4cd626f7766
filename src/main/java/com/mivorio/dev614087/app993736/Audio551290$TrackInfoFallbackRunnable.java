/*
 * Runnable that fills Audio551290's track info fields from the item alone and opens dialog 2, so
 * track info still shows when no tags come back.
 */
package com.mivorio.dev614087.app993736;

final class Audio551290$TrackInfoFallbackRunnable implements Runnable {

    final AudioItem audioItem;
    final Audio551290 owner;

    Audio551290$TrackInfoFallbackRunnable(Audio551290 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // The progress dialog, id 3, is discarded first. metadataTask is then cleared so the fetch
        // counts as over.
        this.owner.removeDialog(3);
        this.owner.metadataTask = null;
        // The pending item is cleared before the fields are set.
        this.owner.gettingTrackInfo = null;
        this.owner.trackInfoTitle = this.audioItem.title;
        // Empty tag fields overwrite values left over from an earlier track.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.audioItem.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
