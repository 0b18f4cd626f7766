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
	
public final void onError(String url, int errorCode) {
    // Only these two error codes store the URL on the owner; other failures are ignored.
    if (errorCode == AudioTagTask.ERROR_MALFORMED || errorCode == AudioTagTask.ERROR_NO_RESPONSE) {
        owner.lastBadUrl = url;
    }
}
}
