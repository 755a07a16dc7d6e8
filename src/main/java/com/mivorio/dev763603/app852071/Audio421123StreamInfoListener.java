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
        outer.showTrackInfo(item, streaminfo);
    }

    // Downloader.Listener reports no errors; nothing calls this.
    public final void onError(String s, int i)
    {
        // The default branch clears the flag and falls through, so only error codes -3 and -1
        // store the item's uri in lastBadHtml. Every other code is ignored.
        boolean flag = true;
        switch(i)
        {
        default:
            flag = false;
            // fall through

        case -3: 
        case -1: 
            if(flag)
            {
                // lastBadHtml holds the uri of a stream that gave no info; it is compared with uris.
                outer.lastBadHtml = item.uri;
                return;
            }
            break;
        }
    }

    final Audio421123 outer;
    final AudioItem item;
}
