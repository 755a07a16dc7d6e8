/*
 * Runs playlist load, expand, save and cancel jobs one at a time on the IntentService worker
 * thread and reports each outcome with local broadcasts. Each job's progress is stored as a
 * PlaylistStatus name in a private SharedPreferences file, so other components can query it
 * through the static getStatus helpers. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which expand and save read, so a successful load or setCurrentPlaylist must
 * come before them. Cancel requests are caught in onStartCommand on the main thread, which sets
 * the cancelled flag and cancels any active loader or expander. The queued CANCEL job later clears
 * that state on the worker thread.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio422330_PlaylistManager extends IntentService {
	/**
	 * With its trailing dot removed, ACTION_BASE also names the SharedPreferences file that holds
	 * the status, so changing it makes getStatus read a different file.
	 */
	private static final String ACTION_BASE = "com.mivorio.dev763603.app852071.Audio422330.PlaylistManager.";
	/**
	 * EXTRA_BASE lacks the "Audio422330." segment that ACTION_BASE has, so extra keys and action
	 * names use different prefixes.
	 */
	private static final String EXTRA_BASE = "com.mivorio.dev763603.app852071.PlaylistManager.";
	
	// Actions that can be performed
	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

	// Broadcast actions
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";
	
	// Current status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Preference key for the status
	private static final String STATUS_KEY = "STATUS";

	// Extra parameters
	private static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
	
	// Volatile objects
	private volatile boolean cancelled;
	/**
	 * This field is volatile because onStartCommand and onDestroy run on the main thread and
	 * change the loader state while the worker thread is using it. The same field holds the
	 * PlaylistFile for loads and for saves.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	/**
	 * The worker thread sets this field during an expand. The main thread cancels it, and the
	 * CANCEL job resets it to null.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	// Working copy
	private static Playlist currentPlaylist = null;
	
	public Audio422330_PlaylistManager() {
		super("Audio422330_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_BASE;
	}
	
	/**
	 * The max age of 0 makes loadPlaylist accept a stored playlist of any age, which overrides the
	 * one-day default that onHandleIntent applies when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent;
		intent = new Intent(ACTION_LOAD, null, context, Audio422330_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	/**
	 * Loads a playlist from a file
	 * @param filename Name of the playlist file
	 * @param maxAgeMillisecs Maximum age of the stored playlist, or 0 or less for any age
	 * @return Playlist, or null if it was not loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistFile();
		if(null != playlistLoader) {
			try {
				// The start time is taken before loading, so the age runs from the stored
				// timestamp to when the load began. For example, timestamp 1,000 and start
				// 90,000,001,000 give an age of 90,000,000, which exceeds one day (86,400,000), so
				// the status becomes STALE and null is returned.
				long start = System.currentTimeMillis();

				playlistLoader.load(this, filename);

				// On cancel, no status is set here and null is returned. The status stays at
				// whatever the caller last set. A failure without an exception sets ERROR_LOADING.
				if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = start - playlistLoader.timestamp;
					// A negative age, from a timestamp later than the start time, counts as too
					// old unless maxAgeMillisecs is 0 or less.
					if(maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told about the playlist before onHandleIntent stores it
						// as currentPlaylist and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// Too old, needs to be reloaded
						setStatus(PlaylistStatus.STALE);
					}
				} else if(playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to map to NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// getStatus uses the same preferences name as setStatus and returns UNKNOWN when nothing
		// has been stored yet. Renaming a PlaylistStatus constant makes valueOf throw on a name
		// stored earlier.
		SharedPreferences preferences = context.getSharedPreferences(ACTION_BASE.substring(0, ACTION_BASE.length()-1), MODE_PRIVATE);
		if(null != preferences) {
			if(preferences.contains(STATUS_KEY)) {
				status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as both loading and saving, so during an expansion isLoading and
		// isSaving are both true.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	private void setStatus(PlaylistStatus status) {
		// The field is read by broadcastError and by the not-loaded broadcast. commit writes
		// synchronously, so getStatus called after this returns sees the new value.
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(ACTION_BASE.substring(0, ACTION_BASE.length()-1), MODE_PRIVATE);
		if(null != preferences) {
			SharedPreferences.Editor editor = preferences.edit();
			if(null != editor) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
		// ERROR broadcast.
		if(null != playlist && null != filename && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if(null == playlistLoader) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// Broadcast
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				// On success the method returns here, so the error path below runs only for
				// rejected input or an IOException.
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The broadcast manager is assigned in onCreate, which runs before onStartCommand and
	 * onHandleIntent. Every broadcast depends on it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader, which then holds the save, is left alone.
		// Otherwise a running or pending loader is marked CANCELLED.
		if(status != PlaylistStatus.SAVING) {
			// Not saving
			if(null != playlistLoader && (playlistLoader.isRunning() || playlistLoader.isPending())) {
				playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		if(null != playlistExpander && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast sends whatever status was set last, so callers set the error status before
		// calling broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(null != filename) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(null != playlistId) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Handles intents.
	 * 
	 * @param intent
	 *            Intent to handle
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null == intent) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if(filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Any of the three cancel signals turns the result into CANCELLED_LOADING, even if
				// loadPlaylist already returned a playlist.
				if(cancelled || (null != playlistLoader && playlistLoader.isCancelled()) || (null != playlistExpander && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if(null == playlist) {
					Intent intent2 = new Intent();
					intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					// The broadcast carries the status that loadPlaylist left, such as STALE,
					// NOT_FOUND or ERROR_LOADING.
					intent2.putExtra(EXTRA_STATUS, status.name());
					intent2.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent2);
				} else {
					// Successfully loaded
					if(playlist != null) {
						// Broadcast
						Intent intent2 = new Intent();
						intent2.setAction(BROADCAST_PLAYLIST_LOADED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
	
						// currentPlaylist is replaced only on success, so a failed load keeps the
						// previous working copy.
						currentPlaylist = playlist;
						intent2.putExtra(EXTRA_FILENAME, filename);
						intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(intent2);
					}
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Load expansion info
			Playlist playlist = currentPlaylist;
			String requestedId = null;
			int filesResId = 0;
			int titlesResId = 0;
			int descrptionsResId = 0;
			int trackTypesResId = 0;
			String filename = null;
			boolean saveAfterExpanding = false;

			Playlist newPlaylist = null;

			// With no current playlist, the job ends with ERROR_EXPANDING and an ERROR broadcast
			// that carries no id.
			if(null != playlist) {
				// Requested Id
				requestedId = playlist.id;

				// Load parameters
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descrptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename also passes this check. When saving after expanding was
				// requested, savePlaylist then rejects it with ERROR_SAVING.
				if(!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				// The cancelled flag is checked only once, before expanding. A cancel that arrives
				// during expand is detected afterwards through playlistExpander.isCancelled.
				if(cancelled) {
					// Broadcast error
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					// A cancel ends the job here: one ERROR broadcast, with CANCELLED_EXPANDING.
					return;
				} else if(null != playlist) {
					Resources res = getResources();
					if(null != res) {
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if(null != playlistExpander) {
							// Load expansion data
							String[] filenames =  res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descrptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							
							// The expander's constructor takes only the id and title, so the other
							// metadata is copied onto it here.
							playlistExpander.description = playlist.description;
							playlistExpander.imageUrl = playlist.imageUrl;
							playlistExpander.author = playlist.author;
							playlistExpander.link = playlist.link;
							
							// Expand
							newPlaylist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancelled expander takes priority over a built playlist, and the result is
				// discarded.
				if(null != playlistExpander && playlistExpander.isCancelled()) {
					// Broadcast error
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, requestedId);
				} else if(null != newPlaylist) {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService is notified before currentPlaylist is replaced and
					// PLAYLIST_EXPANDED is broadcast.
					AudioService.onPlaylistExpanded(newPlaylist);

					if(newPlaylist != null) {
						// Broadcast
						Intent intent2 = new Intent();
						intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = newPlaylist;
						intent2.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(intent2);
					}

					// The save runs inside the same job, so the status moves from EXPANDED to
					// SAVING to SAVED or ERROR_SAVING. Its broadcast follows the EXPANDED one.
					if(saveAfterExpanding) {
						savePlaylist(newPlaylist, filename);
					}
				} else {
					// Broadcast error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, requestedId);
				}
			} else {
				// No playlist to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again. A missing current playlist or an empty filename ends
			// in ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
			// The jobs queued before this cancel have seen it, so the flag and the cancelled
			// expander are reset for the jobs that come after it.
			cancelled = false;
			playlistExpander = null;
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		if(null != intent) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// onStartCommand runs on the main thread before the CANCEL intent is queued, so a
				// job already running sees the flag at once.
				cancelled = true;
				if(null != playlistLoader) {
					playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if(null != playlistExpander) {
					playlistExpander.cancel();
				}
				
				// stopSelf asks the service to stop, and onDestroy then repeats its checks on the
				// loader and expander.
				stopSelf();
			}
		}
		// The superclass queues every intent, including CANCEL, for onHandleIntent on the worker
		// thread.
		return super.onStartCommand(intent, flags, startID);
	}
}
