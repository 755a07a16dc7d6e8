package com.mivorio.dev763603.app852071;

	final class Audio422051TrackInfoCallback implements TrackMetadataListener {
		private static final int DIALOG_TRACK_INFO = 2;
		private static final int DIALOG_WAIT_GETTING_TRACK_INFO = 3;

		final Audio422051 activity;
		final AudioItem item;

		Audio422051TrackInfoCallback(Audio422051 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onMetadata(String title, String album, String artist, String year) {
			// The wait dialog and lookup task are cleared before the info dialog opens, so only
			// one dialog is showing.
			activity.removeDialog(DIALOG_WAIT_GETTING_TRACK_INFO);
			activity.metadataTask = null;
			activity.pendingItem = null;
			activity.trackInfoTitle = item.title;
			activity.trackInfoArtist = artist;
			activity.trackInfoAlbum = album;
			activity.trackInfoYear = year;
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			// onPrepareDialog fills the dialog's views from these fields when showDialog runs.
			activity.showingTrackInfo = true;
			activity.trackInfoScrollY = 0;
			activity.showDialog(DIALOG_TRACK_INFO);
		}

		/** A track that could not be read leaves artist, album and year empty. */
		@Override
		public final void onError() {
			onMetadata(null, "", "", "");
		}
	}
