/*
 * Tears down a failed track-info fetch on its Audio422115 owner and tells the user with a long
 * toast.
 */
package com.mivorio.dev763603.app852071;

import android.widget.Toast;

final class Audio422059TrackInfoFailedRunnable implements Runnable {
  final Audio422115 audio;

  Audio422059TrackInfoFailedRunnable(Audio422115 audio) {
    this.audio = audio;
  }
  
  @Override
  public final void run() {
    this.audio.removeDialog(3);
    this.audio.pendingTask = null;
    this.audio.pendingItem = null;
    // Toast needs a thread with a Looper, such as the main thread.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
