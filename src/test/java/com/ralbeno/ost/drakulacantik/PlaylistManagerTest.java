/*
 * Tests the four playlist managers by sending their LOAD, EXPAND, SAVE and CANCEL intents straight
 * to each service's onStartCommand. Each manager is described by a Manager record holding its
 * screen number, service class and static playlist accessors. A local broadcast receiver turns
 * every manager broadcast into a short string such as "Audio370208 PLAYLIST_NOT_LOADED STALE", and
 * await() pumps until an expected string appears, then returns and clears everything recorded. The
 * exact lists compared after each step therefore pin both the order and the absence of events.
 * Named pipes hold a LOAD in the middle of reading, so the tests can start a screen or send CANCEL
 * while the load is still running.
 */
package com.ralbeno.ost.drakulacantik;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The four playlist managers' LOAD, EXPAND, SAVE and CANCEL, alone and through the screens. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * This package prefix is shared by the screen ids and the per-manager action and broadcast
	 * names.
	 */
	private static final String P = "com.ralbeno.ost.drakulacantik.";
	/**
	 * The extra keys use one PlaylistManager prefix for all four managers, unlike the actions and
	 * broadcasts, which carry the screen name.
	 */
	private static final String X = P + "PlaylistManager.extra.";
	/**
	 * These are the broadcast suffixes the recorder registers for every manager.
	 */
	private static final String[] BROADCASTS = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"};

	/** One manager: its screen, its class, its static playlist hand-over, its loading query and createLoadIntent. */
	private static final class Manager {
		/**
		 * The screen number, such as "370200". name prefixes it with "Audio", giving
		 * "Audio370200".
		 */
		final String screen;
		final String name;
		final Class<? extends Service> cls;
		/**
		 * The static hand-over setter and getter. They are passed as method references because
		 * M01's methods are named setLoadedPlaylist and getLoadedPlaylist while the others use
		 * setCurrentPlaylist and getCurrentPlaylist.
		 */
		final Consumer<Playlist> set;
		final Supplier<Playlist> get;
		final Function<ContextWrapper, Boolean> loading;
		final BiFunction<Context, String, Intent> load;

		Manager(String screen, Class<? extends Service> cls, Consumer<Playlist> set, Supplier<Playlist> get,
				Function<ContextWrapper, Boolean> loading, BiFunction<Context, String, Intent> load) {
			this.screen = screen;
			this.name = "Audio" + screen;
			this.cls = cls;
			this.set = set;
			this.get = get;
			this.loading = loading;
			this.load = load;
		}

		String prefix() {
			// For example, "com.ralbeno.ost.drakulacantik.Audio370200.PlaylistManager.". Actions
			// and broadcasts both extend this prefix.
			return P + name + ".PlaylistManager.";
		}

		String file() {
			// The save file name, relative to the app's files directory (see file(Manager)).
			return name + "_playlist.json";
		}

		String folder() {
			// For example, "Audio370200/playlist_837433_245788_370200", the same asset folder
			// OtherScreensTest builds from a screen's class name.
			return name + "/playlist_837433_245788_" + screen;
		}

		Intent intent(String action) {
			// An explicit intent aimed at the manager's service class, with an action such as
			// "...Audio370200.PlaylistManager.action.EXPAND".
			return new Intent(prefix() + "action." + action, null, AppHost.app(), cls);
		}

		int array(String name) {
			// The array is looked up by name, for example "Audio370200_track_files". getIdentifier
			// returns 0 when no such array exists.
			return AppHost.app().getResources().getIdentifier(this.name + "_track_" + name, "array", AppHost.app().getPackageName());
		}

		Intent expandIntent(String filename) {
			// This carries the four array resource ids plus a file name and SAVE_AFTER_EXPANDING,
			// so a successful EXPAND is followed by PLAYLIST_SAVED.
			return intent("EXPAND").putExtra(X + "FILES_RES_ID", array("files")).putExtra(X + "TITLES_RES_ID", array("titles"))
					.putExtra(X + "DESCRIPTIONS_RES_ID", array("descriptions")).putExtra(X + "TRACK_TYPES_RES_ID", array("types"))
					.putExtra(X + "FILENAME", filename).putExtra(X + "SAVE_AFTER_EXPANDING", true);
		}

		/** The bare playlist a screen hands over before EXPAND. */
		Playlist skeleton(String assetFolder) {
			// Only the id and the asset folder are set; the skeleton holds no tracks.
			Playlist.Builder builder = new Playlist.Builder(AppHost.app());
			builder.id = P + name;
			builder.assetFolder = assetFolder;
			return builder.build();
		}
	}

	private static final Manager M00 = new Manager("370200", Audio370200_PlaylistManager.class,
			Audio370200_PlaylistManager::setCurrentPlaylist, Audio370200_PlaylistManager::getCurrentPlaylist, Audio370200_PlaylistManager::isLoadingOrExpanding,
			Audio370200_PlaylistManager::createLoadIntent);
	private static final Manager M01 = new Manager("370201", Audio370201_PlaylistManager.class,
			Audio370201_PlaylistManager::setLoadedPlaylist, Audio370201_PlaylistManager::getLoadedPlaylist, Audio370201_PlaylistManager::isLoadingOrExpanding,
			Audio370201_PlaylistManager::createLoadIntent);
	private static final Manager M08 = new Manager("370208", Audio370208_PlaylistManager.class,
			Audio370208_PlaylistManager::setCurrentPlaylist, Audio370208_PlaylistManager::getCurrentPlaylist, Audio370208_PlaylistManager::isLoadingOrExpanding,
			Audio370208_PlaylistManager::createLoadIntent);
	private static final Manager M11 = new Manager("370211", Audio370211_PlaylistManager.class,
			Audio370211_PlaylistManager::setCurrentPlaylist, Audio370211_PlaylistManager::getCurrentPlaylist, Audio370211_PlaylistManager::isLoadingOrExpanding,
			Audio370211_PlaylistManager::createLoadIntent);
	private static final List<Manager> ALL = Arrays.asList(M00, M01, M08, M11);

	/**
	 * Recorded event strings in arrival order. await() returns them and clears the list.
	 */
	private final List<String> events = new ArrayList<>();
	/**
	 * Controllers of screens still running; tearDown pauses, stops and destroys them.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<>();
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String status = intent.getStringExtra(X + "STATUS");
			// For example, the action
			// "...Audio370200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" with STATUS
			// "NOT_FOUND" becomes "Audio370200 PLAYLIST_NOT_LOADED NOT_FOUND". The cut ends at
			// ".PlaylistManager", because the uppercase ".PLAYLIST" after "broadcast" does not
			// match ".Pl".
			events.add(action.substring(action.indexOf("Audio"), action.indexOf(".Pl")) + " "
					+ action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
		}
	};

	@Before
	public void setUp() throws Exception {
		AppHost.install();
		IntentFilter filter = new IntentFilter();
		for (Manager m : ALL) {
			// Clearing each static playlist keeps a list from another test from reaching this one.
			m.set.accept(null);
			for (String b : BROADCASTS) {
				filter.addAction(m.prefix() + "broadcast." + b);
			}
		}
		// Broadcasts that carry categories match an IntentFilter only if it lists each of them.
		// Adding DEFAULT lets broadcasts with that category through, while broadcasts without
		// categories match regardless.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(AppHost.app()).registerReceiver(recorder, filter);
	}

	@After
	public void tearDown() {
		for (ActivityController<?> screen : screens) {
			screen.pause().stop().destroy();
		}
		// Pumping lets the saves and broadcasts triggered by destroying the screens finish before
		// the receiver is removed.
		AppHost.pump();
		LocalBroadcastManager.getInstance(AppHost.app()).unregisterReceiver(recorder);
		for (Manager m : ALL) {
			m.set.accept(null);
		}
	}

	private void send(Manager m, Intent intent) {
		// onStartCommand is called directly on the service instance from AppHost, with flags 0 and
		// start id 1.
		AppHost.service(m.cls).onStartCommand(intent, 0, 1);
	}

	/** Pumps until the expected event has come, then returns the events since the last call. */
	private List<String> await(String expected) {
		// A 20-second deadline fails the test with the events seen so far, instead of hanging when
		// the expected event never comes.
		long end = System.currentTimeMillis() + 20000;
		while (!events.contains(expected)) {
			assertTrue("waiting for " + expected + ", got " + events, System.currentTimeMillis() < end);
			AppHost.pump(20);
		}
		// One more pump lets events sent right after the expected one into the returned list, so
		// exact-list assertions also catch extra broadcasts.
		AppHost.pump();
		List<String> seen = new ArrayList<>(events);
		events.clear();
		return seen;
	}

	private AppCompatActivity start(Class<? extends AppCompatActivity> cls) {
		// setup() takes the screen through create, start and resume. The controller is kept so the
		// screen can be torn down later.
		screens.add(Robolectric.buildActivity(cls).setup());
		return (AppCompatActivity) screens.get(screens.size() - 1).get();
	}

	/** Stops the screen started last, which saves an expandable playlist. */
	private void stopLast(Manager m) {
		// Removing the controller here keeps tearDown from destroying this screen a second time.
		screens.remove(screens.size() - 1).pause().stop().destroy();
		await(m.name + " PLAYLIST_SAVED");
	}

	private static List<String> rows(AppCompatActivity activity) {
		PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
		List<String> titles = new ArrayList<>();
		// This returns an empty list when the screen has no adapter.
		for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
			titles.add(adapter.getItem(i).title);
		}
		return titles;
	}

	private static File file(Manager m) {
		return new File(AppHost.app().getFilesDir(), m.file());
	}

	private static JSONObject json(Manager m) throws Exception {
		return new JSONObject(new String(Files.readAllBytes(file(m).toPath()), StandardCharsets.UTF_8));
	}

	private static void write(Manager m, String text) throws Exception {
		Files.write(file(m).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** The screen's refresh item, null when its menu has none. */
	private static MenuItem refreshItem(AppCompatActivity activity) throws Exception {
		// refreshMenuItem is a private field of the screen, read through reflection.
		Field field = activity.getClass().getDeclaredField("refreshMenuItem");
		field.setAccessible(true);
		return (MenuItem) field.get(activity);
	}

	/** Opens a named pipe for writing, which waits until the manager has opened it for reading. */
	private static FileOutputStream openWriter(File fifo) throws Exception {
		ExecutorService opener = Executors.newSingleThreadExecutor();
		try {
			// Opening the pipe happens on another thread, so the 20-second get fails with a
			// TimeoutException instead of blocking the test forever.
			return opener.submit(() -> new FileOutputStream(fifo)).get(20, TimeUnit.SECONDS);
		} finally {
			opener.shutdown();
		}
	}

	private static final List<String> EXPANDED_TITLES = Arrays.asList("Track 1", "Track 2", "Track 3");

	/** First start: no file, so the screen expands the .m3u and the manager saves it; the next start loads the file. */
	@Test
	public void expandableScreensExpandOnFirstStartAndLoadTheSavedFileNext() throws Exception {
		// Only Audio370200 and Audio370208 expand an .m3u, so only their screens reach the manager
		// on start.
		for (Manager m : Arrays.asList(M00, M08)) {
			AppCompatActivity first = start(m == M00 ? Audio370200.class : Audio370208.class);
			// No file exists yet, so the first event is NOT_FOUND, followed by the expansion and
			// its save.
			assertEquals(Arrays.asList(m.name + " PLAYLIST_NOT_LOADED NOT_FOUND", m.name + " PLAYLIST_EXPANDED",
					m.name + " PLAYLIST_SAVED"), await(m.name + " PLAYLIST_SAVED"));
			assertEquals(EXPANDED_TITLES, rows(first));
			JSONObject saved = json(m);
			assertEquals(3, saved.getJSONArray("tracks").length());
			// The saved assetFolder is a path; only its last segment is compared.
			assertEquals("playlist_837433_245788_" + m.screen, new File(saved.getString("assetFolder")).getName());
			assertEquals("track_01.ogg", saved.getJSONArray("tracks").getJSONObject(0).getString("uri"));
			// Stopping saves again, so the next start finds a file.
			stopLast(m);

			AppCompatActivity next = start(first.getClass());
			List<String> seen = await(m.name + " PLAYLIST_LOADED");
			// Loading the saved file must not expand again.
			assertFalse(seen.toString(), seen.contains(m.name + " PLAYLIST_EXPANDED"));
			assertEquals(EXPANDED_TITLES, rows(next));
			assertEquals(3, m.get.get().size());
			stopLast(m);
		}
	}

	/** A file older than the screen's one-day limit is STALE, not shown, and re-expanded; a corrupt one is ERROR_LOADING. */
	@Test
	public void staleOrCorruptFileIsNotUsedAndTheScreenExpandsAgain() throws Exception {
		start(Audio370208.class);
		await("Audio370208 PLAYLIST_SAVED");
		stopLast(M08);

		JSONObject old = json(M08);
		// The file is now two days old, past the screen's one-day limit. The changed title would
		// show up in the rows if the stale file were used.
		old.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
		old.getJSONArray("tracks").getJSONObject(0).put("title", "From the stale file");
		write(M08, old.toString());
		AppCompatActivity screen = start(Audio370208.class);
		List<String> seen = await("Audio370208 PLAYLIST_SAVED");
		assertEquals("Audio370208 PLAYLIST_NOT_LOADED STALE", seen.get(0));
		assertTrue(seen.toString(), seen.contains("Audio370208 PLAYLIST_EXPANDED"));
		assertEquals(EXPANDED_TITLES, rows(screen));
		// The re-expansion saved again, writing a new timestamp.
		assertNotEquals(old.getLong("timestamp"), json(M08).getLong("timestamp"));
		stopLast(M08);

		// Truncated JSON cannot be parsed, so LOAD reports ERROR_LOADING and the screen expands
		// instead.
		write(M08, "{\"timestamp\": 1, \"tracks\": [");
		screen = start(Audio370208.class);
		assertEquals("Audio370208 PLAYLIST_NOT_LOADED ERROR_LOADING", await("Audio370208 PLAYLIST_SAVED").get(0));
		assertEquals(EXPANDED_TITLES, rows(screen));
	}

	/** The refresh item expands the playlist again, its spinner showing until PLAYLIST_EXPANDED. */
	@Test
	public void refreshMenuItemReExpandsWithItsSpinner() throws Exception {
		for (Class<? extends AppCompatActivity> cls : Arrays.asList(Audio370200.class, Audio370208.class)) {
			String screen = cls.getSimpleName();
			AppCompatActivity activity = start(cls);
			await(screen + " PLAYLIST_SAVED");
			MenuItem refresh = refreshItem(activity);
			assertFalse(refresh.isActionViewExpanded());

			assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
			// An expanded action view means the spinner is showing while the expansion runs.
			assertTrue(refresh.isActionViewExpanded());
			// A refresh sends only EXPAND, which saves afterward; there is no LOAD.
			assertEquals(Arrays.asList(screen + " PLAYLIST_EXPANDED", screen + " PLAYLIST_SAVED"), await(screen + " PLAYLIST_SAVED"));
			assertFalse(refresh.isActionViewExpanded());
			assertEquals(EXPANDED_TITLES, rows(activity));
		}
	}

	/** Screens built from their arrays show no refresh item and load nothing. */
	@Test
	public void arrayScreensBuildTheirPlaylistWithoutTheManager() throws Exception {
		for (Class<? extends AppCompatActivity> cls : Arrays.asList(Audio370201.class, Audio370211.class)) {
			AppCompatActivity activity = start(cls);
			AppHost.pump();
			assertEquals(EXPANDED_TITLES, rows(activity));
			assertEquals(null, refreshItem(activity));
		}
		// None of the four managers broadcast anything while the array screens started.
		assertEquals(new ArrayList<String>(), events);
	}

	/** Each manager expands, saves and loads its own playlist with the intents the screens send. */
	@Test
	public void eachManagerExpandsSavesAndLoadsItsPlaylist() throws Exception {
		for (Manager m : ALL) {
			String s = m.name;
			// The skeleton is handed over the same way a screen does before EXPAND.
			m.set.accept(m.skeleton(m.folder()));
			// The player service, holding the bare list, takes the expanded one.
			AudioService player = AppHost.service(AudioService.class);
			// The player holds the exact instance the manager will replace, so the identity check
			// below shows the manager passed its expanded list to the service.
			player.setPlaylist(m.get.get());
			send(m, m.expandIntent(m.file()));
			assertEquals(Arrays.asList(s + " PLAYLIST_EXPANDED", s + " PLAYLIST_SAVED"), await(s + " PLAYLIST_SAVED"));
			Playlist expanded = m.get.get();
			assertTrue(player.getPlaylist() == expanded);
			assertEquals(3, expanded.size());
			assertEquals("track_01.ogg", new File(expanded.getItem(0).uri).getName());
			assertTrue(file(m).exists());

			// Changing the current index and the repeat mode before SAVE lets the LOAD below show
			// that both are stored in the file.
			expanded.setCurrentIndex(2);
			expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
			send(m, m.intent("SAVE").putExtra(X + "FILENAME", m.file()));
			assertEquals(Arrays.asList(s + " PLAYLIST_SAVED"), await(s + " PLAYLIST_SAVED"));

			// Clearing the static means the playlist read after LOAD can only come from the file.
			m.set.accept(null);
			// The player service, holding this playlist, takes the loaded instance.
			Intent load = m.load.apply(AppHost.app(), m.file());
			send(m, load);
			assertEquals(Arrays.asList(s + " PLAYLIST_LOADED"), await(s + " PLAYLIST_LOADED"));
			Playlist loaded = m.get.get();
			assertTrue(player.getPlaylist() == loaded);
			// The player's playlist is cleared so the later loads in this loop start from a player
			// holding nothing.
			player.setPlaylist(null);
			assertTrue(loaded.matches(expanded));
			assertEquals(2, loaded.getCurrentIndex());
			assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
			assertEquals(expanded.assetFolder, loaded.assetFolder);
			assertEquals(expanded.getItem(0).trackType, loaded.getItem(0).trackType);

			// createLoadIntent sets no age limit: a two-day-old file still loads.
			JSONObject old = json(m);
			old.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
			write(m, old.toString());
			send(m, load);
			assertEquals(Arrays.asList(s + " PLAYLIST_LOADED"), await(s + " PLAYLIST_LOADED"));
			// With MAX_AGE_MILLISECS set to one day, the same two-day-old file is reported STALE.
			send(m, m.intent("LOAD").putExtra(X + "FILENAME", m.file()).putExtra(X + "MAX_AGE_MILLISECS", 86400000L));
			assertEquals(Arrays.asList(s + " PLAYLIST_NOT_LOADED STALE"), await(s + " PLAYLIST_NOT_LOADED STALE"));
		}
	}

	/** Missing, corrupt and absent inputs give the status the managers name. */
	@Test
	public void eachManagerReportsItsErrors() throws Exception {
		for (Manager m : ALL) {
			String s = m.name;
			// This manager's file has not been written in this test, so LOAD reports NOT_FOUND.
			send(m, m.intent("LOAD").putExtra(X + "FILENAME", m.file()));
			assertEquals(Arrays.asList(s + " PLAYLIST_NOT_LOADED NOT_FOUND"), await(s + " PLAYLIST_NOT_LOADED NOT_FOUND"));
			write(m, "not a playlist");
			send(m, m.intent("LOAD").putExtra(X + "FILENAME", m.file()));
			assertEquals(Arrays.asList(s + " PLAYLIST_NOT_LOADED ERROR_LOADING"), await(s + " PLAYLIST_NOT_LOADED ERROR_LOADING"));
			// A LOAD without FILENAME is reported on the ERROR broadcast, not PLAYLIST_NOT_LOADED.
			send(m, m.intent("LOAD"));
			assertEquals(Arrays.asList(s + " ERROR ERROR_LOADING"), await(s + " ERROR ERROR_LOADING"));

			// setUp cleared the static playlist, so SAVE and EXPAND have nothing to work on and
			// report ERROR.
			send(m, m.intent("SAVE").putExtra(X + "FILENAME", m.file()));
			assertEquals(Arrays.asList(s + " ERROR ERROR_SAVING"), await(s + " ERROR ERROR_SAVING"));
			send(m, m.expandIntent(m.file()));
			assertEquals(Arrays.asList(s + " ERROR ERROR_EXPANDING"), await(s + " ERROR ERROR_EXPANDING"));
			Playlist skeleton = m.skeleton("no/such/folder");
			m.set.accept(skeleton);
			send(m, m.expandIntent(m.file()));
			// Only the screens whose arrays hold a playlist file need the asset folder to expand.
			if (m == M00 || m == M08) {
				assertEquals(Arrays.asList(s + " ERROR ERROR_EXPANDING"), await(s + " ERROR ERROR_EXPANDING"));
				// A failed expansion leaves the handed-over skeleton in place.
				assertTrue(m.get.get() == skeleton);
			} else {
				assertEquals(Arrays.asList(s + " PLAYLIST_EXPANDED", s + " PLAYLIST_SAVED"), await(s + " PLAYLIST_SAVED"));
			}
			// After all these failures, the manager is neither loading nor expanding.
			assertFalse(m.loading.apply(AppHost.app()));
		}
	}

	/** A remote .pls or .m3u entry becomes the tracks it lists, relative entries resolved against the list's url. */
	@Test
	public void expanderResolvesRemotePlsAndM3uLists() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The entries appear out of order. File1 is relative and titled, while File2 is absolute
		// with no title. The expected result lists One first and gives entry 2 its file name as
		// title.
		String pls = "[playlist]\nFile2=http://example.invalid/two.mp3\nFile1=one.mp3\nTitle1=One\nNumberOfEntries=2\n";
		// CRLF line ends, an EXTINF title, a blank line and a root-relative "/b.mp3". The blank
		// line yields no track, and "/b.mp3" resolves against the host root, not /lists/.
		String m3u = "#EXTM3U\r\n#EXTINF:12,Song A\r\nsub/a.mp3\r\n\r\n/b.mp3\r\n";
		server.createContext("/lists/", exchange -> {
			byte[] body = (exchange.getRequestURI().getPath().endsWith(".pls") ? pls : m3u).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
			expander.owner = "owner";
			Playlist list = expander.expand(AppHost.app(), "folder", new String[] {base + "/lists/radio.pls", base + "/lists/x.m3u", "http://example.invalid/live"},
					new String[] {"Radio", "Songs", "Live"}, new String[] {"d1", "d2", "d3"}, new String[] {"Playlist", " playlist ", "stream"}).build();
			List<String> got = new ArrayList<>();
			for (int i = 0; i < list.size(); i++) {
				AudioItem item = list.getItem(i);
				got.add(item.uri + " " + item.title + " " + item.description + " " + item.trackType);
			}
			assertEquals(Arrays.asList(base + "/lists/one.mp3 One d1 URL", "http://example.invalid/two.mp3 two.mp3 d1 URL",
					base + "/lists/sub/a.mp3 Song A d2 URL", base + "/b.mp3 b.mp3 d2 URL", "http://example.invalid/live Live d3 STREAM"), got);
			assertEquals("folder", list.assetFolder);
			assertEquals("owner", list.owner);
			assertEquals("id", list.id);
			// A list that can't be fetched gives no playlist.
			assertEquals(null, new Playlist.PlaylistExpander("id", "name").expand(AppHost.app(), "folder", new String[] {base + "/missing/x.m3u"},
					new String[] {""}, new String[] {""}, new String[] {"playlist"}).build());
		} finally {
			server.stop(0);
		}
	}

	/** A screen that starts while its manager loads waits for that load's broadcast instead of sending another LOAD. */
	@Test
	public void screenStartedDuringALoadWaitsForIt() throws Exception {
		M00.set.accept(M00.skeleton(M00.folder()));
		// Expanding into source.json first produces valid saved bytes to feed through the pipe
		// later.
		send(M00, M00.expandIntent("source.json"));
		await("Audio370200 PLAYLIST_SAVED");
		byte[] saved = Files.readAllBytes(new File(AppHost.app().getFilesDir(), "source.json").toPath());
		// mkfifo puts a named pipe at the manager's file name, so the next LOAD blocks while
		// reading it until the test writes.
		assertEquals(0, new ProcessBuilder("mkfifo", file(M00).getPath()).start().waitFor());
		send(M00, M00.load.apply(AppHost.app(), M00.file()));
		// Once the writer is open, the manager is inside its read, which the three state queries
		// below then observe.
		FileOutputStream writer = openWriter(file(M00));
		assertTrue(Audio370200_PlaylistManager.isLoadingOrExpanding(AppHost.app()));
		assertFalse(Audio370200_PlaylistManager.isExpanding(AppHost.app()));
		assertFalse(Audio370200_PlaylistManager.isSavingOrExpanding(AppHost.app()));
		// The screen starts while the load is still blocked on the pipe.
		AppCompatActivity screen = start(Audio370200.class);
		writer.write(saved);
		// Closing the writer gives the reader end of file, so the load can finish with the saved
		// bytes.
		writer.close();
		// The pipe is removed once written, so the file name no longer points at a pipe when the
		// events that follow are awaited.
		assertTrue(file(M00).delete());
		// A single PLAYLIST_LOADED shows the screen sent no second LOAD.
		assertEquals(Arrays.asList("Audio370200 PLAYLIST_LOADED", "Audio370200 PLAYLIST_SAVED"), await("Audio370200 PLAYLIST_SAVED"));
		assertEquals(EXPANDED_TITLES, rows(screen));
		assertFalse(Audio370200_PlaylistManager.isLoadingOrExpanding(AppHost.app()));
	}

	/** CANCEL, sent while a LOAD reads its file, ends it and the EXPAND queued behind it with their CANCELLED status. */
	@Test
	public void cancelStopsTheRunningJob() throws Exception {
		for (Manager m : ALL) {
			String s = m.name;
			// Each manager gets its own pipe, so one blocked reader cannot affect another
			// manager's test.
			File fifo = new File(AppHost.app().getFilesDir(), "fifo_" + m.screen);
			assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
			m.set.accept(m.skeleton(m.folder()));
			// LOAD blocks on the pipe, and the EXPAND sent next waits behind it.
			send(m, m.intent("LOAD").putExtra(X + "FILENAME", fifo.getName()));
			send(m, m.expandIntent(m.file()));
			FileOutputStream writer = openWriter(fifo);
			assertTrue(m.loading.apply(AppHost.app()));
			// CANCEL arrives while the read is still blocked on the pipe.
			send(m, m.intent("CANCEL"));
			// Closing the writer unblocks the read so the cancelled load can end.
			writer.close();
			assertEquals(Arrays.asList(s + " ERROR CANCELLED_LOADING", s + " ERROR CANCELLED_EXPANDING"), await(s + " ERROR CANCELLED_EXPANDING"));
			assertFalse(m.loading.apply(AppHost.app()));
			// The cancelled EXPAND never reached its save, so no playlist file was written.
			assertFalse(file(m).exists());
		}
	}
}
