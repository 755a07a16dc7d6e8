/*
 * Applies the tags read for one item's track to Audio421162's info fields and opens dialog 2.
 * onError sends empty artist, album and year down the same path, so a failed read still shows the
 * item's title and description.
 */
package com.mivorio.dev763603.app852071;

final class Audio454866TrackInfoCallback implements TrackMetadataListener {
    final Audio421162 owner;
    final AudioItem item;

    Audio454866TrackInfoCallback(Audio421162 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    // Fills the owner's info* fields; ending the fetch clears infoTask and pendingItem. The views
    // are filled by onPrepareDialog when showDialog(2) runs, from the scroll position reset here.
    @Override
    public void onMetadata(String title, String album, String artist, String year) {
        // Dialog 3 is removed before dialog 2 is shown, so both never show at once.
        owner.removeDialog(3);
        // Reset first so no field from an earlier track carries over.
        owner.infoTask = null;
        owner.pendingItem = null;
        // The title parameter is unused; the item's title is always shown.
        owner.infoTitle = item.title;
        // Tags are stored as given, so a null from onMetadata stays null.
        owner.infoArtist = artist;
        owner.infoAlbum = album;
        owner.infoYear = year;
        // Always cleared here, whatever the track holds.
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.infoScrollY = 0;
        owner.showDialog(2);
    }

    // A track that could not be read: artist, album and year are empty.
    @Override
    public void onError() {
        onMetadata(null, "", "", "");
    }
}
