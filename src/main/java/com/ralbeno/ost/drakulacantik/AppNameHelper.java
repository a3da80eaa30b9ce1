package com.ralbeno.ost.drakulacantik;

import android.content.Context;

/**
 * The app's name, used in the share text when no track describes what is playing.
 */
public final class AppNameHelper {
	private AppNameHelper() {
	}

	/**
	 * The string resource id of the application label in the manifest, 0 when the label is
	 * written out in the manifest.
	 */
	public static int getDefaultNameId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/**
	 * The name that nameId (from getDefaultNameId) stands for; for 0, the manifest's label.
	 */
	public static String getName(Context context, int nameId) {
		if (nameId == 0) {
			return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		}
		return context.getString(nameId);
	}
}
