/*
 * Links one track-info request on Audio422163 to its result. The fetched stream info, null
 * included, goes straight to showTrackInfoDialog along with the item it was requested for, while
 * onError only ever touches lastBadHtml.
 */
package com.mivorio.dev763603.app852071;

final class Audio422163StreamInfoListener
        implements Downloader.Listener
{
    final Audio422163 activity;
    final com.mivorio.dev763603.app852071.AudioItem item;

    Audio422163StreamInfoListener(Audio422163 activity, com.mivorio.dev763603.app852071.AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Passes the stream info on together with the item it was requested for.
     */
    @Override
    public final void onStreamInfoRetrieved(StreamInfo streamInfo)
    {
        activity.showTrackInfoDialog(item, streamInfo);
    }

    /**
     * Codes -3 and -1 keep the item's uri in lastBadHtml on the activity, and every other code is
     * ignored.
     */
    // Downloader.Listener reports no errors; nothing calls this.
    public final void onError(String s, int versionCode)
    {
        // Only the code is switched on; the message s is never read.
        switch(versionCode)
        {
            default:
                return;

            case -3: 
            case -1: 
                // lastBadHtml holds the uri of a stream that gave no info; it is compared with uris.
                activity.lastBadHtml = item.uri;
                break;
        }
    }
}
