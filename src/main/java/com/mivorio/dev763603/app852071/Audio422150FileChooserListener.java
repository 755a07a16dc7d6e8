package com.mivorio.dev763603.app852071;

import android.content.DialogInterface;

import com.mivorio.dev763603.app852071.FileChooser.DialogListener;

/**
 * Forwards the chosen file for the given item to the owning screen. Errors are kept as a message
 * on the owner.
 */
final class Audio422150FileChooserListener implements DialogListener {
	Audio422150FileChooserListener(Audio422150 owner, AudioItem item) {
		super();
		audio = owner;
		this.item = item;
	}

	final Audio422150 audio;
	final AudioItem item;
	@Override
	public final void onFileChosen(ChosenFile chosenFile) {
		audio
				.getTrackInfo(item, chosenFile);
	}

	@Override
	public final void onError(String param, int which) {
		// Only the neutral and positive button codes store the message; any other code is ignored.
		switch (which) {
		case DialogInterface.BUTTON_NEUTRAL:
		case DialogInterface.BUTTON_POSITIVE:
			audio.errorMessage = param;
			break;
		}
	}
}
