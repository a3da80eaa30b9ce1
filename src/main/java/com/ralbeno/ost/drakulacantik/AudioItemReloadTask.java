package com.ralbeno.ost.drakulacantik;

final class AudioItemReloadTask implements Runnable
{
	AudioItemReloadTask(Audio370208 audio, AudioItem item)
	{
		owner = audio;
		this.item = item;
	}
	
	/**
	 * Same steps as the expansion callback with no track info, except that updateControls runs
	 * before trackInfoLoaded is set.
	 */
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.clearTrackInfoRequest();
		owner.updateControls();
		
		owner.trackTitle = item.title;
		owner.trackHeading = "";
		owner.trackSubheading = "";
		owner.trackDetails = "";
		owner.trackNote = "";
		owner.trackLocation = item.location;
		
		owner.startPlayingService();
		owner.trackInfoLoaded = true;
		owner.showDialog(2);
	}
	
	final Audio370208 owner;
	final AudioItem item;
}
