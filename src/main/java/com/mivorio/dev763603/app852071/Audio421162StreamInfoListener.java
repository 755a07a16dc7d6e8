/*
 * Passes Downloader's result for one item to Audio421162.showTrackInfo, swapping a null result for
 * StreamInfo.empty() so showTrackInfo never gets null from here.
 */
package com.mivorio.dev763603.app852071;

final class Audio421162StreamInfoListener implements Downloader.Listener {
    final Audio421162 owner;
    final AudioItem item;
    
    Audio421162StreamInfoListener(final Audio421162 outer, final AudioItem audioItem) 
       { owner = outer; item = audioItem; }

   // A null result is the failed download; lastBadHtml holds the failed item's URI, which
   // isNewBadHtml compares with.
   @Override
   public final void onStreamInfoRetrieved(final StreamInfo file)
       {
       if (file == null)
           owner.lastBadHtml = item.uri;
       // Example: null records item.uri, then passes StreamInfo.empty().
       owner.showTrackInfo(item, file == null ? StreamInfo.empty() : file);
       }
    
}
