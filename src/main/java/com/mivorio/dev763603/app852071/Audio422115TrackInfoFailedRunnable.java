/*
 * Reports a failed track info fetch. It removes dialog 3 from its Audio422115 owner, sets
 * pendingTask and pendingItem to null, and then shows the unable_to_get_track_info message as a
 * long toast.
 */
package com.mivorio.dev763603.app852071;

import android.widget.Toast;

final class Audio422115TrackInfoFailedRunnable
implements Runnable {
    final Audio422115 audio;

    Audio422115TrackInfoFailedRunnable(Audio422115 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.pendingTask = null;
        this.audio.pendingItem = null;
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
