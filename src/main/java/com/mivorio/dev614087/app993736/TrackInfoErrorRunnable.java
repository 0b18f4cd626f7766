/*
 * Removes dialog 3 of the owning activity and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev614087.app993736;

import android.app.Activity;
import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	
	Activity owner;
	
	TrackInfoErrorRunnable (Activity owner) {
		this.owner = owner;
	}
	
     public final void run() {
         owner.removeDialog(3);
         Toast.makeText(owner, R.string.unable_to_get_track_info,
                 Toast.LENGTH_LONG).show();
     }
 };
