/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Each step records a PlaylistStatus in a volatile
 * field and also in private shared preferences, so other components can poll it through the static
 * helpers without a service instance. A static current playlist links the jobs: a successful load
 * or expand replaces it, and expand and save read it, so those two need a prior load or
 * setCurrentPlaylist. A cancel intent acts at once in onStartCommand on the main thread, flagging
 * the running loader and expander, and is then queued like any other action so its handler can
 * clear the flag for later jobs.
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

public class Audio422040_PlaylistManager extends IntentService {

	/**
	 * Every action string and every broadcast action built below starts with this prefix;
	 * getActionPrefix exposes it so receivers can build matching filters.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev763603.app852071.Audio422040.PlaylistManager.";
	
	private static final String ACTION_BASE_LOAD = "action.LOAD";
	private static final String ACTION_LOAD = ACTION_PREFIX + ACTION_BASE_LOAD;
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String EXTENSION_PREFIX = "com.mivorio.dev763603.app852071.PlaylistManager.extra.";
	
	private static final String EXTENSION_FILENAME = EXTENSION_PREFIX + "FILENAME"; 
	private static final String EXTENSION_MAX_AGE_MILLISECS = EXTENSION_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTENSION_FILES_RES_ID = EXTENSION_PREFIX + "FILES_RES_ID";
	private static final String EXTENSION_TITLES_RES_ID = EXTENSION_PREFIX + "TITLES_RES_ID";
	private static final String EXTENSION_DESCRIPTIONS_RES_ID = EXTENSION_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTENSION_TRACK_TYPES_RES_ID = EXTENSION_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTENSION_SAVE_AFTER_EXPANDING = EXTENSION_PREFIX + "SAVE_AFTER_EXPANDING";
	
	private static final String SHARED_PREFERENCES_NAME = "com.mivorio.dev763603.app852071.Audio422040.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";
	private static final String EXTENSION_STATUS = EXTENSION_PREFIX + "STATUS";
	private static final String EXTENSION_PLAYLIST_ID = EXTENSION_PREFIX + "PLAYLIST_ID";
	
	private static final String BROADCAST_BASE = "broadcast.";
	
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
	
	private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + BROADCAST_BASE;
	
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + BROADCAST_PLAYLIST_LOADED;
	static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + BROADCAST_PLAYLIST_NOT_LOADED;
	
	/**
	 * In-memory copy of the last status, used to fill the STATUS extra of broadcasts; the static
	 * checks read the persisted copy instead.
	 */
	private volatile PlaylistStatus m_status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch these while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile m_playlistLoader;
	private volatile Playlist.PlaylistExpander m_playlistExpander;
	
	private volatile boolean m_cancelled;
	
	/**
	 * Replaced by a successful load or expand and read by expand and save, so it is the only input
	 * those two jobs take besides their extras.
	 */
	private static Playlist s_currentPlaylist;

	private LocalBroadcastManager m_broadcaster;
	
