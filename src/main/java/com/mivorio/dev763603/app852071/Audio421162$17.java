package com.mivorio.dev763603.app852071;

final class Audio421162$17 implements TrackMetadataListener {
    final Audio421162 owner;
    final AudioItem item;
    
    Audio421162$17(final Audio421162 outer, final AudioItem audioItem) 
       { owner = outer; item = audioItem; }

   // Mended to the owner's own names (the inline twin onMetadata): its track-info fields are the
   // info* fields and showingTrackInfo, and resetting the fetch clears infoTask and pendingItem.
   @Override
   public final void onMetadata(final String title, final String album, final String artist, final String year) 
       {
       owner.removeDialog(3);
       owner.infoTask = null;
       owner.pendingItem = null;
       owner.infoTitle = item.title;
       owner.infoArtist = artist;
       owner.infoAlbum = album;
       owner.infoYear = year;
       owner.infoShoutcast = "";
       owner.infoDescription = item.description;
       // The views are filled by onPrepareDialog when showDialog(2) runs; preparing the dialog
       // is the twin's reset of its scroll position.
       owner.showingTrackInfo = true;
       owner.infoScrollY = 0;
       owner.showDialog(2);
       }

   // A track that could not be read still opens the dialog, with artist, album and year set to
   // empty strings rather than null.
   @Override
   public final void onError()
       { onMetadata(null, "", "", ""); }
    
}
