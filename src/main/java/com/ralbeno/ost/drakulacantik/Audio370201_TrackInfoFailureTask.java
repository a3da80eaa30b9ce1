/*
 * Runnable for a failed track-info lookup. Because it works with a dialog and a Toast, it has to
 * run on a thread with a Looper, such as the main thread.
 */
package com.ralbeno.ost.drakulacantik;

import android.widget.Toast;

final class Audio370201_TrackInfoFailureTask implements Runnable
{
	final Audio370201 audio;

	Audio370201_TrackInfoFailureTask(Audio370201 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		// Removes dialog 3 and shows a toast, leaving every track-info field unchanged.
		audio.removeDialog(Audio370201.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
