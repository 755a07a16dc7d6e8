package com.mivorio.dev763603.app852071;

final class Audio422022$18 implements Runnable {
    final Audio422022 owner;
    final AudioItem item;
    
    Audio422022$18(final Audio422022 outer, final AudioItem audioItem) 
       { owner = outer; item = audioItem; }

   @Override
   public final void run()
       {
       owner.removeDialog(3);
       owner.resetTrackInfo();
       // Here the dialog is prepared before any field is set. Artist, album, year and Shoutcast
       // always stay empty.
       owner.prepareTrackInfoDialog();
       owner.trackInfoTitle = item.title;
       owner.trackInfoArtist = "";
       owner.trackInfoAlbum = "";
       owner.trackInfoYear = "";
       owner.trackInfoShoutcast = "";
       owner.trackInfoDescription = item.description;
       owner.updateTrackInfoViews();
       owner.trackInfoVisible = true;
       owner.showDialog(2);
       }
    
}
