/*
 * Fallback for Audio422115 that ends the pending fetch and opens dialog 2 for one item, using the
 * same fields as Audio422040ShowTrackInfoRunnable.
 */
package com.mivorio.dev763603.app852071;

final class Audio422059ShowTrackInfoRunnable implements Runnable {
  final Audio422115 audio;
  final AudioItem item;

  Audio422059ShowTrackInfoRunnable(Audio422115 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run() {
    // Dialog 2 shows only the item's title and description. Every looked-up field is blank.
    this.audio.removeDialog(3);
    // Clearing pendingTask and pendingItem marks the fetch as finished before the fields are
    // written.
    this.audio.pendingTask = null;
    this.audio.pendingItem = null;
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
