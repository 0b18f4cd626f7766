/*
 * Takes a track-info result for one item and fills the owner's fields from it, with title and
 * description always coming from the item, then shows dialog 2.
 */
package com.mivorio.dev614087.app993736;

final class TrackInfoLoadedCallback implements TrackInfoCallback{
	Audio551292 owner;
	AudioItem item = null;

	TrackInfoLoadedCallback(Audio551292 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	 /**
	  * A null info leaves artist, album and year empty rather than null, and the shoutcast field
	  * is cleared in both cases.
	  */
	 public final void onTrackInfo(TrackInfo info) {
         owner.removeDialog(3);
         owner.removeTrackInfoFallbackCallback();
         owner.trackInfoTitle = item.title;

          if (info != null) {
             owner.trackInfoArtist = info.artist;
             owner.trackInfoAlbum = info.album;
             owner.trackInfoYear = info.year;
         }
         else {
             owner.trackInfoArtist = "";
             owner.trackInfoAlbum = "";
             owner.trackInfoYear = "";                 
         }
         owner.trackInfoShoutcast = "";
         owner.trackInfoDescription = item.description;
         owner.scrollTrackInfoToTop();
         owner.showingTrackInfo = true;
         owner.clearGettingTrackInfo();
         owner.showDialog(2);
     }
}
