/*
 * Runs Downloader against a JDK HttpServer on a free loopback port that answers only /7.html, with
 * the text in page. fetch executes the Downloader and blocks up to ten seconds for its result. It
 * then idles the main looper, so the listener callback posted there has run before received is
 * returned. Downloader is given the stream URI yet the status page is parsed, so it derives the
 * page address from the stream's host and port.
 */
package com.mivorio.dev763603.app852071;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A live stream's info: Downloader reads the status page of a local stream server. */
@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
	private HttpServer server;
	private String page;
	private StreamInfo received;

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port; stream() reads it back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// The body is encoded as ISO-8859-1, and its byte length is sent as the content
				// length.
				byte[] body = page.getBytes("ISO-8859-1");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private StreamInfo fetch(String uri) throws Exception {
		// Reset before each run, so a value left by an earlier fetch cannot pass for this one.
		received = StreamInfo.empty();
		Downloader downloader = new Downloader(new Downloader.Listener() {
			@Override
			public void onStreamInfoRetrieved(StreamInfo streamInfo) {
				received = streamInfo;
			}
		});
		downloader.execute(uri);
		downloader.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		return received;
	}

	private String stream() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	@Test
	public void readsTheStatusPageOfTheStreamsServer() throws Exception {
		page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
				+ "<body>12,1,40,100,9,128,Band &amp; Co - Song, Live</body></html>";
		StreamInfo info = fetch(stream());
		assertEquals(12, info.currentListeners);
		assertEquals(1, info.status);
		assertEquals(40, info.peakListeners);
		assertEquals(100, info.maxListeners);
		assertEquals(9, info.uniqueListeners);
		assertEquals(128, info.bitrate);
		// The entity &amp; is decoded, and the comma inside the title stays because only the six
		// leading numbers are split off.
		assertEquals("Band & Co - Song, Live", info.getSongTitle());
	}

	@Test
	public void aPageThatIsNoStatusGivesEmptyAndNoPageGivesNull() throws Exception {
		page = "<html><body>Not a status page</body></html>";
		// empty() returns one shared instance, so assertSame holds.
		assertSame(StreamInfo.empty(), fetch(stream()));
		server.removeContext("/7.html");
		// With the context removed, the server answers with an error status and the listener gets
		// null.
		assertNull(fetch(stream()));
	}
}
