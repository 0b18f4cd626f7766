/*
 * Takes the tags read for one item and copies them, with the item's title and description, into
 * Audio551290's track info fields. It then opens dialog 2. Clearing metadataTask marks the fetch
 * as finished.
 */
package com.mivorio.dev614087.app993736;

final class Audio551290$TrackInfoLoadedCallback implements TrackInfoCallback {

    final AudioItem audioItem;
    final Audio551290 owner;

    Audio551290$TrackInfoLoadedCallback(Audio551290 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.owner.removeDialog(3);
        this.owner.metadataTask = null;
        this.owner.trackInfoTitle = this.audioItem.title;
        // A null result, as from a failed read, gives empty artist, album and year instead of
        // stale values.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // A file track has no stream status, so the shoutcast field is always blank here.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.audioItem.description;
        // All fields are assigned before the views are updated, so the views show the new values.
        this.owner.trackInfoScrollY = 0;
        // The pending item is cleared only after every field is set.
        this.owner.showingTrackInfo = true;
        this.owner.gettingTrackInfo = null;
        this.owner.showDialog(2);
    }
}
