package com.mivorio.dev763603.app852071;

import android.widget.Toast;

/**
 * Closes the pending dialog and shows an error toast (unable to get track info).
 */
final class Audio422040TrackInfoFailedRunnable implements Runnable
{
    final Audio422115 audio;

    Audio422040TrackInfoFailedRunnable(Audio422115 audio)
    {
        this.audio=audio;
    }

    @Override
	public final void run() {
        // Leaves the track info fields and showingTrackInfo untouched.
        audio.removeDialog(3);
        audio.pendingTask = null;
        audio.pendingItem = null;
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
