/*
 * Applies the tags read for one item's track to Audio422163 and opens dialog 2, the same steps as
 * Audio422163TrackInfoCallback. Example: onMetadata("T", null, "Band", "2001") leaves album "",
 * artist "Band" and year "2001", while the title shown is still the item's.
 */
package com.mivorio.dev763603.app852071;

final class Audio462727TrackInfoCallback
  implements TrackMetadataListener
{
  Audio422163 activity;
  AudioItem item;

  Audio462727TrackInfoCallback(Audio422163 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadata(String title, String album, String artist, String year)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    activity.removeDialog(3);
    // The fetch is over: its task and item are cleared.
    activity.pendingTask = null;
    activity.pendingItem = null;
    // The title parameter is never read.
    activity.trackInfoTitle = item.title;
    // A tag the track lacks becomes an empty string.
    activity.trackInfoArtist = (artist != null) ? artist : "";
    activity.trackInfoAlbum = (album != null) ? album : "";
    activity.trackInfoYear = (year != null) ? year : "";
    // The Shoutcast field is always cleared.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // A freshly shown dialog starts at the top.
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
