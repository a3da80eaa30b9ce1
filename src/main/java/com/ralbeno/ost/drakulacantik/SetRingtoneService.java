/*
 * Handles each request on the IntentService worker thread, one intent at a time. It picks the
 * public folder from the type, drops any earlier MediaStore row for the target path, copies the
 * bytes, inserts a row flagged for the type and points the system default at that row's content
 * Uri. Any IOException or RuntimeException along the way ends the request with the ERROR broadcast
 * instead of failing the service.
 */
package com.ralbeno.ost.drakulacantik;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track (an asset under AUDIO_FOLDER, or a local file) into the shared Ringtones,
 * Notifications or Alarms folder, registers it in MediaStore as that kind of sound and makes it
 * the default for RINGTONE_TYPE (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM).
 * Replies with a local RINGTONE_SET broadcast, or ERROR with the reason in EXTRA_ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * EXTRA_ERROR_MESSAGE does not use this prefix, so receivers should read it through the
	 * constant rather than build the name.
	 */
	private static final String PREFIX = "com.ralbeno.ost.drakulacantik.SetRingtoneService.";
	public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String ACTION_ERROR = PREFIX + "ERROR";
	public static final String EXTRA_ERROR_MESSAGE = "com.ralbeno.ost.drakulacantik.extra.ERROR_MESSAGE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Intent reply;
		try {
			// TYPE_ALARM goes to Alarms and TYPE_NOTIFICATION to Notifications; every other value,
			// unknown ones included, goes to Ringtones.
			String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			// The result is ignored: a folder that cannot be made shows up as an IOException when
			// copy opens the target file.
			dir.mkdirs();
			// Only the last segment of item.uri names the copy, e.g. "sounds/bell.mp3" becomes
			// bell.mp3, so two items with the same file name land on the same path.
			File file = new File(dir, new File(item.uri).getName());
			String path = file.getAbsolutePath();

			// An entry set earlier under the same path goes first: removing a MediaStore entry removes its file.
			Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
			getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });

			InputStream in;
			// Assets are opened relative to the folder when one is given, e.g. folder "audio" and
			// uri "bell.mp3" open "audio/bell.mp3"; a null or empty folder opens uri as it is.
			// Non-asset items treat uri as a file path.
			if (item.isAsset()) {
				in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
			} else {
				in = new FileInputStream(item.uri);
			}
			copy(in, file);

			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, path);
			values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : file.getName());
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
			// For the three known types exactly one flag is true; an unknown type sets none of
			// them while its file still goes to Ringtones.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

			Uri uri = getContentResolver().insert(table, values);
			if (uri == null) {
				throw new IOException("MediaStore did not register " + path);
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			reply = new Intent(ACTION_RINGTONE_SET);
		} catch (IOException | RuntimeException e) {
			reply = new Intent(ACTION_ERROR);
			reply.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
		}
		// A local broadcast reaches only receivers registered in this process.
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	/**
	 * Streams in 8 KB pieces and closes the output before the input; a copy that fails midway
	 * leaves the partial file on disk.
	 */
	private static void copy(InputStream in, File to) throws IOException {
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
