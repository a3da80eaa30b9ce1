package com.ralbeno.ost.drakulacantik;

final class Audio370211$18 implements Runnable
{
	final Audio370211 outer;
	final AudioItem item;


	Audio370211$18(Audio370211 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// Same display as a successful info result, but only the title and description are known.
		this.outer.removeDialog(3);
		this.outer.resetTrackInfoDialog();
		this.outer.showTrackInfoDialog();
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		// Runs after the fields are set, so the views show this item rather than stale values.
		this.outer.updateTrackInfoViews();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
