/*
 * Receives the tags read from one item's track and turns them into the Audio421162 owner's
 * track-info state. Dialog 3 is removed, the pending fetch is cleared, the info fields are filled
 * and dialog 2 is shown. onError takes the same path with empty tags, so both outcomes end with
 * dialog 2 open.
 */
package com.mivorio.dev763603.app852071;

/**
 * Fills the owner's track-info fields, then swaps dialog 3 for dialog 2.
 */
final class Audio422064TrackInfoCallback implements TrackMetadataListener {

    private final Audio421162 owner;
    private final AudioItem item;

    Audio422064TrackInfoCallback(Audio421162 showAudioListActivity, AudioItem audioItem) {
        this.owner = showAudioListActivity;
        this.item = audioItem;
    }

    // Fills the owner's info* fields; ending the fetch clears infoTask and pendingItem. The views
    // are filled by onPrepareDialog when showDialog(2) runs, from the scroll position reset here.
    @Override
    public final void onMetadata(String title, String album, String artist, String year) {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;
        // The title parameter is not used; the title always comes from the item.
        owner.infoTitle = item.title;
        owner.infoArtist = artist;
        owner.infoAlbum = album;
        owner.infoYear = year;
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        // Set before showDialog(2), so the dialog is built in track-info mode.
        owner.showingTrackInfo = true;
        owner.infoScrollY = 0;
        owner.showDialog(2);
    }

    // With no track info, artist, album and year are set to empty strings so values from an
    // earlier track are not shown.
    @Override
    public final void onError() {
        onMetadata(null, "", "", "");
    }
}
