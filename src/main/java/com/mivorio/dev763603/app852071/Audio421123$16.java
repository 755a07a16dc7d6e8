package com.mivorio.dev763603.app852071;

/**
 * Receives the outcome of loading one item's stream and forwards a successful load to the
 * activity.
 */
final class Audio421123$16 implements com.mivorio.dev763603.app852071.AudioUtils.AudioLoadListener
{

    Audio421123$16(Audio421123 audio421123, AudioItem audioitem)
    {
        super();
        outer = audio421123;
        item = audioitem;
    }

    @Override
    public final void onLoaded(StreamInfo streaminfo)
    {
        Audio421123.access$3300(outer, item, streaminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // The default branch clears the flag and falls through, so only error codes -3 and -1
        // store the text in lastBadHtml. Every other code is ignored.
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
                outer.lastBadHtml = s;
                return;
            }
            break;
        }
    }

    final Audio421123 outer;
    final AudioItem item;
}
