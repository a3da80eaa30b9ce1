package com.ralbeno.ost.drakulacantik;

/**
 * Same field updates as Audio370201$17 with null info, but showTrackInfoDialog runs before the fields are
 * set rather than after.
 */
final class Audio370201$18 implements Runnable
{
	final Audio370201 audio;
	final AudioItem item;

	Audio370201$18(Audio370201 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.resetTrackInfoDialog();
		audio.showTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