	public Audio422040_PlaylistManager() {
		super("Audio422040_PlaylistManager");
	}
	
    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a saved playlist is accepted
     * whatever its timestamp; a load intent without this extra gets 86,400,000 ms (24 hours)
     * instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
		
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio422040_PlaylistManager.class);

	    intent.putExtra(EXTENSION_FILENAME, filename);
	    intent.putExtra(EXTENSION_MAX_AGE_MILLISECS, 0L);
	    
		return intent;
	}
	
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
		long now;
    	    
    	// Kept in the field, not a local, so onStartCommand or onDestroy can cancel it while load
    	// blocks this thread.
    	if ((m_playlistLoader = new Playlist.PlaylistFile()) != null) {
	    	try {
				// Taken before load, so the age is measured from the start of the call rather than
				// after the read.
				now = System.currentTimeMillis();
				
				m_playlistLoader.load(this, filename);
				
				// On cancel neither branch runs, so null is returned and the status stays as the
				// caller set it. A load error returns null with ERROR_LOADING.
				if (!m_playlistLoader.isCancelled() && !m_playlistLoader.hasFailed()) {
					// With now = 100,000,000 and timestamp = 10,000,000 the age is 90,000,000;
					// against a max of 86,400,000 that gives STALE and null.
					long ageMillis = now - m_playlistLoader.timestamp;
					
					// a positive max age rejects playlists that are too old or dated in the future
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = m_playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
					    // Called before onHandleIntent makes the playlist current and broadcasts
					    // PLAYLIST_LOADED.
					    AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (m_playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
			} catch (FileNotFoundException e) {
				// This catch must stay above the IOException one, since FileNotFoundException is
				// its subclass and the later catch would otherwise be unreachable.
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				playlist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
			
		return playlist;
    }
    
    /**
     * Returns UNKNOWN when no status was ever stored; otherwise the last value setStatus
     * committed, from any process run of the service.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences;
		
		if ((preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 
				Context.MODE_PRIVATE)) != null) {
			if (preferences.contains(PREFERENCE_STATUS)) {
				// valueOf throws if the stored name matches no PlaylistStatus constant, so only
				// names written by setStatus belong under this key.
				result = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS, 
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
    }
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }

	static void setCurrentPlaylist(Playlist playlist) {
		s_currentPlaylist = playlist;
	}
	
	/**
	 * Succeeds only with a non-null playlist, a non-empty filename and no IOException; each other
	 * case ends with ERROR_SAVING and an ERROR broadcast carrying the filename, which may be null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the loader field, so onDestroy relies on the SAVING status, not on the
			// field, to leave this save alone.
			if ((m_playlistLoader = new Playlist.PlaylistFile(playlist)) != null) {
				try {
					m_playlistLoader.save(this, filename);

					saved = true;
					setStatus(PlaylistStatus.SAVED);
					
					{
						Intent localIntent = new Intent();

						localIntent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_SAVED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						localIntent.putExtra(EXTENSION_FILENAME, filename);

						m_broadcaster.sendBroadcast(localIntent);
					}				
								
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so a getStatus call elsewhere sees the new value as soon as
	 * this returns; broadcasts read m_status, so this must run before them.
	 */
	private void setStatus(PlaylistStatus status) {
		
		m_status = status;
		
		SharedPreferences preferences;
		
		if ((preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, 
				Context.MODE_PRIVATE)) != null) {
			
			SharedPreferences.Editor editor;
			
			if ((editor = preferences.edit()) != null) {
				editor.putString(PREFERENCE_STATUS, status.name());
				editor.commit();
			}		
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		
		Intent localIntent = new Intent();

		// BROADCAST_ERROR already holds BROADCAST_BASE, so only ACTION_PREFIX goes before it.
		localIntent.setAction(ACTION_PREFIX + BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Reflects whatever setStatus last stored, which is why callers set the status first.
		localIntent.putExtra(EXTENSION_STATUS, m_status.name());
		
		if (filename != null) {
			localIntent.putExtra(EXTENSION_FILENAME, filename);
		}
		
		if (playlistId != null) {
			localIntent.putExtra(EXTENSION_PLAYLIST_ID, playlistId);
		}
		
		m_broadcaster.sendBroadcast(localIntent);
	}
	
	
	static Playlist getCurrentPlaylist() {
		return s_currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		
		PlaylistStatus status = getStatus(context);
		
		// EXPANDING counts as loading too.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Created here so it exists before the first onHandleIntent sends anything.
		m_broadcaster = LocalBroadcastManager.getInstance(this);	
	}

	@Override
	public void onDestroy() {
		
		// The loader is not cancelled while the status is SAVING, so a save started by SAVE or
		// after EXPAND is left to finish.
		if (m_status != PlaylistStatus.SAVING && m_playlistLoader != null && 
				(m_playlistLoader.isRunning() || m_playlistLoader.isPending())) {
			
			m_playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		
		if (m_playlistExpander != null && (m_playlistExpander.isRunning() || 
				m_playlistExpander.isPending())) {
			
			m_playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTENSION_FILENAME);
				// The long-extra default applies only when the extra is absent; createLoadIntent
				// always sets it.
				long maxAge = intent.getLongExtra(EXTENSION_MAX_AGE_MILLISECS, 86400000L);
				
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Checked before the result, so a cancelled load reports CANCELLED_LOADING
					// even when loadPlaylist returned a playlist.
					if (m_cancelled || (m_playlistLoader != null && m_playlistLoader.isCancelled()) ||
							(m_playlistExpander != null && m_playlistExpander.isCancelled())) {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent localIntent = new Intent();

							localIntent.setAction(ACTION_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							s_currentPlaylist = playlist;
							
							localIntent.putExtra(EXTENSION_FILENAME, filename);
							localIntent.putExtra(EXTENSION_PLAYLIST_ID, playlist.id);

							m_broadcaster.sendBroadcast(localIntent);
						}
					}
					else {
						// The STATUS extra carries the reason loadPlaylist stored, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						Intent localIntent = new Intent();

						localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						localIntent.putExtra(EXTENSION_STATUS, m_status.name());
						localIntent.putExtra(EXTENSION_FILENAME, filename);

						m_broadcaster.sendBroadcast(localIntent);
					}
				}
				else {
					// A missing or empty filename never reaches loadPlaylist.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {			
				setStatus(PlaylistStatus.EXPANDING);

				Resources resources = null;
				// Snapshot of the static field, so a replacement during this job does not change
				// its input.
				Playlist playlist = s_currentPlaylist;

				if (playlist != null) {
					final String playlistId = playlist.id;
					
					// All four ids must name string arrays; the expander receives them together.
					final int filesResId = intent.getIntExtra(EXTENSION_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTENSION_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTENSION_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTENSION_TRACK_TYPES_RES_ID, 0);
					
					final String filename = intent.getStringExtra(EXTENSION_FILENAME);
					// True only when the extra asks for it and the filename isn't empty; a null
					// filename still passes, and savePlaylist then stores ERROR_SAVING.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra(
							EXTENSION_SAVE_AFTER_EXPANDING, false);
					
					Playlist result = null;
	    			
			    	if (m_cancelled) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						// A cancel ends the job here: one ERROR broadcast, with CANCELLED_EXPANDING.
						return;
			    	}
			    	else if (playlist != null) {
			    			
			    		if ((resources = getResources()) != null) {
			    			// Held in the field so a CANCEL arriving mid-expand can reach it
			    			// through onStartCommand.
			    			if ((m_playlistExpander = new Playlist.PlaylistExpander(playlist.id, 
					    			playlist.title)) != null) {

								String[] 
										files = resources.getStringArray(filesResId),
										titles = resources.getStringArray(titlesResId),
										descriptions = resources.getStringArray(descriptionsResId),
										trackTypes = resources.getStringArray(typesResId);
					    		
								// carry the current playlist's properties over to the expanded one
								m_playlistExpander.description = playlist.description;
								m_playlistExpander.imageUrl = playlist.imageUrl;
								m_playlistExpander.author = playlist.author;
								m_playlistExpander.link = playlist.link;
								
								result = m_playlistExpander.expand(files, titles, 
										descriptions, trackTypes).build();
			    			}
			    		}
		    		}
	    			
		    		// Checked after expand because the cancel comes from the main thread while
		    		// expand runs; a cancelled expander wins even over a non-null result.
		    		if (m_playlistExpander != null && m_playlistExpander.isCancelled()) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
		    		}
		    		else {
		    			if (result != null) {
		    				setStatus(PlaylistStatus.EXPANDED);
		    				
		    				// Receives the expanded result, which becomes current below.
		    				AudioService.onPlaylistExpanded(result);
		    				
		    				if (result != null) {
			    				Intent localIntent = new Intent();

			    				localIntent.setAction(ACTION_PREFIX + 
			    						BROADCAST_PLAYLIST_EXPANDED);
				    			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    			
				    			s_currentPlaylist = result;
				    			
								localIntent.putExtra(EXTENSION_PLAYLIST_ID, result.id);
				    			
				    			m_broadcaster.sendBroadcast(localIntent);
		    				}
		    				
		    				// Runs after the EXPANDED broadcast, so the final stored status
		    				// becomes SAVED or ERROR_SAVING rather than EXPANDED.
		    				if (save) {
		    					savePlaylist(result, filename);
		    				}
		    			}
		    			else {
		    				setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
		    			}
		    		}
		    	}
		    	else {
		    		// No current playlist was set, so there is nothing to expand.
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
		    	}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again for valid input and overwrites it with
				// ERROR_SAVING otherwise.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(s_currentPlaylist, intent.getStringExtra(EXTENSION_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
				// The jobs queued before this cancel have seen it, so the flag and the cancelled
				// expander are reset for the jobs that come after it.
				m_cancelled = false;
				m_playlistExpander = null;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Stays set until the queued CANCEL reaches onHandleIntent, so every job dequeued
				// before it sees the cancel.
				m_cancelled = true;
				
				if (m_playlistLoader != null) {
					m_playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				
				if (m_playlistExpander != null) {
					m_playlistExpander.cancel();
				}
				
				stopSelf();
			}
		}
		
		// Queues the intent, CANCEL included, for onHandleIntent on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}
}
