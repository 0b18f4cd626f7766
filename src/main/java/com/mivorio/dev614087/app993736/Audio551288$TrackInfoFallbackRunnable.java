/*
 * Runnable that fills the owner's track info fields from the item alone and opens D_TRACK_INFO, so
 * the dialog still appears when no tags arrive.
 */
package com.mivorio.dev614087.app993736;

/**
 * Shows the track info dialog with only title and description filled in; the other track info fields are blank.
 */
final class Audio551288$TrackInfoFallbackRunnable
  implements Runnable
{

  Audio551288$TrackInfoFallbackRunnable(Audio551288 owner, AudioItem item)
  {
	  this.owner = owner;
	  this.item = item;
  }


  @Override
  public final void run()
  {
		// Here the item is dropped before the fields are assigned.
		owner.removeDialog(Audio551288.D_PROGRESS);
		// Clearing trackInfoTask marks the fetch as over.
		owner.trackInfoTask = null;
		owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		// Empty strings overwrite tag values left over from an earlier track.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The scroll position resets to 0, so the new info starts at the top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;		
		owner.showDialog(Audio551288.D_TRACK_INFO);							  	
  }

  private final Audio551288 owner;
  private final AudioItem item;
}
