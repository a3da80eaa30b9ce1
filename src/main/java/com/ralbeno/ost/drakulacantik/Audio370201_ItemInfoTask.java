/*
 * Runnable that fills the audio screen's track-info fields from the item alone, blanking artist,
 * album, year and the shoutcast text. It then marks the info as showing and opens the track-info
 * dialog.
 */
package com.ralbeno.ost.drakulacantik;

/**
 * Same field updates as Audio370201_TagInfoCallback with null info, but the progress dialog
 * is closed before the fields are set rather than after.
 */
final class Audio370201_ItemInfoTask implements Runnable
{
	final Audio370201 audio;
	final AudioItem item;

	Audio370201_ItemInfoTask(Audio370201 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(Audio370201.DIALOG_GETTING_TRACK_INFO);
		audio.clearPendingTrackInfo();
		audio.removeGettingTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The scroll reset follows the field writes, and showDialog comes last.
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.showDialog(Audio370201.DIALOG_TRACK_INFO);
	}
}
