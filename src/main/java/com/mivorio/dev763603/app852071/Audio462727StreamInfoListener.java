/*
 * Passes one item's fetched stream info, null included, to Audio422163.showTrackInfoDialog. Its
 * onResult keeps the item's uri in lastBadHtml for codes -3 and -1 and never reads the html text.
 */
package com.mivorio.dev763603.app852071;

final class Audio462727StreamInfoListener implements Downloader.Listener
{
  Audio422163 activity;
  AudioItem item;
  Audio462727StreamInfoListener(Audio422163 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onStreamInfoRetrieved(StreamInfo streamInfo)
  {
    activity.showTrackInfoDialog(item, streamInfo);
  }

  // Downloader.Listener reports no errors; nothing calls this.
  public final void onResult(String html, int resultCode)
  {
    // Only result codes -3 and -1 keep the HTML; all other codes are ignored.
    if (resultCode != -3 && resultCode != -1)
      return;
    // lastBadHtml holds the uri of a stream that gave no info; it is compared with uris.
    activity.lastBadHtml = item.uri;
  }
}
