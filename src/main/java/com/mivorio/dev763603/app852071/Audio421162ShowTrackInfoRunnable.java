/*
 * Opens Audio421162's track info dialog for one item without looked-up tags, ending the pending
 * fetch before it writes the info fields.
 */
package com.mivorio.dev763603.app852071;

final class Audio421162ShowTrackInfoRunnable implements Runnable {
    final Audio421162 owner;
    final AudioItem item;
    
    Audio421162ShowTrackInfoRunnable(final Audio421162 outer, final AudioItem audioItem) 
       { owner = outer; item = audioItem; }

   // Fills the owner's info* fields from the item alone, as Audio421162TrackInfoCallback does from the tags.
   @Override
   public final void run()
       {
       owner.removeDialog(3);
       // Clearing infoTask and pendingItem marks the fetch as finished.
       owner.infoTask = null;
       owner.pendingItem = null;
       // Here the dialog is prepared before any field is set. Artist, album, year and Shoutcast
       // always stay empty.
       owner.infoScrollY = 0;
       owner.infoTitle = item.title;
       owner.infoArtist = "";
       owner.infoAlbum = "";
       owner.infoYear = "";
       owner.infoShoutcast = "";
       owner.infoDescription = item.description;
       // The flag is true before showDialog(2) runs, as in the callback.
       owner.showingTrackInfo = true;
       owner.showDialog(2);
       }
    
}
