/*
 * Runs playlist jobs one at a time on a background worker thread: loading a playlist file,
 * expanding the current playlist with tracks from string-array resources, and saving the current
 * playlist to a file. Each job records its progress as a PlaylistStatus, both in a field and in
 * private shared preferences, so other components can poll it through the static read methods.
 * Each job reports its outcome as a local broadcast carrying the status, filename or playlist id.
 * The loaded or expanded playlist is kept in a static field that outlives the service instance,
 * and it is also handed to AudioService. A cancel request is acted on at once on the main thread
 * through a volatile flag and the live loader or expander, then passed on to the queue, whose
 * handler clears the flag.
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
public class Audio454866_PlaylistManager extends IntentService
{
	/**
	 * Actions accepted by onHandleIntent; CANCEL is also intercepted in onStartCommand before it
	 * is queued.
	 */
	public static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev763603.app852071.Audio454866.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev763603.app852071.Audio454866.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL_PROCESSING = "com.mivorio.dev763603.app852071.Audio454866.PlaylistManager.action.CANCEL";
	public static final String ACTION_SAVE_PLAYLIST_AS = "com.mivorio.dev763603.app852071.Audio454866.PlaylistManager.action.SAVE";

	/**
	 * Outcomes are sent through LocalBroadcastManager, so only receivers in this process see them;
	 * ERROR carries EXTRA_STATUS to tell which failure or cancel it was.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev763603.app852071.Audio454866.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev763603.app852071.Audio454866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev763603.app852071.Audio454866.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev763603.app852071.Audio454866.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev763603.app852071.Audio454866.PlaylistManager.broadcast.ERROR";
	
	/**
	 * The four *_RES_ID extras name string-array resources read by the expand job,
	 * MAX_AGE_MILLISECS limits the loaded file's age, and SAVE_AFTER_EXPANDING with FILENAME
	 * chains a save after expansion.
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev763603.app852071.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev763603.app852071.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev763603.app852071.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev763603.app852071.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev763603.app852071.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev763603.app852071.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev763603.app852071.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev763603.app852071.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev763603.app852071.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
	 * on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the playlist survives the service being destroyed between jobs; it is replaced
	 * only on a successful load or expansion, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set on the main thread by a cancel request and checked by the load and expand jobs; reset
	 * only when the queued cancel intent is handled.
	 */
	private volatile boolean cancelled;

	public Audio454866_PlaylistManager()
	{
		super("Audio454866_PlaylistManager");
	}

	public static String getPrefsPrefix()
	{
		return "com.mivorio.dev763603.app852071.Audio454866.PlaylistManager" + ".";
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Writes the status to the field and, with a synchronous commit, to the STATUS key, so
	 * readStatus elsewhere sees it as soon as this returns. broadcastError reads the field, so
	 * this must be called before it.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev763603.app852071.Audio454866.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
    			editor.putString("STATUS", status.name());
    			editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; otherwise maps the stored name back with
	 * valueOf, which throws IllegalArgumentException for a name that is not a constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev763603.app852071.Audio454866.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, which applies only to a
	 * positive limit; without this extra the load job would use a one-day limit of 86400000 ms.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio454866_PlaylistManager.class);
		intent.putExtra(Audio454866_PlaylistManager.EXTRA_FILENAME, filename);
    	intent.putExtra(Audio454866_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled, since every broadcast goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader still pending or running is marked cancelled unless a save is under way, so
		// stopping the service does not cancel a save; a live expander is cancelled either way.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD_PLAYLIST.equals(action)) {
			// LOADING is set first so polling callers see the job as busy even before validation;
			// an empty or missing filename then ends the job with ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// The cancel check runs before the null check, so a cancelled load reports
			// CANCELLED_LOADING instead of NOT_LOADED; a loader cancelled without failing leaves
			// the status at LOADING until here.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// A null result with no cancel means the file was stale, missing or unreadable, and
			// the status set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) tells the
			// receiver which.
			if (playlist == null) {
				Intent resultIntent = new Intent();
				resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				resultIntent.putExtra(EXTRA_STATUS, status.name());
				resultIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(resultIntent);
			}
			else {
				if (playlist != null) {
					Intent resultIntent = new Intent();
					resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is set before sending, so a receiver calling
					// getCurrentPlaylist gets this playlist.
					currentPlaylist = playlist;
					resultIntent.putExtra(EXTRA_FILENAME, filename);
					resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(resultIntent);
				}
			}
		}
		else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
			// Expands the playlist held in currentPlaylist, not one named in the intent; with none
			// held, the job ends with ERROR_EXPANDING and an error broadcast carrying neither
			// filename nor id.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			Playlist expandedPlaylist = null;
			if (playlist != null) {
				String playlistId = playlist.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A save follows only if the flag is set and the filename is not empty; a missing
				// filename still passes this test and then ends inside savePlaylist with
				// ERROR_SAVING.
				boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					// A cancel ends the job here: one ERROR broadcast, with CANCELLED_EXPANDING.
					return;
				}
				else if (playlist != null) {
					final Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							String[] filenames = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// These are copied before expand() so the built playlist keeps the
							// source playlist's description, image, author and link.
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;
							expander.author = playlist.author;
							expander.link = playlist.link;
							expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
						}
					}
				}
				// The expander's cancel flag takes precedence over a built result, since
				// onStartCommand may cancel it while expand runs.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist. currentPlaylist is replaced by
					// the expanded one only below.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(resultIntent);
					}
					// Saving runs after the EXPANDED broadcast, so receivers get EXPANDED first
					// and then SAVED or ERROR; savePlaylist replaces the EXPANDED status with
					// SAVING.
					if (savePlaylist) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE_PLAYLIST_AS.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever currentPlaylist holds; with none held, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		}
		else if (ACTION_CANCEL_PROCESSING.equals(action)) {
			// Cancellation is handled in onStartCommand.
			;
			// The jobs queued before this cancel have seen it, so the flag and the cancelled
			// expander are reset for the jobs that come after it.
			cancelled = false;
			expander = null;
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches a
	 * job still running on the worker thread instead of waiting behind it. Every intent, cancel
	 * included, is then passed to the superclass for queueing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_CANCEL_PROCESSING.equals(action)) {
    			cancelled = true;
    			if (loader != null) {
    				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
    			}
    			if (expander != null) {
    				expander.cancel();
    			}
    			stopSelf();
    		}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Stores a new loader in the field so onStartCommand and onDestroy can cancel it; returns null
	 * on cancel, failure, stale data or an IO error, setting a status for each case except a plain
	 * cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// now is taken before the load, so the time spent loading is not counted in the
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// With the default limit of 86400000, now 100000000 and timestamp 10000000 give an
				// age of 90000000, which is over the limit, so the status is STALE. A timestamp
				// later than now gives a negative age and is also STALE. A limit of 0 or less
				// skips the check.
				long ageMillis = (now - loader.timestamp);
				if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService gets the playlist here, before the caller sends the LOADED
				// broadcast.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
		// broadcast before anything is written.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// The loader field now wraps the playlist being saved; onDestroy leaves it alone while the
		// status is SAVING.
		loader = new Playlist.PlaylistFile(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent resultIntent = new Intent();
			resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
			resultIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(resultIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sends the ERROR broadcast with the current status field; the filename and id extras are
	 * added only when non-null, so receivers must allow for their absence.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent resultIntent = new Intent();
		resultIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			resultIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(resultIntent);
	}
}
