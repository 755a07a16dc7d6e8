/*
 * Drives a screen that lists one audio playlist and controls its playback through a bound
 * AudioService. In onCreate the playlist is either built at once from resource arrays or requested
 * from Audio422048_PlaylistManager, whose result comes back as a local broadcast. onStart binds
 * the service and registers three receivers, onServiceConnected brings the service playlist and
 * this activity's playlist together, and onStop undoes the bind and the registrations. Commands go
 * to the service as startService intents, and state changes come back as broadcasts that update
 * the seek bar, times, title and play/pause buttons. Shuffle and repeat modes are kept in shared
 * preferences and read back each time they are needed. The context menu starts track info dialogs,
 * the ringtone permission flow, sharing and cache actions.
 */
package com.mivorio.dev763603.app852071;

import android.Manifest;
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
import android.media.RingtoneManager;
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
 * Acts as the click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener. Those callbacks lead into onClick, playTrackAt, onCreateItemContextMenu
 * and onContextItemSelected.
 */
public class Audio422048 extends MivorioActivity
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Registered with the LocalBroadcastManager in onStart and removed in onStop, so it only
     * receives while the activity is started. It handles state, position, now-playing text and
     * error broadcasts from the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AudioService.PlayerState state;

            String action = intent.getAction();

            // Ignore events if we're not playing (or have not loaded) the current playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev763603.app852071.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev763603.app852071.extra.STATE");
                intent.getIntExtra("com.mivorio.dev763603.app852071.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or is not the exact name of a
                // PlayerState constant, so the sender must always put the constant's name() in the
                // intent.
                state = AudioService.PlayerState.valueOf(stateStr);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            // A new track is loading, so the title is taken from the service and
                            // the time and seek bar go back to zero. Passing true shows the pause
                            // button, but only if the service holds this playlist.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // The title is blanked on stop unless it already shows the no-track text.
                        // That text stays so the user still sees why nothing is playing.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updatePlaybackUi reads the duration and position afresh and starts the
                        // one-second progressUpdater loop.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // A paused player keeps its position visible but makes the current time
                        // blink until another state arrives.
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every row is rebound after any state change so the list reflects the new player
                // state. recyclerView is set in onCreate and is never cleared afterwards.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev763603.app852071.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Positions use the same units as the seek bar's max, which updatePlaybackUi
                    // sets from getDuration(). A missing extra resets the bar to 0.
                    int pos = intent.getIntExtra("com.mivorio.dev763603.app852071.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev763603.app852071.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev763603.app852071.extra.NOW_PLAYING_TEXT");
                // Null or empty text becomes the no-track string. When the service is stopped and
                // a real title is showing, new text is blanked instead, the same rule as the
                // Stopped branch. Example: stopped, statusText "Listening to A", incoming "B"
                // gives "". If statusText is already the no-track string, "B" is shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev763603.app852071.broadcast.TRACK_CHANGED".equals(action)) {
                /* DO NOTHING FOR NOW */
            } else if ("com.mivorio.dev763603.app852071.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev763603.app852071.extra.ERROR_MESSAGE");
                if (message != null) {
                    // Error text goes through setTrackTitle, so it is also stored in statusText
                    // and survives recreation through the saved bundle.
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev763603.app852071.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev763603.app852071.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the outcome of the LOAD, EXPAND and SAVE requests sent to
     * Audio422048_PlaylistManager. The playlist itself never travels in the intent; it is read
     * through the static getCurrentPlaylist().
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev763603.app852071.Audio422048.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This has to be computed before the playlist field is replaced, because it
                // compares the service's list with the old playlist. It is true when the service
                // has no playlist or already holds this one, and false when the service is busy
                // with another playlist.
                boolean mustReload = audioService != null &&
                      (audioService.getPlaylist() == null ||
                       audioService.getPlaylist().isSamePlaylist(playlist));

                // The saved modes are read first and then forced onto the loaded playlist, so the
                // user's last choice wins over the modes stored in the playlist file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio422048_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is given the new list, keeping its current track where it can,
                    // before refreshList runs. refreshList may start auto-play through
                    // playTrackAt, which expects the service already synchronised.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateModeIcons();

                    // A loaded playlist is written straight back through the manager. The EXPANDED
                    // branch skips this because the expand request already asks for
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (mustReload) {
                        audioService.setPlaylist(playlist);
                        // retryCount is reset at every point where this activity hands a playlist
                        // to the service.
                        audioService.retryCount = 0;
                    }

                    updatePlaybackUi();

                    // The seek bar and buttons are rebuilt for the new list. If the service is
                    // paused on it, the blinking time is started again.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev763603.app852071.Audio422048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist was found, so the playlist is rebuilt from the resource
                // arrays. expandPlaylist also starts the refresh spinner.
                expandPlaylist();
            } else if ("com.mivorio.dev763603.app852071.Audio422048.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Works the same as the loaded case, but it neither saves nor rebuilds the seek
                // bar UI.
                boolean mustReload = audioService != null &&
                      (audioService.getPlaylist() == null ||
                       audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio422048_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateModeIcons();

                    if (mustReload) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner is stopped even when the manager returned no playlist, so it never
                // spins on after an expand finishes.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev763603.app852071.Audio422048.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                /* Nothing to do */
            } else if ("com.mivorio.dev763603.app852071.Audio422048.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that PlaylistStatus does not define. Only
                    // expand errors have a visible effect here: they stop the spinner that
                    // expandPlaylist started.
                    PlaylistStatus s = PlaylistStatus.valueOf(status);
                    switch (s) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that brings cache entries into line with the files on disk and with the
     * service's playback state. It has no constructor, so the activity field must be assigned
     * before execute() or doInBackground throws a NullPointerException.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio422048 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean didSomething = false;

            // Without both a playlist and a bound cache service there is nothing to reconcile, and
            // the result is false.
            if (activity.playlist != null && activity.cacheService != null) {
                // When storage is not available, autoCaching is false and every persisted entry
                // counts as missing, so its downloaded flag is cleared below.
                boolean autoCaching = CachePolicy.isStorageAvailable();
                boolean autoDownloading = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Playback statuses are only applied when the service plays this same
                    // playlist. Otherwise the item from AudioItem.empty() is used for the
                    // comparisons instead of the service's current item.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // The item which has been selected for playback
                    AudioItem playingItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();

                    // Go through the playlist to find and update 'stale' cache entries
                    for (int i = 0; (i < count && !isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);
                            // Check if the item is in the cache
                            if (activity.cacheService.hasItem(itemUri)) {
                                CacheItem ci = activity.cacheService.getItem(itemUri);
                                // A persisted entry whose file is gone, or whose storage is
                                // unavailable, loses its downloaded flag.
                                if (ci.downloaded) {
                                    // This is a persisted entry
                                    boolean cached = autoCaching && activity.cachedFileExists(ci.fileName);

                                    // Auto-caching was most likely disabled - remove item from cache
                                    if (!cached) {
                                        activity.cacheService.setDownloaded(itemUri, false);
                                        didSomething = true;
                                    }
                                } else {
                                    // This is an in-memory entry
                                    if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cached = autoCaching && activity.cachedFileExists(ci.fileName);

                                        if (cached) {
                                            activity.cacheService.setDownloaded(itemUri, true);
                                        } else {
                                            activity.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                        }

                                        didSomething = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = ci.state;
                                // Resume queued downloads when auto-download is enabled
                                if (autoDownloading && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on any item other than the one
                                    // selected in the service's current playlist is stale, so it
                                    // is set to STOPPED.
                                    if (!isCurrentPlaylist || !isPlayingItem) {
                                        activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        didSomething = true;
                                    }
                                }
                            }

                            // Now, process the selected item
                            if (isCurrentPlaylist && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }

                                didSomething = true;
                            }
                        }
                    }
                } else {
                    // With no audio service bound, only the disk reconciliation runs. Playback
                    // statuses are left as they are.
                    int count = activity.playlist.size();

                    // Go through the playlist to find and update 'stale' cache entries
                    for (int i = 0; (i < count && !isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            // Check if the item is in the cache
                            if (activity.cacheService.hasItem(itemUri)) {
                                CacheItem ci = activity.cacheService.getItem(itemUri);
                                if (ci.downloaded) {
                                    // This is a persisted entry
                                    boolean cached = autoCaching && activity.cachedFileExists(ci.fileName);

                                    // Auto-caching was most likely disabled - remove item from cache
                                    if (!cached) {
                                        activity.cacheService.setDownloaded(itemUri, false);
                                        didSomething = true;
                                    }
                                } else {
                                    // This is an in-memory entry
                                    if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cached = autoCaching && activity.cachedFileExists(ci.fileName);

                                        if (cached) {
                                            activity.cacheService.setDownloaded(itemUri, true);
                                        } else {
                                            activity.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                        }

                                        didSomething = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // The flag is boxed because this raw AsyncTask passes an Object to onPostExecute.
            return new Boolean(didSomething);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is only redrawn when the pass changed at least one entry and was not
            // cancelled.
            if (!isCancelled() && ((Boolean) result).booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The localized activity title is what the base class records for analytics.
        return getString(R.string.Audio422048_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static boolean sFirstRun = true;

    /**
     * A single static checker shared by every instance. It answers isParentReachable with the
     * "material" key.
     */
    private static final MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    private int toolbarColor;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Every use checks it for
     * null first.
     */
    private AudioService audioService; // Not final, as we may still be waiting for callback
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared by cacheConnection's callbacks.
     */
    private boolean cacheConnected;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Cancelled and dropped in onStop, so a pass never outlives the started state.
     */
    private CacheSyncTask cacheTask;

    /**
     * Inflated once per dialog in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * The track info shown in the dialog. These fields are filled by showTrackInfo or by the
     * metadata listener, are written to the bundle and are restored in onCreate, so the dialog can
     * be rebuilt after rotation.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * The item whose info is being fetched, or null when there is no request. Callbacks compare
     * against it by reference to drop results for a request that was replaced or cancelled.
     */
    AudioItem pendingTrackItem;

    InfoTask trackInfoTask;

    /**
     * A stream URL compared by hasNewBadHtml. A live stream whose URL equals it gets empty stream
     * info at once instead of a download. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes from the manager's JSON file rather than being built in place.
     * Only then does onStop save it and onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;

    /**
     * Asks for track 0 to start once both the service and the playlist are ready. It is cleared by
     * refreshList or onServiceConnected after the request has been acted on.
     */
    private boolean autoPlayPending;

    /**
     * Set when the base class retains a non-configuration instance and cleared in every onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * The menu's refresh action, non-null only when refreshActionNeeded. Expanding and collapsing
     * its action view is what shows and hides the spinner.
     */
    private MenuItem refreshItem;

    /**
     * Records a spinner request made before the options menu existed. onCreateOptionsMenu starts
     * the spinner once refreshItem is available.
     */
    private boolean startProgressWhenReady;

    /**
     * Decides whether the refresh action stays in the menu. It is set for expandable playlists and
     * kept across recreation.
     */
    private boolean refreshActionNeeded;

    /**
     * True while the track info dialog is meant to be open. The dialog's OK and cancel handlers
     * clear it.
     */
    boolean showingTrackInfo;

    /**
     * May be replaced by the service's own Playlist instance in onServiceConnected, so that both
     * sides share one object and its current index.
     */
    private Playlist playlist;

    private AudioCacheCallbacks cacheHandle;

    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;

    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet resolved. onCreate fills it from AppLabels.getLabelId, and share fallbacks
     * pass it to AppLabels.getLabel.
     */
    int accentColor = -1;

    /**
     * -1 means no pending request. These fields hold the context menu group and track position
     * while the user goes through the write-settings screen and the storage permission prompt.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;

    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * One Toast is reused, so quickly repeated mode toggles replace the visible text instead of
     * queueing a toast each.
     */
    private Toast toast = null;

    /**
     * Both colours are overwritten by applyThemeColors. Highlight is used for active controls and
     * text, and dim for the mode indicators when they are off.
     */
    private int highlightColor = -536870913;
    private int dimColor = -536870913;

    /**
     * The last text passed to setTrackTitle. Several branches compare it with the no-track string,
     * and it is saved with the instance state so the title returns after recreation.
     */
    private String statusText;

    /**
     * bindRequested is set when bindService is called and serviceBound when the connection
     * arrives. onStop clears both after unbinding, and onStart only binds when both are false, so
     * a start never binds twice.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Feature switches. The ringtone, notification, alarm and share flags are checked both when
     * the context menu is built and when its actions run.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flipped on every blink tick. It holds the visibility the next tick applies.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread. Background metadata and stream callbacks post
     * their dialog changes through it.
     */
    private final Handler handler = new Handler();

    /**
     * The display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track index from the launching intent; -1 when it has none or it has already played.
     */
    private int autoPlayIndex = -1;

    /**
     * Keys in the saved instance state bundle. Each value must stay equal between
     * onSaveInstanceState and onCreate, or the saved field comes back as its default.
     */
    private static final String LAST_BAD_HTML_PROPERTY =             "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_PROPERTY =        "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_PROPERTY =        "GettingTrackInfo";

    /**
     * These two are read from the launching intent rather than from the bundle.
     */
    private static final String PLAY_TRACK_AT_NOTIFICATION_PROPERTY = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION_PROPERTY =         "fromNotification";

    private static final String TRACK_TITLE_PROPERTY =               "TrackInfoTitle";
    private static final String TRACK_ALBUM_PROPERTY =               "TrackInfoAlbum";
    private static final String TRACK_ARTIST_PROPERTY =              "TrackInfoArtist";
    private static final String TRACK_YEAR_PROPERTY =                "TrackInfoYear";
    private static final String TRACK_SHOUTCAST_PROPERTY =           "TrackInfoShoutcast";
    private static final String TRACK_DESCRIPTION_PROPERTY =         "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_PROPERTY =       "TrackInfoScrollY";

    private static final String STATUS_TEXT_PROPERTY =               "StatusText";
    private static final String START_PROGRESS_WHEN_READY_PROPERTY = "StartProgressWhenActionReady";
    private static final String REFRESH_ACTION_NEEDED_PROPERTY =     "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_PROPERTY =       "PlaylistIsExpandable";

    /**
     * Context menu group ids. onContextItemSelected switches on the group, and the item id carries
     * the track position. The ringtone, notification and alarm values also serve as permission
     * request codes in onRequestPermissionsResult.
     */
    private static final int CONTEXT_MENU_TRACK_INFO            = 6;
    private static final int CONTEXT_MENU_RINGTONE              = 1;
    private static final int CONTEXT_MENU_NOTIFICATION          = 2;
    private static final int CONTEXT_MENU_ALARM                 = 3;
    private static final int CONTEXT_MENU_SHARE                 = 4;

    private static final int CONTEXT_MENU_PLAY                  = 14;
    private static final int CONTEXT_MENU_PLAY_CACHED           = 11;
    private static final int CONTEXT_MENU_CACHE                 = 12;
    private static final int CONTEXT_MENU_REMOVE_FROM_CACHE     = 13;

    private static final int CONTEXT_MENU_PLAY_TRANSPORT        = 16;
    private static final int CONTEXT_MENU_STOP_TRANSPORT        = 17;

    private static final int CONTEXT_MENU_SKIP_ITEM             = 18;
    private static final int CONTEXT_MENU_DELETE_CACHED         = 19;

    /**
     * Ids for showDialog. They share values with the menu groups without clashing, because each
     * set is only compared within its own switch.
     */
    private static final int TRACK_INFO_DIALOG                  = 2;
    private static final int GET_TRACK_INFO_DIALOG              = 3;

    /**
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST  = 50;

    // Callback mechanism for audio service binding
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // get() can yield null. serviceBound is still set, and every later use of audioService
            // checks for null.
            audioService = (AudioService) serviceBinder.serviceReference.get();

            serviceBound = true;

            // The UI is rebuilt first, because until now onStart could only show the not-playing
            // state.
            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            // Make sure the service and this activity work with the same playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced by ours with auto-resume off,
                // so connecting never starts playback by itself.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has no playlist or an empty one, initialize it from ours
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else {
                    // The service already has a playlist. Make sure this activity is up-to-date.
                    boolean serviceListSameFile = playlist.isSamePlaylist(servicePlaylist);
                    if (serviceListSameFile) {
                        // When both refer to the same playlist, the activity adopts the service's
                        // instance, and with it the service's current index. The adapter is
                        // switched to that same object.
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) (recyclerView.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A track index from the launching intent wins over autoPlayPending. Both are
                // consumed here so refreshList will not play them again.
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Reflect the saved playlist modes
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy, so code
            // must go on checking serviceBound and isPlayingThisPlaylist.
            serviceBound = false;
        }
    };

    // Callback mechanism for cache service binding
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // Every new connection points the service at the shared cache file name, then calls
            // mergeCache with this activity's own cache file name.
            cacheService = (AudioCacheService) serviceBinder.serviceReference.get();

            cacheConnected = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCache("Audio422048_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheConnected = false;
            cacheHandle = null;
        }
    };

    /**
     * Each tick applies the current blinkVisible value to the time view and then flips it.
     * stopBlinking makes the view visible again once the timer stops.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Runs once a second through postDelayed on the seek bar and posts itself again only while the
     * service reports playing. Once playback stops, or onStop nulls seekBar, the loop ends by
     * itself.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // A position of -1 means unknown. The seek bar clamps the -1 progress to its
                    // minimum, and the text is reset to 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Post this task again after 1 second
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Maps the three RingtoneManager types to their display names for toasts. Any other type
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Builds share text from an item. Example: title "Song", artist "A", empty album, year "1999"
     * gives "Song (A, 1999)". With only album "B" and year "2001" it gives "Song (B, 2001)".
     * Remote items add " " and the URI, and an item without a title uses its URI alone. The result
     * is always wrapped in the listening_to format string, even for a null item.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                // The item's composer, conductor and colour info are its artist, album and year.
                final String composer = item.artist;
                final String conductor = item.album;
                final String colorInfo = item.year;

                boolean haveComposer = composer != null && composer.length() > 0;
                boolean haveConductor = conductor != null && conductor.length() > 0;
                boolean haveColorInfo = colorInfo != null && colorInfo.length() > 0;
                boolean haveAnyOtherInfo = haveComposer || haveConductor || haveColorInfo;

                nowPlaying = item.title;

                // The parenthesised part only puts ", " between fields that are present, so no
                // leading or doubled commas appear.
                if (haveAnyOtherInfo) {
                    String otherInfo = " (";
                    if (haveComposer) {
                        otherInfo += composer;
                        if (haveConductor) {
                            otherInfo += ", " + conductor;
                        }
                        if (haveColorInfo) {
                            otherInfo += ", " + colorInfo;
                        }
                    } else {
                        if (haveConductor) {
                            otherInfo += conductor;
                            if (haveColorInfo) {
                                otherInfo += ", " + colorInfo;
                            }
                        } else {
                            if (haveColorInfo) {
                                otherInfo += colorInfo;
                            }
                        }
                    }
                    otherInfo += ")";
                    nowPlaying += otherInfo;
                }

                if (item.isRemote()) {
                    String uriText = "";
                    if (nowPlaying.length() > 0) uriText = " ";
                    uriText += item.uri;
                    nowPlaying += uriText;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * Writes the mode onto both this playlist and the service's playlist, shuffling each when
     * turning shuffle on. The mode is then stored under PLAYLIST_MODE, which getShuffleMode reads
     * back as the source of truth.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            // Only re-shuffle the service's playlist if it differs from ours
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !audioPlaylist.isSameAs(playlist))) {
                audioPlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit() writes synchronously, so a getShuffleMode call straight after already
                // sees the new value.
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * SHUFFLE keeps whatever drawable is set and only tints it with the highlight colour. Every
     * other mode resets the shuffle drawable and dims it.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service receives the mode through its setter, while the activity's playlist field is set
     * directly. The mode is stored under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * ONE_TRACK is the only mode that swaps in the repeat-one drawable. OFF and ALL_TRACKS use the
     * normal drawable and differ only in tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIcons() {
        // Both icons are driven by the stored preferences, not by the playlist fields.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        // After the base class's delayed load, the content ad is loaded into the contentAdLayout
        // container.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Rebuilds the seek bar, times, title and buttons from the service. seekBar is looked up again
     * on every call because onStop sets it to null.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;

        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            // Duration, position and title are only read once the service is prepared. Before that
            // the bar stays enabled at 0.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title is only replaced when nothing useful shows. A null trackTitleView, as
                // left by playTrackAt, forces the refresh, while an error message in statusText is
                // kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getCurrentPosition();
                String timeStr;
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    timeStr = TimeFormatter.format(pos);
                } else {
                    seekBar.setProgress(0);
                    timeStr = "0:00";
                }
                setCurrentTimeText(timeStr);

                int duration = audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                if (audioService.isPlaying()) {
                    // Post this task again after 1 second
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener replaces the old one on each call. Only drags by the user seek the
            // service, and only while it plays this playlist.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Clears the progress and the current time but leaves the total time and the enabled state as
     * they are.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position and playback state go to preferences on every pause, before the
        // activity can be stopped or killed.
        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // Listener for onClick(View) events
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play first hands this playlist to the service and then sends the play action with
            // the playlist's current index. If the playlist is null, index 0 is sent.
            if (id == R.id.play) {
                if (audioService == null) {
                    return;
                }

                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.mivorio.dev763603.app852071.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev763603.app852071.extra.PLAYER_TYPE", 0);

                // Commands go through startService with the service's own action strings rather
                // than direct calls, so the service handles them through its start-command path.
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            } else if (id == R.id.pause) {
                if (audioService == null) {
                    return;
                }

                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (id == R.id.stop) {
                if (audioService == null) {
                    return;
                }

                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (id == R.id.prev) {
                // While the service is not playing this list, the playlist's own cursor moves
                // instead, so the next Play starts from the chosen track.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) { // Allow changing track before playback starts
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) { // Allow changing track before playback starts
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between two states. Any mode other than SEQUENTIAL turns it off.
                Playlist.ShuffleMode currentMode = getShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode currentMode = getRepeatMode();
                switch (currentMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker with the "material" key.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The names of possible parent activities come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        // -1 means no background colour was found, and the controls keep their layout background.
        // The foreground colour is still applied, and there -1 means use the theme's text colour.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(fgColor);
    }

    /**
     * With color -1 the highlight comes from the toolbar theme's text colour. If that theme
     * attribute is missing, the previous highlight is kept. dimColor is derived from the highlight
     * when the theme exists and otherwise equals it.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                highlightColor = color;
            }
        } else {
            highlightColor = color;
        }
        dimColor = highlightColor;
        int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            dimColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), highlightColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(highlightColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(highlightColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(highlightColor);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change restart. The next onPause clears the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio422048_activity_title);

        // Populate player controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The control bar must be inflated before the buttons below are looked up, or every
            // findViewById would return null. NO_ID lets the inflated root keep its own id.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Populate track list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppLabels.getLabelId(this);
        }

        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            // gettingTrackInfo starts from the showing flag and becomes true when a pending item
            // was saved. It only serves to choose the load age below.
            gettingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_PROPERTY);
            showingTrackInfo = gettingTrackInfo;

            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_PROPERTY);

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_PROPERTY);
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString(TRACK_TITLE_PROPERTY);
            trackAlbum = savedInstanceState.getString(TRACK_ALBUM_PROPERTY);
            trackArtist = savedInstanceState.getString(TRACK_ARTIST_PROPERTY);
            trackYear = savedInstanceState.getString(TRACK_YEAR_PROPERTY);
            trackShoutcast = savedInstanceState.getString(TRACK_SHOUTCAST_PROPERTY);
            trackDescription = savedInstanceState.getString(TRACK_DESCRIPTION_PROPERTY);

            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_PROPERTY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_PROPERTY);
            if (statusText != null) {
                // The restored status text is written straight to the title view, so it appears
                // before the service connects.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_PROPERTY);

            refreshActionNeeded = savedInstanceState.getBoolean(REFRESH_ACTION_NEEDED_PROPERTY);

            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_PROPERTY);
        } else {
            gettingTrackInfo = false;
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives -1, which means nothing to auto-play.
            autoPlayIndex = intent.getIntExtra(PLAY_TRACK_AT_NOTIFICATION_PROPERTY, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION_PROPERTY, false);
        }

        autoPlayPending = false;

        // If the manager is still working for an earlier instance, no new request is made. The
        // pending broadcast will deliver the playlist to playlistReceiver.
        if (!Audio422048_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio422048_track_types, R.array.Audio422048_track_files);

            // An expandable playlist is loaded from the saved file
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // The saved file is loaded with a maximum age of 86400000 ms, one day. 0 is passed
                // instead while a track info dialog is being shown or fetched.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // Create new playlist, applying the saved shuffle/repeat modes
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio422048/playlist_852071_763603_422048";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio422048_track_files,
                        R.array.Audio422048_track_titles, R.array.Audio422048_track_descriptions,
                        R.array.Audio422048_track_types);
                resourceExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();

                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start while loading, the flags are computed again. A restored
                // instance already has them from the bundle.
                refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio422048_track_types, R.array.Audio422048_track_files);
            }

            if (Audio422048_PlaylistManager.isExpanding(this)) {
                // If an expansion is running, the spinner is restarted. When the menu does not
                // exist yet, startRefreshSpinner defers it through startProgressWhenReady.
                startRefreshSpinner();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Check the rotation at creation time
        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Starts with the theme colours. onToolbarSwatchReady may replace them later.
        applyThemeColors(-1);
    }

    /**
     * When the menu is not built yet, only the request is remembered. Once refreshItem exists, the
     * action view is expanded and the deferred flag cleared.
     */
    private void startRefreshSpinner() {
        startProgressWhenReady = true;

        if (refreshItem != null) {
            startProgressWhenReady = false;
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    @Override
    protected Dialog onCreateDialog(int type) {
        switch (type) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            case GET_TRACK_INFO_DIALOG:
                ProgressDialog progress = new ProgressDialog(this);

                progress.setMessage(getString(R.string.getting_track_info));

                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackItem = null;

                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });

                return progress;
            default:
                return super.onCreateDialog(type);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackTitle != null && trackTitle.length() > 0) {
                            titleView.setText(trackTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position
                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its text. Scrolling earlier would have no content height to
                                // scroll into.
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case GET_TRACK_INFO_DIALOG:
                // The fetch starts here, not in the menu handler. So a progress dialog brought
                // back after recreation, with pendingTrackItem restored from the bundle, starts
                // the fetch again.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream only downloads stream info when its URL differs from
                        // lastBadHtml. Otherwise the dialog shows at once with empty stream info.
                        if (hasNewBadHtml(item.uri)) {
                            // Get new stream info
                            pendingTrackItem = item;
                            Downloader streamTask = new Downloader(new Downloader.Listener() {
                                @Override
                                public void onStreamInfoRetrieved(StreamInfo info) {
                                    // Ignore results for a track that is no longer requested
                                    if (item == pendingTrackItem) {
                                        showTrackInfo(item, info);
                                    }
                                }
                            });
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        // Get new track info
                        pendingTrackItem = item;
                        TrackMetadataListener metadataListener = new TrackMetadataListener() {
                            @Override
                            public void onMetadata(final String title, final String album,
                                                   final String artist, final String year) {
                                // Ignore results for a track that is no longer requested
                                if (item != pendingTrackItem) {
                                    return;
                                }
                                // The request is cleared before posting, so another request can
                                // start while the dialog swap waits on the main thread.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GET_TRACK_INFO_DIALOG);

                                            // The fetched title wins when non-empty, with the
                                            // item's own title as the fallback. The shoutcast
                                            // section is blanked and the description comes from
                                            // the item.
                                            trackTitle = title != null && title.length() > 0 ? title : item.title;
                                            trackArtist = artist;
                                            trackAlbum = album;
                                            trackYear = year;
                                            trackShoutcast = "";
                                            trackDescription = item.description;

                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;

                                            showDialog(TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                            trackInfoTask = assetTask;

                            try {
                                String asset = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // Example: folder "tracks" and asset "a.mp3" open "tracks/a.mp3".
                                // A null or empty folder opens the asset name alone.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + asset : asset;

                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException exc) {
                                // The asset could not be opened. The request is cleared and the
                                // progress dialog removed so it does not spin forever.
                                exc.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GET_TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Items that are not assets have their metadata read from the URI by
                            // LocalMetadataTask.
                            LocalMetadataTask localTask = new LocalMetadataTask(metadataListener);
                            trackInfoTask = localTask;
                            localTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, the progress dialog is removed in a posted runnable,
                    // after the current show has finished.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GET_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * True for any non-null URL other than lastBadHtml. A null URL gives false, so such a stream
     * shows empty info without a download.
     */
    private boolean hasNewBadHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    @Override
    public void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_PROPERTY, pendingTrackItem);
        }

        savedInstanceState.putString(LAST_BAD_HTML_PROPERTY, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_PROPERTY, showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // no offset is stored and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_PROPERTY, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(TRACK_TITLE_PROPERTY, trackTitle);
        savedInstanceState.putString(TRACK_ALBUM_PROPERTY, trackAlbum);

        savedInstanceState.putString(TRACK_ARTIST_PROPERTY, trackArtist);
        savedInstanceState.putString(TRACK_YEAR_PROPERTY, trackYear);
        savedInstanceState.putString(TRACK_SHOUTCAST_PROPERTY, trackShoutcast);

        savedInstanceState.putString(TRACK_DESCRIPTION_PROPERTY, trackDescription);

        savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY_PROPERTY, startProgressWhenReady);

        savedInstanceState.putBoolean(REFRESH_ACTION_NEEDED_PROPERTY, refreshActionNeeded);
        savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE_PROPERTY, playlistExpandable);

        savedInstanceState.putString(STATUS_TEXT_PROPERTY, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        // Binds with BIND_AUTO_CREATE, so the service is created if it is not running. The result
        // arrives later in audioConnection.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.mivorio.dev763603.app852071.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev763603.app852071.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters them and
        // nulls the fields, so every start registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev763603.app852071.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev763603.app852071.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev763603.app852071.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev763603.app852071.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev763603.app852071.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev763603.app852071.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev763603.app852071.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev763603.app852071.Audio422048.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev763603.app852071.Audio422048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev763603.app852071.Audio422048.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev763603.app852071.Audio422048.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev763603.app852071.Audio422048.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Until the service connects, this shows the not-playing state. onServiceConnected
        // rebuilds it.
        updatePlaybackUi();
    }

    /**
     * The gate for every playback-driven UI update. It is true only when the service is bound and
     * holds the same playlist as this activity.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * False when the cache service is unbound or the name is null or empty. Otherwise it checks
     * for the file at the cache path.
     */
    private boolean cachedFileExists(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getCachePath(filename)).exists();
    }

    /**
     * First step of the ringtone flow. The pending type and index are stored, and on OK the system
     * write-settings screen opens for this package. Its result comes back in onActivityResult
     * under WRITE_SETTINGS_PERMISSION_REQUEST. Cancel, back or any other button clears the pending
     * values.
     */
    private void requestWriteSettingsWithPermission(final int type, final int index) {
        pendingRequestType = type;
        pendingItemIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    switch (i) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev763603.app852071"));
                            startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestType = -1;
                            pendingItemIndex = -1;
                            break;
                        default:
                            pendingRequestType = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            // On return the permission is checked again rather than trusting resultCode. If it was
            // granted, the stored request moves on to the storage permission step.
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingItemIndex != -1) {
                    setRingtoneWithPermission(pendingRequestType, pendingItemIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // The request type is the context menu group of the selected action
    private void setRingtoneWithPermission(int type, int index) {
        // Second step: with storage permission granted, the ringtone is set right away. Otherwise
        // permission is requested with the menu group as the request code, after a rationale
        // dialog when the system asks for one.
        pendingRequestType = type;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            switch (i) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    String fileSavePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                    ActivityCompat.requestPermissions(Audio422048.this,
                                            new String[]{fileSavePermission},
                                            pendingRequestType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestType = -1;
                                    pendingItemIndex = -1;
                                    break;
                                default:
                                    pendingRequestType = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            pendingRequestType = -1;
                            pendingItemIndex = -1;
                        }
                    });
                return;
            }
            // The request code is the menu group, so onRequestPermissionsResult can tell which
            // ringtone type to set. The position stays in pendingItemIndex.
            ActivityCompat.requestPermissions(this, new String[]{permission}, type);
            return;
        }

        switch (type) {
            case CONTEXT_MENU_RINGTONE:
                startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case CONTEXT_MENU_NOTIFICATION:
                startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXT_MENU_ALARM:
                startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The track index comes from pendingItemIndex. The pending values are cleared for every
        // request code, including ones passed to the base class.
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Below API 23 no write-settings permission exists, so this is always true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private void loadPlaylist(long maxAge) {
        // Asynchronous. The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
        // playlistReceiver handles.
        Intent intent = new Intent("com.mivorio.dev763603.app852071.Audio422048.PlaylistManager.action.LOAD", null, this, Audio422048_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.FILENAME", "Audio422048_playlist.json");
        intent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void expandPlaylist() {
        // Hands the manager an empty playlist through the static setCurrentPlaylist. The intent
        // tells it which resource arrays to expand into it and to save afterwards, and the result
        // comes back as PLAYLIST_EXPANDED. The application context is used so the request does not
        // hold onto the activity.
        Intent intent = new Intent("com.mivorio.dev763603.app852071.Audio422048.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio422048_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio422048/playlist_852071_763603_422048";
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        Audio422048_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.FILES_RES_ID", R.array.Audio422048_track_files);
        intent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio422048_track_titles);
        intent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio422048_track_descriptions);
        intent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio422048_track_types);
        intent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.FILENAME", "Audio422048_playlist.json");
        intent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    // Hands the newly loaded playlist to the audio service, keeping the current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Example: the service holds the same playlist at index 3, but item 3 is not its current
        // item. The current item is then looked up in the new list by identity, then by URI, and
        // the match becomes the new index. If the service holds an unrelated playlist, nothing is
        // handed over. If it holds none, the new list is given to it directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's state is copied onto the new list, so savePlaybackState stores the
                // real player state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position and the group id is the action, as set in
        // onCreateItemContextMenu. -1 is passed to the base class.
        final int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            item2.type.isLiveStream();
                            pendingTrackItem = item2;
                            showDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                    return true;
                case CONTEXT_MENU_RINGTONE:
                    // Ringtone actions first need write-settings access and then storage
                    // permission. Each step stores the group and position so the flow can resume
                    // after the system screens.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(CONTEXT_MENU_RINGTONE, position);
                        } else {
                            requestWriteSettingsWithPermission(CONTEXT_MENU_RINGTONE, position);
                        }
                        return true;
                    }
                    break;
                case CONTEXT_MENU_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(CONTEXT_MENU_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsWithPermission(CONTEXT_MENU_NOTIFICATION, position);
                        }
                        return true;
                    }
                    break;
                case CONTEXT_MENU_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(CONTEXT_MENU_ALARM, position);
                        } else {
                            requestWriteSettingsWithPermission(CONTEXT_MENU_ALARM, position);
                        }
                        return true;
                    }
                    break;
                case CONTEXT_MENU_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        int errorCode = 0;
                        // Builds share text for the chosen item. A missing playlist or item gives
                        // an error toast instead of a share sheet.
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(position);
                            if (item2 != null) {
                                String nowPlaying = buildNowPlayingText(item2);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                errorCode = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorCode = R.string.error_no_playlist;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        } else {
                            Toast.makeText(this, errorCode, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case CONTEXT_MENU_PLAY_CACHED:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        // Play-cached only applies to downloadable items that are not live
                        // streams. The download is started with a PendingIntent that plays the
                        // track once the download completes.
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            final String uri = item2.uri;
                            final Playlist list = playlist;
                            final String track = item2.title;
                            // Each PendingIntent gets its own request code from RequestCodes.
                            // Intents that differ only in extras would otherwise resolve to the
                            // same PendingIntent.
                            int unique = RequestCodes.next();
                            Intent autoPlayIntent = new Intent(
                                    "com.mivorio.dev763603.app852071.audio.action.PLAY",
                                    null, this,
                                    AudioService.class);
                            autoPlayIntent.putExtra("com.mivorio.dev763603.app852071.extra.TRACK_INDEX", position);
                            autoPlayIntent.putExtra("com.mivorio.dev763603.app852071.extra.PLAYER_TYPE", 0);
                            // Make sure AudioService loads correct playlist
                            if (list != null) {
                                // The playlist id, the manager prefix and a nested PendingIntent
                                // that reloads the saved playlist let the service rebuild the
                                // right list when the activity no longer exists.
                                autoPlayIntent.putExtra("com.mivorio.dev763603.app852071.extra.PLAYLIST_ID", list.id);
                            }
                            autoPlayIntent.putExtra("com.mivorio.dev763603.app852071.extra.PLAYLIST_MANAGER_PREFIX", Audio422048_PlaylistManager.getPrefix());
                            if (track != null && !track.isEmpty()) {
                                autoPlayIntent.putExtra("com.mivorio.dev763603.app852071.extra.TITLE", track);
                            }

                            // The nested load intent takes its own request code, so it never
                            // overwrites the auto-play PendingIntent.
                            Intent loadPlaylistIntent = Audio422048_PlaylistManager.createLoadIntent(
                                    this,
                                    "Audio422048_playlist.json");
                            autoPlayIntent.putExtra(
                                "com.mivorio.dev763603.app852071.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                loadPlaylistIntent,
                                0));

                            PendingIntent autoPlayAction = PendingIntent.getService(this, unique, autoPlayIntent, 0);
                            if (autoPlayAction != null) {
                                // With the cache service bound, the download is requested
                                // directly. Otherwise the same request is sent as a DOWNLOAD
                                // intent with the auto-play extras.
                                if (cacheService != null) {
                                    cacheService.download(uri, false, true, autoPlayAction);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev763603.app852071.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev763603.app852071.extra.FROM_URI", uri);
                                    downloadIntent.putExtra("com.mivorio.dev763603.app852071.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev763603.app852071.extra.AUTOPLAY_INTENT", autoPlayAction);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_CACHE:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        // Queues a plain download with no auto-play. Live streams and items that
                        // cannot be downloaded are ignored.
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.queueDownload(item2.uri);
                            } else {
                                Intent cacheItemIntent = new Intent("com.mivorio.dev763603.app852071.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheItemIntent.putExtra("com.mivorio.dev763603.app852071.extra.FROM_URI", item2.uri);
                                cacheItemIntent.putExtra("com.mivorio.dev763603.app852071.extra.AUTOPLAY", false);
                                startService(cacheItemIntent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_REMOVE_FROM_CACHE:
                    // Runs only while the cache service is bound. There is no intent fallback for
                    // this action.
                    if (playlist != null && cacheService != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            cacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;
                case CONTEXT_MENU_PLAY:
                case 15:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_MENU_PLAY_TRANSPORT:
                    // Only valid for the row that is current in the playlist the service is
                    // playing. The service's pause action is then sent with auto-resume off.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case CONTEXT_MENU_STOP_TRANSPORT:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case CONTEXT_MENU_SKIP_ITEM:
                    if (audioService != null && playlist != null) {
                        boolean handled = false;
                        // For the current row the service seeks to 0 and the cached progress is
                        // reset. For other rows only the cached progress is reset, which needs the
                        // cache service.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(position), 0);
                            }
                            handled = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(position), 0);
                            handled = true;
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_DELETE_CACHED:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            // Deletes the cached copy directly when the cache service is bound, or
                            // through a DELETE intent otherwise.
                            if (cacheService != null) {
                                cacheService.deleteCache(item2.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev763603.app852071.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev763603.app852071.extra.FROM_URI", item2.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every recognised group counts as handled, even when its action was disabled or did
            // nothing.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // One Toast is created lazily and its text is replaced each time, so a new message
            // takes over the one showing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int position) {
        // The group id is the action and the item id is the row position, which
        // onContextItemSelected reads back. Invalid positions build no menu. The ringtone entry
        // also needs a phone radio.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhoneAvailable()) {
                menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private boolean isPhoneAvailable() {
        // Without a TelephonyManager the device counts as having a phone. Only PHONE_TYPE_NONE
        // makes this false.
        boolean phonePresent = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                phonePresent = false;
            }
        }

        return phonePresent;
    }

    private void startSetRingtone(int trackIndex, int ringtoneType) {
        // Checks run in order: external storage mounted, a playlist present, a valid index, not a
        // live stream, and a phone radio for ringtones. The first failure shows its toast and
        // stops.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            } else {
                // Make sure that the track can actually be used to set a ringtone
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                } else {
                    if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // The item, playlist folder and type go to SetRingtoneService, which reports back with the
        // broadcasts SetRingtoneReceiver is registered for.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev763603.app852071.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev763603.app852071.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev763603.app852071.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is saved, or 0 when none is fully visible. refreshList
            // scrolls back to it.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            // getPreferences is private to this activity and separate from the named file that
            // getAppPreferences uses for the modes.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void refreshList() {
        if (recyclerView == null) return;

        // The adapter is created once with this activity as all three listeners. Later calls only
        // swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio422048));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // The condition reads isStopped() || (isPaused() && !sameList). So auto-play
                // starts when stopped, or when paused on another list, but never while playing or
                // paused on this list.
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrackAt(autoPlayIndex);
                }

                // The intent's index is used up here even when the service's state prevented
                // playback.
                autoPlayIndex = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void playTrackAt(final int position) {
        if (playlist != null) {
            // The index is stored even with no service bound, so the next Play starts at this row.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);

            audioService.retryCount = 0;

            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev763603.app852071.extra.TRACK_INDEX", position);

            startService(intent);

            // Clearing the cached title view makes updatePlaybackUi treat the title as empty and
            // refresh it from the service.
            trackTitleView = null;

            if (!serviceBound) {
                // Bind to the service to get the current playlist
                bindRequested = true;
                // If not bound yet, the same play intent is used to bind, and onServiceConnected
                // rebuilds the UI.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is pinned to the action bar when enabled and removed from the menu otherwise.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh action stays only for expandable playlists. A spinner request made earlier
        // starts now that refreshItem exists.
        if (refreshActionNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the menu item of the current shuffle mode
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu shuffleSub = shuffle.getSubMenu();
            if (shuffleSub != null) {
                MenuItem shuffleMode = null;
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                boolean noShuffle = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;

                if (noShuffle) {
                    shuffleMode = shuffleSub.findItem(R.id.shuffle_mode_off);
                } else {
                    shuffleMode = shuffleSub.findItem(R.id.shuffle_mode_on);
                }

                if (shuffleMode != null) {
                    shuffleMode.setChecked(true);
                }
            }
        }

        // Check the menu item of the current repeat mode
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatSub = repeat.getSubMenu();
            if (repeatSub != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                MenuItem repeatMode = null;
                // Default to repeat off
                int modeID = R.id.repeat_mode_off;

                switch (mode) {
                    case ONE_TRACK:
                        modeID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeID = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                repeatMode = repeatSub.findItem(modeID);
                if (repeatMode != null) {
                    repeatMode.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * isMivorioOption true means the item is fully handled here. false passes it on to the base
     * class as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isMivorioOption = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                // Shuffle choices also reach the base class because isMivorioOption is set to
                // false.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                isMivorioOption = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                isMivorioOption = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat choices are only handled when a playlist exists. Without one they pass to
                // the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    isMivorioOption = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    isMivorioOption = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    isMivorioOption = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopAudio = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopAudio);
                }
                break;
            case R.id.share: {
                String nowPlaying = "";
                // A prepared service supplies its now-playing text, skipped when it equals the
                // no-track string, plus the URI for remote items. Otherwise the text is built from
                // the playlist's current item. Empty text falls back to the app label.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item2.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(intent);

                break;
            }
            case R.id.refresh: {
                // The list position is saved before expanding, so refreshList can scroll back to
                // it.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            default:
                isMivorioOption = false;
        }

        if (isMivorioOption) {
            return true;
        }

        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onDestroy() {
        // A running info task is cancelled so its callback finds no pending item. The service
        // reference is dropped because the activity no longer uses it.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Expandable playlists are saved on every stop unless the manager is already saving.
        if (playlistExpandable && !Audio422048_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding goes before the receivers are removed. Both are set up again in onStart.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The blink timer is started again by onServiceConnected after the next bind.
        stopBlinking();

        // The cached views are cleared so the next updatePlaybackUi and setTrackTitle look them up
        // again, and so progressUpdater stops posting.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed. EXPANDED status starts a new expansion, SAVED
        // reloads with a one-day maximum age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio422048_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Clears the pending request at once, then on the main thread replaces the progress dialog
     * with the info dialog. Stream stats go into the shoutcast section; artist, album and year are
     * blanked. Package-private for the helper Audio422048StreamInfoListener (and Audio422330StreamInfoListener).
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    String trackTitle, trackInfo;
                    // StreamInfo.empty() is compared by reference. Only real stream info fills the
                    // shoutcast section.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        trackTitle = streamInfo.getSongTitle();
                        // Example: item "Station" with song "Set" gives a title of "Station", two
                        // line separators, then "Set". An empty song title leaves just "Station".
                        if (trackTitle.length() > 0) {
                            trackTitle = item.title + nl + nl + trackTitle;
                        } else {
                            trackTitle = item.title;
                        }
                        // Any non-zero status counts as online. The listener counts and bitrate
                        // follow on separate lines.
                        trackInfo = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                            getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)) + nl +
                            getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)) + nl +
                            getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)) + nl +
                            getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
                    } else {
                        trackTitle = item.title;
                        trackInfo = "";
                    }

                    Audio422048.this.trackTitle = trackTitle;
                    Audio422048.this.trackShoutcast = trackInfo;
                    Audio422048.this.trackArtist = "";
                    Audio422048.this.trackAlbum = "";
                    Audio422048.this.trackYear = "";
                    Audio422048.this.trackDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);

                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    private void savePlaylist() {
        // The playlist is handed over through the static setter before the service starts, because
        // the intent carries only the file name.
        Intent intent = new Intent("com.mivorio.dev763603.app852071.Audio422048.PlaylistManager.action.SAVE", null, this, Audio422048_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.FILENAME", "Audio422048_playlist.json");

        Audio422048_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while the service plays this playlist. In every other case
        // the play button shows.
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTotalTimeText(String text) {
        // The view is looked up lazily and kept until onStop clears the cached views.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so the text is saved and shown
        // later.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Stopping also forces the time visible, so a pause that ends on an invisible tick never
        // leaves it hidden. Without a known time view nothing is stopped.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private SharedPreferences getAppPreferences() {
        // The file is looked up by name, unlike the activity-private preferences used by
        // savePlaybackState.
        return getSharedPreferences("com.mivorio.dev763603.app852071.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            // With no stored value the default is OFF. valueOf throws for a stored name that
            // RepeatMode does not define. The fallback chain only runs when no preferences object
            // is returned.
            String modeStr = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeStr);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            // Same rules as getRepeatMode: the default is SEQUENTIAL, and an unknown stored name
            // throws.
            String modeStr =
                preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeStr);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        // OK and Cancel share one listener, which tells them apart by the button argument. Back or
        // an outside touch calls the cancel listener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener).create().show();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
}
