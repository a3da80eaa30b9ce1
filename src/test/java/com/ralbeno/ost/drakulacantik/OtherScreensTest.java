/*
 * Drives the screens Audio370201 and Audio370208 end to end. Each test starts a screen, waits for
 * its rows, taps or long-presses a row, and reads the player service, the now-playing views or the
 * track-info dialog. Robolectric shadows supply fixed media durations and tag values keyed by
 * asset offset, and lookups run synchronously. One test also starts a local HTTP server so a
 * stream lookup can be counted. The helpers measure and lay out the list before every row access,
 * because row views exist only after layout.
 */
package com.ralbeno.ost.drakulacantik;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screens Audio370201 (built from its arrays) and Audio370208 (an .m3u expanded by
 * its manager) list their tracks, play a tapped one and show track info through their own lookup
 * helpers (Audio370201_StreamInfoListener and its siblings; AudioItemFileListener, AudioItemExpansionCallback,
 * AudioItemReloadTask, TrackInfoFailureTask).
 */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {
	/**
	 * These are the two screens checked by the lookup test, in this order.
	 */
	private static final Class<?>[] SCREENS = { Audio370201.class, Audio370208.class };

	/**
	 * Only the lookup test creates a server; tearDown stops it when it is set.
	 */
	private HttpServer server;

	@Before
	public void setUp() {
		// Every media source reports a 60000 ms duration and no preparation delay, so the tapped
		// track can reach the Playing state.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// An asset's descriptor is new at each openFd: tags are keyed by the asset's offset instead.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Lookups run to the end inside execute(); their results still arrive through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		// DataSource.reset clears the descriptor transform set in setUp, so asset keys do not
		// carry over into other tests.
		DataSource.reset();
		if (server != null) {
			// stop(0) shuts the server down without waiting for open exchanges.
			server.stop(0);
		}
	}

	@Test
	public void audio370201ListsPlaysAndShowsTrackInfo() throws Exception {
		listPlayAndShowInfo(Audio370201.class, "Second track");
	}

	@Test
	public void audio370208ListsPlaysAndShowsTrackInfo() throws Exception {
		listPlayAndShowInfo(Audio370208.class, "Tracks listed in playlist.m3u");
	}

	private void listPlayAndShowInfo(Class<? extends Activity> cls, String description) throws Exception {
		Activity screen = start(cls);
		PlaylistAdapter adapter = (PlaylistAdapter) rows(screen).getAdapter();
		// Both screens list the same three tracks, titled "Track 1" to "Track 3".
		assertEquals(3, adapter.getItemCount());
		for (int i = 0; i < 3; i++) {
			assertEquals("Track " + (i + 1), adapter.getItem(i).title);
		}

		// Nothing has scrolled, so child 1 is adapter position 1, which is "Track 2".
		rows(screen).getChildAt(1).performClick();
		AppHost.pump();
		AudioService service = AppHost.service(AudioService.class);
		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals("Track 2", service.getCurrentItem().title);
		assertEquals("Track 2", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		// This builds the same DataSource key the screen's retriever will use. The transform keys
		// it by "asset@" plus the start offset, so closing the descriptor right away does not
		// change the key.
		AssetFileDescriptor fd = screen.getAssets().openFd(folder(screen) + "/track_02.ogg");
		DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		fd.close();
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		// Row 1 is again "Track 2", whose asset received the three tags above.
		openTrackInfo(screen, 1);
		assertEquals("Track 2", text(screen, R.id.title_text));
		assertEquals("The Band", text(screen, R.id.artist_text));
		assertEquals("The Album", text(screen, R.id.album_text));
		assertEquals("1999", text(screen, R.id.year_text));
		// The description differs per screen: Audio370201's comes from its arrays, Audio370208's
		// from its expanded .m3u.
		assertEquals(description, text(screen, R.id.description_text));
	}

	/**
	 * A stream whose server gives no status is remembered by the stream listener and not asked
	 * again (the no-lookup task shows title and description); an asset that can't be opened ends
	 * in the failure task's toast.
	 */
	@Test
	public void lookupsWithoutAnAnswerGoThroughEachScreensOwnHelpers() throws Exception {
		// This counts the requests to /7.html on the stream's host. The assertions expect the
		// stream lookup to ask exactly there.
		AtomicInteger asks = new AtomicInteger();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/7.html", exchange -> {
			asks.incrementAndGet();
			// The page carries no status data, so the lookup gets no answer.
			byte[] body = "<html><body>Not here</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		String stream = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/live";
		for (Class<?> cls : SCREENS) {
			Activity screen = start(cls.asSubclass(Activity.class));
			// The counter restarts for each screen because both screens share one server.
			asks.set(0);
			useTrack(screen, stream, "stream");
			// The info is opened twice. The count stays at 1, which shows the second open reused
			// the remembered result without asking the server again.
			for (int i = 0; i < 2; i++) {
				openTrackInfo(screen, 0);
				assertEquals(cls.getSimpleName(), 1, asks.get());
				assertEquals("Night FM", text(screen, R.id.title_text));
				assertEquals("Live from here", text(screen, R.id.description_text));
				// Without a status answer, the dialog hides the shoutcast text entirely (GONE).
				assertEquals(View.GONE, dialog(screen).findViewById(R.id.shoutcast_text).getVisibility());
				// Dismissing before the next open makes the isShowing check in dialog() prove that
				// the second open showed the dialog again.
				dialog(screen).dismiss();
			}

			// missing.ogg is not in the asset folder, so the lookup cannot open it.
			useTrack(screen, "missing.ogg", "asset");
			// Clearing the toasts ensures the latest toast comes from this open alone.
			ShadowToast.reset();
			openTrackInfo(screen, 0);
			// No dialog with id 3 is created on this failure path; only the toast appears.
			assertNull(shadowOf(screen).getDialogById(3));
			assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		}
	}

	private static Activity start(Class<? extends Activity> cls) {
		AppHost.install();
		Activity screen = Robolectric.buildActivity(cls).setup().get();
		// Audio370208's rows come from its manager's worker thread: wait until they are shown.
		AppHost.pumpUntil(cls.getSimpleName() + "'s rows", () -> rows(screen).getChildCount() > 0);
		// An extra pump after rows appear runs whatever the first layout posted.
		AppHost.pump();
		return screen;
	}

	private static String folder(Activity screen) {
		String id = screen.getClass().getSimpleName();
		// substring(5) drops "Audio". For example, Audio370201 gives
		// "Audio370201/playlist_837433_245788_370201".
		return id + "/playlist_837433_245788_" + id.substring(5);
	}

	private static RecyclerView rows(Activity screen) {
		RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
		// Exact 480x800 specs, followed by layout, make the RecyclerView bind its rows so
		// getChildAt returns views.
		rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		rows.layout(0, 0, 480, 800);
		return rows;
	}

	/** The screens' data hold no stream: the screen's playlist is replaced by one of a single track. */
	private static void useTrack(Activity screen, String uri, String type) throws Exception {
		Playlist playlist = new Playlist.PlaylistExpander(screen.getClass().getName(), "Test")
				.expand(screen, folder(screen), new String[] { uri }, new String[] { "Night FM" },
						new String[] { "Live from here" }, new String[] { type }).build();
		// The screen's private "playlist" field is replaced through reflection so the screen's
		// lookups use the single-track list.
		Field field = screen.getClass().getDeclaredField("playlist");
		field.setAccessible(true);
		field.set(screen, playlist);
		((PlaylistAdapter) rows(screen).getAdapter()).setPlaylist(playlist);
		// Running the main looper's pending tasks applies the adapter change before a row is
		// long-pressed.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Long-presses the row and picks "Track info" in its context menu. */
	private static void openTrackInfo(Activity screen, int row) {
		assertTrue(rows(screen).getChildAt(row).performLongClick());
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		int position = 0;
		// This scans the menu entries until one's title equals the "Track info" string. The item
		// is found by title rather than by a fixed index.
		while (!screen.getString(R.string.audio_context_menu_track_info).contentEquals(((MenuItem) items.getItem(position)).getTitle())) {
			position++;
		}
		shadowOf(menu).clickOnItem(position);
		// Pumping lets the lookup's result arrive through the main looper and fill in the dialog.
		AppHost.pump();
	}

	private static Dialog dialog(Activity screen) {
		// The dialog with id 2 is the track-info dialog; it must be showing for its views to be
		// read.
		Dialog info = shadowOf(screen).getDialogById(2);
		assertTrue(info.isShowing());
		return info;
	}

	private static String text(Activity screen, int id) {
		TextView text = (TextView) dialog(screen).findViewById(id);
		// Each read field must be VISIBLE, so a hidden field fails even when its text matches.
		assertEquals(View.VISIBLE, text.getVisibility());
		return text.getText().toString();
	}
}
