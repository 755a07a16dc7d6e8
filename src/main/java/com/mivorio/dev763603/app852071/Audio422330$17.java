package com.mivorio.dev763603.app852071;

// Its owner is Audio422048, whose helpers these repeat. Takes the tags of one item's track
// (title, album, artist, year); onError comes when the track could not be read.
final class Audio422330$17 implements TrackMetadataListener {
    final Audio422048 this$0;
    final AudioItem val$item;

    Audio422330$17(Audio422048 audio422330$0, AudioItem audioItem) {
        this.this$0 = audio422330$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onMetadata(String title, String album, String artist, String year) {
        onTrackInfoLoaded(new String[] { artist, album, year });
    }

    @Override
    public final void onError() {
        onTrackInfoLoaded(null);
    }

    /** trackInfo holds artist, album and year, or is null when there is no track info. */
    private void onTrackInfoLoaded(String[] trackInfo) {
        // Dialog 3 is removed and blinking stopped before dialog 2 opens with the new fields.
        this.this$0.removeDialog(3);
        // The request is over: its pending task and item are cleared.
        this.this$0.trackInfoTask = null;
        this.this$0.pendingTrackItem = null;
        this.this$0.trackTitle = val$item.title;
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo[0];
            this.this$0.trackAlbum = trackInfo[1];
            this.this$0.trackYear = trackInfo[2];
        } 
        else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        // The shoutcast field is always cleared, so a value from an earlier stream does not
        // remain.
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = val$item.description;
        // The scroll is reset; onPrepareDialog fills the views.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
