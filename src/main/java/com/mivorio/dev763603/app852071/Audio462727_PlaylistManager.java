/*
 * Runs playlist load, expand and save jobs as a queued background service and reports each outcome
 * through local broadcasts and a status kept in shared preferences. Each intent reaches
 * onHandleIntent on the IntentService's single worker thread, which hands it to loadPlaylist, the
 * expander or savePlaylist and then broadcasts LOADED, NOT_LOADED, EXPANDED, SAVED or ERROR. Every
 * status change goes through setStatus, so the static helpers such as isLoadingOrExpanding can
 * read it from any component. A cancel intent is seen first in onStartCommand on the main thread,
 * which flags and cancels the running helpers; the same intent later reaches the queue and clears
 * the flag. The last loaded or expanded playlist is kept in a static field that expand and save
 * use.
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

public class Audio462727_PlaylistManager extends IntentService
{
    /**
     * Every request action and result broadcast begins with this prefix, and getActionPrefix
     * returns it so receivers can match on it.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev763603.app852071.Audio462727.PlaylistManager.";

    private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";    
    private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED    = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED     = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED  = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR              = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_PREFIX = "com.mivorio.dev763603.app852071.PlaylistManager.";

    private static final String EXTRA_FILENAME              = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS     = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS                = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID           = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID          = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID         = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID   = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID    = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING  = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_NAME = "com.mivorio.dev763603.app852071.Audio462727.PlaylistManager";
    private static final String PREF_STATUS= "STATUS";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. It is used as the maximum age when a load intent
     * carries no max-age extra.
     */
    private static final long MILLISECS_IN_A_DAY = 24L * 60L * 60L * 1000L;

    /**
     * Static, so it outlives a single service instance within the process. A successful load or
     * expand sets it, and EXPAND and SAVE read it as their input.
     */
    private static Playlist loadedPlaylist;

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set on the main thread by onStartCommand and cleared on the worker thread when the cancel
     * intent itself is handled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager  localBroadcaster;

    public Audio462727_PlaylistManager()
    {
        super("Audio462727_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(Audio462727_PlaylistManager.ACTION_LOAD, null, context, Audio462727_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME,             filename);
        // A max age of 0 turns off the age check in loadPlaylist, so a saved playlist of any age
        // is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,	(long)0);

        return intent;
    }
    
    /**
     * Returns null when the file is missing, stale, unreadable, cancelled or failed. The reason is
     * left in status, except after a cancel, where status is unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;

        // The loader is stored in the field before load runs, so onStartCommand or onDestroy can
        // mark it CANCELLED while the load is still in progress.
        this.playlistLoader = new Playlist.PlaylistFile();
        if (this.playlistLoader != null)
        {
            try
            {
                // The clock is read before the load, so the time spent loading does not count
                // toward the age.
                long now = System.currentTimeMillis();

                // Do the load
                this.playlistLoader.load(this, filename);

                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed())
                {
                    long age = now - this.playlistLoader.timestamp;
                    // A max age of 0 or less accepts any timestamp. Otherwise the age must fall
                    // between 0 and the max. For example, with now = 10,000, timestamp = 4,000 and
                    // max = 5,000, the age is 6,000, which gives STALE. A timestamp later than now
                    // gives a negative age, which is also STALE.
                    if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis)))
                    {
                        // Load the contents
                        playlist = this.playlistLoader.readPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told here, before onHandleIntent checks for a cancel. A
                        // cancel that arrives after this point still turns the broadcast into an
                        // error.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (this.playlistLoader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }

    /**
     * The status comes from preferences rather than the field, so it works without a service
     * instance. The stored string must be a PlaylistStatus name, because valueOf throws on any
     * other value.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains(PREF_STATUS)))
        {
            String statusStr = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
		
        return status;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE intent works on, without
     * running a load first.
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean saved = false;
        
        // A null playlist or a null or empty filename skips the save; saved stays false, and the
        // method ends in ERROR_SAVING with an error broadcast.
        if ((playlist != null) && (filename != null) && (!filename.equals("")))
        {
            setStatus(PlaylistStatus.SAVING);
           
            // Replacing the loader field makes a cancel during the save target this saver.
            // onDestroy leaves it running while status is SAVING.
            this.playlistLoader = new Playlist.PlaylistFile(playlist);
            if (this.playlistLoader != null)
            {
                try
                {
                    this.playlistLoader.save(this, filename);
                    saved = true;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                return;
            }
        }
        
        if (saved)
        {
            setStatus(PlaylistStatus.SAVED);
            
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            
            localBroadcaster.sendBroadcast(broadcastIntent);
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The status is stored in both the field and preferences. commit writes synchronously, so a
     * static reader such as readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The broadcast carries the current status, so callers must call setStatus with the
        // failure reason before calling this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcaster.sendBroadcast(broadcastIntent);
    }
    
    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);

        // This reads the persisted status, so it reports the last value written. A true result
        // means a LOADING or EXPANDING job has started and not yet recorded its outcome.
        boolean different = (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
        
        return different;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);

        boolean different = (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
        
        return different;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // A loader that is in the middle of a save is not cancelled here. Only a pending or
        // running load is marked CANCELLED, along with any active expander.
        if ((status != PlaylistStatus.SAVING) &&
            (this.playlistLoader != null) && (this.playlistLoader.isPending() || this.playlistLoader.isRunning()))
        {
            this.playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        
        if ((this.playlistExpander != null) && (this.playlistExpander.isPending() || this.playlistExpander.isRunning()))
        {
            this.playlistExpander.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is persisted before any checks, so isLoadingOrExpanding reports true for
                // the whole job, including an invalid-filename failure.
                setStatus(PlaylistStatus.LOADING);
                
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sets it to 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_A_DAY);

                if ((filename == null) || ("".equals(filename)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

                else
                {
                    // When this returns, status holds the load result. The cancel checks below can
                    // still override it, even if a playlist was read.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    
                    boolean abort = false;

                    // The cancelled flag is reset when the cancel intent reaches onHandleIntent, so a
                    // cancel aborts the loads queued before it.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        abort = true;
                    }

                    else if ((this.playlistLoader != null) && (this.playlistLoader.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        abort = true;
                    }

                    else if ((this.playlistExpander != null) && this.playlistExpander.isCancelled())
                    {
                        // An expander cancelled by an earlier cancel, and not yet cleared by that
                        // cancel's own intent, also aborts this load.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        abort = true;
                    }

                    if (abort)
                    {
                        broadcastError(filename, null);
                    }

                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Only a load that completes without a cancel replaces the shared
                            // playlist that EXPAND and SAVE use.
                            loadedPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            localBroadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The receiver gets the reason loadPlaylist recorded, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        localBroadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            }
            
            else if (ACTION_EXPAND.equals(action))
            {
                // EXPANDING is persisted first, so isExpanding and isSavingOrExpanding report true
                // even when no base playlist exists.
                setStatus(PlaylistStatus.EXPANDING);

                // A local copy of the static field is taken so the rest of the job works on one
                // playlist even if setLoadedPlaylist changes it meanwhile.
                Playlist basePlaylist = loadedPlaylist;
                if (basePlaylist != null)
                {
                    String basePlaylistId = basePlaylist.id;

                    // Each id defaults to 0 when absent. The caller must supply all four
                    // string-array resource ids, because getStringArray needs a real array
                    // resource.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag extra and a non-empty filename. A null filename passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    boolean save = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;
                    boolean abort = false;

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        // A cancel ends the job here: one ERROR broadcast, with CANCELLED_EXPANDING.
                        return;
                    }
                    else if (basePlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The expander starts from the base playlist's id, title and metadata,
                            // so the expanded playlist keeps the base id in its broadcasts.
                            this.playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                            if (this.playlistExpander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                this.playlistExpander.description = basePlaylist.description;
                                this.playlistExpander.imageUrl = basePlaylist.imageUrl;
                                this.playlistExpander.author = basePlaylist.author;
                                this.playlistExpander.link = basePlaylist.link;

                                // Expand the playlist
                                playlist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The main thread can cancel the expander while expand runs. In that case the
                    // result is discarded and reported as CANCELLED_EXPANDING.
                    if ((this.playlistExpander != null) && this.playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        abort = true;
                    }

                    if (abort)
                    {
                        broadcastError(null, basePlaylistId);
                    }

                    else if (playlist != null)
                    {	
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the base, so a later SAVE or EXPAND
                            // works on the expanded one.
                            loadedPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            localBroadcaster.sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the EXPANDED broadcast. It moves status to SAVING
                        // and then SAVED or ERROR_SAVING, and sends its own broadcast.
                        if (save)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                }
                else
                {
                    // With no loaded playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The shared playlist is saved. If nothing has been loaded or expanded,
                // savePlaylist ends in ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            }
            
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand
                // The jobs queued before this cancel have seen it, so the flag and the cancelled
                // expander are reset for the jobs that come after it.
                cancelled = false;
                // Dropping the cancelled expander keeps later loads from treating its cancelled
                // state as their own.
                this.playlistExpander = null;
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread as soon as the intent is delivered, ahead of the queued
        // jobs. That lets it cancel the job that is running now.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
        {
            this.cancelled = true;
            
            if (this.playlistLoader != null)
            {
                // Writing the state directly marks even a saving loader CANCELLED; onDestroy is
                // the only path that spares a save.
                this.playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            
            if (this.playlistExpander != null)
            {
                this.playlistExpander.cancel();
            }

            // stopSelf asks the service to stop, and onDestroy then cancels any helper that is
            // still pending or running.
            stopSelf();
        }
        
        // The cancel intent is still passed on to the queue, where onHandleIntent clears the
        // cancelled flag once the earlier jobs have seen it.
        return super.onStartCommand(intent, flags, startId);
    }
}
