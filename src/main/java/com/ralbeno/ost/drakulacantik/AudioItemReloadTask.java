package com.ralbeno.ost.drakulacantik;

final class AudioItemReloadTask implements Runnable
{
	AudioItemReloadTask(Audio370208 audio, AudioItem item)
	{
		owner = audio;
		this.item = item;
	}
	
	/**
	 * Same steps as the expansion callback with no track info, except that removeGettingTrackInfoDialog runs
	 * before the fields are set.
	 */
	@Override
	public final void run()
	{
		owner.removeDialog(Audio370208.DIALOG_GETTING_TRACK_INFO);
		owner.clearPendingTrackInfo();
		owner.removeGettingTrackInfoDialog();
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio370208.DIALOG_TRACK_INFO);
	}
	
	final Audio370208 owner;
	final AudioItem item;
}
