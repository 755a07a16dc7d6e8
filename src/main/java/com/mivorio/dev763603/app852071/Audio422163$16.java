package com.mivorio.dev763603.app852071;

final class Audio422163$16
        implements com.mivorio.dev763603.app852071.TrackInfoLoader.DialogListener
{
    final Audio422163 activity;
    final com.mivorio.dev763603.app852071.AudioItem item;

    Audio422163$16(Audio422163 activity, com.mivorio.dev763603.app852071.AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Passes the chosen file on together with the item it was requested for.
     */
    @Override
    public final void onChosen(ChosenFile chosenFile)
    {
        activity.showTrackInfoDialog(item, chosenFile);
    }

    /**
     * Codes -3 and -1 keep the message in lastBadHtml on the activity, and every other code is
     * ignored.
     */
    @Override
    public final void onError(String s, int versionCode)
    {
        switch(versionCode)
        {
            default:
                return;

            case -3: 
            case -1: 
                activity.lastBadHtml = s;
                break;
        }
    }
}
