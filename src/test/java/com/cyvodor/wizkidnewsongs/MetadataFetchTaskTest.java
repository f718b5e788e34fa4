/*
 * Runs the metadata fetch task against a local HTTP server and checks what its listener receives.
 * The server answers only at one status-page path, while the task is given a stream address on the
 * same port, so a successful fetch shows the task requests that page on the stream's host and
 * port. fetch runs the task, waits for its background work, then drains the main looper so the
 * listener callbacks have run. A page in the expected form fills ShoutcastInfo from its
 * comma-separated fields; other pages give a null result and a negative code.
 */
package com.cyvodor.wizkidnewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MetadataFetchTaskTest {

	private HttpServer server;
	/**
	 * Read on the server's thread and set on the test thread, hence volatile.
	 */
	private volatile String page;
	private final List<Object> reported = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** Runs a fetch of the stream at the server's address, as a screen does, and returns what its listener got. */
	private ShoutcastInfo fetch() throws Exception {
		reported.clear();
		// Starts as an empty info, so a null result means the listener was actually handed null.
		final ShoutcastInfo[] result = {ShoutcastInfo.empty()};
		MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.FetchListener() {
			@Override
			public void onMetadataFetched(ShoutcastInfo info) {
				result[0] = info;
			}

			@Override
			public void onError(String url, int code) {
				reported.add(url);
				reported.add(code);
			}
		});
		task.execute(stream());
		// Blocks until the background work ends; the listener callbacks still wait for the main
		// looper, drained next.
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
		return result[0];
	}

	private String stream() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}

	@Test
	public void statusPageFillsShoutcastInfo() throws Exception {
		// Fields in order: current listeners, online, peak, max, unique, bitrate; everything after
		// the sixth comma is the title, its own comma included.
		page = "<html><body>12,1,40,100,9,128,Essence, Live</body></html>";
		ShoutcastInfo info = fetch();
		assertEquals(12, info.currentListeners);
		assertEquals(1, info.online);
		assertEquals(40, info.peakListeners);
		assertEquals(100, info.maxListeners);
		assertEquals(9, info.uniqueListeners);
		assertEquals(128, info.bitrate);
		assertEquals("Essence, Live", info.getSongTitle());
		assertEquals(0, reported.size());
	}

	@Test
	public void pageOfAnotherFormIsReportedWithItsCode() throws Exception {
		// A page with no comma-separated body is expected to give code -1.
		page = "<html><head>stream</head></html>";
		assertNull(fetch());
		assertEquals(List.of(stream(), -1), reported);

		// Only three of the fields are present, which is expected to give code -3.
		page = "<html><body>12,1,40</body></html>";
		assertNull(fetch());
		assertEquals(List.of(stream(), -3), reported);

		// With no handler left, the server answers 404, and the task is expected to report -2.
		server.removeContext("/7.html");
		assertNull(fetch());
		assertEquals(-2, reported.get(1));
	}
}
