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
        // Only dialog 3 is removed; the progress dialog and track info fields are left as they
        // were.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
