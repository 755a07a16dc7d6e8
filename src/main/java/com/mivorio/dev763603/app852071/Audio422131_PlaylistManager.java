package com.mivorio.dev763603.app852071;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev763603.app852071.Playlist.PlaylistExpander;
import com.mivorio.dev763603.app852071.Playlist.PlaylistFile;
import com.mivorio.dev763603.app852071.Playlist.PlaylistFile.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. Each step's
 * status is written to shared preferences, so other components can read it through getStatus()
 * without binding. currentPlaylist is static, so it outlives any single service instance.
 */
public class Audio422131_PlaylistManager extends IntentService {
	
	// Playlist currently loaded by the manager  
	private static Playlist currentPlaylist;
	// Progress of current operation
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Used for loading and saving the playlist
	private volatile PlaylistFile loader;
	// Used for expanding the playlist
	private volatile PlaylistExpander expander;
	// used to broadcast results
	private LocalBroadcastManager broadcastManager;
	// Indicates whether the current operation has been cancelled
	private volatile boolean cancelled;
	// Actions
	private static final String ACTION_LOAD = "com.mivorio.dev763603.app852071.Audio422131.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev763603.app852071.Audio422131.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev763603.app852071.Audio422131.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.mivorio.dev763603.app852071.Audio422131.PlaylistManager.action.EXPAND";

	// Parameters for load and save
	private static final String PREF_NAME = "com.mivorio.dev763603.app852071.Audio422131.PlaylistManager";
	private static final String EXTRA_FILENAME = "com.mivorio.dev763603.app852071.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev763603.app852071.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev763603.app852071.PlaylistManager.extra.STATUS";

	private static final String EXTRA_MAX_AGE = "com.mivorio.dev763603.app852071.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// Parameters for expand
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev763603.app852071.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev763603.app852071.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev763603.app852071.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev763603.app852071.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev763603.app852071.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev763603.app852071.Audio422131.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev763603.app852071.Audio422131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev763603.app852071.Audio422131.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev763603.app852071.Audio422131.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_ERROR = "com.mivorio.dev763603.app852071.Audio422131.PlaylistManager.broadcast.ERROR";
	
    /**
     * The name given to super names the IntentService worker thread.
     */
    public Audio422131_PlaylistManager() {
        super("Audio422131_PlaylistManager");
    }
    
