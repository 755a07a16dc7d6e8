/*
 * Static checks on the external storage that decide whether the audio cache may be used; auto
 * download simply follows whether the storage is available.
 */
package com.mivorio.dev763603.app852071;

import android.os.Environment;

/** When the audio cache may be used. Downloads go to the external storage (AudioCacheMap.getDirectory). */
public final class CachePolicy {
	private CachePolicy() {
	}

	/** The storage holding the cached files is mounted and writable. */
	public static boolean isStorageAvailable() {
		// Only MEDIA_MOUNTED counts, so storage mounted read-only is treated as unavailable.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Queued downloads may be started again by themselves, which needs the storage. */
	public static boolean isAutoDownloadEnabled() {
		return isStorageAvailable();
	}
}
