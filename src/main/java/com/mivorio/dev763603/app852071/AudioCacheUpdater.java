/*
 * An IntentService that runs in the foreground and marks one key of an audio cache file as
 * downloaded. It prefers the map AudioCacheService holds in memory, so a later save of that map
 * keeps the change; otherwise it loads the file or starts an empty map. It always writes the file
 * back and broadcasts SAVED or ERROR.
 */
package com.mivorio.dev763603.app852071;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the map of the cache file AUDIO_CACHE_FILENAME,
 * a file that isn't current. The map held in memory under that name is updated if there is one,
 * else the file is read (or a new map begun); then the file is written. The answer, SAVED or
 * ERROR, echoes all the extras of the request (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT ...).
 */
public class AudioCacheUpdater extends IntentService {
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev763603.app852071.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = "com.mivorio.dev763603.app852071.extra.KEY";
	private static final String EXTRA_PATH = "com.mivorio.dev763603.app852071.extra.PATH";
	private static final String BROADCAST_SAVED = "com.mivorio.dev763603.app852071.AudioCacheUpdater.broadcast.SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev763603.app852071.AudioCacheUpdater.broadcast.ERROR";

	public AudioCacheUpdater() {
		super(AudioCacheUpdater.class.getSimpleName());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.foregroundNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		String result = BROADCAST_ERROR;
		// A null or empty filename or key skips all work, and the answer is ERROR.
		if (filename != null && filename.length() > 0 && key != null && key.length() > 0) {
			try {
				AudioCacheMap map = AudioCacheService.getCache(filename);
				if (map == null) {
					// If the file is missing, a new map is used rather than a failed load; an
					// IOException from load or save lands in the catch, so nothing is reported as
					// saved.
					map = getFileStreamPath(filename).exists() ? AudioCacheMap.load(this, filename) : new AudioCacheMap(null);
				}
				// Path, downloaded flag and state are all set before the single save, so the file
				// never holds a half-marked entry; a missing PATH extra is passed on as null.
				map.setPath(key, intent.getStringExtra(EXTRA_PATH));
				map.setDownloaded(key, true);
				map.setState(key, CacheItem.CacheState.DOWNLOADED);
				map.save(this, filename);
				result = BROADCAST_SAVED;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The whole request bundle is copied into the answer, so the receiver gets back whatever
		// it sent along (for example an autoplay intent) without this service knowing those keys.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT)
				.putExtras(intent.getExtras()));
	}
}
