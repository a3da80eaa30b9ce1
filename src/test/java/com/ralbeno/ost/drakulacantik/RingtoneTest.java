/*
 * Tests the context-menu entries that make a playlist track the default ringtone, notification or
 * alarm sound. Each test walks the whole sequence: long-press a row, pick the entry, answer the
 * write-settings dialog, come back from the settings screen, answer the storage permission, and
 * wait for SetRingtoneService's local broadcast. The four parallel arrays are indexed together, so
 * entry i lines up with its RingtoneManager type, MediaStore flag column and public directory.
 * Media records what the app inserts, and its row helper turns a default-sound URI back into those
 * values for checking. The private helpers play the system's side: the app-op switch, permission
 * answers and the settings screen's result.
 */
package com.ralbeno.ost.drakulacantik;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The context menu's ringtone, notification and alarm entries of Audio370200 and Audio370211.
 * Robolectric has no MediaStore (without a provider its resolver makes up insert URIs and keeps no rows),
 * so {@link Media} is registered for the "media" authority. RingtoneManager.setActualDefaultRingtoneUri is
 * Robolectric's shadow, which writes Settings.System; getActualDefaultRingtoneUri is the framework's own.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	/**
	 * ENTRIES, TYPES, COLUMNS and DIRS must stay in the same order, because index i in each always
	 * refers to the same kind of sound.
	 */
	private static final String[] ENTRIES = { "Set as ringtone", "Set as notification sound", "Set as alarm sound" };
	private static final int[] TYPES = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
	private static final String[] COLUMNS = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
			MediaStore.Audio.AudioColumns.IS_ALARM };
	private static final String[] DIRS = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };

	/**
	 * Rows are never removed from Media's list, only set to null, so row ids keep counting up
	 * across both screens within one test.
	 */
	private final Media media = new Media();
	/**
	 * Every broadcast the receiver gets is appended here. Tests clear the list before an action,
	 * then either wait for an entry or assert that it stays empty.
	 */
	private final List<Intent> replies = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			replies.add(intent);
		}
	};

	@Before
	public void setUp() {
		// Registering before each test sends the resolver's "media" calls to this test's Media.
		// Storage starts mounted, so only refusalsGiveTheirToast ever sees it removed.
		ShadowContentResolver.registerProviderInternal("media", media);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Each entry on an asset track: write-settings grant, storage permission, then that type's default is the
	 * copied track. Audio370211's tracks are copied to the same paths as Audio370200's, replacing their entries.
	 */
	@Test
	public void eachEntryMakesTheCopiedTrackThatTypesDefault() throws Exception {
		for (Class<? extends Activity> cls : screens()) {
			Activity activity = start(cls);
			// substring(5) drops the "Audio" prefix, so Audio370200 gives the asset folder
			// "Audio370200/playlist_837433_245788_370200".
			String folder = cls.getSimpleName() + "/playlist_837433_245788_" + cls.getSimpleName().substring(5);
			for (int i = 0; i < 3; i++) {
				// Each pass resets both the write-settings op and the storage permission to
				// denied, so every entry must go through both prompts rather than reuse the
				// previous pass's grants.
				allowWriteSettings(false);
				shadowOf(AppHost.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				replies.clear();
				// Row i is used with entry i, so each kind of sound gets a different track and the
				// byte comparison checks the right file.
				choose(activity, i, ENTRIES[i]);
				clickDialog(DialogInterface.BUTTON_POSITIVE);
				ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
				assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
				// The op is allowed before the settings result is delivered, as for a user who
				// switched it on; the screen then goes on to request WRITE_EXTERNAL_STORAGE.
				allowWriteSettings(true);
				shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
				assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						shadowOf(activity).getLastRequestedPermission().requestedPermissions);
				answerPermission(activity, PackageManager.PERMISSION_GRANTED);
				// The copy happens in the service, so the test pumps until a reply arrives. The
				// message includes the extras, so an ACTION_ERROR reply shows its details.
				AppHost.pumpUntil("the ringtone service's reply", () -> !replies.isEmpty());
				assertEquals(cls.getSimpleName() + " " + ENTRIES[i] + ": " + replies.get(0).getExtras(),
						SetRingtoneService.ACTION_RINGTONE_SET, replies.get(0).getAction());

				// The default URI is read back from Settings.System and resolved through Media's
				// rows to the path stored in DATA. The file must sit in the type's public
				// directory and match the asset byte for byte.
				Uri sound = RingtoneManager.getActualDefaultRingtoneUri(AppHost.app(), TYPES[i]);
				ContentValues row = media.row(sound);
				File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
				assertEquals(Environment.getExternalStoragePublicDirectory(DIRS[i]), copy.getParentFile());
				String track = ((PlaylistAdapter) rows(activity).getAdapter()).getItem(i).uri;
				assertArrayEquals(bytes(AppHost.app().getAssets().open(folder + "/" + track)), bytes(new FileInputStream(copy)));
				// Only the current type's column is true; for example, with i = 1 only
				// IS_NOTIFICATION holds, while IS_RINGTONE and IS_ALARM are false.
				for (int c = 0; c < 3; c++) {
					assertEquals(COLUMNS[c], c == i, row.getAsBoolean(COLUMNS[c]));
				}
			}
		}
	}

	/** A live stream, no external storage, and the ringtone without telephony each give their toast and start nothing. */
	@Test
	public void refusalsGiveTheirToast() throws Exception {
		allowWriteSettings(true);
		shadowOf(AppHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		for (Class<? extends Activity> cls : screens()) {
			Activity activity = start(cls);
			// Neither screen lists a live stream: the second row is made one.
			((PlaylistAdapter) rows(activity).getAdapter()).getItem(1).trackType = AudioItem.TrackType.STREAM;
			choose(activity, 1, ENTRIES[1]);
			assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());

			// Storage is removed for this one choice and mounted again straight after, so later
			// choose calls see it available.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
			choose(activity, 0, ENTRIES[2]);
			assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

			// The entry is offered only with telephony; a menu opened before the phone type reads NONE still has it.
			TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
			// Order matters here: the menu is captured first, the phone type changes next, and
			// only then is the item clicked. This exercises the check made when the entry is
			// picked, not just the absent entry.
			rows(activity).getChildAt(0).performLongClick();
			idle();
			AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
			shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
			shadowOf(menu).clickOnItem(indexOf(menu, ENTRIES[0]));
			idle();
			assertEquals("A ringtone cannot be set on a Wi-Fi only device", ShadowToast.getTextOfLatestToast());
			rows(activity).getChildAt(0).performLongClick();
			idle();
			assertEquals(-1, indexOf((AlertDialog) ShadowDialog.getLatestDialog(), ENTRIES[0]));
			// Restoring GSM keeps the ringtone entry offered for the next screen in the loop.
			shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);

			// After all the refusals, running any pending work must still leave replies empty,
			// showing that no refusal reached the service.
			AppHost.pump();
			assertTrue(replies.isEmpty());
		}
	}

	/**
	 * Declining the write-settings dialog, not granting it in the settings screen, or denying the storage
	 * permission ends the flow: a later return from the settings screen resumes nothing.
	 */
	@Test
	public void decliningLeavesNoPendingRequest() throws Exception {
		for (Class<? extends Activity> cls : screens()) {
			Activity activity = start(cls);
			// way 0 declines the dialog; way 1 returns from settings with the op still denied; way
			// 2 allows the op but denies the storage permission.
			for (int way = 0; way < 3; way++) {
				allowWriteSettings(false);
				choose(activity, 0, ENTRIES[2]);
				if (way == 0) {
					clickDialog(DialogInterface.BUTTON_NEGATIVE);
				} else {
					clickDialog(DialogInterface.BUTTON_POSITIVE);
					ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
					allowWriteSettings(way == 2);
					shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
					if (way == 2) {
						answerPermission(activity, PackageManager.PERMISSION_DENIED);
					}
				}
				// The last permission request is saved before an extra return from settings with
				// the op now allowed. If any flow were still pending, that return would request
				// permission again and assertSame would fail.
				ShadowActivity.PermissionsRequest before = shadowOf(activity).getLastRequestedPermission();
				allowWriteSettings(true);
				returnFromSettings(activity);
				assertSame(cls.getSimpleName() + " way " + way, before, shadowOf(activity).getLastRequestedPermission());
			}
			AppHost.pump();
			assertTrue(replies.isEmpty());
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity>[] screens() {
		// Java cannot create a generic array directly, so a raw Class array is cast.
		return new Class[] { Audio370200.class, Audio370211.class };
	}

	/** Starts the screen and listens for SetRingtoneService's replies (AppHost.install makes a new LocalBroadcastManager). */
	private Activity start(Class<? extends Activity> cls) {
		AppHost.install();
		IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
		filter.addAction(SetRingtoneService.ACTION_ERROR);
		LocalBroadcastManager.getInstance(AppHost.app()).registerReceiver(receiver, filter);
		// The test waits for three attached row views because choose uses getChildAt(row), which
		// returns null for an index not yet laid out.
		final Activity activity = Robolectric.buildActivity(cls).setup().get();
		AppHost.pumpUntil("the rows of " + cls.getSimpleName(), () -> rows(activity).getChildCount() == 3);
		return activity;
	}

	private static RecyclerView rows(Activity activity) {
		return (RecyclerView) activity.findViewById(R.id.recycler);
	}

	/** Long-presses row and picks entry from its context menu. */
	private static void choose(Activity activity, int row, String entry) {
		View view = rows(activity).getChildAt(row);
		view.performLongClick();
		idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// The context menu is shown as an AlertDialog whose list items are MenuItem objects, so
		// the entry is located by its title.
		shadowOf(menu).clickOnItem(indexOf(menu, entry));
		idle();
	}

	private static int indexOf(AlertDialog menu, String entry) {
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (entry.contentEquals(((MenuItem) items.getItem(i)).getTitle())) {
				return i;
			}
		}
		return -1;
	}

	private static void clickDialog(int button) {
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		idle();
	}

	/** The "Modify system settings" switch of the settings screen sets this app-op. */
	private static void allowWriteSettings(boolean allowed) {
		ShadowAppOpsManager ops = shadowOf((AppOpsManager) AppHost.app().getSystemService(Context.APP_OPS_SERVICE));
		// The op is keyed by this process's uid and the app's package name, the pair the app's own
		// check reads.
		ops.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), AppHost.app().getPackageName(),
				allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/** Answers the last permission request as the system does (Activity.dispatchRequestPermissionsResult). */
	private static void answerPermission(Activity activity, int result) {
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// Granting in the shadow application before dispatch makes later permission checks agree
		// with the answer; a denied answer leaves the permission as it was.
		if (result == PackageManager.PERMISSION_GRANTED) {
			shadowOf(AppHost.app()).grantPermissions(request.requestedPermissions);
		}
		// The extras use the framework's keys for permission results, and the
		// "@android:requestPermissions:" who-string routes the result to
		// onRequestPermissionsResult instead of onActivityResult.
		Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { result });
		shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
	}

	/** The settings screen's result, as the screen would get it after returning from there. */
	private static void returnFromSettings(Activity activity) {
		Intent settings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		// Starting the intent from the test records it, so receiveResult can deliver RESULT_OK
		// under the same request code to the screen's result handler.
		activity.startActivityForResult(settings, 50);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Reads the stream to its end in 8 KB chunks, then closes it and returns every byte for the
	 * comparison.
	 */
	private static byte[] bytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		in.close();
		return out.toByteArray();
	}

	/** Stands in for MediaStore: keeps the inserted rows; deleting a row deletes its file, as MediaStore does. */
	public static class Media extends ContentProvider {
		private final List<ContentValues> rows = new ArrayList<>();

		/**
		 * insert hands out ids equal to the list size, so id n maps to index n - 1. A deleted row
		 * is null at that index, which the second assertion reports.
		 */
		ContentValues row(Uri uri) {
			assertNotNull("no default sound", uri);
			assertEquals("media", uri.getAuthority());
			ContentValues row = rows.get((int) ContentUris.parseId(uri) - 1);
			assertNotNull("the default sound's row was deleted", row);
			return row;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// A copy of the values is kept, so later changes by the caller do not alter the
			// recorded row; the first id is 1.
			rows.add(new ContentValues(values));
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			// Deletion must be by DATA path. Every live row with that path is nulled and its file
			// deleted, which is how a second copy to the same path replaces the earlier entry.
			assertEquals(MediaStore.MediaColumns.DATA + "=?", selection);
			int count = 0;
			for (int i = 0; i < rows.size(); i++) {
				if (rows.get(i) != null && selectionArgs[0].equals(rows.get(i).getAsString(MediaStore.MediaColumns.DATA))) {
					new File(selectionArgs[0]).delete();
					rows.set(i, null);
					count++;
				}
			}
			return count;
		}

		@Override
		public String getType(Uri uri) {
			return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
