package com.mivorio.dev763603.app852071;

final class TrackInfoEmptyRunnable
  implements Runnable
{
  final Audio422077 activity;
  final AudioItem item;
  
  TrackInfoEmptyRunnable( Audio422077 paramAudio422077, AudioItem paramAudioItem)
  {
    this.activity = paramAudio422077;
    this.item = paramAudioItem;
  }
  
  /**
   * Same outcome as a null result in TrackInfoLoadedCallback. Only the item's title and
   * description are shown, and every other field is cleared.
   */
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio422077.clearTrackInfo(this.activity);
    Audio422077.stopTitleBlink(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio422077.updateTrackInfoViews(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
