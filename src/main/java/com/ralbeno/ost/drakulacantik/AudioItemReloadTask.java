package com.ralbeno.ost.drakulacantik;

final class AudioItemReloadTask implements Runnable
{
	AudioItemReloadTask(Audio370208 audio, AudioItem item)
	{
		owner = audio;
		this.item = item;
	}
	
	/**
	 * Same steps as the expansion callback with no track info, except that showTrackInfoDialog runs
	 * before the fields are set.
	 */
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.resetTrackInfoDialog();
		owner.showTrackInfoDialog();
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
	final Audio370208 owner;
	final AudioItem item;
}
