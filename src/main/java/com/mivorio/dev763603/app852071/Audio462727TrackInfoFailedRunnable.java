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
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
