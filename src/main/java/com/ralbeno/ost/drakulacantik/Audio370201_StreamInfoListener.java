/*
 * Lookup listener bound to one AudioItem. A loaded result is handed with that item to the
 * activity's onTrackInfoLoaded and the html argument is dropped, while onStatus only records
 * certain failing urls in lastBadHtml.
 */
package com.ralbeno.ost.drakulacantik;

final class Audio370201_StreamInfoListener
	implements TrackInfoTask.OnTrackInfoLoadedListener
{
	final Audio370201 audio;
	final AudioItem item;

	Audio370201_StreamInfoListener(Audio370201 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(String html, FetchResult result)
	{
		audio.onTrackInfoLoaded(item, result);
	}

	@Override
	public final void onStatus(String url, int status)
	{
		// Remember the string for the statuses -3 and -1.
		if (status == -3 || status == -1)
		{
			// Overwrites any earlier value, so only the latest such url is kept.
			audio.lastBadHtml = url;
		}
	}
}
