package com.mivorio.dev763603.app852071;

/**
 * Fills the owner's track-info fields, then swaps dialog 3 for dialog 2.
 */
final class Audio422064$17 implements TrackInfoCallback {

    private final Audio422064 owner;
    private final AudioItem item;

    Audio422064$17(Audio422064 showAudioListActivity, AudioItem audioItem) {
        this.owner = showAudioListActivity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.backupPlaylistState();
        owner.trackInfoTitle = item.title;
        // With no track info, artist, album and year are set to empty strings so values from an
        // earlier track are not shown.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.loadTrackInfoBitmap();
        // Set before showDialog(2), so the dialog is built in track-info mode.
        owner.showingTrackInfo = true;
        owner.restorePlaylistMetadata();
        owner.showDialog(2);
    }
}
