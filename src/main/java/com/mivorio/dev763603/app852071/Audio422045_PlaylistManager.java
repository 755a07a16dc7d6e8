/*
 * Runs playlist jobs one at a time on an IntentService worker thread: loading a playlist file,
 * expanding the current playlist from string-array resources, and saving a playlist to a file.
 * Each job records its progress through setStatus, which keeps the status in a field and also
 * writes it to private shared preferences, so the static getStatus, isLoading, isSaving and
 * isExpanding helpers can read it from other components. Results go out as local broadcasts whose
 * extras are named by bundleKey. A loaded or expanded playlist becomes the static currentPlaylist,
 * which later EXPAND and SAVE jobs read, so EXPAND needs an earlier LOAD or a setCurrentPlaylist
 * call. Cancel requests are acted on in onStartCommand, before they are queued, through the
 * volatile fields that the running job checks.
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
public class Audio422045_PlaylistManager extends IntentService {

    /**
     * Last status passed to setStatus. It fills the STATUS extra of broadcasts and is read by
     * onDestroy on the main thread, while jobs write it on the worker thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Set on the main thread by onStartCommand when a CANCEL intent arrives, and cleared when that
     * CANCEL intent later runs in onHandleIntent.
     */
    private volatile boolean cancelled;
    /**
     * Loader of the current load or save job, replaced at the start of each one; cancels reach it
     * by setting its state directly.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    /**
     * Expander of the latest expand job; the CANCEL job clears it so later LOAD checks don't see a
     * stale cancelled expander.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Assigned in onCreate, which runs before any onHandleIntent, so every broadcast path can use
     * it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so it outlives a destroyed service instance for as long as the process lives; only
     * successful LOAD and EXPAND jobs or setCurrentPlaylist replace it.
     */
    private static Playlist currentPlaylist;

    /**
     * Returns null unless the file loads and is young enough. The age limit is in milliseconds
     * despite the parameter name, and zero or less turns the check off. A cancelled load returns
     * null and leaves the status as the caller set it; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxSecondsAge) {
        Playlist playlist = null;

        // A fresh loader per call, stored in the field so a cancel from onStartCommand targets
        // this load.
        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
            try {
                // Taken before the load starts, so the age is measured from when the job began
                // reading.
                long usecTimestamp = System.currentTimeMillis(); // Get our baseline (current) timestamp for checking file age
                playlistLoader.load(this, filename);
                if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
                    // Despite its name this is the file's age: with now at 100000 and a loader
                    // timestamp of 40000 it is 60000 ms. A negative age means a timestamp in the
                    // future, which the next check treats as stale.
                    long lastModified = usecTimestamp - playlistLoader.timestamp;
                    // With the one-day default, an age of 90000000 ms exceeds 86400000 and gives
                    // STALE with no playlist. createLoadIntent passes 0, so its loads skip this
                    // check.
                    if (maxSecondsAge > 0 && (lastModified < 0 || lastModified > maxSecondsAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The file is read only after the age check passes, and AudioService hears
                        // of it before onHandleIntent broadcasts PLAYLIST_LOADED.
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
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
     * Reads the name last written by setStatus and gives UNKNOWN when nothing is stored yet.
     * valueOf throws for a string that is not a PlaylistStatus name, and only setStatus writes
     * this key.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Must match the preferences name used in setStatus.
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev763603.app852071.Audio422045.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets callers supply the playlist that later EXPAND and SAVE jobs use without running a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Every action is this prefix plus "action.X", and every broadcast is this prefix plus
     * "broadcast.X".
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev763603.app852071.Audio422045.PlaylistManager.";
    }

    /**
     * A null playlist, a null or empty filename, and an IOException all fall through to
     * ERROR_SAVING and an ERROR broadcast carrying the filename. Only success returns early and
     * sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so while SAVING is set, onDestroy leaves this save object
            // alone.
            playlistLoader = new Playlist.PlaylistFile(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(bundleKey("FILENAME"), filename);
                localBroadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == Audio422045_PlaylistManager.getStatus(context);
    }

    /**
     * EXPANDING counts as loading, and isSaving counts it too, so during an expand job both return
     * true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = Audio422045_PlaylistManager.getStatus(context);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = Audio422045_PlaylistManager.getStatus(context);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    /**
     * Senders and receivers must build extra names with this same prefix, which differs from
     * getActionPrefix.
     */
    private static final String bundleKey(String name) {
        return "com.mivorio.dev763603.app852071.PlaylistManager.extra." + name;
    }

    /**
     * A constructor is required, and must call the super <code>IntentService(String)</code>
     * constructor with a name for the worker thread.
     */
    public Audio422045_PlaylistManager() {
        super("Audio422045_PlaylistManager");
        // Sets only the field; the stored status keeps whatever an earlier job last wrote.
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /*
     * Allows the manager to be used to start a load request of a local playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Sets a max age of 0, which turns off the staleness check in loadPlaylist.
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio422045_PlaylistManager.class);
        intent.putExtra(bundleKey("FILENAME"), filename);
        intent.putExtra(bundleKey("MAX_AGE_MILLISECS"), 0L);
        return intent;
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // Written first, so isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(bundleKey("FILENAME"));
                // 1 * 1000 * 60 * 60 * 24 is 86400000 ms, which still fits in an int. It applies
                // only when the intent has no age extra.
                final long maxMillisecsAge = intent.getLongExtra(bundleKey("MAX_AGE_MILLISECS"), 1 * 1000 * 60 * 60 * 24); // A day old by default
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxMillisecsAge);
                    // Cancellation wins over the result: even a playlist that loaded is dropped
                    // and currentPlaylist stays as it was, although loadPlaylist may already have
                    // reported FRESH to AudioService.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        intentBroadcast.putExtra(bundleKey("STATUS"), status.name());
                        intentBroadcast.putExtra(bundleKey("FILENAME"), filename);
                        localBroadcastManager.sendBroadcast(intentBroadcast);
                    } else {
                        Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        intentBroadcast.putExtra(bundleKey("FILENAME"), filename);
                        intentBroadcast.putExtra(bundleKey("PLAYLIST_ID"), playlist.id);
                        localBroadcastManager.sendBroadcast(intentBroadcast);
                    }
                } else {
                    // A missing or empty filename sends an ERROR broadcast without a FILENAME
                    // extra if the name is null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    // Kept so the error broadcasts below name the playlist that was being
                    // expanded.
                    String originalPlaylistId = originalPlaylist.id;

                    Playlist playlist = null;
                    // Each of the four array IDs defaults to 0 when its extra is absent, so
                    // senders have to supply all of them.
                    final int filesArrayId = intent.getIntExtra(bundleKey("FILES_RES_ID"), 0);
                    final int titlesArrayId = intent.getIntExtra(bundleKey("TITLES_RES_ID"), 0);
                    final int descriptionsArrayId = intent.getIntExtra(bundleKey("DESCRIPTIONS_RES_ID"), 0);
                    final int trackTypesArrayId = intent.getIntExtra(bundleKey("TRACK_TYPES_RES_ID"), 0);
                    final String filename = intent.getStringExtra(bundleKey("FILENAME"));
                    boolean saveAfterExpanding = false;
                    // A null filename also passes this test, so the save flag is read and
                    // savePlaylist then fails with ERROR_SAVING.
                    if (! "".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(bundleKey("SAVE_AFTER_EXPANDING"),
                                false);
                    }

                    // Checked before any resources are read, so a cancel that arrived while
                    // earlier jobs ran stops this expansion.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        // A cancel ends the job here: one ERROR broadcast, with CANCELLED_EXPANDING.
                        return;
                    } else if (originalPlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander takes the id and title from the original, and the lines
                            // below copy the rest of its metadata.
                            playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                            if (playlistExpander != null) {
                                String[] filesArray= resources.getStringArray(filesArrayId);
                                String[] titlesArray = resources.getStringArray(titlesArrayId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsArrayId);
                                String[] trackTypesArray = resources.getStringArray(trackTypesArrayId);
                                playlistExpander.description = originalPlaylist.description;
                                playlistExpander.imageUrl = originalPlaylist.imageUrl;
                                playlistExpander.author = originalPlaylist.author;
                                playlistExpander.link = originalPlaylist.link;
                                // The four arrays are passed together to expand, and build turns
                                // the result into the new playlist.
                                playlist = playlistExpander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }

                    // Checked after the expansion, to catch a cancel that happened while it ran.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, before currentPlaylist is
                        // replaced by it.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            intentBroadcast.putExtra(bundleKey("PLAYLIST_ID"), playlist.id);
                            localBroadcastManager.sendBroadcast(intentBroadcast);
                        }

                        // Saves the new playlist after PLAYLIST_EXPANDED has gone out, moving the
                        // status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    // No current playlist exists, so the ERROR broadcast carries neither a
                    // filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds when this job runs, for example the result
                // of a LOAD queued before it.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(bundleKey("FILENAME")));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Not relevant here
                // The jobs queued before this cancel have seen it, so the flag and the cancelled
                // expander are reset for the jobs that come after it.
                cancelled = false;
                playlistExpander = null;
            }
        }
    }

    @Override
    public void onDestroy() {
        // Reads this instance's status field, not the stored one.
        if (status != PlaylistStatus.SAVING) {
            // Stop any loading in progress - but not a local save
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                // The loader is cancelled by writing its state, while the expander below has its
                // own cancel method.
                playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * The STATUS extra comes from the field, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(bundleKey("STATUS"), status.name());
        if (filename != null) {
            intent.putExtra(bundleKey("FILENAME"), filename);
        }
        if (playlistId != null) {
            intent.putExtra(bundleKey("PLAYLIST_ID"), playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev763603.app852071.Audio422045.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                // commit writes the preferences synchronously, so getStatus sees the new value
                // once this returns.
                prefsEditor.commit();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, which is why a
        // cancel can reach a job that is running on the worker thread.
        if (intent != null) {
            if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service also leads to onDestroy, which cancels the loader and
                // expander again if they are still pending or running.
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on to the queue, where onHandleIntent later clears the
        // flag and the expander.
        return super.onStartCommand(intent, flags, startId);
    }
}
