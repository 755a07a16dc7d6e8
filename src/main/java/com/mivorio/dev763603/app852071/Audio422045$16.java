package com.mivorio.dev763603.app852071;

// Referenced classes of package com.mivorio.dev763603.app852071:
// TrackInfoLoader, Audio422045, AudioItem, ChosenFile

final class Audio422045$16
	implements TrackInfoLoader.DialogListener
{

	/**
	 * Bound to one item, so a chosen file is passed back to the activity with that item.
	 */
	Audio422045$16(Audio422045 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDialogResult(String filter, int result)
	{
		// only the positive and neutral buttons keep the entered text
		if (result != -3 && result != -1)
			return;
		else
		{
			// Any other result leaves chosenFilter unchanged.
			audio.chosenFilter = filter;
			return;
		}
	}

	@Override
	public final void onFileChosen(ChosenFile file)
	{
		Audio422045.access$3300(audio, item, file);
	}

	final Audio422045 audio;
	final AudioItem item;
}
