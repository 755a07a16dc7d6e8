/*
 * Handles a failure to get track info for an Audio422163 owner. It removes dialog 3, sets
 * pendingTask and pendingItem to null, and then shows a long error toast.
 */
package com.mivorio.dev763603.app852071;

import android.widget.Toast;

final class Audio462727TrackInfoFailedRunnable
  implements Runnable
{
  Audio422163 activity;

  Audio462727TrackInfoFailedRunnable(Audio422163 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.pendingTask = null;
    activity.pendingItem = null;
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
