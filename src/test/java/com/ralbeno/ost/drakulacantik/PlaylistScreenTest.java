/*
 * Drives Audio370200 and Audio370211 through Robolectric activity controllers and checks both the
 * on-screen views and the AudioService state, which is reached through AppHost. Each loop test
 * follows the same order: start, act, assert, then finish. This gives every screen in SCREENS a
 * cleared preference file and a fresh service, while the tests after the loops each use a single
 * screen. After every user action the main looper is pumped for the short QUICK interval. play
 * advances the looper clock so that the 6-second tracks set in setUp progress, end or fail on
 * schedule.
 */
package com.ralbeno.ost.drakulacantik;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playlist screens Audio370200 and Audio370211 driven as a user drives them: rows,
 * controls, mode buttons, options menu, share and rotation, with AudioService playing the asset
 * tracks through ShadowMediaPlayer (every track lasts 6 s).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
	/**
	 * The loop tests iterate this list, so each assertion runs once per screen and carries the
	 * class's simple name as its message to show which screen failed.
	 */
	private static final List<Class<? extends AndromoActivity>> SCREENS = Arrays.<Class<? extends AndromoActivity>>asList(
			Audio370200.class, Audio370211.class);

	/** Quiet time (ms) after a user action, which starts no background work. */
	private static final long QUICK = 50;

	/**
	 * start, restart and recreate replace controller and screen. Helpers such as rows, text and
	 * click always read the current screen, so after recreate the field must be reassigned before
	 * they are used.
	 */
	private ActivityController<? extends AndromoActivity> controller;
	private AndromoActivity screen;

	@Before
	public void setUp() {
		// Every media source reports a 6000 ms duration. That is why time_total reads "0:06" and
		// why play(6500) carries a track past its end. Tests that need a failure replace this
		// provider after setUp.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(6000, 0));
	}

	/** No stored modes and a new service (a fresh app process); then the screen starts. */
	private AndromoActivity start(Class<? extends AndromoActivity> cls) {
		// The file named after AudioActivity is cleared before AppHost.install, so repeat and
		// shuffle modes stored by an earlier screen in the loop cannot leak into the next one.
		// restart skips this step so that modesSurviveARestart can read the modes back.
		AppHost.app().getSharedPreferences("com.ralbeno.ost.drakulacantik.AudioActivity", 0).edit().clear().commit();
		AppHost.install();
		return restart(cls);
	}

	/** Starts the screen again, keeping the stored preferences and files. */
	private AndromoActivity restart(Class<? extends AndromoActivity> cls) {
		// setup() takes the activity through create, start and resume. The pump afterwards lets
		// work posted during those steps finish before the test reads views.
		controller = Robolectric.buildActivity(cls).setup();
		screen = controller.get();
		AppHost.pump();
		return screen;
	}

	/** Closes the screen and ends the app's service, as when the app's process ends. */
	private void finish() {
		controller.pause().stop().destroy();
		AppHost.pump();
		// The activity is torn down and pumped first, so anything it posts while stopping still
		// runs against a living service before that service is ended.
		service().onDestroy();
	}

	private AudioService service() {
		return AppHost.service(AudioService.class);
	}

	/**
	 * RecyclerView creates no row views until it has been measured and laid out. Forcing a 480x800
	 * pass makes all three rows exist, so findViewHolderForAdapterPosition returns a holder
	 * instead of null.
	 */
	private RecyclerView rows() {
		RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
		rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		rows.layout(0, 0, 480, 800);
		return rows;
	}

	/**
	 * Each call re-lays out the list through rows(), so a row read after a state change, such as
	 * isActivated after next, reflects the adapter's current binding.
	 */
	private View row(int index) {
		return rows().findViewHolderForAdapterPosition(index).itemView;
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		// QUICK (50 ms) gives posted click handlers and toasts time to run while the 6 s tracks
		// advance only slightly.
		AppHost.pump(QUICK);
	}

	private void tapRow(int index) {
		row(index).performClick();
		AppHost.pump(QUICK);
	}

	private void menu(int id) {
		shadowOf(screen).clickMenuItem(id);
		AppHost.pump(QUICK);
	}

	/** Lets playback run for millis (the service and the screens' timers run on the main looper). */
	private void play(long millis) {
		// idleFor moves the main looper clock forward and runs each timer that falls due. For
		// example, play(2500) after Track 2 starts puts the position past 2000, which makes the
		// seekbar check and "0:02" hold.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		AppHost.pump(QUICK);
	}

	/** The options menu as the screen creates and prepares it. */
	private MenuBuilder optionsMenu() {
		// The screen's own create and prepare callbacks run on a fresh MenuBuilder, so each call
		// shows the checked items as they are at that moment.
		MenuBuilder menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	private String sharedText() {
		// getNextStartedActivity consumes the next started intent, so each share needs its own
		// sharedText call or later checks would read an older intent.
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	private String title(int index) {
		return ((TextView) row(index).findViewById(R.id.row_title)).getText().toString();
	}

	@Test
	public void eachScreenListsItsTracks() {
		for (Class<? extends AndromoActivity> cls : SCREENS) {
			start(cls);
			RecyclerView rows = rows();
			// Three rows appear per screen. Row 2's description is "Third track", and the header
			// shows no_track until something plays.
			assertEquals(cls.getSimpleName(), 3, rows.getAdapter().getItemCount());
			assertEquals("Track 1", title(0));
			assertEquals("Track 3", title(2));
			assertEquals("Third track", ((TextView) row(2).findViewById(R.id.row_description)).getText().toString());
			assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
			assertTrue(shown(R.id.play));
			finish();
		}
	}

	@Test
	public void tapPlaysThatTrackWithMovingTimes() {
		for (Class<? extends AndromoActivity> cls : SCREENS) {
			start(cls);
			tapRow(1);
			assertEquals(cls.getSimpleName(), AudioService.State.Playing, service().getState());
			assertEquals("Track 2", service().getNowPlayingText());
			assertEquals("Track 2", text(R.id.track_title));
			assertTrue(shown(R.id.pause));
			assertFalse(shown(R.id.play));
			play(2500);
			// With a 6000 ms duration, 2500 ms of playback shows as whole seconds, "0:02", against
			// a total of "0:06".
			assertEquals("0:02", text(R.id.time_current));
			assertEquals("0:06", text(R.id.time_total));
			assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 2000);
			finish();
		}
	}

	@Test
	public void controlsActOnTheService() {
		for (Class<? extends AndromoActivity> cls : SCREENS) {
			start(cls);
			// Play with no track chosen starts the first track.
			click(R.id.play);
			assertEquals(cls.getSimpleName(), "Track 1", text(R.id.track_title));
			play(2000);
			click(R.id.pause);
			assertEquals(cls.getSimpleName(), AudioService.State.Paused, service().getState());
			assertTrue(shown(R.id.play));
			click(R.id.play);
			assertEquals(AudioService.State.Playing, service().getState());
			// Pause then play resumes rather than restarts, so the position stays at or above the
			// 2000 ms played before the pause.
			assertTrue("resumes where it was", service().getCurrentPosition() >= 2000);
			click(R.id.next);
			assertEquals("Track 2", text(R.id.track_title));
			click(R.id.prev);
			assertEquals("Track 1", text(R.id.track_title));
			assertEquals(AudioService.State.Playing, service().getState());

			SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
			assertTrue(seekBar.isEnabled());
			seekBar.setProgress(4000);
			// setProgress called from code does not count as a user change. Invoking the listener
			// with fromUser true is what makes the screen seek the service, here to 4000 ms, shown
			// as "0:04".
			shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
			AppHost.pump(QUICK);
			assertTrue(service().getCurrentPosition() >= 4000);
			assertEquals("0:04", text(R.id.time_current));

			click(R.id.pause);
			// Stop is reached only through the options menu; after it, the play button shows
			// again.
			menu(R.id.stop);
			assertEquals(AudioService.State.Stopped, service().getState());
			assertTrue(shown(R.id.play));
			finish();
		}
	}

	@Test
	public void modeButtonsCycleWithToastsAndTheMenuChecksTheMode() {
		for (Class<? extends AndromoActivity> cls : SCREENS) {
			start(cls);
			tapRow(0);
			MenuBuilder menu = optionsMenu();
			assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
			assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());

			String[] toasts = { screen.getString(R.string.repeating_current_song),
					screen.getString(R.string.repeating_all_songs), screen.getString(R.string.repeat_is_off) };
			Playlist.RepeatMode[] modes = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
					Playlist.RepeatMode.OFF };
			int[] checked = { R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off };
			// Each tap on indicator_repeat moves from OFF to ONE_TRACK, then to ALL_TRACKS, then
			// back to OFF. The three arrays hold, at index i, the toast, the service mode and the
			// checked menu item expected after tap i.
			for (int i = 0; i < 3; i++) {
				click(R.id.indicator_repeat);
				assertEquals(cls.getSimpleName(), toasts[i], ShadowToast.getTextOfLatestToast());
				assertEquals(modes[i], service().getRepeatMode());
				assertTrue(optionsMenu().findItem(checked[i]).isChecked());
			}
			click(R.id.indicator_shuffle);
			assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
			assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
			assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
			click(R.id.indicator_shuffle);
			assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
			assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());

			// Menu items set a mode directly. The final check shows that repeat_mode_all stays
			// checked after shuffle is switched on through the menu, so the two groups do not
			// reset each other.
			menu(R.id.repeat_mode_all);
			assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
			menu(R.id.shuffle_mode_on);
			assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
			assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
			finish();
		}
	}

	@Test
	public void modesSurviveARestart() {
		for (Class<? extends AndromoActivity> cls : SCREENS) {
			start(cls);
			// One tap on each indicator gives ONE_TRACK and SHUFFLE. finish plus install bring a
			// new service, so these modes can only come back from the preferences that restart
			// keeps.
			click(R.id.indicator_repeat);
			click(R.id.indicator_shuffle);
			finish();
			AppHost.install();
			restart(cls);
			MenuBuilder menu = optionsMenu();
			assertTrue(cls.getSimpleName(), menu.findItem(R.id.repeat_mode_single).isChecked());
			assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
			// The menu reflects the stored modes before anything plays; tapping a row then shows
			// that the new service picked them up as well.
			tapRow(0);
			assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
			assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
			finish();
		}
	}

	@Test
	public void shareSendsWhatIsPlayingOrTheDescribedTrackOrTheAppName() {
		for (Class<? extends AndromoActivity> cls : SCREENS) {
			start(cls);
			// With nothing played, the share text is listening_to with the app name. Once Track 3
			// has played it names that track, and stopping keeps the name.
			menu(R.id.share);
			assertEquals(cls.getSimpleName(), screen.getString(R.string.listening_to, screen.getString(R.string.app_name)),
					sharedText());
			tapRow(2);
			menu(R.id.share);
			assertEquals("Listening to Track 3", sharedText());
			menu(R.id.stop);
			menu(R.id.share);
			assertEquals("Listening to Track 3", sharedText());

			// A row's long-press menu shares that track, described with its tags.
			AudioItem item = ((PlaylistAdapter) rows().getAdapter()).getItem(1);
			// Setting artist and year on the adapter's own item before the menu opens makes the
			// shared text append them as "(Band, 1999)".
			item.artist = "Band";
			item.year = "1999";
			ContextMenuBuilder rowMenu = new ContextMenuBuilder(screen);
			row(1).createContextMenu(rowMenu);
			// The share entry is found by title rather than position, so other context entries may
			// be added or reordered without breaking this.
			for (int i = 0; i < rowMenu.size(); i++) {
				if (rowMenu.getItem(i).getTitle().equals(screen.getString(R.string.audio_context_menu_share))) {
					screen.onContextItemSelected(rowMenu.getItem(i));
				}
			}
			assertEquals("Listening to Track 2 (Band, 1999)", sharedText());
			finish();
		}
	}

	@Test
	public void goToCurrentTrackSaysThereIsNone() {
		for (Class<? extends AndromoActivity> cls : SCREENS) {
			start(cls);
			menu(R.id.goto_current_track);
			assertEquals(cls.getSimpleName(), screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
			finish();
		}
	}

	@Test
	public void rotationKeepsTheScreensState() {
		for (Class<? extends AndromoActivity> cls : SCREENS) {
			start(cls);
			tapRow(1);
			play(1500);
			AudioItem playing = service().getCurrentItem();
			// recreate destroys and rebuilds the activity as a rotation does. controller.get()
			// then returns the new instance, which must be stored in screen before any helper
			// runs.
			controller.recreate();
			screen = controller.get();
			AppHost.pump();
			assertEquals(cls.getSimpleName(), 3, rows().getAdapter().getItemCount());
			assertEquals("Track 2", text(R.id.track_title));
			assertTrue(shown(R.id.pause));
			assertEquals("0:06", text(R.id.time_total));
			assertTrue(screen.findViewById(R.id.seekbar).isEnabled());
			assertTrue(row(1).isActivated());
			// Playback continues across the rebuild: the position is still at least 1500 ms, and
			// getCurrentItem is the very same object rather than a reloaded copy.
			assertTrue("not restarted", service().getCurrentPosition() >= 1500);
			assertTrue(playing == service().getCurrentItem());
			finish();
		}
	}

	@Test
	public void aReloadedPlaylistFollowsTheTrackPlayedMeanwhile() {
		start(Audio370200.class);
		tapRow(0);
		// Only the screen is destroyed. play(6500) lets Track 1 (6000 ms) end, and the service
		// moves on to Track 2 with no screen open. The restarted screen must then pick that up,
		// and next goes from Track 2 to Track 3.
		controller.pause().stop().destroy();
		play(6500);
		assertEquals("Track 2", service().getNowPlayingText());
		restart(Audio370200.class);
		assertEquals("Track 2", text(R.id.track_title));
		assertTrue(row(1).isActivated());
		click(R.id.next);
		assertEquals("Track 3", text(R.id.track_title));
	}

	// Rules the jobs rest on, through Audio370211 (a fixed playlist of three tracks).

	@Test
	public void trackEndFollowsTheRepeatMode() {
		start(Audio370211.class);
		tapRow(1);
		// Starting from Track 2, 6500 ms runs past its end into Track 3. Another 6500 ms ends
		// Track 3, the last track, which with repeat OFF stops playback.
		play(6500);
		assertEquals("repeat off: on to the next track", "Track 3", text(R.id.track_title));
		play(6500);
		assertEquals("repeat off: the last track ends playback", AudioService.State.Stopped, service().getState());

		// One tap sets ONE_TRACK, so Track 3 starts over when it ends. A second tap sets
		// ALL_TRACKS, so the next end of Track 3 wraps to Track 1 and the activated row moves from
		// 2 to 0.
		click(R.id.indicator_repeat);
		tapRow(2);
		play(6500);
		assertEquals("repeat one: the same track again", "Track 3", service().getNowPlayingText());
		assertEquals(AudioService.State.Playing, service().getState());

		click(R.id.indicator_repeat);
		play(6500);
		assertEquals("repeat all: wraps to the first", "Track 1", text(R.id.track_title));
		assertTrue(row(0).isActivated());
		assertFalse(row(2).isActivated());
	}

	@Test
	public void shuffleVisitsEveryTrackOnceAndPreviousGoesBack() {
		start(Audio370211.class);
		// Shuffle is on before anything plays. With three tracks, two next steps must reach both
		// unheard tracks, so the set reaches size 3. prev then returns to the second pick rather
		// than drawing a new random track.
		click(R.id.indicator_shuffle);
		tapRow(1);
		Set<String> heard = new HashSet<>();
		heard.add(service().getNowPlayingText());
		click(R.id.next);
		String second = service().getNowPlayingText();
		heard.add(second);
		click(R.id.next);
		heard.add(service().getNowPlayingText());
		assertEquals(3, heard.size());
		click(R.id.prev);
		assertEquals(second, service().getNowPlayingText());
	}

	@Test
	public void whileAnotherPlaylistPlaysNextAndPreviousOnlyMoveTheListCursor() {
		// Audio370200 keeps playing after its screen is destroyed, so Audio370211 shows no_track
		// because the service holds another screen's playlist. next and prev only move this
		// screen's cursor: from no selection to row 0, then wrapping back to row 2. play then
		// switches the service to this playlist at the cursor, which is Track 3.
		start(Audio370200.class);
		tapRow(0);
		controller.pause().stop().destroy();
		restart(Audio370211.class);
		assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
		click(R.id.next);
		assertTrue(row(0).isActivated());
		click(R.id.prev);
		assertTrue("wraps to the last", row(2).isActivated());
		assertEquals(Audio370200.class.getName(), service().getPlaylist().id);
		assertEquals(AudioService.State.Playing, service().getState());
		click(R.id.play);
		assertEquals(Audio370211.class.getName(), service().getPlaylist().id);
		assertEquals("Track 3", text(R.id.track_title));
	}

	@Test
	public void aTrackThatCannotPlayStopsWithItsMessage() {
		// The media error is scheduled 500 ms into every source, so play(1000) passes it. The
		// service stops, and the title shows audio_playback_error formatted with the track name.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(6000, 0);
			info.scheduleErrorAtOffset(500, 1, 0);
			return info;
		});
		start(Audio370211.class);
		tapRow(0);
		play(1000);
		assertEquals(AudioService.State.Stopped, service().getState());
		assertEquals(screen.getString(R.string.audio_playback_error, "Track 1"), text(R.id.track_title));
		assertTrue(shown(R.id.play));
	}
}
