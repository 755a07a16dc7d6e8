/*
 * Built per item for Audio422163; onStreamInfoRetrieved hands Downloader's result on unchanged,
 * with no null check, together with that item.
 */
package com.mivorio.dev763603.app852071;

/**
 * Passes the stream info to showTrackInfoDialog. Only error codes -3 and -1 keep the stream's uri.
 */
final class Audio422032StreamInfoListener
  implements Downloader.Listener
{
  final Audio422163 owner;
  final AudioItem item;

  Audio422032StreamInfoListener(Audio422163 audio422032, AudioItem audioitem)
  {
    owner = audio422032;
    item = audioitem;
  }

  @Override
  public final void onStreamInfoRetrieved(StreamInfo streaminfo)
  {
    owner.showTrackInfoDialog(item, streaminfo);
  }

  // Downloader.Listener reports no errors; nothing calls this.
  public final void onError(String s, int i)
  {
    // Example: i = -1 or -3 reaches the assignment below, while i = 0 takes default and returns
    // with lastBadHtml unchanged.
    switch (i)
    {
    default:
      return;
    // Both codes fall through to store the stream's uri in lastBadHtml, which is compared with
    // uris. Every other code is ignored.
    case -3:
    case -1:
    }
    owner.lastBadHtml = item.uri;
  }
}
