/*
 * Loads, expands and saves one playlist on the IntentService worker thread, handling one intent at
 * a time and reporting each outcome through local broadcasts. Every step records a PlaylistStatus
 * in the volatile field and in private SharedPreferences, so the static helpers such as readStatus
 * and isLoadingOrExpanding can check progress from other components without the service instance.
 * A loaded or expanded result is kept in the static currentPlaylist, which EXPAND then uses as its
 * template and SAVE writes out. CANCEL is caught in onStartCommand on the main thread, which marks
 * the active loader and expander cancelled; the flag is cleared later, when the queued CANCEL
 * reaches onHandleIntent.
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

public class Audio421162_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives the service instance. It is set by a successful load or expand, or by
     * setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and set this object's
     * state while the worker thread is using it.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds the last value passed to setStatus. broadcastError and the NOT_LOADED broadcast copy
     * its name into the intent, so setStatus must be called before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set to true by onStartCommand when CANCEL arrives, and set back to false only when that
     * CANCEL reaches onHandleIntent.
     */
    private volatile boolean cancelled;

    /**
     * Actions are built by appending to this prefix. The SharedPreferences file name is this
     * string with its final dot removed by substring(0, length - 1).
     */
    private static final String PACKAGE_PREFIX = "com.mivorio.dev763603.app852071.Audio421162.PlaylistManager.";
    // Intent extras use a prefix without the activity name
    private static final String EXTRA_PREFIX = "com.mivorio.dev763603.app852071.PlaylistManager.";

    public Audio421162_PlaylistManager() {
        super("Audio421162_PlaylistManager");
        }

   /**
    * A MAX_AGE of 0 makes loadPlaylist accept the file whatever its age. A LOAD intent without
    * this extra gets the 86400000 ms (24 hour) default in onHandleIntent instead.
    */
   static Intent createLoadIntent(final Context context, final String fileName)
      {
      Intent intent = new Intent(PACKAGE_PREFIX + "action.LOAD", null, context, Audio421162_PlaylistManager.class);
      intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);
      intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
      return intent;
      }
        
   /**
    * Returns null when the load is cancelled, fails, is stale, is missing or throws. Cancel
    * leaves the status as the caller set it (LOADING), and failure gives ERROR_LOADING.
    */
   private Playlist loadPlaylist(final String fileName, final long maxAge) 
       {
       // The loader is stored in the field before load starts, so a CANCEL arriving mid-load can
       // reach it and mark it cancelled.
       loader = new Playlist.PlaylistFile();
       if (loader == null) return null;
       try {
           // The clock is read before loading, and age is this time minus the file's timestamp.
           // For example, with maxAge 86400000 and a file written 90000000 ms earlier, age exceeds
           // maxAge and the result is STALE; a negative age, from a timestamp in the future, is
           // STALE as well.
           long millisecs = System.currentTimeMillis();
           loader.load(this, fileName);
           if (loader.isCancelled())
               return null;
           if (loader.hasFailed()) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               return null;
               }
           long age = millisecs - loader.timestamp;    // age of file
           // A maxAge of zero accepts the file regardless of its age.
           if (maxAge > 0 && (age < 0 || age > maxAge)) {
               setStatus(PlaylistStatus.STALE);
               return null;
               }
           // Reached only after the cancel, failure and age checks pass. AudioService is told
           // about the playlist here, while the caller stores it in currentPlaylist and sends the
           // broadcast.
           Playlist playlist = loader.readPlaylist(this);
           setStatus(PlaylistStatus.FRESH);
           AudioService.onPlaylistLoaded(playlist);
           return playlist;
           }
       catch (FileNotFoundException fnfe) {
           setStatus(PlaylistStatus.NOT_FOUND);
           return null;
           }
       catch (IOException ioe) {
           ioe.printStackTrace();
           }
       setStatus(PlaylistStatus.ERROR_LOADING);
       return null;
       }

   /**
    * Reads the same preferences file that setStatus writes and returns UNKNOWN when no status has
    * been stored yet. setStatus stores name(), which valueOf maps back to the enum.
    */
   static PlaylistStatus readStatus(final ContextWrapper cw)
      {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = cw.getSharedPreferences(PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1), Context.MODE_PRIVATE);
      if (prefs != null && prefs.contains("STATUS"))
          status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      return status;
      }
        
   public static String getPackagePrefix(){
      return PACKAGE_PREFIX;
   }

   static void setCurrentPlaylist(Playlist playlist)
       { currentPlaylist = playlist; }

   /**
    * Empty or null input reports ERROR_SAVING through an ERROR broadcast whose file name may be
    * null. A successful save ends with SAVED and a PLAYLIST_SAVED broadcast that carries the file
    * name.
    */
   private void savePlaylist(final Playlist playlist, final String fileName)
       {
       if (playlist == null || fileName == null || "".equals(fileName)) {
           setStatus(PlaylistStatus.ERROR_SAVING);
           broadcastError(fileName, null);
           }
       else {
           setStatus(PlaylistStatus.SAVING);
           // Replaces the loader field with one wrapping the playlist to save. onDestroy skips
           // marking it cancelled while the status is SAVING.
           loader = new Playlist.PlaylistFile(playlist);
           if (loader == null) return;
           try {
               loader.save(this, fileName);
               setStatus(PlaylistStatus.SAVED);

               Intent local = new Intent();
               local.setAction(PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED");
               local.addCategory(Intent.CATEGORY_DEFAULT);
               local.putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);
               broadcastManager.sendBroadcast(local);
               }
           catch (IOException ioe) {
               ioe.printStackTrace();
               setStatus(PlaylistStatus.ERROR_SAVING);
               broadcastError(fileName, null);
               }
           }
       }

   /**
    * The field is written first, then the preference is stored with commit, which writes
    * synchronously, so a readStatus call made right after this returns sees the new value.
    */
   private void setStatus(final PlaylistStatus newStatus)
       {
       status = newStatus;
       SharedPreferences prefs = getSharedPreferences(PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1), Context.MODE_PRIVATE);
       if (prefs != null) {
           SharedPreferences.Editor editor = prefs.edit();
           if (editor != null) {
               editor.putString("STATUS", newStatus.name());
               editor.commit();
               }
           }
       }

   /**
    * Each extra is added only when its argument is non-null. STATUS always comes from the current
    * field, so the caller must set the status first.
    */
   private void broadcastError(final String fileName, final String playlistId)
       {
       Intent local = new Intent();
       local.setAction(PACKAGE_PREFIX + "broadcast.ERROR");
       local.addCategory(Intent.CATEGORY_DEFAULT);
       local.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
       if (fileName != null)
           local.putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);
       if (playlistId != null)
           local.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
       broadcastManager.sendBroadcast(local);
       }

   static Playlist getCurrentPlaylist()
       { return currentPlaylist; }

   /**
    * These helpers read the status from preferences rather than from the field, so they work
    * without a running service instance.
    */
   static boolean isExpanding(final ContextWrapper cw)
       { return readStatus(cw) == PlaylistStatus.EXPANDING; }

   static boolean isLoadingOrExpanding(final ContextWrapper cw)
      {
      final PlaylistStatus status = readStatus(cw);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
      }
        
   static boolean isSavingOrExpanding(final ContextWrapper cw)
      {
      final PlaylistStatus status = readStatus(cw);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
      }
        
   @Override
   public void onCreate() 
       {
       super.onCreate();
       broadcastManager = LocalBroadcastManager.getInstance(this);
       }

   @Override
   public void onDestroy() 
       {
       // A save in progress is not stopped here
       if (status != PlaylistStatus.SAVING) {
           // Only a loader that is still pending or running is marked CANCELLED; a finished one is
           // left as it is.
           if (loader != null && (loader.isPending() || loader.isRunning()))
               loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
           }
       if (expander != null && (expander.isPending() || expander.isRunning()))
           expander.cancel();
       super.onDestroy();
       }
   
   @Override
   protected void onHandleIntent(final Intent intent) 
       {
       // A null intent is ignored.
       if (intent == null) return;
       String action = intent.getAction();
       if ((PACKAGE_PREFIX + "action.LOAD").equals(action)) {
           // LOADING is set before the file name is checked, so isLoadingOrExpanding reports true
           // for the whole attempt.
           setStatus(PlaylistStatus.LOADING);
           String fileName = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
           long maxAge = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 86400000L);
           if (fileName == null || "".equals(fileName)) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(fileName, null);
               }
           else {
               Playlist playlist = loadPlaylist(fileName, maxAge);
               // Cancellation is checked after loadPlaylist returns and takes precedence, so a
               // playlist read just before a CANCEL is dropped and never becomes currentPlaylist.
               if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                   setStatus(PlaylistStatus.CANCELLED_LOADING);
                   broadcastError(fileName, null);
                   }
               else if (playlist != null) {
                   if (playlist != null) {
                       Intent local = new Intent();
                       local.setAction(PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED");
                       local.addCategory(Intent.CATEGORY_DEFAULT);
                       // currentPlaylist is set before the broadcast goes out, so a receiver that
                       // calls getCurrentPlaylist gets the new playlist.
                       currentPlaylist = playlist;
                       local.putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);
                       local.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
                       broadcastManager.sendBroadcast(local);
                       }
                   }
               else {
                   Intent local = new Intent();
                   local.setAction(PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                   local.addCategory(Intent.CATEGORY_DEFAULT);
                   // The status here is whatever loadPlaylist set: STALE, NOT_FOUND or
                   // ERROR_LOADING.
                   local.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
                   local.putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);
                   broadcastManager.sendBroadcast(local);
                   }
               }
           }
       else if ((PACKAGE_PREFIX + "action.EXPAND").equals(action)) {
           setStatus(PlaylistStatus.EXPANDING);
           Playlist playlist = null;
           // The current playlist serves as a template: its id, title, link, author, imageUrl and
           // description carry over, and the tracks come from four string-array resources whose
           // ids are passed as extras.
           Playlist emptyPlaylist = currentPlaylist;
           if (emptyPlaylist != null) {
               String id = emptyPlaylist.id;
               int filesId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
               int titlesId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
               int descriptionsId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
               String fileName = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
               // An empty file name turns the save off. A null name passes this test, because
               // "".equals(null) is false, and savePlaylist then reports ERROR_SAVING.
               boolean saveAfterExpanding = (!"".equals(fileName) && 
                   intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false));
               if (cancelled) {
                   setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                   broadcastError(null, emptyPlaylist.id);
                   // A cancel ends the job here: one ERROR broadcast, with CANCELLED_EXPANDING.
                   return;
                   }
               else if (emptyPlaylist != null) {
                   Resources resources = getResources();
                   if (resources != null) {
                       expander = new Playlist.PlaylistExpander(emptyPlaylist.id, emptyPlaylist.title);
                       if (expander != null) {
                           String[] filesArray = resources.getStringArray(filesId);
                           String[] titlesArray = resources.getStringArray(titlesId);
                           String[] descriptionsArray = resources.getStringArray(descriptionsId);
                           String[] trackTypesArray = resources.getStringArray(trackTypesId);
                           expander.link = emptyPlaylist.link;
                           expander.author = emptyPlaylist.author;
                           expander.imageUrl = emptyPlaylist.imageUrl;
                           expander.description = emptyPlaylist.description;
                           playlist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                           }
                       }
                   }
               // An expander cancelled while it ran takes precedence over any playlist it built.
               if (expander != null && expander.isCancelled()) {
                   setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                   broadcastError(null, id);
                   }
               else if (playlist != null) {
                   setStatus(PlaylistStatus.EXPANDED);
                   // AudioService is given the expanded playlist, before currentPlaylist is
                   // replaced.
                   AudioService.onPlaylistExpanded(playlist);
                   if (playlist != null) {
                       Intent local = new Intent();
                       local.setAction(PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                       local.addCategory(Intent.CATEGORY_DEFAULT);
                       currentPlaylist = playlist;
                       local.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
                       broadcastManager.sendBroadcast(local);
                       }
                   // The save runs after the EXPANDED broadcast, so the status then moves on to
                   // SAVING and then SAVED or ERROR_SAVING.
                   if (saveAfterExpanding) {
                       savePlaylist(playlist, fileName);
                       }
                   }
               else {
                   setStatus(PlaylistStatus.ERROR_EXPANDING);
                   broadcastError(null, id);
                   }
               }
           else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
               }
           }
       else if ((PACKAGE_PREFIX + "action.SAVE").equals(action)) {
           // savePlaylist sets SAVING again itself once its arguments pass the checks.
           setStatus(PlaylistStatus.SAVING);
           savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME"));
           }
       else if ((PACKAGE_PREFIX + "action.CANCEL").equals(action)) {
           // cancelling is handled in onStartCommand
           // The jobs queued before this cancel have seen it, so the flag and the cancelled
           // expander are reset for the jobs that come after it.
           cancelled = false;
           expander = null;
           }
       }

   /**
    * Runs on the main thread as each intent arrives, so CANCEL can stop work already in
    * onHandleIntent. Handled there, it would wait behind the current job. The cancelled flag is
    * cleared when the CANCEL intent itself reaches onHandleIntent, after the jobs queued before it.
    */
   @Override
   public int onStartCommand(final Intent intent, final int flags, final int startId) 
       {
       if (intent != null && (PACKAGE_PREFIX + "action.CANCEL").equals(intent.getAction())) {
           cancelled = true;
           if (loader != null)
               loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
           if (expander != null)
               expander.cancel();
           // This asks the service to stop; if it is destroyed, onDestroy repeats these cancels on
           // a loader or expander that is still pending or running.
           stopSelf();
           }
       // The superclass queues the intent, which is how CANCEL later reaches onHandleIntent and
       // resets the cancelled flag and the expander.
       return super.onStartCommand(intent, flags, startId);
       }

}
