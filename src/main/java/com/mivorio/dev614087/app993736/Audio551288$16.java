package com.mivorio.dev614087.app993736;

/**
 * Tag lookup listener for one item; results go to the owner's track info display.
 */
final class Audio551288$16
	implements AudioTagTask.Listener
{
	Audio551288$16(Audio551288 audio551288, AudioItem audioItem)
	{
		this.owner = audio551288;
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
		// Only codes -3 and -1 store the string in lastBadHtml; other codes are ignored.
		switch (code)	{
		case -3:
		case -1:
			this.owner.lastBadHtml = str;
			break;
		}			
	}
  
	private final Audio551288 owner;
	private final AudioItem item;
}
