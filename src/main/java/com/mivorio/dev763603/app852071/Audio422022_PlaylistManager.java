/*
 * Loads, expands and saves playlists on the single worker thread of an IntentService, reporting
 * each outcome through local broadcasts and recording progress as a status string in shared
 * preferences so that the static helpers can read it from any component. LOAD reads a file and, on
 * success, stores the result in the static currentPlaylist; EXPAND builds a larger playlist from
 * that current one plus four string-array resources, and can then save it; SAVE writes the current
 * playlist to a file. A CANCEL intent acts twice: first in onStartCommand on the main thread,
 * where it sets the cancelled flag and stops the running loader or expander, and then in
 * onHandleIntent, where it clears them for the jobs queued after it.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio422022_PlaylistManager extends IntentService {

    /**
     * Actions, broadcasts and the preferences file name are built on ACTION_PREFIX, while the
     * extra keys are built on APP_DOMAIN_PREFIX.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev763603.app852071.Audio422022";
    private static final String APP_DOMAIN_PREFIX = "com.mivorio.dev763603.app852071";

    private static final String ACTION_BASE = "PlaylistManager.";

    /**
     * Name of the preferences file that setStatus writes and readStatus reads, under the single
     * key "STATUS".
     */
    static final String PLAYLIST_MANAGER_SHARED_PREFERENCES = ACTION_PREFIX + ".PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + "." + ACTION_BASE + "action.LOAD";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "." + ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "." + ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "." + ACTION_BASE + "action.CANCEL";

    /**
     * These broadcast actions are sent in response to the above actions.
     */

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "." + ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "." + ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "." + ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "." + ACTION_BASE + "broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = ACTION_PREFIX + "." + ACTION_BASE + "broadcast.ERROR";

    /**
     * Holds status.name() in the ERROR and PLAYLIST_NOT_LOADED broadcasts, so receivers get the
     * status that explains the failure.
     */
    private static final String EXTRA_STATUS = APP_DOMAIN_PREFIX + ".PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = APP_DOMAIN_PREFIX + ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = APP_DOMAIN_PREFIX + ".PlaylistManager.extra.PLAYLIST_ID";

    /**
     * A value of 0 turns off the staleness check in loadPlaylist; when the extra is absent,
     * onHandleIntent uses one day instead.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS
            = APP_DOMAIN_PREFIX + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Honoured only when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = APP_DOMAIN_PREFIX + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * This and the next three extras are string-array resource ids; an absent extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID
            = APP_DOMAIN_PREFIX + ".PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID
            = APP_DOMAIN_PREFIX + ".PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = APP_DOMAIN_PREFIX + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID
            = APP_DOMAIN_PREFIX + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Shared by every instance of the service: set by a successful LOAD or EXPAND and by
     * setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Created in onCreate, so every broadcast stays inside the app process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the status that setStatus also persists; broadcastError reads it, so
     * callers set the status before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark it CANCELLED
     * while the worker thread is using it; savePlaylist also reuses this field for its saver.
     */
    private volatile Playlist.PlaylistFile playlistLoader;

    /**
     * Volatile for the same reason; it is reset to null when a CANCEL reaches onHandleIntent.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Only a CANCEL intent sets this. It is cleared when the CANCEL intent itself reaches
     * onHandleIntent, so the LOAD or EXPAND intents queued after it are not cancelled.
     */
    private volatile boolean cancelled;

    public Audio422022_PlaylistManager() {
        super("Audio422022_PlaylistManager");
    }

    /**
     * Sets the max age to 0, so a playlist loaded through this intent is never rejected as stale.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null,
                                   context, Audio422022_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the read fails, is cancelled or the file is stale, setting STALE,
     * NOT_FOUND or ERROR_LOADING. If the loader reports a cancellation without throwing, the status
     * is left as it was.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeInMillisecs) {
        // The age is measured from the loader's timestamp to a time taken before the read. For
        // example, with maxAge 86400000 and a timestamp two days old, age is 172800000, which
        // exceeds the limit, so the result is STALE. A negative age, meaning a timestamp in the
        // future, is also treated as stale.
        Playlist playlist = null;

        // Stored in the field before loading so that a CANCEL arriving mid-read can mark it
        // CANCELLED.
        playlistLoader = new Playlist.PlaylistFile();

        if (playlistLoader != null) {
            try {
                // Taken before load so the time spent reading does not count toward the age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                if ((!playlistLoader.isCancelled()) && (!playlistLoader.hasFailed())) {
                    long age = now - playlistLoader.timestamp;

                    if (maxAgeInMillisecs > 0)
                        if ((age < 0) || (age > maxAgeInMillisecs)) {
                            playlist = null;
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }

                    // The playlist is read only after the age check passes; it is reported FRESH
                    // and handed to AudioService before onHandleIntent broadcasts it.
                    playlist = playlistLoader.readPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    playlist = null;
                    // A cancelled loader sets no status here; onHandleIntent sees isCancelled and
                    // records CANCELLED_LOADING.
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }

            } catch (FileNotFoundException x) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException x) {
                playlist = null;
                x.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when the key is missing; a stored name that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs;

        prefs = ctx.getSharedPreferences(Audio422022_PlaylistManager.PLAYLIST_MANAGER_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Common prefix of every action and broadcast name, e.g. prefix + "broadcast.PLAYLIST_LOADED".
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX  + "." + ACTION_BASE;
    }

    /**
     * Lets a caller provide the playlist that EXPAND and SAVE work on without running a LOAD
     * first.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio422022_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist, or a null or empty name, fails at once with ERROR_SAVING; in that case the
     * filename is included in the ERROR broadcast only when it is not null.
     */
    private void savePlaylist(Playlist p, String fileName) {
        if ((p == null) || (fileName == null) || ("".equals(fileName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Reusing playlistLoader for the saver means onDestroy, which skips the loader while the
        // status is SAVING, does not cancel a save that is in progress.
        playlistLoader = new Playlist.PlaylistFile(p);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException x) {
                x.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * commit writes synchronously, so a readStatus call on another thread right after this returns
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs;
        prefs = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor;

            editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Playlist id and filename are optional and are added only when present.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so during an expand both
     * helpers return true.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);

        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);

        return ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // IntentService calls onCreate before any onHandleIntent, so broadcastManager is set
        // before it is first used.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, so a CANCEL reaches the job
        // already running instead of waiting in the queue; super still queues the CANCEL, which is
        // how onHandleIntent later clears the flag.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stopping leads to onDestroy, which also cancels a pending or running loader and
                // expander.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone during SAVING so that the file being written is not
        // interrupted; the expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistLoader != null) && ((playlistLoader.isPending()) || (playlistLoader.isRunning()))) {
                playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }

        if ((playlistExpander != null) && ((playlistExpander.isPending()) || (playlistExpander.isRunning()))) {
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
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((fileName != null) && (!"".equals(fileName))) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

                    // Cancellation is checked before the result, so a cancel wins even when
                    // loadPlaylist returned a playlist.
                    if ((cancelled)
                        || ((playlistLoader != null) && (playlistLoader.isCancelled()))
                        || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent intent1 = new Intent();
                            intent1.setAction(BROADCAST_PLAYLIST_LOADED);
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only when the load succeeds.
                            currentPlaylist = playlist;
                            intent1.putExtra(EXTRA_FILENAME, fileName);
                            intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intent1);
                        }
                    } else {
                        // The status here is the one loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent intent1 = new Intent();
                        intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        intent1.putExtra(EXTRA_STATUS, status.name());
                        intent1.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(intent1);
                    }
                } else {
                    // A missing or empty filename is reported as ERROR_LOADING without any attempt
                    // to read.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Taken once, so the rest of the expand works on a single playlist even if the
                // static field is replaced.
                Playlist initialPlaylist = currentPlaylist;
                String playlistId = null;
                if (initialPlaylist != null) {
                    playlistId = initialPlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int tracksTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes the empty check; with the flag set,
                    // savePlaylist(playlist, null) then ends in ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(fileName)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, initialPlaylist.id);
                        // A cancel ends the job here: one ERROR broadcast, with CANCELLED_EXPANDING.
                        return;
                    } else if (initialPlaylist != null) {
                        Playlist.PlaylistExpander expander = null;
                        Resources resources = this.getResources();

                        if (resources != null) {
                            // Stored in the field before expanding so that a CANCEL can call
                            // cancel() on it mid-expand; the initial playlist's metadata is copied
                            // over before expand runs.
                            playlistExpander = new Playlist.PlaylistExpander(initialPlaylist.id,
                                                                             initialPlaylist.title);
                            if (playlistExpander != null) {

                                // An absent resource extra gives id 0, which names no resource, so
                                // getStringArray throws Resources.NotFoundException.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(tracksTypesResId);

                                playlistExpander.description = initialPlaylist.description;
                                playlistExpander.imageUrl = initialPlaylist.imageUrl;
                                playlistExpander.author = initialPlaylist.author;
                                playlistExpander.link = initialPlaylist.link;
                                expander = playlistExpander.expand(files, titles, descriptions, trackTypes);
                                playlist = expander.build();
                            }
                        }
                    }

                    // Checked before the result, so an expander cancelled mid-run discards any
                    // playlist it built.
                    if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        playlist = null;
                    } else if (playlist != null) {
                        // After EXPANDED the new playlist replaces currentPlaylist; if a save
                        // follows, savePlaylist leaves the final status at SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent intent1 = new Intent();
                            intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intent1);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                            playlist = null;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand; the ERROR broadcast
                    // then carries no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at the moment this job runs, which may be
                // the result of an earlier LOAD or EXPAND in the queue.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                //Nothing to do here.
                // The jobs queued before this cancel have seen it, so the flag and the cancelled
                // expander are reset for the jobs that come after it.
                cancelled = false;
                playlistExpander = null;
            }
        }
    }
}
