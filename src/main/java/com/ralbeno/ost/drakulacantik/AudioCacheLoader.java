/*
 * Background worker that turns a saved cache file back into an AudioCacheMap, registers it, and
 * then tells local listeners how the load went. The outcome is sent as a broadcast whose action
 * ends in a suffix built from that outcome.
 */
package com.ralbeno.ost.drakulacantik;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the cache file named by extra FILENAME from the app's files directory and registers the
 * map under that name (AudioCacheService.registerMap) before answering
 * AudioCacheLoader.broadcast.LOADED; otherwise FILE_NOT_FOUND or ERROR. The request's extras
 * (FILENAME, MERGE_AND_DELETE) come back with the answer.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
		// Stays LOADED only when both read and registerMap complete without throwing.
		String result = "LOADED";
		try {
			AudioCacheService.registerMap(filename, read(this, filename));
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			result = "ERROR";
		}
		AudioCacheSaver.reply(this, "com.ralbeno.ost.drakulacantik.AudioCacheLoader.broadcast." + result, intent);
	}

	static AudioCacheMap read(Context context, String filename) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename));
		try {
			return (AudioCacheMap) in.readObject();
		} finally {
			in.close();
		}
	}
}
