package com.mivorio.dev763603.app852071;

final class TrackInfoChosenListener implements Downloader.Listener
{
  final Audio422131 activity;
  final AudioItem item;
  
  TrackInfoChosenListener( Audio422131 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onStreamInfoRetrieved(StreamInfo streamInfo)
  {
    this.activity.showTrackInfo(this.item, streamInfo);
  }
  
  // Downloader.Listener reports no errors; nothing calls this.
  public final void onError(String message, int errorCode)
  {
    // Only codes -3 and -1 keep the stream's uri in lastBad7Html. Every other error code is dropped
    // without any effect.
    if ((errorCode == -3) || (errorCode == -1)) {
      // lastBad7Html holds the uri of a stream that gave no info; it is compared with uris.
      this.activity.lastBad7Html = this.item.uri;
    }
  }
}
