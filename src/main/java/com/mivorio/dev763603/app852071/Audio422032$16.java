package com.mivorio.dev763603.app852071;

/**
 * Passes a chosen file to access$3300. Only error codes -3 and -1 keep the error text.
 */
final class Audio422032$16
  implements TrackInfoLoader.DialogListener
{
  final Audio422032 this$0;
  final AudioItem item;

  Audio422032$16(Audio422032 audio422032, AudioItem audioitem)
  {
    this$0 = audio422032;
    item = audioitem;
  }

  @Override
  public final void onResult(ChosenFile chosenfile)
  {
    Audio422032.access$3300(this$0, item, chosenfile);
  }

  @Override
  public final void onError(String s, int i)
  {
    switch (i)
    {
    default:
      return;
    // Both codes fall through to store the text in lastBadHtml. Every other code is ignored.
    case -3:
    case -1:
    }
    this$0.lastBadHtml = s;
  }
}
