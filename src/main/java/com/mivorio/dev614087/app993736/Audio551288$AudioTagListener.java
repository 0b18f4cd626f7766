/*
 * Relays a live stream's status lookup for one item back to its Audio551288 owner. A result goes
 * to showTrackInfo together with the item that started the lookup, and certain failures record the
 * failing URL in the owner's lastBadUrl.
 */
package com.mivorio.dev614087.app993736;

/**
 * Tag lookup listener for one item; results go to the owner's track info display.
 */
final class Audio551288$AudioTagListener
	implements AudioTagTask.Listener
{
	Audio551288$AudioTagListener(Audio551288 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(ItemResult itemResult)
	{
		this.owner.showTrackInfo(this.item, itemResult);
	}
 
	@Override
	public final void onError(String url, int code)
	{
		// Only a status page that was not read or not fetched stores the URL in lastBadUrl; other codes
		// are ignored.
		switch (code)	{
		case AudioTagTask.ERROR_MALFORMED:
		case AudioTagTask.ERROR_NO_RESPONSE:
			this.owner.lastBadUrl = url;
			break;
		}			
	}
  
	private final Audio551288 owner;
	private final AudioItem item;
}
