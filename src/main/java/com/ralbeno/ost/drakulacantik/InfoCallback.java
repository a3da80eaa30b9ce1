/*
 * A single-method callback through which the tag readers report their result.
 */
package com.ralbeno.ost.drakulacantik;

/** Receives the tags read by AudioInfoTask or AssetInfoTask; info is null when they could not be read. */
public interface InfoCallback {
	void onTrackInfo(TrackInfo info);
}
