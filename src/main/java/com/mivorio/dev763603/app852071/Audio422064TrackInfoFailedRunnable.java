/*
 * Handles a failed track info fetch on an Audio421162 owner. It removes dialog 3, sets infoTask
 * and pendingItem to null, and then shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev763603.app852071;

import android.widget.Toast;

final class Audio422064TrackInfoFailedRunnable implements Runnable {

    private final Audio421162 owner;

    Audio422064TrackInfoFailedRunnable(Audio421162 showAudioListActivity) {
        this.owner = showAudioListActivity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;
        // Closes dialog 3.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
