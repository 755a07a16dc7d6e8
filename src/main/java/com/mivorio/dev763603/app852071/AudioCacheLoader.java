/*
 * Loads one saved cache file on the IntentService worker thread, one intent at a time, and answers
 * with a local broadcast whose action is BROADCAST plus the result word.
 */
package com.mivorio.dev763603.app852071;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder and hands the map to
 * AudioCacheService.putCache under that name before answering LOADED. A missing file answers
 * FILE_NOT_FOUND and an unreadable one ERROR. Every answer echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	private static final String EXTRA_FILENAME = "com.mivorio.dev763603.app852071.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev763603.app852071.extra.MERGE_AND_DELETE";
	private static final String BROADCAST = "com.mivorio.dev763603.app852071.AudioCacheLoader.broadcast.";

	public AudioCacheLoader() {
		super(AudioCacheLoader.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// Stays FILE_NOT_FOUND when the name is null or empty or no such file exists. A file that
		// vanishes before load throws FileNotFoundException, an IOException, and becomes ERROR.
		String result = "FILE_NOT_FOUND";
		if (filename != null && filename.length() > 0 && getFileStreamPath(filename).exists()) {
			try {
				AudioCacheService.putCache(filename, AudioCacheMap.load(this, filename));
				result = "LOADED";
			} catch (IOException e) {
				e.printStackTrace();
				result = "ERROR";
			}
		}
		// Example: a loaded file gives an action ending in broadcast.LOADED; the MERGE_AND_DELETE
		// flag defaults to false when the request lacks it.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA_FILENAME, filename)
				.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
	}
}
