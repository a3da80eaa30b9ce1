/*
 * InfoCallback bound to one AudioItem that turns a tag lookup result into the activity's
 * track-info fields and opens the info dialog. Title and description always come from the item,
 * and artist, album and year come from info when it is present.
 */
package com.ralbeno.ost.drakulacantik;

final class Audio370201_TagInfoCallback
	implements InfoCallback
{
	final Audio370201 audio;
	final AudioItem item;

	Audio370201_TagInfoCallback(Audio370201 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		audio.removeDialog(Audio370201.DIALOG_GETTING_TRACK_INFO);
		audio.clearPendingTrackInfo();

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
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		// The progress dialog is removed a second time here, after all fields are set and just
		// before the info dialog opens.
		audio.removeGettingTrackInfoDialog();
		audio.showDialog(Audio370201.DIALOG_TRACK_INFO);
	}
}
