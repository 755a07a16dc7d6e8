package com.mivorio.dev763603.app852071;

final class Audio422163$17
        implements com.mivorio.dev763603.app852071.TrackInfoCallback
{
    final Audio422163 activity;
    final com.mivorio.dev763603.app852071.AudioItem item;

    Audio422163$17(Audio422163 activity, com.mivorio.dev763603.app852071.AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 and the loading indicator are closed before dialog 2 is shown.
        activity.removeDialog(3);
        activity.dismissTrackInfoLoading();
        activity.trackInfoTitle = item.title;
        // With no track info, artist, album and year become empty strings. Title and description
        // always come from the item.
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoDisplay();
        activity.showingTrackInfo = true;
        activity.resetTrackInfoDialog();
        activity.showDialog(2);
    }
}
