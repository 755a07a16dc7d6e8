package com.mivorio.dev763603.app852071;

final class ChosenFileDialogListener implements Downloader.Listener {
    final AudioItem item;
    final Audio422131 activity;

    ChosenFileDialogListener(Audio422131 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onStreamInfoRetrieved(StreamInfo streamInfo) {
        this.activity.showTrackInfo(this.item, streamInfo);
    }

    public final void onMessage(String str, int i) {
        // Only codes -3 and -1 are stored as the error text; all other codes are ignored.
        if (i == -3 || i == -1) {
            this.activity.lastBad7Html = str;
        }
    }
}
