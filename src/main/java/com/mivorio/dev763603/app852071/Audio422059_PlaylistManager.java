/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in the volatile status field and in private shared preferences under "STATUS", so the
 * static helpers can read progress through any ContextWrapper without a service instance. A loaded
 * or expanded playlist is kept in the static currentPlaylist, which EXPAND and SAVE read, so those
 * actions only have data after a successful LOAD or a call to setCurrentPlaylist. A cancel is
 * caught in onStartCommand on the main thread: it sets a flag and cancels the running loader or
 * expander, and the queued cancel intent later clears that flag.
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

public class Audio422059_PlaylistManager extends IntentService {

    /**
     * Written by the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; the same field holds the loader for loading and for saving.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by onStartCommand on the main thread and read by the worker; only the ACTION_CANCEL
     * branch of onHandleIntent clears it.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value last written to shared preferences; broadcastError and the NOT_LOADED
     * broadcast send its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance; replaced on a successful load or expand,
     * or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    private static final String SHARED_PREFERENCES_NAME = "com.mivorio.dev763603.app852071.Audio422059.PlaylistManager";

    private static final String ACTION_PREFIX = "com.mivorio.dev763603.app852071.Audio422059.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX = "com.mivorio.dev763603.app852071.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    public Audio422059_PlaylistManager() {
        super("Audio422059_PlaylistManager");
    }

    /**
     * A max age of 0 turns the age check in loadPlaylist off; a LOAD intent without this extra
     * gets the one-day default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String location) {
        Intent serviceIntent = new Intent(ACTION_LOAD, null, context, Audio422059_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, location);
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return serviceIntent;
    }

    /**
     * Returns null when the file is stale, cancelled, failed, missing or unreadable, and the
     * status field tells which; the caller decides between the NOT_LOADED and ERROR broadcasts.
     */
    private Playlist loadPlaylist(String location, long maxAgeInMilliseconds) {
        playlistLoader = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if (playlistLoader != null) {
            PlaylistStatus error;
            try {
                // Taken before load so that the time spent loading is not counted in the age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, location);
                // A cancelled load that has not failed sets no status here; the status stays
                // LOADING until onHandleIntent sets CANCELLED_LOADING.
                if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
                    long age = now - playlistLoader.timestamp;
                    // With a max age of 86,400,000 ms and a file timestamp 90,000,000 ms before
                    // now, age exceeds the limit and the result is STALE; a timestamp later than
                    // now gives a negative age and is also STALE.
                    if (maxAgeInMilliseconds > 0 && (age < 0 || age > maxAgeInMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = playlistLoader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent stores the playlist in
                    // currentPlaylist and sends the LOADED broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                // This catch must stay ahead of IOException, which is its superclass, or a missing
                // file would be reported as ERROR_LOADING.
                error = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                error = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(error);
        }
        return playlist;
    }

    /**
     * Reads from preferences rather than the field, so it reflects the last status written by any
     * instance; an absent key gives UNKNOWN, and valueOf throws if the stored string is not a
     * constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * error stays true unless save returns normally, so a null playlist, a null or empty location,
     * or an IOException all end in ERROR_SAVING and an ERROR broadcast carrying the location.
     */
    private void savePlaylist(Playlist playlist, String location) {
        boolean error = true;
        if (playlist != null) {
            if (location != null && !"".equals(location)) {
                setStatus(PlaylistStatus.SAVING);
                // Replaces any loader left from a LOAD; onDestroy does not cancel it while the
                // status is SAVING.
                playlistLoader = new Playlist.PlaylistFile(playlist);
                if (playlistLoader != null) {
                    try {
                        playlistLoader.save(this, location);
                        setStatus(PlaylistStatus.SAVED);
                        error = false;
                        Intent savedBroadcast = new Intent();
                        savedBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                        savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        savedBroadcast.putExtra(EXTRA_FILENAME, location);
                        broadcastManager.sendBroadcast(savedBroadcast);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(location, null);
        }
    }

    /**
     * commit writes synchronously, so a getStatus call made right after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences settings = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so every caller sets the failure status first and only then
     * calls this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(BROADCAST_ERROR);
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorBroadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorBroadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; a pending or running load is marked CANCELLED
        // instead.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // The status is LOADING before the filename is checked, so even an empty filename
            // passes through LOADING on its way to ERROR_LOADING.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist trackList = null;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 1000 * 60 * 60 * 24 is 86,400,000 ms, which fits in an int before it is widened
                // to long.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // Default to 1 day
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    trackList = loadPlaylist(filename, maxAgeMilliseconds);
                    // A cancel seen through the flag, the loader or an expander turns any result
                    // into CANCELLED_LOADING with an ERROR broadcast instead of LOADED or
                    // NOT_LOADED.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
                            && (playlistExpander == null || !playlistExpander.isCancelled())
                    ) {
                        // The NOT_LOADED broadcast carries the status loadPlaylist left, such as
                        // STALE or NOT_FOUND.
                        if (trackList == null) {
                            Intent notLoadedBroadcast = new Intent();
                            notLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
                            notLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedBroadcast);
                        } else if (trackList != null) {
                            Intent loadedBroadcast = new Intent();
                            loadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so receivers can read
                            // it through getCurrentPlaylist.
                            currentPlaylist = trackList;
                            loadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                            loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, trackList.id);
                            broadcastManager.sendBroadcast(loadedBroadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    Playlist expandedPlaylist = null;
                    // Captured before expansion so every error broadcast names the playlist that
                    // was being expanded.
                    String id = playlist.id;
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filenameAfterExpand = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off, but a null filename passes this check,
                    // and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpand = !"".equals(filenameAfterExpand)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point stops the job before the resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        // A cancel ends the job here: one ERROR broadcast, with CANCELLED_EXPANDING.
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the id, title and metadata of the current
                            // playlist, and its tracks come from four parallel string arrays named
                            // by the resource ids in the intent.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.author = playlist.author;
                                expander.link = playlist.link;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The cancel check comes before the null check, so a cancelled expansion
                    // reports CANCELLED_EXPANDING even when the result is also null.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        // The status is EXPANDED before AudioService is told and before the
                        // playlist is stored and broadcast; a save that follows then moves the
                        // status on to SAVING and SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent webplaylistBroadcast = new Intent();
                            webplaylistBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            webplaylistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            webplaylistBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(webplaylistBroadcast);
                        }
                        if (saveAfterExpand) {
                            savePlaylist(expandedPlaylist, filenameAfterExpand);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // The jobs queued before this cancel have seen it, so the flag and the cancelled
                // expander are reset for the jobs that come after it.
                cancelled = false;
                playlistExpander = null;
            }
        }
    }

    /**
     * The cancel is handled here rather than in onHandleIntent, so it does not wait in the queue
     * behind running work. The cancel intent is still queued by super, and its turn there ends the
     * cancel.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so it can flag and cancel work while the worker is still inside
        // an earlier intent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // onHandleIntent resets this flag when the cancel intent's turn comes.
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
