/*
 * Implementers need only onMetadata; overriding onError is the way to tell a failed read apart
 * from a track whose tags are all null.
 */
package com.mivorio.dev763603.app852071;

/** Receives the tags AssetInfoTask or LocalMetadataTask read from a track, on the main thread. */
public interface TrackMetadataListener {
	/** Each tag is null when the track does not have it. */
	void onMetadata(String title, String album, String artist, String year);

	/** The track could not be read. Unless a screen handles this itself, it counts as a track without tags. */
	default void onError() {
		onMetadata(null, null, null, null);
	}
}
