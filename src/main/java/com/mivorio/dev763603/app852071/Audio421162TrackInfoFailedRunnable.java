/*
 * Ends a failed track-info fetch on the given screen: dialog 3 goes, the task and item are
 * cleared, and a long toast reports it.
 */
package com.mivorio.dev763603.app852071;

import android.widget.Toast;

final class Audio421162TrackInfoFailedRunnable implements Runnable {
    final Audio421162 owner;
    
    Audio421162TrackInfoFailedRunnable(final Audio421162 outer) 
       { owner = outer; }

   @Override
   public final void run()
       {
       owner.removeDialog(3);
       owner.infoTask = null;
       owner.pendingItem = null;
       Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
       }
    
}
