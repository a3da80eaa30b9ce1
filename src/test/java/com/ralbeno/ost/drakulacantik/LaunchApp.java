/*
 * Resolves every launcher activity of the app's own package, builds each one with Robolectric, and
 * prints its action bar title, its playlist rows and the state of its player controls. A screen
 * that lists no rows fails the test. A second test reads Glide's decode format through reflection.
 */
package com.ralbeno.ost.drakulacantik;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The start command (README): starts every MAIN/LAUNCHER activity of the manifest under Robolectric
 * and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
	@Test
	public void startEachLauncherScreen() throws Exception {
		// setPackage limits the query to this app, so launcher activities of other packages never
		// appear in the list.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(AppHost.app().getPackageName());
		List<ResolveInfo> screens = AppHost.app().getPackageManager().queryIntentActivities(launcher, 0);
		// If nothing resolves, the loop would pass without checking any screen, so an empty result
		// fails here first.
		assertFalse(screens.isEmpty());
		for (ResolveInfo screen : screens) {
			// AppHost.install runs again before each screen is built, so every screen starts from
			// the same host setup.
			AppHost.install();
			Class<? extends Activity> cls = Class.forName(screen.activityInfo.name).asSubclass(Activity.class);
			AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(cls).setup().get();
			AppHost.pump();
			RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
			PlaylistAdapter adapter = (PlaylistAdapter) rows.getAdapter();
			System.out.println("== " + cls.getSimpleName() + ": " + activity.getSupportActionBar().getTitle());
			// The adapter null check keeps the printing from throwing. A missing adapter is
			// reported by the assertion after the printout instead.
			for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
				System.out.println("  " + (i + 1) + ". " + adapter.getItem(i).title + " - " + adapter.getItem(i).description);
			}
			SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
			System.out.println("  now: " + text(activity, R.id.track_title) + "  " + text(activity, R.id.time_current)
					+ " / " + text(activity, R.id.time_total) + "  seek bar " + (seekBar.isEnabled() ? "on" : "off")
					+ "  play " + shown(activity, R.id.play) + "  pause " + shown(activity, R.id.pause));
			// This assertion comes after the printing, so a screen's output still appears even
			// when that screen fails.
			assertTrue(cls.getSimpleName() + " lists no tracks", adapter != null && adapter.getItemCount() > 0);
		}
	}

	/** The manifest registers GlideConfiguration, so Glide starts with its decode format. */
	@Test
	public void glideStartsWithTheAppsModule() throws Exception {
		// getDeclaredMethod finds the method at any access level. setAccessible then lifts the
		// access check so invoke can call it.
		java.lang.reflect.Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
		format.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(Glide.get(AppHost.app())));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
	}
}
