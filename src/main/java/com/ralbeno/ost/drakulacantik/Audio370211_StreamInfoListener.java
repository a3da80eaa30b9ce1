/*
 * Listener given to TrackInfoTask that ties one AudioItem to a lookup: a loaded result is passed
 * on with that item to the outer object, and a status report may store its HTML on the outer
 * object.
 */
package com.ralbeno.ost.drakulacantik;

final class Audio370211_StreamInfoListener implements TrackInfoTask.OnTrackInfoLoadedListener
{
	final Audio370211 outer;
	final AudioItem item;


	Audio370211_StreamInfoListener(Audio370211 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
			
	
	@Override
	public final void onTrackInfoLoaded(String html, FetchResult rt)
	{
		// Reports the resolved track together with the item captured when this listener was
		// created.
		this.outer.onTrackInfoLoaded(this.item, rt);
	}
	
	
	@Override
	public final void onStatus(String html, int error)
	{
		// Keep the output for error codes -3 and -1
		if( error == -3 || error == -1 )
		{
			// Other error codes leave the previously kept output unchanged.
			this.outer.lastBadHtml = html;
		}
	}
}
