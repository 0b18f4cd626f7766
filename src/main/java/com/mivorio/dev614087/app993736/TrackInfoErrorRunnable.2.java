package com.mivorio.dev614087.app993736;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	private final Audio551295 activity;

	TrackInfoErrorRunnable(Audio551295 activity) {
		this.activity = activity;
	}
	
	@Override
    public final void run() {
		// Closes dialog 3 and shows a toast instead of the track info dialog.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
