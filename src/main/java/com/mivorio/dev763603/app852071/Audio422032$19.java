package com.mivorio.dev763603.app852071;

import android.widget.Toast;

final class Audio422032$19
    implements Runnable
{
    Audio422032$19(Audio422163 audio3)
    {
        this$0 = audio3;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG, shown after removeDialog(3).
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio422163 this$0;
}
