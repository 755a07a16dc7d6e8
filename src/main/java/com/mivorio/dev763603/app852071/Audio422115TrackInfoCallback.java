/*
 * Turns the tags read for one item's track into Audio422115's track-info fields and opens dialog
 * 2. onError reuses the same path with empty artist, album and year, so a read failure still shows
 * the item's title and description and clears the pending task and item.
 */
package com.mivorio.dev763603.app852071;

final class Audio422115TrackInfoCallback
implements TrackMetadataListener {
    final Audio422115 audio;
    final AudioItem item;

    Audio422115TrackInfoCallback(Audio422115 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(String title, String album, String artist, String year) {
        // Title and description come from the item. The pending item is dropped after the fields
        // are filled, before dialog 2 shows.
        this.audio.removeDialog(3);
        this.audio.pendingTask = null;
        // The title parameter is ignored; the item's own title is shown.
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = artist;
        this.audio.trackInfoAlbum = album;
        this.audio.trackInfoYear = year;
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.pendingItem = null;
        this.audio.showDialog(2);
    }

    /** A track that could not be read leaves artist, album and year empty. */
    @Override
    public final void onError() {
        onMetadata(null, "", "", "");
    }
}
