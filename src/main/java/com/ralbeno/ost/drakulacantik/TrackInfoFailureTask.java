package com.ralbeno.ost.drakulacantik;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable
{
	TrackInfoFailureTask(Audio370208 audio)
	{
		owner = audio;
	}
	
	/**
	 * Only dismisses dialog 3 and shows a toast. The info dialog is not opened.
	 */
	@Override
	public final void run()
	{
		owner.removeDialog(Audio370208.DIALOG_GETTING_TRACK_INFO);
		
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Audio370208 owner;
}
