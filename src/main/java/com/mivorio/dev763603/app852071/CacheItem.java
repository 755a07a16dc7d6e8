/*
 * A serializable record of one url's cache entry: its download state, whether the file is
 * complete, the file's path and a saved playback position.
 */
package com.mivorio.dev763603.app852071;

import java.io.Serializable;

/** One entry of an AudioCacheMap: the state of a url's download and where its file is. */
public class CacheItem implements Serializable {
	/**
	 * With this id fixed, Java serialization still reads entries written before fields were added
	 * to the class.
	 */
	private static final long serialVersionUID = 1L;

	/** Saved by name in the cache files, so a renamed constant no longer reads back. */
	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STREAMING, PLAYING, PAUSED, STOPPED
	}

	public CacheState state = CacheState.NONE;
	/** True once the file at fileName holds the whole download. */
	public boolean downloaded;
	/** The path of the cached file ("" until one is given). */
	public String fileName = "";
	/** Playback position kept for the url. */
	public int progress;

	/** A fresh entry each time, so a caller changing it changes no map. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
