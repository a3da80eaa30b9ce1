/*
 * Describes a playlist track and carries it between components as a Parcelable, with helpers that
 * classify its source and compare tracks. Comparisons use uri, title and track type only.
 */
package com.ralbeno.ost.drakulacantik;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a {@link Playlist}. The uri is a file name under the playlist's asset folder
 * (ASSET), a downloadable http(s) audio file (URL) or a live stream url (STREAM).
 */
public class AudioItem implements Parcelable {

	public enum TrackType {
		ASSET, URL, STREAM;

		/** A live stream: no download, no ringtone, a shoutcast lookup for track info. */
		public boolean isStream() {
			return this == STREAM;
		}
	}

	public String uri;
	public String title;
	public String artist;
	public String album;
	public String year;
	public String description;
	public TrackType trackType;

	public AudioItem(String uri, String title, String description, TrackType trackType) {
		this.uri = uri;
		this.title = title;
		// Tags start as empty strings, not null, so they can be shown or compared directly.
		this.artist = "";
		this.album = "";
		this.year = "";
		this.description = description;
		this.trackType = trackType;
	}

	/**
	 * Fields are read in exactly the order writeToParcel writes them; changing one side alone
	 * shifts every later field.
	 */
	private AudioItem(Parcel in) {
		uri = in.readString();
		title = in.readString();
		artist = in.readString();
		album = in.readString();
		year = in.readString();
		description = in.readString();
		// valueOf throws for a name that is not in TrackType, so a renamed constant no longer
		// reads back.
		trackType = TrackType.valueOf(in.readString());
	}

	/** A non-null placeholder for "no track". */
	public static AudioItem empty() {
		return new AudioItem("", "", "", TrackType.ASSET);
	}

	/** Null-safe {@link #isSameTrack}: two nulls are the same, a null and an item are not. */
	public static boolean areSame(AudioItem a, AudioItem b) {
		if (a == null || b == null) {
			return a == b;
		}
		return a.isSameTrack(b);
	}

	public boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	/** A file that can be downloaded into the cache: a URL track with an http(s) uri. */
	public boolean isDownloadable() {
		// A URL track whose uri is not http(s) is not downloadable, and ASSET and STREAM tracks
		// never are.
		return trackType == TrackType.URL && hasUrl();
	}

	/** The uri is an http or https url. */
	public boolean hasUrl() {
		return isHttpUrl(uri);
	}

	/** Same uri, title and track type. */
	public boolean isSameTrack(AudioItem other) {
		// Artist, album, year and description are ignored, so a track stays the same whatever its
		// tags hold.
		return other != null && trackType == other.trackType && equal(uri, other.uri) && equal(title, other.title);
	}

	static boolean isHttpUrl(String s) {
		return s != null && (s.startsWith("http://") || s.startsWith("https://"));
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(description);
		// The enum is written by its name, matching the valueOf in the parcel constructor.
		out.writeString(trackType.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
