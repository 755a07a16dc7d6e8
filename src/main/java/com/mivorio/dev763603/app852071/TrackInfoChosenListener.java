package com.mivorio.dev763603.app852071;

final class TrackInfoChosenListener implements TrackInfoLoader.DialogListener
{
  final Audio422077 activity;
  final AudioItem item;
  
  TrackInfoChosenListener( Audio422077 paramAudio422077, AudioItem paramAudioItem)
  {
    this.activity = paramAudio422077;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onChosen(ChosenFile paramChosenFile)
  {
    Audio422077.showTrackInfo(this.activity, this.item, paramChosenFile);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the message in lastBadHtml. Every other error code is dropped
    // without any effect.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.activity.lastBadHtml = paramString;
    }
  }
}
