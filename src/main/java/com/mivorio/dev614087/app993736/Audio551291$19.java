package com.mivorio.dev614087.app993736;

import android.widget.Toast;

final class Audio551291$19 implements Runnable {
    Audio551291$19(Audio551291 audio551291) {
        this.outer = audio551291;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and reports the failure in a toast instead of showing track info.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio551291 outer;
}
