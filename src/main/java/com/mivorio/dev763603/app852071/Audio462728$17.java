package com.mivorio.dev763603.app852071;

/**
 * Fills the activity's track info fields from the result and opens dialog 2.
 */
final class Audio462728$17
    implements TrackInfoListener
{

    Audio462728$17(Audio462728 activity, AudioItem item)
    {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        activity.removeDialog(3);
        activity.dismissServerErrorDialog();
        activity.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than stale values.
        if (info != null)
        {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Always cleared here. The description comes from the item, not from the result.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.enableInternetRadioTrackInfo();
        activity.showingTrackInfo = true;
        activity.showServerErrorDialog();
        activity.showDialog(2);
    }

    final Audio462728 activity;
    final AudioItem item;
}
