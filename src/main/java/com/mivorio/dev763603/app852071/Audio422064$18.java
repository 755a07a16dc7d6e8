package com.mivorio.dev763603.app852071;

/**
 * Shows track info with only the item's own title and description.
 */
final class Audio422064$18 implements Runnable {

    private final Audio422064 owner;
    private final AudioItem item;

    Audio422064$18(Audio422064 showAudioListActivity, AudioItem audioItem) {
        this.owner = showAudioListActivity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.backupPlaylistState();
        // Here restorePlaylistMetadata runs before the track-info fields are set, unlike the
        // loaded-info path.
        owner.restorePlaylistMetadata();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.loadTrackInfoBitmap();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
