package com.mivorio.dev614087.app993736;

/**
 * Passes item resolver results on to the owner for the item it was created with.
 */
final class AudioTagListener implements AudioTagTask.Listener {
	Audio551292 owner;
	AudioItem item;

	AudioTagListener(Audio551292 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	public final void onResult(ItemResult ir) {
		owner.updateItemAndUiWithResult(item,
				ir);
	}	
	
public final void onError(String html, int playerError) {
    // Only these two error codes store the html on the owner; other failures are ignored.
    if (playerError == -3 || playerError == -1) {
        owner.lastBadHtml = html;
    }
}
}
