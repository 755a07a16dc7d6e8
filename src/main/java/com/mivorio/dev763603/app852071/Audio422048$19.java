package com.mivorio.dev763603.app852071;

import android.widget.Toast;

final class Audio422048$19 implements Runnable {
	final Audio422048 this$0;

	Audio422048$19( Audio422048 audio422048 ) {
		super();
		this$0 = audio422048;
	}

	@Override public final void run() {
		this$0.removeDialog( 3 );

		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText( this$0, R.string.unable_to_get_track_info, 1 ).show();
	}
}
