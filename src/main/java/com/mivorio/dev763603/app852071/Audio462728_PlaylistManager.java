/*
 * Runs playlist jobs on the IntentService worker thread, one queued Intent at a time: it loads a
 * playlist file, expands the current playlist from string-array resources, and saves a playlist to
 * a file. Each step records a PlaylistStatus in a volatile field and in private SharedPreferences,
 * so other components can poll it through readStatus and the is* helpers. Results go out as local
 * broadcasts that carry the file name, the playlist id or the status. The static currentPlaylist
 * links the jobs: a successful load or expand stores it, and expand and save read it, so an expand
 * needs an earlier load or setCurrentPlaylist.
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

public class Audio462728_PlaylistManager extends IntentService {

	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
	 * broadcastError and the not-loaded broadcast copy its name at send time.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set on the main thread by a cancel request and cleared only when that cancel Intent reaches
	 * the worker.
	 */
	private volatile boolean cancelled;

	/**
	 * Holds the most recent file job, either a load or a save, because save reuses the same field;
	 * onStartCommand and onDestroy mark it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so it outlives a single service instance within the process and is shared with
	 * callers of getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private static final String PREFS_NAME = "com.mivorio.dev763603.app852071.Audio462728.PlaylistManager";

	private static final String STATUS_PREF_NAME = "STATUS";

	private static final String ACTION_PREFIX = "com.mivorio.dev763603.app852071.Audio462728.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev763603.app852071.PlaylistManager.extra.FILENAME";

	/**
	 * When this extra is absent the load uses 86400000 ms, one day; zero or a negative value turns
	 * the age check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev763603.app852071.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev763603.app852071.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev763603.app852071.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev763603.app852071.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev763603.app852071.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev763603.app852071.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * It only counts when the expand Intent also carries a file name that is not empty.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev763603.app852071.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS = "com.mivorio.dev763603.app852071.PlaylistManager.extra.STATUS";

	private LocalBroadcastManager mBroadcastManager;

	public Audio462728_PlaylistManager() {
		super("Audio462728_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mBroadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the Intent is queued, so a cancel reaches a job that
		// is already running rather than waiting behind it.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel Intent is still queued, so onHandleIntent later sees it and resets the flag.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress keeps its loader running, because that loader is writing the file; a
		// pending or running load is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is committed first, so isLoading reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent
						.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist loaded = null;
				// A null or empty file name ends the job with ERROR_LOADING and one error
				// broadcast, without touching loader.
				if ((fileName != null) && (!"".equals(fileName))) {
					loaded = load(fileName, maxAge);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				// A cancel seen here wins over any result: even a playlist that did load is
				// dropped, and CANCELLED_LOADING is reported instead.
				if ((!cancelled)
						&& ((loader == null) || (!loader.isCancelled()))
						&& ((expander == null) || (!expander.isCancelled()))) {
					if (loaded != null) {
						if (loaded != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							{
								// The playlist is stored before the broadcast goes out, so a
								// receiver can fetch it with getCurrentPlaylist.
								currentPlaylist = loaded;
							}
							
							loadedIntent.putExtra(EXTRA_FILENAME, fileName);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
									loaded.id);
							mBroadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						// load returned null without a cancel, so the status extra says why:
						// STALE, NOT_FOUND or ERROR_LOADING.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent
								.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
						mBroadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is read once, so a later replacement does not change the
				// playlist that this job expands.
				Playlist pl = Audio462728_PlaylistManager.currentPlaylist;
				Playlist expanded = null;
				String playlistId = null;
				if (pl != null) {
					playlistId = pl.id;
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final int filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent
						.getStringExtra(EXTRA_FILENAME);
				// A null file name passes this test, so with the save flag set the job goes on to
				// save, and save then reports ERROR_SAVING.
				final boolean shouldSave = (!"".equals(fileName))
						&& (intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false));
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pl.id);
					// A cancel ends the job here: one ERROR broadcast, with CANCELLED_EXPANDING.
					return;
				}
				else if (pl != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// A new expander replaces any earlier one, and onStartCommand cancels
						// whichever one is current.
						expander = new Playlist.PlaylistExpander(pl.id, pl.title);
						if (expander != null) {
							String[] files = resources
									.getStringArray(filesResId);
							String[] titles = resources
									.getStringArray(titlesResId);
							String[] descriptions = resources
									.getStringArray(descriptionsResId);
							String[] trackTypes = resources
									.getStringArray(trackTypesResId);
							expander.description = pl.description;
							expander.imageUrl = pl.imageUrl;
							expander.author = pl.author;
							expander.link = pl.link;
							// The title and id come from the constructor and the other metadata is
							// copied just above, so the expanded playlist keeps the loaded one's
							// details.
							expanded = expander.expand(files,
									titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				// A cancel that arrives during expand() is reported here, and the expanded result
				// is then thrown away.
				if ((expander != null) && (expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					{
						// This receives the expanded playlist; currentPlaylist is replaced only
						// below.
						AudioService.onPlaylistExpanded(expanded);
					}
					
					if (expanded != null) {
						Intent expandedIntent = new Intent();
						expandedIntent
								.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						
						{
							currentPlaylist = expanded;
						}
						
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
								expanded.id);
						mBroadcastManager.sendBroadcast(expandedIntent);
					}
					// The save runs after the EXPANDED broadcast, so receivers hear of the
					// expansion before SAVING or SAVED.
					if (shouldSave) {
						save(expanded, fileName);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// save sets SAVING again and fails with ERROR_SAVING when no playlist is current.
				setStatus(PlaylistStatus.SAVING);
				save(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
				// The jobs queued before this cancel have seen it, so the flag and the cancelled
				// expander are reset for the jobs that come after it.
				cancelled = false;
				expander = null;
			}
		}
	}

	/**
	 * Returns the playlist only when the file read succeeds, is not cancelled and is fresh enough;
	 * otherwise it returns null and leaves the reason in status, except after a cancel, where
	 * status stays LOADING.
	 */
	private Playlist load(final String fileName, final long maxAge) {
		Playlist result = null;
		
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The time is taken before the read, so a slow read does not make the file look
				// older than it is.
				long now = System.currentTimeMillis();
				
				{
				loader.load(this, fileName);
				}
				
				if (!loader.isCancelled()) {
					if (!loader.hasFailed()) {
						long loaderAge = now - loader.timestamp;
						// Example: with maxAge 86400000 and a timestamp 90000000 ms before now,
						// loaderAge is 90000000 and the file is STALE; a timestamp later than now
						// gives a negative age and is also STALE.
						if ((maxAge > 0)
								&& ((loaderAge < 0) || (loaderAge > maxAge))) {
							setStatus(PlaylistStatus.STALE);
						} else {
							
							{
								result = loader.readPlaylist(this);
							}
							
							setStatus(PlaylistStatus.FRESH);
							
							{
								// AudioService is told before onHandleIntent stores the result in
								// currentPlaylist and sends the LOADED broadcast.
								AudioService.onPlaylistLoaded(result);
							}
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	} // end of method load

	private void save(final Playlist pl, final String fileName) {
		if ((pl != null) && (fileName != null) && (!"".equals(fileName)))
		{
			setStatus(PlaylistStatus.SAVING);
			// This replaces the load's loader, which is why onDestroy checks for SAVING before it
			// cancels the loader.
			loader = new Playlist.PlaylistFile(pl);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, fileName);
					mBroadcastManager.sendBroadcast(savedIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached on a null playlist, a null or empty file name, or an IOException, and each of
		// these gives the same ERROR_SAVING broadcast.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * commit() writes synchronously, so the preference is set before any broadcast that follows,
	 * and a receiver that calls readStatus sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF_NAME, status.name());
				editor.commit();
			}
		}
	} // end of method setStatus

	/**
	 * Returns UNKNOWN when no status has been stored; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_PREF_NAME)) {
				status = PlaylistStatus.valueOf(prefs.getString(
						STATUS_PREF_NAME, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	} // end of method readStatus

	/**
	 * Callers must set the status first, because the broadcast copies the current status; fileName
	 * and playlistId are added only when they are not null.
	 */
	private void broadcastError(final String fileName,
			final String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			errorIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		mBroadcastManager.sendBroadcast(errorIntent);
	} // end of method broadcastError

	static boolean isExpanding(final ContextWrapper wrapper) {
		return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
	} // end of method isExpanding

	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(final ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	} // end of method isLoading

	/**
	 * EXPANDING also counts as saving, since an expand can end in a save.
	 */
	static boolean isSaving(final ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	} // end of method isSaving

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	} // end of method getActionPrefix

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	} // end of method getCurrentPlaylist

	static void setCurrentPlaylist(final Playlist pl) {
		currentPlaylist = pl;
	} // end of method setCurrentPlaylist

	static Intent buildLoadIntent(final Context context,
			final String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio462728_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 skips the freshness check, so a file loaded through this Intent never
		// comes back as STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
				0L);
		return intent;
	} // end of buildLoadIntent

} // end of class Audio462728_PlaylistManager
