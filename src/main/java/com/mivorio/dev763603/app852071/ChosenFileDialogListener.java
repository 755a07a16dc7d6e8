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

    // Downloader.Listener reports no errors; nothing calls this.
    public final void onMessage(String str, int i) {
        // Only codes -3 and -1 store the stream's uri; all other codes are ignored.
        if (i == -3 || i == -1) {
            // lastBad7Html holds the uri of a stream that gave no info; it is compared with uris.
            this.activity.lastBad7Html = this.item.uri;
        }
    }
}
