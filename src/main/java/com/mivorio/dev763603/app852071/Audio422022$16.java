package com.mivorio.dev763603.app852071;

final class Audio422022$16 implements TrackInfoLoader.DialogListener {
    final Audio422022 owner;
    final AudioItem item;
    
    Audio422022$16(final Audio422022 outer, final AudioItem audioItem) 
       { owner = outer; item = audioItem; }

   @Override
   public final void onFileChosen(final ChosenFile file)
       { owner.showTrackInfo(item, file); }

   @Override
   public final void onError(final String errorHtml, final int errorCode) 
       {
       // Only error codes -3 and -1 store the error HTML on the owner; any other code leaves
       // lastBadHtml unchanged.
       if (errorCode == -3 || errorCode == -1)
           owner.lastBadHtml = errorHtml;
       }
    
}
