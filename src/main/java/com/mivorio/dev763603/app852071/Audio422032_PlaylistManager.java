/*
 * Loads, expands and saves playlists as queued background jobs, each started by an action intent
 * and reported through local broadcasts. A load reads a playlist file, checks its age and stores
 * the result in the static last playlist; an expand builds a new playlist from that last playlist
 * plus string-array resources and can then save it; a save writes the last playlist to a file.
 * Every step writes a status to shared preferences, so static helpers can report progress without
 * a service instance. A cancel intent raises flags on the main thread that the running job checks,
 * and clears them once it reaches the queue itself.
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
 * As an IntentService, onStartCommand runs on the main thread while onHandleIntent runs jobs one
 * at a time on a worker thread, which is why the fields both sides touch are volatile.
 */
public class Audio422032_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance; a successful load or expand replaces it,
     * and expand and save read it.
     */
    private static Playlist lastPlaylist = null;
    private static final String ACTION_PREFIX = "com.mivorio.dev763603.app852071.Audio422032.PlaylistManager.";

    /**
     * Status is kept in shared preferences, not only in a field, so getStatus can read it from any
     * context while the service is stopped.
     */
    private static final String PREFS_NAME = "com.mivorio.dev763603.app852071.Audio422032.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";

    /**
     * Builds an Intent for loading a specific playlist, regardless of its age.
     */
    static Intent buildLoadIntent(Context packageContext, String filename) {
    	// A max age of 0 makes loadPlaylist skip its age check, so any readable file is accepted
    	// however old it is.
    	Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audio422032_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }

    /**
     * Loads a playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;

    	// Kept in a field rather than a local so onStartCommand and onDestroy can mark this loader
    	// cancelled from the main thread.
    	lPlaylistLoader = new Playlist.PlaylistFile();
    	if(lPlaylistLoader != null) {
        	try {
            	long startTime = System.currentTimeMillis();
        		lPlaylistLoader.load(this, filename);
            	// A cancelled load returns null and leaves the status as the caller set it; a
            	// failed one sets ERROR_LOADING.
            	if(!lPlaylistLoader.isCancelled() && !lPlaylistLoader.hasFailed()) {
            		// startTime is read before the load, so a file stamped one hour before the
            		// load gives age 3,600,000 ms. With the default 86,400,000 ms limit that is
            		// FRESH, while a file 25 hours old (90,000,000 ms) is STALE.
            		long age = startTime - lPlaylistLoader.timestamp;
            		// A negative age, from a timestamp after startTime, counts as STALE unless the
            		// age check is off.
            		if(maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
            			playlist = lPlaylistLoader.readPlaylist(this);
                		setStatus(PlaylistStatus.FRESH);
                		// AudioService is told here, before onHandleIntent has checked for
                		// cancellation and sent its broadcast.
                		AudioService.onPlaylistLoaded(playlist);
            		} else {
            			// Playlist age outside allowable range
                		setStatus(PlaylistStatus.STALE);
            		}
            	} else if(lPlaylistLoader.hasFailed()) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            	}
    		} catch (FileNotFoundException e) {
        		// FileNotFoundException is a subclass of IOException, so it has to be caught first
        		// to get NOT_FOUND rather than ERROR_LOADING.
        		setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}

    	// Null on every outcome except FRESH; the caller tells the cases apart by the status set
    	// above.
    	return playlist;
    }

    /**
     * Saves a playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	// A null playlist, a null filename or an empty filename skips the save and falls through
    	// to the error path below.
    	if(playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		lPlaylistLoader = new Playlist.PlaylistFile(playlist);
    		if(lPlaylistLoader != null) {
    			try {
    				lPlaylistLoader.save(this, filename);
    				setStatus(PlaylistStatus.SAVED);
    				Intent broadcast = new Intent();
    				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
    				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    				broadcast.putExtra(EXTRA_FILENAME, filename);
    				broadcastManager.sendBroadcast(broadcast);
    				// Returning here is what keeps a successful save from also reaching the error
    				// status and error broadcast.
    				return;
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}
    	}
		// Reached after bad arguments or an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }

    /**
     * Get status.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus ret = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(
    			PREFS_NAME,
    			0);
    	if(prefs != null && prefs.contains(STATUS_PREF)) {
    		// The stored string comes from setStatus via name(), so it matches a constant; any
    		// other text would make valueOf throw IllegalArgumentException.
    		ret = Enum.valueOf(PlaylistStatus.class, prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
    	}
    	return ret;
    }

    /**
     * Convenience method to get the action prefix.
     */
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }

    /**
     * Gets the last playlist queued in memory.
     */
    static Playlist getLastPlaylist() {
    	return lastPlaylist;
    }

    /**
     * Sets the last playlist queued in memory.
     */
    static void setLastPlaylist(Playlist playlist) {
    	lastPlaylist = playlist;
    }

    /**
     * Gets whether the playlist manager is currently expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets whether the playlist manager is currently loading or expanding a playlist.
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Gets whether the playlist manager is currently expanding or saving a playlist.
     */
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	// EXPANDING counts as saving as well as loading, because an expand may end in a save.
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX = "com.mivorio.dev763603.app852071.PlaylistManager.extra.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Assigned in onCreate, which runs before any intent is handled, so it is set whenever a
     * broadcast is sent.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the persisted status; onDestroy and broadcastError read this field instead
     * of the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile lPlaylistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set on the main thread by a cancel intent and cleared on the worker thread when that same
     * intent is dequeued.
     */
    private volatile boolean cancelled;

    public Audio422032_PlaylistManager() {
        super("Audio422032_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if(intent != null) {
            String action = intent.getAction();
            // A cancel is acted on here, at arrival, because onHandleIntent would only see it
            // after the running job finished.
            if(ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if(lPlaylistLoader != null) {
            		// loadPlaylist checks isCancelled after load returns, so a load marked here
            		// yields no playlist.
            		lPlaylistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            	}
            	if(playlistExpander != null) {
            		playlistExpander.cancel();
            	}
            	stopSelf();
            }
    	}
    	// Every intent, cancel included, is still queued, which is what lets the CANCEL branch of
    	// onHandleIntent reset the flags later.
    	return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
    	// Unless saving, cancel a loader that is still busy.
		if(status != PlaylistStatus.SAVING) {
        	if(lPlaylistLoader != null &&
        			(lPlaylistLoader.isPending() || lPlaylistLoader.isRunning())) {
        		lPlaylistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        	}
    	}

    	if(playlistExpander != null &&
    			(playlistExpander.isPending() || playlistExpander.isRunning())) {
    		playlistExpander.cancel();
    	}

    	super.onDestroy();
    }

    /**
     * Sets the status of the playlist manager, which can be queried to keep
     * track of its state.
     */
    private void setStatus(PlaylistStatus status) {
    	// The field is set first so broadcastError sees the new value; commit writes
    	// synchronously, so getStatus reads it as soon as this returns.
    	this.status = status;
    	SharedPreferences prefs = getSharedPreferences(
    			PREFS_NAME,
    			0);
    	if(prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if(editor != null) {
    			editor.putString(STATUS_PREF, status.name());
    			editor.commit();
    		}
    	}
    }

    /**
     * Broadcasts an error.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status was set last, so callers set the error status before calling this.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
        	broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
        	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Handler called when starting the service to handle an intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	if(intent != null) {
            final String action = intent.getAction();

            if(ACTION_LOAD.equals(action)) {
            	// Reset the status
            	setStatus(PlaylistStatus.LOADING);

            	// Load the playlist
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// With no extra, the age limit is 24 hours: 1000 * 60 * 60 * 24 = 86,400,000 ms.
            	long maxAgeMillisecs = intent.getLongExtra(
            			EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
            	if(filename != null && !"".equals(filename)) {
                	Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                	// Check cancelled
                	if(cancelled ||
                			(lPlaylistLoader != null && lPlaylistLoader.isCancelled()) ||
                			(playlistExpander != null && playlistExpander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                		return;
                	}

                	if(playlist != null) {
                		if(playlist != null) {
                	    	// Broadcast the loaded playlist
                	        Intent broadcast = new Intent();
                	        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                	        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                	        // Stored so that a later EXPAND or SAVE job works on this playlist.
                	        lastPlaylist = playlist;
                	        broadcast.putExtra(EXTRA_FILENAME, filename);
                	        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                	        broadcastManager.sendBroadcast(broadcast);
                		}

                    	return;
                	}

                	// Broadcast not loaded event
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here the status is NOT_FOUND, STALE or ERROR_LOADING, or still LOADING when
                    // the loader was cancelled.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);

                    return;
            	}

            	// Invalid filename
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(filename, null);
            } else if(ACTION_EXPAND.equals(action)) {
            	// Reset the status
            	setStatus(PlaylistStatus.EXPANDING);

    			Playlist playlist = null;

    			// Expand the playlist
    			Playlist lastPlaylist = getLastPlaylist();
    			// The id is kept in its own variable for the error broadcasts further down.
    			String lastPlaylistId = (lastPlaylist != null ? lastPlaylist.id : null);
    			if(lastPlaylist != null) {
                	int filesResourceId = intent.getIntExtra(
                			EXTRA_FILES_RES_ID, 0);
                	int titlesResourceId = intent.getIntExtra(
                			EXTRA_TITLES_RES_ID, 0);
                	int descriptionsResourceId = intent.getIntExtra(
                			EXTRA_DESCRIPTIONS_RES_ID, 0);
                	int trackTypesResourceId = intent.getIntExtra(
                			EXTRA_TRACK_TYPES_RES_ID, 0);
                	String filename = intent.getStringExtra(EXTRA_FILENAME);
                	// A null filename passes this check, and savePlaylist then ends in
                	// ERROR_SAVING; an empty one turns the save off.
                	boolean saveAfterExpanding = (!"".equals(filename) &&
                			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Check cancelled
                	if(cancelled) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, lastPlaylist.id);
                		// A cancel ends the job here: one ERROR broadcast, with CANCELLED_EXPANDING.
                		return;
                	} else if(lastPlaylist != null) {
        				Resources resources = getResources();
    		        	if(resources != null) {
            				// Stored in a field so a cancel arriving on the main thread can call
            				// cancel on it mid-expansion.
            				playlistExpander = new Playlist.PlaylistExpander(
            						lastPlaylist.id, lastPlaylist.title);
            				if(playlistExpander != null) {
            					String[] files = resources.getStringArray(filesResourceId);
            					String[] titles = resources.getStringArray(titlesResourceId);
            					String[] descriptions = resources.getStringArray(descriptionsResourceId);
            					String[] trackTypes = resources.getStringArray(trackTypesResourceId);
        						// The expanded playlist takes over the source playlist's metadata;
        						// only the tracks come from the resources.
        						playlistExpander.description = lastPlaylist.description;
        						playlistExpander.imageUrl = lastPlaylist.imageUrl;
        						playlistExpander.author = lastPlaylist.author;
        						playlistExpander.link = lastPlaylist.link;
        						playlist = playlistExpander.expand(
        								files, titles, descriptions, trackTypes).build();
            				}
    		        	}
    		        }

                	// Check cancelled
                	if(playlistExpander != null && playlistExpander.isCancelled()) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, lastPlaylistId);
                		return;
                	}

                	// Update the playlist
        			if(playlist != null) {
                		setStatus(PlaylistStatus.EXPANDED);
                		// AudioService receives the expanded playlist, which is also stored and
                		// broadcast.
                		AudioService.onPlaylistExpanded(playlist);
                		if(playlist != null) {
                        	// Broadcast the expanded playlist
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the source, so a following SAVE
                            // writes the expanded version.
                            Audio422032_PlaylistManager.lastPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                		}

                        // Save after expanding
                        if(saveAfterExpanding) {
                        	// The EXPANDED broadcast has already been sent, so on success
                        	// listeners get it and then a SAVED broadcast; on failure the status
                        	// ends as ERROR_SAVING.
                        	savePlaylist(playlist, filename);
                        	return;
                        }

            			return;
        			}

        			// Playlist not expanded
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, lastPlaylistId);
            		return;
    			}

    			// No playlist to expand
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
            } else if(ACTION_SAVE.equals(action)) {
            	// Reset the status
            	setStatus(PlaylistStatus.SAVING);

            	// Save the playlist
            	savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if(ACTION_CANCEL.equals(action)) {
            	// No action needed
            	// The jobs queued before this cancel have seen it, so the flag and the cancelled
            	// expander are reset for the jobs that come after it.
            	cancelled = false;
            	playlistExpander = null;
            }
        }
    }
}
