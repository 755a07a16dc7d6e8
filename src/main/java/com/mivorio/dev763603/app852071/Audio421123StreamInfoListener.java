/*
 * Ties one Downloader lookup to its item: the item is fixed in the constructor, and
 * onStreamInfoRetrieved returns it to Audio421123.showTrackInfo alongside the result.
 */
package com.mivorio.dev763603.app852071;

/**
 * Receives the outcome of loading one item's stream and forwards a successful load to the
 * activity.
 */
final class Audio421123StreamInfoListener implements Downloader.Listener
{

    Audio421123StreamInfoListener(Audio421123 audio421123, AudioItem audioitem)
    {
        super();
        outer = audio421123;
        item = audioitem;
    }

    @Override
    public final void onStreamInfoRetrieved(StreamInfo streaminfo)
    {
        // The result is passed on unchanged; this listener does not test it for null.
        outer.showTrackInfo(item, streaminfo);
    }

    // Downloader.Listener reports no errors; nothing calls this.
    public final void onError(String message, int errorCode)
    {
        // Only error codes -3 and -1 store the item's uri in lastBadHtml. Every other code is
        // ignored.
        if ((errorCode == -3) || (errorCode == -1))
        {
            // lastBadHtml holds the uri of a stream that gave no info; it is compared with uris.
            outer.lastBadHtml = item.uri;
        }
    }

    /**
     * Final, so each listener always reports for the item it was built with.
     */
    final Audio421123 outer;
    final AudioItem item;
}
