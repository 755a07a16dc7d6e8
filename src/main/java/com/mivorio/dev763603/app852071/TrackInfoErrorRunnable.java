/*
 * Closes pending dialog 3, clears the activity's pending info item and task, then shows a long
 * toast saying track info could not be fetched.
 */
package com.mivorio.dev763603.app852071;

import android.widget.Toast;

final class TrackInfoErrorRunnable
  implements Runnable
{
  final Audio422131 activity;
  
  TrackInfoErrorRunnable( Audio422131 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.pendingInfoItem = null;
    this.activity.infoTask = null;
    // The pending dialog is removed first.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
