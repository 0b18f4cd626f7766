package com.mivorio.dev614087.app993736;

final class AudioTagListener implements AudioTagTask.Listener {
	
	private final Audio551295 activity;
	private final AudioItem item;
	
	AudioTagListener(Audio551295 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void processAudioTag(ItemResult result) {
		activity.showTrackInfo(item, result);
	}
	
	@Override
	public final void audioTagGetError(String response, int errorCode) {
		// Only error codes -3 and -1 keep the response in lastBadHtml; every other error is
		// ignored here.
		if (errorCode == -3 || errorCode == -1) {
			activity.lastBadHtml = response;
		}		
	}
	
}
