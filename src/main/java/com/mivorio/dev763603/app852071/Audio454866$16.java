package com.mivorio.dev763603.app852071;

/**
 * Listener for choosing a file when loading track info for one item.
 */
final class Audio454866$16 implements TrackInfoLoader.DialogListener {
    final Audio454866 owner;
    final AudioItem item;

    Audio454866$16(Audio454866 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onFileChosen(ChosenFile chosenFile) {
        owner.showTrackInfo(item, chosenFile);
    }

    @Override
    public void onLoadFailed(String errorMessage, int trouble) {
        // Only failure codes -3 and -1 keep the message. Any other code leaves lastBadHtml
        // unchanged.
        if (trouble == -3
                || trouble == -1) {
            owner.lastBadHtml = errorMessage;
        }
    }
}
