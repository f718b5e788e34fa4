/*
 * Downloads the status page in the background, splits its body into seven fields and reports the
 * result on the main thread. The url and code fields are written in doInBackground and read in
 * onPostExecute, so one instance serves a single run.
 */
package com.cyvodor.wizkidnewsongs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Reads a live stream's status page, 7.html on the stream's server
 * ({@code <html><body>current,status,peak,max,unique,bitrate,song title</body></html>}), into a
 * ShoutcastInfo. A page it cannot read goes to onError with its code and the stream's address (-1:
 * no body, -3: the body is not those seven fields), a page it cannot get with -2; the listener then
 * gets null.
 */
final class MetadataFetchTask extends PlaylistLoaderTask<String, ShoutcastInfo> {

	interface FetchListener {
		/** Called on the main thread with the stream's status, or null when there is none. */
		void onMetadataFetched(ShoutcastInfo info);

		/** Called on the main thread before onMetadataFetched(null). */
		default void onError(String url, int code) {
		}
	}

	private final FetchListener listener;
	/**
	 * Kept so that onPostExecute can pass the failed address to onError.
	 */
	private String url;
	/**
	 * Failure code for onError; it stays 0 when a ShoutcastInfo is returned.
	 */
	private int code;

	MetadataFetchTask(FetchListener listener) {
		this.listener = listener;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... urls) {
		url = urls[0];
		String html;
		try {
			// An absolute path resolves against the stream's address, keeping its scheme, host and
			// port but replacing its path, so /live becomes /7.html.
			URLConnection connection = new URL(new URL(url), "/7.html").openConnection();
			// The server answers a browser with the page and anything else with the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[4096];
				for (int count; (count = in.read(buffer)) != -1; ) {
					page.write(buffer, 0, count);
				}
			}
			html = page.toString("UTF-8");
		} catch (IOException e) {
			code = -2;
			return null;
		}
		// The lower-cased copy is used only to find the tags; the fields are cut from the
		// original, so the title keeps its case.
		String lower = html.toLowerCase(Locale.US);
		int start = lower.indexOf("<body>");
		int end = lower.indexOf("</body>");
		if (start < 0 || end < start) {
			code = -1;
			return null;
		}
		// The song title may hold commas itself, so it takes the rest of the body.
		String[] fields = html.substring(start + 6, end).split(",", 7);
		try {
			return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
		} catch (RuntimeException e) {
			code = -3;
			return null;
		}
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		if (info == null) {
			listener.onError(url, code);
		}
		listener.onMetadataFetched(info);
	}
}
