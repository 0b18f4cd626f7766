package com.mivorio.dev614087.app993736;

final class Audio551291$17 implements TrackInfoCallback {
    final AudioItem val$item;

    Audio551291$17(Audio551291 audio551291, AudioItem audioItem) {
        this.outer = audio551291;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // A null result still opens the info dialog, with blank artist, album and year instead of
        // values left over from an earlier track.
        TrackInfo trackInfo2 = trackInfo;
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        // Title and description always come from the item, not from the lookup.
        outer.trackInfoTitle = this.val$item.title;
        if (trackInfo2 != null) {
            outer.trackInfoArtist = trackInfo2.artist;
            outer.trackInfoAlbum = trackInfo2.album;
            outer.trackInfoYear = trackInfo2.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.val$item.description;
        // Called after all fields are set, so the text is built from the new values.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.trackInfoItem = null;
        outer.showDialog(2);
    }

    final Audio551291 outer;
}
