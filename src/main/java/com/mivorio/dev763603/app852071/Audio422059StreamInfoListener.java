/*
 * Item-bound Downloader listener for Audio422115 that behaves as Audio422040StreamInfoListener
 * does.
 */
package com.mivorio.dev763603.app852071;

final class Audio422059StreamInfoListener implements Downloader.Listener {
  /**
   * Final, so every report goes to the activity and item given at construction.
   */
  final Audio422115 audio;
  final AudioItem item;

  Audio422059StreamInfoListener(Audio422115 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onStreamInfoRetrieved(StreamInfo streamInfo) {
	  // The looked-up info (named a chosen file here) is forwarded to the screen together with the
	  // item this listener was built for. A failed lookup (null, where codes -3 and -1 came with
	  // the returned text) keeps the item's uri, as the screen's own listener does, so a repeat
	  // lookup is skipped.
	  if (streamInfo == null)
	    this.audio.lastBadHtml = this.item.uri;
	  // After a failure showTrackInfo still runs, receiving null and the bound item.
	  this.audio.showTrackInfo(this.item, streamInfo);
  }
}
