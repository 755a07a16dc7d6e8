/*
 * Holds the tracks as a list of AudioItem with a current index that is always -1 or valid, and
 * moves that index through next() and previous() according to the repeat mode. PlaylistExpander
 * collects tracks from string arrays and builds a Playlist from them. PlaylistFile writes a
 * playlist to a private JSON file and reads it back. Both carry a volatile LoaderState that the
 * main thread may set to CANCELLED while a worker runs them, and both check it between steps.
 */
package com.mivorio.dev763603.app852071;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current position and the shuffle and repeat modes. A screen
 * builds it from its four resource arrays (files, titles, descriptions, track types), or its
 * playlist manager expands, saves and loads it as a JSON file.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/** Why the playlist moves on: the user asked for the next track, or the current one ended. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	/** When the tracks are expanded from the resource arrays: without being asked. */
	public enum ExpandPolicy { AUTOMATIC }

	private static final Random RANDOM = new Random();

	/** The playlist's key: the class name of the screen that owns it. */
	public String id;
	/** The playlist's path, such as "Audio421123/playlist_852071_763603_421123". */
	public String title;
	/** The asset folder of the tracks: the part of the title before its last "/" ("" if none). */
	public String folder = "";
	public String description;
	public String author;
	public String imageUrl;
	public String link;
	public ExpandPolicy expandPolicy = ExpandPolicy.AUTOMATIC;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/** The player state the screen last copied from the service; it is saved with the screen's state. */
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	private final List<AudioItem> items = new ArrayList<>();
	/**
	 * Stays -1 or a valid index into items, because setCurrentIndex, shuffle, next and previous
	 * all keep it so and no item is ever removed.
	 */
	private int currentIndex = -1;

	Playlist(String id, String title) {
		this.id = id;
		this.title = title;
		if (title != null) {
			int slash = title.lastIndexOf('/');
			// For "Audio421123/playlist_852071_763603_421123" the folder is "Audio421123".
			folder = (slash < 0) ? "" : title.substring(0, slash);
		}
	}

	/** A debug hook the screens call before comparing with the service's playlist; off in this build. */
	public static boolean verify() {
		return false;
	}

	/**
	 * True when the arrays hold a track that is not an asset: such a list may change, so it is
	 * expanded by the playlist manager and kept in a file, while an assets-only list is built
	 * directly from the arrays.
	 */
	public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
		final Resources res = context.getResources();
		final String[] types = res.getStringArray(trackTypesResId);
		final String[] files = res.getStringArray(filesResId);
		for (int i = 0; i < files.length; i++) {
			// When the types array is shorter than files, null is passed as the type for the extra
			// files; the first track that is not an asset ends the scan.
			if (AudioItem.TrackType.of((i < types.length) ? types[i] : null, files[i]) != AudioItem.TrackType.ASSET) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return (index >= 0) && (index < items.size());
	}

	/** @return the item, or null for an index outside the list */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return (item == null) ? null : item.uri;
	}

	/** @return the current index, or -1 when no track is current */
	public int getCurrentIndex() {
		return currentIndex;
	}

	/** Makes the track at index current; an index outside the list leaves none current (-1). */
	public void setCurrentIndex(int index) {
		// In a list of 3, both 5 and -2 give -1.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		// The -1 check keeps isCurrentIndex(-1) false when no track is current.
		return (index != -1) && (index == currentIndex);
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** @return the index of an item equal to the given one, or -1 */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.areSame(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	/** @return the index of the first item with this uri, or -1 */
	public int indexOfUri(String uri) {
		if (uri != null) {
			for (int i = 0; i < items.size(); i++) {
				if (uri.equals(items.get(i).uri)) {
					// Items with a null uri are simply skipped, and a null argument returns -1 at
					// once.
					return i;
				}
			}
		}
		return -1;
	}

	/** The same playlist, by id: a list and its reloaded or expanded versions are the same playlist. */
	public boolean isSamePlaylist(Playlist other) {
		// A null id matches nothing, not even another null id.
		return (other != null) && (id != null) && id.equals(other.id);
	}

	/** The same playlist holding equal tracks in the same order, with the same current index. */
	public boolean matches(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Playlist)) {
			return false;
		}
		Playlist other = (Playlist) o;
		// items.equals compares the lists element by element, in order, using AudioItem.equals.
		return isSamePlaylist(other) && (currentIndex == other.currentIndex) && items.equals(other.items);
	}

	/** The same tracks in the same order, so shuffling one list does not call for shuffling the other. */
	public boolean isSameAs(Playlist other) {
		// Unlike matches, neither the id nor the current index counts here.
		return (other == this) || ((other != null) && items.equals(other.items));
	}

	/** Puts the tracks in a random order; the current track stays current at its new index. */
	public void shuffle() {
		AudioItem current = getCurrentItem();
		Collections.shuffle(items, RANDOM);
		if (current != null) {
			// indexOf finds the first equal item, so with two equal tracks the current one may
			// become the earlier of them.
			currentIndex = items.indexOf(current);
		}
	}

	/**
	 * Moves to the next track. When a track ends, ONE_TRACK plays it again; at the end of the list
	 * ALL_TRACKS starts over, otherwise the last track stays current and false is returned.
	 *
	 * @return true if there is a track to play
	 */
	public boolean next(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		// ONE_TRACK repeats only when a track completes and only with a current track; a manual
		// next still moves on.
		if ((reason == AdvanceReason.COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK) && (currentIndex != -1)) {
			return true;
		}
		// From -1 this gives index 0, so next() on a list with no current track starts at the
		// first track.
		if (currentIndex + 1 < items.size()) {
			currentIndex++;
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = 0;
			return true;
		}
		// With 3 tracks at index 2, OFF (or ONE_TRACK on a manual next) returns false and stays at
		// 2, while ALL_TRACKS goes to 0.
		return false;
	}

	/**
	 * Moves to the previous track; before the first, ALL_TRACKS goes to the last one and the other
	 * modes stay on the first.
	 *
	 * @return true if there is a track to play
	 */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		if (currentIndex > 0) {
			currentIndex--;
		} else if ((currentIndex == 0) && (repeatMode == RepeatMode.ALL_TRACKS)) {
			currentIndex = items.size() - 1;
		} else {
			// Reached at index 0 without ALL_TRACKS and also at -1, so previous() from no current
			// track starts at the first track.
			currentIndex = 0;
		}
		return true;
	}

	/**
	 * Builds a playlist: a screen gives its context, path, modes and id, and optionally its four
	 * resource arrays; a playlist manager gives the id and title of the playlist it expands, the
	 * fields it copies from it, and the four arrays it read. expand and build run on the
	 * manager's worker thread while cancel may be called from the main thread.
	 */
	public static class PlaylistExpander {
		public String id;
		/** The playlist's path (its title); the part before the last "/" is the asset folder. */
		public String path;
		public String description;
		public String author;
		public String imageUrl;
		public String link;
		public ExpandPolicy expandPolicy = ExpandPolicy.AUTOMATIC;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * volatile so that a cancel set on the main thread is seen by the worker running expand
		 * and build.
		 */
		private volatile PlaylistFile.LoaderState state = PlaylistFile.LoaderState.PENDING;

		/** A screen's expander; the id defaults to the screen's class name. */
		public PlaylistExpander(Context context) {
			// The context's class name becomes the id, so a screen's expander gets the same key as
			// the screen's playlist.
			id = context.getClass().getName();
		}

		public PlaylistExpander(String id, String path) {
			this.id = id;
			this.path = path;
		}

		/** Adds the tracks of the four resource arrays (see {@link #expand}). */
		public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
			final Resources res = context.getResources();
			return expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
					res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
		}

		/**
		 * Adds one track per file; a missing title or description is empty, and a missing or
		 * unknown type is taken from the file's uri. A cancel stops it between tracks.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// Only PENDING moves to RUNNING, so expand never clears a cancel, and a second call
			// leaves RUNNING as it is.
			if (state == PlaylistFile.LoaderState.PENDING) {
				state = PlaylistFile.LoaderState.RUNNING;
			}
			// Each call appends, so calling expand twice lists the tracks twice; a cancel keeps
			// the tracks added so far.
			for (int i = 0; (i < files.length) && !isCancelled(); i++) {
				items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
						AudioItem.TrackType.of(entry(trackTypes, i), files[i])));
			}
			return this;
		}

		private static String entry(String[] array, int i) {
			// With titles of length 2, entry(titles, 3) is "", as is a null entry or a null array.
			return ((array != null) && (i < array.length) && (array[i] != null)) ? array[i] : "";
		}

		/** @return the playlist, also after a cancel (callers check isCancelled) */
		public Playlist build() {
			// The path becomes the title, from which the constructor derives the folder.
			Playlist playlist = new Playlist(id, path);
			playlist.description = description;
			playlist.author = author;
			playlist.imageUrl = imageUrl;
			playlist.link = link;
			playlist.expandPolicy = expandPolicy;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			// The tracks are copied into the new list, so later expand calls do not change a
			// playlist already built.
			playlist.items.addAll(items);
			if (!isCancelled()) {
				// A build without any expand also reaches DONE, straight from PENDING.
				state = PlaylistFile.LoaderState.DONE;
			}
			return playlist;
		}

		public boolean isPending() {
			return state == PlaylistFile.LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistFile.LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == PlaylistFile.LoaderState.CANCELLED;
		}

		public void cancel() {
			state = PlaylistFile.LoaderState.CANCELLED;
		}
	}

	/**
	 * A playlist's JSON file in the app's files folder, with the time it was saved. load reads
	 * it on the manager's worker thread; the main thread may set state to CANCELLED at any time.
	 */
	public static class PlaylistFile {

		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * volatile for the same reason as the expander's state: the main thread writes CANCELLED
		 * while load or save runs.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the file was saved, in milliseconds since the epoch. */
		public long timestamp;

		private Playlist playlist;

		/** A file to load. */
		public PlaylistFile() {
		}

		/** A file to save the given playlist in. */
		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file. A file that is not valid JSON only sets FAILED, and a cancel only
		 * leaves CANCELLED; neither throws.
		 *
		 * @throws java.io.FileNotFoundException if there is no such file
		 * @throws IOException if it cannot be read
		 */
		public void load(Context context, String filename) throws IOException {
			// A cancel made before the start returns without opening the file and leaves CANCELLED
			// in place.
			if (isCancelled()) {
				return;
			}
			state = LoaderState.RUNNING;
			final String text;
			try (InputStream in = context.openFileInput(filename)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// The cancel check stops reading between buffers, and the check after the try then
				// drops the partial text.
				for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
					bytes.write(buffer, 0, n);
				}
				text = bytes.toString("UTF-8");
			} catch (IOException e) {
				// setState keeps a cancel made while reading, and the exception is still thrown.
				setState(LoaderState.FAILED);
				throw e;
			}
			if (isCancelled()) {
				return;
			}
			try {
				JSONObject json = new JSONObject(text);
				// optString with a null fallback gives null for keys that save left out; Android's
				// JSONObject.put drops a key whose value is null.
				Playlist loaded = new Playlist(json.optString("id", null), json.optString("title", null));
				loaded.description = json.optString("description", null);
				loaded.author = json.optString("author", null);
				loaded.imageUrl = json.optString("imageUrl", null);
				loaded.link = json.optString("link", null);
				// These keys are required: a missing one throws JSONException, and an unknown enum
				// name makes valueOf throw IllegalArgumentException; both are caught below as
				// FAILED.
				loaded.expandPolicy = ExpandPolicy.valueOf(json.getString("expandPolicy"));
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
							track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
					item.artist = track.optString("artist", null);
					item.album = track.optString("album", null);
					item.year = track.optString("year", null);
					loaded.items.add(item);
				}
				// An index outside the loaded tracks becomes -1 through setCurrentIndex.
				loaded.setCurrentIndex(json.getInt("currentIndex"));
				timestamp = json.getLong("timestamp");
				// The playlist is stored before DONE is set; if a cancel arrives in between, state
				// stays CANCELLED and readPlaylist returns null.
				playlist = loaded;
				setState(LoaderState.DONE);
			} catch (JSONException | IllegalArgumentException e) {
				setState(LoaderState.FAILED);
			}
		}

		/** @return the playlist load read, or null if it read none */
		public Playlist readPlaylist(Context context) {
			// The context is not used.
			return (state == LoaderState.DONE) ? playlist : null;
		}

		/** Writes the playlist with the current time as its timestamp. */
		public void save(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			try {
				JSONObject json = new JSONObject();
				json.put("timestamp", System.currentTimeMillis());
				json.put("id", playlist.id);
				json.put("title", playlist.title);
				json.put("description", playlist.description);
				json.put("author", playlist.author);
				json.put("imageUrl", playlist.imageUrl);
				json.put("link", playlist.link);
				json.put("expandPolicy", playlist.expandPolicy.name());
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("currentIndex", playlist.currentIndex);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject track = new JSONObject();
					track.put("uri", item.uri);
					track.put("title", item.title);
					track.put("description", item.description);
					// Enums are stored by name(), the form that load reads back with valueOf.
					track.put("type", item.type.name());
					track.put("artist", item.artist);
					track.put("album", item.album);
					track.put("year", item.year);
					tracks.put(track);
				}
				json.put("tracks", tracks);
				// MODE_PRIVATE replaces any earlier file of that name, and the file is readable
				// only by this app.
				try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
					out.write(json.toString().getBytes("UTF-8"));
				}
				// The timestamp is read back from the JSON so that the field holds exactly the
				// value written to the file.
				timestamp = json.getLong("timestamp");
				setState(LoaderState.DONE);
			} catch (JSONException e) {
				setState(LoaderState.FAILED);
				// JSON errors are rethrown as IOException, so callers handle a single exception
				// type.
				throw new IOException(e);
			} catch (IOException e) {
				setState(LoaderState.FAILED);
				// A FileNotFoundException from openFileOutput also lands here, because it is an
				// IOException.
				throw e;
			}
		}

		/** A cancel set meanwhile from the main thread is kept. */
		private void setState(LoaderState newState) {
			if (state != LoaderState.CANCELLED) {
				state = newState;
			}
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}
	}
}
