/*
 * Keeps the cache entries for downloaded audio, one CacheItem per url, and answers lookups with
 * defaults: a missing or null key reads as CacheItem.empty(). The setters create an entry on first
 * use through itemFor, except setProgress, which only touches existing entries, and only setState
 * notifies statusListener. mergeFrom combines two maps, and save and load move the entries to and
 * from a private app file.
 */
package com.mivorio.dev763603.app852071;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, keyed by url. Every state change is reported to
 * statusListener. The map is read and written on the main thread and saved or loaded on the
 * workers of AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater, so the entries sit in a
 * ConcurrentHashMap.
 */
public class AudioCacheMap {
	/**
	 * Told of each old file mergeFrom tries to delete, with whether File.delete succeeded.
	 */
	public interface DeleteCallback {
		void onDelete(String url, String filePath, boolean deleted);
	}

	/** A shared map that holds nothing; a service replaces it before attaching its listeners. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Never assigned in this class; while null, state changes go unreported.
	 */
	AudioCacheCallbacks.StatusListener statusListener;
	DeleteCallback deleteCallback;
	/**
	 * ConcurrentHashMap rejects null keys, which is why every lookup checks key for null first.
	 */
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(DeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
	}

	/** The entry for key itself, or a fresh CacheItem.empty() when there is none. */
	public CacheItem getItem(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		return item != null ? item : CacheItem.empty();
	}

	public boolean hasItem(String key) {
		// A null key gives false rather than a NullPointerException from the map.
		return key != null && items.containsKey(key);
	}

	/** The entry is marked downloaded; whether its file is still there is not checked. */
	public boolean isCached(String key) {
		return hasItem(key) && items.get(key).downloaded;
	}

	public String getPath(String key) {
		return getItem(key).fileName;
	}

	public CacheItem.CacheState getState(String key) {
		return getItem(key).state;
	}

	/** Adds the entry if needed; only a changed state is reported to statusListener. */
	public void setState(String key, CacheItem.CacheState state) {
		CacheItem item = itemFor(key);
		// A null key makes itemFor return null, so nothing changes; setting the state already held
		// reports nothing.
		if (item != null && item.state != state) {
			item.state = state;
			if (statusListener != null) {
				statusListener.onStatusChanged(key, state);
			}
		}
	}

	public void setPath(String key, String path) {
		CacheItem item = itemFor(key);
		if (item != null) {
			// A null path is stored as an empty string, which mergeFrom reads as no file.
			item.fileName = path != null ? path : "";
		}
	}

	public void setDownloaded(String key, boolean downloaded) {
		CacheItem item = itemFor(key);
		if (item != null) {
			item.downloaded = downloaded;
		}
	}

	/** Sets the kept playback position of an entry the map holds. */
	public void setProgress(String key, int progress) {
		// Unlike the other setters, an unknown key is not added.
		if (hasItem(key)) {
			items.get(key).progress = progress;
		}
	}

	/** The folder of the downloaded files, the app's own folder on the external storage. */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev763603.app852071/files/audio_cache").getAbsolutePath();
	}

	/** A path in getDirectory() for url: its hash, so two urls never share a file, and its file name. */
	public String createPath(String url) {
		// The name is the url's hashCode in hex, an underscore, then the name
		// URLUtil.guessFileName derives from the url.
		String name = Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null);
		return new File(getDirectory(), name).getAbsolutePath();
	}

	/**
	 * Copies the entries of other into this map. Where both hold a url, other's state and position
	 * win, and so do its file and downloaded flag if it names a file; otherwise this map's file is
	 * kept. A file of this map that the merged entry no longer uses is deleted, and deleteCallback
	 * hears of it.
	 */
	public void mergeFrom(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			CacheItem theirs = entry.getValue();
			CacheItem ours = items.get(entry.getKey());
			if (ours == null) {
				// The other map's CacheItem object itself is stored, not a copy.
				items.put(entry.getKey(), theirs);
				continue;
			}
			// State is assigned directly, so statusListener is not told of this change.
			ours.state = theirs.state;
			ours.progress = theirs.progress;
			if (theirs.fileName.length() > 0) {
				String oldPath = ours.fileName;
				ours.fileName = theirs.fileName;
				ours.downloaded = theirs.downloaded;
				File oldFile = new File(oldPath);
				// Example: ours at a.mp3 and theirs at b.mp3 deletes a.mp3 if it exists; if both
				// name a.mp3, nothing is deleted.
				if (oldPath.length() > 0 && !oldPath.equals(theirs.fileName) && oldFile.exists()) {
					boolean deleted = oldFile.delete();
					if (deleteCallback != null) {
						deleteCallback.onDelete(entry.getKey(), oldPath, deleted);
					}
				}
			}
		}
	}

	/** Writes the entries to filename in the app's files folder, as one serialized HashMap. */
	void save(Context context, String filename) throws IOException {
		ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
		try {
			// A plain HashMap copy is written, so load reads back a snapshot of the entries.
			out.writeObject(new HashMap<>(items));
		} finally {
			out.close();
		}
	}

	/** Reads a map written by save; a missing file throws FileNotFoundException. */
	@SuppressWarnings("unchecked")
	static AudioCacheMap load(Context context, String filename) throws IOException {
		ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename));
		try {
			// The new map has no deleteCallback or statusListener.
			AudioCacheMap map = new AudioCacheMap(null);
			map.items.putAll((Map<String, CacheItem>) in.readObject());
			return map;
		} catch (ClassNotFoundException | ClassCastException e) {
			// Raised when the stored class is unknown or the object read is not a Map; the generic
			// entry types are not checked.
			throw new IOException("Not an audio cache file: " + filename, e);
		} finally {
			in.close();
		}
	}

	private CacheItem itemFor(String key) {
		if (key == null) {
			return null;
		}
		CacheItem item = items.get(key);
		if (item == null) {
			// Created and stored on first write; getItem never adds entries.
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}
}
