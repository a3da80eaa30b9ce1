/*
 * Holds one parsed Shoutcast status line: parse strips markup, splits the text and fills the int
 * fields, while empty() hands out one shared placeholder with zeros and an empty title.
 */
package com.ralbeno.ost.drakulacantik;

/**
 * Status of a Shoutcast stream server, as read from its 7.html page:
 * currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle.
 */
public class FetchResult {
	/**
	 * This instance is shared and its int fields are public, so changing them changes every later
	 * empty() result.
	 */
	private static final FetchResult EMPTY = new FetchResult("");

	public int serverStatus;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	private final String songTitle;

	FetchResult(String songTitle) {
		this.songTitle = songTitle != null ? songTitle : "";
	}

	/** The one result that stands for "no status known"; callers compare it by reference. */
	public static FetchResult empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}

	/** Parses a 7.html body (tags are ignored); null when it is not the status line. */
	static FetchResult parse(String html) {
		// The split limit of 7 keeps commas inside the title: "3,1,9,100,7,128,Song, Part 2" gives
		// the title "Song, Part 2". A line with fewer than seven parts is rejected.
		String[] parts = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (parts.length != 7) {
			return null;
		}
		try {
			FetchResult result = new FetchResult(parts[6].trim());
			// A blank or non-integer value in any of the first six fields rejects the whole line.
			result.currentListeners = Integer.parseInt(parts[0].trim());
			result.serverStatus = Integer.parseInt(parts[1].trim());
			result.peakListeners = Integer.parseInt(parts[2].trim());
			result.maxListeners = Integer.parseInt(parts[3].trim());
			result.uniqueListeners = Integer.parseInt(parts[4].trim());
			result.bitrate = Integer.parseInt(parts[5].trim());
			return result;
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
