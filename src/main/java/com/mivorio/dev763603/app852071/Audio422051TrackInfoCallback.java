package com.mivorio.dev763603.app852071;

	final class Audio422051TrackInfoCallback implements TrackInfoCallback {
		private static final int DIALOG_TRACK_INFO = 2;
		private static final int DIALOG_WAIT_GETTING_TRACK_INFO = 3;

		final Audio422051 activity;
		final AudioItem item;

		Audio422051TrackInfoCallback(Audio422051 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// The wait dialog and lookup task are cleared before the info dialog opens, so only
			// one dialog is showing.
			activity.removeDialog(DIALOG_WAIT_GETTING_TRACK_INFO);
			activity.cancelTrackInfoTask();
			activity.trackInfoTitle = item.title;
			if (trackInfo != null) {
				activity.trackInfoArtist = trackInfo.artist;
				activity.trackInfoAlbum = trackInfo.album;
				activity.trackInfoYear = trackInfo.year;
			}
			else {
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.updateTrackInfo();
			activity.showingTrackInfo = true;
			activity.resetTrackInfoDialog();
			activity.showDialog(DIALOG_TRACK_INFO);
		}
	}
