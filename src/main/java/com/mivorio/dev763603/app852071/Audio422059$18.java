package com.mivorio.dev763603.app852071;

final class Audio422059$18 implements Runnable {
  final Audio422059 audio;
  final AudioItem item;

  Audio422059$18(Audio422059 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run() {
    // Dialog 2 shows only the item's title and description. Every looked-up field is blank.
    this.audio.removeDialog(3);
    Audio422059.access$5300(this.audio);
    Audio422059.access$5500(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio422059.access$5100(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
