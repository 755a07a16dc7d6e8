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
public class Audio422051_PlaylistManager extends IntentService {
	private static final String AUDIO422051_ACTION_LOAD_PLAYLIST = "com.mivorio.dev763603.app852071.Audio422051.PlaylistManager.action.LOAD";
	private static final String AUDIO422051_ACTION_EXPAND_PLAYLIST = "com.mivorio.dev763603.app852071.Audio422051.PlaylistManager.action.EXPAND";
	private static final String AUDIO422051_ACTION_SAVE_PLAYLIST = "com.mivorio.dev763603.app852071.Audio422051.PlaylistManager.action.SAVE";
	private static final String PLAYLISTMANAGER_ACTION_CANCEL = "com.mivorio.dev763603.app852071.Audio422051.PlaylistManager.action.CANCEL";
	private static final String PLAYLISTMANAGER_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev763603.app852071.Audio422051.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLISTMANAGER_BROADCAST_ERROR = "com.mivorio.dev763603.app852071.Audio422051.PlaylistManager.broadcast.ERROR";
	private static final String PLAYLISTMANAGER_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev763603.app852071.Audio422051.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLISTMANAGER_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev763603.app852071.Audio422051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLISTMANAGER_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev763603.app852071.Audio422051.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLISTMANAGER_EXTRA_FILENAME = "com.mivorio.dev763603.app852071.PlaylistManager.extra.FILENAME";
	private static final String PLAYLISTMANAGER_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev763603.app852071.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PLAYLISTMANAGER_EXTRA_STATUS = "com.mivorio.dev763603.app852071.PlaylistManager.extra.STATUS";
	private static final String PLAYLISTMANAGER_EXTRA_PLAYLIST_ID = "com.mivorio.dev763603.app852071.PlaylistManager.extra.PLAYLIST_ID";
	private static final String PLAYLISTMANAGER_EXTRA_FILES_RES_ID = "com.mivorio.dev763603.app852071.PlaylistManager.extra.FILES_RES_ID";
	private static final String PLAYLISTMANAGER_EXTRA_TITLES_RES_ID = "com.mivorio.dev763603.app852071.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PLAYLISTMANAGER_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev763603.app852071.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PLAYLISTMANAGER_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev763603.app852071.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PLAYLISTMANAGER_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev763603.app852071.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PLAYLISTMANAGER_PREFS = "com.mivorio.dev763603.app852071.Audio422051.PlaylistManager";
	private static final String PLAYLISTMANAGER_STATUS = "STATUS";

	private volatile Playlist.PlaylistFile loader;		// loads and saves playlist files
	private volatile Playlist.PlaylistExpander expander;	// expands playlist from resource arrays
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;
	private static Playlist currentPlaylist;
	
    /**
     * Creates an IntentService dedicated to locating, loading and expanding Playlists
     */
    public Audio422051_PlaylistManager() {
        super("Audio422051_PlaylistManager");
    }

