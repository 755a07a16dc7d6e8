package com.mivorio.dev763603.app852071;

// Referenced classes of package com.mivorio.dev763603.app852071:
// Audio422045, AudioItem

final class Audio422045$18
	implements Runnable
{

	Audio422045$18(Audio422045 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Same end state as a null result in the track info callback: dialog 2 opens with only
		// title and file filled in.
		audio.removeDialog(3);
        Audio422045.access$5300(audio);
        Audio422045.access$5500(audio);
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoComment = "";
		audio.infoFile = item.file;	
        Audio422045.access$5100(audio);
			
		audio.trackInfoRequested = true;
		audio.showDialog(2);
	}

	final Audio422045 audio;
	final AudioItem item;
}
