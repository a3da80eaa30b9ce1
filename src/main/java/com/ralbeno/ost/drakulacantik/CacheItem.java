/*
 * Plain serializable record of one cached url's file and state; its fields are public or
 * package-visible and are set directly, and copy() gives a separate snapshot.
 */
package com.ralbeno.ost.drakulacantik;

import java.io.Serializable;

/**
 * One entry of the AudioCacheMap: the state of the cached copy of one url.
 */
public class CacheItem implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized items readable as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	public enum CacheStatus { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	// true while the file at path holds the complete download
	public boolean downloaded;
	// name of the cached file (last part of path), "" before a path is set
	public String fileName = "";
	public CacheStatus status = CacheStatus.NONE;
	String path;
	// stored playback progress of the track
	int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}

	/**
	 * Copies field by field, so setting fields on the copy leaves this item unchanged.
	 */
	CacheItem copy() {
		CacheItem item = new CacheItem();
		item.downloaded = downloaded;
		item.fileName = fileName;
		item.status = status;
		item.path = path;
		item.progress = progress;
		return item;
	}
}
