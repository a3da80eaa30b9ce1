package com.ralbeno.ost.drakulacantik;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the artist, album and year tags of an asset, given its open descriptor (closed here). */
public class AssetInfoTask extends ProcessTask<AssetFileDescriptor> {
	private final InfoCallback callback;

	public AssetInfoTask(InfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(AssetFileDescriptor... fds) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(fds[0].getFileDescriptor(), fds[0].getStartOffset(), fds[0].getLength());
			return AudioInfoTask.readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			AudioInfoTask.release(retriever);
			try {
				fds[0].close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		callback.onTrackInfo((TrackInfo) result);
	}
}
