/*
 * Runnable that fills the outer object's track-info fields from an AudioItem alone and opens the
 * track-info dialog, closing the getting-info dialog first.
 */
package com.ralbeno.ost.drakulacantik;

final class Audio370211_ItemInfoTask implements Runnable
{
	final Audio370211 outer;
	final AudioItem item;


	Audio370211_ItemInfoTask(Audio370211 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// Same display as a successful info result, but only the title and description are known.
		this.outer.removeDialog(Audio370211.DIALOG_GETTING_TRACK_INFO);
		this.outer.clearPendingTrackInfo();
		this.outer.removeGettingTrackInfoDialog();
		this.outer.trackInfoTitle = this.item.title;
		// Artist, album, year and shoutcast are set to empty strings, so values from an earlier
		// lookup never show beside this item.
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		// The info text starts scrolled to the top.
		this.outer.resetTrackInfoScroll();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(Audio370211.DIALOG_TRACK_INFO);
	}
}
