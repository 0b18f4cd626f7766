package com.mivorio.dev614087.app993736;

/**
 * Fills the owner's track info fields for one item, then shows dialog 2.
 */
final class Audio551289$17
  implements TrackInfoCallback
{

	Audio551289$17(Audio551289 audio551289, AudioItem audioItem)
	{
		this.owner = audio551289;
		this.item = audioItem;
	}


	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed first. A null trackinfo leaves artist, album and year as empty
		// strings.
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.trackInfoTitle = item.title;
		
		if (trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;			
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;		
		// The item is dropped after the fields are set and before showDialog(2).
		owner.pendingItem = null;		
		owner.showDialog(2);							
	}

	private final Audio551289 owner;
	private final AudioItem item;

}
