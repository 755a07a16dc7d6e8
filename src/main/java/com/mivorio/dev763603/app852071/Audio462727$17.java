package com.mivorio.dev763603.app852071;

final class Audio462727$17
  implements TrackInfoCallback
{
  Audio462727 activity;
  AudioItem item;

  Audio462727$17(Audio462727 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void callback(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    activity.removeDialog(3);
    activity.dismissLoadingDialog();
    activity.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // The Shoutcast field is always cleared.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // The fields are assigned before refreshTrackInfoViews so the views read the new values.
    activity.refreshTrackInfoViews();
    activity.showingTrackInfo = true;
    activity.resetTrackInfoFields();
    activity.showDialog(2);
  }
}
