package com.mivorio.dev614087.app993736;

/**
 * Shows dialog 2 with only title and description filled in; the other track info fields are blank.
 */
final class Audio551288$18
  implements Runnable
{

  Audio551288$18(Audio551288 activity, AudioItem item)
  {
	  this.owner = activity;
	  this.item = item;
  }


  @Override
  public final void run()
  {
		// Here the item is dropped before the fields are assigned.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;		
		owner.showDialog(2);							  	
  }

  private final Audio551288 owner;
  private final AudioItem item;
}
