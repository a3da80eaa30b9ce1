/*
 * Runs the cache service, the downloader and two screens against an in-process HTTP server on
 * loopback, under Robolectric, with AppHost delivering started intents. setUp starts the server,
 * empties the map registry, installs AppHost and registers a receiver that records every cache and
 * downloader broadcast in order. Tests send intents, pump, then check broadcasts, service state
 * and files on disk. One of the served paths stalls until the release latch opens, so tests can
 * act while a download is in progress.
 */
package com.ralbeno.ost.drakulacantik;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AudioCacheService, FileDownloader and the cache files, against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Prefix of every action and extra name the tests build by hand.
	 */
	private static final String P = "com.ralbeno.ost.drakulacantik.";
	private static final String CACHE_FILE = "audio_cache.dat";
	private static final CacheItem.CacheStatus DOWNLOADED = CacheItem.CacheStatus.DOWNLOADED;

	/**
	 * 5 MiB plus 7 bytes, so the last of the 2 MiB progress steps checked in the downloader test
	 * is a partial one.
	 */
	private final byte[] song = new byte[5 * 1024 * 1024 + 7];
	/**
	 * Holds /slow.mp3 after its first 1000 bytes; it is opened once per test, in tearDown at the
	 * latest.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Written by server threads while the test thread reads it, hence a concurrent list.
	 */
	private final List<String> accepts = new CopyOnWriteArrayList<>();
	/**
	 * Filled by the receiver on the main looper, which the test thread runs while pumping.
	 */
	private final List<Intent> heard = new ArrayList<>();
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		// A repeating pattern, so a truncated or shifted copy fails assertArrayEquals.
		for (int i = 0; i < song.length; i++) song[i] = (byte) (i * 31);
		// Port 0 takes any free port on loopback; url() reads the one chosen.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// A pool, so a stalled /slow.mp3 handler does not hold up other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::serve);
		server.start();
		// The map registry is process-wide: earlier tests' maps must not take part
		AudioCacheService.registerMap(CACHE_FILE, null);
		// install replaces the LocalBroadcastManager, so it must run before listen registers the
		// receiver.
		AppHost.install();
		listen();
	}

	/** Records the cache service's and the downloader's broadcasts (AppHost.install gives a new LocalBroadcastManager). */
	private void listen() {
		IntentFilter filter = new IntentFilter();
		for (String a : "ALREADY_IN_CACHE DOWNLOADED LOADED SAVED DELETED ERROR".split(" ")) filter.addAction(P + "AudioCache.broadcast." + a);
		for (String a : "DOWNLOADING PROGRESS DOWNLOADED CANCELLED ERROR".split(" ")) filter.addAction(P + "FileDownloader.broadcast." + a);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(AppHost.app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		// Opening the latch first lets a stalled handler finish before the server stops.
		release.countDown();
		server.stop(0);
		// The shared instances are destroyed and both map names used are unregistered, since
		// AppHost and the registry outlive the test.
		AppHost.service(FileDownloader.class).onDestroy();
		AppHost.service(AudioCacheService.class).onDestroy();
		AudioCacheService.registerMap(CACHE_FILE, null);
		AudioCacheService.registerMap("other.dat", null);
	}

	/** /song.mp3: audio; /page.mp3: an HTML page; /slow.mp3: 3 MB of audio, all but 1000 bytes sent once released. */
	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		// One entry per request, so tests count requests with accepts.size().
		accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
		boolean page = path.equals("/page.mp3"), slow = path.equals("/slow.mp3");
		// 3 << 20 is 3,145,728 bytes, taken from the start of song.
		byte[] body = page ? "<html>Not found</html>".getBytes("UTF-8") : slow ? Arrays.copyOf(song, 3 << 20) : song;
		exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
		// The full length is declared up front, so the client keeps reading while /slow.mp3
		// stalls.
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		// Only 1000 bytes go out before the wait; the flush gets them and the headers to the
		// client.
		out.write(body, 0, slow ? 1000 : body.length);
		out.flush();
		if (slow) {
			try {
				// If nobody opens the latch, the rest is sent after 20 s anyway.
				release.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			out.write(body, 1000, body.length - 1000);
		}
		out.close();
	}

	private String url(String path) {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
	}

	/** The intents the screens send when the cache service is not bound. */
	private static void send(String action, String url) {
		// Robolectric only records the start; AppHost.pump delivers it.
		AppHost.app().startService(new Intent(P + "AudioCache.action." + action, null, AppHost.app(), AudioCacheService.class)
				.putExtra(P + "extra.FROM_URI", url));
	}

	private List<Intent> heard(String action) {
		List<Intent> found = new ArrayList<>();
		for (Intent intent : heard) {
			if ((P + action).equals(intent.getAction())) found.add(intent);
		}
		return found;
	}

	/** The service as a screen leaves it when it binds: audio_cache.dat selected. */
	private AudioCacheService cacheService() {
		AudioCacheService service = AppHost.service(AudioCacheService.class);
		service.selectFile(CACHE_FILE);
		AppHost.pump();
		return service;
	}

	/** DOWNLOAD, waiting until the map is saved after it; gives the cached file's path. */
	private String download(AudioCacheService service, String url) {
		send("DOWNLOAD", url);
		// The map is saved after DOWNLOADED, so both are awaited before the file is read back.
		AppHost.pumpUntil("DOWNLOADED and SAVED", () -> !heard("AudioCache.broadcast.DOWNLOADED").isEmpty()
				&& !heard("AudioCache.broadcast.SAVED").isEmpty());
		return service.getPath(url);
	}

	private static void setNetwork(NetworkInfo info) {
		// null leaves the app with no active network.
		shadowOf((ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
	}

	@Test
	public void downloadIsCachedAndSavedThenAnsweredFromTheCache() throws Exception {
		AudioCacheService service = cacheService();
		String url = url("/song.mp3");
		String path = download(service, url);

		Intent done = heard("AudioCache.broadcast.DOWNLOADED").get(0);
		assertEquals(url, done.getStringExtra(P + "extra.FROM_URI"));
		assertEquals(path, done.getStringExtra(P + "extra.TO_PATH"));
		// Cached files go to cacheDir/audio_cache under the url's last path segment.
		assertEquals(new File(AppHost.app().getCacheDir(), "audio_cache/song.mp3").getPath(), path);
		assertArrayEquals(song, Files.readAllBytes(new File(path).toPath()));
		assertEquals(Arrays.asList("audio/*"), accepts);
		assertTrue(service.isCached(url));
		assertEquals(DOWNLOADED, service.getItem(url).status);
		// Read straight from the saved file, not through the service, to check what was written.
		AudioCacheMap saved = AudioCacheLoader.read(AppHost.app(), CACHE_FILE);
		assertTrue(saved.isCached(url));
		assertEquals(path, saved.getPath(url));

		// A second DOWNLOAD of a cached url makes no request, answers ALREADY_IN_CACHE and leaves
		// the entry READY.
		send("DOWNLOAD", url);
		AppHost.pump();
		assertEquals(path, heard("AudioCache.broadcast.ALREADY_IN_CACHE").get(0).getStringExtra(P + "extra.TO_PATH"));
		assertEquals(1, accepts.size());
		assertEquals(CacheItem.CacheStatus.READY, service.getItem(url).status);
		// no download left running: the foreground notification is gone
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void cancelledDownloadEndsCancelledWithoutAFile() throws Exception {
		AudioCacheService service = cacheService();
		String url = url("/slow.mp3");
		send("DOWNLOAD", url);
		AppHost.pumpUntil("DOWNLOADING", () -> service.getItem(url).status == CacheItem.CacheStatus.DOWNLOADING);
		// Called once the download is under way and stalled on the server's wait.
		service.cancelDownload(url);
		// the worker waits on the stalled reply: wait for the cancel to be handed on, not for quiet
		AppHost.pumpUntil("the cancel", () -> shadowOf(AppHost.app()).peekNextStartedService() == null);
		// The reply resumes only after the cancel has been handed on, so the worker sees the
		// cancel before the body ends.
		release.countDown();
		AppHost.pumpUntil("the downloader to stop", () -> heard("FileDownloader.broadcast.CANCELLED").size() == 2);

		assertEquals(CacheItem.CacheStatus.CANCELLED, service.getItem(url).status);
		assertFalse(service.isCached(url));
		// getPath still answers for an uncached url, and its partial file must be gone.
		assertFalse(new File(service.getPath(url)).exists());
		assertTrue(heard("AudioCache.broadcast.DOWNLOADED").isEmpty());
		assertTrue(heard("FileDownloader.broadcast.ERROR").isEmpty());
	}

	@Test
	public void htmlReplyIsRefusedAndNoNetworkStartsNothing() throws Exception {
		AudioCacheService service = cacheService();
		String url = url("/page.mp3");
		send("DOWNLOAD", url);
		// Waits on the status and reads the last ERROR below, since more than one may be
		// broadcast.
		AppHost.pumpUntil("ERROR", () -> service.getItem(url).status == CacheItem.CacheStatus.ERROR);
		List<Intent> errors = heard("AudioCache.broadcast.ERROR");
		String message = errors.get(errors.size() - 1).getStringExtra(P + "extra.ERROR_MESSAGE");
		// The refused mime type appears in the message, which also serves as the assertion's
		// failure text.
		assertTrue(message, message.contains("text/html"));
		assertFalse(service.isCached(url));
		assertFalse(new File(service.getPath(url)).exists());

		// With no network the DOWNLOAD leaves no entry and sends no request, so accepts still
		// holds only the page request.
		setNetwork(null);
		String other = url("/song.mp3");
		send("DOWNLOAD", other);
		AppHost.pump();
		assertFalse(service.isTracked(other));
		assertEquals(1, accepts.size());
	}

	@Test
	public void deleteRemovesTheFileAndBroadcastsDeleted() throws Exception {
		AudioCacheService service = cacheService();
		String url = url("/song.mp3");
		String path = download(service, url);

		// deleting needs no network
		setNetwork(null);
		send("DELETE", url);
		AppHost.pumpUntil("DELETED", () -> !heard("AudioCache.broadcast.DELETED").isEmpty());
		Intent deleted = heard("AudioCache.broadcast.DELETED").get(0);
		assertEquals(url, deleted.getStringExtra(P + "extra.FROM_URI"));
		assertEquals(path, deleted.getStringExtra(P + "extra.TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(url));
		// The entry stays tracked and back to READY while its file is gone.
		assertEquals(CacheItem.CacheStatus.READY, service.getItem(url).status);
	}

	@Test
	public void savedCacheLoadsBackTheSameEntries() throws Exception {
		AudioCacheService first = cacheService();
		String url = url("/song.mp3");
		String path = download(first, url);
		// Entries need not be urls; these two check that status and progress survive a save.
		first.setStatus("track_01.ogg", CacheItem.CacheStatus.PAUSED);
		first.setProgress("track_01.ogg", 42);
		// Cleared so the SAVED awaited next comes from SAVE_CACHE, not from the download's save.
		heard.clear();
		AppHost.app().startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, AppHost.app(), AudioCacheService.class));
		AppHost.pumpUntil("SAVED", () -> !heard("AudioCache.broadcast.SAVED").isEmpty());

		// a new process: nothing registered, a new service; a screen selects the file, then it is loaded again
		first.onDestroy();
		// With the registry empty, the second service must read the map from the file.
		AudioCacheService.registerMap(CACHE_FILE, null);
		AppHost.install();
		// install replaced the broadcast manager, so the receiver is registered again.
		listen();
		AudioCacheService second = cacheService();
		AppHost.app().startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, AppHost.app(), AudioCacheService.class));
		AppHost.pump();
		// Two LOADED since the clear: one from selecting the file and one from LOAD_CACHE.
		assertEquals(2, heard("AudioCache.broadcast.LOADED").size());
		assertTrue(second.isCached(url));
		assertEquals(path, second.getPath(url));
		assertEquals(DOWNLOADED, second.getItem(url).status);
		assertEquals(CacheItem.CacheStatus.PAUSED, second.getItem("track_01.ogg").status);
		assertEquals(42, second.getItem("track_01.ogg").progress);
	}

	@Test
	public void mergeCacheTakesInTheOldFileAndDeletesIt() throws Exception {
		// an older version kept one cache file per screen
		AudioCacheMap old = new AudioCacheMap(null);
		old.setStatus("track_03.ogg", CacheItem.CacheStatus.STOPPED);
		old.setProgress("track_03.ogg", 7);
		// Written under the old per-screen name, to be merged.
		AudioCacheSaver.write(AppHost.app(), "Audio370200_cache.dat", old);
		AudioCacheService service = cacheService();
		service.setStatus("track_01.ogg", CacheItem.CacheStatus.PAUSED);

		// The merge runs asynchronously, and the deletion of the old file marks its end.
		service.mergeCache("Audio370200_cache.dat");
		AppHost.pumpUntil("the old file to go", () -> !AppHost.app().getFileStreamPath("Audio370200_cache.dat").exists());
		assertEquals(CacheItem.CacheStatus.STOPPED, service.getItem("track_03.ogg").status);
		assertEquals(7, service.getItem("track_03.ogg").progress);
		// Entries already in the map survive the merge.
		assertEquals(CacheItem.CacheStatus.PAUSED, service.getItem("track_01.ogg").status);
		// The merge ends with a LOADED broadcast.
		assertEquals(P + "AudioCache.broadcast.LOADED", heard.get(heard.size() - 1).getAction());

		// merged once: a file of that name that turns up again is left alone
		AudioCacheSaver.write(AppHost.app(), "Audio370200_cache.dat", old);
		heard.clear();
		service.mergeCache("Audio370200_cache.dat");
		AppHost.pump();
		assertTrue(heard.isEmpty());
		assertTrue(AppHost.app().getFileStreamPath("Audio370200_cache.dat").exists());
	}

	@Test
	public void downloadsAreKeptInTheCacheFileTheyWereStartedFor() throws Exception {
		// started by intent before any screen bound: kept when a screen then selects audio_cache.dat
		AudioCacheService service = AppHost.service(AudioCacheService.class);
		String early = url("/song.mp3"), slow = url("/slow.mp3");
		send("DOWNLOAD", early);
		// Waits on the map rather than on a broadcast.
		AppHost.pumpUntil("DOWNLOADED", () -> service.isCached(early));
		service.selectFile(CACHE_FILE);
		AppHost.pump();
		assertTrue(service.isCached(early));

		// a download that ends after the switch to another file is written into audio_cache.dat
		send("DOWNLOAD", slow);
		AppHost.pumpUntil("DOWNLOADING", () -> service.getItem(slow).status == CacheItem.CacheStatus.DOWNLOADING);
		// Taken before the switch, to compare with the path saved later.
		String path = service.getPath(slow);
		// Switching files saves the current map, hence the SAVED wait.
		service.selectFile("other.dat");
		AppHost.pumpUntil("SAVED", () -> !heard("AudioCache.broadcast.SAVED").isEmpty());
		release.countDown();
		// The second DOWNLOADED is the slow one, sent after the switch.
		AppHost.pumpUntil("DOWNLOADED", () -> heard("AudioCache.broadcast.DOWNLOADED").size() == 2);
		assertEquals(slow, heard("AudioCache.broadcast.DOWNLOADED").get(1).getStringExtra(P + "extra.FROM_URI"));
		// The map now selected, other.dat, does not hold it.
		assertFalse(service.isTracked(slow));
		AudioCacheMap saved = AudioCacheLoader.read(AppHost.app(), CACHE_FILE);
		assertTrue(saved.isCached(early));
		assertTrue(saved.isCached(slow));
		// All 3 MiB arrived, so the stalled rest was written after release.
		assertEquals(3 << 20, new File(saved.getPath(slow)).length());
		assertEquals(path, saved.getPath(slow));
	}

	@Test
	public void fileDownloaderHonoursCancelAndReportsProgress() throws Exception {
		// Drives FileDownloader directly, without the cache service.
		File slow = new File(AppHost.app().getCacheDir(), "slow.mp3");
		AppHost.app().startService(new Intent(AppHost.app(), FileDownloader.class)
				.putExtra(FileDownloader.EXTRA_FROM_URI, url("/slow.mp3")).putExtra(FileDownloader.EXTRA_TO_PATH, slow.getPath()));
		AppHost.pumpUntil("DOWNLOADING", () -> !heard("FileDownloader.broadcast.DOWNLOADING").isEmpty());
		// a cancel for another url is not this download's
		Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, AppHost.app(), FileDownloader.class);
		// (the worker waits on the stalled reply, so these wait for the cancel itself, not for quiet)
		AppHost.app().startService(new Intent(cancel).putExtra(FileDownloader.EXTRA_FROM_URI, url("/other.mp3")));
		AppHost.pumpUntil("the cancel", () -> shadowOf(AppHost.app()).peekNextStartedService() == null);
		// Drains the main looper so that any CANCELLED caused by the first cancel would already be
		// recorded.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(heard("FileDownloader.broadcast.CANCELLED").isEmpty());
		AppHost.app().startService(new Intent(cancel).putExtra(FileDownloader.EXTRA_FROM_URI, url("/slow.mp3")));
		// The matching cancel stops the stalled download.
		AppHost.pumpUntil("CANCELLED", () -> heard("FileDownloader.broadcast.CANCELLED").size() == 1);

		// queued behind the cancels: a download into a directory, named after the url
		AppHost.app().startService(new Intent(AppHost.app(), FileDownloader.class).putExtra(FileDownloader.EXTRA_FROM_URI,
				url("/song.mp3")).putExtra(FileDownloader.EXTRA_TO_PATH, AppHost.app().getCacheDir().getPath()));
		// Lets the stalled read return so the worker can finish the cancelled job and reach the
		// queued download.
		release.countDown();
		AppHost.pumpUntil("DOWNLOADED", () -> !heard("FileDownloader.broadcast.DOWNLOADED").isEmpty());
		assertEquals(2, heard("FileDownloader.broadcast.CANCELLED").size());
		// The cancelled download left no file behind.
		assertFalse(slow.exists());
		assertTrue(heard("FileDownloader.broadcast.ERROR").isEmpty());
		File file = new File(AppHost.app().getCacheDir(), "song.mp3");
		assertEquals(file.getPath(), heard("FileDownloader.broadcast.DOWNLOADED").get(0).getStringExtra(FileDownloader.EXTRA_TO_PATH));
		assertArrayEquals(song, Files.readAllBytes(file.toPath()));
		List<Long> progress = new ArrayList<>();
		for (Intent intent : heard("FileDownloader.broadcast.PROGRESS")) {
			// Every PROGRESS carries the full length as its total.
			assertEquals(song.length, intent.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, -1));
			progress.add(intent.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, -1));
		}
		// Progress comes per 2 MiB chunk: 2,097,152, then 4,194,304, then the whole 5,242,887
		// bytes.
		assertEquals(Arrays.asList(2L << 20, 4L << 20, (long) song.length), progress);

		// a cancel with no extras at all cancels whatever runs
		AppHost.app().startService(new Intent(cancel));
		AppHost.pumpUntil("CANCELLED", () -> heard("FileDownloader.broadcast.CANCELLED").size() == 3);
	}

	@Test
	public void screensBindTheCacheServiceAndReconcileItsEntries() throws Exception {
		// A connected Wi-Fi network, so the screens see the device as online.
		setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, NetworkInfo.State.CONNECTED));
		for (Class<? extends Activity> screen : Arrays.asList(Audio370211.class, Audio370200.class)) {
			// Each screen starts from an empty registry and a fresh AppHost, as in a new process.
			AudioCacheService.registerMap(CACHE_FILE, null);
			AppHost.install();
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
			AppHost.pump();
			PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter();
			// The first three playlist entries carry the three cases set up below.
			String gone = adapter.getItem(0).uri, present = adapter.getItem(1).uri, played = adapter.getItem(2).uri;
			AudioCacheService service = AppHost.service(AudioCacheService.class);
			File file = new File(AppHost.app().getCacheDir(), screen.getSimpleName() + ".mp3");
			// The file must be created anew, so a leftover file fails the test.
			assertTrue(file.createNewFile());
			// marked downloaded, file gone; finished downloading, file there; "playing" while nothing plays
			service.cacheMap.setPath(gone, new File(AppHost.app().getCacheDir(), "gone.mp3").getPath());
			service.setDownloaded(gone, true);
			service.cacheMap.setPath(present, file.getPath());
			service.setStatus(present, DOWNLOADED);
			service.setStatus(played, CacheItem.CacheStatus.PLAYING);

			// leaving the screen unbinds the cache service; coming back binds it and starts the cache task
			Field field = screen.getDeclaredField("cacheServiceConnection");
			field.setAccessible(true);
			Object connection = field.get(controller.get());
			// Bound while the screen is resumed.
			assertTrue(shadowOf(AppHost.app()).getBoundServiceConnections().contains(connection));
			controller.pause().stop();
			assertFalse(shadowOf(AppHost.app()).getBoundServiceConnections().contains(connection));
			controller.restart().resume();
			// After rebinding, the cache task drops the entry whose file is gone, keeps the one
			// whose file exists and turns PLAYING into STOPPED.
			AppHost.pumpUntil(screen.getSimpleName() + " cache task", () -> service.isCached(present) && !service.isCached(gone)
					&& service.getItem(played).status == CacheItem.CacheStatus.STOPPED);
			assertEquals(DOWNLOADED, service.getItem(present).status);
			// Destroyed and pumped so the next screen starts with nothing left running.
			controller.pause().stop().destroy();
			AppHost.pump();
		}
	}
}
