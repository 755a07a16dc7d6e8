package com.mivorio.dev763603.app852071;

import android.widget.Toast;

// Referenced classes of package com.mivorio.dev763603.app852071:
// Audio462728

final class Audio422045TrackInfoFailedRunnable
	implements Runnable
{

	Audio422045TrackInfoFailedRunnable(Audio462728 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.gettingTrackItem = null;
		// Dialog 3 is removed before the message shows.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio462728 audio;
}
