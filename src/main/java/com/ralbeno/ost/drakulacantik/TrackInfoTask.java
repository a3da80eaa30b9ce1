/*
 * Does its network work in doInBackground and reports on the main thread in onPostExecute, passing
 * url, page text and an error code between the two through fields. The page address is built from
 * the stream url, fetched with a browser-like agent and fixed timeouts, and the text is handed to
 * FetchResult.parse.
 */
package com.ralbeno.ost.drakulacantik;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status line of a live stream's Shoutcast server: the 7.html page on the host and port
 * of the stream url. The listener gets onStatus(url, -3) when the server answers with anything
 * else, onStatus(url, -1) when it cannot be reached (the screens remember that url and don't ask
 * it again), then onTrackInfoLoaded with the page and the result (FetchResult.empty() on failure).
 */
public class TrackInfoTask extends ProcessTask<String> {

	public interface OnTrackInfoLoadedListener {
		void onTrackInfoLoaded(String html, FetchResult result);

		default void onStatus(String url, int status) {
		}
	}

	private final OnTrackInfoLoadedListener listener;
	private String url;
	private String html;
	/**
	 * 0 means success; only -1 and -3 are ever set.
	 */
	private int status;

	public TrackInfoTask(OnTrackInfoLoadedListener listener) {
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(String... uris) {
		url = uris[0];
		try {
			URL stream = new URL(url);
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) page.openConnection();
			try {
				// Shoutcast servers send the page only to browsers; other clients get the stream.
				connection.setRequestProperty("User-Agent", "Mozilla/5.0");
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				// An error status still reads the error page so that FetchResult.parse decides; no
				// stream at all gives an empty page.
				InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
				html = in != null ? read(in) : "";
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			// html is still null here, so the listener gets a null page along with the empty
			// result.
			status = -1;
			return FetchResult.empty();
		}
		FetchResult result = FetchResult.parse(html);
		if (result == null) {
			status = -3;
			return FetchResult.empty();
		}
		return result;
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			// Decoded as UTF-8 whatever charset the server declares.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		// AsyncTask skips onPostExecute for a cancelled task, so a cancelled lookup reports
		// nothing.
		if (status != 0) {
			listener.onStatus(url, status);
		}
		listener.onTrackInfoLoaded(html, (FetchResult) result);
	}
}
