package com.mivorio.dev763603.app852071;

/**
 * Passes a chosen file, with the item it was chosen for, back to the activity.
 */
final class Audio422051ChosenFileListener implements FileChooser.DialogListener {
final Audio422051 activity;
final AudioItem item;

Audio422051ChosenFileListener(Audio422051 activity, AudioItem item) { this.activity = activity; this.item = item; }

	@Override
	public final void onFileChosen(ChosenFile file) {
        activity.gotChosenFile(item, file);
    }

	/**
	 * Other codes leave lastBadHtml unchanged, so it keeps the last page from a -3 or -1 error.
	 */
	@Override
	public final void onError(String _html, int code) {
		// Only error codes -3 and -1 are remembered
		if (code != -3 && code != -1) {
			return;
		}
		activity.lastBadHtml = _html;
	}
}
