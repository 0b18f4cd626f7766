/*
 * Takes the tags read for one item and copies them, with the item's title and description, into
 * Audio551288's track info fields. It then opens D_TRACK_INFO. Clearing trackInfoTask marks the
 * fetch as finished.
 */
package com.mivorio.dev614087.app993736;

/**
 * Fills the owner's track info fields for one item, then shows the track info dialog.
 */
final class Audio551288$TrackInfoLoadedCallback
  implements TrackInfoCallback
{

	Audio551288$TrackInfoLoadedCallback(Audio551288 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}


	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// The progress dialog is removed first. A null trackInfo leaves artist, album and year as empty
		// strings.
		owner.removeDialog(Audio551288.D_PROGRESS);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		
		if (trackInfo != null) {
			// Tag values are copied as given, so a null field in the TrackInfo stays null here.
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;			
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		// A file track has no stream status, so the shoutcast field is always blank on this path.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The scroll position resets so the new track's info opens at the top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;		
		// The item is dropped after the fields are set and before the dialog is shown.
		owner.trackInfoItem = null;		
		owner.showDialog(Audio551288.D_TRACK_INFO);							
	}

	private final Audio551288 owner;
	private final AudioItem item;

}
