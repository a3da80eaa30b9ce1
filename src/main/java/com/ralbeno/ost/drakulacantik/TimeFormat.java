/*
 * Turns a millisecond position into a minutes:seconds label.
 */
package com.ralbeno.ost.drakulacantik;

import java.util.Locale;

/**
 * Formats a playback time for the time views.
 */
public final class TimeFormat {
	private TimeFormat() {
	}

	/**
	 * Returns ms as "m:ss"; minutes are not wrapped into hours, so 75 minutes read "75:00".
	 */
	public static String format(int ms) {
		// Integer division drops the part below a second, e.g. 61999 ms shows "1:01".
		int seconds = ms / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
