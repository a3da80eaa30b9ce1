/*
 * Reads the tags with a MediaMetadataRetriever in doInBackground and hands the resulting
 * TrackInfo, or null, to the InfoCallback in onPostExecute.
 */
package com.ralbeno.ost.drakulacantik;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the artist, album and year tags of a local file or an http(s) url. */
public class AudioInfoTask extends ProcessTask<String> {
	private final InfoCallback callback;

	public AudioInfoTask(InfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Remote addresses use the overload that takes a header map; the empty map adds no
			// headers.
			if (uris[0].startsWith("http://") || uris[0].startsWith("https://")) {
				retriever.setDataSource(uris[0], new HashMap<String, String>());
			} else {
				retriever.setDataSource(uris[0]);
			}
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		callback.onTrackInfo((TrackInfo) result);
	}

	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return info;
	}

	/**
	 * Errors from release are swallowed so they never replace the result already returned from the
	 * try block.
	 */
	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (Exception e) {
			// nothing left to free
		}
	}
}
