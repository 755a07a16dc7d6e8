/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread. Each
 * job records its progress through setStatus, which stores it in shared preferences so that other
 * components can query it with getStatus and the is... helpers, and reports its result as a local
 * broadcast. A successful load or expand puts the playlist in the static sharedPlaylist, which
 * later EXPAND and SAVE jobs read instead of getting it from their intent. A CANCEL request is
 * handled twice: on the main thread in onStartCommand, where it stops the running job at once, and
 * again when it reaches the queue, where it clears the cancel state.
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
 * An {@link IntentService} used to load, expand or save a playlist on a background thread.
 */
public class Audio421123_PlaylistManager extends IntentService {

    /**
     * The action of the LOADED broadcast
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev763603.app852071.Audio421123.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * The action of the EXPANDED broadcast
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev763603.app852071.Audio421123.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * The action of the SAVED broadcast
     */
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev763603.app852071.Audio421123.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * The action of the NOT_LOADED broadcast
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev763603.app852071.Audio421123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * The action of the ERROR broadcast
     */
    private static final String BROADCAST_ERROR = "com.mivorio.dev763603.app852071.Audio421123.PlaylistManager.broadcast.ERROR";

    /**
     * Request actions handled by onHandleIntent. They share the prefix returned by getPrefix with
     * the broadcast actions, while the extras below use a prefix without the Audio421123 segment.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev763603.app852071.Audio421123.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev763603.app852071.Audio421123.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev763603.app852071.Audio421123.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev763603.app852071.Audio421123.PlaylistManager.action.CANCEL";

    /**
     * Extra keys used by both request intents and result broadcasts. EXTRA_FILENAME and
     * EXTRA_PLAYLIST_ID go both ways, and EXTRA_STATUS appears only in broadcasts, as a
     * PlaylistStatus name.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev763603.app852071.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev763603.app852071.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev763603.app852071.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev763603.app852071.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev763603.app852071.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev763603.app852071.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev763603.app852071.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev763603.app852071.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev763603.app852071.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Static, so it outlives any single service instance. It is written by the LOADED and EXPANDED
     * broadcast helpers and by setSharedPlaylist, and read by EXPAND and SAVE jobs.
     */
    private static Playlist sharedPlaylist;
    /**
     * In-memory copy of the last value passed to setStatus, used for EXTRA_STATUS in broadcasts.
     * It is volatile because onDestroy reads it on the main thread while jobs write it on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the current or last load or save job. onStartCommand and onDestroy reach it from
     * the main thread to cancel a running job.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a cancel request. It is cleared when the CANCEL intent itself comes up in
     * onHandleIntent, so it stops the jobs queued before the cancel and not the later ones.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which the service lifecycle runs before any onHandleIntent call, so
     * the broadcast helpers can use it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio421123_PlaylistManager() {
        super("Audio421123_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD request with a max age of 0, which turns off the staleness check in
     * loadPlaylist. An intent without the extra gets the one-day default in onHandleIntent
     * instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio421123_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, (filename));
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (0L));
        return intent;
    }

    /**
     * Load the playlist stored in the given file.
     *
     * @return the playlist, or null if it is missing, too old, cancelled or could not be read
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        // load the playlist from the provided filename
        Playlist playlist = null;
        // A new loader is created for each load and kept in the field, so that a CANCEL arriving
        // in onStartCommand can mark this very loader cancelled while load runs.
        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
            try {
                long start = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled load returns null without setting a status, and onHandleIntent then
                // reports the cancellation. A failed load sets ERROR_LOADING and returns null.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    if (!playlistLoader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    // cancelled or failed
                    return playlist;
                }
                // Age of the saved playlist when loading started. For example, with a maxAge of
                // 86400000 and a timestamp 90000000 ms before start, the duration exceeds the
                // limit, so the status becomes STALE and null is returned. A negative duration,
                // meaning a timestamp later than start, also counts as stale.
                long duration = start - playlistLoader.timestamp;
                if (maxAgeMilliSecs > 0) {
                    if ((duration < 0) || (duration > maxAgeMilliSecs)) {
                        // the playlist is too old
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                }
                // load the playlist
                playlist = playlistLoader.readPlaylist(this);
                // FRESH is stored and AudioService is notified here, before onHandleIntent sends
                // the LOADED broadcast that also sets the shared playlist.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException fnf) {
                // A missing file is reported as NOT_FOUND and the method returns null, so
                // onHandleIntent sends NOT_LOADED carrying this status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Get the status of the Playlist manager
     * @param serviceContext context used to retrieve the shared preferences
     * @return the status or UNKNOWN if no status could be retrieved
     */
    static PlaylistStatus getStatus(ContextWrapper serviceContext) {
        // Reads the same preference file and key that setStatus writes, so any component holding a
        // context can read the last recorded status. A stored string that names no PlaylistStatus
        // constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = serviceContext.getSharedPreferences("com.mivorio.dev763603.app852071.Audio421123.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN
                    .name()));
        }
        return status;
    }
    /**
     * Matches the start of the broadcast and action names and the preference file name followed by
     * a dot. It does not match the extra keys.
     */
    public static String getPrefix() {
        return "com.mivorio.dev763603.app852071.Audio421123.PlaylistManager.";
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Set the status and save it in the shared preferences
     * @param newStatus new status
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first so that a broadcast sent right after carries the new status.
        // commit writes synchronously on the calling thread, so getStatus sees the value once this
        // method returns.
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev763603.app852071.Audio421123.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", newStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Every failure and cancellation uses this one action. Receivers tell the cases apart by
     * EXTRA_STATUS, and the filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Get the shared Playlist reference.
     * @return the shared Playlist or null
     */
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both return true while an
     * expand job runs.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, while a pending or running read is marked
        // cancelled by setting its state directly. A pending or running expander is cancelled
        // through its own method.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename fails before any loader is created, with
                // ERROR_LOADING and an ERROR broadcast in place of NOT_LOADED.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked after the load returns. The service-wide flag, the loader's own state or
                // a cancelled expander left from an earlier job each count as a cancel.
                // CANCELLED_LOADING then replaces whatever status loadPlaylist set, such as
                // ERROR_LOADING.
                if (cancelled || ((playlistLoader != null) && (playlistLoader.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null playlist without a cancel means loadPlaylist left NOT_FOUND, STALE or
                // ERROR_LOADING as the status, and NOT_LOADED carries that reason.
                if (playlist != null) {
                    // broadcast that the playlist was loaded
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    // broadcast that the playlist was NOT loaded and the reason
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The expansion starts from the shared playlist left by a previous load or expand.
                // If there is none, the job ends at ERROR_EXPANDING with an ERROR broadcast that
                // has no filename or id.
                final Playlist oldPlaylist = getSharedPlaylist();
                Playlist newPlaylist = null;
                if (oldPlaylist != null) {
                    final String id = oldPlaylist.id;
                    // Resource ids of four string arrays, one entry per track, passed together to
                    // expand. Absent extras give 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off. For example, a null filename with
                    // the save flag set gives true, and savePlaylist then rejects the null name
                    // and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        // A cancel ends the job here: one ERROR broadcast, with CANCELLED_EXPANDING.
                        return;
                    } else if (oldPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The new expander gets the old playlist's id and title, and the next
                            // lines copy its description, image, author and link, so the expanded
                            // playlist keeps the same metadata.
                            playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                            if (playlistExpander != null) {

                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.description = oldPlaylist.description;
                                playlistExpander.imageUrl = oldPlaylist.imageUrl;
                                playlistExpander.author = oldPlaylist.author;
                                playlistExpander.link = oldPlaylist.link;
                                newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The expander can be cancelled from onStartCommand while expand runs, so its
                    // state is checked before the result is used.
                    if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                        // cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the new playlist before the broadcast replaces the
                        // shared one with it.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        // broadcast that the playlist was expanded
                        broadcastPlaylistExpanded(newPlaylist);
                        // After a successful expand, one job can send two broadcasts: EXPANDED and
                        // then savePlaylist's own SAVED or ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // broadcast that an error occured and the playlist was NOT expanded (the status will have the reason)
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the shared playlist, not data from the intent. If no playlist has been
                // loaded or expanded, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getSharedPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
                // The jobs queued before this cancel have seen it, so the flag and the cancelled
                // expander are reset for the jobs that come after it.
                cancelled = false;
                playlistExpander = null;
            }
        }
    }

    /**
     * The shared playlist is replaced before sending, so receivers that call getSharedPlaylist on
     * EXPANDED get the new playlist.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        setSharedPlaylist(playlist);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The shared playlist is set before the broadcast goes out, so a receiver of LOADED can read
     * it through getSharedPlaylist.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        setSharedPlaylist(playlist);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * EXTRA_STATUS carries the reason the load produced no playlist, for example NOT_FOUND or
     * STALE.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reuses the playlistLoader field for a writing loader, which onDestroy leaves running while
     * the status is SAVING. A null playlist, a null or empty filename and an IOException all reach
     * ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // need to save the picklist to disk here.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistFile(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // broadcast that the playlist was saved successfully
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // broadcast that a save error occured
        broadcastError(filename, null);
    }

    /**
     * Used to cancel a playlist loader or expander
     *
     * @see IntentService
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each start request arrives, before super queues it. A CANCEL
        // therefore reaches the running loader or expander at once, and the flag also stops the
        // jobs already waiting in the queue until the CANCEL intent itself is handled.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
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
