package com.mivorio.dev763603.app852071;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service. The screens bind to it and hand it their playlist; the playlist managers
 * tell it of a playlist they loaded or expanded.
 */
public class AudioService extends Service {

	/** The player's state; the names are sent in broadcasts and stored, so they stay as they are. */
	public enum PlayerState { Preparing, Playing, Paused, Stopped }

	/** The running instance, set in onCreate and cleared in onDestroy; the managers reach it from their worker threads. */
	private static volatile AudioService running;

	private volatile Playlist playlist;

	/** A playlist manager loaded this playlist. */
	static void onPlaylistLoaded(Playlist playlist) {
		takeUp(playlist);
	}

	/** A playlist manager expanded a playlist; it passes the playlist as it was before expanding. */
	static void onPlaylistExpanded(Playlist playlist) {
		takeUp(playlist);
	}

	/**
	 * A running service whose playlist is the same playlist (by id) takes up the given version,
	 * with the track it is on kept current. A version with no tracks, such as the unexpanded one
	 * a manager passes on expanding, leaves the service's list as it is.
	 */
	private static void takeUp(Playlist newPlaylist) {
		final AudioService service = running;
		if ((service == null) || (newPlaylist == null) || (newPlaylist.size() == 0)) {
			return;
		}
		synchronized (service) {
			final Playlist current = service.playlist;
			if ((current == null) || (current == newPlaylist) || !current.isSamePlaylist(newPlaylist)) {
				return;
			}
			final AudioItem item = current.getCurrentItem();
			if (item != null) {
				int index = newPlaylist.indexOf(item);
				newPlaylist.setCurrentIndex((index != -1) ? index : newPlaylist.indexOfUri(item.uri));
			}
			service.setPlaylist(newPlaylist);
		}
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = this;
	}

	@Override
	public void onDestroy() {
		if (running == this) {
			running = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}
}
