package com.mivorio.dev763603.app852071;

final class Audio462727$18
  implements Runnable
{
  Audio462727 activity;
  AudioItem item;

  Audio462727$18(Audio462727 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.dismissLoadingDialog();
    // Fields are reset before the new values are assigned, then only the item's title and
    // description are filled in.
    activity.resetTrackInfoFields();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    // Artist, album, year and Shoutcast are left empty.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.refreshTrackInfoViews();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
