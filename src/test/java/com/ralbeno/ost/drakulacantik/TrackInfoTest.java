/*
 * Drives the two player screens through Robolectric to check the track-info flow. Each test starts
 * a screen, may swap in a one-track playlist, long-presses the first row and picks "Track info",
 * then reads the info dialog's text views. A loopback HttpServer serves whatever status page the
 * test last set and counts requests in asks. AsyncTask work runs inline, and the main looper is
 * idled after each step so that results posted back are delivered before the asserts. The static
 * controller holds the screen started last, which the recreate test needs.
 */
package com.ralbeno.ost.drakulacantik;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Track info: a row's context menu "Track info" opens the progress dialog (3), whose
 * onPrepareDialog starts the lookup, then the info dialog (2). Robolectric's removeDialog forgets
 * the managed dialog without dismissing it, so "closed" is checked as getDialogById(3) == null.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * Expected multi-line texts are joined with the platform separator, as the dialog's texts are.
	 */
	private static final String NL = System.getProperty("line.separator");
	/**
	 * useTrack passes FOLDER_11 for Audio370211 and FOLDER_00 for any other screen.
	 */
	private static final String FOLDER_00 = "Audio370200/playlist_837433_245788_370200";
	private static final String FOLDER_11 = "Audio370211/playlist_837433_245788_370211";

	/**
	 * Overwritten by every start call, so only the latest screen's controller is kept.
	 */
	private static ActivityController<? extends Activity> controller;
	private HttpServer server;
	/**
	 * Written on the test thread and read on the server's handler thread, hence volatile.
	 */
	private volatile String page;
	/**
	 * Reset before each screen because both screens share one server.
	 */
	private final AtomicInteger asks = new AtomicInteger();

	@Before
	public void setUp() throws Exception {
		// The stream's own Shoutcast server: its status page is /7.html on the stream's host and port.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/7.html", exchange -> {
			asks.incrementAndGet();
			// The page is read fresh on every request, so a test must set it before opening a
			// dialog.
			byte[] body = page.getBytes("UTF-8");
			// The length is the byte count, so the response is framed correctly even for
			// multi-byte text.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// Lookups run to the end inside execute(); their results still arrive through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		// A delay of 0 stops the server at once, without waiting for open exchanges.
		server.stop(0);
	}

	@Test
	public void streamTrackShowsTitleSongAndStatusLines() throws Exception {
		// Traced through the asserts below: 12 becomes the listener count, 30 the peak, 100 the
		// max, 9 the unique count, 128 the bitrate and "Some Song" the title's last line.
		page = "<html><body>12,1,30,100,9,128,Some Song</body></html>";
		for (Class<? extends Activity> cls : screens()) {
			asks.set(0);
			Activity screen = start(cls);
			useTrack(screen, streamUrl(), "stream");
			openTrackInfo(screen, 0);
			// One opening makes exactly one status request.
			assertEquals(1, asks.get());
			// The progress dialog must already be gone once the info dialog is showing.
			assertNull(cls.getSimpleName(), shadowOf(screen).getDialogById(3));
			assertEquals("Night FM" + NL + NL + "Some Song", text(screen, R.id.title_text));
			assertEquals("Stream is online" + NL + "Listeners: 12 (9 unique)" + NL + "Peak listeners: 30" + NL
					+ "Max listeners: 100" + NL + "Bitrate: 128 kbps", text(screen, R.id.shoutcast_text));
			assertEquals("Live from here", text(screen, R.id.description_text));
		}
	}

	/** Both screens' stream listeners remember the url of a server whose reply is not the status line, and don't ask it again. */
	@Test
	public void serverWithAnotherPageIsShownWithoutStatus() throws Exception {
		page = "<html><body>Not here</body></html>";
		for (Class<? extends Activity> cls : screens()) {
			asks.set(0);
			Activity screen = start(cls);
			useTrack(screen, streamUrl(), "stream");
			// The second opening checks that the remembered url skips the server; asks stays 1
			// after both.
			for (int i = 0; i < 2; i++) {
				openTrackInfo(screen, 0);
				assertNull(shadowOf(screen).getDialogById(3));
				assertEquals("Night FM", text(screen, R.id.title_text));
				assertEquals(View.GONE, view(screen, R.id.shoutcast_text).getVisibility());
				assertEquals(View.GONE, view(screen, R.id.shoutcast_heading).getVisibility());
				assertEquals("Live from here", text(screen, R.id.description_text));
				// Dismissed so that the next round's dialog check sees a freshly shown dialog.
				dialog(screen).dismiss();
			}
			assertEquals(cls.getSimpleName(), 1, asks.get());
		}
	}

	/** Audio370211 shows the asset's tags (Audio370211_TagInfoCallback); Audio370200 shows title and description only, as its code says. */
	@Test
	public void assetTrackShowsTitleDescriptionAndTags() throws Exception {
		// Maps every asset descriptor to the key "asset", so the metadata below matches whichever
		// asset the retriever opens.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Artist");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Some Album");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		for (Class<? extends Activity> cls : screens()) {
			Activity screen = start(cls);
			openTrackInfo(screen, 0);
			assertNull(shadowOf(screen).getDialogById(3));
			assertEquals("Track 1", text(screen, R.id.title_text));
			// The two screens fill the description from different sources for the same first
			// track.
			assertEquals(cls == Audio370211.class ? "First track" : "Tracks listed in playlist.m3u", text(screen, R.id.description_text));
			if (cls == Audio370211.class) {
				assertEquals("Some Artist", text(screen, R.id.artist_text));
				assertEquals("Some Album", text(screen, R.id.album_text));
				assertEquals("1999", text(screen, R.id.year_text));
			} else {
				assertEquals(View.GONE, view(screen, R.id.artist_text).getVisibility());
				assertEquals(View.GONE, view(screen, R.id.year_heading).getVisibility());
			}
		}
	}

	/**
	 * An asset that can't be opened closes the progress dialog and opens no info dialog; only
	 * Audio370211 (Audio370211_TrackInfoFailureTask) says why. A stream server that can't be reached is shown without status.
	 */
	@Test
	public void failedLookupClosesProgressDialog() throws Exception {
		int closedPort;
		// The socket is closed as the try ends, leaving a port with nothing listening, so
		// connecting to it fails.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = socket.getLocalPort();
		}
		for (Class<? extends Activity> cls : screens()) {
			Activity screen = start(cls);
			useTrack(screen, "missing.ogg", "asset");
			openTrackInfo(screen, 0);
			assertNull(cls.getSimpleName(), shadowOf(screen).getDialogById(3));
			assertNull(shadowOf(screen).getDialogById(2));
			// The toast count adds up across the loop: Audio370200 runs first and expects 0, then
			// Audio370211 expects 1. The stream failure below must therefore show no toast.
			assertEquals(cls == Audio370211.class ? 1 : 0, ShadowToast.shownToastCount());

			useTrack(screen, "http://" + server.getAddress().getHostString() + ":" + closedPort + "/live", "stream");
			openTrackInfo(screen, 0);
			assertNull(shadowOf(screen).getDialogById(3));
			assertEquals("Night FM", text(screen, R.id.title_text));
			assertEquals(View.GONE, view(screen, R.id.shoutcast_text).getVisibility());
		}
		// Only Audio370211's asset failure shows a toast, so this is its text.
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
	}

	/** Audio370200 recreated while an asset's lookup runs, before its playlist is loaded again, closes the progress dialog. */
	@Test
	public void screenRecreatedDuringAssetLookupClosesProgressDialog() throws Exception {
		Activity screen = start(Audio370200.class);
		// the lookup never ends
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		openTrackInfo(screen, 0);
		assertTrue(shadowOf(screen).getDialogById(3).isShowing());
		Activity restored = controller.recreate().get();
		// Android shows the progress dialog again as it restores the screen; Robolectric's own dialog
		// map is not saved, so the test does it
		restored.showDialog(3);
		// Lets the restored screen handle the queued lookup outcome before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(restored).getDialogById(3));
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity>[] screens() {
		return new Class[] { Audio370200.class, Audio370211.class };
	}

	private static Activity start(Class<? extends Activity> cls) {
		AppHost.install();
		controller = Robolectric.buildActivity(cls).setup();
		Activity screen = controller.get();
		// Audio370200's rows come from its manager's worker thread: wait until they are shown.
		RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
		// The loop pumps at least once and ends when rows are laid out or 20 seconds pass; on
		// timeout the screen is returned as is.
		long end = System.currentTimeMillis() + 20000;
		do {
			AppHost.pump();
		} while ((rows.getAdapter() == null || rows.getChildCount() == 0) && System.currentTimeMillis() < end);
		return screen;
	}

	private String streamUrl() {
		// Same host and port as the status page, so a lookup for this url reaches /7.html on this
		// server.
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/live";
	}

	/**
	 * The screens' data hold no stream, so the screen's playlist is replaced by one of a single
	 * track, made by the app's own PlaylistExpander, and handed to the list's adapter.
	 */
	private static void useTrack(Activity screen, String uri, String type) throws Exception {
		Playlist playlist = new Playlist.PlaylistExpander(screen.getClass().getName(), "Test")
				.expand(screen, screen instanceof Audio370211 ? FOLDER_11 : FOLDER_00, new String[] { uri },
						new String[] { "Night FM" }, new String[] { "Live from here" }, new String[] { type }).build();
		// getDeclaredField finds only fields declared on the screen's own class, not inherited
		// ones.
		Field field = screen.getClass().getDeclaredField("playlist");
		field.setAccessible(true);
		field.set(screen, playlist);
		((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).setPlaylist(playlist);
		// Lets the RecyclerView lay out the new row before it is long-pressed.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Long-presses the row and picks "Track info" in its context menu. */
	private static void openTrackInfo(Activity screen, int row) {
		RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
		// performLongClick returns true only if a listener handled the press.
		assertTrue(rows.getChildAt(row).performLongClick());
		shadowOf(Looper.getMainLooper()).idle();
		// The context menu is shown as a dialog, so the newest dialog is the menu.
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		int position = 0;
		// Scans the items by title; if none matches, getItem runs past the end and throws.
		while (!"Track info".contentEquals(((MenuItem) items.getItem(position)).getTitle())) {
			position++;
		}
		shadowOf(menu).clickOnItem(position);
		// Runs the lookup's posted results so the info dialog is in place when this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Dialog dialog(Activity screen) {
		Dialog info = shadowOf(screen).getDialogById(2);
		// A test fails here if the info dialog was never shown or was already dismissed.
		assertTrue(info.isShowing());
		return info;
	}

	private static View view(Activity screen, int id) {
		return dialog(screen).findViewById(id);
	}

	private static String text(Activity screen, int id) {
		TextView text = (TextView) view(screen, id);
		// Requiring the view to be visible keeps hidden text from passing an assert.
		assertEquals(View.VISIBLE, text.getVisibility());
		return text.getText().toString();
	}
}
