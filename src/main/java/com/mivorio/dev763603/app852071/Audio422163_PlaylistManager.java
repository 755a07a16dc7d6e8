/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time. Each job records its progress with setStatus, which keeps the value in memory and in
 * a private SharedPreferences file, so the static getStatus and is... helpers can read it from
 * other components through a ContextWrapper. Outcomes go out as local broadcasts whose actions
 * start with getActionPrefix(). The static currentPlaylist is set when a load or expand succeeds,
 * and later EXPAND and SAVE jobs read it. A CANCEL intent acts at once in onStartCommand on the
 * main thread, then waits in the queue and clears the cancel state when onHandleIntent reaches it.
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

public class Audio422163_PlaylistManager extends IntentService {
	/**
	 * Used for action names and the preferences file name. PREFIX plus
	 * "PlaylistManager.action.LOAD" gives exactly the literal that onHandleIntent compares
	 * against.
	 */
	private static final String PREFIX = "com.mivorio.dev763603.app852071.Audio422163.";
	private static final String FILENAME = "com.mivorio.dev763603.app852071.PlaylistManager.extra.FILENAME";
	private static final String PLAYLIST_ID = "com.mivorio.dev763603.app852071.PlaylistManager.extra.PLAYLIST_ID";
	private static final String STATUS = "com.mivorio.dev763603.app852071.PlaylistManager.extra.STATUS";
	private static final String MAX_AGE_MILLISECS = "com.mivorio.dev763603.app852071.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Static, so it is shared by every instance of the service and by callers of the static
	 * accessors. EXPAND expands it and SAVE writes it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onDestroy and onStartCommand read it on the main thread while
	 * onHandleIntent writes it on the worker. Broadcasts copy its name into the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread by onStartCommand and read on the worker between job steps.
	 */
	private volatile boolean cancelled;
    /**
     * Holds the file object for both loading and saving. onDestroy uses the status value to tell
     * which of the two it is.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcaster;

	public Audio422163_PlaylistManager() {
		super("Audio422163_PlaylistManager");		
	}
	/**
	 * Creates an intent that starts this service to perform action Load
	 * on the given file. If the service is already performing a task this
	 * action will be queued.
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The max age of 0 turns off the staleness check in loadPlaylist, which tests maxAge > 0.
		// An intent that carries no such extra gets the one-day default in onHandleIntent instead.
		Intent result = new Intent(PREFIX + "PlaylistManager.action.LOAD", null,
				context, Audio422163_PlaylistManager.class);
		result.putExtra(FILENAME, filename);
		result.putExtra(MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
	/**
	 * Handle action Load in the provided background thread with the provided
	 * parameters.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Returns null when the file is stale, missing, unreadable, cancelled or failed. The
		// status says which, except that a cancelled open leaves LOADING in place.
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				// The time is read before the load, so the time the load takes does not count
				// toward the age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Example: with a timestamp one hour old and maxAge of one day, age is
					// 3,600,000, which is below 86,400,000, so the playlist is read. A timestamp
					// in the future gives a negative age and counts as stale.
					long age = now - playlistLoader.timestamp; 
					if (maxAge > 0
						&& (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Missing preferences or a missing key both give UNKNOWN. The stored text is written only by
	 * setStatus from newStatus.name(), so valueOf maps it back to the same constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedpreferences =
				cw.getSharedPreferences(PREFIX + "PlaylistManager",
					MODE_PRIVATE);
		if (sharedpreferences != null
			&& sharedpreferences.contains("STATUS")) {
			result = PlaylistStatus.valueOf(
					sharedpreferences.getString("STATUS",
							PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	/**
	 * @return the prefix I use in action names as a String.
	 */
	public static String getActionPrefix() {
		return PREFIX + "PlaylistManager.";
	}
	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING and one ERROR broadcast,
	 * which leaves out FILENAME when it is null. Otherwise the new PlaylistFile is stored in
	 * playlistLoader, where onDestroy can see it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null
			|| filename == null
			|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(FILENAME, filename);
					broadcaster.sendBroadcast(intent);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	/**
	 * commit() writes synchronously. A receiver that calls getStatus after a broadcast sent later
	 * therefore sees this value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sharedpreferences =
				getSharedPreferences(PREFIX + "PlaylistManager",
					MODE_PRIVATE);
		if (sharedpreferences != null) {
			SharedPreferences.Editor editor =
				sharedpreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	/**
	 * Callers set the status first, because the STATUS extra is what lets receivers tell a cancel
	 * apart from a failure.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS, status.name());
		if (filename != null) {
			intent.putExtra(FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	/**
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.EXPANDING);
	}
	/**
	 * EXPANDING counts as loading here.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}
	/**
	 * EXPANDING counts as saving as well, since an expand can end in a save.
	 */
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here and not in the constructor because the service Context is ready only from
		// onCreate. Every broadcast in this class goes through it to receivers in the same
		// process.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is in progress the loader is left running, so the write can finish. An
		// active expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null
			&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (("com.mivorio.dev763603.app852071.Audio422163.PlaylistManager.action.LOAD").equals(action)) {
            	// Set before the filename check, so even an empty filename shows LOADING until
            	// ERROR_LOADING replaces it.
            	setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME);
                // default maximum age: one day
                long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS,
                		86400000L);
            	if (filename != null
                	&& !"".equals(filename)) {
            		Playlist playlist = loadPlaylist(filename, maxAge);
                    // The cancel can show up through the flag, the loader state or the expander,
                    // depending on what onStartCommand reached. Each of these leads to
                    // CANCELLED_LOADING and an ERROR broadcast rather than a NOT_LOADED one.
                    if (cancelled
                    	|| (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
	                		if (playlist != null) {
	                			Intent intent2 = new Intent();
	                			intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
	                			intent2.addCategory(Intent.CATEGORY_DEFAULT);
	                			// The playlist becomes current before the broadcast, so receivers
	                			// that call getCurrentPlaylist get the new one.
	                			currentPlaylist = playlist;
	                			intent2.putExtra(FILENAME, filename);
	                			intent2.putExtra(PLAYLIST_ID, playlist.id);
	                			broadcaster.sendBroadcast(intent2);
	                		}
	                	} else {
	                			Intent intent2 = new Intent();
	                			intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
	                			intent2.addCategory(Intent.CATEGORY_DEFAULT);
	                			// STATUS carries whatever loadPlaylist left, for example STALE,
	                			// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing
	                			// was loaded.
	                			intent2.putExtra(STATUS, status.name());
	                			intent2.putExtra(FILENAME, filename);
	                			broadcaster.sendBroadcast(intent2);
	                	}
					}
            	} else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            } else if (("com.mivorio.dev763603.app852071.Audio422163.PlaylistManager.action.EXPAND").equals(action)) {
            	// Set first so that isLoading, isSaving and isExpanding all report busy for the
            	// whole expand.
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = currentPlaylist;
            	if (playlist != null) {
	                int filesResId = intent.getIntExtra(
	            		"com.mivorio.dev763603.app852071.PlaylistManager.extra.FILES_RES_ID", 0);
	            	int titlesResId = intent.getIntExtra(
	           			"com.mivorio.dev763603.app852071.PlaylistManager.extra.TITLES_RES_ID", 0);
	            	int descrResId = intent.getIntExtra(
	           			"com.mivorio.dev763603.app852071.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	            	int trackTypesResId = intent.getIntExtra(
	               		"com.mivorio.dev763603.app852071.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	            	String filename = intent.getStringExtra(FILENAME);
	            	boolean saveAfterExpanding = false;
	            	// A null filename passes this test because "".equals(null) is false.
	            	// savePlaylist then turns it into ERROR_SAVING.
	            	if (!"".equals(filename)
	            		&& intent.getBooleanExtra(
	            				"com.mivorio.dev763603.app852071.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
	            		saveAfterExpanding = true;
	            	}
	            	Playlist playlistToSave = null;
	            	// Only a cancel that arrived before this point is caught here. A cancel made
	            	// during expand is checked below.
	            	if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, (playlist == null ? null: playlist.id));
						// A cancel ends the job here: one ERROR broadcast, with CANCELLED_EXPANDING.
						return;
					} else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								playlistExpander =
									new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (playlistExpander != null) {
									// The four arrays come from the resource ids in the intent and
									// go to expand together.
									String[] fileNames = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descrResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									playlistExpander.description = playlist.description;
									playlistExpander.imageUrl = playlist.imageUrl;
									playlistExpander.author = playlist.author;
									playlistExpander.link = playlist.link;
									// The built playlist counts as a success only if the expander
									// was not cancelled. That is checked next.
									playlistToSave =
										playlistExpander.expand(fileNames, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
	            	// A cancel during expand is caught here even when playlistToSave was built.
	            	if (playlistExpander != null
	            		&& playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, (playlist == null ? null : playlist.id));
					} else if (playlistToSave != null) {
						// Order matters here: first the status, then AudioService, then
						// currentPlaylist and the EXPANDED broadcast, and only after that the
						// optional save. The save moves the status on to SAVING and then to SAVED
						// or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
	            		AudioService.onPlaylistExpanded(playlistToSave);
	            		if (playlistToSave != null) {
	            			Intent intent2 = new Intent();
	            			intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
	            			intent2.addCategory(Intent.CATEGORY_DEFAULT);
	            			currentPlaylist = playlistToSave;
	            			intent2.putExtra(PLAYLIST_ID, playlistToSave.id);
	            			broadcaster.sendBroadcast(intent2);
	            		}
	            		if (saveAfterExpanding) {
	            			savePlaylist(playlistToSave, filename);
	            		}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, (playlist == null ? null : playlist.id));
					}
            	} else {
            		// Reached when no current playlist has been set by a load, an expand or
            		// setCurrentPlaylist.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if (("com.mivorio.dev763603.app852071.Audio422163.PlaylistManager.action.SAVE").equals(action)) {
            	// savePlaylist sets SAVING again once its argument checks pass. This earlier call
            	// makes isSaving true before those checks run.
            	setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                		intent.getStringExtra(FILENAME));
            } else if ("com.mivorio.dev763603.app852071.Audio422163.PlaylistManager.action.CANCEL".equals(action)) {
            	// This action is handled by onStartCommand.
            	// The jobs queued before this cancel have seen it, so the flag and the cancelled
            	// expander are reset for the jobs that come after it.
            	cancelled = false;
            	playlistExpander = null;
            }
         }
    }
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	    // This runs on the main thread even while the worker is busy with a job. A cancel
	    // therefore reaches the running loader or expander at once instead of waiting in the
	    // queue.
	    if (intent != null) {
            final String action = intent.getAction();
            if (("com.mivorio.dev763603.app852071.Audio422163.PlaylistManager.action.CANCEL").equals(action)) {
            	cancelled = true;
            	if (playlistLoader != null) {
        			playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            	}
            	if (playlistExpander != null) {
            		playlistExpander.cancel();
            	}
            	stopSelf();
            }
	    }
		// The superclass queues every intent, CANCEL included. That is how the CANCEL branch of
		// onHandleIntent later clears the flag.
		return super.onStartCommand(intent, flags, startId);
	}
}
