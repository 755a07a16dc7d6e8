package com.mivorio.dev763603.app852071;

// Referenced classes of package com.mivorio.dev763603.app852071:
// Audio422045, AudioItem, TrackInfo

final class Audio422045$17
	implements TrackInfoCallback
{

	Audio422045$17(Audio422045 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result)
	{
		// Dialog 3 is removed before dialog 2 is shown, whether or not info was found.
		audio.removeDialog(3);
        
        Audio422045.access$5300(audio);
		
		audio.infoTitle = item.title;
		
		if (result != null)
		{
			audio.infoArtist = result.artist;
			audio.infoAlbum = result.album;
			audio.infoYear = result.year;
		} else
		{
			// With no result these become empty strings rather than null, overwriting values from
			// an earlier track.
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		audio.infoComment = "";
		audio.infoFile = item.file;
        
        Audio422045.access$5100(audio);
			
		audio.trackInfoRequested = true;
        Audio422045.access$5500(audio);
		audio.showDialog(2);
	}

	final Audio422045 audio;
	final AudioItem item;
}
