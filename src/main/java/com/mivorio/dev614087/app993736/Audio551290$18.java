package com.mivorio.dev614087.app993736;

final class Audio551290$18 implements Runnable {

    final AudioItem audioItem;
    final Audio551290 this$0;

    Audio551290$18(Audio551290 audioService, AudioItem audioItem) {
        this.this$0 = audioService;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.metadataTask = null;
        // The pending item is cleared before the fields are set.
        this.this$0.gettingTrackInfo = null;
        this.this$0.trackInfoTitle = this.audioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.audioItem.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
