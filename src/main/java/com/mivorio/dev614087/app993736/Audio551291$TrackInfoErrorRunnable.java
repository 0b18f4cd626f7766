/*
 * Runnable for Audio551291 that runs when track info cannot be fetched. removeDialog discards the
 * progress dialog, so the next showDialog with GET_TRACK_INFO_DIALOG_ID recreates it.
 */
package com.mivorio.dev614087.app993736;

import android.widget.Toast;

final class Audio551291$TrackInfoErrorRunnable implements Runnable {
    Audio551291$TrackInfoErrorRunnable(Audio551291 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Closes the progress dialog and reports the failure in a toast instead of showing track info.
        owner.removeDialog(Audio551291.GET_TRACK_INFO_DIALOG_ID);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio551291 owner;
}
