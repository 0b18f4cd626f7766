/*
 * Replaces the waiting get-track-info dialog with the track info dialog, filled only from the
 * AudioItem's title and description with every other field blank.
 */
package com.mivorio.dev614087.app993736;

/**
 * Shows the track info dialog with only the item's own title and description
 */
final class Audio551293$TrackInfoFallbackRunnable implements Runnable {
    final Audio551293 audio;
    final AudioItem item;

    Audio551293$TrackInfoFallbackRunnable(Audio551293 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio551293.DIALOG_GET_TRACK_INFO);
        this.audio.trackInfoTask = null;
        // Unlike the loaded callback, the pending item is cleared before showingTrackInfo is set.
        this.audio.gettingTrackInfo = null;
        // The artist, album and year are cleared so values from an earlier track are not shown.
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // The scroll offset goes back to 0, so the dialog opens at the top of the text rather than
        // where an earlier one was left.
        this.audio.trackInfoScrollY = 0;
        // The flag is set before showDialog, so the fields and the flag are both in place when the
        // dialog is built.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio551293.DIALOG_TRACK_INFO);
    }
}
