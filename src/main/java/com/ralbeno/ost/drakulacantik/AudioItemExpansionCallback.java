package com.ralbeno.ost.drakulacantik;

final class AudioItemExpansionCallback implements InfoCallback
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
		owner.resetTrackInfoDialog();
		
		owner.trackInfoTitle = item.title;
		
		// Missing track info is not an error: the info dialog still opens, with artist, album and
		// year left empty.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		// The shoutcast status is always cleared, whatever the track info holds.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showTrackInfoDialog();
		
		owner.showDialog(2);
	}
	
	final Audio370208 owner;
	final AudioItem item;
}
