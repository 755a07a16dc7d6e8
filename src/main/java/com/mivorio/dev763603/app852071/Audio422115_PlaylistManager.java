/*
 * Runs playlist jobs sent as intents: LOAD reads a playlist file, EXPAND builds a fuller playlist
 * from string-array resources around the current one, and SAVE writes the current playlist, with
 * IntentService running them one at a time on its worker thread. CANCEL takes effect at once in
 * onStartCommand on the main thread, where it flags the service and cancels the live loader or
 * expander. It is also queued, so onHandleIntent can clear the flag after the jobs before it. Each
 * step's status is kept in a field and committed to shared preferences, so the static status
 * checks can read it from any component. Outcomes go out as local broadcasts whose actions start
 * with getPackagePrefix(), and loaded or expanded playlists replace the static currentPlaylist
 * that EXPAND and SAVE work from.
 */
package com.mivorio.dev763603.app852071;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio422115_PlaylistManager extends IntentService
{

    /**
     * Last status passed to setStatus; broadcasts report its name. It is volatile because
     * onDestroy reads it on the main thread while jobs write it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by a CANCEL intent and read by running jobs; only the queued CANCEL
     * job clears it again.
     */
    private volatile boolean cancelled;
    /**
     * The PlaylistFile of the latest load or save, kept so the cancel paths can mark it CANCELLED
     * while it works.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives each service instance; replaced when a load or expansion succeeds (or
     * through setCurrentPlaylist) and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    public Audio422115_PlaylistManager() {
        super("Audio422115_PlaylistManager");
    }

    /**
     * Prefix for action and broadcast names, e.g. prefix + "action.LOAD"; the extra keys use their
     * own literal prefix instead.
     */
    public static String getPackagePrefix() {
        return "com.mivorio.dev763603.app852071.Audio422115.PlaylistManager.";
    }

    /**
     * Reads the persisted status rather than a field, so it works with no service instance; the
     * value stays at whatever setStatus last wrote, even after the job has ended.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
	    PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is marked cancelled only when no save is under way, so a save in progress is
        // not marked; the expander is cancelled whenever it is still running or pending.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }

        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    static Intent createLoadIntent(Context context, String filename) {
        // Builds an explicit LOAD intent for this service. Intents that leave out the max-age
        // extra get the one-day default in onHandleIntent instead.
        Intent intent = new Intent(getPackagePrefix() + "action.LOAD", null, context, Audio422115_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.FILENAME", filename);

        // A max age of 0 disables the staleness check when loading.
        intent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);

        return intent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = null;

        if (intent != null) {
            action = intent.getAction();
            // CANCEL acts here, before queuing, because the worker handles one intent at a time: a
            // running LOAD or EXPAND sees the flag and the cancelled loader or expander while it
            // is still running, not after it ends.
            if ((getPackagePrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state =
                            Playlist.PlaylistFile.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // Every intent, CANCEL included, is still passed on to be queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getPackagePrefix() + "action.LOAD").equals(action)) {
                // LOADING is committed before the file is opened, so isLoadingOrExpanding is true
                // for the whole load.
                setStatus(PlaylistStatus.LOADING);

                Playlist playlist = null;
                String p_filename = intent.getStringExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.FILENAME");
                // Defaults to one day.
                long maxCacheAge = intent.getLongExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A null or empty filename fails at once; with null, broadcastError leaves the
                // FILENAME extra out.
                if ((p_filename != null) && !"".equals(p_filename)) {
                    playlist = loadPlaylist(p_filename, maxCacheAge);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(p_filename, null);
                    return;
                }

                // Checked after loading, so a cancel during the load replaces whatever status
                // loadPlaylist set with CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(p_filename, null);
                    return;
                }

                // broadcastLoaded also makes the playlist current. Otherwise PLAYLIST_NOT_LOADED
                // carries the status loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING,
                // so receivers can tell why.
                if (playlist != null) {
                    broadcastLoaded(p_filename, playlist);
                }
                else {
                    Intent msgIntent = new Intent();
                    msgIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    msgIntent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.STATUS", status.name());
                    msgIntent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.FILENAME", p_filename);
                    broadcastManager.sendBroadcast(msgIntent);
                }
            }
            else if ((getPackagePrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once, so the job works on one playlist even if currentPlaylist is replaced
                // while it runs.
                final Playlist origPlaylist = currentPlaylist;
                Playlist expPlaylist = null;

                if (origPlaylist != null) {
                    final String origPlaylistId = origPlaylist.id;
                    // Each id names a string-array resource; a missing extra gives 0.
                    final int resid_files = intent.getIntExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int resid_titles = intent.getIntExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int resid_descriptions = intent.getIntExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int resid_trackTypes = intent.getIntExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String p_filename = intent.getStringExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.FILENAME");
                    // True only if the flag is set and the filename isn't empty; a null filename
                    // passes this check and then ends in ERROR_SAVING inside savePlaylist.
                    final boolean saveAfterExpanding =
                            !"".equals(p_filename) && intent.getBooleanExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancel that arrived before the expansion began stops it before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.id);
                        // A cancel ends the job here: one ERROR broadcast, with CANCELLED_EXPANDING.
                        return;
                    }
                    else if (origPlaylist != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            // Stored in the field before expanding, so onStartCommand and
                            // onDestroy can cancel it mid-run.
                            expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);

                            if (expander != null) {
                                final String[] locations = resources.getStringArray(resid_files);
                                final String[] titles = resources.getStringArray(resid_titles);
                                final String[] descriptions = resources.getStringArray(resid_descriptions);
                                final String[] trackTypes = resources.getStringArray(resid_trackTypes);

                                // id and title go through the constructor; the other metadata is
                                // copied so the expanded playlist keeps it.
                                expander.description = origPlaylist.description;
                                expander.imageUrl = origPlaylist.imageUrl;
                                expander.author = origPlaylist.author;
                                expander.link = origPlaylist.link;

                                // The four arrays are passed in this order: locations, titles,
                                // descriptions, track types.
                                expPlaylist = expander.expand(
                                        locations,
                                        titles,
                                        descriptions,
                                        trackTypes
                                ).build();
                            }
                        }
                    }

                    // Cancellation is checked first, so a cancelled expander is reported as
                    // CANCELLED_EXPANDING even when expand returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylistId);
                        return;
                    }
                    else if (expPlaylist != null) {
                        // Order on success: status EXPANDED, AudioService told, then the
                        // broadcast, which makes expPlaylist current; an optional save then moves
                        // the status on to SAVING and then SAVED or ERROR_SAVING, with its own
                        // broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expPlaylist);
                        broadcastExpanded(expPlaylist);

                        if (saveAfterExpanding) {
                            savePlaylist(expPlaylist, p_filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, origPlaylistId);
                        return;
                    }
                }
                else {
                    // No current playlist to expand: ERROR_EXPANDING, with neither filename nor
                    // playlist id in the broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ((getPackagePrefix() + "action.SAVE").equals(action)) {
                String p_filename;

                // Saves whatever is current when this job runs; savePlaylist turns a null playlist
                // or a null or empty filename into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                p_filename = intent.getStringExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, p_filename);
            }
            else if ((getPackagePrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand.
                // The jobs queued before this cancel have seen it, so the flag and the cancelled
                // expander are reset for the jobs that come after it.
                cancelled = false;
                expander = null;
            }
        }
    }

    /**
     * Sends broadcast.ERROR with the current status name, so callers set the status first; null
     * arguments leave their extras out.
     */
    private void broadcastError(String p_filename, String origPlaylistId) {
        Intent msgIntent = new Intent();
        msgIntent.setAction(getPackagePrefix() + "broadcast.ERROR");
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.STATUS", status.name());
        if (p_filename != null) {
            msgIntent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.FILENAME", p_filename);
        }
        if (origPlaylistId != null) {
            msgIntent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.PLAYLIST_ID", origPlaylistId);
        }
        broadcastManager.sendBroadcast(msgIntent);
    }

    /**
     * currentPlaylist is replaced before the broadcast goes out, so a receiver calling
     * getCurrentPlaylist gets this playlist.
     */
    private void broadcastLoaded(String p_filename, Playlist playlist) {
        if (playlist != null) {
            Intent msgIntent = new Intent();
            msgIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_LOADED");
            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            msgIntent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.FILENAME", p_filename);
            msgIntent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(msgIntent);
        }
    }

    /**
     * Same order as broadcastLoaded: the expanded playlist becomes current before receivers hear
     * of it.
     */
    private void broadcastExpanded(Playlist expPlaylist) {
        if (expPlaylist != null) {
            Intent msgIntent = new Intent();
            msgIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED");
            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(expPlaylist);
            msgIntent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.PLAYLIST_ID", expPlaylist.id);
            broadcastManager.sendBroadcast(msgIntent);
        }
    }

    private void broadcastSaved(String p_filename) {
        Intent msgIntent = new Intent();
        msgIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_SAVED");
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.FILENAME", p_filename);
        broadcastManager.sendBroadcast(msgIntent);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. The stored string is written only by
     * setStatus from status.name(), which valueOf turns back into the constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences("com.mivorio.dev763603.app852071.Audio422115.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())
            );
        }

        return result;
    }

    /**
     * commit() writes synchronously, so a readStatus call that follows in any component sees the
     * new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev763603.app852071.Audio422115.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private Playlist loadPlaylist(String p_filename, long maxCacheAge) {
        Playlist result = null;

        loader = new Playlist.PlaylistFile();

        if (loader != null) {
            try {
                // Taken before the load, so time spent reading the file does not add to the cache
                // age.
                final long now = System.currentTimeMillis();

                loader.load(this, p_filename);

                // A cancelled open returns null and leaves the status at LOADING; a failed open
                // returns null with ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long ageOfCurrentPlaylistCache = now - loader.timestamp;

                    // With maxCacheAge 86400000 and a file stamped 90000000 ms ago, age 90000000
                    // exceeds the limit and the status is STALE with a null result; a stamp in the
                    // future gives a negative age, also STALE; maxCacheAge 0 skips the check.
                    if (maxCacheAge > 0 && (ageOfCurrentPlaylistCache < 0 || ageOfCurrentPlaylistCache > maxCacheAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is read only when it passes the age check; AudioService is
                        // told of the result after FRESH is committed.
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Marks SAVING and replaces loader with one wrapping the playlist, so the loader field tracks
     * the save; success sends PLAYLIST_SAVED, and a failure or bad input sends ERROR with
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlistToSave, String p_filename) {
        if (playlistToSave != null && p_filename != null && !"".equals(p_filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlistToSave);

            if (loader != null) {
                try {
                    loader.save(this, p_filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(p_filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(p_filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(p_filename, null);
        }
    }

    /**
     * Null until a load or expansion succeeds or setCurrentPlaylist is called; shared by all
     * instances of the service.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

}
