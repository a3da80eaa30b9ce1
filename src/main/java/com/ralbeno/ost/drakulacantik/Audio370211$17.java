package com.ralbeno.ost.drakulacantik;

final class Audio370211$17 implements InfoCallback
{
	final Audio370211 outer;
	final AudioItem item;


	Audio370211$17(Audio370211 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// The old dialog and info fields are cleared before the new values are filled in.
		this.outer.removeDialog(3);
		this.outer.resetTrackInfoDialog();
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
		
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		
		// Runs after all fields are assigned, so the views show this item's values.
		this.outer.updateTrackInfoViews();
		this.outer.showingTrackInfo = true;
		this.outer.showTrackInfoDialog();
		
		this.outer.showDialog(2);
	}
}
