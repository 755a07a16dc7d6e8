/*
 * Both outcomes of reading one item's track for Audio422115 end in showDialog(2); onError reuses
 * onMetadata with blank tags.
 */
package com.mivorio.dev763603.app852071;

final class Audio422059TrackInfoCallback implements TrackMetadataListener {
  final Audio422115 audio;
  final AudioItem item;

  Audio422059TrackInfoCallback(Audio422115 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onMetadata(String title, String album, String artist, String year) {
    // Dialog 3 is removed before dialog 2 is shown.
    this.audio.removeDialog(3);
    // pendingTask is cleared first, and pendingItem only after the fields and flag are set.
    this.audio.pendingTask = null;
    this.audio.trackInfoTitle = this.item.title;
    // Tags are stored as given, so a null tag stays null.
    this.audio.trackInfoArtist = artist;
    this.audio.trackInfoAlbum = album;
    this.audio.trackInfoYear = year;
    // The shoutcast field is always cleared. Title and description always come from the item.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.pendingItem = null;
    this.audio.showDialog(2);
  }

  /** A failed read still shows the dialog, with artist, album and year left blank. */
  @Override
  public final void onError() {
    // The null title has no effect, since onMetadata takes the title from the item.
    onMetadata(null, "", "", "");
  }
}
