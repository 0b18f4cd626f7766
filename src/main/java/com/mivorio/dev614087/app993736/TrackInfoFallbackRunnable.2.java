package com.mivorio.dev614087.app993736;

final class TrackInfoFallbackRunnable implements Runnable {
	
	private final Audio551295 activity;
	private final AudioItem item;
	
	TrackInfoFallbackRunnable(Audio551295 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Fallback to default track info dialog
		activity.removeDialog(3);
		activity.clearLoadingState();
		activity.clearTrackInfoState();

		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;

		activity.refreshTrackInfoFields();

		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
	
}
