/*
 * Holds per-url cache state (file path, downloaded flag, status, progress) in a concurrent map
 * that is serialized whole. The listeners are transient, so a map read back from a file has none
 * until they are set again. Setters create an entry on first use through item(), so writing any
 * field of an unknown url starts tracking it. Files on disk are deleted only by path changes and
 * merges, always through deleteReplaced.
 */
package com.ralbeno.ost.drakulacantik;

import android.webkit.URLUtil;

import java.io.File;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries (CacheItem) of one cache file, keyed by url. Serialized as a whole by
 * AudioCacheSaver/AudioCacheUpdater and read back by AudioCacheLoader; the listeners are not
 * saved. Every status change goes to statusListener. A cached file that an entry stops pointing
 * to (new path, or replaced by merge) is deleted and reported to deleteListener.
 */
public class AudioCacheMap implements Serializable {
	private static final long serialVersionUID = 1L;

	public interface DeleteListener {
		void onDeleted(String from, String to, boolean success);
	}

	/**
	 * Shared instance with no delete listener, so files it replaces are deleted without a report.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	// directory of the cached files, set by AudioCacheService.onCreate
	static String directory;

	// concurrent: the screens' cache tasks read it off the main thread while savers serialize it
	private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

	transient StatusListener statusListener;
	transient DeleteListener deleteListener;

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/**
	 * Returns the live entry, storing a new empty one for an unknown url; the read methods never
	 * add entries.
	 */
	private CacheItem item(String url) {
		CacheItem item = items.get(url);
		if (item == null) {
			item = new CacheItem();
			items.put(url, item);
		}
		return item;
	}

	boolean isTracked(String url) {
		return items.containsKey(url);
	}

	boolean isCached(String url) {
		CacheItem item = items.get(url);
		return item != null && item.downloaded;
	}

	// a copy, so callers keep the values as they were when asked
	CacheItem getItem(String url) {
		CacheItem item = items.get(url);
		return item == null ? CacheItem.empty() : item.copy();
	}

	String getPath(String url) {
		CacheItem item = items.get(url);
		return item == null || item.path == null ? "" : item.path;
	}

	void setPath(String url, String path) {
		CacheItem item = item(url);
		// A new path deletes the old file, if it exists, and clears downloaded, because the flag
		// described the old file. Setting the same path changes nothing.
		if (!path.equals(item.path)) {
			deleteReplaced(url, item.path);
			item.path = path;
			item.fileName = new File(path).getName();
			item.downloaded = false;
		}
	}

	CacheItem.CacheStatus getStatus(String url) {
		CacheItem item = items.get(url);
		return item == null ? CacheItem.CacheStatus.NONE : item.status;
	}

	void setStatus(String url, CacheItem.CacheStatus status) {
		CacheItem item = item(url);
		if (item.status != status) {
			item.status = status;
			if (statusListener != null) statusListener.onStatusChanged(url, status);
		}
	}

	void setDownloaded(String url, boolean downloaded) {
		item(url).downloaded = downloaded;
	}

	void setProgress(String url, int progress) {
		item(url).progress = progress;
	}

	String getDirectory() {
		return directory;
	}

	// a path in getDirectory() named after the url that no file and no other entry uses yet
	String createPath(String url) {
		String name = URLUtil.guessFileName(url, null, null);
		File file = new File(directory, name);
		// Example: for a url whose guessed name is song.mp3, with song.mp3 on disk and 1_song.mp3
		// held by another entry, the loop tries song.mp3 and 1_song.mp3, then returns 2_song.mp3.
		for (int n = 1; file.exists() || isPathUsed(file.getPath()); n++) {
			file = new File(directory, n + "_" + name);
		}
		return file.getPath();
	}

	private boolean isPathUsed(String path) {
		for (CacheItem item : items.values()) {
			if (path.equals(item.path)) return true;
		}
		return false;
	}

	/**
	 * Takes over the entries of other; they replace entries of this map for the same url. An entry
	 * of other without a path keeps this map's file (path, name, downloaded flag).
	 */
	void merge(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			CacheItem mine = items.get(entry.getKey());
			CacheItem theirs = entry.getValue();
			// Their entry wins, but it borrows this map's file fields, so an incoming entry
			// without a path never loses a downloaded file.
			if (mine != null && theirs.path == null) {
				theirs.path = mine.path;
				theirs.fileName = mine.fileName;
				theirs.downloaded = mine.downloaded;
			} else if (mine != null && !theirs.path.equals(mine.path)) {
				deleteReplaced(entry.getKey(), mine.path);
			}
			items.put(entry.getKey(), theirs);
		}
	}

	private void deleteReplaced(String url, String path) {
		// Nothing is reported when there is no path or the file is already gone; a failed delete
		// is reported with success false.
		if (path != null && new File(path).exists()) {
			boolean deleted = new File(path).delete();
			if (deleteListener != null) deleteListener.onDeleted(url, path, deleted);
		}
	}
}
