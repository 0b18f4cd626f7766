package com.mivorio.dev614087.app993736;

final class Audio551291$18 implements Runnable {
    final AudioItem val$item;

    Audio551291$18(Audio551291 audio551291, AudioItem audioItem) {
        this.outer = audio551291;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Fallback that shows the info dialog with only the item's title and description.
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        // The task and the pending item are cleared before the fields are filled.
        outer.trackInfoTitle = this.val$item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.val$item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio551291 outer;
}
