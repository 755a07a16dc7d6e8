package com.mivorio.dev763603.app852071;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the control buttons and as item-click and context-menu listener for
 * PlaylistAdapter; refreshAdapter passes this instance to the adapter for those roles.
 */
public class Audio421162 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's own playlist. It can be replaced by the service's instance when both describe
     * the same playlist, by the manager's result after a load or expand, or by one built from
     * resources in onCreate.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;
    private BlinkTimer blinkHelper;
    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop;
     * playTrackAt and onStart bind only while it is false.
     */
    private boolean serviceBound;
    /**
     * When true, refreshAdapter or onServiceConnected starts track 0 and then clears it; onCreate
     * resets it to false.
     */
    private boolean pendingAutoPlay;
    private boolean cacheBound;
    /**
     * Whether the track resource arrays describe an expandable playlist. It picks
     * load-through-manager over build-from-resources in onCreate, and drives the save in onStop
     * and the reload in onRestart; it survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    private PlayerType playerType;
    /**
     * Item whose info is being fetched for the progress dialog (id 3); saved as a parcelable so an
     * interrupted fetch restarts after recreation.
     */
    AudioItem pendingItem;
    /**
     * Content view of the track info dialog (id 2), inflated in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View infoDialog;
    /**
     * Fields shown by the track info dialog; they are filled by showTrackInfo or the metadata
     * listener, kept in the saved state, and an empty or null field hides its section.
     */
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * The fetch currently running for the info dialog; cancelled when the progress dialog is
     * cancelled and in onDestroy.
     */
    InfoTask infoTask;
    /**
     * URI of the last live stream whose info page came back null; isNewBadHtml compares against it
     * so that stream skips the download next time.
     */
    volatile String lastBadHtml;
    private LocalBroadcastManager broadcastManager;
    private Audio421162.AudioServiceReceiver audioServiceReceiver;
    private Audio421162.SetRingtoneReceiver setRingtoneReceiver;
    private Audio421162.PlaylistManagerReceiver playlistManagerReceiver;
    private Audio421162.CacheSyncTask cacheSyncTask;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioCacheCallbacks cacheCallbacks;
    private Toast toast;
    /**
     * Colours used to tint the controls: the primary colour for play, pause, prev, next, times and
     * title, the accent colour for shuffle and repeat while off. applyThemeColors replaces the
     * constructor's initial values.
     */
    private int primaryColor;
    private int accentColor;
    private int toolbarColor;
    /**
     * Gates for the context-menu entries and their handlers; all start true in the constructor.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareVisible;
    /**
     * -1 until onCreate stores AppLabels.getLabelId; it picks the label used in the fallback share
     * text.
     */
    int themeIndex;

    /**
     * Sets defaults and builds the callbacks as fields (both service connections, the blink timer,
     * the progress updater), so they already exist when onStart binds and the receivers first use
     * them.
     */
    public Audio421162() {
        this.themeIndex = -1;
        this.pendingPermissionRequest = -1;
        this.pendingPermissionType = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.primaryColor = -536870913;
        this.accentColor = -536870913;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.ringtoneAllowed = true;
        this.notificationAllowed = true;
        this.alarmAllowed = true;
        this.shareAllowed = true;
        this.shareVisible = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.rotation = -1;
        this.autoPlayTrack = -1;
        // Called when the AudioService binding completes; it must finish reconciling playlists
        // before any auto-play starts a track.
        this.serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder must be a ServiceBinder; its reference may yield null, which the
                // later checks allow for.
                ServiceBinder b = (ServiceBinder)binder;
                Audio421162.this.audioService = (AudioService)b.serviceReference.get();
                Audio421162.this.serviceBound = true;
                Audio421162.this.updateControls();
                // When the service is paused on this activity's playlist, the elapsed time blinks
                // straight away instead of waiting for a state broadcast.
                if(Audio421162.this.audioService != null && Audio421162.this.isServicePlayingPlaylist() && Audio421162.this.audioService.getState() == AudioService.PlayerState.Paused) {
                    Audio421162.this.startBlink();
                }

                // Reconciliation: if the service already holds a non-empty playlist that is the
                // same playlist, the activity adopts the service's instance, so current index and
                // player state are shared by one object. If the service holds none or an empty
                // one, the service takes the activity's playlist. A different non-empty service
                // playlist is left alone.
                if(Audio421162.this.playlist != null && Audio421162.this.audioService != null) {
                    Playlist servicePlaylist = Audio421162.this.audioService.getPlaylist();
                    if(servicePlaylist != null && servicePlaylist.size() != 0) {
                        if(Audio421162.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Audio421162.this.playlist = servicePlaylist;
                            // After a handover the retry counter is reset and auto-resume is
                            // turned off, so the service does not resume on its own.
                            Audio421162.this.audioService.retryCount = 0;
                            Audio421162.this.audioService.setAutoResume(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)Audio421162.this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // The service had no usable playlist, so it receives this one with the
                        // same reset of retries and auto-resume.
                        Audio421162.this.audioService.setPlaylist(Audio421162.this.playlist);
                        Audio421162.this.audioService.retryCount = 0;
                        Audio421162.this.audioService.setAutoResume(false);
                    }

                    // A track index from the launching intent wins over pendingAutoPlay, and both
                    // are cleared so auto-play fires once. For example, AutoPlayTrack=3 calls
                    // playTrackAt(3) and sets autoPlayTrack back to -1. If playlist was still null
                    // at connection time, refreshAdapter handles auto-play later.
                    if(Audio421162.this.autoPlayTrack >= 0) {
                        Audio421162.this.playTrackAt(Audio421162.this.autoPlayTrack);
                        Audio421162.this.autoPlayTrack = -1;
                        Audio421162.this.pendingAutoPlay = false;
                    } else if(Audio421162.this.pendingAutoPlay) {
                        Audio421162.this.playTrackAt(0);
                        Audio421162.this.pendingAutoPlay = false;
                    }
                }

                // Reads shuffle and repeat afresh, since the preferences or the adopted playlist
                // may differ from what the indicators show.
                Audio421162.this.updateModeIndicators();
            }

            // Only clears the bound flag; audioService keeps its last reference until onDestroy
            // clears it.
            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Audio421162.this.serviceBound = false;
            }
        };
        // Connection to AudioCacheService: on connect it records the service, points it at the
        // shared cache file and merges this activity's own cache file into it.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                ServiceBinder b = (ServiceBinder)binder;
                Audio421162.this.cacheService = (AudioCacheService)b.serviceReference.get();
                Audio421162.this.cacheBound = true;
                Audio421162.this.cacheService.setCurrentFile("audio_cache.dat");
                Audio421162.this.cacheService.mergeCache("Audio421162_cache.dat");
            }

            // Dropping the connection also drops cacheCallbacks.
            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Audio421162.this.cacheBound = false;
                Audio421162.this.cacheCallbacks = null;
            }
        };
        // Each tick flips the elapsed-time view between visible and invisible to show a
        // paused track. stopBlink leaves it visible.
        this.blinkHelper = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // The view may not be looked up yet, since setCurrentTimeText finds it lazily;
                // ticks are ignored until then.
                if(Audio421162.this.currentTimeView != null) {
                    if(Audio421162.this.blinkVisible) {
                        Audio421162.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio421162.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    // The flag flips after it is applied, and it starts false. So the first tick
                    // hides the time, the second shows it, and so on.
                    Audio421162.this.blinkVisible = !Audio421162.this.blinkVisible;
                }
            }
        });
        // Refreshes the seek bar and elapsed time once, then reposts itself one second later only
        // while the service reports playing, so the chain ends by itself on pause or stop.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if(Audio421162.this.audioService != null && Audio421162.this.seekBar != null) {
                    int position = Audio421162.this.audioService.getCurrentPosition();
                    // -1 means the service has no position; the time text falls back to 0:00.
                    if(position != -1) {
                        Audio421162.this.seekBar.setProgress(position);
                        Audio421162.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio421162.this.seekBar.setProgress(position);
                        Audio421162.this.setCurrentTimeText("0:00");
                    }

                    // Posting on the seek bar ties the callback to that view's message queue;
                    // updateControls starts the chain with the same one-second delay.
                    if(Audio421162.this.audioService.isPlaying()) {
                        Audio421162.this.seekBar.postDelayed(Audio421162.this.progressUpdater, 1000L);
                    }

                }
            }
        };
    }

    /**
     * Handles the playlist manager's broadcasts for load, expand, save and error results;
     * registered in onStart and unregistered in onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev763603.app852071.Audio421162.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's playlist with
                // the old activity playlist. It is also true when the service has no playlist at
                // all, and false when there is no service.
                boolean sameAsService = Audio421162.this.audioService != null && (Audio421162.this.audioService.getPlaylist() == null || Audio421162.this.audioService.getPlaylist().isSamePlaylist(Audio421162.this.playlist));
                // Modes come from the preferences before the loaded playlist is installed, so the
                // user's current shuffle and repeat override whatever the stored playlist carried.
                Playlist.RepeatMode repeatMode = Audio421162.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio421162.this.getShuffleMode();
                // The manager hands the result over through a static holder rather than in the
                // intent; a null result leaves everything as it was.
                Playlist loaded = Audio421162_PlaylistManager.getCurrentPlaylist();
                if(loaded != null) {
                    Audio421162.this.playlist = loaded;
                    Audio421162.this.playlist.repeatMode = repeatMode;
                    Audio421162.this.playlist.shuffleMode = shuffleMode;
                    // Carries the service's current index and player state into the new playlist,
                    // then hands it to the service, before the list is redrawn.
                    Audio421162.this.syncServicePlaylist(Audio421162.this.playlist);
                    Audio421162.this.refreshAdapter();
                    Audio421162.this.updateModeIndicators();
                    // Writes the freshly loaded playlist back through the manager's SAVE action,
                    // along with the modes just applied.
                    Audio421162.this.savePlaylist();
                    // When the service was on the old version of this playlist, or had none, it is
                    // pointed at the new instance with a fresh retry count.
                    if(sameAsService) {
                        Audio421162.this.audioService.setPlaylist(Audio421162.this.playlist);
                        Audio421162.this.audioService.retryCount = 0;
                    }

                    Audio421162.this.updateControls();
                    // The blink resumes if the service turns out to be paused on this playlist
                    // after the swap.
                    if(Audio421162.this.audioService != null && Audio421162.this.isServicePlayingPlaylist() && Audio421162.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        Audio421162.this.startBlink();
                    }
                }
            } else if("com.mivorio.dev763603.app852071.Audio421162.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager found no saved playlist to load, so it is rebuilt from the resource
                // arrays through EXPAND.
                Audio421162.this.expandPlaylist();
            } else if("com.mivorio.dev763603.app852071.Audio421162.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, without the extra save, since expandPlaylist already
                // asks the manager to save after expanding.
                boolean sameAsService = Audio421162.this.audioService != null && (Audio421162.this.audioService.getPlaylist() == null || Audio421162.this.audioService.getPlaylist().isSamePlaylist(Audio421162.this.playlist));
                Playlist.RepeatMode repeatMode = Audio421162.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio421162.this.getShuffleMode();
                Playlist loaded = Audio421162_PlaylistManager.getCurrentPlaylist();
                if(loaded != null) {
                    Audio421162.this.playlist = loaded;
                    Audio421162.this.playlist.repeatMode = repeatMode;
                    Audio421162.this.playlist.shuffleMode = shuffleMode;
                    Audio421162.this.syncServicePlaylist(Audio421162.this.playlist);
                    Audio421162.this.refreshAdapter();
                    Audio421162.this.updateModeIndicators();
                    if(sameAsService) {
                        Audio421162.this.audioService.setPlaylist(Audio421162.this.playlist);
                        Audio421162.this.audioService.retryCount = 0;
                    }
                }

                // The refresh spinner is hidden here even when the manager returned no playlist.
                Audio421162.this.hideRefreshProgress();
            } else if(!"com.mivorio.dev763603.app852071.Audio421162.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev763603.app852071.Audio421162.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus name; valueOf throws on any other
                // string. Only an expansion error has a visible effect: the spinner shown by
                // expandPlaylist is hidden.
                String status = intent.getStringExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.STATUS");
                if(status != null) {
                    PlaylistStatus error = PlaylistStatus.valueOf(status);
                    switch(error) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            Audio421162.this.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Registered in onStart for the ringtone service's result actions, RINGTONE_SET and ERROR.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev763603.app852071.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev763603.app852071.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Follows playback broadcasts from AudioService and mirrors them in the seek bar, times,
     * title, play/pause buttons and list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service's playlist is not this activity's, so
            // playback started from another screen does not drive these controls.
            if(!Audio421162.this.isServicePlayingPlaylist()) {
                return;
            }

            if("com.mivorio.dev763603.app852071.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev763603.app852071.extra.STATE");
                intent.getIntExtra("com.mivorio.dev763603.app852071.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and name a PlayerState; Enum.valueOf throws for
                // null or an unknown name.
                switch(AudioService.PlayerState.valueOf(state)) {
                    // A track is starting: the title takes the service's now-playing text, pause
                    // shows, blinking stops and position resets to 0:00.
                    case Preparing:
                        if(Audio421162.this.audioService != null) {
                            Audio421162.this.setTitleText(Audio421162.this.audioService.getNowPlayingText());
                        }

                        Audio421162.this.updatePlayPauseButtons(true);
                        Audio421162.this.stopBlink();
                        if(Audio421162.this.seekBar != null) {
                            Audio421162.this.seekBar.setProgress(0);
                        }

                        Audio421162.this.setCurrentTimeText("0:00");
                        break;
                    // The no-track text is kept; any other title is cleared when playback stops.
                    case Stopped:
                        Audio421162.this.resetSeekBar();
                        Audio421162.this.updatePlayPauseButtons(false);
                        Audio421162.this.stopBlink();
                        if(Audio421162.this.statusText != null && !Audio421162.this.statusText.equals(Audio421162.this.getString(R.string.no_track))) {
                            Audio421162.this.setTitleText("");
                        }
                        break;
                    // updateControls re-reads duration and position and restarts the one-second
                    // progress updater.
                    case Playing:
                        Audio421162.this.updateControls();
                        Audio421162.this.updatePlayPauseButtons(true);
                        Audio421162.this.stopBlink();
                        break;
                    // The play button comes back and the elapsed time blinks until playback
                    // resumes or stops.
                    case Paused:
                        Audio421162.this.updatePlayPauseButtons(false);
                        Audio421162.this.startBlink();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after any state change so their play-state markers match the
                // service.
                RecyclerView.Adapter adapter = Audio421162.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // The seek position extra defaults to 0 when absent; bar and time text move together.
            if("com.mivorio.dev763603.app852071.broadcast.POSITION_CHANGED".equals(action)) {
                if(Audio421162.this.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev763603.app852071.extra.SEEK_POSITION", 0);
                    Audio421162.this.seekBar.setProgress(position);
                    Audio421162.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }

            // An empty or missing text becomes the no-track string. A non-empty text is replaced
            // by "" while the service is stopped and the title is not already the no-track string;
            // for example, a leftover station name arriving after stop blanks the title instead of
            // showing it.
            if("com.mivorio.dev763603.app852071.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev763603.app852071.extra.NOW_PLAYING_TEXT");
                if(text != null && text.length() != 0) {
                    if(Audio421162.this.audioService != null && Audio421162.this.audioService.getState() == AudioService.PlayerState.Stopped && Audio421162.this.statusText != null && !Audio421162.this.statusText.equals(Audio421162.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio421162.this.getString(R.string.no_track);
                }

                Audio421162.this.setTitleText(text);
                return;
            }

            // An ERROR broadcast puts its message, when present, into the title line.
            if(!"com.mivorio.dev763603.app852071.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev763603.app852071.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev763603.app852071.extra.ERROR_MESSAGE");
                if(message != null) {
                    Audio421162.this.setTitleText(message);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's entries for each playlist track with the files on disk and
     * with the service's current track, and reports whether anything changed. The activity field
     * must be set before execute; onStop cancels a running task.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Target activity; every field access in doInBackground and onPostExecute goes through it.
         */
        Audio421162 activity;

        /**
         * Returns Boolean true when any cache entry was updated, which tells onPostExecute to
         * redraw the list.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if(playlist != null && activity.cacheService != null) {
                // Storage availability and the auto-download setting are read once per run and
                // applied to every track.
                boolean storageAvailable = CachePolicy.isStorageAvailable();
                boolean canDownload = CachePolicy.isAutoDownloadEnabled();
                if(activity.audioService != null) {
                    // The current-track checks below apply only when the service is playing this
                    // very playlist.
                    boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in for the current item when the playlists differ,
                    // so isSameAs below compares against that placeholder.
                    AudioItem current = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each pass so a cancel from onStop ends it
                    // between tracks.
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if(track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(current);
                            if(activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A downloaded flag with no file behind it, or with storage
                                // unavailable, is cleared.
                                if(cacheItem.downloaded) {
                                    if(!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An entry whose state says DOWNLOADED but whose flag is unset
                                    // gets the flag if the file exists; otherwise its state drops
                                    // back to NONE.
                                    if(storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Queued entries are handed to the download queue again when
                                // auto-download is on, but only for downloadable, non-live tracks.
                                CacheItem.CacheState state = cacheItem.state;
                                if(canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if(track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(track.uri);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isServicePlaylist || !isCurrent)) {
                                    // A PLAYING or STREAMING mark left on any track other than the
                                    // service's current one is reset to STOPPED.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state the entry is
                            // left untouched and the loop moves on.
                            if(isServicePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // Neither playing nor paused, for example stopped, so this
                                    // track's status is left unchanged.
                                    if(!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                service.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file-versus-flag reconciliation runs;
                    // player-state marks are left alone.
                    int count = activity.playlist.size();
                    changed = false;
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if(track != null) {
                            String uri = track.uri;
                            if(activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if(cacheItem.downloaded) {
                                    if(storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if(storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if(activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // The result is boxed because the task is declared with raw Object types.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the task was not cancelled and something changed; the cast
         * relies on doInBackground returning a Boolean.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if(!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static boolean isEnabled;

    static {
        Audio421162.isEnabled = true;
    }

    /**
     * Created once per class load; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static MivorioActivity.ParentChecker parentChecker;

    static {
        Audio421162.parentChecker = new MivorioActivity.ParentChecker();
    }
    /**
     * Visibility the next blink tick applies; starts false in the constructor.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor, so posted runnables run on the looper of the thread that
     * constructed the activity.
     */
    private final Handler handler;
    /**
     * Set when the refresh spinner is requested before the options menu exists;
     * onCreateOptionsMenu replays it. It is saved across recreation.
     */
    private boolean refreshInProgress;
    private MenuItem refreshItem;
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int rotation;
    /**
     * Set when bindService is called and cleared in onStop, so onStart does not bind again while a
     * bind is still pending.
     */
    private boolean serviceBindRequested;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is reset
     * to -1 once used.
     */
    private int autoPlayTrack;
    private ServiceConnection serviceConnection;
    /**
     * Last text given to the title view, kept even when the view is missing; other code compares
     * it with the no-track string.
     */
    private String statusText;
    /**
     * Request code of the ringtone flow in progress: 1 ringtone, 2 notification, 3 alarm; -1 when
     * none is pending.
     */
    private int pendingPermissionRequest;
    /**
     * Holds the playlist position passed as the type argument of the permission helpers, later
     * handed to setRingtoneFromItem as the track position; -1 when none.
     */
    private int pendingPermissionType;
    private ServiceConnection cacheConnection;
    /**
     * Whether the options menu keeps the refresh item; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be on screen; saved so the dialog's content is
     * rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Progress tick built in the constructor; see its body there.
     */
    private Runnable progressUpdater;

    /**
     * Builds the share text for one item. A title gets any non-empty album, artist and year in
     * parentheses, comma-separated in that order; for example "Intro", album "Live", artist
     * "Band", no year gives "Intro (Live, Band)". Remote items then get a space and the URI
     * appended. With no title the URI alone is used.
     */
    private String buildTrackDescription(AudioItem info) {
        String description = "";
        if(info != null) {
            String title = info.title;
            if(title != null && title.length() > 0) {
                String album = info.album;
                String artist = info.artist;
                String year = info.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses appear only when at least one of album, artist or year is
                // non-empty; a bare title stays as it is.
                if(hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if(hasAlbum) {
                        title = title + album;
                        if(hasArtist) {
                            title = title + ", " + artist;
                        }

                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    } else if(hasArtist) {
                        title = title + artist;
                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    } else if(hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                description = title;
                // For remote items the URI is appended, so shared text points at the stream.
                if(info.isRemote()) {
                    if(title.length() > 0) {
                        description = title + " ";
                    }

                    description = description + info.uri;
                }
            } else {
                // No title: falls back to the URI, or stays empty when that is empty too.
                String url = info.uri;
                if(url != null && url.length() > 0) {
                    description = info.uri;
                }
            }
        }

        // The description is always wrapped in the listening_to format string, even when it is
        // empty.
        return this.getString(R.string.listening_to, description);
    }

    /**
     * Below API 23 no runtime grant exists for system settings, so the answer is true; from 23 on
     * it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if(Build.VERSION.SDK_INT >= 23) {
            boolean actual = Settings.System.canWrite(this);
            result = actual;
        }

        return result;
    }

    /**
     * False when no cache service is bound or the name is null or empty; otherwise the name is
     * resolved through the cache service's cache path and checked on disk.
     */
    private boolean cachedFileExists(String path) {
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getCachePath(path)).exists();
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to rebuild the playlist from the track resource arrays and save it
     * afterwards; the result comes back as PLAYLIST_EXPANDED or ERROR. The refresh spinner is
     * shown until then.
     */
    private void expandPlaylist() {
        Intent service = new Intent("com.mivorio.dev763603.app852071.Audio421162.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio421162_PlaylistManager.class);
        // The expander carries path, expand policy, current shuffle and repeat modes, and the
        // activity class name as id. The empty playlist it builds is set as the manager's current
        // playlist before the service starts.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio421162/playlist_852071_763603_421162";
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.id = this.getClass().getName();
        Playlist ptl = expander.build();
        // Set before startService in this method, so it is already in place when the service is
        // started.
        Audio421162_PlaylistManager.setCurrentPlaylist(ptl);
        service.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.FILES_RES_ID", R.array.Audio421162_track_files);
        service.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio421162_track_titles);
        service.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio421162_track_descriptions);
        service.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio421162_track_types);
        service.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.FILENAME", "Audio421162_playlist.json");
        // Requests a save once expansion finishes, which is why the EXPANDED branch of the
        // receiver skips its own save.
        service.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(service);
        this.showRefreshProgress();
    }

    /**
     * Preference file holding REPEAT_MODE and PLAYLIST_MODE; the scroll position and track index
     * go into getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev763603.app852071.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored mode name wins, defaulting to OFF when nothing is stored. The playlist and the
     * service are consulted only when no preferences object is available. A stored string that is
     * not a RepeatMode name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode;
        if(prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }

        if(repeatMode == null) {
            if(this.playlist != null) {
                return this.playlist.repeatMode;
            }

            if(this.audioService != null) {
                return this.audioService.getRepeatMode();
            }

            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Maps the ringtone type code used by setRingtoneFromItem (1, 2 or 4) to its label for toasts;
     * any other code throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch(type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return this.getString(resId);
    }

    /**
     * Same order as getRepeatMode: the stored PLAYLIST_MODE name, defaulting to SEQUENTIAL, and
     * the playlist or service only when no preferences object is available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if(prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }

        if(shuffleMode == null) {
            if(this.playlist != null) {
                return this.playlist.shuffleMode;
            }

            if(this.audioService != null) {
                return this.audioService.getShuffleMode();
            }

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * "phone" is the telephony service name; phone type 0 means the device has no phone radio. A
     * missing TelephonyManager counts as telephony present.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
        return tm == null || tm.getPhoneType() != 0;
    }

    /**
     * Collapses the refresh action view when the menu item exists and clears the pending flag in
     * every case.
     */
    private void hideRefreshProgress() {
        MenuItem refreshItem = this.refreshItem;
        if(refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        this.refreshInProgress = false;
    }

    /**
     * True for a non-null URI that differs from the last failed one. For example, with lastBadHtml
     * "u1", asking for "u1" returns false and the info dialog opens without a download; asking for
     * "u2" returns true.
     */
    private boolean isNewBadHtml(String html) {
        boolean isNew;
        if(html != null && !html.equals(this.lastBadHtml)) {
            isNew = true;
        } else {
            isNew = false;
        }

        return isNew;
    }

    /**
     * Only compares playlists: true whenever the service holds this activity's playlist, whether
     * it is playing, paused or stopped.
     */
    private boolean isServicePlayingPlaylist() {
        boolean isSamePlaylist;
        if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
            isSamePlaylist = true;
        } else {
            isSamePlaylist = false;
        }

        return isSamePlaylist;
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum age it may have; the
     * result arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent service = new Intent("com.mivorio.dev763603.app852071.Audio421162.PlaylistManager.action.LOAD", null, this, Audio421162_PlaylistManager.class);
        service.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.FILENAME", "Audio421162_playlist.json");
        service.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        this.startService(service);
    }

    /**
     * Starts a track through the service. The current index is set first, even when no service is
     * bound yet, so a later connection plays the right row. Needs recyclerView to be set.
     */
    private void playTrackAt(int index) {
        if(this.playlist != null) {
            // Takes effect even if nothing plays below, so the list's selection moves.
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        // Plays only when the adapter has an item at that index and the service reference exists.
        if((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev763603.app852071.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Drops the cached title view so the next setTitleText looks it up afresh.
            this.titleView = null;
            // Not bound yet: binds with the same play intent and returns, leaving updateControls
            // to onServiceConnected.
            if(!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            this.updateControls();
        }
    }

    /**
     * Installs or refreshes the list adapter, restores the saved scroll position, and then handles
     * any pending auto-play once both playlist and service exist.
     */
    private void refreshAdapter() {
        if(this.recyclerView == null) {
            return;
        }

        if(this.recyclerView.getAdapter() == null) {
            // The first call creates the adapter, passing this activity as context, click listener
            // and context-menu listener; later calls only swap its playlist.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio421162));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Scroll position written by savePlaybackState; 0 when nothing was stored.
        SharedPreferences prefs = this.getPreferences(0);
        if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play waits for both a playlist and a service; without them the requests stay
        // pending for onServiceConnected.
        if(this.playlist != null && this.audioService != null) {
            if(this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Plays when the service is stopped, or is paused on another playlist (&& binds
                // before ||). For example, a service paused on this same playlist is left paused
                // at its position.
                if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(this.autoPlayTrack);
                }

                // The intent's track request is consumed whether or not it was played.
                this.autoPlayTrack = -1;
            } else {
                // Neither an intent track nor pendingAutoPlay is pending, so there is nothing more
                // to do.
                if(!this.pendingAutoPlay) {
                    return;
                }

                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(0);
                }
            }

            this.pendingAutoPlay = false;
        }
    }

    /**
     * Stores the pending request and position, then asks the user before opening the system
     * write-settings screen; the answer comes back through onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int type) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionType = type;
        String message = this.getString(R.string.write_settings_permission_request);
        this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // -2 and -1 are DialogInterface.BUTTON_NEGATIVE and BUTTON_POSITIVE; a negative
                // answer or any other button clears the pending request.
                switch(which) {
                case -2:
                    Audio421162.this.pendingPermissionRequest = -1;
                    Audio421162.this.pendingPermissionType = -1;
                    break;
                case -1:
                    // Opens the per-app write-settings screen for this package and waits for its
                    // result.
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    Uri uri = Uri.parse("package:com.mivorio.dev763603.app852071");
                    intent.setData(uri);
                    Audio421162.this.startActivityForResult(intent, 50);
                    break;
                default:
                    Audio421162.this.pendingPermissionRequest = -1;
                    Audio421162.this.pendingPermissionType = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio421162.this.pendingPermissionRequest = -1;
                Audio421162.this.pendingPermissionType = -1;
            }
        });
    }

    /**
     * Looks up the seek bar if it is not cached, then zeroes it and the elapsed time.
     */
    private void resetSeekBar() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    /**
     * Runs the ringtone, notification or alarm action for a playlist position once the storage
     * permission is held; the request code is remembered so a later grant can resume it.
     */
    private void runWithStoragePermission(int requestCode, int type) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionType = type;
        // Without the grant, either a rationale dialog is
        // shown first or the system request is made directly. The result arrives in
        // onRequestPermissionsResult with the same request code.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = this.getString(R.string.file_save_permission_request);
                this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                        case -2:
                            Audio421162.this.pendingPermissionRequest = -1;
                            Audio421162.this.pendingPermissionType = -1;
                            break;
                        case -1:
                            ActivityCompat.requestPermissions(Audio421162.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio421162.this.pendingPermissionRequest);
                            break;
                        default:
                            Audio421162.this.pendingPermissionRequest = -1;
                            Audio421162.this.pendingPermissionType = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio421162.this.pendingPermissionRequest = -1;
                        Audio421162.this.pendingPermissionType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Already granted: request codes 1, 2 and 3 map to ringtone types 1, 2 and 4. For
            // example, an alarm request for row 5 calls setRingtoneFromItem(5, 4). The pending
            // fields are cleared afterwards.
            switch(requestCode) {
            case 1:
                this.setRingtoneFromItem(type, 1);
                break;
            case 2:
                this.setRingtoneFromItem(type, 2);
                break;
            case 3:
                this.setRingtoneFromItem(type, 4);
            }

            this.pendingPermissionRequest = -1;
            this.pendingPermissionType = -1;
        }

    }

    /**
     * Saves the first fully visible row, plus the playlist's player state and current index when a
     * playlist exists, into this activity's private preferences.
     */
    private void savePlaybackState() {
        if(this.layoutManager != null) {
            int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list, so position 0 is
            // stored.
            if(firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }

            SharedPreferences p = this.getPreferences(0);
            if(p != null) {
                SharedPreferences.Editor ed = p.edit();
                if(ed != null) {
                    ed.putInt("listIndex", firstVisiblePosition);
                    if(this.playlist != null) {
                        ed.putString("playerState", this.playlist.playerState.name());
                        ed.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    ed.commit();
                }
            }
        }

    }

    /**
     * Hands the current playlist to the manager through its static holder, then starts the SAVE
     * action that writes Audio421162_playlist.json.
     */
    private void savePlaylist() {
        Intent service = new Intent("com.mivorio.dev763603.app852071.Audio421162.PlaylistManager.action.SAVE", null, this, Audio421162_PlaylistManager.class);
        service.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.FILENAME", "Audio421162_playlist.json");
        // Must precede startService in this method so the holder already contains this playlist
        // when the service is started.
        Audio421162_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(service);
    }

    /**
     * Looks up the elapsed-time view on first use; text is dropped while the layout lacks it.
     */
    private void setCurrentTimeText(String text) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    /**
     * Applies a repeat mode to the service, the playlist, the indicator and the stored preference,
     * then shows the message as a toast when it is non-empty; the menu path passes null for no
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if(ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's, updates the
     * indicator and stores the preference; a non-empty message is shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Choosing SHUFFLE reorders the playlist each time, even if it was already shuffled.
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        // The service's playlist takes the mode too, so next and previous on the service follow
        // the choice.
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // only reshuffle the service's copy when it is not the list shuffled above
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.isSameAs(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if(ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Validates in order: external storage mounted, a playlist present, a valid position, not a
     * live stream, and telephony present when type 1 (ringtone) is asked for. Each failure shows
     * its own toast; success hands item, folder and type to SetRingtoneService.
     */
    private void setRingtoneFromItem(int ptlPosition, int type) {
        if("mounted".equals(Environment.getExternalStorageState())) {
            if(this.playlist != null) {
                AudioItem item = null;
                if(this.playlist.isValidIndex(ptlPosition)) {
                    item = this.playlist.getItem(ptlPosition);
                }

                if(item != null) {
                    // Live streams have no file to copy, so the type name goes into the refusal
                    // toast.
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
                    } else if(this.hasTelephony() || type != 1) {
                        // Non-ringtone types skip the telephony test; a ringtone on a device
                        // without a phone radio gets the toast below instead.
                        Intent service = new Intent(this, SetRingtoneService.class);
                        service.putExtra("com.mivorio.dev763603.app852071.SetRingtoneService.AUDIO_ITEM", item);
                        service.putExtra("com.mivorio.dev763603.app852071.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        service.putExtra("com.mivorio.dev763603.app852071.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(service);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Derives the primary and accent colours and tints the controls. newPrimaryColor -1 means take
     * the text colour of the toolbar theme attribute. When that attribute is missing, primaryColor
     * keeps its previous value.
     */
    private void applyThemeColors(int newPrimaryColor) {
        // onCreate passes -1; onToolbarSwatchReady passes the swatch text colour, which can also
        // be -1.
        if(newPrimaryColor == -1) {
            int varPrimaryColor = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(varPrimaryColor != 0) {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, varPrimaryColor));
                newPrimaryColor = this.primaryColor;
            }
        } else {
            this.primaryColor = newPrimaryColor;
        }

        // Accent starts equal to primary and becomes the theme's secondary colour only when the
        // toolbar theme attribute resolves.
        this.accentColor = this.primaryColor;
        newPrimaryColor = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(newPrimaryColor != 0) {
            this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, newPrimaryColor), this.primaryColor);
        }

        ImageView playIcon = (ImageView)this.findViewById(R.id.play);
        if(playIcon != null) {
            playIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView)this.findViewById(R.id.pause);
        if(pauseIcon != null) {
            pauseIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView)this.findViewById(R.id.track_title);
        if(title != null) {
            title.setTextColor(this.primaryColor);
        }

        TextView currentTime = (TextView)this.findViewById(R.id.time_current);
        if(currentTime != null) {
            currentTime.setTextColor(this.primaryColor);
        }

        ImageView prevIcon = (ImageView)this.findViewById(R.id.prev);
        if(prevIcon != null) {
            prevIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView)this.findViewById(R.id.next);
        if(nextIcon != null) {
            nextIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeatIcon != null) {
            repeatIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)this.findViewById(R.id.time_total);
        if(totalTime != null) {
            totalTime.setTextColor(this.primaryColor);
        }

    }

    /**
     * statusText is updated even when the view cannot be found, so later comparisons and the saved
     * state see the latest text.
     */
    private void setTitleText(String text) {
        this.statusText = text;
        if(this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.titleView != null) {
            this.titleView.setText(text);
        }

    }

    private void setTotalTimeText(String text) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }

    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * without a button goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, handler).setNegativeButton(android.R.string.cancel, handler).setOnCancelListener(cancelHandler).create().show();
    }

    /**
     * Expands the refresh action view if the menu item exists. Otherwise refreshInProgress stays
     * true, so onCreateOptionsMenu expands it once the menu is built.
     */
    private void showRefreshProgress() {
        MenuItem refreshItem = this.refreshItem;
        this.refreshInProgress = true;
        if(refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            this.refreshInProgress = false;
        }

    }

    /**
     * One Toast is reused, so a new message replaces the shown one instead of queueing behind it;
     * null or empty messages are ignored.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Finishes an info fetch: clears the running task and pending item, then on the handler
     * removes the progress dialog (id 3), fills the info fields and opens the info dialog (id 2).
     * info may be null or StreamInfo.empty() for items with no stream data.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.infoTask = null;
        this.pendingItem = null;
        if(this.handler != null) {
            // Posted so the dialog work runs on the handler's looper, whatever thread the listener
            // calls from.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio421162.this.removeDialog(3);
                    String shoutcastInfo;
                    // Stream statistics appear only for real stream info; otherwise the title is
                    // the item's title and the stream section stays empty.
                    if(info != null && info != StreamInfo.empty()) {
                        String sep = System.getProperty("line.separator");
                        // A non-empty song title goes under the item title after a blank line; for
                        // example "Radio" and "Track" give "Radio", an empty line, then "Track".
                        Audio421162.this.infoTitle = info.getSongTitle().length() > 0 ? item.title + sep + sep + info.getSongTitle() : item.title;
                        // Status reads online for any non-zero status, followed by current and
                        // unique listeners, peak listeners, maximum listeners and bitrate, one per
                        // line.
                        shoutcastInfo = Audio421162.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                sep + Audio421162.this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) +
                                sep + Audio421162.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) +
                                sep + Audio421162.this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) +
                                sep + Audio421162.this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    } else {
                        Audio421162.this.infoTitle = item.title;
                        shoutcastInfo = "";
                    }

                    Audio421162.this.infoShoutcast = shoutcastInfo;
                    Audio421162.this.infoArtist = "";
                    Audio421162.this.infoAlbum = "";
                    Audio421162.this.infoYear = "";
                    Audio421162.this.infoDescription = item.description;
                    Audio421162.this.infoScrollY = 0;
                    Audio421162.this.showingTrackInfo = true;
                    Audio421162.this.showDialog(2);
                    Audio421162.this.isNewBadHtml(item.uri);
                }
            });
        }

    }

    /**
     * Starts the blink timer, which toggles the elapsed-time view while paused.
     */
    private void startBlink() {
        if(this.blinkHelper != null) {
            this.blinkHelper.start();
        }
    }

    /**
     * Only acts once the time view is known; stopping also makes the time visible, since a tick
     * may have left it hidden.
     */
    private void stopBlink() {
        if(this.blinkHelper != null && this.currentTimeView != null) {
            this.blinkHelper.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Hands a newly loaded playlist to the service while keeping its place in playback. When the
     * service's list is the same playlist as the new one but does not match the activity's current
     * one, the current index is carried over; the service's player state is always copied across.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist serviceList = this.audioService.getPlaylist();
            if(serviceList != null) {
                Playlist.verify();
                // If the service list matches the activity's present playlist the index step is
                // skipped; if it is a different playlist entirely the method returns without
                // touching the service.
                if(!serviceList.matches(this.playlist)) {
                    if(!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service list's own index is trusted only when it points at the service's
                    // current item. For example, index 4 holding the playing item is reused as is;
                    // otherwise the item is searched in the new list by identity, then by URI, so
                    // it may be found at, say, 6.
                    int index = serviceList.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(serviceList.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem serviceItem = this.audioService.getCurrentItem();
                        if(serviceItem != null) {
                            index = newPlaylist.indexOf(serviceItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index not found in the new playlist (-1) leaves its current index
                    // unchanged.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playerState = this.audioService.getState();
            }

            // Reached whenever both service and new playlist exist, including when the service had
            // no playlist before.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    /**
     * Re-reads the seek bar and rebuilds every control from the service's state: enabled and live
     * when the service holds this playlist, otherwise reset to a disabled no-track state. Runs
     * from onStart, on connection and on state changes.
     */
    private void updateControls() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            // Everything live depends on the service holding this activity's playlist.
            if(this.audioService != null && this.isServicePlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                // Duration and position are read only once the service has prepared a track;
                // before that the bar sits at 0.
                if(this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is refreshed from the service when it was never set or still shows
                    // the no-track text, so a title from a state broadcast is not overwritten.
                    if(this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTitleText(this.audioService.getNowPlayingText());
                    }

                    int currentPosition = this.audioService.getCurrentPosition();
                    String currentTime;
                    if(currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.format(currentPosition);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }

                    this.setCurrentTimeText(currentTime);
                    int duration = this.audioService.getDuration();
                    String durationText;
                    // -1 means an unknown duration, as with live streams, and shows 0:00.
                    if(duration != -1) {
                        durationText = TimeFormatter.format(duration);
                    } else {
                        durationText = "0:00";
                    }

                    this.setTotalTimeText(durationText);
                    // Starts the one-second progress chain while playing.
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Replaced on every call. User drags seek the service only while it holds this
                // playlist, but the time text follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && Audio421162.this.audioService != null) {
                            if(Audio421162.this.isServicePlayingPlaylist()) {
                                Audio421162.this.audioService.seekTo(progress);
                            }

                            Audio421162.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                // No service or another playlist: the controls show an idle, disabled state and
                // the list is redrawn without play markers.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTitleText(this.getString(R.string.no_track));
                this.stopBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Both indicators take the stored modes, with their fallbacks.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while this activity's playlist is playing; otherwise play shows.
        // Exactly one of the two is visible.
        boolean show = isPlaying && this.isServicePlayingPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(show) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(show) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * ALL_TRACKS and ONE_TRACK use the primary colour, the latter with the repeat-one icon; OFF
     * and anything else use the accent colour. In the ALL_TRACKS case the filter set from
     * colorPrimary is replaced by the final setColorFilter.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            int color;
            switch(repeatMode) {
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                color = this.primaryColor;
                break;
            case OFF:
                repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = this.accentColor;
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = this.primaryColor;
                break;
            default:
                repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * SHUFFLE keeps the current drawable and uses the primary colour; SEQUENTIAL and anything else
     * show the shuffle icon in the accent colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            int color;
            switch(shuffleMode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = this.accentColor;
                break;
            case SHUFFLE:
                color = this.primaryColor;
                break;
            default:
                shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Row tap from the adapter; negative positions, such as -1 for no position, are ignored.
     */
    @Override
    public final void onItemClick(int pos) {
        if(pos >= 0) {
            this.playTrackAt(pos);
            analyticsEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Builds a track's context menu. The group id names the action and the item id carries the row
     * position, which onContextItemSelected decodes. An invalid index produces an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int idx) {
        if(this.playlist != null && this.playlist.isValidIndex(idx)) {
            AudioItem item = this.playlist.getItem(idx);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 opens the track info flow, and is offered only when the item exists.
                menu.add(6, idx, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, matching the check in
            // setRingtoneFromItem.
            if(this.ringtoneAllowed && this.hasTelephony()) {
                menu.add(1, idx, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationAllowed) {
                menu.add(2, idx, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmAllowed) {
                menu.add(3, idx, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareAllowed) {
                menu.add(4, idx, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio421162_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared ParentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio421162.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen. If the grant is there, this continues with the
        // storage-permission step for the stored request and position; otherwise the pending
        // request is discarded.
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingPermissionRequest != -1 && this.pendingPermissionType != -1) {
                    this.runWithStoragePermission(this.pendingPermissionRequest, this.pendingPermissionType);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play, pause and stop go to the service as start-service
     * intents; prev and next do so when the service holds this playlist, and otherwise only move
     * the local selection. Shuffle toggles and repeat cycles.
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            int id = v.getId();
            if(id == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Without a playlist the play intent asks for track 0; otherwise the
                    // playlist's current index is sent.
                    int trackIndex = 0;
                    if(this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.mivorio.dev763603.app852071.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev763603.app852071.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    analyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if(id == R.id.prev) {
                // With the service on another playlist, prev only moves this playlist's current
                // index and redraws the rows; nothing starts playing.
                if(this.isServicePlayingPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(this.isServicePlayingPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if(this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode2 = Playlist.ShuffleMode.SHUFFLE;
                    String shuffle = this.getString(R.string.audio_shuffle_is_on);
                    this.setShuffleMode(shuffleMode2, shuffle);
                } else {
                    Playlist.ShuffleMode shuffleMode3 = Playlist.ShuffleMode.SEQUENTIAL;
                    String shuffle = this.getString(R.string.audio_shuffle_is_off);
                    this.setShuffleMode(shuffleMode3, shuffle);
                }
            } else if(id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
                // each step.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch(repeatMode) {
                case ALL_TRACKS:
                    Playlist.RepeatMode repeatMode2 = Playlist.RepeatMode.OFF;
                    String repeat = this.getString(R.string.repeat_is_off);
                    this.setRepeatMode(repeatMode2, repeat);
                    break;
                case OFF:
                    Playlist.RepeatMode repeatMode3 = Playlist.RepeatMode.ONE_TRACK;
                    String repeat2 = this.getString(R.string.repeating_current_song);
                    this.setRepeatMode(repeatMode3, repeat2);
                    break;
                case ONE_TRACK:
                    Playlist.RepeatMode repeatMode4 = Playlist.RepeatMode.ALL_TRACKS;
                    String repeat3 = this.getString(R.string.repeating_all_songs);
                    this.setRepeatMode(repeatMode4, repeat3);
                }
            }
        }

    }

    /**
     * Dispatches context-menu choices by group id, using the item id as the playlist position.
     * Groups 1 to 3 start the ringtone permission chain, 4 shares, 6 shows track info, 11 to 13
     * and 19 drive the cache, and 14 to 18 control playback. Unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        int idx = item.getItemId();
        // An item id of -1 carries no track position, so the choice is left to the superclass.
        if(idx == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        // Stores the item and shows the progress dialog; onPrepareDialog for id 3 then starts the
        // actual fetch.
        if(group == 6) {
            if(this.playlist != null) {
                AudioItem item_1 = this.playlist.getItem(idx);
                if(item_1 != null) {
                    item_1.type.isLiveStream();
                    this.pendingItem = item_1;
                    this.showDialog(3);
                }
            }

            return true;
        }

        switch(group) {
        // Write-settings access is needed before the storage step. Without it the user is sent to
        // the system screen first, and onActivityResult continues the same request with this
        // position.
        case 1:
            if(this.ringtoneAllowed) {
                if(this.canWriteSettings()) {
                    this.runWithStoragePermission(1, idx);
                } else {
                    this.requestWriteSettingsPermission(1, idx);
                }
            }
            break;
        case 2:
            if(this.notificationAllowed) {
                if(this.canWriteSettings()) {
                    this.runWithStoragePermission(2, idx);
                } else {
                    this.requestWriteSettingsPermission(2, idx);
                }
            }
            break;
        case 3:
            if(this.alarmAllowed) {
                if(this.canWriteSettings()) {
                    this.runWithStoragePermission(3, idx);
                } else {
                    this.requestWriteSettingsPermission(3, idx);
                }
            }
            break;
        // Shares the chosen track's description as plain text; the app label stands in when the
        // description is empty.
        case 4:
            if(this.shareAllowed) {
                if(this.playlist != null) {
                    AudioItem item_1 = this.playlist.getItem(idx);
                    if(item_1 != null) {
                        String etext = this.buildTrackDescription(item_1);
                        String text = etext.length() == 0 ? this.getString(R.string.listening_to, new Object[]{AppLabels.getLabel(this, this.themeIndex)}) : etext;
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if(intent != null) {
                    this.startActivity(intent);
                }
            }
            break;
        // Download-then-play: builds a PendingIntent that plays this track once the file is
        // cached, carrying the playlist id, the manager prefix, the title and a nested
        // PendingIntent to reload the saved playlist. Only downloadable, non-live items qualify.
        case 11:
            if(this.playlist != null) {
                AudioItem item_1 = this.playlist.getItem(idx);
                if(item_1 != null && item_1.isDownloadable() && !item_1.type.isLiveStream()) {
                    // Each PendingIntent gets a fresh request code from RequestCodes, so intents
                    // that differ only in extras are not merged into one.
                    int itemId = RequestCodes.next();
                    Playlist currentPlaylist = this.playlist;
                    String trackTitle = item_1.title;
                    Intent playService = new Intent("com.mivorio.dev763603.app852071.audio.action.PLAY", null, this, AudioService.class);
                    playService.putExtra("com.mivorio.dev763603.app852071.extra.TRACK_INDEX", idx);
                    playService.putExtra("com.mivorio.dev763603.app852071.extra.PLAYER_TYPE", 0);
                    if(currentPlaylist != null) {
                        playService.putExtra("com.mivorio.dev763603.app852071.extra.PLAYLIST_ID", currentPlaylist.id);
                    }

                    playService.putExtra("com.mivorio.dev763603.app852071.extra.PLAYLIST_MANAGER_PREFIX", Audio421162_PlaylistManager.getPackagePrefix());
                    if(trackTitle != null && !trackTitle.isEmpty()) {
                        playService.putExtra("com.mivorio.dev763603.app852071.extra.TITLE", trackTitle);
                    }

                    Intent loadPlaylistService = Audio421162_PlaylistManager.createLoadIntent(this, "Audio421162_playlist.json");
                    // The reload intent gets its own request code too, so it is not merged with
                    // the play intent.
                    playService.putExtra("com.mivorio.dev763603.app852071.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistService, 0));
                    PendingIntent playPendingIntent = PendingIntent.getService(this, itemId, playService, 0);
                    if(playPendingIntent != null) {
                        // A bound cache service is called directly; otherwise the cache service is
                        // started with a DOWNLOAD intent carrying the same autoplay PendingIntent.
                        if(this.cacheService != null) {
                            this.cacheService.download(item_1.uri, false, true, playPendingIntent);
                        } else {
                            Intent downloadService = new Intent("com.mivorio.dev763603.app852071.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadService.putExtra("com.mivorio.dev763603.app852071.extra.FROM_URI", item_1.uri);
                            downloadService.putExtra("com.mivorio.dev763603.app852071.extra.AUTOPLAY", true);
                            downloadService.putExtra("com.mivorio.dev763603.app852071.extra.AUTOPLAY_INTENT", playPendingIntent);
                            this.startService(downloadService);
                        }

                        analyticsEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }

                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
            }
            break;
        // Queues a download without autoplay, through the bound cache service or a DOWNLOAD intent
        // with AUTOPLAY false.
        case 12:
            if(this.playlist != null) {
                AudioItem item_1 = this.playlist.getItem(idx);
                if(item_1 != null && item_1.isDownloadable() && !item_1.type.isLiveStream()) {
                    if(this.cacheService != null) {
                        this.cacheService.queueDownload(item_1.uri);
                    } else {
                        Intent downloadService = new Intent("com.mivorio.dev763603.app852071.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadService.putExtra("com.mivorio.dev763603.app852071.extra.FROM_URI", item_1.uri);
                        downloadService.putExtra("com.mivorio.dev763603.app852071.extra.AUTOPLAY", false);
                        this.startService(downloadService);
                    }
                }
            }
            break;
        // Cancelling needs a bound cache service; without one nothing happens.
        case 13:
            if(this.playlist != null && this.cacheService != null) {
                AudioItem item_1 = this.playlist.getItem(idx);
                if(item_1 != null) {
                    this.cacheService.cancelDownload(item_1.uri);
                }
            }
            break;
        // Both groups play the chosen row.
        case 14:
        case 15:
            this.playTrackAt(idx);
            analyticsEventName();
            this.getActivityTitleForAnalytics();
            break;
        // Pause and stop act only when the chosen row is the service's current track on this
        // playlist, so a menu on another row cannot pause unrelated playback.
        case 16:
            if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(idx)) {
                this.audioService.retryCount = 0;
                this.audioService.setAutoResume(false);
                Intent intent5 = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                this.startService(intent5);
            }
            break;
        case 17:
            if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(idx)) {
                this.audioService.retryCount = 0;
                this.audioService.setAutoResume(false);
                Intent intent4 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(intent4);
            }
            break;
        // Resets a track's saved progress to 0. On the playing track it also seeks to the start;
        // on other tracks only the cache entry changes. Rows are redrawn when anything was
        // applied.
        case 18:
            boolean progressApplied = false;
            if(this.audioService != null && this.playlist != null) {
                if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(idx)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoResume(false);
                    this.audioService.seekTo(0);
                    if(this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getItemUri(idx), 0);
                    }
                    progressApplied = true;
                } else if(this.cacheService != null) {
                    this.cacheService.setProgress(this.playlist.getItemUri(idx), 0);
                    progressApplied = true;
                }

                if(progressApplied) {
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        // Deletes the cached file through the bound service, or through a DELETE intent when none
        // is bound.
        case 19:
            if(this.playlist != null) {
                AudioItem item_1 = this.playlist.getItem(idx);
                if(item_1 != null) {
                    if(this.cacheService != null) {
                        this.cacheService.deleteCache(item_1.uri);
                    } else {
                        Intent deleteService = new Intent("com.mivorio.dev763603.app852071.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteService.putExtra("com.mivorio.dev763603.app852071.extra.FROM_URI", item_1.uri);
                        this.startService(deleteService);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the screen: inflates the music controls, wires the buttons and the list, restores
     * saved state and the intent's auto-play track, then loads, builds or waits for the playlist.
     * Binding and receiver registration happen later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio421162_activity_title);
        // The controls layout is inflated into the stub; if inflation returns nothing the stub is
        // hidden.
        ViewStub musicControlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if(musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated controls keep their own ID and the button lookups
            // below find them.
            musicControlsStub.setInflatedId(View.NO_ID);
            if(musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of itself when the adapter's contents change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Keeps a value already set; otherwise the app label id is looked up once.
        if(this.themeIndex == -1) {
            this.themeIndex = AppLabels.getLabelId(this);
        }

        boolean needTrackInfo = false;
        // Keys match onSaveInstanceState. A pending item means an info fetch was interrupted and
        // is repeated.
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingItem != null) {
                needTrackInfo = true;
            }

            this.infoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.infoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.infoYear = savedInstanceState.getString("TrackInfoYear");
            this.infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.infoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTitleText(this.statusText);
            }

            this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack asks for a track index to start once playlist and service are ready; -1
        // means none.
        Intent i = this.getIntent();
        if(i != null) {
            this.autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }

        this.pendingAutoPlay = false;
        // If the manager is already loading or expanding, no second request is sent; its result
        // reaches the receiver registered in onStart.
        if(!Audio421162_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio421162_track_types, R.array.Audio421162_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is one day. A zero age is passed instead when the info dialog was
                // showing or being fetched before recreation.
                long maxAgeMilliSeconds = (!this.showingTrackInfo && !needTrackInfo) ? 86400000L : 0L;
                this.loadPlaylist(maxAgeMilliSeconds);
            } else {
                // Non-expandable playlists are built synchronously from the four track resource
                // arrays and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio421162/playlist_852071_763603_421162";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio421162_track_files, R.array.Audio421162_track_titles, R.array.Audio421162_track_descriptions, R.array.Audio421162_track_types);
                resourceExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.id = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshAdapter();
            }
        } else {
            // On a fresh start the expandable flag and refresh action are recomputed; after
            // recreation they come from the saved state.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio421162_track_types, R.array.Audio421162_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // An expansion in progress keeps the spinner visible until the EXPANDED or ERROR
            // broadcast hides it.
            if(Audio421162_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }

        // The volume keys adjust playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // "window" is the window service name; the rotation is read from the default display.
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if(display != null) {
            this.rotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the primary colour from the toolbar theme.
        this.applyThemeColors(-1);
    }

    /**
     * Creates the managed dialogs: 2 is the track info dialog, whose view is kept in infoDialog
     * for onPrepareDialog; 3 is the indeterminate progress dialog shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
        // Both OK and cancel clear showingTrackInfo, so a recreation does not bring the dialog
        // back.
        case 2:
            this.infoDialog = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.infoDialog).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    Audio421162.this.showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    Audio421162.this.showingTrackInfo = false;
                }
            }).create();
        // Cancelling the progress dialog stops the running fetch and removes the dialog. With no
        // task recorded the cancel does nothing further.
        case 3:
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(this.getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if(Audio421162.this.infoTask != null) {
                        Audio421162.this.infoTask.cancel(true);
                        Audio421162.this.infoTask = null;
                        Audio421162.this.pendingItem = null;
                        Audio421162.this.removeDialog(3);
                    }

                }
            });
            return progress;
        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu, pins share to the action bar when it is visible, and keeps the
     * refresh item only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(this.shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
                shareItem.setShowAsAction(2);
                if(shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is remembered so the spinner can expand it; a pending request saved
        // before the menu existed is replayed here.
        if(this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if(this.refreshInProgress) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and drops references to the pending item and the service before the
     * superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if(this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Refresh saves scroll state before expanding; repeat items act only
     * with a playlist; share builds its text from the service or the playlist. The shuffle items
     * leave handled false, so the return value comes from the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;
        boolean handled = false;
        String message;
        String message_1;
        switch(item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // The scroll position and track index are saved first so refreshAdapter can restore them
        // after the playlist is rebuilt.
        case R.id.refresh:
            this.savePlaybackState();
            this.expandPlaylist();
            analyticsEventName();
            this.getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.repeat_mode_all:
            if(this.playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                message_1 = null;
                this.setRepeatMode(repeatMode, message_1);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if(this.playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                message_1 = null;
                this.setRepeatMode(repeatMode, message_1);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if(this.playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                message_1 = null;
                this.setRepeatMode(repeatMode, message_1);
                handled = true;
            }
            break;
        // Prefers the service's now-playing text when a track is prepared, ignoring the no-track
        // string, and adds the URI for remote items.
        case R.id.share:
            String etext = "";
            AudioItem info;
            // For example, now-playing "Radio" from a remote item gives the listening_to text for
            // "Radio", a space, then the stream URI.
            if(this.audioService != null && this.audioService.isPrepared()) {
                message_1 = this.audioService.getNowPlayingText();
                if(message_1 != null && message_1.length() > 0 && !message_1.equals(this.getString(R.string.no_track))) {
                    etext = this.getString(R.string.listening_to, new Object[]{message_1});
                }

                info = this.audioService.getCurrentItem();
                if(info != null && info.isRemote()) {
                    String url = info.uri;
                    String title = etext;
                    if(etext.length() > 0) {
                        title = etext + " ";
                    }

                    etext = title + url;
                }
            } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                // Without a prepared track the playlist's current item is described, if it has
                // one.
                info = this.playlist.getCurrentItem();
                etext = this.buildTrackDescription(info);
            }

            // Empty text falls back to the listening_to string with the app label.
            message = etext;
            if(etext.length() == 0) {
                message = this.getString(R.string.listening_to, new Object[]{AppLabels.getLabel(this, this.themeIndex)});
            }

            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", message);
            this.startActivity(intent);
            handled = true;
            break;
        case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            message = null;
            this.setShuffleMode(shuffleMode, message);
            break;
        case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            message = null;
            this.setShuffleMode(shuffleMode, message);
            break;
        case R.id.stop:
            if(this.audioService != null) {
                Intent intent2 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(intent2);
            }
            handled = true;
        }

        // True when handled here or by the superclass, false otherwise.
        if(!handled && !super.onOptionsItemSelected(item)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Saves the scroll position, player state and current index each time the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Fills managed dialogs each time they are shown. For id 2, every section with its heading and
     * divider is shown only when its text is non-empty, and the saved scroll position is
     * reapplied.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            // Content is filled only while the dialog is meant to be shown and its view exists.
            if(this.showingTrackInfo && this.infoDialog != null) {
                TextView infoTitle = (TextView)this.infoDialog.findViewById(R.id.title_text);
                if(infoTitle != null) {
                    String title = this.infoTitle != null && this.infoTitle.length() > 0 ? this.infoTitle : this.getString(R.string.track_has_no_title);
                    infoTitle.setText(title);
                }

                View artistHeading = this.infoDialog.findViewById(R.id.artist_heading);
                View artistLine = this.infoDialog.findViewById(R.id.artist_line);
                TextView infoArtist = (TextView)this.infoDialog.findViewById(R.id.artist_text);
                // Artist, album, year, stream and description sections follow the same rule: a
                // non-empty value shows the heading, line and text, anything else hides all three.
                if(this.infoArtist != null && this.infoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(infoArtist != null) {
                        infoArtist.setText(this.infoArtist);
                        infoArtist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if(infoArtist != null) {
                        infoArtist.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.infoDialog.findViewById(R.id.album_heading);
                View albumLine = this.infoDialog.findViewById(R.id.album_line);
                TextView infoAlbum = (TextView)this.infoDialog.findViewById(R.id.album_text);
                if(this.infoAlbum != null && this.infoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if(infoAlbum != null) {
                        infoAlbum.setText(this.infoAlbum);
                        infoAlbum.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if(infoAlbum != null) {
                        infoAlbum.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.infoDialog.findViewById(R.id.year_heading);
                View yearLine = this.infoDialog.findViewById(R.id.year_line);
                TextView infoYear = (TextView)this.infoDialog.findViewById(R.id.year_text);
                if(this.infoYear != null && this.infoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if(infoYear != null) {
                        infoYear.setText(this.infoYear);
                        infoYear.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if(infoYear != null) {
                        infoYear.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.infoDialog.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.infoDialog.findViewById(R.id.shoutcast_line);
                TextView infoShoutcast = (TextView)this.infoDialog.findViewById(R.id.shoutcast_text);
                if(this.infoShoutcast != null && this.infoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if(infoShoutcast != null) {
                        infoShoutcast.setText(this.infoShoutcast);
                        infoShoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if(infoShoutcast != null) {
                        infoShoutcast.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.infoDialog.findViewById(R.id.description_heading);
                View descriptionLine = this.infoDialog.findViewById(R.id.description_line);
                TextView infoDescription = (TextView)this.infoDialog.findViewById(R.id.description_text);
                if(this.infoDescription != null && this.infoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if(infoDescription != null) {
                        infoDescription.setText(this.infoDescription);
                        infoDescription.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.infoDialog.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // restore the scroll position kept across configuration changes
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio421162.this.infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if(infoDescription != null) {
                        infoDescription.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // Starts the info fetch for pendingItem. Live streams are queried over the network
            // unless the same URI failed last time. Other items read their tags, from the APK
            // assets or from a local URI, and every path ends in showTrackInfo or
            // onMetadata, which removes this progress dialog.
            final AudioItem newPendingItem = this.pendingItem;
            // No pending item, for example after the fetch was cancelled, so the progress dialog
            // is simply removed on the handler.
            if(newPendingItem != null) {
                if(newPendingItem.type.isLiveStream()) {
                    // A stream whose page failed last time goes straight to showTrackInfo with
                    // empty info, skipping the download.
                    if(this.isNewBadHtml(newPendingItem.uri)) {
                        this.pendingItem = newPendingItem;
                        Downloader.Listener infoTaskConnection = new Downloader.Listener() {
                            @Override
                            public final void onStreamInfoRetrieved(StreamInfo info) {
                                if(info != null) {
                                    Audio421162.this.showTrackInfo(newPendingItem, info);
                                } else {
                                    // The page could not be downloaded. Records the failed URI so
                                    // the next request for it skips the download.
                                    Audio421162.this.lastBadHtml = newPendingItem.uri;
                                    Audio421162.this.showTrackInfo(newPendingItem, StreamInfo.empty());
                                }
                            }
                        };
                        Downloader downloadtask = new Downloader(infoTaskConnection);
                        this.infoTask = downloadtask;
                        downloadtask.execute(new String[]{newPendingItem.uri});
                    } else {
                        // Same URI as the last failure, so no download is tried.
                        this.showTrackInfo(newPendingItem, StreamInfo.empty());
                    }
                } else {
                    // Local and asset items read their tags instead of a web page.
                    this.pendingItem = newPendingItem;
                    TrackMetadataListener infoTaskConnection = new TrackMetadataListener() {
                        // A non-empty tag title wins over the item's title; album, artist and year
                        // are shown as read, the stream section is left empty, and the dialog
                        // opens scrolled to the top.
                        @Override
                        public final void onMetadata(String title, String album, String artist, String year) {
                            Audio421162.this.infoTask = null;
                            Audio421162.this.pendingItem = null;
                            Audio421162.this.removeDialog(3);
                            Audio421162.this.infoTitle = title != null && title.length() > 0 ? title : newPendingItem.title;
                            Audio421162.this.infoAlbum = album;
                            Audio421162.this.infoArtist = artist;
                            Audio421162.this.infoYear = year;
                            Audio421162.this.infoShoutcast = "";
                            Audio421162.this.infoDescription = newPendingItem.description;
                            Audio421162.this.infoScrollY = 0;
                            Audio421162.this.showingTrackInfo = true;
                            Audio421162.this.showDialog(2);
                        }

                        // A tag read failure still opens the info dialog, with just the item's own
                        // title and description.
                        @Override
                        public final void onError() {
                            Audio421162.this.infoTask = null;
                            Audio421162.this.pendingItem = null;
                            Audio421162.this.removeDialog(3);
                            Audio421162.this.showTrackInfo(newPendingItem, null);
                        }
                    };
                    // Asset items are opened from the APK assets, under the playlist's folder when
                    // one is set.
                    if(newPendingItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoTaskConnection);
                        this.infoTask = assetTask;

                        try {
                            String fileUri = newPendingItem.uri;
                            String folder = (this.playlist != null) ? this.playlist.folder : null;
                            // For example, folder "tracks" and URI "a.mp3" open "tracks/a.mp3"; a
                            // null or empty folder opens "a.mp3" directly.
                            String fileName = folder != null && !"".equals(folder) ? folder + "/" + fileUri : fileUri;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            // An unopenable asset still ends in the info dialog, posted on the
                            // handler so it runs after this preparation returns.
                            e.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;
                            if(this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio421162.this.removeDialog(3);
                                        Audio421162.this.showTrackInfo(newPendingItem, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other non-live items have their tags read from the URI.
                        LocalMetadataTask metadataTask = new LocalMetadataTask(infoTaskConnection);
                        this.infoTask = metadataTask;
                        metadataTask.execute(new String[]{newPendingItem.uri});
                    }
                }
            } else if(this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio421162.this.removeDialog(3);
                    }
                });
            }
        }

    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if(shuffleMode != null) {
            SubMenu modeMenu_1 = shuffleMode.getSubMenu();
            if(modeMenu_1 != null) {
                Playlist.ShuffleMode currentMode = this.getShuffleMode();
                int resId = R.id.shuffle_mode_on;
                if(currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    resId = R.id.shuffle_mode_off;
                }

                MenuItem modeItem = modeMenu_1.findItem(resId);
                if(modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMode_1 = menu.findItem(R.id.repeat_mode);
        if(repeatMode_1 != null) {
            SubMenu repeatMenu = repeatMode_1.getSubMenu();
            if(repeatMenu != null) {
                Playlist.RepeatMode playlistRepeatMode = this.getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch(playlistRepeatMode) {
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                default:
                    break;
                }

                MenuItem modeItem = repeatMenu.findItem(id);
                if(modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage-permission step. Request codes 1, 2 and 3 become ringtone types 1, 2
     * and 4 for the stored position. The pending fields are cleared for every request code,
     * including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
        case 1:
            // 0 is PackageManager.PERMISSION_GRANTED; an empty result array, as after an
            // interrupted request, counts as denied.
            if(grantResults.length > 0 && grantResults[0] == 0) {
                int type = this.pendingPermissionType;
                this.setRingtoneFromItem(type, 1);
            }
            break;
        case 2:
            if(grantResults.length > 0 && grantResults[0] == 0) {
                int type = this.pendingPermissionType;
                this.setRingtoneFromItem(type, 2);
            }
            break;
        case 3:
            if(grantResults.length > 0 && grantResults[0] == 0) {
                int type = this.pendingPermissionType;
                this.setRingtoneFromItem(type, 4);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermissionRequest = -1;
        this.pendingPermissionType = -1;
    }

    /**
     * When returning to an expandable playlist, the content ad is refreshed and the playlist is
     * refreshed from the manager's last recorded status: expanded lists are expanded again, saved
     * ones reloaded with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio421162_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                long maxAgeMilliSeconds = 86400000L;
                this.loadPlaylist(maxAgeMilliSeconds);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is in progress; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the info-dialog state, the refresh flags and the title text for onCreate; the pending
     * item is written only when a fetch is in progress.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing; otherwise no
        // value is stored and onCreate restores 0.
        if(this.showingTrackInfo && this.infoDialog != null) {
            View scrollView = this.infoDialog.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.infoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.infoTitle);
        outState.putString("TrackInfoAlbum", this.infoAlbum);
        outState.putString("TrackInfoArtist", this.infoArtist);
        outState.putString("TrackInfoYear", this.infoYear);
        outState.putString("TrackInfoShoutcast", this.infoShoutcast);
        outState.putString("TrackInfoDescription", this.infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service if needed, registers the three local receivers, and refreshes the
     * controls. The player type from PodcastPreferences is read on every start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBindRequested stops a second bindService call while the first has not yet
        // connected.
        if(!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev763603.app852071.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev763603.app852071.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when null; onStop unregisters and nulls it,
        // so each start registers exactly once.
        IntentFilter filter;
        if(this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev763603.app852071.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev763603.app852071.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev763603.app852071.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev763603.app852071.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev763603.app852071.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Audio421162.AudioServiceReceiver();
            this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
        }

        if(this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev763603.app852071.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev763603.app852071.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new Audio421162.SetRingtoneReceiver();
            this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
        }

        if(this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev763603.app852071.Audio421162.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev763603.app852071.Audio421162.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev763603.app852071.Audio421162.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev763603.app852071.Audio421162.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev763603.app852071.Audio421162.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Audio421162.PlaylistManagerReceiver();
            this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
        }

        // If the service is not bound yet this shows the idle no-track state; onServiceConnected
        // calls it again once connected.
        this.updateControls();
    }

    /**
     * Saves the playlist if the manager is idle, cancels the cache sync, unbinds the service and
     * unregisters the receivers. Cached views are dropped so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager is already saving or expanding, so two writes to the same
        // playlist file are not in flight.
        if(this.playlistExpandable && !Audio421162_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Clearing serviceBindRequested lets the next onStart bind again.
        if(this.serviceBound) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        if(this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // The blink stops and the spinner collapses so neither carries into the next start.
        this.titleView = null;
        this.seekBar = null;
        this.stopBlink();
        this.hideRefreshProgress();
    }

    /**
     * sw -1 means no toolbar swatch, so the controls' background is kept. tc goes to
     * applyThemeColors, where -1 again means use the theme's colours.
     */
    @Override
    protected void onToolbarSwatchReady(int sw, int tc) {
        if(sw != -1) {
            this.toolbarColor = sw;
            LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(tc);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the activity's layout.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
}
