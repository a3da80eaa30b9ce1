/*
 * Receives a url together with its new CacheItem.CacheStatus.
 */
package com.ralbeno.ost.drakulacantik;

public interface StatusListener {
	void onStatusChanged(String url, CacheItem.CacheStatus status);
}
