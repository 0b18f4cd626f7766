/*
 * Copies the tags read for one item into Audio551291's track info fields and opens
 * TRACK_INFO_DIALOG_ID. Clearing trackInfoTask marks the fetch as over.
 */
package com.mivorio.dev614087.app993736;

final class Audio551291$TrackInfoLoadedCallback implements TrackInfoCallback {
    final AudioItem item;

    Audio551291$TrackInfoLoadedCallback(Audio551291 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // A null result still opens the info dialog, with blank artist, album and year instead of
        // values left over from an earlier track.
        owner.removeDialog(Audio551291.GET_TRACK_INFO_DIALOG_ID);
        owner.trackInfoTask = null;
        // Title and description always come from the item, not from the lookup.
        owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            // Tag values are copied as given, so a null field in the TrackInfo stays null.
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // File tags carry no stream status, so the shoutcast field is always blank here.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        // Called after all fields are set, so the text is built from the new values.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // The pending item is dropped only once every field is set.
        owner.trackInfoItem = null;
        owner.showDialog(Audio551291.TRACK_INFO_DIALOG_ID);
    }

    final Audio551291 owner;
}
