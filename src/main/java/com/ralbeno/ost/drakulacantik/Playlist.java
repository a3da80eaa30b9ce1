/*
 * Holds tracks and a current index, and turns repeat mode, shuffle mode and move source into the
 * next index: next() and previous() walk a play order that is either 0..n-1 or a shuffled array,
 * made lazily and rebuilt when the item count changes. Builder turns resource arrays straight into
 * items. PlaylistExpander does the same on a worker thread, but opens .m3u/.pls lists and adds one
 * item per listed entry. PlaylistStore round-trips a playlist through a JSON file, including its
 * modes and current index but not its shuffle order or player state. The expander and the store
 * expose volatile flags so another thread can watch progress and cancel.
 */
package com.ralbeno.ost.drakulacantik;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * An ordered list of {@link AudioItem}s with a current index and the repeat, shuffle and
 * playback modes that move it on.
 *
 * The screens build one from their four track arrays with {@link Builder}. The playlist managers
 * expand "playlist" entries (.m3u or .pls files) with {@link PlaylistExpander} and keep the result
 * in a JSON file through {@link PlaylistStore}.
 */
public class Playlist {

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	/** AUTOMATIC: the next track starts when one ends. */
	public enum PlaybackMode {
		AUTOMATIC
	}

	/** Who asks for the next track: the user (always moves) or the end of a track. */
	public enum MoveSource {
		MANUAL, AUTOMATIC
	}

	/** Track type names in the Audio3702xx_track_types arrays (compared ignoring case). */
	private static final String TYPE_ASSET = "asset";
	private static final String TYPE_URL = "url";
	private static final String TYPE_STREAM = "stream";
	/**
	 * Only PlaylistExpander treats this type specially; in Builder, createItem guesses URL or
	 * ASSET from the file for it.
	 */
	private static final String TYPE_PLAYLIST = "playlist";

	public String id;
	public String name;
	/** Asset directory of ASSET tracks: a track is opened as assetFolder + "/" + uri. */
	public String assetFolder;
	public String owner;
	public String source;
	public String description;
	public String version;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public PlaybackMode playbackMode = PlaybackMode.AUTOMATIC;
	/**
	 * PlaylistStore does not write this, so a playlist read back from a file always starts
	 * Stopped.
	 */
	public AudioService.State playerState = AudioService.State.Stopped;

	/**
	 * Never replaced after construction; Builder.build and readPlaylist each pass in a new list.
	 */
	private final List<AudioItem> items;
	/**
	 * setCurrentIndex does not check the range, so getItem and positionOf treat any out-of-range
	 * value like -1, as no track.
	 */
	private int currentIndex = -1;
	/** Play order in SHUFFLE mode (item indices); null until shuffle() first runs. */
	private int[] order;

	/**
	 * Only Builder and PlaylistStore create instances.
	 */
	private Playlist(List<AudioItem> items) {
		this.items = items;
	}

	/**
	 * Whether the track arrays hold a "playlist" entry, which the manager must expand. Entries are
	 * counted up to the shorter of the two arrays.
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesRes);
		String[] files = res.getStringArray(filesRes);
		int count = Math.min(types.length, files.length);
		for (int i = 0; i < count; i++) {
			// Trimmed so that resource entries written with spaces still match.
			if (TYPE_PLAYLIST.equalsIgnoreCase(types[i].trim())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Called before a screen compares its playlist with the service's. Playlists are only used
	 * from the main thread and the managers hand over whole new instances, so there is nothing to
	 * prepare; the hook is kept for the callers.
	 */
	public static void beginSync() {
	}

	public int size() {
		return items.size();
	}

