/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in
 * a volatile field and in shared preferences, so the static helpers such as isLoading can read the
 * state from any context without a service instance. The loaded or expanded playlist is kept in a
 * static field, also reachable through getCurrentPlaylist and setCurrentPlaylist. EXPAND works on
 * that field, so it needs an earlier LOAD or setCurrentPlaylist, and SAVE writes that field out.
 * CANCEL is acted on in onStartCommand, ahead of the queue: it marks the active loader and
 * expander cancelled and sets a flag that queued jobs check, and the CANCEL intent clears that
 * flag when it reaches onHandleIntent.
 */
package com.mivorio.dev763603.app852071;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio422048_PlaylistManager extends IntentService {
	/**
	 * setStatus stores the status name in this preferences file under PREFS_STATE, and readStatus
	 * reads it back.
	 */
	private static final String PREFS_KEY = "com.mivorio.dev763603.app852071.Audio422048.PlaylistManager";
	private static final String PREFS_STATE = "STATUS";
	private static final String PREFIX = "com.mivorio.dev763603.app852071" + ".Audio422048.PlaylistManager.";

	public static final String ACTION_LOAD = "com.mivorio.dev763603.app852071" + ".Audio422048.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev763603.app852071" + ".Audio422048.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev763603.app852071" + ".Audio422048.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev763603.app852071" + ".Audio422048.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_ERROR = "com.mivorio.dev763603.app852071" + ".Audio422048.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev763603.app852071" + ".Audio422048.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev763603.app852071" + ".Audio422048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev763603.app852071" + ".Audio422048.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev763603.app852071" + ".Audio422048.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String EXTRA_FILENAME = "com.mivorio.dev763603.app852071" + ".PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev763603.app852071" + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev763603.app852071" + ".PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev763603.app852071" + ".PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev763603.app852071" + ".PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev763603.app852071" + ".PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev763603.app852071" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev763603.app852071" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev763603.app852071" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private LocalBroadcastManager broadcaster = null;

	/**
	 * Static, so it outlives each service instance; this is the playlist that EXPAND expands and
	 * SAVE writes.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent reads and replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by onStartCommand, then read and cleared on the worker thread.
	 */
	private volatile boolean cancelRequested = false;

	public Audio422048_PlaylistManager() {
		super("Audio422048_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
	 * whatever its timestamp. Without this extra, onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context c, String fileName) {
		Intent i = new Intent(ACTION_LOAD, null, c, Audio422048_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, fileName);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Returns null on cancel, failure, staleness, a missing file or an IOException, and the status
	 * left behind tells which. A cancel without failure leaves the caller's LOADING in place.
	 */
	private Playlist loadPlaylist(String f_name, long maxAgeMillis) {

		Playlist p = null;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				// The time is taken before load, so the time spent loading does not add to the
				// age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, f_name);

				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}

				if (maxAgeMillis > 0L) {
					final long age = now - playlistLoader.timestamp;
					// For example, with a max age of 86400000 a file stamped an hour ago has an
					// age of 3600000 and is kept. A timestamp in the future gives a negative age
					// and also counts as stale.
					if (age < 0L || age > maxAgeMillis) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}

				p = playlistLoader.readPlaylist(this);

				setStatus(PlaylistStatus.FRESH);

				// AudioService gets the playlist before onHandleIntent broadcasts that it loaded.
				AudioService.onPlaylistLoaded(p);

			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATE)) {
			// The stored name goes through valueOf, so it must be the name of a PlaylistStatus
			// constant, as setStatus writes it.
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATE, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	private void savePlaylist(Playlist p, String f_name) {
		// A null or empty name is reported as ERROR_SAVING. A null name also leaves out the
		// filename extra in broadcastError.
		if (p == null || f_name == null || "".equals(f_name)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(f_name, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// This replaces playlistLoader, and onDestroy does not cancel it while the status is
		// SAVING.
		playlistLoader = new Playlist.PlaylistFile(p);
		if (playlistLoader == null) {
			return;
		}

		try {
			playlistLoader.save(this, f_name);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, f_name);
			broadcaster.sendBroadcast(broadcastIntent);
		}
		catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(f_name, null);
		}
	}

	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences prefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATE, status.name());
				// commit writes at once, so readStatus called from elsewhere sees the new value as
				// soon as setStatus returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String f_name, String id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent is whatever the field holds now, so callers set it before calling this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (f_name != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, f_name);
		}
		if (id != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper c) {
		return (readStatus(c) == PlaylistStatus.EXPANDING) ? true : false;
	}

	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus s = readStatus(c);
		// EXPANDING counts as loading here and as saving in isSaving.
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING) ? true : false;
	}

	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus s = readStatus(c);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING) ? true : false;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a loader that is still loading gets marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isRunning() || playlistLoader.isPending()) {
				playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String f_name = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (f_name == null || "".equals(f_name)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(f_name, null);
				}
				else {
					Playlist p = loadPlaylist(f_name, maxAge);
					// A cancel wins even when a playlist was read. A cancelled expander left from
					// an earlier job would also land here, which is why CANCEL clears it.
					if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(f_name, null);
					}
					else if (p != null) {
						if (p != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast, so receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = p;
							broadcastIntent.putExtra(EXTRA_FILENAME, f_name);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// The status sent here is whatever loadPlaylist left, such as STALE or
						// NOT_FOUND. If opening was cancelled without an exception, it is still
						// LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, f_name);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy of the static field, so the rest of the job uses one playlist even
				// if setCurrentPlaylist is called meanwhile.
				final Playlist pl = currentPlaylist;
				String id = null;
				if (pl == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					id = pl.id;
					// Each array resource id defaults to 0 when its extra is missing.
					final int f = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int t = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int d = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int y = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String f_name = intent.getStringExtra(EXTRA_FILENAME);
					boolean save = false;
					// Only an empty name blocks saving. A null name can still set save, and
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(f_name)) {
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist p = null;
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						// A cancel ends the job here: one ERROR broadcast, with CANCELLED_EXPANDING.
						return;
					}
					else if (pl != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander is stored in the field so that onStartCommand or
							// onDestroy can cancel it while expand runs.
							playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.title);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(f);
								final String[] titles = resources.getStringArray(t);
								final String[] descriptions = resources.getStringArray(d);
								final String[] types = resources.getStringArray(y);
								playlistExpander.description = pl.description;
								playlistExpander.imageUrl = pl.imageUrl;
								playlistExpander.author = pl.author;
								playlistExpander.link = pl.link;
								p = playlistExpander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					// A cancel that arrives during expand wins over a playlist that was built.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (p != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the expanded playlist, the same one that
						// currentPlaylist becomes.
						AudioService.onPlaylistExpanded(p);

						// If we have a playlist then send it back to the activity
						if (p != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = p;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// The save runs on the same worker thread after the EXPANDED broadcast, so
						// receivers get EXPANDED before SAVED or ERROR.
						if (save) {
							savePlaylist(p, f_name);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or replaces it with ERROR_SAVING when the
				// playlist or name is missing.
				setStatus(PlaylistStatus.SAVING);
				final Playlist pl = currentPlaylist;
				final String f_name = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(pl, f_name);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here, onStartCommand takes care of cancellation
				// The jobs queued before this cancel have seen it, so the flag and the cancelled
				// expander are reset for the jobs that come after it.
				cancelRequested = false;
				// Without this, a later LOAD would find the old cancelled expander and report
				// CANCELLED_LOADING.
				playlistExpander = null;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Cancellation is handled here right away instead of waiting in the work queue.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This flag is cleared when the CANCEL intent itself reaches onHandleIntent, after
				// the LOAD or EXPAND intents queued before it.
				cancelRequested = true;
				if (playlistLoader != null) {
					// Whichever PlaylistFile is current, for loading or saving, is marked
					// cancelled.
					playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued through super, so it reaches onHandleIntent after the
		// jobs queued before it.
		return super.onStartCommand(intent, flags, startId);
	}

}
