package com.mivorio.dev763603.app852071;

import android.widget.Toast;

	final class Audio422051TrackInfoFailedRunnable implements Runnable {
		private static final int DIALOG_WAIT_GETTING_TRACK_INFO = 3;

		final Audio422051 activity;

		Audio422051TrackInfoFailedRunnable(Audio422051 activity) { this.activity = activity; }

		@Override
		public final void run() {
            // No info dialog follows a failure, so the wait dialog is removed, the lookup's task
            // and item are dropped, and only a toast is shown.
            activity.removeDialog(DIALOG_WAIT_GETTING_TRACK_INFO);
            activity.metadataTask = null;
            activity.pendingItem = null;
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
