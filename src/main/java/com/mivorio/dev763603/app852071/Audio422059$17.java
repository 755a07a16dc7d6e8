package com.mivorio.dev763603.app852071;

final class Audio422059$17 implements TrackInfoCallback {
  final Audio422059 audio;
  final AudioItem item;

  Audio422059$17(Audio422059 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is removed before dialog 2 is shown.
    this.audio.removeDialog(3);
    Audio422059.access$5300(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    // A null result still shows the dialog, with artist, album and year left blank.
    if (trackInfo != null) {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    } else {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    } 
    // The shoutcast field is always cleared. Title and description always come from the item.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio422059.access$5100(this.audio);
    this.audio.showingTrackInfo = true;
    Audio422059.access$5500(this.audio);
    this.audio.showDialog(2);
  }
}
