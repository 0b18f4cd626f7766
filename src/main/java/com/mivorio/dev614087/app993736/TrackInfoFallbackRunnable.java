/*
 * Shows track info built only from the item's title and description in dialog 2, with artist,
 * album, year and shoutcast fields left blank; first it removes dialog 3, the pending fallback
 * callback and the getting-track-info state.
 */
package com.mivorio.dev614087.app993736;

final class TrackInfoFallbackRunnable implements Runnable {
	
	Audio551292 owner;
	AudioItem item = null;
	 TrackInfoFallbackRunnable (Audio551292 owner, AudioItem item) {
		 this.owner = owner;
		 this.item = item;
	 }
	
	
     public final void run() {
         owner.removeDialog(3);
         owner.removeTrackInfoFallbackCallback();
         owner.clearGettingTrackInfo();
         owner.trackInfoTitle = item.title;
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
         owner.trackInfoShoutcast = "";
         owner.trackInfoDescription = item.description;
         owner.scrollTrackInfoToTop();                
         owner.showingTrackInfo = true;
         owner.showDialog(2);
     }
 };
