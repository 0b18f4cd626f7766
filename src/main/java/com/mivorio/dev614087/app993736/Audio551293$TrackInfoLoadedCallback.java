package com.mivorio.dev614087.app993736;

/**
 * Listen for receiving track info
 */
final class Audio551293$TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio551293 audio;
    final AudioItem item;

    Audio551293$TrackInfoLoadedCallback(Audio551293 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog is removed and the task cleared before the track info dialog opens.
        this.audio.removeDialog(Audio551293.DIALOG_GET_TRACK_INFO);
        this.audio.trackInfoTask = null;
        this.audio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        // The pending item is cleared after showingTrackInfo is set.
        this.audio.gettingTrackInfo = null;
        this.audio.showDialog(Audio551293.DIALOG_TRACK_INFO);
    }
}
