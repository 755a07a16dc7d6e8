/*
 * Fetches a stream server's status page in an AsyncTask. It builds the page url from the stream
 * url's protocol, host and port, requests the page with a browser User-Agent and 15-second
 * timeouts, and parses the text it reads. The result, or null on failure, reaches the listener on
 * the main thread.
 */
package com.mivorio.dev763603.app852071;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Downloads a live stream's status page (the server's "/7.html") and reads it as a StreamInfo. */
public class Downloader extends InfoTask<String, StreamInfo> {
	/** The page is one short line; reading stops here in case the server sends the stream instead. */
	private static final int MAX_PAGE_BYTES = 4096;
	private static final int TIMEOUT_MILLIS = 15000;

	public interface Listener {
		/** The stream's info: null when the page could not be downloaded, {@link StreamInfo#empty()} when it was no status page. */
		void onStreamInfoRetrieved(StreamInfo streamInfo);
	}

	private final Listener listener;

	public Downloader(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamInfo doInBackground(String... uris) {
		try {
			URL stream = new URL(uris[0]);
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) page.openConnection();
			try {
				// The server sends the stream, not the page, to agents it does not take for browsers.
				connection.setRequestProperty("User-Agent", "Mozilla/5.0");
				connection.setConnectTimeout(TIMEOUT_MILLIS);
				connection.setReadTimeout(TIMEOUT_MILLIS);
				// Any status other than 200 gives null, which reaches the listener the same way as
				// a failed download.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				return StreamInfo.parse(read(connection.getInputStream()));
			}
			finally {
				connection.disconnect();
			}
		}
		catch (IOException e) {
			// A malformed url also ends up here, because MalformedURLException is an IOException.
			return null;
		}
	}

	@Override
	protected void onPostExecute(StreamInfo streamInfo) {
		listener.onStreamInfoRetrieved(streamInfo);
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while (page.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
				page.write(buffer, 0, n);
			}
			// ISO-8859-1 maps every byte to one character, so any bytes decode without error.
			return page.toString("ISO-8859-1");
		}
		finally {
			in.close();
		}
	}
}
