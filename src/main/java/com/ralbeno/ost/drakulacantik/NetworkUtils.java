/*
 * Static helpers that read the active network from ConnectivityManager through the stored context
 * and test whether it is connected, optionally of one type.
 */
package com.ralbeno.ost.drakulacantik;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * State of the active network. The callers have no Context at hand, so the application context
 * is kept here: AudioCacheService.onCreate sets it, and every caller runs in or after a bound or
 * started AudioCacheService (the screens only ask while audioCacheService is bound).
 */
public final class NetworkUtils {
	/**
	 * Must be set before any method runs; while it is null, activeNetwork throws
	 * NullPointerException.
	 */
	static Context context;

	private NetworkUtils() {
	}

	public static boolean isAvailable() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}

	public static boolean isOnWifi() {
		return isConnected(ConnectivityManager.TYPE_WIFI);
	}

	public static boolean isOnMobileData() {
		return isConnected(ConnectivityManager.TYPE_MOBILE);
	}

	private static boolean isConnected(int type) {
		NetworkInfo info = activeNetwork();
		// Only the active network is checked, so while Wi-Fi is active isOnMobileData is false
		// even if mobile data is also up.
		return info != null && info.isConnected() && info.getType() == type;
	}

	private static NetworkInfo activeNetwork() {
		return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}
}
