/*
 * Plain mutable holder for three tag values; year is kept as text and never parsed.
 */
package com.ralbeno.ost.drakulacantik;

/** Tags of an audio file; a field is null when the file has no such tag. */
public class TrackInfo {
	public String artist;
	public String album;
	public String year;
}
