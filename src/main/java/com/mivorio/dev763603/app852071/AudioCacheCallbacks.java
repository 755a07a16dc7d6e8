/*
 * Declares the callback by which cache entry state changes are passed on, keyed by id.
 */
package com.mivorio.dev763603.app852071;

/** What AudioCacheService offers as the audio cache; its listener hears every entry's state change. */
public interface AudioCacheCallbacks {
	interface StatusListener {
		void onStatusChanged(String id, CacheItem.CacheState status);
	}
}
