package com.mivorio.dev763603.app852071;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports that track info could not be fetched.
 * Its owner is Audio422048, whose helpers these repeat.
 */
final class Audio422330$19 implements Runnable {
    final Audio422048 this$0;

    Audio422330$19(Audio422048 audio422330$0) {
        this.this$0 = audio422330$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
