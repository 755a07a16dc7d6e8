/*
 * Runs playlist loading, expansion and saving as queued jobs on the IntentService worker thread,
 * and reports each result through local broadcasts. onStartCommand() handles a CANCEL on the main
 * thread by raising a flag and cancelling the active loader or expander, and onHandleIntent()
 * dispatches LOAD, EXPAND and SAVE in arrival order. A successful load or expansion is stored in
 * the static currentPlaylist, which EXPAND uses as its template and SAVE writes out, so those jobs
 * need a playlist to be loaded or set first. Every status change goes through setStatus(), which
 * also persists it so the static isLoading()/isBusy() checks work from other components.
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

public class Audio422077_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives a single service instance and is shared with
	 * getCurrentPlaylist()/setCurrentPlaylist(); it is replaced only on a successful load or
	 * expansion.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because the main thread (onStartCommand, onDestroy) sets its state while the worker
	 * thread is using it; savePlaylist() reuses the same field for writing.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last setStatus() value; broadcastError() reads it for the status
	 * extra, so setStatus() must be called before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Raised on the main thread by a CANCEL and cleared only when that CANCEL intent reaches
	 * onHandleIntent().
	 */
	private volatile boolean cancelled;

	/**
	 * A max age of 0 makes loadPlaylist() skip the staleness check, whereas an intent without the
	 * extra gets the one-day default in onHandleIntent().
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio422077_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	public Audio422077_PlaylistManager() {
		super("Audio422077_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev763603.app852071.Audio422077.PlaylistManager.";
	}

	// Actions that can be sent to this service
	private static String ACTION_PREFIX = getActionPrefix();
	private static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	// Broadcast events
	public static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	// Extra information sent with an intent
	private static String EXTRA_PREFIX = "com.mivorio.dev763603.app852071.PlaylistManager.";
	private static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Returns null when the playlist is stale, not found, fails to read, or the loader reports
	 * cancelled or failed. After a cancel the status is left as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		// Assigned to the field before load() so that a CANCEL arriving on the main thread can
		// mark this loader while it runs.
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				long timeStarted = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example with maxAge 86,400,000: a file stamped 25 hours before timeStarted
					// has age 90,000,000 and is STALE; a timestamp 1,000 ms in the future gives
					// age -1,000, which is also STALE.
					long playlistAge = timeStarted - loader.timestamp;
					// A non-positive max age accepts a playlist of any age
					if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						// AudioService is told about the playlist here, before the caller
						// broadcasts PLAYLIST_LOADED.
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}

		return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel the loader if it is active, but not if we are saving
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}

		// Cancel the expander if active
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If we are being told to cancel, do it right here and not inside
		// onHandleIntent()
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// The flag is set here on the main thread because onHandleIntent() may still be busy
			// with an earlier intent. A queued cancel would only be seen after that intent
			// finished. onHandleIntent() resets it when the cancel intent's turn comes.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf() without a start id asks the service to stop even while other intents are
			// still queued.
			stopSelf();
		}
		// The super call still queues the CANCEL intent, which lets onHandleIntent() clear the
		// flag when the intent's turn comes.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Set status
				setStatus(PlaylistStatus.LOADING);

				// Get parameters
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day in milliseconds when the extra is absent.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Attempt to load the playlist
				playlist = loadPlaylist(filename, maxAge);

				// The cancel check comes before any result is reported, so a cancelled load sends
				// ERROR with CANCELLED_LOADING instead of NOT_LOADED. An expander left cancelled
				// by an earlier CANCEL also counts here until that CANCEL's own turn clears it.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// The status extra tells receivers why nothing was loaded, for example STALE,
				// NOT_FOUND or ERROR_LOADING.
				if (playlist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set only on success, so a failed load keeps the previous playlist as the
						// template for EXPAND and SAVE.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				String playlistId = null;
				boolean saveAfterExpanding;
				String filename;

				// Set status
				setStatus(PlaylistStatus.EXPANDING);

				// Get the template playlist
				playlist = currentPlaylist;
				// Expansion needs an earlier successful load or setCurrentPlaylist(); without one
				// the job ends with ERROR_EXPANDING.
				if (playlist != null) {
					playlistId = playlist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Get parameters
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test, so saving can still be requested;
				// savePlaylist() then rejects it with ERROR_SAVING after the EXPANDED broadcast.
				saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				if (cancelled) {
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					// A cancel ends the job here: one ERROR broadcast, with CANCELLED_EXPANDING.
					return;
				} else {
					// Get the string arrays
					if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Allocate an expander
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] audiofiles = resources.getStringArray(filesResId);
								String[] audiotitles = resources.getStringArray(titlesResId);
								String[] audiodescriptions = resources.getStringArray(descriptionsResId);
								String[] audiotracktypes = resources.getStringArray(trackTypesResId);

								// Set the other values from the playlist
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.link = playlist.link;

								playlist = expander.expand(audiofiles, audiotitles, audiodescriptions, audiotracktypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
				}

				// Cancellation is checked before the result is used, so a cancelled expansion
				// neither replaces currentPlaylist nor reaches AudioService.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// Tell the service that we have a new playlist
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// Save the playlist if required
					if (saveAfterExpanding) {
						// The save runs on this same worker thread, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING, and the loader
						// field is replaced.
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				String filename;

				// Set status
				setStatus(PlaylistStatus.SAVING);

				// Get parameters
				filename = intent.getStringExtra(EXTRA_FILENAME);

				// Save the current playlist
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancel is handled by onStartCommand()
				// The jobs queued before this cancel have seen it, so the flag and the cancelled
				// expander are reset for the jobs that come after it.
				cancelled = false;
				expander = null;
			}
		}
	}

	/**
	 * Validates its inputs, then writes through a PlaylistFile. On success it broadcasts SAVED and
	 * returns early; an IOException falls through to the shared ERROR_SAVING path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Set the status
		setStatus(PlaylistStatus.SAVING);

		// Save it
		loader = new Playlist.PlaylistFile(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Notify of save completion
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Static accessors let other components read or replace the shared playlist without going
	 * through an intent.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the value persisted by setStatus(), so the preferences name and key must match it.
	 * valueOf() throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev763603.app852071.Audio422077.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * commit() writes synchronously on the calling thread, here the worker, so a later
	 * readStatus() call sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		// Store the last status
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev763603.app852071.Audio422077.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Filename and playlist id are added only when non-null, so receivers must allow for either
	 * extra being missing.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Uses the persisted status, which outlives the service, so a job interrupted before it sets a
	 * final status leaves these checks reporting it as still active.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus lastStatus = readStatus(context);
		return (lastStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus lastStatus = readStatus(context);
		// EXPANDING counts as loading here as well.
		return (lastStatus == PlaylistStatus.LOADING || lastStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus lastStatus = readStatus(context);
		// LOADING is not counted as busy; only SAVING and EXPANDING are.
		return (lastStatus == PlaylistStatus.SAVING || lastStatus == PlaylistStatus.EXPANDING);
	}
}