    /**
     * Creates an Intent for loading the playlist file described by <code>filename</code> parameter.
     *  
     * @param context Context the intent is created for
     * @param filename Name of the playlist file
     * @return Intent for starting the service
     */
	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(AUDIO422051_ACTION_LOAD_PLAYLIST, null, context, Audio422051_PlaylistManager.class);
        intent.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, filename);
        // 0 implies that we don't care about age of file
        intent.putExtra(PLAYLISTMANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}

	/**
	 * Loads a playlist from disk, provided it has not got stale (older than maxAge milliseconds old)
	 *  
	 * @param filename The filename to load the playlist from
	 * @param maxAge The maximum age in milliseconds the playlist should be
	 * @return The loaded playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Load cached playlist file
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				long timeNow = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled open returns null without touching the status, so the status stays
				// whatever the caller last set; a failed open sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long fileAge = timeNow - loader.timestamp;
					// A maxAge of 0 or less accepts a file of any age. Otherwise the age must fall
					// within 0..maxAge. For example, with now=10,000 and timestamp=4,000 the age
					// is 6,000, so a maxAge of 5,000 gives STALE. A timestamp later than now gives
					// a negative age and is also treated as STALE.
					if (maxAge <= 0L || (fileAge >= 0L && fileAge <= maxAge)) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before any broadcast goes out
						// from onHandleIntent.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Gets status of loading/expanding from file saved on disk so that all calling activities
	 * get the same answer.
	 * 
	 * @param context Context for getting file
	 * @return The latest status of the playlist loading code
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLISTMANAGER_PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLISTMANAGER_STATUS)) {
			// The stored string must be the name of a PlaylistStatus constant. Enum.valueOf throws
			// on any other value, so renaming a constant breaks status already saved on the
			// device.
			status = PlaylistStatus.valueOf(prefs.getString(PLAYLISTMANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Determine whether we are in the middle of expanding a playlist.
	 * This can be called from an activity that has been (re)created to determine,
	 * for example, whether to call the expander.
	 * 
	 * @param context Context of activity in question
	 * @return Result of test
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Determine whether we are in the middle of loading a playlist
	 * This can be called from an activity that has been (re)created to determine,
	 * for example, whether to call the loader.
	 * 
	 * @param context Context of activity in question
	 * @return Result of test
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Determine whether we are currently saving or expanding a playlist
	 * 
	 * @param context Context of activity in question
	 * @return Result of test
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Save status to file so that it is persistent
	 * 
	 * @param st New status
	 */
	private void setStatus(PlaylistStatus st) {
		// The field is updated first because broadcastError and the NOT_LOADED broadcast read
		// status.name() from it.
		status = st;
		SharedPreferences prefs = getSharedPreferences(PLAYLISTMANAGER_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor propertyEditor = prefs.edit();
			if (propertyEditor != null) {
				propertyEditor.putString(PLAYLISTMANAGER_STATUS, status.name());
				// commit() writes synchronously, so another component calling getStatus right
				// afterwards sees the new value.
				propertyEditor.commit();
			}
		}
	}
	
	/**
	 * Save playlist to disk
	 * 
	 * @param playlist Playlist to save
	 * @param filename Name of the file to save to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// SAVING is set before writing so that onDestroy leaves this write alone.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// broadcast completion with filename of saved file
				Intent broadcast = new Intent();
				broadcast.setAction(PLAYLISTMANAGER_BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				// we will fall out of this routine to report error
				e.printStackTrace();
			}
		}
		// This is reached for a null playlist, a null or empty filename, or a failed write. All
		// three report ERROR_SAVING.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Broadcast an error message
	 * 
	 * @param filename Name of the playlist file, or null
	 * @param playlistId Id of the playlist, or null
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(PLAYLISTMANAGER_BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the current status field, so call setStatus before calling this method.
		broadcast.putExtra(PLAYLISTMANAGER_EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(PLAYLISTMANAGER_EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcast);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev763603.app852071.Audio422051.PlaylistManager.";
	}
	
    @Override
    public void onCreate() {
    	super.onCreate();
		// Broadcast messages locally within our app
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
	public void onDestroy() {
		// Do not cancel a playlist save
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}	
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * 
     * Handles the load, expand, save and cancel actions.
     * 
     * @param intent The intent containing the requested action
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
        	return;
        }
        final String action = intent.getAction();
        if (AUDIO422051_ACTION_LOAD_PLAYLIST.equals(action)) {
        	setStatus(PlaylistStatus.LOADING);
        	final String filename = intent.getStringExtra(PLAYLISTMANAGER_EXTRA_FILENAME);
        	// normally we will be given an age (i.e. file can't be loaded if it is older than this many milliseconds); defaults to one day
        	final long fileMaxAge = intent.getLongExtra(PLAYLISTMANAGER_EXTRA_MAX_AGE_MILLISECS, 86400000L);
        	if (filename != null && !"".equals(filename)) {
	            Playlist p = loadPlaylist(filename, fileMaxAge);
	            // Cancellation is checked before the result, so a cancel reports CANCELLED_LOADING
	            // even if a playlist was read.
	            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
	            	broadcastError(filename, null);
	            } else if (p != null) {
	            	if (p != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLISTMANAGER_BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before the broadcast, so receivers
						// calling getCurrentPlaylist see the new one.
						currentPlaylist = p;
						broadcast.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, filename);
						broadcast.putExtra(PLAYLISTMANAGER_EXTRA_PLAYLIST_ID, p.id);
						localBroadcastManager.sendBroadcast(broadcast);
	            	}
	            } else {
					// A stale, missing, unreadable or cancelled-at-open file ends here. The status
					// extra tells these cases apart.
					Intent broadcast = new Intent();
					broadcast.setAction(PLAYLISTMANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(PLAYLISTMANAGER_EXTRA_STATUS, status.name());
					broadcast.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcast);
	            }
        	} else {
            	// A null or empty filename is reported as ERROR_LOADING without touching the disk.
            	setStatus(PlaylistStatus.ERROR_LOADING);
            	broadcastError(filename, null);
        	}
        } else if (AUDIO422051_ACTION_EXPAND_PLAYLIST.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
        	// normally the playlist will already have been loaded and the expander will just be
        	// finishing off an existing playlist
        	Playlist p = currentPlaylist;
        	final Playlist original = p;
        	String playlistId = null;
        	if (p != null) {
	            playlistId = p.id;
	        	// All four resource ids must be supplied. The default 0 is not a valid resource
	        	// id, and getStringArray would throw for it.
	        	int filesResId = intent.getIntExtra(PLAYLISTMANAGER_EXTRA_FILES_RES_ID, 0);
	        	int titlesResId = intent.getIntExtra(PLAYLISTMANAGER_EXTRA_TITLES_RES_ID, 0);
	        	int descriptionsResId = intent.getIntExtra(PLAYLISTMANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
	        	int trackTypesResId = intent.getIntExtra(PLAYLISTMANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
	        	String filename = intent.getStringExtra(PLAYLISTMANAGER_EXTRA_FILENAME);
	            // An empty filename turns saving off. A null filename still reads the flag, and
	            // savePlaylist then reports ERROR_SAVING for it.
	            boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(PLAYLISTMANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);
	            Resources res;
	            if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                broadcastError(null, p.id);
	                p = null;
	                // A cancel ends the job here: one ERROR broadcast, with CANCELLED_EXPANDING.
	                return;
	            } else if (p != null && (res = getResources()) != null) {
	    			expander = new Playlist.PlaylistExpander(p.id, p.title);
	    			if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						expander.description = p.description;
						expander.imageUrl = p.imageUrl;
						expander.author = p.author;
						expander.link = p.link;
						p = expander.expand(files, titles, descriptions, trackTypes).build();
	    			} else {
	    				p = null;
	    			}
	            } else {
	            	p = null;
	            }
	            if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            	broadcastError(null, playlistId);
	            } else if (p != null) {
					setStatus(PlaylistStatus.EXPANDED);					
					// The service is handed the expanded result p.
					AudioService.onPlaylistExpanded(p);
					// broadcast that playlist expanded
					if (p != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLISTMANAGER_BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is swapped for the expanded one before the
						// broadcast and before any save.
						currentPlaylist = p;
						broadcast.putExtra(PLAYLISTMANAGER_EXTRA_PLAYLIST_ID, p.id);
						localBroadcastManager.sendBroadcast(broadcast);
					}
					// if we were told to save after expanding, do so
					if (saveAfterExpanding) {
						// Saving runs only after the EXPANDED broadcast, so the status moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						savePlaylist(p, filename);
					}
	            } else {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, playlistId);
	            }
	        } else {
	        	setStatus(PlaylistStatus.ERROR_EXPANDING);
	        	broadcastError(null, null);
	        }
        } else if (AUDIO422051_ACTION_SAVE_PLAYLIST.equals(action)) {
        	// Saving uses whatever the static current playlist holds at this moment.
        	setStatus(PlaylistStatus.SAVING);
        	final String filename = intent.getStringExtra(PLAYLISTMANAGER_EXTRA_FILENAME);
        	savePlaylist(currentPlaylist, filename);
        } else if (PLAYLISTMANAGER_ACTION_CANCEL.equals(action)) {
        	// Do nothing here since all the work is done in onStartCommand
        	// The jobs queued before this cancel have seen it, so the flag and the cancelled
        	// expander are reset for the jobs that come after it.
        	cancelled = false;
        	expander = null;
        }
    }
    
    @Override
   	public int onStartCommand(Intent intent, int flags, int startId) {
   		if (intent != null) {
   			String action = intent.getAction();
            // Cancel is handled here because this runs at once on the main thread. onHandleIntent
            // would only see it after the queued work ahead of it.
            if (PLAYLISTMANAGER_ACTION_CANCEL.equals(action)) {
            	// cancel any running load or expansion and stop the service
            	cancelled = true;
            	if (loader != null) {
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
            	// Stopping the service triggers onDestroy, which applies the same cancellation
            	// again while sparing a save in progress.
            	stopSelf();
            }
   		}
   		return super.onStartCommand(intent, flags, startId);
   	}
}
