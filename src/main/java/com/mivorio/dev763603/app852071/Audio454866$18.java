package com.mivorio.dev763603.app852071;

/**
 * Shows the track dialog from the item's own title and description alone.
 */
final class Audio454866$18 implements Runnable {
    final Audio454866 owner;
    final AudioItem item;

    Audio454866$18(Audio454866 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        // Here prepareTrackInfo runs before the fields are filled, unlike the callback that has
        // track info.
        owner.prepareTrackInfo();
        owner.trackInfoTitle = item.title;
        // Every lookup field is empty, since no track info is used.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.fillTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
