package com.ralbeno.ost.drakulacantik;

final class Audio370201$17
	implements InfoCallback
{
	final Audio370201 audio;
	final AudioItem item;

	Audio370201$17(Audio370201 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		audio.removeDialog(3);
		audio.resetTrackInfoDialog();

		// Obtain artist and album name.
		audio.trackInfoTitle = item.title;
		// A null info blanks artist, album and year so that values from an earlier track are not
		// shown.
		if (info != null)
		{
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The shoutcast field is always cleared, even when info is present.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showTrackInfoDialog();
		audio.showDialog(2);
	}
}
