/*
 * Handles a track metadata lookup result: it closes dialog 3, clears the pending task and item,
 * copies the title and description from the item and the artist, album and year from the result
 * (empty strings when null), then opens dialog 2 scrolled to the top.
 */
package com.mivorio.dev614087.app993736;

final class TrackInfoResultCallback implements TrackInfoCallback {

	private final Audio551295 activity;
	private final AudioItem item;
	
	TrackInfoResultCallback(Audio551295 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.metadataTask = null;

		activity.trackTitle = item.title;
		if (trackInfo != null) {
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackYear = trackInfo.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;

		// The dialog opens scrolled to the top.
		activity.trackInfoScrollY = 0;

		activity.showingTrackInfo = true;
		activity.pendingItem = null;
		activity.showDialog(2);
	}
	
}
