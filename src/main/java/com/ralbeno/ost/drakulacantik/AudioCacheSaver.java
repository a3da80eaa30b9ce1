/*
 * Writes a registered AudioCacheMap to private app storage as a foreground IntentService. Its
 * static write, notification and reply helpers are reused by AudioCacheLoader and
 * AudioCacheUpdater. Each request is answered with one local broadcast whose action ends in the
 * outcome.
 */
package com.ralbeno.ost.drakulacantik;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Saves the map registered under extra FILENAME (AudioCacheService.getMap) into that file in the
 * app's files directory. Answers AudioCacheSaver.broadcast.SAVED, CANCELLED (no map registered)
 * or ERROR, with the request's extras. Started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {
	static final String EXTRA_FILENAME = "com.ralbeno.ost.drakulacantik.extra.FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Going foreground on every start command satisfies a startForegroundService launch.
		// AudioCacheUpdater uses the same notification id, so the two share one notification.
		startForeground(R.id.audio_cache_file_notification, notification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getMap(filename);
		String result = "SAVED";
		// No map is registered under that name, so nothing is written and any existing file is
		// left as it was.
		if (map == null) {
			result = "CANCELLED";
		} else {
			try {
				write(this, filename, map);
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		reply(this, "com.ralbeno.ost.drakulacantik.AudioCacheSaver.broadcast." + result, intent);
	}

	static void write(Context context, String filename, AudioCacheMap map) throws IOException {
		// MODE_PRIVATE replaces the earlier content of the file rather than appending to it.
		ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
		try {
			out.writeObject(map);
		} finally {
			out.close();
		}
	}

	// the foreground notification of the cache file services, on AudioCacheService's channel
	static Notification notification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setOngoing(true)
				.build();
	}

	// local broadcast of action carrying the request's extras
	static void reply(Context context, String action, Intent request) {
		// Copying all of the request's extras lets a receiver tell which file or which download
		// the answer belongs to.
		Intent intent = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
