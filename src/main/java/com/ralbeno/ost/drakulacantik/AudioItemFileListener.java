package com.ralbeno.ost.drakulacantik;

final class AudioItemFileListener implements Fetcher.Listener
{
	AudioItemFileListener(Audio370208 audio, AudioItem item)
	{
		owner = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(FetchResult fetchResult)
	{
		owner.onItemFetched(item, fetchResult);
	}
	
	@Override
	public final void onStatus(String file, int statusCode)
	{
		// Only codes -3 and -1 record the file as failed. Other codes are ignored.
		switch (statusCode)
		{
		case -3:
		case -1:
			owner.failedFile = file;
		}
	}
	
	final Audio370208 owner;
	final AudioItem item;
}
