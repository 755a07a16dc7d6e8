package com.mivorio.dev763603.app852071;

final class TrackInfoEmptyRunnable
  implements Runnable
{
  final Audio422131 activity;
  final AudioItem item;
  
  TrackInfoEmptyRunnable( Audio422131 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  /**
   * Same outcome as a track without tags in TrackInfoLoadedCallback. Only the item's title and
   * description are shown, and every other field is cleared.
   */
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.pendingInfoItem = null;
    this.activity.infoTask = null;
    this.activity.stopTitleBlink();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
