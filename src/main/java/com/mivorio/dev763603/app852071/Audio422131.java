/*
 * Runs a playlist screen for one fixed set of audio tracks and drives a separately bound audio
 * service that does the actual playing. The playlist is either built at once from resource arrays
 * or, when those arrays call for expansion, loaded, expanded and saved through a playlist manager
 * service whose results come back as local broadcasts. In both cases it ends up in the playlist
 * field, is shown through a PlaylistAdapter, and is handed to the player service once that service
 * is bound. The player is bound in onStart and unbound in onStop, and the receivers registered in
 * between turn player broadcasts into seek bar, time label, title and play/pause updates. Shuffle
 * and repeat choices live in shared preferences and are pushed into both the activity's playlist
 * and the service's. Long-press actions on a track set it as a sound through a write-settings and
 * storage-permission chain, share text about it, show an info dialog filled by background tasks,
 * or drive downloads through a cache service.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

import com.mivorio.dev763603.app852071.Playlist.RepeatMode;
import com.mivorio.dev763603.app852071.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as PlaylistAdapter's item-click and
 * context-menu listener. Taps on rows and their long-press menus therefore come back to
 * onItemClick, onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio422131 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Request codes for the three sound kinds. The same value is stored in pendingRequestCode,
     * passed to ActivityCompat.requestPermissions and matched again in onRequestPermissionsResult.
     * There REQUEST_RINGTONE, REQUEST_NOTIFICATION and REQUEST_ALARM select
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM respectively.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    /**
     * Activity-result code for the system write-settings screen. onActivityResult uses it to pick
     * up the sound request that was waiting for that grant.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog. Their
     * numbers overlap the request codes above, but dialog ids and request codes are matched in
     * separate callbacks, so the overlap does not matter.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Starts at -1 and is filled from AppLabels.getLabelId in onCreate. The value is later handed
     * to AppLabels.getLabel to build the fallback share text when a track yields none.
     */
    int accentColor;
    private static boolean enabledFlag = true;
    /**
     * Static, so every instance of this screen consults the same checker from isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentNavigator = new MivorioActivity.ParentChecker();
    private int toolbarColor;

    /**
     * Whether the playlist comes through the playlist manager rather than straight from resource
     * arrays. It picks the loading path in onCreate, makes onStop save the playlist, and makes
     * onRestart reload or re-expand it. It is kept across recreation in the saved instance state.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played as soon as both a playlist and the bound service are present,
     * in refreshPlaylistView or onServiceConnected; the flag is reset once that has been tried.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which the framework calls during a
     * configuration change, and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * The activity's current playlist. It starts as the list built in onCreate or the one a
     * manager broadcast delivers. onServiceConnected replaces it with the service's own instance
     * when isSamePlaylist says both are the same playlist, so both sides then work on one object.
     */
    private Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Null until onServiceConnected fills it. onStop unbinds without clearing it, so after a
     * restart the reference from the previous binding is still used until the next connection
     * replaces it. onDestroy clears it.
     */
    private AudioService audioService;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Last text put into the title, kept even when the title view is missing. It is saved and
     * restored across recreation, and is compared with the no_track string to decide whether a new
     * now-playing text may overwrite it.
     */
    private String statusText;

    /**
     * Filled by cacheConnection when the cache service binds. While it is null, download, queue
     * and delete actions fall back to starting the cache service with an intent.
     */
    private AudioCacheService audioCacheService = null;
    private boolean cacheServiceBound = false;
    private AudioCacheCallbacks.StatusListener cacheObserver;

    /**
     * Background pass that brings the cache service's records in line with the files on disk and
     * with what the player is doing, then redraws the list only if a record changed. The activity
     * field must be set before execute, because doInBackground reads every input through it. The
     * raw AsyncTask types make the result a boxed Boolean.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio422131 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            // Set by any record update below and returned, so onPostExecute can skip the redraw
            // when nothing moved.
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both cache settings are read once per pass, so a setting changed during the pass
                // does not affect the remaining items.
                boolean enabled = CachePolicy.isStorageAvailable();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service is on another playlist, rows are compared against an empty
                    // item instead of the service's track, so no row of this list is treated as
                    // the one playing.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingAudio = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    int i = 0;

                    // The cancel check runs before each item, so the cancel(true) in onStop stops
                    // the pass between two items rather than partway through one.
                    while ((i < count) && (!isCancelled())) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isPlaying = audioItem.isSameAs(playingAudio);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem item = activity.audioCacheService.getItem(uri);
                                // A record that claims a finished download keeps that claim only
                                // while storage is available, the record has a non-empty file
                                // name, and that file exists at its cache path. With storage
                                // unavailable the flag is cleared even if the file is still on
                                // disk.
                                if (item.downloaded) {
                                    boolean exists = (enabled && activity.audioCacheService != null)
                                            && item.fileName != null && item.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getCachePath(item.fileName))).exists();
                                    if (!exists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // state says downloaded but the downloaded flag isn't set
                                    boolean exists = (enabled && activity.audioCacheService != null)
                                            && item.fileName != null && item.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getCachePath(item.fileName))).exists();
                                    // Repairs the opposite mismatch, where the state says
                                    // DOWNLOADED but the flag is off. A present file restores the
                                    // flag, a missing one drops the state to NONE, and either way
                                    // the record counts as changed.
                                    if (exists) { // just mark the downloaded flag correctly
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The state comes from the record fetched before the repairs
                                // above, so a status written earlier in this same pass is not seen
                                // here.
                                CacheItem.CacheState state = item.state;
                                // With auto-download on, queued items are started now. Live
                                // streams and items that are not downloadable are skipped and stay
                                // queued.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    // it's queued for download - start it
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) { // can't download live streams
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING state left on a row that is no longer
                                    // the service's track, or that belongs to a playlist the
                                    // service is not on, is set to STOPPED.
                                    if (!isCurrentPlaylist || !isPlaying) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The row the service is on gets its live state written, whether or
                            // not it had a cache record: STREAMING or PLAYING while playing,
                            // PAUSED while paused. A stopped player leaves the record as it was.
                            if (isCurrentPlaylist && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }

                        i++;
                    }
                } else { // activity audioService == null
                    //check that local files in activity.playlist still exist
                    int count = activity.playlist.size();
                    // Play states are left untouched in this branch because there is no player to
                    // compare them with.
                    int i = 0;
                    while ((i < count) && (!isCancelled())) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem item = activity.audioCacheService.getItem(uri);
                                if (item.downloaded) {
                                    boolean exists = (enabled && activity.audioCacheService != null)
                                            && item.fileName != null && item.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getCachePath(item.fileName))).exists();
                                    if (!exists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // state says downloaded but the downloaded flag isn't set
                                    boolean exists = (enabled && activity.audioCacheService != null)
                                            && item.fileName != null && item.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getCachePath(item.fileName))).exists();
                                    if (exists) { // just mark the downloaded flag correctly
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                        i++;
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            }

            // Boxed for the untyped AsyncTask result.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object arg) {
            // Runs on the main thread. A cancelled task is skipped, and notifyDataSetChanged is
            // called only when the pass changed at least one record and the list view and its
            // adapter still exist.
            Boolean changed = (Boolean)arg;
            if (!isCancelled()) {
                // only notify list if something changed
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * Left empty. A cancelled task never reaches onPostExecute, so no redraw happens for it.
         */
        @Override
        protected void onCancelled() { }
    }

    /**
     * Control views are looked up lazily and cached. onStop clears seekBar and trackTitleView so
     * they are found again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Set in onCreate. The adapter is attached later by refreshPlaylistView, once a playlist
     * exists.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item.
     * startProgressWhenReady records that refresh progress was asked for before the menu item
     * existed. Both survive recreation in the saved state.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    /**
     * Null while the menu is not built or the refresh item has been removed. updateRefreshAction
     * and stopRefreshAction check it before touching the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Tint colors for the control bar. normalColor goes to buttons and labels. activeColor,
     * derived from it in applyThemeColors, marks the shuffle and repeat indicators when their mode
     * is off.
     */
    private int normalColor;
    private int activeColor;

    /**
     * serviceBinding is set before bindService and serviceBound once the connection arrives.
     * Together they keep onStart from binding a second time while a bind is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * One Toast reused by showToast, so a new message replaces the old text instead of queueing
     * another toast.
     */
    private Toast toast = null;

    /**
     * These flags gate both the entries added in onCreateItemContextMenu and their handling in
     * onContextItemSelected. A disabled entry that still arrives is consumed without any action.
     */
    private boolean ringtoneMenuEnabled = true;

    private boolean notificationMenuEnabled = true;

    private boolean alarmMenuEnabled = true;
    /**
     * shareMenuEnabled gates the per-track share entry. shareActionEnabled decides in
     * onCreateOptionsMenu whether the toolbar share item is shown or removed.
     */
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Carry one sound request, a REQUEST_* code and a track index, across the write-settings
     * screen, the rationale dialog and the permission prompt. A value of -1 in both means nothing
     * is pending, and every end of that chain, success or refusal, resets them.
     */
    private int pendingRequestCode;
    private int pendingItemIndex;
    /**
     * True while the track info dialog is meant to be on screen. It is saved with the instance so
     * onPrepareDialog can refill the dialog after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Track whose information is being fetched. It is saved as a Parcelable, and its presence
     * after recreation makes onCreate pass a zero max age to the playlist load.
     */
    AudioItem pendingInfoItem;
    /**
     * The running info fetch. Cancelling the progress dialog and onDestroy both cancel it, and the
     * result callbacks set it to null.
     */
    InfoTask infoTask;
    /**
     * Text for the info dialog. onPrepareDialog hides the heading, divider and text of any section
     * whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog. It is read from the dialog's scroll view in
     * onSaveInstanceState and applied again in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Compared with a stream uri in isNewHtml. An equal value makes the info request show empty
     * stream details instead of downloading them. It is saved and restored with the instance, and
     * is volatile so a write on one thread is visible to reads on another.
     */
    volatile String lastBad7Html;
    /**
     * Blink phase and timer. Despite the title in the names, the blinking acts on the current-time
     * label, and it runs while the player is paused.
     */
    private boolean titleBlinkVisible;
    private BlinkTimer titleBlinker;
    /**
     * Created in the constructor, so it posts to the thread that built the activity, the main
     * thread. Fetch callbacks use it to reach the dialogs.
     */
    private final Handler handler;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType;
    /**
     * Display rotation captured once in onCreate. It stays -1 when no default display is returned.
     */
    private int displayRotation;
    /**
     * Track to play on arrival, taken from the launching intent's AutoPlayTrack extra; -1 means
     * none. It is consumed by whichever of refreshPlaylistView or onServiceConnected first finds
     * both a playlist and the service.
     */
    private int autoPlayTrackIndex;

    /**
     * The blink task flips the current-time label on each tick. titleBlinkVisible starts false, so
     * the first tick hides the label and sets the flag to true, and the second tick shows the
     * label again.
     */
    public Audio422131() {
        //initialize before any activity lifecycle methods
        toast = null;
        accentColor = -1;
        pendingRequestCode = -1;
        pendingItemIndex = -1;
        // Mostly opaque white, with ARGB alpha 0xDF, until applyThemeColors replaces both with
        // theme colors.
        normalColor = 0xDFFFFFFF;
        activeColor = 0xDFFFFFFF;
        serviceBound = false;
        serviceBinding = false;
        titleBlinkVisible = false;
        titleBlinker = new BlinkTimer(new Runnable() {
            public final void run() {
            if (currentTimeView != null) {
                int visibility = (titleBlinkVisible) ? TextView.VISIBLE : TextView.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                titleBlinkVisible = !titleBlinkVisible;
            }
            }
        });
        handler = new Handler();
        // Default until onStart reads the stored player type.
        playerType = PlayerType.STREAM;
        displayRotation = -1;
        autoPlayTrackIndex = -1;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker, passing a fixed key.
        return Audio422131.parentNavigator.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names that count as parent screens come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * An alternate color of -1 leaves the control bar background alone; any other value is stored
     * and painted on the bar. swatchRgb is passed on unchanged, so -1 there makes applyThemeColors
     * fall back to the toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int alternateColor, int swatchRgb) {
        if (alternateColor != -1) {
            toolbarColor = alternateColor;
            LinearLayout buttonBar = (LinearLayout) findViewById(R.id.music_controls);
            if (buttonBar != null) {
                buttonBar.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchRgb);
    }

    /**
     * Wires the controls, restores saved fields, then obtains the playlist by one of three routes.
     * It loads through the manager for expandable lists, builds synchronously from resources
     * otherwise, or waits for a manager job that is already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained first, because onStart registers every receiver through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio422131_activity_title);
        boolean justShowingTrackInfo = false;

        // View.NO_ID lets the inflated root keep the id its own layout gives it.
        ViewStub musicButtons = (ViewStub) findViewById(R.id.music_controls);
        if (musicButtons != null) {
            musicButtons.setLayoutResource(R.layout.music_controls);
            musicButtons.setInflatedId(View.NO_ID);
            if (musicButtons.inflate() == null) {
                musicButtons.setVisibility(View.GONE);
            }
        }

        //set button listeners
        if (playButton == null) {
            // Play and pause are cached because updatePlayPauseButtons toggles them on every state
            // change. The other buttons only need their listener set once.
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain this view, since it is used without a null check.
        // setHasFixedSize tells RecyclerView that changes to the rows do not change its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only computed while the field still holds -1 from the constructor.
        if (accentColor == -1) {
            accentColor = AppLabels.getLabelId(this);
        }

        // True when the previous instance was fetching track info at the moment it was destroyed.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            // The framework restores managed dialogs after onCreate, so the fields they read in
            // onPrepareDialog are restored here first.
            justShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = justShowingTrackInfo;

            lastBad7Html = savedInstanceState.getString("LastBad7Html");

            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Put straight back into the title view, so the restored screen shows the previous
            // text before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // getIntent returns the launching intent again after recreation, so a recreated
            // activity sees this extra a second time.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // While the manager is still loading or expanding for an earlier instance, no new request
        // is made. That job's broadcast delivers the playlist to this instance's receiver instead.
        if (!Audio422131_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio422131_track_types,
                R.array.Audio422131_track_files
            );
            // Expandable playlists are loaded from the saved file, and needRefreshAction keeps the
            // refresh item in the menu. The max age sent is one day, 86,400,000 ms, or 0 when a
            // track info dialog is being shown or restored.
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (justShowingTrackInfo || restoringTrackInfo) {
                    maxAge = 0;
                }
                startPlaylistLoad(maxAge);
            } else {
                // Non-expandable playlists are built synchronously from the resource arrays, with
                // the stored shuffle and repeat modes, and shown at once. No manager round trip is
                // involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // path and id are set the same way in expandPlaylist; keep the two in step.
                expander.path = "Audio422131/playlist_852071_763603_422131";
                expander = expander.addTracks(
                    this,
                    R.array.Audio422131_track_files,
                    R.array.Audio422131_track_titles,
                    R.array.Audio422131_track_descriptions,
                    R.array.Audio422131_track_types
                );
                expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start needs this, because recreation already restored
            // playlistExpandable and needRefreshAction from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio422131_track_types,
                        R.array.Audio422131_track_files
                );
                needRefreshAction = playlistExpandable;
            }
            // Shows refresh progress for the expand already running. If the menu does not exist
            // yet, updateRefreshAction leaves startProgressWhenReady set for onCreateOptionsMenu.
            if (Audio422131_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout box = (LinearLayout)findViewById(R.id.contentAdLayout);
        // Loads the content ad into its box; onDelayedAdLoad repeats this.
        AdManager.loadContentAd(this, box);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // Rotation is recorded only when a default display is returned.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take normalColor from the toolbar theme's text color.
        applyThemeColors(-1);
    } //end onCreate

    /**
     * Stores the text first, so statusText is current even while the view is missing, for instance
     * between onStop and the next lookup.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Lazy lookup shared with the blink task and stopTitleBlink. Both use currentTimeView directly
     * and do nothing while it is null.
     */
    private void setCurrentTime(String formattedTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(formattedTime);
        }
    }

    private void setTotalTime(String formattedTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(formattedTime);
        }
    }

    /**
     * Applies a repeat mode everywhere it lives: the service, the activity's playlist, the
     * indicator and the REPEAT_MODE preference that getRepeatMode reads back. commit writes
     * synchronously, so a read right after sees the new value. A toast appears only for a
     * non-empty message, and the options menu passes null.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences sp = getPrefs();
        SharedPreferences.Editor editor = (sp != null) ? sp.edit() : null;
        if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Share is forced into the toolbar when shareActionEnabled is set and removed otherwise. The
     * refresh item stays only when needRefreshAction is set. If progress was requested before the
     * menu existed, startProgressWhenReady triggers it now that refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshAction();
            }
        } else {
            // Clearing the reference keeps later progress calls from touching a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * The manager takes the playlist from its static slot, so the slot is set before the SAVE
     * request starts. The file name matches the one used for LOAD and EXPAND.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev763603.app852071.Audio422131.PlaylistManager.action.SAVE", (Uri) null, (Context) this, Audio422131_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.FILENAME", "Audio422131_playlist.json");
        Audio422131_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * receiver expands the playlist on the latter.
     */
    private void startPlaylistLoad(long maxAgeInMillis) {
        Intent serviceIntent = new Intent("com.mivorio.dev763603.app852071.Audio422131.PlaylistManager.action.LOAD", (Uri) null, (Context) this, Audio422131_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.FILENAME", "Audio422131_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(serviceIntent);
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view. Without the item, start
     * stays true and is remembered in startProgressWhenReady. onCreateOptionsMenu calls back here
     * once the item exists, which sets the flag to false.
     */
    private void updateRefreshAction() {
        boolean start = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            start = false;
        }
        startProgressWhenReady = start;
    }

    /**
     * Collapses the progress and cancels any deferred start, so a menu built later does not show
     * progress again.
     */
    private void stopRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Builds the adapter on first use and afterwards only swaps the playlist into it. It then
     * scrolls to the row saved by savePlaybackState and, when the service is bound, serves a
     * pending auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio422131
            );
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's own preference file, separate from getPrefs, which
        // holds the modes.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }

        if (playlist != null && audioService != null) {
            // Auto-play starts only when the service is stopped, or paused on a different
            // playlist; a pause on this same playlist is left for the user to resume. Example:
            // AutoPlayTrack 3 with the service stopped plays row 3. Either way the index is reset
            // to -1, so it fires once.
            if (autoPlayTrackIndex >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Makes the service use a newly loaded or expanded playlist while keeping its position. The
     * parameter shadows the field, but callers assign the field first, so both refer to the same
     * list. When the service has no playlist, it simply receives this one.
     */
    private void adoptPlaylistIntoService(Playlist playlist)
    {
        if (audioService != null && playlist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.verify();
                if (!serviceList.matches((Object) this.playlist)) {
                    // A service on a playlist that isSamePlaylist does not match keeps it, and
                    // nothing is handed over.
                    if (!serviceList.isSamePlaylist(playlist)) {
                        return;
                    }
                    // carry the service's current track over to the new playlist
                    int trackIndex = serviceList.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = playlist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the player's state, but only when the service had a
                // list.
                playlist.playerState = audioService.getState();
            }
            // retryCount is reset at every hand-over of a playlist to the service, here and in
            // each other place this class does one.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
        }
    }

    private void expandPlaylist() {
        // Has the manager rebuild the playlist from the resource arrays. The seed carries the same
        // path, id and modes as the list onCreate builds. SAVE_AFTER_EXPANDING makes the
        // manager write the result to the same file. Refresh progress stays on until
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        Intent i = new Intent("com.mivorio.dev763603.app852071.Audio422131.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio422131_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio422131/playlist_852071_763603_422131";
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // As in savePlaylist, the seed goes into the manager's static slot before the request
        // starts.
        Audio422131_PlaylistManager.setCurrentPlaylist(expander.build());
        // Only resource ids travel in the intent, not the array contents.
        i.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.FILES_RES_ID", R.array.Audio422131_track_files);
        i.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio422131_track_titles);
        i.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio422131_track_descriptions);
        i.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio422131_track_types);
        i.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.FILENAME", "Audio422131_playlist.json");
        i.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        updateRefreshAction();
    }

    /**
     * Reloads the content ad into the same box onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout box = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, box);
    }

    /**
     * Returns the lower-cased word followed by the suffix, which gives audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio422131_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The mode preferences live in a named file shared by every instance of this screen. It is
     * separate from getPreferences, which holds list position and player state.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev763603.app852071.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. valueOf throws IllegalArgumentException for a stored
     * name that is not a RepeatMode constant. The fallbacks below run only when
     * getSharedPreferences returns null: the playlist first, then the service, then OFF.
     */
    private RepeatMode getRepeatMode() {
        SharedPreferences sp = getPrefs();
        RepeatMode result =  (sp != null) ? RepeatMode.valueOf(sp.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Sets the shuffle mode on both lists. Choosing SHUFFLE also reorders the activity's playlist,
     * and the service's list as well unless isSameAs reports it as the same list, so a list shared
     * by both is shuffled once. Choosing SEQUENTIAL only changes the mode field, with no
     * reordering here.
     */
    private void setPlaylistMode(ShuffleMode playlistMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = playlistMode;
            if (playlistMode == ShuffleMode.SHUFFLE) {
                boolean same = (playlist != null) ? serviceList.isSameAs(playlist) : false;
                if (!same) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(playlistMode);

        SharedPreferences sp = getPrefs();
        SharedPreferences.Editor editor = (sp != null) ? sp.edit() : null;
        if (editor != null) {
            editor.putString("PLAYLIST_MODE", playlistMode.name());
            editor.commit();
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Mirrors getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL. An unknown stored
     * name makes valueOf throw.
     */
    private ShuffleMode getShuffleMode() {
        SharedPreferences sp = getPrefs();
        ShuffleMode result = (sp != null) ? ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Records the first fully visible row, falling back to 0 when no row is fully visible, plus
     * the playlist's player state and current track. Example: with row 12 fully visible at the
     * top, listIndex becomes 12 and refreshPlaylistView scrolls back to it. Nothing is saved while
     * layoutManager is null.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = (prefs != null) ? prefs.edit() : null;
            if (editor != null) {
                editor.putInt("listIndex", firstVisible);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True when the bound service holds a list that isSamePlaylist matches. It says nothing about
     * whether audio is actually playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before API 23 the WRITE_SETTINGS permission is granted at installation, so no runtime check
     * is needed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Binds the player with BIND_AUTO_CREATE unless a bind is done or pending. It registers the
     * three receivers only while their fields are null, so a second onStart does not register
     * twice, and onStop undoes each step. refreshPlaybackUi runs before the connection arrives, so
     * it works from whatever audioService already holds.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev763603.app852071.audio.action.START", null, this, AudioService.class);
            // Player type 0 is the same value the play button and the download auto-play intent
            // send.
            intent.putExtra("com.mivorio.dev763603.app852071.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev763603.app852071.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev763603.app852071.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev763603.app852071.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev763603.app852071.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev763603.app852071.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev763603.app852071.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev763603.app852071.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev763603.app852071.Audio422131.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev763603.app852071.Audio422131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev763603.app852071.Audio422131.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev763603.app852071.Audio422131.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev763603.app852071.Audio422131.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and player state are saved on every pause, not only when the playlist is
        // saved on stop.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves an expandable playlist, then cancels the cache pass, unbinds, unregisters all
     * receivers, stops the blink and drops view references. The next onStart binds and registers
     * again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager is saving or expanding. An expand already writes the file,
        // because expandPlaylist sets SAVE_AFTER_EXPANDING.
        if (playlistExpandable && !Audio422131_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) also interrupts the background thread; the loop's isCancelled check ends
        // the pass.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are cleared so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // onServiceConnected starts the blink again after the next onStart binds, if still paused.
        stopTitleBlink();
        // Dropped so setTrackTitle and the seek-bar code look the views up again after a restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAction();
    }

    /**
     * Cancels the info fetch and clears the pending item and the service reference before the base
     * class tears the activity down.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Runs only on return from the stopped state, and only for expandable playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            // EXPANDED makes the playlist expand again, and SAVED reloads it from the file with a
            // day's max age. Any other status starts nothing.
            PlaylistStatus status = Audio422131_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Rebuilds the playback controls from the service, looking the seek bar up anew each time.
     * With the service on this playlist the bar is enabled. When the service is prepared, the
     * bar's max becomes the duration, progress and both labels follow the service (-1 shows as
     * 0:00), and a progress tick is scheduled one second out while playing. Otherwise everything
     * resets to the no-track look.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && this.isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The service's now-playing text replaces the title only when the view is
                    // missing or the title is empty or no_track. Error text or restored text
                    // therefore survives a refresh.
                    if (trackTitleView == null || statusText == null || statusText.equals(this.getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    String currentTime;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    int totalDuration = audioService.getDuration();
                    String totalTime;
                    if (totalDuration != -1) {
                        totalTime = TimeFormatter.format(totalDuration);
                    } else {
                        totalTime = "0:00";
                    }
                    setTotalTime(totalTime);
                    if (audioService.isPlaying()) {
                        // Starts the chain of progress ticks, which progressUpdater continues by
                        // re-posting itself.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service is on this playlist. The time
                // label follows the drag in every user-driven case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(this.getString(R.string.no_track));
                stopTitleBlink();

                // Rows are redrawn so they match the reset state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Ticks once a second: it moves the seek bar and label to the service's position and re-posts
     * itself while isPlaying is true. The chain ends when playback stops, or when seekBar is null
     * after onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, (long)1000);
                }
            }
        }
    };

    /**
     * Used when the player stops. The seek bar is looked up if needed, and the total-time label is
     * left as it is.
     */
    private void resetSeekAndTime() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Ends the blink and forces the label visible, so stopping during the hidden phase does not
     * leave the time hidden. It does nothing while the label has not been looked up.
     */
    void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * pendingInfoItem is written only when set, which matches the null check in onCreate that
     * decides restoringTrackInfo. The scroll offset is read live from the dialog's scroll view
     * while the dialog shows; otherwise it is not written, and onCreate then reads 0 as the
     * default.
     */
    @Override
    public void onSaveInstanceState(Bundle saveInstanceState) {
        super.onSaveInstanceState(saveInstanceState);

        if (pendingInfoItem != null) {
            saveInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        saveInstanceState.putString("LastBad7Html", lastBad7Html);

        saveInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                saveInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        saveInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        saveInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        saveInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        saveInstanceState.putString("TrackInfoYear", trackInfoYear);
        saveInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        saveInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        saveInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        saveInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        saveInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        saveInstanceState.putString("StatusText", statusText);
    }

    /**
     * Marks a configuration change; onPause clears the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * After the write-settings screen, a grant resumes the waiting sound request through
     * requestPermissionThenSetSound, and a refusal drops it. Only canWriteSettings is consulted,
     * not the result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestPermissionThenSetSound(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // override to disable
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Picks the control bar colors. With -1 the toolbar theme's text color becomes normalColor; if
     * the theme attribute is missing, normalColor keeps its previous value. activeColor is the
     * theme's secondary color for normalColor, or normalColor itself without a theme. Buttons and
     * time labels get normalColor, and the shuffle and repeat indicators start with activeColor
     * until their update methods recolor them.
     */
    private void applyThemeColors(int swatchRgb) {
        if (swatchRgb == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context themed = ThemeUtils.getThemedContext(this, themeId);
                swatchRgb = ThemeUtils.getTextColor(themed);
                normalColor = swatchRgb;
            }
        } else {
            normalColor = swatchRgb;
        }

        activeColor = normalColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context themed = ThemeUtils.getThemedContext(this, themeId);
            activeColor = ThemeUtils.getSecondaryColor(themed, normalColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(normalColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(normalColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicationRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicationRepeat != null) {
            indicationRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(normalColor);
        }
    }

    /**
     * SEQUENTIAL draws the shuffle icon in activeColor. SHUFFLE draws it in normalColor without
     * changing the drawable, so the color alone shows the mode.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = activeColor;
                    break;
                case SHUFFLE:
                    color = normalColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the plain repeat icon in activeColor. ONE_TRACK switches to the repeat-one icon,
     * and ALL_TRACKS keeps the plain icon, both ending in normalColor.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = activeColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = normalColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = normalColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reads both modes from preferences and redraws both indicators.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

//region PLAYER


    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service is on this playlist, so a player busy with
         * another list does not change these controls. STATE_CHANGED updates buttons, blink and
         * seek state for each player state and then redraws the rows. The other actions update the
         * position, the title or the error text.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!Audio422131.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev763603.app852071.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev763603.app852071.extra.STATE");

                intent.getIntExtra("com.mivorio.dev763603.app852071.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);
                switch (playerState) {
                    // A full refresh re-reads duration and position and restarts the progress
                    // tick.
                    case Playing:
                        Audio422131.this.refreshPlaybackUi();
                        Audio422131.this.updatePlayPauseButtons(true);
                        Audio422131.this.stopTitleBlink();
                        break;
                    // The blink marks the pause; Playing, Stopped and Preparing all stop it.
                    case Paused:
                        Audio422131.this.updatePlayPauseButtons(false);
                        if (Audio422131.this.titleBlinker != null) {
                            Audio422131.this.titleBlinker.start();
                        }
                        break;
                    case Stopped:
                        Audio422131.this.resetSeekAndTime();
                        Audio422131.this.updatePlayPauseButtons(false);
                        Audio422131.this.stopTitleBlink();
                        // The title is blanked only if it is not already the no_track text.
                        if (Audio422131.this.statusText != null && !Audio422131.this.statusText.equals(Audio422131.this.getString(R.string.no_track))) {
                            Audio422131.this.setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (Audio422131.this.audioService != null) {
                            Audio422131.this.setTrackTitle(Audio422131.this.audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button, and resets position and time
                        // to zero.
                        Audio422131.this.updatePlayPauseButtons(true);
                        Audio422131.this.stopTitleBlink();
                        if (Audio422131.this.seekBar != null) {
                            Audio422131.this.seekBar.setProgress(0);
                        }
                        Audio422131.this.setCurrentTime("0:00");
                        break;
                    default:
                }
                RecyclerView.Adapter adapter = Audio422131.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                if ("com.mivorio.dev763603.app852071.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio422131.this.seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev763603.app852071.extra.SEEK_POSITION", 0);
                        Audio422131.this.seekBar.setProgress(seekPosition);
                        Audio422131.this.setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev763603.app852071.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev763603.app852071.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. Text that arrives while the service is stopped
                    // and the title shows something other than no_track is blanked instead,
                    // matching the Stopped case above.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Audio422131.this.getString(R.string.no_track);
                    } else if (Audio422131.this.audioService != null && Audio422131.this.audioService.getState() == AudioService.PlayerState.Stopped && Audio422131.this.statusText != null && !Audio422131.this.statusText.equals(Audio422131.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    Audio422131.this.setTrackTitle(nowPlayingText);
                } else {
                    // Only ERROR has an effect here; TRACK_CHANGED passes without a change. A null
                    // message leaves the title as it was.
                    if (!"com.mivorio.dev763603.app852071.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev763603.app852071.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev763603.app852071.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            Audio422131.this.setTrackTitle(errorMessage);
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev763603.app852071.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if ("com.mivorio.dev763603.app852071.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    /**
     * Pause shows only when playing on this playlist, and play shows in every other case, so
     * exactly one of the two is visible once both views exist. Example: a service playing a
     * different list gives isPlaying true but isPlayingCurrentPlaylist false, so play shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingCurrentPlaylist = isPlaying && this.isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton == null) {
            return;
        }
        if (isPlayingCurrentPlaylist) {
            pauseButton.setVisibility(View.VISIBLE);
        } else {
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Moves the playlist cursor to the row and asks the service to play it. The item is read
     * through the adapter. Without a service or adapter the request is dropped and only the cursor
     * has moved. Auto-resume is turned off and retries are reset before the play intent starts the
     * service.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioItem;
        if (adapter != null) {
            audioItem = (AudioItem) ((PlaylistAdapter)adapter).getItem(trackIndex);
        } else {
            audioItem = null;
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), (Uri)null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev763603.app852071.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Forces setTrackTitle to look the view up again.
            trackTitleView = null;
            // Without a binding, the same intent is used to bind and onServiceConnected refreshes
            // the UI. With a binding, the UI is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlaybackUi();
            }
        }
    }

    /**
     * Player binding callbacks. On connect it takes the service from the binder, refreshes the
     * controls, and starts the blink if the service is paused on this list. It then reconciles
     * playlists: an empty service gets this list, and a service already on the same playlist lends
     * its instance to the activity and adapter. Pending auto-play runs next, and both mode
     * indicators are redrawn last.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            Audio422131.this.refreshPlaybackUi();
            if (audioService != null && Audio422131.this.isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused && titleBlinker != null) {
                titleBlinker.start();
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no tracks adopts this list without starting playback.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else {
                    boolean isSame = playlist.isSamePlaylist(serviceList);
                    if (isSame) {
                        playlist = serviceList;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            ((PlaylistAdapter)adapter).setPlaylist(serviceList);
                        }
                    }
                }

                // Auto-play here runs without the stopped-or-paused test that refreshPlaylistView
                // applies.
                if (autoPlayTrackIndex >= 0) {
                    Audio422131.this.playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    Audio422131.this.playTrack(0);
                    autoPlayPending = false;
                }
            }
            Audio422131.this.updateShuffleIndicator(Audio422131.this.getShuffleMode());
            Audio422131.this.updateRepeatIndicator(Audio422131.this.getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Maps a RingtoneManager type to its display name, and any other type throws
     * IllegalArgumentException. Callers in this class pass only TYPE_RINGTONE, TYPE_NOTIFICATION
     * or TYPE_ALARM.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Null or empty messages show nothing. The Toast is created once with empty text and reused.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Devices without a phone radio report PHONE_TYPE_NONE. If the telephony service is
     * unavailable, the device is treated as having telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. The cancel
     * listener covers the back key and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream, and, for ringtones, that the device has telephony. Each
     * failure shows a long toast. When all pass, SetRingtoneService receives the item, the
     * playlist folder and the type, and its result comes back as a broadcast to
     * SetRingtoneReceiver.
     */
    private void setItemAsSound(int itemIndex, int ringtoneType) {
        boolean isExternalStorageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (!isExternalStorageMounted) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(itemIndex)) {
                audioItem = playlist.getItem(itemIndex);
            }
            if (audioItem != null) {
                Intent intent;
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                } else {
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        intent = new Intent(this, SetRingtoneService.class);
                    }
                }
                intent.putExtra("com.mivorio.dev763603.app852071.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.mivorio.dev763603.app852071.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev763603.app852071.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The menu item id carries the track index and the group id the action. Groups 1 to 3 set
     * sounds, 4 shares, 6 shows info, and 11 to 19 drive downloads and playback. Handled groups
     * return true even when a check inside stops the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int trackIndex = item.getItemId();
        // An id of -1 carries no track index, so the base class handles the item.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                boolean showRingtoneMenu = ringtoneMenuEnabled;
                if (showRingtoneMenu) {
                    boolean canWriteSettings = canWriteSettings();
                    // Where settings are writable, the storage-permission step follows directly.
                    // Otherwise the write-settings screen comes first, and onActivityResult
                    // resumes the chain.
                    if (canWriteSettings) {
                        requestPermissionThenSetSound(REQUEST_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsThenSetSound(REQUEST_RINGTONE, trackIndex);
                    }
                }
                return handled;
            case 2:
                boolean showNotificationMenu = notificationMenuEnabled;
                if (showNotificationMenu) {
                    boolean canWriteSettings = canWriteSettings();
                    if (canWriteSettings) {
                        requestPermissionThenSetSound(REQUEST_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettingsThenSetSound(REQUEST_NOTIFICATION, trackIndex);
                    }
                }
                return handled;
            case 3:
                boolean showAlarmMenu = alarmMenuEnabled;
                if (showAlarmMenu) {
                    boolean canWriteSettings = canWriteSettings();
                    if (canWriteSettings) {
                        requestPermissionThenSetSound(REQUEST_ALARM, trackIndex);
                    } else {
                        requestWriteSettingsThenSetSound(REQUEST_ALARM, trackIndex);
                    }
                }
                return handled;
            case 4:
                boolean shareEnabled = shareMenuEnabled;
                Intent intent;
                if (shareEnabled) {
                    intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String listeningTo = getListeningToText(audioItem);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            // A plain-text ACTION_SEND lets the user choose any app that accepts
                            // text.
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return handled;
            case 6:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Only the progress dialog is shown here; onPrepareDialog starts the fetch
                        // for pendingInfoItem.
                        this.pendingInfoItem = audioItem;
                        this.showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return handled;
            case 11:
                // download the track, then play it once it is cached
                if (this.playlist != null) {
                    AudioItem downloadItem = this.playlist.getItem(trackIndex);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        // Android matches PendingIntents by action, component and request code,
                        // not by extras, and with flags 0 it returns an existing match unchanged.
                        // Fresh codes from RequestCodes keep each download's track index and title.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = downloadItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev763603.app852071.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev763603.app852071.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev763603.app852071.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev763603.app852071.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev763603.app852071.extra.PLAYLIST_MANAGER_PREFIX", Audio422131_PlaylistManager.getActionPrefix());
                        // A null or empty title is left out of the play intent.
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev763603.app852071.extra.TITLE", title);
                        }
                        // The play intent also carries a PendingIntent that reloads this
                        // playlist's file. It gets its own fresh request code, so it is not
                        // matched with the play PendingIntent.
                        Intent loadIntent = Audio422131_PlaylistManager.createLoadIntent(this, "Audio422131_playlist.json");
                        playIntent.putExtra("com.mivorio.dev763603.app852071.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // A null result shows an error and stops, so nothing is downloaded without
                        // the auto-play PendingIntent.
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return handled;
                        }
                        // With the cache service bound, the download is requested directly.
                        // Otherwise the cache service is started with a DOWNLOAD intent carrying
                        // the uri, AUTOPLAY true and the PendingIntent.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(downloadItem.uri, false, true, autoPlayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev763603.app852071.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev763603.app852071.extra.FROM_URI", downloadItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev763603.app852071.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev763603.app852071.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            this.startService(downloadIntent);
                        }
                        getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                }
                return handled;
            case 12:
                if (this.playlist != null) {
                    AudioItem queueingAudioItem = this.playlist.getItem(trackIndex);
                    // Queues without auto-play. Live streams and items that are not downloadable
                    // are skipped silently.
                    if (queueingAudioItem != null && queueingAudioItem.isDownloadable() && !queueingAudioItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.queueDownload(queueingAudioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev763603.app852071.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev763603.app852071.extra.FROM_URI", queueingAudioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev763603.app852071.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                return handled;
            case 13:
                // Cancelling needs the bound cache service; without it the request is dropped.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem resetItem = this.playlist.getItem(trackIndex);
                    if (resetItem != null) {
                        this.audioCacheService.cancelDownload(resetItem.uri);
                    }
                }
                return handled;
            case 14:
            // Both groups play the row the same way a tap does.
            case 15:
                this.playTrack(trackIndex);
                getEventName();
                this.getActivityTitleForAnalytics();
                return handled;
            case 16:
                // Pause, and stop below, act only when the row is the current track of the
                // playlist the service is on; any other row is ignored.
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(pauseIntent);
                }
                return handled;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(stopIntent);
                }
                return handled;
            case 18:
                // Resets a track's saved progress. The current track also seeks to 0 in the
                // player. Other tracks only have their cache progress cleared, which needs the
                // cache service. Rows are redrawn only if something was reset.
                if (this.audioService != null && this.playlist != null) {
                    boolean reset = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getItemUri(trackIndex), 0);
                        }
                        reset = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getItemUri(trackIndex), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return handled;
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev763603.app852071.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev763603.app852071.extra.FROM_URI", audioItem.uri);
                            this.startService(deleteIntent);
                        }
                    }
                }
                return handled;
            default:
                return super.onContextItemSelected(item);
        }
    }

//endregion

//region CONTEXT MENU

    private void requestWriteSettingsThenSetSound(int requestCode, int itemIndex) {
        // Remembers the request, then asks the user to open the system write-settings screen. OK
        // starts that screen for this package, and its result reaches onActivityResult. Cancel,
        // any other button, or dismissing the dialog clears the pending pair.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // ACTION_MANAGE_WRITE_SETTINGS takes a package: uri naming the app
                                // the grant is for.
                                intent.setData(Uri.parse("package:com.mivorio.dev763603.app852071"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    private void requestPermissionThenSetSound(int requestCode, int itemIndex) {
        // Second step of the sound chain, which needs WRITE_EXTERNAL_STORAGE. With the permission
        // held, the request code picks the sound type right here. Example: a notification request
        // for row 5 calls setItemAsSound(5, TYPE_NOTIFICATION), then the pending pair is cleared.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(Audio422131.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the permission is missing, a rationale dialog comes first if the system asks
            // for one; otherwise the prompt is shown at once. Either way
            // onRequestPermissionsResult finishes the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio422131.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode doubles as the permission request
                                        // code, so the result can be matched to its sound kind.
                                        ActivityCompat.requestPermissions(Audio422131.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        return;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                                    public final void onCancel(DialogInterface dialog) {
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                    }
                                }
                );
                return;
            } else {
                ActivityCompat.requestPermissions(Audio422131.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                return;
            }
        }
        switch (requestCode) {
            case REQUEST_RINGTONE:
                setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION:
                setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM:
                setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared once the request has run, including for an unknown code.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * The permission result carries only the request code, so the track comes from
     * pendingItemIndex. The pending pair is cleared in every case: a grant, a denial, or a code
     * from elsewhere.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

//endregion

//region DIALOGS

    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        // Clears the pending item and task at once and posts all dialog work to the handler, so
        // callers on any thread can use it. With stream details present, the title gains the song
        // and a five-line summary fills the stream field. Artist, album and year are always
        // emptied.
        pendingInfoItem = null;
        infoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String metaData = "";
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        // Example: an item titled Radio with song Tune gives Radio, a blank line,
                        // then Tune. An empty song title leaves the item title alone.
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder builder = new StringBuilder();
                        // A non-zero status counts as online.
                        int resId = (streamInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        String string = getString(resId);
                        builder.append(string).append(newline);

                        // Current and unique listener counts share one formatted line.
                        string = getString(R.string.metadata_current_listeners, new Object[] { streamInfo.currentListeners, streamInfo.uniqueListeners });
                        builder.append(string).append(newline);

                        string = getString(R.string.metadata_peak_listeners, new Object[]{ streamInfo.peakListeners });
                        builder.append(string).append(newline);

                        string = getString(R.string.metadata_max_listeners, new Object[] { streamInfo.maxListeners });
                        builder.append(string).append(newline);

                        string = getString(R.string.metadata_bitrate, new Object[] { streamInfo.bitrate });
                        builder.append(string);

                        metaData = builder.toString();
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = metaData;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds each managed dialog once, and onPrepareDialog fills it on each show. The info view is
     * kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its fields and
     * scroll view. OK and cancel both mark the info as no longer shown.
     */
    @Override
    @Deprecated
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(Audio422131.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next request builds a fresh one. With no fetch running, the cancel does nothing
                // further.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                return dialog;
            default:
                dialog = super.onCreateDialog(id);
                return dialog;
        }
    }

    /**
     * Runs before every show of a managed dialog. For the info dialog it fills the title, using
     * track_has_no_title when it is empty, and shows each of artist, album, year, stream details
     * and description only when its text is non-empty. For the progress dialog it starts the fetch
     * for pendingInfoItem.
     */
    @Override
    @Deprecated
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        int visibility;
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                // Skipped when the dialog is shown without info, such as a restore after it was
                // closed.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                String titleText = null;
                TextView trackInfoTitleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackInfoTitleText != null) {
                    titleText = trackInfoTitle;
                    if (titleText == null || titleText.length() <= 0) {
                        titleText = this.getString(R.string.track_has_no_title);
                    }
                    trackInfoTitleText.setText(titleText);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    visibility = View.VISIBLE;
                    if (artistHeading != null) {
                        artistHeading.setVisibility(visibility);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(visibility);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(visibility);
                    }
                } else {
                    visibility = View.GONE;
                    if (artistHeading != null) {
                        artistHeading.setVisibility(visibility);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(visibility);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(visibility);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    visibility = View.VISIBLE;
                    if (albumHeading != null) {
                        albumHeading.setVisibility(visibility);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(visibility);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(visibility);
                    }
                } else {
                    visibility = View.GONE;
                    if (albumHeading != null) {
                        albumHeading.setVisibility(visibility);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(visibility);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(visibility);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    visibility = View.VISIBLE;
                    if (yearHeading != null) {
                        yearHeading.setVisibility(visibility);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(visibility);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(visibility);
                    }
                } else {
                    visibility = View.GONE;
                    if (yearHeading != null) {
                        yearHeading.setVisibility(visibility);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(visibility);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(visibility);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    visibility = View.VISIBLE;
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(visibility);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(visibility);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(visibility);
                    }
                } else {
                    visibility = View.GONE;
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(visibility);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(visibility);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(visibility);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    visibility = View.VISIBLE;
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(visibility);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(visibility);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(visibility);
                        // The scroll is posted so it runs after the new text has been laid out.
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final ScrollView scroll = scrollView;
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    visibility = View.GONE;
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(visibility);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(visibility);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(visibility);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Live streams fetch stream details with a Downloader, unless isNewHtml rejects
                // the uri, which gives empty details at once. Other tracks read tags: assets
                // through AssetInfoTask from an asset file descriptor, and everything else through
                // LocalMetadataTask by uri.
                if (this.pendingInfoItem != null) {
                    final AudioItem item = this.pendingInfoItem;
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            this.pendingInfoItem = item;
                            Downloader.Listener listener = new Downloader.Listener() {
                                @Override
                                public void onStreamInfoRetrieved(StreamInfo streamInfo) {
                                    showTrackInfo(item, streamInfo);
                                }
                            };
                            Downloader downloader = new Downloader(listener);
                            this.infoTask = downloader;
                            downloader.execute(item.uri);
                        } else {
                            StreamInfo streamInfo = StreamInfo.empty();
                            showTrackInfo(item, streamInfo);
                        }
                    } else {
                        this.pendingInfoItem = item;
                        TrackMetadataListener listener = new TrackMetadataListener() {
                            @Override
                            public final void onMetadata(final String title, final String album, final String artist, final String year) {
                                // The result is posted to the handler before any dialog changes. A
                                // missing title falls back to the item's title, and the stream
                                // field is emptied.
                                pendingInfoItem = null;
                                infoTask = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            this.infoTask = assetInfoTask;
                            AssetFileDescriptor afd = null;
                            String assetName = item.uri;
                            String folder = (this.playlist != null) ? this.playlist.folder : null;
                            // Asset names are relative to the playlist folder. Example: folder
                            // music and uri a.mp3 open music/a.mp3, while a null or empty folder
                            // uses the uri alone.
                            if (folder != null && !"".equals(folder)) {
                                assetName = (folder + "/") + assetName;
                            }
                            try {
                                afd = this.getAssets().openFd(assetName);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // An unreadable asset still ends in an info dialog, holding only
                                // the item's own title and description.
                                this.infoTask = null;
                                this.pendingInfoItem = null;
                                if (handler != null) {
                                    final AudioItem audioItem = item;
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showTrackInfo(audioItem, StreamInfo.empty());
                                        }
                                    });
                                }
                                // Leaves the switch without starting the task.
                                break;
                            }
                            // The tag read runs on the opened asset descriptor.
                            assetInfoTask.execute(afd);
                        } else {
                            LocalMetadataTask mediaMetadataTask = new LocalMetadataTask(listener);
                            this.infoTask = mediaMetadataTask;
                            mediaMetadataTask.execute(item.uri);
                        }
                    }
                } else if (handler != null) {
                    // With no item to fetch, for example after recreation once the fetch had
                    // ended, the progress dialog is removed on a later main-thread turn.
                    handler.post(new Runnable() {
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
        }
        return;
    }

//endregion

//region MENUS

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches each stored mode. Any shuffle mode other than
        // SEQUENTIAL checks shuffle-on, and an unmatched repeat mode checks repeat-off.
        boolean result;

        // shuffle mode
        MenuItem parentItem = menu.findItem(R.id.shuffle_mode);
        if (parentItem != null) {
            SubMenu subMenu = parentItem.getSubMenu();
            if (subMenu != null) {
                ShuffleMode mode = getShuffleMode();
                int itemId = (mode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        // repeat mode
        parentItem = menu.findItem(R.id.repeat_mode);
        if (parentItem != null) {
            SubMenu subMenu = parentItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = subMenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * The shuffle entries return false after applying the mode, so the base class also sees them.
     * Repeat entries apply only when a playlist exists and otherwise fall to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.share :
                StringBuilder builder1 = new StringBuilder();

                String info = "";
                // With a prepared player, the share text is its now-playing text plus the uri for
                // a remote item. Otherwise the playlist's current item is described by
                // getListeningToText. With neither, the app label fills the listening_to text.
                if (this.audioService != null && audioService.isPrepared()) {
                    String trackText = audioService.getNowPlayingText();
                    if (trackText != null && trackText.length() > 0 && !trackText.equals(getString(R.string.no_track))) { builder1.append(getString(R.string.listening_to, trackText)); }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (builder1.length() > 0) {
                            builder1.append(" ");
                        }
                        builder1.append(audioItem.uri);
                    }
                    info = builder1.toString();
                } else {
                    if (this.playlist != null) {
                        // A playlist with no current index, -1, contributes no track text.
                        int trackIndex = playlist.getCurrentIndex();
                        if (trackIndex != -1) {
                            AudioItem audioItem = this.playlist.getCurrentItem();
                            info = getListeningToText(audioItem);
                        }
                    }
                }

                if (info.length() == 0) {
                    info = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, info);
                startActivity(intent);
                break;
            case R.id.goto_current_track :
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Saves the scroll position before the expand replaces the list, so
            // refreshPlaylistView can return to it.
            case R.id.refresh :
                savePlaybackState();
                expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.stop :
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.shuffle_mode_off :
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on :
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off :
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Play hands this playlist to the service and plays its current index, or 0 with no playlist.
     * Prev and next go to the service when it is on this playlist. The repeat indicator cycles
     * OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), (Uri) null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev763603.app852071.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev763603.app852071.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                boolean isPlayingCurrentPlaylist = Audio422131.this.isPlayingCurrentPlaylist();
                if (isPlayingCurrentPlaylist) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Without the service on this list, only the local cursor moves and the rows
                    // redraw. The play button then starts from that index.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio422131.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                boolean isPlayingCurrentPlaylist = Audio422131.this.isPlayingCurrentPlaylist();
                if (isPlayingCurrentPlaylist) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio422131.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat){
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * The group ids here are the action codes onContextItemSelected switches on, and the item id
     * is the track index. The info entry needs an item, and the ringtone entry needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds share text from the item's tags. Example: title T, artist A and year Y give T (A, Y),
     * and title with album B alone gives T (B). A remote item appends a space and its uri, and
     * without a title only the uri is used.
     */
    private String getListeningToText(AudioItem audioItem) {
        String info = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = audioItem.artist;
                String trackAlbum = audioItem.album;
                String trackYear = audioItem.year;
                boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasYear = (trackYear != null && trackYear.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    info = trackTitle + " (";
                    if (hasArtist) {
                        info += trackArtist;
                        if (hasAlbum) {
                            info += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            info += ", " + trackYear;
                        }
                    } else {
                        if (hasAlbum) {
                            info += trackAlbum;
                            if (hasYear) {
                                info += ", " + trackYear;
                            }
                        } else {
                            if (hasYear) {
                                info += trackYear;
                            }
                        }
                    }
                    info += ")";
                } else {
                    info = trackTitle;
                }
                if (audioItem.isRemote()) {
                    if (info.length() > 0) {
                        info += " ";
                    }
                    info += audioItem.uri;
                }
            } else {
                String trackUrl = audioItem.uri;
                if (trackUrl != null && trackUrl.length() > 0) {
                    info = audioItem.uri;
                }
            }
        }
        // The result is always wrapped in the listening_to format, even when it is empty.
        info = getString(R.string.listening_to, info);
        return info;
    }

//endregion

//region METADATA

    private boolean isNewHtml(String html) {
        // True for a non-null value that differs from lastBad7Html; null gives false.
        boolean isNew = false;
        if (html != null && !html.equals(lastBad7Html)) { isNew = true; }
        return isNew;
    }

//endregion

//region RECEIVERS


    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles playlist manager results. LOADED and EXPANDED both take the manager's playlist,
         * apply the stored modes, hand it to the service and redraw. LOADED also saves the list
         * back and refreshes the playback controls, while EXPANDED ends refresh progress.
         * NOT_LOADED falls back to expanding.
         */
        @Override
        public void onReceive(Context c, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.mivorio.dev763603.app852071.Audio422131.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Decided before the field is replaced, so the test compares the service's list
                // with the playlist this screen showed until now.
                boolean updateServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio422131_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylistIntoService(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylist();
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    // Restarts the pause blink when the service is paused on the new list.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (titleBlinker != null) { titleBlinker.start(); }
                    }
                }
                return; } else if ("com.mivorio.dev763603.app852071.Audio422131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                expandPlaylist();
                return; } else if ("com.mivorio.dev763603.app852071.Audio422131.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)){
                boolean updateServicePlaylist = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio422131_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylistIntoService(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Progress ends even when the manager returns no playlist.
                stopRefreshAction();
                return;
            } else if ("com.mivorio.dev763603.app852071.Audio422131.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
            } else if ("com.mivorio.dev763603.app852071.Audio422131.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String statusName = intent.getStringExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a name that is not a PlaylistStatus constant. Only
                    // an expand that ends without a playlist has something to undo here: the
                    // progress started by expandPlaylist.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING :
                        case ERROR_LOADING :
                            break;
                        case CANCELLED_EXPANDING :
                        case ERROR_EXPANDING :
                            stopRefreshAction();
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
     * Cache service binding. On connect the service gets its current file set first, and the
     * per-screen cache file is merged after that. On disconnect the flag and observer are cleared
     * but the service reference is kept.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio422131_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Cancelled and cleared in onStop. A new task needs its activity field set before execute.
     */
    private CacheSyncTask cacheSyncTask = null;

//endregion

}
