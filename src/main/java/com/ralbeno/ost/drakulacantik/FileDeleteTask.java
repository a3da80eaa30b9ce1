/*
 * Runs one File.delete on AsyncTask's background thread and hands the boolean result to the
 * callback on the main thread.
 */
package com.ralbeno.ost.drakulacantik;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports the result there.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface FileDeleteCallback {
		void onDeleted(boolean deleted);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used; the result is false when the file is missing or could not
		// be deleted.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onDeleted(deleted);
	}
}
