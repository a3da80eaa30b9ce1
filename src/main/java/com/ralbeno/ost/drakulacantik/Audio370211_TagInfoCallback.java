/*
 * Callback that closes the getting-info dialog, fills the outer object's track-info fields and
 * opens the track-info dialog. Title and description always come from the item; artist, album and
 * year come from info when it is present.
 */
package com.ralbeno.ost.drakulacantik;

final class Audio370211_TagInfoCallback implements InfoCallback
{
	final Audio370211 outer;
	final AudioItem item;


	Audio370211_TagInfoCallback(Audio370211 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// The old dialog and info fields are cleared before the new values are filled in.
		this.outer.removeDialog(Audio370211.DIALOG_GETTING_TRACK_INFO);
		this.outer.clearPendingTrackInfo();
		this.outer.trackInfoTitle = this.item.title;
		
		if( info != null )
		{
			this.outer.trackInfoArtist = info.artist;
			this.outer.trackInfoAlbum = info.album;
			this.outer.trackInfoYear = info.year;
		}
		else
		{
			// Without info, artist, album and year become empty strings rather than null.
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		
		// This is cleared whatever info holds, so a shoutcast value from an earlier lookup never
		// shows beside tag info.
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		
		// The info text starts scrolled to the top.
		this.outer.resetTrackInfoScroll();
		this.outer.showingTrackInfo = true;
		this.outer.removeGettingTrackInfoDialog();
		
		this.outer.showDialog(Audio370211.DIALOG_TRACK_INFO);
	}
}
