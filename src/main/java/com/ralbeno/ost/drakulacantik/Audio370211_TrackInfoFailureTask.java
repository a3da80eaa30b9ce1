/*
 * Handles a failed track info lookup on the Audio370211 screen: it removes the getting-track-info
 * dialog, then shows a long toast with the failure message.
 */
package com.ralbeno.ost.drakulacantik;

import android.widget.Toast;

final class Audio370211_TrackInfoFailureTask implements Runnable
{
	final Audio370211 outer;
	

	Audio370211_TrackInfoFailureTask(Audio370211 outer)
	{
		this.outer = outer;
	}
	
	@Override
	public final void run()
	{
		// The dialog is removed even on failure, before the message is shown.
		this.outer.removeDialog(Audio370211.DIALOG_GETTING_TRACK_INFO);
		
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
