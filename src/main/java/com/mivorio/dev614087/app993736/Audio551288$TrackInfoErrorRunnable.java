/*
 * Runnable posted for the Audio551288 owner when track info cannot be fetched. Because
 * removeDialog discards the progress dialog, a later showDialog with D_PROGRESS builds a new one.
 */
package com.mivorio.dev614087.app993736;

import android.widget.Toast;

/**
 * Removes the progress dialog and shows a long toast saying track info could not be fetched.
 */
final class Audio551288$TrackInfoErrorRunnable
  implements Runnable
{

  Audio551288$TrackInfoErrorRunnable(Audio551288 owner)
  {
	  this.owner = owner;
  }

  @Override
  public final void run()
  {
	  owner.removeDialog(Audio551288.D_PROGRESS);
	  Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
  
  private final Audio551288 owner;
}
