/*
 * Passes the stream info fetched for one item of Audio462728 to its showTrackInfo unchanged, null
 * included. In onError the message is never read; only the code decides whether lastBadHtml is
 * set.
 */
package com.mivorio.dev763603.app852071;

/**
 * Listens for audio load results for one item of the activity.
 */
final class Audio462728StreamInfoListener
    implements Downloader.Listener
{

    Audio462728StreamInfoListener(Audio462728 activity, AudioItem item)
    {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfoRetrieved(StreamInfo info)
    {
        activity.showTrackInfo(item, info);
    }

    // Downloader.Listener reports no errors; nothing calls this.
    public final void onError(String message, int errorMsgResId)
    {
        // Codes -1 and -3 store the item's uri in lastBadHtml. Code -2 and any other code are
        // ignored.
        switch (errorMsgResId)
        {
            case -1:
            case -3:
                // lastBadHtml holds the uri of a stream that gave no info; it is compared with uris.
                activity.lastBadHtml = item.uri;
            // Reached by falling through from -1 and -3 as well; it only leaves the switch.
            case -2:
                break;
        }
    }

    final Audio462728 activity;
    final AudioItem item;
}
