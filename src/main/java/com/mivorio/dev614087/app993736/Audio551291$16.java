package com.mivorio.dev614087.app993736;

final class Audio551291$16 implements AudioTagTask.Listener {
    final AudioItem val$item;

    Audio551291$16(Audio551291 audio551291, AudioItem audioItem) {
        this.outer = audio551291;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(ItemResult audioTag) {
        outer.showTrackInfo(this.val$item, audioTag);
    }

    @Override
    public final void onError(String str, int i) {
        // Only codes -3 and -1 keep the text in lastBadHtml; other errors are dropped.
        if (i == -3 || i == -1) {
            outer.lastBadHtml = str;
        }
    }

    final Audio551291 outer;
}
