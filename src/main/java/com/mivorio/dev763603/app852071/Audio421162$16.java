package com.mivorio.dev763603.app852071;

final class Audio421162$16 implements Downloader.Listener {
    final Audio421162 owner;
    final AudioItem item;
    
    Audio421162$16(final Audio421162 outer, final AudioItem audioItem) 
       { owner = outer; item = audioItem; }

   // Mended: the loader listener is the one Downloader takes, as in the owner's inline twin. A
   // null result is the failed download; lastBadHtml holds the failed item's URI, which
   // isNewBadHtml compares with, not the error text.
   @Override
   public final void onStreamInfoRetrieved(final StreamInfo file)
       {
       if (file == null)
           owner.lastBadHtml = item.uri;
       owner.showTrackInfo(item, file == null ? StreamInfo.empty() : file);
       }
    
}
