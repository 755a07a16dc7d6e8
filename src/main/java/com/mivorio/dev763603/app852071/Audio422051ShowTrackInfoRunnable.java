package com.mivorio.dev763603.app852071;

	/**
	 * Shows track info using only the item's title and description. Fields a lookup would fill are
	 * cleared.
	 */
	final class Audio422051ShowTrackInfoRunnable implements Runnable {
		private static final int DIALOG_TRACK_INFO = 2;
		private static final int DIALOG_WAIT_GETTING_TRACK_INFO = 3;

		final Audio422051 activity;
		final AudioItem item;

		Audio422051ShowTrackInfoRunnable(Audio422051 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void run() {
			activity.removeDialog(DIALOG_WAIT_GETTING_TRACK_INFO);
			// The lookup is over: its task and item are dropped.
			activity.metadataTask = null;
			activity.pendingItem = null;
			// Here the dialog's scroll position is reset before the fields are set. The callback
			// resets it after the fields.
			activity.trackInfoScrollY = 0;
			activity.trackInfoTitle = item.title;
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			// onPrepareDialog fills the dialog's views from these fields when showDialog runs.
			activity.showingTrackInfo = true;
			activity.showDialog(DIALOG_TRACK_INFO);
		}
	}
