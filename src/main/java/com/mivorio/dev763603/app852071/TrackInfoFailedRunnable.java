/*
 * Ends a pending track-info request on the activity by clearing its pending item and task,
 * removing dialog 3, and showing a long failure toast.
 */
package com.mivorio.dev763603.app852071;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Audio422131 activity;

    TrackInfoFailedRunnable(Audio422131 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.pendingInfoItem = null;
        this.activity.infoTask = null;
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
