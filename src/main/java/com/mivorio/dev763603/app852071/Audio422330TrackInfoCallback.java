/*
 * Turns one item's tag lookup into Audio422048's track-info state. onMetadata packs artist, album
 * and year into a three-slot array and onError passes null, so onTrackInfoLoaded has one path for
 * both. That path removes dialog 3, ends the request, fills the fields and opens dialog 2.
 */
package com.mivorio.dev763603.app852071;

// Its owner is Audio422048, whose helpers these repeat. Takes the tags of one item's track
// (title, album, artist, year); onError comes when the track could not be read.
final class Audio422330TrackInfoCallback implements TrackMetadataListener {
    final Audio422048 owner;
    final AudioItem item;

    Audio422330TrackInfoCallback(Audio422048 audio422330$0, AudioItem audioItem) {
        this.owner = audio422330$0;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(String title, String album, String artist, String year) {
        // The title parameter is dropped; the array order is artist, album, year, which
        // onTrackInfoLoaded reads by index.
        onTrackInfoLoaded(new String[] { artist, album, year });
    }

    @Override
    public final void onError() {
        onTrackInfoLoaded(null);
    }

    /** trackInfo holds artist, album and year, or is null when there is no track info. */
    private void onTrackInfoLoaded(String[] trackInfo) {
        // Dialog 3 is removed and blinking stopped before dialog 2 opens with the new fields.
        this.owner.removeDialog(3);
        // The request is over: its pending task and item are cleared.
        this.owner.trackInfoTask = null;
        this.owner.pendingTrackItem = null;
        this.owner.trackTitle = item.title;
        // Example: onMetadata("T", "Album", "Band", "1999") yields trackArtist "Band", trackAlbum
        // "Album", trackYear "1999"; tags that are null stay null.
        if (trackInfo != null) {
            this.owner.trackArtist = trackInfo[0];
            this.owner.trackAlbum = trackInfo[1];
            this.owner.trackYear = trackInfo[2];
        } 
        else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
        }
        // The shoutcast field is always cleared, so a value from an earlier stream does not
        // remain.
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = item.description;
        // The scroll is reset; onPrepareDialog fills the views.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
