/*
 * Ends Audio421162's pending fetch and opens dialog 2 for one item, writing the same info fields
 * and flag as Audio421162ShowTrackInfoRunnable.
 */
package com.mivorio.dev763603.app852071;

/**
 * Shows track info with only the item's own title and description.
 */
final class Audio422064ShowTrackInfoRunnable implements Runnable {

    /**
     * Private and final, so the runnable always acts on the activity and item it was built with.
     */
    private final Audio421162 owner;
    private final AudioItem item;

    Audio422064ShowTrackInfoRunnable(Audio421162 showAudioListActivity, AudioItem audioItem) {
        this.owner = showAudioListActivity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // The fetch is over: its task and item are cleared.
        owner.infoTask = null;
        owner.pendingItem = null;
        // Here the scroll position is reset before the track-info fields are set, unlike the
        // loaded-info path.
        owner.infoScrollY = 0;
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        // Set before showDialog(2), so the flag is true while the dialog shows.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
