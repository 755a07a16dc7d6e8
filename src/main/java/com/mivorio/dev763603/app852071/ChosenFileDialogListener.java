package com.mivorio.dev763603.app852071;

final class ChosenFileDialogListener implements TrackInfoLoader.DialogListener {
    final AudioItem item;
    final Audio454856 activity;

    ChosenFileDialogListener(Audio454856 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onFileChosen(ChosenFile chosenFile) {
        Audio454856.onTrackFileChosen(this.activity, this.item, chosenFile);
    }

    @Override
    public final void onMessage(String str, int i) {
        // Only codes -3 and -1 are stored as the error text; all other codes are ignored.
        if (i == -3 || i == -1) {
            this.activity.trackInfoError = str;
        }
    }
}
