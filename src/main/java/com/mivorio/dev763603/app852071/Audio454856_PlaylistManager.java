/*
 * Runs playlist jobs (load from a file, expand with resource arrays, save to a file) one at a time
 * on a background worker, and reports each outcome through local broadcasts. Every step records a
 * PlaylistStatus both in a field and in private shared preferences, so the static readStatus
 * helpers can report progress without a running instance. The playlist in use is held in a static
 * field, replaced only after a successful load or expand and read by save and expand jobs. Cancel
 * is handled twice: at delivery it stops the running work, and in its turn in the queue it resets
 * the cancel state for later jobs.
 */
package com.mivorio.dev763603.app852071;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class Audio454856_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast action is built from this prefix; getActionPrefix exposes it so
	 * receivers can build matching filters.
	 */
	private static final String ACTION_PREFIX =
		"com.mivorio.dev763603.app852071.Audio454856.PlaylistManager.";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.mivorio.dev763603.app852071.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_FILENAME =
		"com.mivorio.dev763603.app852071.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_FILES_RES_ID =
		"com.mivorio.dev763603.app852071.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * A value of zero or less makes loadPlaylist accept a file of any age.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.mivorio.dev763603.app852071.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_PLAYLIST_ID =
		"com.mivorio.dev763603.app852071.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_STATUS =
		"com.mivorio.dev763603.app852071.PlaylistManager.extra.STATUS";

	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.mivorio.dev763603.app852071.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_TITLES_RES_ID =
		"com.mivorio.dev763603.app852071.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.mivorio.dev763603.app852071.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Reads the status that setStatus last wrote to the same preferences file, so it reflects the
	 * last job even after the service has stopped; it is UNKNOWN if nothing was written. A stored
	 * string that is not a PlaylistStatus constant name makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(android.content.ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		android.content.SharedPreferences prefs
			= context.getSharedPreferences("com.mivorio.dev763603.app852071.Audio454856.PlaylistManager",
				android.content.ContextWrapper.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusStr);
		}

		return result;
	}

	static boolean isExpanding(android.content.ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts here and in isSavingOrExpanding, because an expand job can end in a save.
	 */
	static boolean isLoadingOrExpanding(android.content.ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(android.content.ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Max age 0 makes the load accept the file however old it is; without this extra the LOAD
	 * handler falls back to one day.
	 */
	static Intent createLoadIntent(android.content.Context context, String filename) {

		Intent intent = new Intent(ACTION_LOAD, null, context, Audio454856_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Static, so it outlives a single service instance; jobs read it and replace it, and
	 * setCurrentPlaylist lets other code replace it too.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;

	/**
	 * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent,
	 * hence volatile.
	 */
	private volatile boolean cancelled;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Kept in a field so onStartCommand and onDestroy can cancel it from another thread;
	 * savePlaylist reuses it for writing.
	 */
	private volatile Playlist.PlaylistFile loader;

	/**
	 * The last status set; ERROR and PLAYLIST_NOT_LOADED broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio454856_PlaylistManager() {
		super("Audio454856_PlaylistManager");
	}

	/**
	 * Sends the ERROR broadcast with the current status; the filename and playlist id extras are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Returns null on a stale copy, a missing file, an I/O error or a cancel. If the loader
	 * reports an error without throwing, the status is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist helper = null;

		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// Taken before the load, so the time spent loading does not add to the age.
				long currentTimeMillis = System.currentTimeMillis();

				loader.load(this, filename);
				// A cancelled, non-failed load leaves the status LOADING and returns null; the
				// LOAD handler then sees the cancel and reports CANCELLED_LOADING.
				if (! loader.isCancelled() && ! loader.hasFailed()) {
					long ageMillis = currentTimeMillis - loader.timestamp;
					// Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old the
					// result is STALE; a timestamp in the future gives a negative age, also STALE
					// unless maxAgeMillis is zero or less.
					if (maxAgeMillis <= 0
							|| (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {

						helper = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before the caller stores it in
						// currentPlaylist.
						AudioService.onPlaylistLoaded(helper);

					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (java.io.FileNotFoundException e) {
				// Caught before IOException because it is a subclass; otherwise a missing file
				// would be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (java.io.IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return helper;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader in use by a save is left to finish; a running or pending load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}

		if (expander != null
				&& (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Snapshot of the current playlist, so this job keeps working from it even if
				// currentPlaylist is replaced meanwhile.
				final Playlist driver = currentPlaylist;
				final String id = (driver != null ? driver.id : null);
				// A missing resource id extra reads as 0.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist newPlaylist = null;

				// An empty filename turns off the save even when the flag is set; a null filename
				// passes here, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = ! "".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (driver == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						// A cancel ends the job here: one ERROR broadcast, with CANCELLED_EXPANDING.
						return;
					}
					else {
						android.content.res.Resources resources = this.getResources();
						if (resources != null) {
							// The expander takes the id and title here; the remaining metadata is
							// copied from the snapshot below.
							expander = new Playlist.PlaylistExpander(driver.id, driver.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.description = driver.description;
								expander.imageUrl = driver.imageUrl;
								expander.author = driver.author;
								expander.link = driver.link;

								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel wins over any result, so a cancelled expand never replaces the
					// playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (newPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
					else {
						setStatus(PlaylistStatus.EXPANDED);
						// Called with the expanded playlist, before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(newPlaylist);

						if (newPlaylist != null) {
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = newPlaylist;
							bcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast(bcastIntent);
						}

						// Runs in the same job, so the status goes EXPANDED, then SAVING, then
						// SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					}
				}
			}

			else if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist loadedPlaylist = null;

				// Default when the extra is absent: 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					24 * 60 * 60 * 1000);

				// Both null and empty filenames fail without touching the file system.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Fields persist across intents, so a cancel of an earlier expander also ends
					// a load queued before that cancel.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist == null) {
						// The status extra tells receivers why the load failed, for example STALE,
						// NOT_FOUND or ERROR_LOADING, as set by loadPlaylist.
						Intent bcastIntent = new Intent();
						bcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						bcastIntent.putExtra(EXTRA_STATUS, status.name());
						bcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(bcastIntent);
					}
					else {
						Intent bcastIntent = new Intent();
						bcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, as in the expand branch.
						currentPlaylist = loadedPlaylist;
						bcastIntent.putExtra(EXTRA_FILENAME, filename);
						bcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcaster.sendBroadcast(bcastIntent);
					}
				}
			}

			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds when this job runs, not when the intent was
				// sent.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}

			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
				// The jobs queued before this cancel have seen it, so the flag and the cancelled
				// expander are reset for the jobs that come after it.
				cancelled = false;
				expander = null;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Saving needs a non-null playlist and a non-empty filename; otherwise, or on an IOException,
	 * it falls through to ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null
				&& filename != null
				&& ! "".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			// Replaces any earlier load loader; while the status is SAVING, onDestroy leaves this
			// one uncancelled.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				Intent bcastIntent = new Intent();
				bcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
				bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				bcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(bcastIntent);
				// Returning here keeps a successful save from reaching the error status below.
				return;
			}
			catch (java.io.IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the field and the stored value in step; commit writes synchronously, so a readStatus
	 * that follows sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;

		android.content.SharedPreferences prefs
			= getSharedPreferences("com.mivorio.dev763603.app852071.Audio454856.PlaylistManager",
				android.content.ContextWrapper.MODE_PRIVATE);

		if (prefs != null) {
			android.content.SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

}
