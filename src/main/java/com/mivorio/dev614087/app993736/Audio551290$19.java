package com.mivorio.dev614087.app993736;

import android.widget.Toast;

final class Audio551290$19 implements Runnable {
    final Audio551290 this$0;

    Audio551290$19(Audio551290 audioService) {
        this.this$0 = audioService;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
