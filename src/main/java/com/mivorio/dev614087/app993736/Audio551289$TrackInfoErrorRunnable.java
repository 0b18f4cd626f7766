/*
 * Runnable that ends a failed track info fetch on Audio551289. After removeDialog discards
 * GETTING_TRACK_INFO_DIALOG, the next showDialog for that id builds a new progress dialog.
 */
package com.mivorio.dev614087.app993736;

import android.widget.Toast;

/**
 * Removes the progress dialog and shows a long toast saying track info could not be fetched.
 */
final class Audio551289$TrackInfoErrorRunnable
  implements Runnable
{

  Audio551289$TrackInfoErrorRunnable(Audio551289 owner)
  {
	  this.owner = owner;
  }

  @Override
  public final void run()
  {
	  owner.removeDialog(Audio551289.GETTING_TRACK_INFO_DIALOG);
	  Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
  
  private final Audio551289 owner;
}
