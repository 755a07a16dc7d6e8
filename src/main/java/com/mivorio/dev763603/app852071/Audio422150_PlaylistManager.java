/*
 * Runs playlist jobs on an IntentService worker thread: it loads a playlist file, expands the
 * current playlist from string-array resources, and saves a playlist to a file. Callers start it
 * with action intents, and onHandleIntent dispatches LOAD, EXPAND, SAVE and CANCEL. Each job
 * writes its progress to the status field and mirrors it into private SharedPreferences, so other
 * components can poll it through readStatus and the is... helpers. Outcomes go out as local
 * broadcasts whose actions begin with getActionPrefix. EXPAND and SAVE work on the static current
 * playlist, so a load or setCurrentPlaylist must come first.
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

public class Audio422150_PlaylistManager extends IntentService
{
    static private final String PACKAGE_NAME = "com.mivorio.dev763603.app852071";

    static private final String CLASS_PREFIX = "PlaylistManager";
    /**
     * Broadcast and action names share this prefix, giving for example
     * "com.mivorio.dev763603.app852071.Audio422150.PlaylistManager.broadcast.ERROR". Extra keys
     * use EXTRA_PACKAGE_NAME instead, which has no Audio422150 segment.
     */
    static private final String ACTION_PACKAGE_NAME = PACKAGE_NAME+".Audio422150.";
    static private final String BROADCAST_PLAYLIST_LOADED = ACTION_PACKAGE_NAME+CLASS_PREFIX+".broadcast.PLAYLIST_LOADED";
    static private final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PACKAGE_NAME+CLASS_PREFIX+".broadcast.PLAYLIST_EXPANDED";
    static private final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PACKAGE_NAME+CLASS_PREFIX+".broadcast.PLAYLIST_NOT_LOADED";
    static private final String BROADCAST_PLAYLIST_SAVED = ACTION_PACKAGE_NAME+CLASS_PREFIX+".broadcast.PLAYLIST_SAVED";
    static private final String BROADCAST_ERROR = ACTION_PACKAGE_NAME+CLASS_PREFIX+".broadcast.ERROR";

    static private final String EXTRA_PACKAGE_NAME = PACKAGE_NAME+"."+CLASS_PREFIX+".";
    static private final String EXTRA_STATUS = EXTRA_PACKAGE_NAME+"extra.STATUS";
    static private final String EXTRA_FILENAME = EXTRA_PACKAGE_NAME+"extra.FILENAME";
    static private final String EXTRA_PLAYLISTID = EXTRA_PACKAGE_NAME+"extra.PLAYLIST_ID";
    static private final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PACKAGE_NAME+"extra.MAX_AGE_MILLISECS";
    static private final String EXTRA_FILES_RES_ID = EXTRA_PACKAGE_NAME+"extra.FILES_RES_ID";
    static private final String EXTRA_TITLES_RES_ID = EXTRA_PACKAGE_NAME+"extra.TITLES_RES_ID";
    static private final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PACKAGE_NAME+"extra.DESCRIPTIONS_RES_ID";
    static private final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PACKAGE_NAME+"extra.TRACK_TYPES_RES_ID";
    static private final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PACKAGE_NAME+"extra.SAVE_AFTER_EXPANDING";

    static private final String ACTION_LOAD = ACTION_PACKAGE_NAME+CLASS_PREFIX+".action.LOAD";
    static private final String ACTION_EXPAND = ACTION_PACKAGE_NAME+CLASS_PREFIX+".action.EXPAND";
    static private final String ACTION_SAVE = ACTION_PACKAGE_NAME+CLASS_PREFIX+".action.SAVE";
    static private final String ACTION_CANCEL = ACTION_PACKAGE_NAME+CLASS_PREFIX+".action.CANCEL";

    /**
     * Names the preferences file that holds the persisted status, stored under STATUS_PREFERENCE
     * as the enum constant's name.
     */
    static private final String PLAYLIST_PREFERENCES = ACTION_PACKAGE_NAME+CLASS_PREFIX;
    static private final String STATUS_PREFERENCE = "STATUS";

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread and
     * read or change them while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus
            status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the PlaylistFile of the latest load or save, so a cancel can set its state to
     * CANCELLED while load is still running.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander builder;
    /**
     * Set by onStartCommand as soon as a CANCEL arrives, and cleared only when that CANCEL intent
     * is itself handled in onHandleIntent.
     */
    private volatile boolean cancelled;

    // The current playlist, may be either in the process of being loaded, expanded or saved or already loaded.
    private static Playlist currentPlaylist;

    /**
     * Assigned in onCreate. Every path that broadcasts relies on it being set before
     * onHandleIntent runs.
     */
    private LocalBroadcastManager broadcaster;

    public Audio422150_PlaylistManager()
    {
        super("Audio422150_PlaylistManager");
    }

    /**
     * Creates an Intent that loads the given playlist file.
     *
     * @return the constructed Intent that can be passed to startService to load the playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio422150_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // The age evaluates to 0 ms, which loadPlaylist treats as "no age limit", so a file of any
        // age is read.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) (0 * 24 * 60 * 60 * 1000));
        return intent;
    }

    /**
     * Returns null when the file is missing, stale, cancelled, failed or unreadable, and the
     * status records which. A cancelled open sets no status, so it stays at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        try {
            if (loader != null) {
                // The current time is taken before load, and the file age is measured against the
                // timestamp that load fills in.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long fileAgeMillis = now - loader.timestamp;
                    // For example, with maxAgeMillis 86,400,000 a file written 3,600,000 ms ago is
                    // read. A file with a future timestamp has a negative age and is marked STALE
                    // unless maxAgeMillis <= 0.
                    if ((maxAgeMillis <= 0) || ((fileAgeMillis >= 0) && (fileAgeMillis <= maxAgeMillis))) {
                        playlist = loader.readPlaylist(this);
                        // FRESH is set only after readPlaylist returns. If it throws an
                        // IOException, the catch below records ERROR_LOADING instead.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        }
        catch (FileNotFoundException ex){
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ex){
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Static, so it can run from any context. It returns UNKNOWN when no status was ever stored.
     * valueOf throws if the stored text is not an enum constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper.getSharedPreferences(PLAYLIST_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(STATUS_PREFERENCE)) {
                result = PlaylistStatus.valueOf(
                        preferences.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Get the prefix for all action names broadcast by this service
     */
    public static String getActionPrefix() {
        return ACTION_PACKAGE_NAME+CLASS_PREFIX+".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the save and falls through to
        // ERROR_SAVING with an error broadcast.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onStartCommand and onDestroy then act on this save's
            // file object. onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcast);
                // Returns so that a successful save does not reach the error reporting below.
                return;
            }
            catch (IOException ex){
                ex.printStackTrace();
            }
        }
        // Reached on invalid input or when save throws an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first because broadcastError reads this.status. commit writes
     * synchronously, so readStatus in another component sees the new value once this method
     * returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences preferences = getSharedPreferences(PLAYLIST_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS_PREFERENCE, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The ERROR broadcast carries the current status name, such as ERROR_SAVING or
     * CANCELLED_EXPANDING, so receivers can tell which step failed. Filename and id are added only
     * when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLISTID, playlistId);
        broadcaster.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the field, so they report the last state
     * written, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish. A pending or running load is cancelled by setting
        // its state.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        // An expansion is cancelled whatever the status is.
        if ((builder != null) && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before validation, so an empty filename still moves from
                // LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the extra is absent: 24*60*60*1000 = 86,400,000
                // ms, one day.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any of three sources marks the load as cancelled. This includes a cancelled
                    // expander left from an earlier job, until the queued CANCEL intent clears
                    // builder.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((builder != null) && (builder.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced before the broadcast, so
                                // receivers calling getCurrentPlaylist get the new one.
                                setCurrentPlaylist(playlist);
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLISTID, playlist.id);
                                broadcaster.sendBroadcast(broadcast);
                            }
                        }
                        else {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why there is no playlist, for example
                            // STALE, NOT_FOUND or ERROR_LOADING as set in loadPlaylist.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This local copy shadows the static field, so the whole expansion works on one
                // playlist even if setCurrentPlaylist is called meanwhile.
                final Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    final String unexpandedPlaylistId = currentPlaylist.id;
                    Playlist expandedPlaylist = null;
                    // A missing resource extra yields id 0, which getStringArray cannot resolve
                    // and rejects with Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test (!"".equals(null) is true). savePlaylist
                    // then rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The flag is checked only once, before expanding. A cancel that arrives later
                    // reaches the job through builder.cancel() in onStartCommand.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        // A cancel ends the job here: one ERROR broadcast, with CANCELLED_EXPANDING.
                        return;
                    }
                    else if (currentPlaylist != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            // The expander is stored in the field before expand runs, so
                            // onStartCommand can cancel it mid-expansion.
                            builder = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (builder != null) {

                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Id and title go through the constructor. The remaining metadata
                                // is copied from the unexpanded playlist so the expanded one keeps
                                // it.
                                builder.description = currentPlaylist.description;
                                builder.imageUrl = currentPlaylist.imageUrl;
                                builder.author = currentPlaylist.author;
                                builder.link = currentPlaylist.link;
                                expandedPlaylist = builder.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancelled expander takes precedence even if expand already returned a
                    // playlist, and the result is then discarded.
                    if ((builder != null) && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                    else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The audio side is notified before the current playlist is replaced
                            // and the EXPANDED broadcast is sent.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(expandedPlaylist);
                                broadcast.putExtra(EXTRA_PLAYLISTID, expandedPlaylist.id);
                                broadcaster.sendBroadcast(broadcast);

                            }
                            // The optional save runs after the EXPANDED broadcast, moving the
                            // status on to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, unexpandedPlaylistId);
                        }
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist currentPlaylist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist validates both values itself and reports ERROR_SAVING if either is
                // missing.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Only actually needed in onStartCommand()
                // The jobs queued before this cancel have seen it, so the flag and the cancelled
                // expander are reset for the jobs that come after it.
                cancelled = false;
                builder = null;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued, so a CANCEL reaches the
        // running job at once instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // Requests that the service stop, after which onDestroy also cancels any pending
                // or running loader and expander.
                stopSelf();
            }
        }
        // The superclass still queues every intent, CANCEL included, and onHandleIntent later
        // resets the flag for jobs that come after it.
        return super.onStartCommand(intent, flags, startId);
    }
}
