package com.mivorio.dev763603.app852071;

/**
 * Passes loaded file info on to the owner, and keeps the error text for codes -1 and -3.
 */
final class Audio422064$16 implements TrackInfoLoader.DialogListener {

    private final Audio422064 owner;
    private final AudioItem item;

    Audio422064$16(Audio422064 showAudioListActivity, AudioItem audioItem) {
        this.owner = showAudioListActivity;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(ChosenFile chosenFile) {
        owner.showTrackInfo(item, chosenFile);
    }

    @Override
    public final void onError(String text, int errorCode) {
        // Codes -1 and -3 store the text. Every other code is ignored.
        switch (errorCode) {
            case -1 :
            case -3 :
                owner.lastBadHtml = text;
            default :
                break;
        }
    }
}
