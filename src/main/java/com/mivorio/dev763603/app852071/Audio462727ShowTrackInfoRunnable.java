/*
 * Opens dialog 2 on Audio422163 for an item whose tags are not used. After dialog 3 is removed and
 * the pending fetch cleared, the track-info fields hold only the item's title and description.
 */
package com.mivorio.dev763603.app852071;

final class Audio462727ShowTrackInfoRunnable
  implements Runnable
{
  Audio422163 activity;
  AudioItem item;

  Audio462727ShowTrackInfoRunnable(Audio422163 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // The fetch is over: its task and item are cleared.
    activity.pendingTask = null;
    activity.pendingItem = null;
    // Only the item's title and description are filled in.
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    // Artist, album, year and Shoutcast are left empty.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // Scroll is reset so the dialog opens at the top.
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
