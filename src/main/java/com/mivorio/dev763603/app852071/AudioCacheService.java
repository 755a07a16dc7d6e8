/*
 * Runs an Android service that keeps an AudioCacheMap of per-url download states for one named
 * cache file at a time. It hands disk and network work to other services by starting them with
 * intents: AudioCacheLoader reads a map, AudioCacheSaver writes one, FileDownloader fetches audio,
 * and AudioCacheUpdater records a download into a map that is not current. Four inner receivers on
 * the local broadcast manager take those services' results, update the current map and rebroadcast
 * them as AudioCache events. Maps pass to and from the loader and saver through a static map keyed
 * by filename, so putCache must run before the saver starts and loaded maps are read back with
 * getCache. A set of pending urls and a counter of active downloads keep a foreground download
 * notification up; when the counter reaches zero, the map is saved if it changed and the
 * notification is removed.
 */
package com.mivorio.dev763603.app852071;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The public methods act on the map held in cache; onStartCommand routes the DOWNLOAD, DELETE,
 * SAVE_CACHE and LOAD_CACHE actions to download, deleteCache, saveCache and loadFile.
 */
public class AudioCacheService extends Service implements AudioCacheCallbacks {
    /**
     * Shared by every instance in the process and created lazily by putCache. It is a
     * ConcurrentHashMap, which rejects null values, so putCache removes the key rather than
     * storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheMap;

    /**
     * Assigned in onCreate; every broadcast and receiver registration goes through it, so none of
     * them may run before onCreate.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcast;

    /**
     * Name of the file the map in cache belongs to; empty until setCurrentFile or a load switches
     * to a file. Each download is tagged with it so its results can be matched back.
     */
    private String currentFile = "";
    /**
     * Only pendingFile is initialised here; onCreate sets savingFile and loadingFile to empty when
     * it registers the saver and loader receivers. savingFile blocks a second save of the same
     * file until the saver reports back, loadingFile does the same for loads, and a non-empty
     * pendingFile is loaded once a save result arrives.
     */
    private String savingFile, loadingFile, pendingFile = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Urls with a download in flight; created on first add and set back to null when the last one
     * is removed, which is why isPending checks for null.
     */
    private Set<String> pendingUrls;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Millisecond timestamps compared by hasChanged: statusCallback and load results move
     * lastChangeTime, and only a SAVED result from the saver moves lastSaveTime. With a change at
     * 1500 and a save at 1200, the map counts as changed.
     */
    private long lastSaveTime, lastChangeTime;
    /**
     * Incremented once for each download that download() starts, and decremented for each
     * DOWNLOADED, CANCELLED or ERROR result counted as ours. It is clamped at zero, and reaching
     * zero saves if changed and drops the foreground notification.
     */
    private int activeDownloads;
    private AudioCacheCallbacks.StatusListener callbacks;
    /**
     * Given to every map this service owns, so a deletion done inside the map is reported as a
     * DELETED broadcast on success or an ERROR broadcast on failure.
     */
    private AudioCacheMap.DeleteCallback cacheDeleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDelete(String url, String filePath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(url, filePath);
            } else {
                broadcastErrorFor(url, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Starts with only the delete callback; onCreate attaches statusCallback. The field is
     * replaced whenever the current file switches.
     */
    AudioCacheMap cache = new AudioCacheMap(cacheDeleteCallback);

    /**
     * Attached to the current map. Each state change marks the map as changed for hasChanged,
     * rebroadcasts STATUS_CHANGE with the state name and item id, and then forwards to callbacks
     * when one is set.
     */
    private AudioCacheCallbacks.StatusListener statusCallback = new AudioCacheCallbacks.StatusListener() {
        @Override
        public final void onStatusChanged(String id, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            localBroadcast.sendBroadcast(new Intent().setAction("com.mivorio.dev763603.app852071.AudioCache.broadcast.STATUS_CHANGE").addCategory
                    (Intent.CATEGORY_DEFAULT).putExtra("com.mivorio.dev763603.app852071.extra.STATUS", status.name()).putExtra(
                    "com.mivorio.dev763603.app852071.extra.FILE", id));

            if (callbacks != null) {
                callbacks.onStatusChanged(id, status);
            }
        }
    };

    public AudioCacheService() {
    }

    /**
     * Null or empty keys are ignored. A null map removes the key, and storing under an existing
     * key replaces the earlier map.
     */
    public static void putCache(String key, AudioCacheMap map) {
        if (key == null || key.length() <= 0) {
            return;
        }

        if (cacheMap == null) {
            cacheMap = new ConcurrentHashMap<>();
        }

        if (cacheMap != null) {
            if (map != null) {
                cacheMap.put(key, map);
            } else {
                cacheMap.remove(key);
            }
        }
    }

    /**
     * Returns null for an empty key, before any putCache, or when nothing is stored under the key.
     */
    public static AudioCacheMap getCache(String key) {
        if (key != null && key.length() > 0 && cacheMap != null) {
            return cacheMap.get(key);
        }
        return null;
    }

    /**
     * Starts the saver for the current file only when a status change or load happened after the
     * last confirmed save; startSaver still skips the save if that file is already being saved.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            System.currentTimeMillis();
            startSaver(currentFile, cache);
        }
    }

    /**
     * Static, and called from the loader receiver with the outer service as context. The flag is
     * written asynchronously with apply and read by hasNotFound, which makes mergeCache skip the
     * file from then on.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Rejects an empty name, a null map, and a file whose save is still in flight; savingFile
     * stays set until a SAVED, CANCELLED or ERROR result for that file arrives.
     * ContextCompat.startForegroundService uses startForegroundService on API 26 and later and
     * startService before that.
     */
    private void startSaver(String filename, AudioCacheMap items) {
        if (filename == null || filename.length() <= 0 || items == null || filename.equals(savingFile)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The saver picks the map up from the shared cache
        putCache(filename, items);
        intent.putExtra("com.mivorio.dev763603.app852071.extra.FILENAME", filename);

        savingFile = filename;
        android.support.v4.content.ContextCompat.startForegroundService(this, intent);
    }

    /**
     * If no map is stored for filename, a fresh map becomes current, optionally seeded with the
     * previous map's entries, is stored under filename, and a load from disk is started. If a map
     * is stored, it becomes current; with combineWithCurrent, the old current map's entries are
     * merged into it unless both are the same object.
     */
    private void switchCurrentFile(String filename, boolean combineWithCurrent) {
        AudioCacheMap cacheFor = getCache(filename);

        if (cacheFor == null) {
            AudioCacheMap previous = cache;
            cache = new AudioCacheMap(cacheDeleteCallback);
            // With combineWithCurrent, the entries of the previous map are carried over.
            if (combineWithCurrent && previous != null) {
                cache.mergeFrom(previous);
            }
            // The constructor already set deleteCallback, so only the status listener needs
            // attaching.
            cache.statusListener = statusCallback;
            // Stored before the load starts, so getCache(filename) returns this map until
            // something else is stored under that name.
            putCache(filename, cache);
            // No map in memory for this file, so load it from disk
            loadFile(filename);
        } else {
            // onDestroy sets both callbacks to null on the map it held, so a stored map gets this
            // service's callbacks again before it becomes current.
            cacheFor.deleteCallback = cacheDeleteCallback;
            cacheFor.statusListener = statusCallback;
            if (combineWithCurrent && cache != null && cacheFor != cache) {
                cacheFor.mergeFrom(cache);
            }
            cache = cacheFor;
        }

        // Downloads started from here on are tagged with this name.
        currentFile = filename;
    }

    /**
     * Skips empty names and a file that is already loading. loadingFile is cleared only by a
     * loader result, so until one arrives, another load of the same file does nothing. It does not
     * change currentFile, so the loader receiver drops a LOADED result for a file that is not
     * current.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev763603.app852071.extra.FILENAME", filename);

            loadingFile = filename;
            startService(intent);

            // Once this file's load has started, the saver receivers must not start it a second
            // time.
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * True only when lastChangeTime is strictly later; equal timestamps count as saved.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Builds the notification once and reuses it, so download() and the PROGRESS handler change
     * the same builder. Its channel id matches the channel onCreate creates on API 26 and later.
     */
    private NotificationCompat.Builder createNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    // *****************************************************************************************
    //                                          PUBLIC INTERFACE
    // *****************************************************************************************

    public final void setCurrentFile(String filename) {
        // filename must not be null, because its length is read directly; an empty name is
        // ignored. When cache is null, the block below is skipped and the switch happens without
        // saving or merging.
        if (filename.length() <= 0) {
            return;
        }

        if (cache != null) {
            if (filename.equals(currentFile)) {
                // Nothing to do here...
                return;
            }

            if (currentFile == null || currentFile.length() <= 0) {
                // No current file yet, so carry the current entries over
                switchCurrentFile(filename, true);
                return;
            }

            // Keep our copy in a cache
            putCache(currentFile, cache);
            // and save it to disk
            saveCache(currentFile);
        }

        // Switch to the new cache
        switchCurrentFile(filename, false);
    }

    /**
     * Saves whatever map is in cache under the given filename; with an empty name, startSaver does
     * nothing.
     */
    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * With no map, this returns CacheItem.empty() rather than null, while the lookups below return
     * false or an empty path.
     */
    public final CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        if (cache != null) {
            return cache.hasItem(key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (cache != null) {
            return cache.isCached(key);
        }
        return false;
    }

    public final String getCachePath(String key) {
        if (cache != null) {
            return cache.getPath(key);
        }

        return "";
    }

    /**
     * Returns true when the url is already pending, already cached on disk, or a new download was
     * started. Returns false for a null or empty url, a missing map, or unavailable storage. The
     * FileDownloader request carries the url, target path and currentFile as the owning cache, so
     * its result broadcasts can be matched in FileDownloaderReceiver.
     */
    public final boolean download(String url, boolean overwrite, boolean playAfterDownload, PendingIntent autoplay) {
        if (isPending(url)) {
            // Don't handle it twice!
            return true;
        }

        if (cache == null || url == null || url.length() <= 0) {
            return false;
        }

        // With overwrite false, an entry marked as cached whose file has gone falls through and is
        // downloaded again to a newly created path.
        if (!overwrite && cache.isCached(url)) {
            String cachePath = cache.getPath(url);
            File file = new File(cachePath);
            if (file.exists()) {
                // Already cached
                cache.setState(url, CacheItem.CacheState.READY);

                localBroadcast.sendBroadcast(new Intent().setAction("com.mivorio.dev763603.app852071.AudioCache.broadcast.ALREADY_IN_CACHE").addCategory(Intent
                        .CATEGORY_DEFAULT).putExtra("com.mivorio.dev763603.app852071.extra.FROM_URI", url).putExtra("com.mivorio.dev763603.app852071.extra.TO_PATH",
                        cachePath));

                // Yup, done here
                return true;
            }
        }

        if (CachePolicy.isStorageAvailable()) {
            // Only after the checks above, so an early return leaves no "Downloading" notification
            // up.
            Notification noti = createNotificationBuilder().setContentText("").build();
            // Counted before the downloader starts; the matching decrement happens in whichever
            // receiver sees the result.
            activeDownloads++;

            // Every download uses the same notification id, so concurrent downloads share one
            // notification.
            startForeground(R.id.audio_download_notification, noti);

            cache.setState(url, CacheItem.CacheState.QUEUED);

            File cacheDir = new File(cache.getDirectory());
            // Regardless, make sure it exists
            cacheDir.mkdirs();

            // A new path is created and stored for every download, overwrite included, and the
            // intent reads that path back from the map.
            String cachePath = cache.createPath(url);
            cache.setPath(url, cachePath);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.mivorio.dev763603.app852071.extra.FROM_URI", url);
            intent.putExtra("com.mivorio.dev763603.app852071.extra.TO_PATH", cache.getPath(url));
            intent.putExtra("com.mivorio.dev763603.app852071.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.mivorio.dev763603.app852071.extra.AUTOPLAY", playAfterDownload);
            // The tag is currentFile at call time. If the current file switches before the result
            // arrives, the receiver treats the result as not current and forwards DOWNLOADED to
            // AudioCacheUpdater.
            intent.putExtra("com.mivorio.dev763603.app852071.extra.AUDIO_CACHE_FILENAME", currentFile);
            intent.putExtra("com.mivorio.dev763603.app852071.extra.TIMESTAMP", System.currentTimeMillis());

            if (autoplay != null) {
                intent.putExtra("com.mivorio.dev763603.app852071.extra.AUTOPLAY_INTENT", autoplay);
            }

            // With overwrite, the downloader replaces a file already at the path.
            intent.putExtra("com.mivorio.dev763603.app852071.extra.OVERWRITE", overwrite);
            // For now it should be ok to reject html files
            ArrayList<String> mimeTypes = new ArrayList<>();
            mimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.mivorio.dev763603.app852071.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

            startService(intent);

            // Marked pending last. A repeat call with the same url then returns true at the
            // isPending check, without a second download or increment.
            trackPending(url);
            return true;
        }

        return false;
    }

    /**
     * A plain queue request: no overwrite and no autoplay.
     */
    public final boolean queueDownload(String url) {
        return download(url, false, false, null);
    }

    /**
     * Only asks the downloader to cancel; the state, pending set and counter change when its
     * CANCELLED broadcast comes back.
     */
    public final void cancelDownload(String url) {
        if (cache == null || url == null || url.length() <= 0) {
            return;
        }

        CacheItem.CacheState state = cache.getState(url);
        // Only need to bother if in downloading
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.mivorio.dev763603.app852071.FileDownloader.action.CANCEL", null, getApplicationContext(),
                    FileDownloader.class);
            intent.putExtra("com.mivorio.dev763603.app852071.extra.FROM_URI", url);
            intent.putExtra("com.mivorio.dev763603.app852071.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.mivorio.dev763603.app852071.extra.AUDIO_CACHE_FILENAME", currentFile);

            startService(intent);
        }
    }

    /**
     * filename must not be null. Files flagged by markNotFound and the current file are skipped.
     * The loader's LOADED result, marked MERGE_AND_DELETE, folds the file into the current map,
     * deletes the file and flags it so it is not merged twice.
     */
    public final void mergeCache(String filename) {
        if (filename.length() > 0 && !hasNotFound(filename) && !filename.equals(currentFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev763603.app852071.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev763603.app852071.extra.MERGE_AND_DELETE", true);

            startService(intent);
        }
    }

    /**
     * False for a null url, or when nothing is pending, since pendingUrls is null then.
     */
    final boolean isPending(String url) {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    /**
     * Reads the flag markNotFound writes, using the same preference file and key prefix; defaults
     * to false.
     */
    private boolean hasNotFound(String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + key, false);
            }
        }

        return false;
    }

    /**
     * Returns false when there is nothing to delete or it cannot be done: no map, an empty url,
     * unavailable storage, or an entry that is not cached. Returns true once the deletion is done
     * or started. An empty stored path returns true and leaves the entry untouched.
     */
    public final boolean deleteCache(final String url) {
        if (cache == null || url == null || url.length() <= 0 || !CachePolicy.isStorageAvailable()) {
            return false;
        }

        if (!cache.isCached(url)) {
            // Nothing to delete
            return false;
        }

        final String path = cache.getPath(url);
        if (path == null || path.length() <= 0) {
            return true;
        }

        File file = new File(path);
        if (file.exists()) {
            // The file is deleted in a DeleteFileTask, so the entry is updated only in its
            // callback. The callback reads the cache field when it runs, so it updates whichever
            // map is current at that moment.
            DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                @Override
                public final void onDeleted(boolean result) {
                    if (result) {
                        // The item stays in the map, marked not downloaded and READY, so it can be
                        // fetched again.
                        cache.setDownloaded(url, false);
                        cache.setState(url, CacheItem.CacheState.READY);
                        broadcastDeleted(url, path);
                    } else {
                        broadcastErrorFor(url, getString(R.string.unable_to_delete_file, path));
                    }
                }
            });

            task.execute(path);
            return true;
        } else {
            // A file that is already gone is treated as deleted, but no DELETED broadcast is sent
            // on this path.
            cache.setDownloaded(url, false);
            cache.setState(url, CacheItem.CacheState.READY);
            return true;
        }
    }

    /**
     * These setters write straight into the current map and do nothing when there is none.
     */
    public final void setProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setStatus(String filename, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setState(filename, status);
        }
    }

    public final void setDownloaded(String fileId, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(fileId, downloaded);
        }
    }

    /**
     * Adding a url that is already present leaves the set unchanged, so the DOWNLOADING handler
     * can re-add it without effect. The active-download counter is not touched here.
     */
    private void trackPending(String url) {
        if (pendingUrls == null) {
            pendingUrls = new android.support.v4.util.ArraySet<>();
        }

        pendingUrls.add(url);
    }

    // *****************************************************************************************
    //                                      BROADCAST FUNCTIONS
    // *****************************************************************************************

    final void broadcastCancelled(String filename) {
        // Sent for a cancelled save or load, so the extra holds a cache file name, not a url.
        localBroadcast.sendBroadcast(new Intent().setAction("com.mivorio.dev763603.app852071.AudioCache.broadcast.CANCELLED").addCategory(Intent.CATEGORY_DEFAULT).putExtra
                ("com.mivorio.dev763603.app852071.extra.FILENAME", filename));
    }

    /**
     * Carries an empty FILE extra, so listeners cannot tell which item failed. Used for saver
     * errors, loader errors and download errors that have no message.
     */
    final void broadcastError() {
        localBroadcast.sendBroadcast(new Intent().setAction("com.mivorio.dev763603.app852071.AudioCache.broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev763603.app852071.extra.FILE", ""));
    }

    final void broadcastErrorFor(String url, String message) {
        localBroadcast.sendBroadcast(new Intent().setAction("com.mivorio.dev763603.app852071.AudioCache.broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev763603.app852071.extra.ERROR_MESSAGE", message).putExtra("com.mivorio.dev763603.app852071.extra.FILE", url));
    }

    final void broadcastLoaded(String filename) {
        localBroadcast.sendBroadcast(new Intent().setAction("com.mivorio.dev763603.app852071.AudioCache.broadcast.LOADED").addCategory(Intent.CATEGORY_DEFAULT).putExtra
                ("com.mivorio.dev763603.app852071.extra.FILENAME", filename));
    }

    final void broadcastDeleted(String fromUrl, String toPath) {
        localBroadcast.sendBroadcast(new Intent().setAction("com.mivorio.dev763603.app852071.AudioCache.broadcast.DELETED").addCategory(Intent.CATEGORY_DEFAULT).putExtra
                ("com.mivorio.dev763603.app852071.extra.FROM_URI", fromUrl).putExtra("com.mivorio.dev763603.app852071.extra.TO_PATH", toPath));
    }

    final void broadcastDownloaded(String fromUrl, String toPath) {
        localBroadcast.sendBroadcast(new Intent().setAction("com.mivorio.dev763603.app852071.AudioCache.broadcast.DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT).putExtra
                ("com.mivorio.dev763603.app852071.extra.FROM_URI", fromUrl).putExtra("com.mivorio.dev763603.app852071.extra.TO_PATH", toPath));
    }

    /**
     * Handles FileDownloader results. Urls neither tagged with the current file nor present in the
     * current map are ignored, except that DOWNLOADED is still forwarded to AudioCacheUpdater and
     * a pending url is still released on CANCELLED or ERROR.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Each action has its own if test, but an intent has only one action, so only one block
         * runs.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String downloadFor = intent.getStringExtra("com.mivorio.dev763603.app852071.extra.AUDIO_CACHE_FILENAME");
            // True only when the result's tag equals currentFile at the moment it arrives.
            boolean currentFileRequests = downloadFor != null && downloadFor.equals(currentFile);

            if ("com.mivorio.dev763603.app852071.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Also handles a url held in the current map even when its tag names another file.
                String url = intent.getStringExtra("com.mivorio.dev763603.app852071.extra.FROM_URI");
                // At this moment, if its not in the cache, we either don't have it or it is greyed out
                // either way it doesn't matter what we do, so bail
                if (url != null && url.length() > 0
                        && (currentFileRequests || cache.hasItem(url))) {
                    String destPath = intent.getStringExtra("com.mivorio.dev763603.app852071.extra.TO_PATH");
                    // We haven't either yet (or again) so update it, either way
                    cache.setState(url, CacheItem.CacheState.DOWNLOADING);

                    // This will keep our notification alive until we know for certain its finished.
                    // But until we do actually get a success result, it might be lost for good!
                    trackPending(url);

                    localBroadcast.sendBroadcast(new Intent().setAction("com.mivorio.dev763603.app852071.AudioCache.broadcast.DOWNLOADING").addCategory(Intent
                            .CATEGORY_DEFAULT).putExtra("com.mivorio.dev763603.app852071.extra.FROM_URI",
                            url).putExtra("com.mivorio.dev763603.app852071.extra.TO_PATH", destPath));
                }
            }

            if ("com.mivorio.dev763603.app852071.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev763603.app852071.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // When the url is in the current map but tagged with another file, both this
                    // block and the updater forwarding below run.
                    if (currentFileRequests || cache.hasItem(url)) {
                        String destPath = intent.getStringExtra("com.mivorio.dev763603.app852071.extra.TO_PATH");
                        cache.setDownloaded(url, true);
                        cache.setState(url, CacheItem.CacheState.DOWNLOADED);

                        // A cancelled PendingIntent is ignored, and the download still counts as
                        // finished.
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev763603.app852071.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent intentoToStart = intent.getParcelableExtra("com.mivorio.dev763603.app852071.extra.AUTOPLAY_INTENT");
                            if (intentoToStart != null) {
                                try {
                                    intentoToStart.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Autoplay target is gone; ignore
                                }
                            }
                        }

                        // do we need to take this out of the download queue?
                        boolean cancelTimer = currentFileRequests || isPending(url);

                        // Remove the url from the pending downloads
                        if (pendingUrls != null) {
                            // cancelTimer was computed before this removal. Checking isPending
                            // after it would always give false, and the counter would never drop
                            // for urls that are pending but not tagged.
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(url, destPath);

                        if (cancelTimer) {
                            // Example: with two downloads running the counter is 2. The first
                            // DOWNLOADED makes it 1 and keeps the notification; the second makes
                            // it 0, saves if changed, and calls stopForeground(true), which also
                            // removes the notification.
                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                // Might as well save the cache...
                                saveIfChanged();

                                // Time to bail
                                stopForeground(true);
                            }
                        }
                    }

                    // Results tagged with another file, or not tagged, go to AudioCacheUpdater so
                    // that file's stored map can record the download. The checks below drop the
                    // request when the tag, url or path is empty.
                    if (!currentFileRequests) {
                        // Ask the updater to update the item
                        String destPath = intent.getStringExtra("com.mivorio.dev763603.app852071.extra.TO_PATH");
                        if (downloadFor != null && downloadFor.length() > 0 && url != null && url.length() > 0 && destPath
                                != null && destPath.length() > 0) {
                            // All incoming extras are copied, AUTOPLAY and AUTOPLAY_INTENT
                            // included, before the tag, key and path are set explicitly. The
                            // updater's result comes back to AudioCacheUpdaterReceiver.
                            Intent intent2 = new Intent("com.mivorio.dev763603.app852071.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                intent2.putExtras(intent.getExtras());
                            }
                            intent2.putExtra("com.mivorio.dev763603.app852071.extra.AUDIO_CACHE_FILENAME", downloadFor);
                            intent2.putExtra("com.mivorio.dev763603.app852071.extra.KEY", url);
                            intent2.putExtra("com.mivorio.dev763603.app852071.extra.PATH", destPath);

                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, intent2);
                        }
                    }
                }
            }

            if ("com.mivorio.dev763603.app852071.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev763603.app852071.extra.FROM_URI");
                if (url != null && url.length() > 0
                        && (currentFileRequests || cache.hasItem(url))) {
                    // Both default to 0 when the extra is missing.
                    long progress = intent.getLongExtra("com.mivorio.dev763603.app852071.extra.PROGRESS_BYTES", 0);
                    long size = intent.getLongExtra("com.mivorio.dev763603.app852071.extra.TOTAL_BYTES", 0);
                    String destPath = intent.getStringExtra("com.mivorio.dev763603.app852071.extra.TO_PATH");
                    // The notification shows only the last path segment. "/a/b/song.mp3" gives
                    // "song.mp3"; a path with only backslashes is split at the last backslash; a
                    // path with neither is shown whole.
                    String filename = "";
                    if (destPath != null) {
                        filename = destPath;
                        int slashIndex = filename.lastIndexOf('/');
                        if (slashIndex < 0) {
                            slashIndex = filename.lastIndexOf('\\');
                        }
                        if (slashIndex >= 0) {
                            filename = filename.substring(slashIndex + 1);
                        }
                    }

                    // Both byte counts are cast to int. setProgress takes the maximum first and
                    // the current value second, with indeterminate false.
                    Notification noti = createNotificationBuilder().setContentText(filename).setProgress((int)
                            size, (int) progress, false).build();

                    // Reusing the foreground notification id updates that notification in place
                    // instead of posting a second one.
                    notificationManager.notify(R.id.audio_download_notification, noti);
                }
            }

            // Unlike DOWNLOADED, a url that is only pending still gets cleaned up here. Its state
            // is set only when it is tagged or in the current map.
            if ("com.mivorio.dev763603.app852071.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev763603.app852071.extra.FROM_URI");
                if (url != null && url.length() > 0
                        && (currentFileRequests || cache.hasItem(url) || isPending(url))) {
                    if (currentFileRequests || cache.hasItem(url)) {
                        cache.setState(url, CacheItem.CacheState.CANCELLED);
                    }

                    if (currentFileRequests || isPending(url)) {
                        // Remove the url from the pending downloads
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        // Only tagged or pending urls lower the count, and clamping at zero keeps
                        // extra results from making it negative.
                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // Might as well save the cache...
                            saveIfChanged();

                            // Time to bail
                            stopForeground(true);
                        }
                    }
                }
            }

            // Follows CANCELLED, but sets the ERROR state and always sends an ERROR broadcast
            // before the pending cleanup.
            if ("com.mivorio.dev763603.app852071.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev763603.app852071.extra.FROM_URI");
                if (url != null && url.length() > 0
                        && (currentFileRequests || cache.hasItem(url) || isPending(url))) {
                    if (currentFileRequests || cache.hasItem(url)) {
                        cache.setState(url, CacheItem.CacheState.ERROR);
                    }

                    // @TODO Do something with more specific info
                    String message = intent.getStringExtra("com.mivorio.dev763603.app852071.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        // The url goes under FILE, as in the other ERROR, and the message under ERROR_MESSAGE.
                        broadcastErrorFor(url, message);
                    } else {
                        broadcastError();
                    }

                    if (currentFileRequests || isPending(url)) {
                        // Remove the url from the pending downloads
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // Might as well save the cache...
                            saveIfChanged();

                            // Time to bail
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Takes AudioCacheSaver results. A result counts only for the file named in savingFile, and
     * clearing savingFile afterwards lets the next save of any file start.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev763603.app852071.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev763603.app852071.extra.FILENAME");
                if (filename == null || !filename.equals(savingFile)) {
                    return;
                }

                // Only a successful save moves lastSaveTime, so after CANCELLED or ERROR
                // hasChanged stays true and the next saveIfChanged tries again. The time is taken
                // when the result arrives, not when the save began.
                lastSaveTime = System.currentTimeMillis();

                localBroadcast.sendBroadcast(new Intent().setAction("com.mivorio.dev763603.app852071.AudioCache.broadcast.SAVED").addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.mivorio.dev763603.app852071.extra.FILENAME", filename));

                savingFile = "";
                // Check if we're waiting to load some data next
                if (pendingFile != null && pendingFile.length() > 0) {
                    // loadFile clears pendingFile only when it starts a load. Clearing it here
                    // also covers a load skipped because that file was already loading.
                    loadFile(pendingFile);
                    pendingFile = "";
                }
            }

            if ("com.mivorio.dev763603.app852071.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev763603.app852071.extra.FILENAME");
                if (filename == null || !filename.equals(savingFile)) {
                    return;
                }

                broadcastCancelled(filename);

                savingFile = "";
                // Check if we're waiting to load some data next
                if (pendingFile != null && pendingFile.length() > 0) {
                    loadFile(pendingFile);
                    pendingFile = "";
                }
            }

            if ("com.mivorio.dev763603.app852071.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev763603.app852071.extra.FILENAME");
                if (filename == null || !filename.equals(savingFile)) {
                    return;
                }

                broadcastError();

                savingFile = "";
                // Check if we're waiting to load some data next
                if (pendingFile != null && pendingFile.length() > 0) {
                    loadFile(pendingFile);
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * Takes AudioCacheLoader results for two kinds of request. Normal loads from loadFile are
     * matched against loadingFile and currentFile; merges from mergeCache are marked with
     * MERGE_AND_DELETE.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev763603.app852071.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev763603.app852071.extra.FILENAME");
                if (filename == null || filename.length() <= 0) {
                    return;
                }

                // The merge path ignores loadingFile, since mergeCache never sets it.
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev763603.app852071.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    if (filename == null || filename.length() <= 0 || filename.equals
                            (currentFile)) {
                        return;
                    }

                    // The loaded map is read from the static store under filename. When none is
                    // there, the merge stops, and the source file is neither deleted nor flagged.
                    AudioCacheMap loadedCache = getCache(filename);
                    if (loadedCache == null) {
                        // Something is off here, bail
                        return;
                    }

                    if (loadedCache != null) {
                        loadedCache.deleteCallback = cacheDeleteCallback;
                        loadedCache.statusListener = statusCallback;

                        // The current map's entries are merged into the loaded map, which then
                        // becomes current while the current file name stays the same.
                        if (loadedCache != cache && cache != null) {
                            loadedCache.mergeFrom(cache);
                        }
                        cache = loadedCache;

                        // Keep the merged map under the current file's name
                        putCache(currentFile, cache);
                    }

                    // getFileStreamPath resolves the name inside the app's private files
                    // directory. The file is deleted in the background and the result is ignored.
                    File file = getFileStreamPath(filename);
                    final String path = file.getAbsolutePath();

                    if (file.exists()) {
                        DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                            @Override
                            public final void onDeleted(boolean result) {
                            }
                        });

                        task.execute(path);
                    }

                    // Flagged even when no file existed, so mergeCache never requests this name
                    // again.
                    markNotFound(AudioCacheService.this, filename);

                    if (filename != null && filename.length() > 0 && cacheMap != null) {
                        // Removed so that a later switchCurrentFile to this name does not pick up
                        // the map that is now current.
                        cacheMap.remove(filename);
                    }

                    // Marks the merged map as changed, so the next saveIfChanged writes it under
                    // the current file.
                    lastChangeTime = System.currentTimeMillis();

                    broadcastLoaded(filename);
                    return;
                }

                // Make sure we're still looking for this
                if (!filename.equals(currentFile)) {
                    // loadingFile is cleared, so a later load of this file goes ahead.
                    if (filename.equals(loadingFile)) {
                        loadingFile = "";
                    }
                    return;
                }

                // switchCurrentFile runs while loadingFile still holds this name, so if it finds
                // no stored map and calls loadFile, that call is skipped as a duplicate. If the
                // stored map differs from cache, the entries gathered since the switch are merged
                // into it.
                switchCurrentFile(filename, true);

                if (filename.equals(pendingFile)) {
                    pendingFile = "";
                }

                // A freshly loaded map counts as changed, so the next saveIfChanged writes it back
                // even with no further status changes.
                lastChangeTime = System.currentTimeMillis();

                broadcastLoaded(filename);

                // Cleared last, so a new load of this file is accepted only after the switch above
                // has finished.
                loadingFile = "";
            }

            // A cancelled load leaves currentFile and the map that switchCurrentFile created in
            // place; only loadingFile is cleared.
            if ("com.mivorio.dev763603.app852071.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev763603.app852071.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFile)) {
                    return;
                }

                broadcastCancelled(filename);

                loadingFile = "";
            }

            if ("com.mivorio.dev763603.app852071.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev763603.app852071.extra.FILENAME");

                // For a merge, the missing file is flagged so mergeCache stops requesting it.
                // filename may be null here, and markNotFound ignores that.
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev763603.app852071.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }

                if (filename == null || !filename.equals(loadingFile)) {
                    return;
                }

                broadcastError();

                loadingFile = "";
            }

            if ("com.mivorio.dev763603.app852071.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev763603.app852071.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev763603.app852071.extra.MERGE_AND_DELETE", false);
                // For merges this check is skipped and the next block returns, so merge errors
                // neither broadcast nor clear loadingFile.
                if (!mergeAndDelete && (filename == null || !filename.equals(loadingFile))) {
                    return;
                }
                if (mergeAndDelete) {
                    // Errors while merging are ignored
                    return;
                }

                broadcastError();

                loadingFile = "";
            }
        }
    }

    /**
     * Takes AudioCacheUpdater results for downloads forwarded by FileDownloaderReceiver. Only keys
     * still in pendingUrls change the counter, so a download already counted on DOWNLOADED is not
     * counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev763603.app852071.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev763603.app852071.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }

                // path may be null; it is passed on unchanged in the DOWNLOADED broadcast.
                String path = intent.getStringExtra("com.mivorio.dev763603.app852071.extra.PATH");

                boolean autoplay = intent.getBooleanExtra("com.mivorio.dev763603.app852071.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent intentoToStart = intent.getParcelableExtra("com.mivorio.dev763603.app852071.extra.AUTOPLAY_INTENT");
                    if (intentoToStart != null) {
                        try {
                            intentoToStart.send();
                        } catch (PendingIntent.CanceledException e) {
                            // Autoplay target is gone; ignore
                        }
                    }
                }

                // A key still pending here was not released by the DOWNLOADED handler, so this
                // result ends the download: release, broadcast, decrement.
                if (isPending(key)) {
                    // Remove the url from the pending downloads
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    broadcastDownloaded(key, path);

                    activeDownloads--;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                } else if (cache == null || !cache.isCached(key)) {
                    // Not one of ours, just report it
                    // (a url the current map holds was reported on the downloader's DOWNLOADED).
                    broadcastDownloaded(key, path);
                }
            }

            // CANCELLED and ERROR only release a pending key and lower the counter; neither one
            // broadcasts or touches the map.
            if ("com.mivorio.dev763603.app852071.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev763603.app852071.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }

                // Don't care if its ours, just make sure if it is we cleanup
                if (isPending(key)) {
                    // Remove the url from the pending downloads
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    activeDownloads--;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }

            if ("com.mivorio.dev763603.app852071.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev763603.app852071.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }

                // Don't care if its ours, just make sure if it is we cleanup
                if (isPending(key)) {
                    // Remove the url from the pending downloads
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    activeDownloads--;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }
        }
    }

    // *****************************************************************************************
    //                                      SERVICE FUNCTIONS
    // *****************************************************************************************

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcast = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Setup support for channels as well
        if (Build.VERSION.SDK_INT >= 26) {
            // Create the notification channel
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // This keeps the notification off a secure lock screen.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing map, or the shared EMPTY map, with a fresh one, so the public methods
        // have a map of their own to write to.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(cacheDeleteCallback);
        }
        cache.statusListener = statusCallback;

        // Setup our filters and handlers for the downloader
        if (downloaderReceiver == null) {
            // Each receiver is registered only while its field is null. onDestroy unregisters and
            // nulls it, so each receiver has at most one registration.
            IntentFilter filter = new IntentFilter("com.mivorio.dev763603.app852071.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev763603.app852071.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev763603.app852071.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev763603.app852071.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev763603.app852071.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Setup our filters and handlers for the saver
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev763603.app852071.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev763603.app852071.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev763603.app852071.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, filter);

                // Resets the in-flight save marker along with registration; it starts out null
                // from the field declaration.
                savingFile = "";
            }
        }

        // Setup our filters and handlers for the loader
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev763603.app852071.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev763603.app852071.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev763603.app852071.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev763603.app852071.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, filter);

                loadingFile = "";
            }
        }

        // Setup our filters and handlers for the updater
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev763603.app852071.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev763603.app852071.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev763603.app852071.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Every start intent must carry an action, because equals is called on it directly; unknown
     * actions are ignored. START_NOT_STICKY means the system does not recreate the service after
     * killing it unless start requests are still waiting.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev763603.app852071.AudioCache.action.START")) {
            // Nothing to do, the service is running
        } else if (action.equals("com.mivorio.dev763603.app852071.AudioCache.action.SAVE_CACHE")) {
            // With no name and no current file, filename stays null or empty and startSaver does
            // nothing.
            String filename = intent.getStringExtra("com.mivorio.dev763603.app852071.extra.FILENAME");
            if (filename == null || filename.length() <= 0) {
                // We have to use *something*
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev763603.app852071.extra.ONLY_IF_CHANGED", false);

            // Without ONLY_IF_CHANGED the save runs even when nothing changed; startSaver still
            // skips a file that is already being saved.
            if (!onlyIfChanged || hasChanged()) {
                saveCache(filename);
            }
        } else if (action.equals("com.mivorio.dev763603.app852071.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev763603.app852071.extra.FILENAME");
            if (filename == null || filename.length() <= 0) {
                // Shouldn't happen, but we can just look for a default
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }

            // Loads without switching currentFile, so unless filename is the current file, the
            // loader receiver discards the result.
            loadFile(filename);
        } else if (action.equals("com.mivorio.dev763603.app852071.AudioCache.action.SET_ITEM")) {
            // Item updates are not handled here
        } else if (action.equals("com.mivorio.dev763603.app852071.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.mivorio.dev763603.app852071.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev763603.app852071.extra.OVERWRITE", false);
            boolean playAfterDownload = intent.getBooleanExtra("com.mivorio.dev763603.app852071.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev763603.app852071.extra.AUTOPLAY_INTENT");

            // The return value is dropped, so a refused download sends no broadcast from here.
            download(url, overwrite, playAfterDownload, autoplayIntent);
        } else if (action.equals("com.mivorio.dev763603.app852071.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.mivorio.dev763603.app852071.extra.FROM_URI");

            deleteCache(url);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again later.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no further results change state while the service shuts
        // down.
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            // Clearing savingFile before saveIfChanged stops a save already in flight from
            // blocking this last one.
            savingFile = "";
        }

        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFile = "";
        }

        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The saver's result for this save arrives after saverReceiver is unregistered, so it does
        // not update lastSaveTime.
        saveIfChanged();

        // Detach the callbacks from the map
        if (cache != null) {
            // The map may remain in the static store, so its callbacks are dropped and it no
            // longer calls into this destroyed service.
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;

        super.onDestroy();
    }
}
