/*
 * Handles a failed track-info fetch on an Audio462728 screen: removes dialog 3, nulls infoTask and
 * gettingTrackItem, then shows a long toast.
 */
package com.mivorio.dev763603.app852071;

import android.widget.Toast;

final class Audio462728TrackInfoFailedRunnable
    implements Runnable
{

    Audio462728TrackInfoFailedRunnable(Audio462728 activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.gettingTrackItem = null;
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio462728 activity;
}