    /**
     * Sets the current playlist.
     * 
     * @param playlist The playlist to store and use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * Returns the playlist currently loaded by the manager.
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Returns an Intent that loads the given playlist file regardless of its age.
     */
    static Intent createLoadIntent(Context context, String fileName) {
    	Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio422131_PlaylistManager.class);
    	loadIntent.putExtra(EXTRA_FILENAME, fileName);
    	// A max age of 0 turns off the age check. Without this extra, onHandleIntent falls back to
    	// a one-day limit.
    	loadIntent.putExtra(EXTRA_MAX_AGE, (long)0);
    	return loadIntent;
    }
    
    /**
     * Loads the given playlist <code>fileName</code> on behalf of the PlaylistManager and returns
     * the playlist.
     * 
     * @param fileName The playlist filename.
     * @param maxAgeMilliSecs The maximum age of the file; 0 or less accepts any age.
     * @return The playlist, or null if no playlist could be loaded or the file is too old.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) { 
       // Load the playlist file
    	Playlist loadedPlaylist = null;
    	loader = new PlaylistFile();
    	if (loader != null) {
	        try {
	        	// Taken before read() so the time spent reading does not count toward the file's
	        	// age.
	        	long now = System.currentTimeMillis();
	        	loader.load(this, fileName);
        		// If the loader was cancelled, no status is set here and null is returned; the
        		// caller reports the cancel. A failed load sets ERROR_LOADING.
        		if(!loader.isCancelled() && !loader.hasFailed()) {
        			long age = now - loader.timestamp;
        			// A future timestamp (negative age) counts as stale only when a limit is set.
        			// Example: limit 86400000, file written 25 h ago, age 90000000 > limit, so
        			// STALE and null.
        			if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
        				setStatus(PlaylistStatus.STALE);
        				loadedPlaylist = null;
        			} else {
		            	loadedPlaylist = loader.readPlaylist(this); 
		            	setStatus(PlaylistStatus.FRESH);
	        			// AudioService is told only about a fresh load, never a stale or missing
	        			// one.
	        			AudioService.onPlaylistLoaded(loadedPlaylist);
        			}
        		} else if (loader.hasFailed()) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        		}
	        } catch (FileNotFoundException e) {
	        	// This catch must come before IOException, because FileNotFoundException is a
	        	// subclass and would otherwise be caught there.
	        	setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}      
        return loadedPlaylist;
    }
    
    /**
     * Returns the Playlist Manager status from preferences.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		if (prefs.contains("STATUS")) {
    			String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    			// valueOf throws IllegalArgumentException if the stored name matches no
    			// PlaylistStatus constant.
    			result = PlaylistStatus.valueOf(status);
    		}
    	}
    	return result;
    }
    
	public static String getActionPrefix()
	{
		// The ACTION_ and BROADCAST_ strings begin with this prefix; the EXTRA_ and PREF_NAME
		// strings do not.
		return "com.mivorio.dev763603.app852071.Audio422131.PlaylistManager.";
	}
	
    /**
     * Returns true if the playlist and sound tracks are currently being expanded
     */
    static boolean isExpanding(ContextWrapper context) {
    	// The status lives in preferences, so it stays EXPANDING after the service stops until a
    	// later setStatus changes it.
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the playlist and tracks are currently being loaded or expanded
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the playlist and tracks are currently being saved or expanded
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	// Create Broadcast Manager
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
		// A save is never interrupted here. The loader is cancelled by setting its state directly.
		if (status != PlaylistStatus.SAVING &&
				loader != null &&
				(loader.isRunning() || loader.isPending())) {
			loader.state = LoaderState.CANCELLED;
		}
		if (expander != null &&
		   (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day by default
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
				// A missing or empty filename reports ERROR_LOADING without touching the loader.
				if (filename != null && !"".equals(filename)) {
					Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
					// cancelled, loader and expander are changed from onStartCommand on the main
					// thread, which is why they are volatile.
					if (!cancelled && 
						(!(loader != null && loader.isCancelled())) &&
					    !(expander != null && expander.isCancelled())) {
						if (newPlaylist != null) {
							if (newPlaylist != null) {
								// The playlist file was loaded successfully.
								//
								// Send a broadcast to report the result
								Intent broadcastResult = new Intent();
								broadcastResult.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastResult.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = newPlaylist;
								broadcastResult.putExtra(EXTRA_FILENAME, filename);
								broadcastResult.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcastManager.sendBroadcast(broadcastResult);
							}
						} else {
							Intent broadcastResult = new Intent();
							broadcastResult.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastResult.addCategory(Intent.CATEGORY_DEFAULT);
							// Tells receivers why loading gave no playlist, e.g. STALE, NOT_FOUND
							// or ERROR_LOADING.
							broadcastResult.putExtra(EXTRA_STATUS, status.name());
							broadcastResult.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastResult);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist sourcePlaylist = currentPlaylist;
				Playlist newPlaylist = null;
				if (sourcePlaylist != null) {
					String sourcePlaylistId = sourcePlaylist.id;
					// All four resource ids are required: the default 0 is not a valid id, and
					// getStringArray(0) throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (!cancelled) {
						if (sourcePlaylist != null) {
							Resources res = this.getResources();
							if (res != null) {
								// Stored in the field before expanding so that CANCEL or onDestroy
								// can cancel it mid-run.
								expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
								if (expander != null) {
									String files[] = res.getStringArray(filesResId);
									String titles[] = res.getStringArray(titlesResId);
									String descriptions[] = res.getStringArray(descriptionsResId);
									String types[] = res.getStringArray(trackTypesResId);
									expander.description = sourcePlaylist.description;
									expander.imageUrl = sourcePlaylist.imageUrl;
									expander.author = sourcePlaylist.author;
									expander.link = sourcePlaylist.link;
			        				// Apply the actual replacements
			        				PlaylistExpander expanded = expander.expand(	files,
			        																		titles,
			        																		descriptions,
			        																		types
			        																		);
			        				newPlaylist = expanded.build();
								}
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						// A cancel ends the job here: one ERROR broadcast, with CANCELLED_EXPANDING.
						return;
					}
					if (!(expander != null && expander.isCancelled())) {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// Pass the expanded playlist to AudioService
							AudioService.onPlaylistExpanded(newPlaylist);
							// The playlist was expanded successfully.
							//
							// Send a broadcast to report the result
							if (newPlaylist != null) {
								Intent broadcastResult = new Intent();
								broadcastResult.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastResult.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist becomes current, so a later ACTION_SAVE or
								// EXPAND works on it.
								currentPlaylist = newPlaylist;
								broadcastResult.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcastManager.sendBroadcast(broadcastResult);
							}
							if (saveAfterExpanding) {
								// The save runs on the same worker thread, so status moves
								// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
								savePlaylist(newPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, sourcePlaylistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);						
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = currentPlaylist;
				// Saves whatever playlist is current. A null playlist or a null or empty filename
				// gives ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
				// The jobs queued before this cancel have seen it, so the flag and the cancelled
				// expander are reset for the jobs that come after it.
				cancelled = false;
				expander = null;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread while onHandleIntent may be busy. Handling CANCEL
		// here lets it stop the running job instead of waiting in the queue.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stop the service
				stopSelf();
			}
		}
		// The CANCEL intent still reaches the queue; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Saves <code>playlist</code> to <code>filename</code>.
	 * 
	 * @param playlist The playlist to save.
	 * @param filename The file to save the playlist to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null &&
			filename != null && !"".equals(filename)) 
		{
			// Set again here because the expand path calls this directly, without going through
			// ACTION_SAVE.
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastResult = new Intent();
					broadcastResult.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastResult.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastResult.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastResult);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit() writes synchronously, so getStatus() called right after sees the new value. The
	 * field copy is what the result intents read.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastResult = new Intent();
		broadcastResult.setAction(BROADCAST_ERROR);
		broadcastResult.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the latest setStatus value, so callers must set the status before calling this.
		broadcastResult.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastResult.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastResult.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastResult);
	}
}
