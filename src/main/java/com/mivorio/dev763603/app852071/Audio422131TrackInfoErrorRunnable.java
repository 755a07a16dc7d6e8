/*
 * Handles a failed track info request on Audio422131. It removes dialog 3, clears pendingInfoItem
 * and infoTask, and then shows the unable_to_get_track_info message as a long toast.
 */
package com.mivorio.dev763603.app852071;

import android.widget.Toast;

final class Audio422131TrackInfoErrorRunnable implements Runnable {
    final Audio422131 audio;

    Audio422131TrackInfoErrorRunnable(Audio422131 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the long toast appears.
        audio.removeDialog(3);
        audio.pendingInfoItem = null;
        audio.infoTask = null;
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
