/*
 * An IntentService that runs in the foreground, takes the AudioCacheMap that
 * AudioCacheService.getCache holds for the FILENAME extra, writes it with AudioCacheMap.save, and
 * reports the outcome as a local broadcast that carries the same filename. It never reads the
 * file: with no map held, it answers ERROR without writing anything. foregroundNotification is
 * also used by AudioCacheUpdater, so both services show the same ongoing status.
 */
package com.mivorio.dev763603.app852071;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService.putCache holds under FILENAME to that file in the app's files
 * folder, and answers SAVED, or ERROR when no map is held or the write fails.
 */
public class AudioCacheSaver extends IntentService {
	private static final String EXTRA_FILENAME = "com.mivorio.dev763603.app852071.extra.FILENAME";
	private static final String BROADCAST_SAVED = "com.mivorio.dev763603.app852071.AudioCacheSaver.broadcast.SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev763603.app852071.AudioCacheSaver.broadcast.ERROR";

	public AudioCacheSaver() {
		super(AudioCacheSaver.class.getSimpleName());
	}

	/**
	 * The foreground notification of the saver and the updater, which are started with
	 * startForegroundService. It uses the channel AudioCacheService creates.
	 */
	static Notification foregroundNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.status_updating_cache))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOngoing(true)
				.setShowWhen(false)
				.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// startForeground runs on every start command, before the intent joins the worker queue,
		// so each start gets its foreground notice.
		startForeground(R.id.audio_cache_saver_notification, foregroundNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCache(filename);
		// The result starts as ERROR, so a missing map and a failed write both end there; only a
		// completed save switches it to SAVED.
		String result = BROADCAST_ERROR;
		if (map != null) {
			try {
				map.save(this, filename);
				result = BROADCAST_SAVED;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The filename goes back with either answer, so a listener can match the answer to its
		// request.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA_FILENAME, filename));
	}
}
