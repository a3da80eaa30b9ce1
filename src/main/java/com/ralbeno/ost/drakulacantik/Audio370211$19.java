package com.ralbeno.ost.drakulacantik;

import android.widget.Toast;

final class Audio370211$19 implements Runnable
{
	final Audio370211 outer;
	

	Audio370211$19(Audio370211 outer)
	{
		this.outer = outer;
	}
	
	@Override
	public final void run()
	{
		// The dialog is removed even on failure, before the message is shown.
		this.outer.removeDialog(3);
		
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
