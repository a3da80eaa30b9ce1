package com.ralbeno.ost.drakulacantik;

final class AudioItemExpansionCallback implements TrackInfoCallback
{
	AudioItemExpansionCallback(Audio370208 audio, AudioItem item)
	{
		owner = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.clearTrackInfoRequest();
		
		owner.trackTitle = item.title;
		
		// Missing track info is not an error: playback still starts, with heading, subheading and
		// details left empty.
		if (trackInfo != null)
		{
			owner.trackHeading = trackInfo.heading;
			owner.trackSubheading = trackInfo.subheading;
			owner.trackDetails = trackInfo.details;
		}
		else
		{
			owner.trackHeading = "";
			owner.trackSubheading = "";
			owner.trackDetails = "";
		}
		
		// The note is always cleared, whatever the track info holds.
		owner.trackNote = "";
		owner.trackLocation = item.location;
		
		owner.startPlayingService();
		owner.trackInfoLoaded = true;
		owner.updateControls();
		
		owner.showDialog(2);
	}
	
	final Audio370208 owner;
	final AudioItem item;
}
