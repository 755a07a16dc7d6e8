package com.mivorio.dev763603.app852071;

final class Audio422059$16 implements TrackInfoLoader.DialogListener {
  final Audio422059 audio;
  final AudioItem item;

  Audio422059$16(Audio422059 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onFileChosen(ChosenFile file) {
	  // The chosen file is forwarded to access$3300 together with the item this listener was built
	  // for.
	  Audio422059.access$3300(this.audio, this.item, file);
  }
  
  @Override
  public final void onError(String html, int code) {
    // only error codes -3 and -1 keep the returned text
    if ((code == -3) || (code == -1))
      this.audio.lastBadHtml = html; 
  }
}
