package com.mivorio.dev763603.app852071;

final class Audio421162$17 implements TrackInfoCallback {
    final Audio421162 owner;
    final AudioItem item;
    
    Audio421162$17(final Audio421162 outer, final AudioItem audioItem) 
       { owner = outer; item = audioItem; }

   @Override
   public final void onTrackInfo(final TrackInfo trackInfo) 
       {
       owner.removeDialog(3);
       owner.resetTrackInfo();
       owner.trackInfoTitle = item.title;
       // A null result still opens the dialog, with artist, album and year set to empty strings
       // rather than null.
       if (trackInfo != null) {
           owner.trackInfoArtist = trackInfo.artist;
           owner.trackInfoAlbum = trackInfo.album;
           owner.trackInfoYear = trackInfo.year;
           }
       else {
           owner.trackInfoArtist = "";
           owner.trackInfoAlbum = "";
           owner.trackInfoYear = "";
           }
       owner.trackInfoShoutcast = "";
       owner.trackInfoDescription = item.description;
       // Views are refreshed and the dialog prepared before showDialog(2), so it opens with this
       // track's values.
       owner.updateTrackInfoViews();
       owner.trackInfoVisible = true;
       owner.prepareTrackInfoDialog();
       owner.showDialog(2);
       }
    
}
