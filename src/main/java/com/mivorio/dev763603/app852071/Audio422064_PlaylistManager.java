/*
 * Runs playlist load, expand, save and cancel requests one at a time on the IntentService worker
 * thread, and reports each outcome to in-process receivers through LocalBroadcastManager. A load
 * reads a Playlist.PlaylistFile, can reject it by age, and keeps the result in the static
 * loadedPlaylist. An expand rebuilds that playlist from four string-array resources through a
 * Playlist.PlaylistExpander and can chain into a save, while a save writes loadedPlaylist to a
 * file. Each step records a PlaylistStatus both in a field and in private SharedPreferences, so
 * the static isLoading, isSaving and isExpanding checks can read progress from any Context. A
 * cancel acts at once in onStartCommand by flagging the running store or expander, and the flag is
 * reset when the CANCEL intent itself reaches onHandleIntent.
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

public class Audio422064_PlaylistManager
  extends IntentService
{
  /**
   * Shared by all instances: a successful load or expand sets it, and the expand and save actions
   * read it, so they need an earlier load or a setLoadedPlaylist call.
   */
  private static Playlist loadedPlaylist = null;
  /**
   * Set by onStartCommand and read by the worker thread, hence volatile.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager lbm;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile Playlist.PlaylistFile playlistStore;
  /**
   * Mirrors the last value written under STATUS; broadcastError and the not-loaded broadcast
   * report this field.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio422064_PlaylistManager()
  {
    super("Audio422064_PlaylistManager");
  }
  
  /**
   * The maximum age of 0 turns off the age check in loadPlaylist; a LOAD intent without this extra
   * gets onHandleIntent's default of 86400000 ms, one day.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.mivorio.dev763603.app852071.Audio422064.PlaylistManager.action.LOAD", null, context, Audio422064_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null when the file is stale, missing or unreadable, or when the store was cancelled or
   * failed. A cancel sets no new status.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    // The store is put in the field before loading, so a CANCEL handled in onStartCommand marks
    // this same object while load runs.
    this.playlistStore = new Playlist.PlaylistFile();
    Playlist.PlaylistFile store = this.playlistStore;
    Playlist playlist = null;
    if (store != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        long now = System.currentTimeMillis();
        this.playlistStore.load(this, filename);
        if ((!this.playlistStore.isCancelled()) && (!this.playlistStore.hasFailed()))
        {
          // For example, with maxAgeMillis 86400000 a file stamped 90000000 ms before now is
          // STALE, and one stamped 1000 ms ahead gives age -1000 and is also STALE.
          long age = now - this.playlistStore.timestamp;
          // a positive maximum age rejects playlists that are too old or dated in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = this.playlistStore.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told before onHandleIntent stores loadedPlaylist and sends
          // PLAYLIST_LOADED.
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        // When the store was cancelled without failing, null comes back with status still LOADING,
        // and onHandleIntent then reports CANCELLED_LOADING.
        if (this.playlistStore.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      // Only reached from a catch block; every path that does not throw returns inside the try.
      setStatus(errorStatus);
    }
    return playlist;
  }
  
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    // Reads the preferences file that setStatus writes; a missing STATUS key gives UNKNOWN, and
    // valueOf throws IllegalArgumentException for a string that names no PlaylistStatus constant.
    SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev763603.app852071.Audio422064.PlaylistManager", Context.MODE_PRIVATE);
    return (prefs != null) && (prefs.contains("STATUS"))
        ? PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : localPlaylistStatus;
  }
  
  /**
   * Matches the start of the action and broadcast names, but not the extra keys, which lack the
   * Audio422064 segment.
   */
  public static String getPackagePrefix()
  {
    return "com.mivorio.dev763603.app852071.Audio422064.PlaylistManager.";
  }
  
  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }
  
  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null playlist or a null or empty filename goes straight to ERROR_SAVING and an ERROR
    // broadcast.
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Put in the field so onDestroy sees it; onDestroy does not mark the store cancelled while
      // status is SAVING.
      this.playlistStore = new Playlist.PlaylistFile(playlist);
      if (this.playlistStore == null) {
        return;
      }
      try
      {
        this.playlistStore.save(this, filename);
        // SAVED is committed before PLAYLIST_SAVED is sent, so a receiver calling readStatus sees
        // it.
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev763603.app852071.Audio422064.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.FILENAME", filename);
        this.lbm.sendBroadcast(intent);
        return;
      }
      catch (IOException e)
      {
        // An IOException falls through to the same ERROR_SAVING path as bad arguments.
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * commit writes synchronously, so readStatus sees the new value once this returns.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev763603.app852071.Audio422064.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Receivers learn which step failed or was cancelled from the status extra; filename and
   * playlistId are added only when not null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev763603.app852071.Audio422064.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      localIntent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      localIntent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.lbm.sendBroadcast(localIntent);
  }
  
  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * LOADING or EXPANDING; isSaving below also returns true for EXPANDING, so both report busy
   * during an expand.
   */
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus current = readStatus(context);
    return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus current = readStatus(context);
    return (current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // onHandleIntent sends every result through lbm, so it must be set before any intent is
    // handled.
    this.lbm = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // When the service is destroyed in the middle of a job, a load is marked cancelled but a save
    // is not; a pending or running expander is cancelled in either case.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistStore != null)
        && ((this.playlistStore.isPending()) || (this.playlistStore.isRunning()))) {
      this.playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
    }
    if ((this.playlistExpander != null) && ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning()))) {
      this.playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.mivorio.dev763603.app852071.Audio422064.PlaylistManager.action.LOAD".equals(action))
    {
      // LOADING is written before the filename check, so readers see that the job has started even
      // if it fails at once.
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.FILENAME");
      long maxAge = intent.getLongExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      Playlist playlist = loadPlaylist(fileName, maxAge);
      // A cancel seen by the flag, the store or a leftover expander overrides whatever the load
      // returned, even a playlist, and goes out as an ERROR broadcast rather than
      // PLAYLIST_NOT_LOADED.
      if ((this.cancelled) || ((this.playlistStore != null) && (this.playlistStore.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if (playlist != null)
      {
        if (playlist != null)
        {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction("com.mivorio.dev763603.app852071.Audio422064.PlaylistManager.broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory("android.intent.category.DEFAULT");
          // Set before the broadcast so receivers can read it through getLoadedPlaylist.
          loadedPlaylist = playlist;
          loadedIntent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.FILENAME", fileName);
          loadedIntent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          this.lbm.sendBroadcast(loadedIntent);
        }
        return;
      }
      // STATUS tells why nothing was loaded: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
      // store was cancelled without throwing.
      Intent notLoadedIntent = new Intent();
      notLoadedIntent.setAction("com.mivorio.dev763603.app852071.Audio422064.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      notLoadedIntent.addCategory("android.intent.category.DEFAULT");
      notLoadedIntent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.STATUS", this.status.name());
      notLoadedIntent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.FILENAME", fileName);
      this.lbm.sendBroadcast(notLoadedIntent);
      return;
    }
    if ("com.mivorio.dev763603.app852071.Audio422064.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // With no loaded playlist the branch is skipped, and status becomes ERROR_EXPANDING with an
      // ERROR broadcast that carries neither filename nor id.
      Playlist current = loadedPlaylist;
      if (current != null)
      {
        String playlistId = current.id;
        boolean saveAfterExpanding = false;
        // Each resource id defaults to 0 when its extra is missing and is passed unchanged to
        // getStringArray.
        int filesResId = intent.getIntExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String fileName = intent.getStringExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.FILENAME");
        // "".equals(null) is false, so a null fileName with SAVE_AFTER_EXPANDING still sets the
        // flag, and savePlaylist then rejects it with ERROR_SAVING.
        if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
          saveAfterExpanding = true;
        }
        Playlist playlist;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, current.id);
          playlist = null;
          // A cancel ends the job here: one ERROR broadcast, with CANCELLED_EXPANDING.
          return;
        }
        else if (current != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // Put in the field before expand runs so onStartCommand or onDestroy can cancel it; it
            // takes the current id and title, and the four fields below are copied from the
            // current playlist too.
            this.playlistExpander = new Playlist.PlaylistExpander(current.id, current.title);
            if (this.playlistExpander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              Playlist.PlaylistExpander expander = this.playlistExpander;
              expander.description = current.description;
              expander.imageUrl = current.imageUrl;
              expander.author = current.author;
              expander.link = current.link;
              playlist = expander.expand(files, titles, descriptions, trackTypes).build();
            }
            else
            {
              playlist = null;
            }
          }
          else
          {
            playlist = null;
          }
        }
        else
        {
          playlist = null;
        }
        // Checked before the result is used, so a playlist built after a cancel never replaces
        // loadedPlaylist.
        if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (playlist != null)
        {
          // EXPANDED is recorded and AudioService told before loadedPlaylist is replaced; a
          // chained save then moves status on to SAVING and then SAVED or ERROR_SAVING.
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(playlist);
          if (playlist != null)
          {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.mivorio.dev763603.app852071.Audio422064.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory("android.intent.category.DEFAULT");
            loadedPlaylist = playlist;
            expandedIntent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.lbm.sendBroadcast(expandedIntent);
          }
          if (saveAfterExpanding)
          {
            savePlaylist(playlist, fileName);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
        return;
      }
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
      return;
    }
    if ("com.mivorio.dev763603.app852071.Audio422064.PlaylistManager.action.SAVE".equals(action))
    {
      // Saves whatever loadedPlaylist holds; if nothing has set it, the result is ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(loadedPlaylist, intent.getStringExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.FILENAME"));
      return;
    }
    // cancelling is handled in onStartCommand
    if ("com.mivorio.dev763603.app852071.Audio422064.PlaylistManager.action.CANCEL".equals(action))
    {
      // The jobs queued before this cancel have seen it, so the flag and the cancelled
      // expander are reset for the jobs that come after it.
      this.cancelled = false;
      this.playlistExpander = null;
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs as each intent arrives, before it is queued, so a CANCEL reaches the
    // running job at once instead of waiting its turn.
    if ((intent != null) && ("com.mivorio.dev763603.app852071.Audio422064.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistStore != null) {
        this.playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
      }
      if (this.playlistExpander != null) {
        this.playlistExpander.cancel();
      }
      stopSelf();
    }
    // The CANCEL intent is still passed to super, which queues it so that onHandleIntent resets
    // the flag after the earlier jobs.
    return super.onStartCommand(intent, flags, startId);
  }
}
