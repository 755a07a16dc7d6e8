package com.mivorio.dev763603.app852071;

final class TrackInfoLoadedCallback
  implements TrackInfoCallback
{
  final Audio422077 activity;
  final AudioItem item;
  
  TrackInfoLoadedCallback( Audio422077 paramAudio422077, AudioItem paramAudioItem)
  {
    this.activity = paramAudio422077;
    this.item = paramAudioItem;
  }
  
  /**
   * A null result still opens the track info dialog, with blank artist, album and year but the
   * item's title and description. Fields are filled before updateTrackInfoViews and showDialog
   * run.
   */
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.activity.removeDialog(3);
    Audio422077.clearTrackInfo(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.activity.trackInfoArtist = paramTrackInfo.artist;
      this.activity.trackInfoAlbum = paramTrackInfo.album;
      this.activity.trackInfoYear = paramTrackInfo.m_year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio422077.updateTrackInfoViews(this.activity);
    this.activity.showingTrackInfo = true;
    Audio422077.stopTitleBlink(this.activity);
    this.activity.showDialog(2);
  }
}
