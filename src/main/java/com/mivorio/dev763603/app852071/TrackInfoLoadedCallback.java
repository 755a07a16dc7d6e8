package com.mivorio.dev763603.app852071;

final class TrackInfoLoadedCallback
  implements TrackMetadataListener
{
  final Audio422131 activity;
  final AudioItem item;
  
  TrackInfoLoadedCallback( Audio422131 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  /**
   * A track without tags (or one that could not be read) still opens the track info dialog, with
   * blank artist, album and year but the item's title and description. Fields are filled before
   * the scroll position is reset and showDialog runs.
   */
  @Override
  public final void onMetadata(String title, String album, String artist, String year)
  {
    this.activity.removeDialog(3);
    this.activity.pendingInfoItem = null;
    this.activity.infoTask = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = (artist != null) ? artist : "";
    this.activity.trackInfoAlbum = (album != null) ? album : "";
    this.activity.trackInfoYear = (year != null) ? year : "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.stopTitleBlink();
    this.activity.showDialog(2);
  }
}
