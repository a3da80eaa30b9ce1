/*
 * Performs a blocking HTTP GET on the calling thread. The content type is checked first, then the
 * body is streamed to the file while the Callback is told the total once and the running count
 * after each chunk.
 */
package com.ralbeno.ost.drakulacantik;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a url into a file over HttpURLConnection.
 */
public final class UrlDownloader {
	public interface Callback {
		/**
		 * Sets the buffer size: 0 yields an empty file that counts as complete, and a negative
		 * size throws.
		 */
		int getChunkSize();

		/**
		 * Receives getContentLength(), which is -1 when the length is unknown.
		 */
		void setTotalBytes(long totalBytes);

		// returns true to cancel the download
		boolean onProgress(long progressBytes);
	}

	private UrlDownloader() {
	}

	/**
	 * Sends accept as the Accept header and refuses a reply whose mime type is in badMimes. The body
	 * is written in pieces of callback.getChunkSize() bytes, each followed by onProgress; when that
	 * returns true the download stops. An incomplete file (cancel or error) is deleted.
	 */
	public static void download(String from, File to, String accept, Collection<String> badMimes, Callback callback) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
		try {
			if (accept != null) connection.setRequestProperty("Accept", accept);
			String type = connection.getContentType();
			// Parameters and case are dropped, e.g. "Audio/MPEG; charset=x" becomes audio/mpeg, so
			// badMimes entries must be lower case.
			String mime = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
			if (badMimes != null && badMimes.contains(mime)) throw new IOException("Refused content type " + mime + " from " + from);
			InputStream in = connection.getInputStream();
			callback.setTotalBytes(connection.getContentLength());
			byte[] chunk = new byte[callback.getChunkSize()];
			long progress = 0;
			boolean complete = false;
			OutputStream out = new FileOutputStream(to);
			try {
				boolean cancelled = false;
				// fill returns only full chunks until the last, so with 2 MiB chunks a body of 5
				// MiB plus 7 bytes reports 2 MiB, 4 MiB, then 5 MiB plus 7.
				for (int n; !cancelled && (n = fill(in, chunk)) > 0; ) {
					out.write(chunk, 0, n);
					progress += n;
					cancelled = callback.onProgress(progress);
				}
				// An exception skips this line, so complete stays false and the file is deleted
				// below.
				complete = !cancelled;
			} finally {
				out.close();
				in.close();
				if (!complete) to.delete();
			}
		} finally {
			connection.disconnect();
		}
	}

	// reads until the buffer is full or the stream ends; returns the number of bytes read
	private static int fill(InputStream in, byte[] buffer) throws IOException {
		int n = 0;
		// Stops when the buffer is full or read returns -1; 0 comes back only at the end of the
		// stream.
		for (int r; n < buffer.length && (r = in.read(buffer, n, buffer.length - n)) > 0; ) n += r;
		return n;
	}
}
