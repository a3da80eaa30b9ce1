/*
 * Looks up which PlayerType the user chose, reading the preference afresh on every call.
 */
package com.ralbeno.ost.drakulacantik;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the audio settings kept in the app's default shared preferences.
 */
public final class PodcastPreferences {
	private static final String KEY_PLAYER_TYPE = "playerType";

	private PodcastPreferences() {
	}

	/**
	 * The PlayerType name stored under "playerType", STREAM when none is stored.
	 */
	public static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
		// A stored name that matches no constant makes valueOf throw IllegalArgumentException, and
		// the match is case-sensitive.
		return PlayerType.valueOf(name);
	}
}
