/*
 * Closes the owner's dialog 3, clears its fetch state, then shows a long toast saying track info
 * could not be got.
 */
package com.mivorio.dev763603.app852071;

import android.widget.Toast;

final class Audio421123TrackInfoFailedRunnable implements Runnable
{

    Audio421123TrackInfoFailedRunnable(Audio421123 audio421123)
    {
        super();
        outer = audio421123;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Clearing both the task and its item leaves the owner holding nothing from the failed
        // fetch.
        outer.trackInfoTask = null;
        outer.pendingTrackItem = null;
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio421123 outer;
}
