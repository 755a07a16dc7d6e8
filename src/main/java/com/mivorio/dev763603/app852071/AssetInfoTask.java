/*
 * Reads a packaged track's tags in doInBackground and passes them to the listener in
 * onPostExecute, through LocalMetadataTask helpers; only files[0] is read.
 */
package com.mivorio.dev763603.app852071;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a track packed in the app's assets, from its open file descriptor. */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor, String[]> {
	private final TrackMetadataListener listener;

	public AssetInfoTask(TrackMetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected String[] doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length limit the read to this asset's part of the descriptor's file.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return LocalMetadataTask.readTags(retriever);
		}
		catch (RuntimeException e) {
			return null;
		}
		finally {
			// Runs on success and on failure, so the task always releases the retriever and closes
			// the descriptor it was given.
			LocalMetadataTask.release(retriever);
			try {
				file.close();
			}
			catch (IOException e) {
				// the tags are read; a failed close loses nothing
			}
		}
	}

	@Override
	protected void onPostExecute(String[] tags) {
		LocalMetadataTask.deliver(listener, tags);
	}
}
