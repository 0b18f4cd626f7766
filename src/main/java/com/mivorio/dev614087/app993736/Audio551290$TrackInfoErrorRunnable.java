/*
 * Runnable that discards the owner's progress dialog, id 3, and shows a long toast saying that
 * track info could not be fetched.
 */
package com.mivorio.dev614087.app993736;

import android.widget.Toast;

final class Audio551290$TrackInfoErrorRunnable implements Runnable {
    final Audio551290 owner;

    Audio551290$TrackInfoErrorRunnable(Audio551290 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
