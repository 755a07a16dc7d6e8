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
        // Duration 1 equals Toast.LENGTH_LONG, shown after removeDialog(3).
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio422163 owner;
}
