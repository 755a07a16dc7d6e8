/*
 * Opens a track with MediaMetadataRetriever in an AsyncTask and reads four tags. On the main
 * thread it passes them to the listener, or calls the listener's onError when the track could not
 * be opened.
 */
package com.mivorio.dev763603.app852071;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track given by its file path (or file:// or http(s):// uri). */
public class LocalMetadataTask extends InfoTask<String, String[]> {
	private final TrackMetadataListener listener;

	public LocalMetadataTask(TrackMetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected String[] doInBackground(String... uris) {
		String uri = uris[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				// Network uris go through the overload that takes a header map, here an empty one.
				retriever.setDataSource(uri, new HashMap<String, String>());
			}
			else {
				retriever.setDataSource(uri.startsWith("file://") ? uri.substring("file://".length()) : uri);
			}
			return readTags(retriever);
		}
		catch (RuntimeException e) {
			// setDataSource throws IllegalArgumentException or RuntimeException for a track it cannot open
			return null;
		}
		finally {
			// The retriever is released in every case, also after a failed open.
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(String[] tags) {
		deliver(listener, tags);
	}

	/** Title, album, artist and year, in the order TrackMetadataListener takes them. */
	static String[] readTags(MediaMetadataRetriever retriever) {
		// extractMetadata gives null for a tag the track lacks, so any entry may be null.
		return new String[] {
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
	}

	static void deliver(TrackMetadataListener listener, String[] tags) {
		if (tags == null) {
			listener.onError();
		}
		else {
			// A null array only means the open failed; a single null entry is passed on as a
			// missing tag.
			listener.onMetadata(tags[0], tags[1], tags[2], tags[3]);
		}
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		}
		catch (Exception e) {
			// release() declares IOException from API 29 on; nothing is left to free then
		}
	}
}
