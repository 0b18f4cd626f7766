package com.mivorio.dev614087.app993736;

import android.widget.Toast;

/**
 * Reports that the track info could not be fetched
 */
final class Audio551293$TrackInfoErrorRunnable implements Runnable {
    final Audio551293 audio;

    Audio551293$TrackInfoErrorRunnable(Audio551293 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Only the progress dialog is removed; the track info fields are left as they were.
        this.audio.removeDialog(Audio551293.DIALOG_GET_TRACK_INFO);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
