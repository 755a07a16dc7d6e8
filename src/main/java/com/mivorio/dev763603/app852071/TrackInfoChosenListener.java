package com.mivorio.dev763603.app852071;

final class TrackInfoChosenListener implements Downloader.Listener
{
  final Audio422131 activity;
  final AudioItem item;
  
  TrackInfoChosenListener( Audio422131 paramAudio422131, AudioItem paramAudioItem)
  {
    this.activity = paramAudio422131;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onStreamInfoRetrieved(StreamInfo paramStreamInfo)
  {
    this.activity.showTrackInfo(this.item, paramStreamInfo);
  }
  
  // Downloader.Listener reports no errors; nothing calls this.
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the stream's uri in lastBad7Html. Every other error code is dropped
    // without any effect.
    if ((paramInt == -3) || (paramInt == -1)) {
      // lastBad7Html holds the uri of a stream that gave no info; it is compared with uris.
      this.activity.lastBad7Html = this.item.uri;
    }
  }
}
