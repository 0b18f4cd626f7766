package com.mivorio.dev614087.app993736;

/**
 * Tag lookup listener for one item; results go to the owner's track info display.
 */
final class Audio551289$16
	implements AudioTagTask.Listener
{
	Audio551289$16(Audio551289 audio551289, AudioItem audioItem)
	{
		this.owner = audio551289;
		this.item = audioItem;
	}
	
	@Override
	public final void onResult(ItemResult itemResult)
	{
		this.owner.showTrackInfo(this.item, itemResult);
	}
 
	@Override
	public final void onError(String str, int code)
	{
		// Only codes -3 and -1 store the string in lastBadUrl; other codes are ignored.
		switch (code)	{
		case -3:
		case -1:
			this.owner.lastBadUrl = str;
			break;
		}			
	}
  
	private final Audio551289 owner;
	private final AudioItem item;
}