	/** The item at index, or null when the index is out of range. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** -1 when no track is current. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		// -1 is never current, even when -1 is the index asked about.
		return currentIndex != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** Cache key of track index: its uri, or null out of range. */
	public String getTrackUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/** Index of the first item that is the same track, or -1. */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// The first match wins, so a track listed twice resolves to its earliest index.
			if (items.get(i).isSameTrack(item)) {
				return i;
			}
		}
		return -1;
	}

	/** Index of the first item with this uri, or -1. */
	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// A null uri never matches, so it gives -1.
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The same playlist identity (id); other may be null. */
	public boolean isSamePlaylist(Playlist other) {
		if (other == null) {
			return false;
		}
		// Two playlists whose ids are both null count as the same.
		return id == null ? other.id == null : id.equals(other.id);
	}

	/** The same playlist holding the same tracks in the same list order. */
	public boolean matches(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof Playlist)) {
			return false;
		}
		Playlist other = (Playlist) o;
		// Checking the size first keeps other.items.get(i) in range inside the loop.
		if (!isSamePlaylist(other) || other.items.size() != items.size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameTrack(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** Makes a new random play order for SHUFFLE mode. The current track comes first. */
	public void shuffle() {
		// Example: with items 0..3 and currentIndex 2, {0,1,3} is shuffled, say to {3,0,1}, then 2
		// is put in front, giving {2,3,0,1}. With no valid current index all indices are shuffled,
		// so order always has one entry per item.
		List<Integer> indices = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			if (i != currentIndex) {
				indices.add(i);
			}
		}
		Collections.shuffle(indices);
		if (isValidIndex(currentIndex)) {
			indices.add(0, currentIndex);
		}
		order = new int[indices.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = indices.get(i);
		}
	}

	/** True when both playlists would play their items in the same order. */
	public boolean hasSameOrder(Playlist other) {
		// In SHUFFLE mode playOrder may call shuffle() and so replace either playlist's order. A
		// SEQUENTIAL playlist matches a shuffled one only if the shuffle came out as 0..n-1.
		return other != null && Arrays.equals(playOrder(), other.playOrder());
	}

	/**
	 * Moves to the next track and returns its index, or -1 when playback should stop (repeat OFF
	 * and the last track ended). An AUTOMATIC move with ONE_TRACK stays on the current track;
	 * ALL_TRACKS and MANUAL moves wrap around.
	 */
	public int next(MoveSource source) {
		int count = items.size();
		if (count == 0) {
			return -1;
		}
		// ONE_TRACK repeats only on AUTOMATIC moves; with no valid current track it falls through
		// to a normal move.
		if (source == MoveSource.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return currentIndex;
		}
		// positionOf gives -1 when no track is current, so the move lands on position 0, the first
		// track of the play order.
		int position = positionOf(currentIndex) + 1;
		// Example: with 3 items in SEQUENTIAL order and currentIndex 2, position is 3. An
		// AUTOMATIC move with OFF returns -1 and leaves currentIndex at 2; any other move wraps to
		// 0.
		if (position >= count) {
			if (source == MoveSource.AUTOMATIC && repeatMode == RepeatMode.OFF) {
				return -1;
			}
			position = 0;
		}
		// In SHUFFLE mode this reads order[position], so the shuffled sequence is walked rather
		// than list order.
		currentIndex = playOrder()[position];
		return currentIndex;
	}

	/** Moves to the previous track (wrapping to the last) and returns its index, -1 if empty. */
	public int previous() {
		int count = items.size();
		if (count == 0) {
			return -1;
		}
		// With no current track, position becomes -2, so the move goes to the last track of the
		// play order.
		int position = positionOf(currentIndex) - 1;
		if (position < 0) {
			position = count - 1;
		}
		currentIndex = playOrder()[position];
		return currentIndex;
	}

	/** Item indices in play order: list order, or the shuffled order in SHUFFLE mode. */
	private int[] playOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			// The stored order is rebuilt when the item count differs from its length. It is
			// returned as is, not copied, so callers must not change it.
			if (order == null || order.length != items.size()) {
				shuffle();
			}
			return order;
		}
		// SEQUENTIAL builds a fresh identity array on every call.
		int[] sequential = new int[items.size()];
		for (int i = 0; i < sequential.length; i++) {
			sequential[i] = i;
		}
		return sequential;
	}

	/** Position of an item index in the play order, -1 for no valid index. */
	private int positionOf(int index) {
		// Any out-of-range index, including -1, gets -1, so next and previous start from the first
		// or last position.
		if (!isValidIndex(index)) {
			return -1;
		}
		int[] playOrder = playOrder();
		for (int i = 0; i < playOrder.length; i++) {
			if (playOrder[i] == index) {
				return i;
			}
		}
		return -1;
	}

	/** One track from an array entry; the type name decides the TrackType. */
	private static AudioItem createItem(String file, String title, String description, String type) {
		AudioItem.TrackType trackType;
		// A null or blank type name falls through to the last branch.
		String t = type == null ? "" : type.trim();
		if (TYPE_STREAM.equalsIgnoreCase(t)) {
			trackType = AudioItem.TrackType.STREAM;
		} else if (TYPE_URL.equalsIgnoreCase(t)) {
			trackType = AudioItem.TrackType.URL;
		} else if (TYPE_ASSET.equalsIgnoreCase(t)) {
			trackType = AudioItem.TrackType.ASSET;
		} else {
			// Unknown names, "playlist" among them, give URL when AudioItem.isHttpUrl accepts the
			// file and ASSET otherwise.
			trackType = AudioItem.isHttpUrl(file) ? AudioItem.TrackType.URL : AudioItem.TrackType.ASSET;
		}
		return new AudioItem(file, title, description, trackType);
	}

	private static String entry(String[] array, int i) {
		// A missing array, or an index past its end, gives "", so shorter titles, descriptions or
		// types arrays don't throw.
		return array != null && i < array.length ? array[i] : "";
	}

	/**
	 * Builds a playlist from the screen's track arrays; every entry becomes one track. The id
	 * defaults to the owner's class name and the name to its simple name.
	 */
	public static class Builder {
		public String id;
		public String name;
		public String assetFolder;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public PlaybackMode playbackMode = PlaybackMode.AUTOMATIC;

		/**
		 * PlaylistExpander also adds to this list directly, through the private constructor.
		 */
		private final List<AudioItem> items = new ArrayList<>();

		public Builder(Context context) {
			// The full class name lets screens of different classes get different ids, which
			// isSamePlaylist tells apart.
			id = context.getClass().getName();
			name = context.getClass().getSimpleName();
		}

		/**
		 * Used by PlaylistExpander, which sets id and name itself.
		 */
		private Builder() {
		}

		/**
		 * The files array sets the track count. Each call appends, so two calls concatenate, and
		 * "playlist" entries are not expanded here.
		 */
		public Builder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesRes);
			String[] titles = res.getStringArray(titlesRes);
			String[] descriptions = res.getStringArray(descriptionsRes);
			String[] types = res.getStringArray(typesRes);
			for (int i = 0; i < files.length; i++) {
				items.add(createItem(files[i], entry(titles, i), entry(descriptions, i), entry(types, i)));
			}
			return this;
		}

		public Playlist build() {
			// The list is copied, so tracks added to the builder later leave a built playlist
			// unchanged; a new playlist starts with currentIndex -1.
			Playlist playlist = new Playlist(new ArrayList<>(items));
			playlist.id = id;
			playlist.name = name;
			playlist.assetFolder = assetFolder;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			playlist.playbackMode = playbackMode;
			return playlist;
		}
	}

	/**
	 * Expands the track arrays on a playlist manager's worker thread. A "playlist" entry (an .m3u
	 * or .pls file: an asset under assetFolder, or an http(s) url) becomes the tracks it lists:
	 * a relative entry is an asset (resolved against the list's own directory, or against the
	 * list's url for a remote list), an http(s) entry is a URL track; #EXTINF or TitleN gives the
	 * title, the list entry's description is kept. Other entries stay one track each.
	 *
	 * The assetFolder and the Context that opens the assets are arguments of expand, which the
	 * managers pass from the source playlist and from themselves (this); the metadata fields are
	 * copied onto the expanded playlist.
	 */
	public static class PlaylistExpander {
		public String owner;
		public String source;
		public String description;
		public String version;

		private final String id;
		private final String name;
		/**
		 * The volatile flags are polled by other threads while expand runs on the worker.
		 */
		private volatile boolean pending = true;
		private volatile boolean running;
		private volatile boolean cancelled;
		private boolean failed;
		private Builder builder;

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/** Not started yet. */
		public boolean isPending() {
			return pending;
		}

		public boolean isRunning() {
			return running;
		}

		/** Stops a running expand at the next list line or entry. */
		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/**
		 * Expands the arrays. A list that can't be read makes {@link #build} return null; the
		 * error is printed.
		 */
		public PlaylistExpander expand(Context context, String assetFolder, String[] files, String[] titles, String[] descriptions, String[] types) {
			// pending drops before running rises, so a poller may briefly see neither.
			pending = false;
			running = true;
			// A fresh builder on each call, so tracks from an earlier expand are not carried over.
			builder = new Builder();
			builder.id = id;
			builder.name = name;
			builder.assetFolder = assetFolder;
			try {
				// cancelled is checked before each entry. Items already added stay in the builder,
				// but build() then returns null.
				for (int i = 0; i < files.length && !cancelled; i++) {
					String type = entry(types, i).trim();
					if (TYPE_PLAYLIST.equalsIgnoreCase(type)) {
						// The list entry's own title is dropped; its tracks take titles from the
						// list and share the list entry's description.
						addList(context, assetFolder, files[i], entry(descriptions, i));
					} else {
						builder.items.add(createItem(files[i], entry(titles, i), entry(descriptions, i), type));
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				failed = true;
			} finally {
				// running is cleared in finally, so it also clears when a runtime exception passes
				// up to the caller.
				running = false;
			}
			return this;
		}

		/** The expanded playlist, or null if expand failed, was cancelled or did not run. */
		public Playlist build() {
			if (builder == null || failed || cancelled) {
				return null;
			}
			// The public metadata fields are read here, at build time, so they only need to be set
			// before build().
			Playlist playlist = builder.build();
			playlist.owner = owner;
			playlist.source = source;
			playlist.description = description;
			playlist.version = version;
			return playlist;
		}

		private void addList(Context context, String assetFolder, String file, String listDescription) throws IOException {
			boolean remote = AudioItem.isHttpUrl(file);
			// A remote list is read from its url as given; an asset list is opened under
			// assetFolder, so file is relative to that folder.
			InputStream in = remote ? new URL(file).openStream() : context.getAssets().open(assetFolder + "/" + file);
			List<String> lines = new ArrayList<>();
			// Lines are decoded as UTF-8, trimmed, and dropped when blank before any parsing.
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			try {
				String line;
				while (!cancelled && (line = reader.readLine()) != null) {
					line = line.trim();
					if (line.length() > 0) {
						lines.add(line);
					}
				}
			} finally {
				// Closing the reader also closes the stream from openStream or open.
				reader.close();
			}
			// A cancel during reading means nothing from this list is added.
			if (cancelled) {
				return;
			}
			int slash = file.lastIndexOf('/');
			// Example: file "lists/a.m3u" gives directory "lists/", so the entry "b.mp3" becomes
			// the asset "lists/b.mp3", opened as assetFolder + "/lists/b.mp3"; a list with no
			// slash in its name gives "".
			String directory = slash >= 0 ? file.substring(0, slash + 1) : "";
			// Only a first line of "[playlist]", in any case, selects .pls parsing; the file
			// extension is never looked at.
			if (!lines.isEmpty() && "[playlist]".equalsIgnoreCase(lines.get(0))) {
				// .pls: FileN=, TitleN= (N from 1), listed in N order.
				Map<Integer, String> entries = new TreeMap<>();
				// TreeMap orders by number, so File10 comes after File2 rather than after File1.
				Map<Integer, String> entryTitles = new TreeMap<>();
				for (String line : lines) {
					// Lines without '=', such as "[playlist]" itself, are skipped. Only the first
					// '=' splits, so the value keeps any later ones.
					int equals = line.indexOf('=');
					if (equals < 0) {
						continue;
					}
					// Lowercasing makes File1 and file1 the same key; keys such as NumberOfEntries
					// start with neither prefix and are ignored.
					String key = line.substring(0, equals).trim().toLowerCase();
					String value = line.substring(equals + 1).trim();
					if (key.startsWith("file")) {
						// Example: "file3" gives 3, while "file" or "filename" give null and are
						// skipped. A repeated number keeps the last value.
						Integer n = number(key.substring(4));
						if (n != null) {
							entries.put(n, value);
						}
					} else if (key.startsWith("title")) {
						Integer n = number(key.substring(5));
						if (n != null) {
							entryTitles.put(n, value);
						}
					}
				}
				for (Map.Entry<Integer, String> e : entries.entrySet()) {
					// A Title with no matching File is never used; a File with no Title passes
					// null, and addEntry derives a title.
					addEntry(remote, file, directory, e.getValue(), entryTitles.get(e.getKey()), listDescription);
				}
			} else {
				// .m3u: one entry a line, #EXTINF:length,title before it, other # lines skipped.
				String pendingTitle = null;
				for (String line : lines) {
					if (line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						// Example: "#EXTINF:215,Artist - Song" gives the title "Artist - Song"; a
						// line without a comma gives null.
						pendingTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
					} else if (!line.startsWith("#")) {
						addEntry(remote, file, directory, line, pendingTitle, listDescription);
						// The title covers only the next entry line; a second #EXTINF before an
						// entry replaces the first.
						pendingTitle = null;
					}
				}
			}
		}

		private void addEntry(boolean remoteList, String listFile, String directory, String location, String title, String listDescription) throws IOException {
			String uri;
			AudioItem.TrackType trackType;
			// Absolute http(s) entries are used as they are, whichever kind of list they came
			// from.
			if (AudioItem.isHttpUrl(location)) {
				uri = location;
				trackType = AudioItem.TrackType.URL;
			} else if (remoteList) {
				// Standard URL resolution: "a.mp3" in a list whose url ends in /dir/list.pls
				// becomes /dir/a.mp3 on the same server, and "/a.mp3" becomes /a.mp3 at its root.
				uri = new URL(new URL(listFile), location).toString();
				trackType = AudioItem.TrackType.URL;
			} else {
				// A plain string join, so a leading slash or ".." in the entry is kept as written.
				uri = directory + location;
				trackType = AudioItem.TrackType.ASSET;
			}
			if (title == null || title.length() == 0) {
				// Example: uri "lists/b.mp3" gives the title "b.mp3"; a uri without a slash is
				// used whole, since lastIndexOf returns -1.
				title = uri.substring(uri.lastIndexOf('/') + 1);
			}
			builder.items.add(new AudioItem(uri, title, listDescription, trackType));
		}

		private static Integer number(String digits) {
			try {
				// Trimming lets a key such as "file 1" give 1.
				return Integer.valueOf(digits.trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
	}

	/**
	 * A playlist kept as a JSON file in the app's files directory. new PlaylistStore() reads,
	 * new PlaylistStore(playlist) writes. Setting state to CANCELLED stops a read.
	 */
	public static class PlaylistStore {
		public enum FileState {
			IDLE, READING, WRITING, DONE, FAILED, CANCELLED
		}

		/**
		 * volatile, so a CANCELLED set from another thread is seen by the read loop.
		 */
		public volatile FileState state = FileState.IDLE;
		/** When the file was written (ms since the epoch). */
		public long timestamp;

		private final Playlist playlist;
		/**
		 * Set only when read() parses the file, and consumed by readPlaylist; it stays null until
		 * then.
		 */
		private JSONObject data;

		public PlaylistStore() {
			this.playlist = null;
		}

		public PlaylistStore(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isReading() {
			return state == FileState.READING;
		}

		public boolean isWriting() {
			return state == FileState.WRITING;
		}

		public boolean isCancelled() {
			return state == FileState.CANCELLED;
		}

		public boolean isFailed() {
			return state == FileState.FAILED;
		}

		/**
		 * Reads the file and its timestamp. A missing file throws FileNotFoundException, an
		 * unreadable or corrupt one IOException; both leave the state FAILED.
		 */
		public void read(Context context, String filename) throws FileNotFoundException, IOException {
			state = FileState.READING;
			// FileNotFoundException is an IOException, so a missing file also takes the
			// IOException branch and sets FAILED.
			try {
				StringBuilder text = new StringBuilder();
				Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8");
				try {
					char[] buffer = new char[4096];
					int n;
					// The cancel check runs once per 4096-char chunk.
					while (state != FileState.CANCELLED && (n = reader.read(buffer)) != -1) {
						text.append(buffer, 0, n);
					}
				} finally {
					reader.close();
				}
				// A cancelled read leaves data, timestamp and the CANCELLED state as they are.
				if (state == FileState.CANCELLED) {
					return;
				}
				data = new JSONObject(text.toString());
				// A file without a timestamp counts as corrupt, through JSONException.
				timestamp = data.getLong("timestamp");
			} catch (JSONException e) {
				state = FileState.FAILED;
				throw new IOException("Corrupt playlist file " + filename, e);
			} catch (IOException e) {
				state = FileState.FAILED;
				throw e;
			}
			// A cancel that lands after the loop still wins over DONE.
			if (state != FileState.CANCELLED) {
				state = FileState.DONE;
			}
		}

		/** The playlist from the data that read() got. */
		public Playlist readPlaylist(Context context) throws IOException {
			try {
				JSONArray tracks = data.getJSONArray("tracks");
				List<AudioItem> items = new ArrayList<>();
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", ""),
							track.optString("description", ""), AudioItem.TrackType.valueOf(track.getString("trackType")));
					item.artist = track.optString("artist", "");
					item.album = track.optString("album", "");
					item.year = track.optString("year", "");
					items.add(item);
				}
				Playlist result = new Playlist(items);
				result.id = data.optString("id", null);
				result.name = data.optString("name", null);
				result.assetFolder = data.optString("assetFolder", null);
				result.owner = data.optString("owner", null);
				result.source = data.optString("source", null);
				result.description = data.optString("description", null);
				result.version = data.optString("version", null);
				result.repeatMode = RepeatMode.valueOf(data.getString("repeatMode"));
				result.shuffleMode = ShuffleMode.valueOf(data.getString("shuffleMode"));
				result.playbackMode = PlaybackMode.valueOf(data.getString("playbackMode"));
				// currentIndex is restored without a range check. The shuffle order is not stored,
				// so a SHUFFLE playlist reshuffles on its first move.
				result.currentIndex = data.getInt("currentIndex");
				return result;
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException("Bad playlist data", e);
			}
		}

		/** Writes the playlist with the current time as its timestamp. */
		public void write(Context context, String filename) throws IOException {
			state = FileState.WRITING;
			// The time is taken before writing, so the timestamp field equals the value stored in
			// the file; the field only changes once the write succeeds.
			long now = System.currentTimeMillis();
			try {
				JSONObject json = new JSONObject();
				json.put("timestamp", now);
				// org.json's put with a null value removes the key, so null fields are left out of
				// the file and read back as the optString defaults.
				json.put("id", playlist.id);
				json.put("name", playlist.name);
				json.put("assetFolder", playlist.assetFolder);
				json.put("owner", playlist.owner);
				json.put("source", playlist.source);
				json.put("description", playlist.description);
				json.put("version", playlist.version);
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("playbackMode", playlist.playbackMode.name());
				json.put("currentIndex", playlist.currentIndex);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject track = new JSONObject();
					track.put("uri", item.uri);
					track.put("title", item.title);
					track.put("artist", item.artist);
					track.put("album", item.album);
					track.put("year", item.year);
					track.put("description", item.description);
					track.put("trackType", item.trackType.name());
					tracks.put(track);
				}
				json.put("tracks", tracks);
				// MODE_PRIVATE replaces any earlier file of that name.
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
			} catch (JSONException e) {
				state = FileState.FAILED;
				throw new IOException("Can't write playlist " + filename, e);
			} catch (IOException e) {
				state = FileState.FAILED;
				throw e;
			}
			timestamp = now;
			// write never checks for cancel; a CANCELLED set meanwhile stays, but the file has
			// already been written.
			if (state != FileState.CANCELLED) {
				state = FileState.DONE;
			}
		}
	}
}
