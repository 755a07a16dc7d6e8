/*
 * Ends a track-info lookup by closing dialog 3, clearing the owner's metadataTask and pendingItem,
 * then showing the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev763603.app852071;

import android.widget.Toast;

final class Audio422150ToastRunnable implements Runnable {
	Audio422150ToastRunnable(Audio422051 owner) {
		super();
		audio = owner;
	}

	final Audio422051 audio;
	@Override
	public final void run() {
		// Dismiss the loading dialog
		audio.removeDialog(3);
		audio.metadataTask = null;
		audio.pendingItem = null;
		// Show toast notification
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
