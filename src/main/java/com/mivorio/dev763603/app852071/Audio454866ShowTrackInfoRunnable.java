/*
 * Ends an Audio421162 track-info request for which no tags are used. Dialog 3 is removed, the
 * fetch is cleared and the scroll is reset. Dialog 2 then opens with the item's title and
 * description and empty artist, album, year and Shoutcast.
 */
package com.mivorio.dev763603.app852071;

/**
 * Shows the track dialog from the item's own title and description alone.
 */
final class Audio454866ShowTrackInfoRunnable implements Runnable {
    final Audio421162 owner;
    final AudioItem item;

    Audio454866ShowTrackInfoRunnable(Audio421162 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        // The fetch is over: its task and item are cleared.
        owner.infoTask = null;
        owner.pendingItem = null;
        // Here the scroll position is reset before the fields are filled, unlike the callback
        // that has track info.
        owner.infoScrollY = 0;
        owner.infoTitle = item.title;
        // Every lookup field is empty, since no track info is used.
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        // Raised only after every field is set, just before showDialog(2).
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
