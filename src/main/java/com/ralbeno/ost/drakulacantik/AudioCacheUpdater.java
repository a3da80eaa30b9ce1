/*
 * Records one finished download in a cache file that may not be loaded. It prefers the registered
 * in-memory map, so memory and file end up holding the same entries.
 */
package com.ralbeno.ost.drakulacantik;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Action SET_DOWNLOADED: marks the download of extra KEY (url) at extra PATH as downloaded in the
 * cache file extra AUDIO_CACHE_FILENAME, which is not AudioCacheService's current one. Uses the map
 * registered under that name, else the file's content (a new map when there is no file), and
 * saves it. Answers AudioCacheUpdater.broadcast.SAVED or ERROR with the request's extras (KEY,
 * PATH, AUTOPLAY, AUTOPLAY_INTENT...). Started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.notification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.ralbeno.ost.drakulacantik.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.ralbeno.ost.drakulacantik.extra.KEY");
		String path = intent.getStringExtra("com.ralbeno.ost.drakulacantik.extra.PATH");
		String result = "SAVED";
		try {
			AudioCacheMap map = AudioCacheService.getMap(filename);
			if (map == null) {
				try {
					map = AudioCacheLoader.read(this, filename);
				} catch (FileNotFoundException e) {
					// A missing file starts an empty map, so the first download into a new cache
					// file still gets saved.
					map = new AudioCacheMap(null);
				}
			}
			// Order matters. setPath clears downloaded when the path changes, so the flag is set
			// afterwards. setStatus notifies only if the map has a statusListener, and a map just
			// read from a file has none.
			map.setPath(key, path);
			map.setDownloaded(key, true);
			map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			AudioCacheSaver.write(this, filename, map);
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			result = "ERROR";
		}
		AudioCacheSaver.reply(this, "com.ralbeno.ost.drakulacantik.AudioCacheUpdater.broadcast." + result, intent);
	}
}
