package com.mivorio.dev763603.app852071;

final class Audio462727$16 implements TrackInfoLoader.DialogListener
{
  Audio462727 activity;
  AudioItem item;
  Audio462727$16(Audio462727 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onFileChosen(ChosenFile chosenFile)
  {
    activity.doTrackInfoServiceCall(item, chosenFile);
  }

  @Override
  public final void onResult(String html, int resultCode)
  {
    // Only result codes -3 and -1 keep the HTML; all other codes are ignored.
    if (resultCode != -3 && resultCode != -1)
      return;
    activity.lastBadHtml = html;
  }
}
