package com.ralbeno.ost.drakulacantik;

final class AudioItemFileListener implements TrackInfoTask.OnTrackInfoLoadedListener
{
	AudioItemFileListener(Audio370208 audio, AudioItem item)
	{
		owner = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(String html, FetchResult fetchResult)
	{
		owner.onTrackInfoLoaded(item, fetchResult);
	}
	
	@Override
	public final void onStatus(String url, int status)
	{
		// Only codes -3 and -1 record the url as failed. Other codes are ignored.
		switch (status)
		{
		case -3:
		case -1:
			owner.lastBadHtml = url;
		}
	}
	
	final Audio370208 owner;
	final AudioItem item;
}
