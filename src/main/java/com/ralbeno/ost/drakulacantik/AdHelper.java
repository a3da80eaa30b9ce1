package com.ralbeno.ost.drakulacantik;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this code: it loads no ad and leaves the ad
 * layout empty. The screens call it where the banner would be loaded and refreshed.
 */
public final class AdHelper {
	private AdHelper() {
	}

	/**
	 * Would load a banner into adLayout; loads nothing.
	 */
	public static void loadAds(Activity activity, LinearLayout adLayout) {
	}

	/**
	 * Would reload the current banner; does nothing.
	 */
	public static void refresh() {
	}
}
