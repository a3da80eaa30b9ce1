package com.ralbeno.ost.drakulacantik;

/**
 * Same field updates as Audio370201$17 with null info, but access$4700 runs before the fields are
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
		Audio370201.access$4500(audio);
		Audio370201.access$4700(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio370201.access$4300(audio);
		audio.showRefreshing = true;
		audio.showDialog(2);
	}
}
