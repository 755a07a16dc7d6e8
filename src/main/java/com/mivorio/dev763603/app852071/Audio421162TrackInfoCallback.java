/*
 * Turns the tags read for one item into Audio421162's track info dialog; onError reuses onMetadata
 * with blank tags, so a failed read and a successful one end in the same state apart from the tag
 * values.
 */
package com.mivorio.dev763603.app852071;

final class Audio421162TrackInfoCallback implements TrackMetadataListener {
    final Audio421162 owner;
    final AudioItem item;
    
    Audio421162TrackInfoCallback(final Audio421162 outer, final AudioItem audioItem) 
       { owner = outer; item = audioItem; }

   // Fills the owner's info* fields and showingTrackInfo; ending the fetch clears infoTask and
   // pendingItem.
   @Override
   public final void onMetadata(final String title, final String album, final String artist, final String year) 
       {
       owner.removeDialog(3);
       owner.infoTask = null;
       owner.pendingItem = null;
       // The title comes from the item whatever the tags contain.
       owner.infoTitle = item.title;
       // Tags are stored as given, so a null tag passed to onMetadata stays null.
       owner.infoArtist = artist;
       owner.infoAlbum = album;
       owner.infoYear = year;
       owner.infoShoutcast = "";
       owner.infoDescription = item.description;
       // The views are filled by onPrepareDialog when showDialog(2) runs, from the scroll position
       // reset here.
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
