/*
 * Copies a url into a file in one static call. It checks the HTTP status and Content-Type first,
 * then copies 8 KB buffers while a ProgressCallback learns the size and the running count and may
 * stop the copy. A stop, or an IOException while copying, deletes the file, and an HTTP connection
 * is disconnected in every case.
 */
package com.mivorio.dev763603.app852071;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/** Downloads a url into a file, for FileDownloader. */
public final class DownloadUtils {
	/** Told the size, then asked every getProgressInterval() bytes; onProgress returns true to stop. */
	public interface ProgressCallback {
		void setTotalBytes(long totalBytes);

		int getProgressInterval();

		boolean onProgress(long progressBytes);
	}

	private DownloadUtils() {
	}

	/**
	 * Sends acceptMimeTypes as the Accept header and fails on an HTTP error or on a Content-Type
	 * listed in unacceptableMimeTypes, before the file is touched. Progress is reported every
	 * interval and once at the end. A download stopped by the callback or by an error leaves no
	 * file behind, so a partial file is never taken for a complete one.
	 */
	public static void download(String fromUri, File destinationFile, String acceptMimeTypes, Collection<String> unacceptableMimeTypes, ProgressCallback progress) throws IOException {
		URLConnection connection = new URL(fromUri).openConnection();
		if (acceptMimeTypes != null) {
			connection.setRequestProperty("Accept", acceptMimeTypes);
		}
		try {
			if (connection instanceof HttpURLConnection) {
				int code = ((HttpURLConnection) connection).getResponseCode();
				if (code >= 400) {
					throw new IOException("HTTP " + code + " for " + fromUri);
				}
			}
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				// Parameters after ';' are dropped, so "audio/mpeg; charset=x" compares as
				// "audio/mpeg", and the match ignores case.
				String mimeType = contentType.split(";")[0].trim();
				for (String unacceptable : unacceptableMimeTypes) {
					if (mimeType.equalsIgnoreCase(unacceptable)) {
						throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
					}
				}
			}
			if (progress != null) {
				// getContentLength gives -1 when the server sends no length, and that value is
				// passed on as it is.
				progress.setTotalBytes(connection.getContentLength());
			}
			boolean stopped = false;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(destinationFile);
			try {
				// Without a callback the interval is Long.MAX_VALUE, so no report ever falls due;
				// an interval below 1 is taken as 1.
				long interval = progress != null ? Math.max(1, progress.getProgressInterval()) : Long.MAX_VALUE;
				long done = 0;
				long reported = -1;
				long nextReport = interval;
				byte[] buffer = new byte[8192];
				int read;
				while (!stopped && (read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
					done += read;
					if (progress != null && done >= nextReport) {
						// The next report is counted from the bytes done, not from the last
						// threshold: with interval 10000 and reads of 8192 and 5000, one report
						// comes at 13192 and the next falls due at 23192.
						nextReport = done + interval;
						reported = done;
						stopped = progress.onProgress(done);
					}
				}
				// A last report is sent unless the loop's last report already covered every byte;
				// a 5000-byte file with interval 10000 gets only this one.
				if (!stopped && progress != null && reported != done) {
					stopped = progress.onProgress(done);
				}
			} catch (IOException e) {
				stopped = true;
				throw e;
			} finally {
				out.close();
				in.close();
				if (stopped) {
					destinationFile.delete();
				}
			}
		} finally {
			if (connection instanceof HttpURLConnection) {
				((HttpURLConnection) connection).disconnect();
			}
		}
	}
}
