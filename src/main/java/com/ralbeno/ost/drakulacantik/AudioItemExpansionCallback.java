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
		owner.removeDialog(Audio370208.DIALOG_GETTING_TRACK_INFO);
		owner.clearPendingTrackInfo();
		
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
		
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.removeGettingTrackInfoDialog();
		
		owner.showDialog(Audio370208.DIALOG_TRACK_INFO);
	}
	
	final Audio370208 owner;
	final AudioItem item;
}
