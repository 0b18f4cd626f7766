package com.mivorio.dev614087.app993736;

final class Audio551290$17 implements TrackInfoCallback {

    final AudioItem audioItem;
    final Audio551290 this$0;

    Audio551290$17(Audio551290 audioService, AudioItem audioItem) {
        this.this$0 = audioService;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.metadataTask = null;
        this.this$0.trackInfoTitle = this.audioItem.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.audioItem.description;
        // All fields are assigned before the views are updated, so the views show the new values.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.gettingTrackInfo = null;
        this.this$0.showDialog(2);
    }
}
