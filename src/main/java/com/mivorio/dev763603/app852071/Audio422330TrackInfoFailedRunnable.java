package com.mivorio.dev763603.app852071;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports that track info could not be fetched.
 * Its owner is Audio422048, whose helpers these repeat.
 */
final class Audio422330TrackInfoFailedRunnable implements Runnable {
    final Audio422048 owner;

    Audio422330TrackInfoFailedRunnable(Audio422048 audio422330$0) {
        this.owner = audio422330$0;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.pendingTrackItem = null;
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
