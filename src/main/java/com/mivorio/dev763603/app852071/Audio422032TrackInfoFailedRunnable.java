/*
 * When track info cannot be fetched, this removes dialog 3 from its Audio422163 owner, clears the
 * owner's pendingTask and pendingItem fields, and then shows the unable_to_get_track_info message
 * as a long toast.
 */
package com.mivorio.dev763603.app852071;

import android.widget.Toast;

final class Audio422032TrackInfoFailedRunnable
    implements Runnable
{
    Audio422032TrackInfoFailedRunnable(Audio422163 audio3)
    {
        owner = audio3;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.pendingItem = null;
        // Shown after removeDialog(3).
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio422163 owner;
}
