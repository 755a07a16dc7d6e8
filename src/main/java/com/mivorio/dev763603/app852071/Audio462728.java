/*
 * Shows one audio playlist in a RecyclerView, with play, pause, previous, next, shuffle and repeat
 * controls that drive a bound AudioService through start intents and direct calls. The playlist is
 * either built in place from resource arrays or requested from Audio462728_PlaylistManager, which
 * loads, expands and saves a JSON file and answers with local broadcasts handled by
 * PlaylistManagerReceiver. Player state comes back through AudioServiceReceiver broadcasts and a
 * once-a-second progress poll while playing. A per-track context menu shows track info dialogs,
 * sets ringtone, notification or alarm sounds after settings and storage permission steps, shares
 * text and runs cache operations. onStart binds the service and registers the receivers, onStop
 * undoes both, and flags and dialog content survive recreation through the saved-state bundle and
 * SharedPreferences.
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
 * Acts as click listener for the transport buttons and as item-click and context-menu listener for
 * the PlaylistAdapter rows, so all three kinds of callback land in this activity and work on its
 * playlist and audioService fields.
 */
public class Audio462728 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Minus one means not resolved yet; onCreate fills it from AppLabels.getLabelId once per
     * instance, and the share paths use it to pick a fallback label when no track text is
     * available.
     */
    int stationIndex = -1;
    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();
    /**
     * Holds the label color from onToolbarSwatchReady and paints the music controls background
     * with it; left unchanged when the swatch callback passes -1.
     */
    private int toolbarColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's own list. It can be replaced by the service's instance when both are the same
     * playlist, or by the list the playlist manager publishes after a load or expand, so other
     * code re-reads this field instead of keeping a copy.
     */
    private Playlist playlist;
    /**
     * Null until onCreateOptionsMenu runs, and kept null when the refresh action is removed;
     * startRefreshSpinner checks it to decide whether to defer the spinner.
     */
    private MenuItem refreshMenuItem;
    // Sometimes, the spinner gets started before we get to onCreateOptionsMenu.
    // This flag lets us remember to enable the spinner later.
    private boolean refreshSpinning;
    // Whether the refresh menu item should be shown.
    private boolean refreshAvailable;
    /**
     * Mirrors the text last passed to setTrackTitle and is saved in the bundle; several paths
     * compare it with the no_track string to tell a real title from the placeholder.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; most methods null-check
     * it because it is unset until the first bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Tracks the cache service connection state as reported by cacheConnection.
     */
    private boolean cacheBound;
    /**
     * Set from cacheConnection; the context-menu cache actions call it directly when present and
     * fall back to sending intents to AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * onStop cancels and clears this task so its background loop stops touching the activity after
     * the activity is stopped.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Cleared when the cache service disconnects, since it belongs to that connection.
     */
    private AudioCacheCallbacks pendingTask;
    /**
     * Context-menu group number (1 ringtone, 2 notification, 3 alarm) waiting on a permission
     * step; -1 means nothing is pending. It survives the settings screen and permission dialogs
     * and is reset after each attempt, whether it succeeds or not.
     */
    private int pendingRingtoneType = -1;
    /**
     * Track position that goes with pendingRingtoneType; both are set together and reset to -1
     * together.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the one on
     * screen instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for the transport buttons, title and time labels; applyThemeColors replaces it with the
     * swatch color or the toolbar theme's text color.
     */
    private int primaryColor = 0xDfffffff;
    /**
     * Tint for the shuffle and repeat icons in their inactive state; applyThemeColors derives it
     * from primaryColor.
     */
    private int secondaryColor = 0xDfffffff;
    /**
     * True between onServiceConnected and the unbind in onStop; onServiceDisconnected also clears
     * it.
     */
    private boolean serviceBound = false;
    /**
     * Set just before bindService so a second onStart or playTrack does not bind again while the
     * first bind is still pending; onStop resets it together with serviceBound.
     */
    private boolean serviceStarting = false;
    /**
     * Ringtone, notification, alarm and share flags gate both the context-menu entries and the
     * handlers, so turning one off hides the entry and makes its group fall through.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When true the toolbar share action is forced to always show with its icon; when false it is
     * removed from the menu.
     */
    private boolean shareInMenu = true;
    /**
     * True while the track info dialog is up; both close paths clear it, and it is saved so the
     * dialog content can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo strings are the content of the info dialog; showTrackInfo or the metadata
     * listener fill them, onPrepareDialog reads them, and all are round-tripped through the
     * bundle.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState while the dialog is
     * showing and re-applied in onPrepareDialog; reset to 0 for each new fetch.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched while the progress dialog shows; onPrepareDialog reads it
     * to start the fetch, and a non-null value in saved state makes onCreate load the saved
     * playlist file with no age limit.
     */
    AudioItem gettingTrackItem;
    /**
     * The running fetch task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared as soon as results arrive.
     */
    InfoTask infoTask;
    /**
     * A stream URL checked by differsFromLastHtml; a live stream whose uri equals it gets an empty
     * StreamInfo instead of a download. Declared volatile so reads from other threads see the
     * latest write.
     */
    volatile String lastBadHtml;
    /**
     * Content view of the info dialog, inflated in onCreateDialog and reused by onPrepareDialog
     * and onSaveInstanceState to reach its sections and scroll view.
     */
    private View trackInfoView;

    /**
     * True when the playlist goes through the playlist manager (load, expand, save) rather than
     * being built in place from resource arrays; it also decides whether onRestart and onStop talk
     * to the manager.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first place that has both a playlist and a service plays track 0;
     * onServiceConnected and refreshPlaylistView clear it after acting.
     */
    private boolean pendingAutoPlay;
    /**
     * Set while the activity is being retained for a configuration change and cleared again in
     * onPause.
     */
    private boolean configChanging;

    /**
     * Views here are found lazily with findViewById; onStop clears seekBar and titleView so the
     * next refresh looks them up in the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Phase of the blink; each blinker tick applies it and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so posted work runs on that thread; the metadata
     * and stream-info callbacks post their dialog changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded once in onCreate; stays -1 when no display is
     * returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; consumed once
     * by onServiceConnected or refreshPlaylistView, whichever runs with both playlist and service
     * available.
     */
    private int autoPlayTrack = -1;

    /**
     * Once bound, refreshes the player UI, restarts blinking if the service is paused on this
     * list, then reconciles the two lists: a non-empty service list for the same playlist is
     * adopted, otherwise the activity's list is pushed to the service. Pending auto-play runs
     * last, when both sides agree.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder; if its reference yields null, audioService stays
            // null and the playlist and auto-play steps below are skipped by their null checks.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Runs before the list reconciliation, so the UI reflects whichever list the service
            // already holds; the later broadcasts and refreshes bring it up to date.
            refreshPlayerUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) blinker.start();
            }
            if (playlist != null && audioService != null) {
                // A null or empty service list counts as not attached, and the else branch hands
                // the activity's list over.
                Playlist tempPlaylist = audioService.getPlaylist();
                if (tempPlaylist != null && tempPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(tempPlaylist)) {
                        // After this assignment the activity, its adapter and the service all
                        // refer to one Playlist object, so index changes made here are the
                        // service's index changes.
                        playlist = tempPlaylist;
                        // Every time the activity hands over or adopts a list it clears the retry
                        // counter and turns off auto-resume on the service.
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(tempPlaylist);
                    }
                } else {
                    // Attach the current list to the service.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit track wins over pendingAutoPlay. Example: launched with
                // AutoPlayTrack 3, this plays track 3 and clears both flags, so
                // refreshPlaylistView will not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // The icons follow the modes saved in preferences, not the modes the service reports.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service; on connect it points the service at the shared cache file and
     * merges this activity's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The current file is set before the merge so the entries from the activity file go
            // into the shared file.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio462728_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The pending cache callback belongs to the lost connection, so it is dropped.
            pendingTask = null;
        }
    };

    /**
     * Makes the current-time label blink while playback is paused by toggling its visibility on
     * each tick; stopBlinking stops it and forces the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Applies the phase first and then flips it. Example: blinkVisible false makes the
                // label INVISIBLE and sets the flag true, so the next tick shows it again.
                currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position, writes it to the seek bar and current-time label, and
     * reschedules itself every second only while the service is playing, so the chain ends on its
     * own after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                // Minus one from getCurrentPosition means no position; the label then shows 0:00.
                int progress = audioService.getCurrentPosition();
                String status;
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    status = TimeFormatter.format(progress);
                    setCurrentTimeText(status);
                } else {
                    // ProgressBar clamps progress into its range, so passing -1 leaves the bar at
                    // its minimum.
                    seekBar.setProgress(progress);
                    status = "0:00";
                    setCurrentTimeText(status);
                }
                if (audioService.isPlaying()) {
                    // Posted on the seek bar; after onStop clears seekBar the next run fails the
                    // null check and the chain stops.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio462728_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentHelper.isReachable(this, "material");
    }

    /**
     * Builds the UI, restores saved flags and dialog content, reads the auto-play extra, and then
     * either asks the playlist manager for the list or builds it in place. Playback waits for the
     * service bind in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers all three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio462728_activity_title);

        // The layout may or may not hold the controls stub; when it does, the stub is replaced by
        // the music_controls layout once.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated layout keep its own root id instead of taking the
            // stub's.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) viewStub.setVisibility(View.GONE);
        }
        // Buttons are looked up after the stub is inflated so controls coming from it are found;
        // play and pause are kept in fields because updatePlayPauseButtons toggles them later.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // Later code calls recyclerView.getAdapter() without a null check, so the layout has to
        // contain this view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only resolved when still -1, so the label index is set once per instance.
        if (stationIndex == -1) {
            stationIndex = AppLabels.getLabelId(this);
        }

        // Restore the state saved when the activity was recreated.
        boolean isSetPlaylist = false;
        // Keys read here must match the ones written in onSaveInstanceState, including
        // "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was running when the activity was recreated counts as a reason to load
            // the saved playlist file at once.
            if (gettingTrackItem != null) isSetPlaylist = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle stores the text in statusText again and shows it in the title view,
            // when one exists.
            if (statusText != null) setTrackTitle(statusText);
            // Restored so onCreateOptionsMenu expands the refresh action again if it was spinning
            // before recreation.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent linkIntent = getIntent();
        if (linkIntent != null) {
            // Minus one when the extra is missing; a real index is played once the service and
            // playlist are ready.
            autoPlayTrack = linkIntent.getIntExtra("AutoPlayTrack", -1);
            linkIntent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // While the manager is still loading, its PLAYLIST_LOADED broadcast delivers the list
        // later, so only the flags and spinner are set up in the else branch.
        if (!Audio462728_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio462728_track_types, R.array.Audio462728_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                // Force loading from the saved file when restoring a track info dialog.
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || isSetPlaylist) {
                    maxAgeMillis = 0;
                }
                // The list arrives later through PlaylistManagerReceiver as PLAYLIST_LOADED, or
                // PLAYLIST_NOT_LOADED, which triggers an expand.
                loadPlaylistFile(maxAgeMillis);
            } else {
                // Builds the list directly from the file, title, description and type arrays with
                // the saved shuffle and repeat modes; since no broadcast will follow, the view is
                // refreshed right away.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio462728/playlist_852071_763603_462728";
                Playlist.PlaylistExpander itemsBuilder = builder.addTracks(this,
                        R.array.Audio462728_track_files, R.array.Audio462728_track_titles,
                        R.array.Audio462728_track_descriptions, R.array.Audio462728_track_types);
                itemsBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                itemsBuilder.shuffleMode = getSavedShuffleMode();
                itemsBuilder.repeatMode = getSavedRepeatMode();
                // The id is the activity class name, so every instance of this activity builds a
                // list with the same id.
                itemsBuilder.id = getClass().getName();
                playlist = itemsBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // A restored bundle already holds both flags, so they are only recomputed on a fresh
            // start.
            if (savedInstanceState == null) {
                refreshAvailable = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio462728_track_types, R.array.Audio462728_track_files);
            }
            // If the manager is expanding, the spinner is requested now; before the menu exists
            // this only sets refreshSpinning.
            if (Audio462728_PlaylistManager.isExpanding(this)) startRefreshSpinner();
        }
        // Volume controls will modify the stream level used by the music player.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // Assumes the window service is present; a null display leaves displayRotation at -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();
        // Minus one means no swatch yet, so applyThemeColors falls back to the toolbar theme's
        // text color.
        applyThemeColors(-1);
    }

    /**
     * Binds the player service unless a bind exists or is pending, and registers the three local
     * receivers only when their fields are null. onStop undoes both, so each start/stop pair
     * registers once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Re-read on every start so a preference change made elsewhere is picked up.
        playbackType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // The START action with PLAYER_TYPE 0 is the intent the service is bound with;
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev763603.app852071.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev763603.app852071.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop nulls the field
        // after unregistering, which keeps registrations one to one.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev763603.app852071.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev763603.app852071.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev763603.app852071.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev763603.app852071.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev763603.app852071.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev763603.app852071.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev763603.app852071.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev763603.app852071.Audio462728.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev763603.app852071.Audio462728.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev763603.app852071.Audio462728.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev763603.app852071.Audio462728.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev763603.app852071.Audio462728.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // Runs before the bind completes; onServiceConnected refreshes again once the service is
        // known.
        refreshPlayerUi();
    }

    /**
     * Only for manager-backed lists: EXPANDED status re-runs the expand, SAVED reloads the file if
     * it is older than a day, and any other status leaves the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio462728_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Only reload the playlist if it hasn't been loaded for more than a day.
                loadPlaylistFile(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the list scroll position and the playlist's player state and current track on every
     * pause, so they are stored even if the process is later killed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        // Cleared here after onRetainCustomNonConfigurationInstance set it for a configuration
        // change.
        configChanging = false;
    }

    /**
     * Saves the manager-backed list unless a save is already running, cancels the cache sync,
     * unbinds the service and unregisters all receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio462728_PlaylistManager.isSaving(this)) {
            savePlaylistState();
        }
        if (cacheSyncTask != null) {
            // cancel(true) makes the task's loop see isCancelled and stop between tracks, and also
            // keeps onPostExecute from redrawing.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            // serviceStarting is cleared too, so the next onStart binds again.
            serviceStarting = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // onServiceConnected starts the blinking again after the next bind, if still paused.
        stopBlinking();
        // Cleared so setTrackTitle and refreshPlayerUi look the views up again on the next start.
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * Cancels a running info fetch and drops the item and service references before the base class
     * tears the activity down.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change rather than
        // finished.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The dialog scroll position is captured only while the
     * info dialog is showing; otherwise the last stored trackInfoScrollY is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackItem != null) outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A labelColor of -1 leaves the controls background as it is; the swatch color always goes
     * through applyThemeColors, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int labelColor, int swatchColor) {
        if (labelColor != -1) {
            toolbarColor = labelColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Managed dialogs: id 2 is the track info dialog, id 3 is the progress dialog shown while info
     * is fetched. Each is created once and reused until removeDialog drops it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Kept in a field so onPrepareDialog can fill the sections and onSaveInstanceState
                // can read the scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so a closed dialog is not
                                // rebuilt after recreation.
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
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Only when a fetch is running: the task is cancelled and the dialog
                        // removed, so the next showDialog(3) creates a fresh one and starts a new
                        // fetch.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs on every showDialog call. For id 2 it shows only the sections with text; for id 3 it
     * starts the fetch for gettingTrackItem, and that fetch later removes dialog 3 and shows
     * dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title falls back to the track_has_no_title string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Only show those sections that have content.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                // Each section is a heading, a divider line and a text view; all three are shown
                // or hidden together, and any view missing from the layout is skipped.
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText
                        = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText
                        = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after the new text has been laid
                        // out; it only happens when the description section is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Three fetch paths: live streams download stream info through Downloader, assets are
            // read from an asset file descriptor, and any other track is read by LocalMetadataTask
            // from its uri. Each ends by posting removeDialog(3) and showDialog(2) through the
            // handler.
            AudioItem trackItem = gettingTrackItem;
            if (trackItem != null) {
                final AudioItem item = trackItem;
                if (trackItem.type.isLiveStream()) {
                    // Example: if the stream uri equals lastBadHtml, the download is skipped and
                    // the dialog opens with an empty StreamInfo, showing only the title and
                    // description.
                    if (differsFromLastHtml(trackItem.uri)) {
                        gettingTrackItem = trackItem;
                        Downloader.Listener listener = new Downloader.Listener() {
                            @Override
                            public void onStreamInfoRetrieved(StreamInfo streamInfo) {
                                // showTrackInfo posts the dialog changes through the handler,
                                // whatever thread the listener is called on.
                                showTrackInfo(item, streamInfo);
                            }
                        };
                        Downloader downloader = new Downloader(listener);
                        infoTask = downloader;
                        downloader.execute(new String[]{trackItem.uri});
                        return;
                    }
                    showTrackInfo(trackItem, StreamInfo.empty());
                    return;
                }
                gettingTrackItem = trackItem;
                TrackMetadataListener listener = new TrackMetadataListener() {
                    @Override
                    public void onMetadata(final String title, final String album, final String artist, final String year) {
                        infoTask = null;
                        gettingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    trackInfoTitle = item.title;
                                    // Null metadata becomes an empty string, which makes
                                    // onPrepareDialog hide that section.
                                    trackInfoArtist = artist != null ? artist : "";
                                    trackInfoAlbum = album != null ? album : "";
                                    trackInfoYear = year != null ? year : "";
                                    // Local files have no stream statistics, so that section is
                                    // hidden.
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Asset tracks are read from the APK through a file descriptor; other non-stream
                // tracks go to LocalMetadataTask with their uri.
                if (trackItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;
                    try {
                        String filename = trackItem.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
                        // empty folder gives "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        gettingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                LocalMetadataTask metadataTask = new LocalMetadataTask(listener);
                infoTask = metadataTask;
                metadataTask.execute(new String[]{trackItem.uri});
                return;
            }
            // No item to fetch, for example after recreation without one, so the progress dialog
            // is simply removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Inflates the options menu, sets up the share action according to shareInMenu, keeps the
     * refresh item only when refreshAvailable, and starts any spinner request that arrived before
     * the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInMenu) {
            MenuItem web = menu.findItem(R.id.share);
            if (web != null) {
                web.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (web != null) {
                    web.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    web.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // refreshSpinning was set by a startRefreshSpinner call made before the menu item
            // existed; calling it now expands the item and clears the flag.
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes false as the base class's third argument; that overload is defined in
        // MivorioActivity.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same layout that onCreate used.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Builds share text from a track. Example: title "Song", album "A", artist "B", empty year
     * gives "Song (A, B)"; a remote item then gets " " plus its uri. No title falls back to the
     * uri alone. The result always goes through the listening_to format string, even when the
     * built text is empty.
     */
    private String buildListeningText(AudioItem item) {
        String listeningTo = "";
        if (item != null) {
            String name = item.title;
            if (name == null || name.length() <= 0) {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    listeningTo = item.uri;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parenthesised details appear only if at least one of album, artist or year is
                // present; otherwise the bare title is used.
                if (hasAlbum || hasArtist || hasYear) {
                    listeningTo = name + " (";
                    if (hasAlbum) {
                        listeningTo += album;
                        if (hasArtist) {
                            listeningTo += ", " + artist;
                        }
                        if (hasYear) {
                            listeningTo += ", " + year;
                        }
                    } else if (hasArtist) {
                        listeningTo += artist;
                        if (hasYear) {
                            listeningTo += ", " + year;
                        }
                    } else if (hasYear) {
                        listeningTo += year;
                    }
                    listeningTo += ")";
                } else {
                    listeningTo = name;
                }
                if (item.isRemote()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += item.uri;
                }
            }
        }
        listeningTo = getString(R.string.listening_to, listeningTo);
        return listeningTo;
    }

    /**
     * Items it consumes return true; items marked unhandled go to the base class, and false is
     * returned only when the base class also declines.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Saves the scroll position before expanding so refreshPlaylistView can scroll back to
            // it once the new list arrives.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.share: {
                String listeningTo = "";
                // If the service is playing, then get info from it.
                if (audioService != null && audioService.isPrepared()) {
                    String name = audioService.getNowPlayingText();
                    if (name != null && name.length() > 0
                            && !name.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, name);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += currentItem.uri;
                    }
                } else {
                    // Otherwise, use the selected playlist item.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        listeningTo = buildListeningText(playlist.getCurrentItem());
                    }
                }
                // Falls back to the label for stationIndex when neither source produced text.
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AppLabels.getLabel(Audio462728.this, stationIndex));
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(sharingIntent);
                break;
            }
            // The shuffle mode is applied here, and handled stays false so the base class also
            // gets the item.
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat modes are only applied when a playlist exists; otherwise the item goes to
                // the base class.
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            // Implement stop here, since we aren't extending the media activity.
            case R.id.stop:
                // The stop intent is addressed to the running service's own class with its stop
                // action.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio462728.this, audioService.getClass()));
                }
                break;
            default:
                handled = false;
        }
        // The base class's answer is used only for items this switch did not consume.
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each entry is added with the action as group id and the track position as item id, which
     * lets onContextItemSelected recover both from one MenuItem.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Group 6 is the track-info action, offered only when the item exists.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Devices without telephony can't use a ringtone.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles the context menu of a track. The item id is the track position and the
     * group id is the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 is not a track position, so it goes to the base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 6: {
                // Get track info.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        gettingTrackItem = audioItem;
                        // Showing dialog 3 runs onPrepareDialog, which starts the fetch for
                        // gettingTrackItem.
                        showDialog(3);
                    }
                }
                break;
            }
            case 1:
                // If the app may write system settings it goes straight to the storage permission
                // step; otherwise it first asks the user to open the write-settings screen. Either
                // way the item counts as handled.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        // Need permission to change system ringtone settings.
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;
            case 4: {
                // Share builds text with buildListeningText and falls back to the station label; a
                // missing item or playlist shows a toast and no share sheet.
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String listeningTo = buildListeningText(audioItem);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to,
                                        AppLabels.getLabel(Audio462728.this, stationIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            // Download-then-play: a PLAY PendingIntent for AudioService carries the track index,
            // playlist id, manager prefix, title and a nested PendingIntent that loads the saved
            // playlist. The cache service fires it after the download, directly if connected or
            // through a DOWNLOAD intent otherwise.
            case 11:
                // Download the selected track and play it.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next so it does
                        // not match an earlier PendingIntent with an equal intent and get reused.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev763603.app852071.audio.action.PLAY",
                                null, Audio462728.this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev763603.app852071.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev763603.app852071.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev763603.app852071.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev763603.app852071.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio462728_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev763603.app852071.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio462728_PlaylistManager.buildLoadIntent(this,
                                "Audio462728_playlist.json");
                        playIntent.putExtra("com.mivorio.dev763603.app852071.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev763603.app852071.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev763603.app852071.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev763603.app852071.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev763603.app852071.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // A null PendingIntent means playback can't be scheduled; the error toast
                        // is shown and the item still counts as handled.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Queues a download without auto-play, through the connected cache service or a
            // DOWNLOAD intent with AUTOPLAY false.
            case 12: {
                // Download the selected track.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only downloadable items that are not live streams can be queued.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.dev763603.app852071.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev763603.app852071.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev763603.app852071.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
            }
            break;
            // Cancelling a queued download needs the connected cache service; there is no intent
            // fallback.
            case 13: {
                // Dequeue the selected track.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
            }
            break;
            case 14:
            case 15: {
                // Play the selected track.
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop only act when the service is on this playlist and the chosen row is
            // its current track; otherwise control falls out of the switch and still returns true.
            case 16:
                // Pause playback.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent playIntent = new Intent(audioService.getPauseAction(),
                                null, Audio462728.this, audioService.getClass());
                        startService(playIntent);
                        return true;
                    }
                }
                break;
            case 17:
                // Stop playback
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent playIntent = new Intent(audioService.getStopAction(),
                                null, Audio462728.this, audioService.getClass());
                        startService(playIntent);
                        return true;
                    }
                }
                break;
            // Seeks the service to 0 when the row is the playing track, and clears the stored
            // progress in the cache service in either case when it is connected; the list is
            // redrawn so rows show the reset.
            case 18:
                // Reset the playback position of the track.
                if (audioService != null && playlist != null) {
                    boolean needsRefresh = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        }
                        needsRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        needsRefresh = true;
                    }
                    if (needsRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached file through the connected cache service, or sends a DELETE
            // intent to AudioCacheService when it isn't connected.
            case 19:
                // Delete the file from the cache.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.dev763603.app852071.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev763603.app852071.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            // Unknown groups go to the base class; every case above that breaks instead of
            // returning lands on the return true below.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen opened in
     * requestWriteSettingsPermission. If writing is now allowed and a request is pending it moves
     * on to the storage permission step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the context-menu group that setSoundWithPermission passed. Group 3 maps
     * to type 4 because getRingtoneTypeName takes 1, 2 and 4. The pending fields are cleared
     * afterwards in every case, including denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     * @param maxAgeMillis
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent loadIntent
                = new Intent("com.mivorio.dev763603.app852071.Audio462728.PlaylistManager.action.LOAD", null,
                this, Audio462728_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.FILENAME",
                "Audio462728_playlist.json");
        loadIntent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Clears the fetch state immediately, then posts building the dialog text and swapping the
     * progress dialog for the info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // A reference comparison: only the exact object StreamInfo.empty() returns
                    // counts as no info, and that case shows the title alone.
                    if (info != null && info != StreamInfo.empty()) {
                        String ls = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // Example: item title "Station" and song title "Song" give "Station",
                            // two line separators, then "Song".
                            trackInfoTitle = item.title + ls + ls + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Any non-zero status shows the online string, zero shows offline.
                        String status = info.status != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);

                        // One line each for status, current and unique listeners, peak listeners,
                        // maximum listeners and bitrate, joined with the platform line separator.
                        trackInfoShoutcast = status + ls
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + ls
                                + getString(R.string.metadata_peak_listeners,
                                info.peakListeners) + ls
                                + getString(R.string.metadata_max_listeners,
                                info.maxListeners) + ls
                                + getString(R.string.metadata_bitrate,
                                info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream info has no artist, album or year, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores a playlist built with the saved modes and the class-name id in the manager's static
     * slot, then sends EXPAND with the resource array ids and asks for the result to be saved. The
     * spinner runs until PLAYLIST_EXPANDED or an expand error arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent
                = new Intent("com.mivorio.dev763603.app852071.Audio462728.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio462728_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio462728/playlist_852071_763603_462728";
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.id = getClass().getName();
        // Set before the EXPAND intent is sent, so the manager's current playlist is already in
        // place when the intent is delivered.
        Audio462728_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio462728_track_files);
        expandIntent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio462728_track_titles);
        expandIntent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio462728_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio462728_track_types);
        // Ask the service to save the resulting playlist automatically.
        expandIntent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.FILENAME",
                "Audio462728_playlist.json");
        expandIntent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshSpinner();
    }

    /**
     * Hands the activity's list to the manager through its static current-playlist slot and sends
     * SAVE with the file name; the manager answers with a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylistState() {
        final String filename = "Audio462728_playlist.json";
        // Save the playlist in the playlist manager.
        Intent saveIntent
                = new Intent("com.mivorio.dev763603.app852071.Audio462728.PlaylistManager.action.SAVE", null,
                this, Audio462728_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.FILENAME", filename);
        Audio462728_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stores the first fully visible row, the player state name and the current track in this
     * activity's own preferences; commit writes them synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, so 0
            // is stored instead.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter the first time and swaps the list into it afterwards, scrolls back to
     * the saved row, then handles pending auto-play once playlist and service are both available.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // Set up the adapter with the new playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    Audio462728.this, this, Audio462728.this, playlist,
                    R.layout.audio_list_row_audio462728);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            int listIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // If a track has been explicitly specified to play, then play it.
            // Otherwise, just autoplay if autoplay has been set.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is stopped, or paused
                // on a different list. Example: paused on this same list, nothing is started and
                // the paused session is kept.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an auto-play request it returns early and leaves pendingAutoPlay
                // untouched.
                if (!pendingAutoPlay) return;
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Expands the refresh action view to show progress, or sets refreshSpinning so
     * onCreateOptionsMenu expands it later.
     */
    void startRefreshSpinner() {
        // We can get called before we have the options menu created.
        // In such cases, save the state for creating the progress later.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the action view if the item exists and always clears the deferred flag, so a
     * pending request doesn't start after the work has finished.
     */
    void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Chooses primaryColor from the swatch, or from the toolbar theme's text color when the swatch
     * is -1; without a toolbar theme attribute the old primaryColor is kept. secondaryColor is
     * derived from it, and the controls are tinted.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (id != 0) {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, id));
                primaryColor = swatchColor;
            }
        } else {
            primaryColor = swatchColor;
        }
        // secondaryColor starts equal to primaryColor and only changes when a toolbar theme is
        // found to derive it from.
        secondaryColor = primaryColor;
        // Blend the primary color with the toolbar theme color, if there is one.
        int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (id != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, id), primaryColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat get the secondary tint as their inactive look; updateShuffleIcon and
        // updateRepeatIcon switch them to primaryColor when a mode is on.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Moves the local current index first, then only plays when the adapter has an item at that
     * position and the service is known; the list is pushed to the service before the PLAY intent
     * so the index refers to it.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Only handle a click in an existing track.
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            // Push our local list to the service.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio462728.this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev763603.app852071.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Cleared so the next setTrackTitle looks the title view up again.
            titleView = null;
            // If the service is not bound yet, the play intent is also used to bind;
            // onServiceConnected then refreshes the UI, so the refresh here is skipped.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored, such as a row that is no longer in the adapter.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Needs mounted external storage, a playlist, a valid index, an item that is not a live
     * stream, and telephony for type 1; each failed check shows its own toast. Otherwise
     * SetRingtoneService gets the item, folder and type, and reports back through
     * SetRingtoneReceiver.
     */
    void startSetRingtoneService(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)
                                ),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == 1) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent
                                = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev763603.app852071.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev763603.app852071.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev763603.app852071.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)
                    ), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Routes the control buttons. Prev and next go to the service only when it is playing this
     * list; otherwise they only move the local selection and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Attach the current list to the service.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                // Without a playlist the index sent is 0.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio462728.this, audioService
                        .getClass());
                playIntent.putExtra("com.mivorio.dev763603.app852071.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev763603.app852071.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, Audio462728.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio462728.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, Audio462728.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    // Select the previous track.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, Audio462728.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggle between the two shuffle modes.
            Playlist.ShuffleMode mode = getSavedShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycle through the three repeat modes.
            Playlist.RepeatMode mode = getSavedRepeatMode();
            switch (mode) {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Always yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the saved modes each time the menu
     * is shown; an unmatched repeat mode falls to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem shuffle;
        SubMenu subMenu;
        subMenu = (shuffle = menu.findItem(R.id.shuffle_mode)) != null ? shuffle.getSubMenu() : null;
        if (subMenu != null) {
            MenuItem item = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on);
            if (item != null) item.setChecked(true);
        }
        MenuItem repeat;
        subMenu = (repeat = menu.findItem(R.id.repeat_mode)) != null ? repeat.getSubMenu() : null;
        if (subMenu != null) {
            int item;
            // Check the menu item that matches the repeat mode.
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            switch (repeatMode) {
                case OFF:
                default:
                    item = R.id.repeat_mode_off;
                    break;
                case ALL_TRACKS:
                    item = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    item = R.id.repeat_mode_single;
                    break;
            }
            MenuItem itemObject = subMenu.findItem(item);
            if (itemObject != null) itemObject.setChecked(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shows pause only when the service is playing and its list is this activity's list; exactly
     * one of play and pause is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isPlayingThisPlaylist()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * OFF uses the plain repeat drawable in the inactive tint, ALL_TRACKS the same drawable in
     * primaryColor, and ONE_TRACK the repeat-one drawable in primaryColor.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        int id;
        if (repeat != null) {
            switch (mode) {
                case OFF:
                default:
                    id = R.drawable.ic_repeat_black_24dp;
                    repeat.setImageDrawable(getResources().getDrawable(id));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    id = R.drawable.ic_repeat_black_24dp;
                    repeat.setImageDrawable(getResources().getDrawable(id));
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    id = R.drawable.ic_repeat_one_black_24dp;
                    repeat.setImageDrawable(getResources().getDrawable(id));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and local list, updates the icon and stores it under
     * REPEAT_MODE; menu callers pass a null message, so only button presses show a toast.
     */
    private void applyRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL resets the drawable and the inactive tint; SHUFFLE only changes the tint and
     * keeps the current drawable.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        int id;
        if (shuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                default:
                    id = R.drawable.ic_shuffle_black_24dp;
                    shuffle.setImageDrawable(getResources().getDrawable(id));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shuffles the local list once when shuffle is turned on, sets the same mode on the service's
     * list, and stores it under PLAYLIST_MODE.
     */
    private void applyShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Shuffle the list once right now if it is turned on now.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist tempPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (tempPlaylist != null) {
            tempPlaylist.shuffleMode = mode;
            // The service's list is shuffled on its own only when isSameAs does not match it to
            // the local list, or there is no local list.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !tempPlaylist.isSameAs(playlist))) {
                tempPlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reuses one Toast; setText on an existing toast replaces the message on screen.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Merges the newly loaded playlist with the one the service is playing and attaches
     * it to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is on as the current track.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only while the item at it is still the
                    // item the service is playing; otherwise the search below runs.
                    if (currentTrack == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(currentTrack),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentTrack = newPlaylist.indexOf(item);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new list takes the service's player state, and is then attached even when
                // the service had no list before.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev763603.app852071.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do once the ringtone is set.
            } else if ("com.mivorio.dev763603.app852071.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported here.
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Receiver for notifications of when the Playlist Manager has done an operation the activity
         * requested.
         * @param context
         * @param intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev763603.app852071.Audio462728.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, relative to the old local list: true
                // when the service has no list or is on this same playlist.
                boolean restart = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // The loaded list comes from the manager's static slot; a null slot leaves the
                // activity's list unchanged.
                Playlist tempPlaylist = Audio462728_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // Saved here after a load; the expand branch below skips this because its
                    // intent asked the manager to save after expanding.
                    savePlaylistState();
                    if (restart) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlayerUi();
                    // Blinking starts again when the loaded list is the one paused in the service.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            } else if ("com.mivorio.dev763603.app852071.Audio462728.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved list, so it is rebuilt from resources; the manager then sends
                // PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev763603.app852071.Audio462728.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean restart = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist tempPlaylist = Audio462728_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    if (restart) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops even when the manager published no list.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev763603.app852071.Audio462728.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do after saving.
            } else if ("com.mivorio.dev763603.app852071.Audio462728.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString
                        = intent.getStringExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must be a PlaylistStatus constant name, or valueOf throws.
                    // Only an expansion that ends without a playlist needs action here: it stops
                    // the spinner started by expandPlaylist.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case CANCELLED_EXPANDING:
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                    }
                }
            }
        }
    }

    /**
     * Keeps the request pending while storage permission is missing. With a rationale to show, a
     * dialog comes first; otherwise permission is requested straight away, with the group number
     * as request code. With permission granted it maps group 3 to type 4 and starts the service.
     */
    private void setSoundWithPermission(int type, int trackIndex) {
        // Make sure we have permission to write to external storage before setting the sound.
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before requesting it.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio462728.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Abort ringtone changing.
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                // Abort ringtone changing.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            } else {
                // The result arrives in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(Audio462728.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
                return;
            }
        }
        // Example: group 3 from the alarm entry becomes type 4 here; 1 and 2 pass unchanged.
        switch (type) {
            case 1:
                startSetRingtoneService(trackIndex, 1);
                break;
            case 2:
                startSetRingtoneService(trackIndex, 2);
                break;
            case 3:
                startSetRingtoneService(trackIndex, 4);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the pending request and asks the user; a positive answer opens the system
     * write-settings screen for this app's package with request code 50, which onActivityResult
     * picks up.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        // Store the track index and ringtone type so we can resume operations in the
        // activity result callback.
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        String text = getString(R.string.write_settings_permission_request);
        showPermissionDialog(
                text,
                // On yes, open the write settings page.
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent
                                        = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev763603.app852071"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                // On cancel, abort setting the ringtone.
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument;
     * cancelling the dialog goes to the separate cancel listener.
     */
    private void showPermissionDialog(
            String text,
            DialogInterface.OnClickListener onClick,
            DialogInterface.OnCancelListener onCancel) {
        AlertDialog.Builder builder
                = new AlertDialog.Builder(this);
        builder.setMessage(text)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel);
        builder.create().show();
    }

    /**
     * Background pass that reconciles cache records with files on disk and with the player: it
     * fixes downloaded marks, requeues queued downloads, marks stale playing entries as stopped
     * and tags the current track with the live player state. It returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist and services
         * through it.
         */
        Audio462728 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // When storage is not available every file counts as missing, so downloaded marks
                // are cleared below.
                boolean checkCache = CachePolicy.isStorageAvailable();
                boolean checkQueue = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another list, AudioItem.empty() becomes the item to
                    // compare against.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // isCancelled is checked for each track, so a cancel from onStop ends the loop
                    // between tracks.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String url = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentItem);
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.downloaded) {
                                // Clear the download mark if the cached file is gone.
                                if (!(checkCache && activity.cacheFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (checkCache && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued downloads are requeued only while auto-download is enabled
                            // and the item is downloadable and not a live stream.
                            if (checkQueue && state == CacheItem.CacheState.QUEUED) {
                                // Requeue the download.
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && !(isSamePlaylist && isCurrentTrack)) {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // Reflect the player state on the track being played.
                        if (isSamePlaylist && isCurrentTrack) {
                            CacheItem.CacheState playerState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    playerState = CacheItem.CacheState.STREAMING;
                                } else {
                                    playerState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                // A current track that is neither playing nor paused keeps its
                                // record as it is.
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                playerState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setStatus(url, playerState);
                            changed = true;
                        }
                    }
                } else {
                    // Without a bound player only the downloaded marks are reconciled against the
                    // files.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String url = item.uri;
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.downloaded) {
                                if (checkCache && activity.cacheFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (checkCache && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed so onPostExecute can read it back from the untyped AsyncTask result.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Repaint the list if anything changed.
            Boolean status = (Boolean) result;
            // Redraws only when not cancelled and something changed.
            if (!isCancelled() && status && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Needs the cache service to resolve the path; a null or empty name counts as missing.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * A null url returns false, so a live stream with no uri shows empty info without a download.
     */
    private boolean differsFromLastHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Below Android 6.0 writing system settings needs no runtime grant, so this returns true
     * there.
     */
    private boolean canWriteSettings() {
        // Android 6.0 (M) and higher need permission for changing system settings.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF; a stored name must match a RepeatMode constant or
     * valueOf throws. The playlist and service fallbacks only run when pref is null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences pref = getAudioPreferences();
        Playlist.RepeatMode repeatMode = pref != null ? Playlist.RepeatMode.valueOf(
                pref.getString("REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name())) : null;
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same pattern as getSavedRepeatMode under the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences pref = getAudioPreferences();
        Playlist.ShuffleMode shuffleMode = pref != null ? Playlist.ShuffleMode.valueOf(
                pref.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Modes live in a named preference file, separate from the activity's own getPreferences file
     * used for the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev763603.app852071."
                + "AudioActivity", MODE_PRIVATE);
    }

    /**
     * A missing telephony service counts as telephony; only PHONE_TYPE_NONE reports its absence.
     */
    private boolean hasTelephony() {
        // Devices without a phone radio can't use a ringtone.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only with a bound service, a local list, and isSamePlaylist agreeing on the two.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Looks up the seek bar again each time. Without a service playing this list it resets
     * everything to the no-track state; otherwise it loads duration, position and title from the
     * service, starts polling while playing, and attaches a seek listener.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                seekBar.setEnabled(true);
                int progress;
                String status;
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text is used only when no real title is shown yet,
                    // so a title already set by a broadcast is kept.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        status = TimeFormatter.format(progress);
                        setCurrentTimeText(status);
                    } else {
                        seekBar.setProgress(0);
                        status = "0:00";
                        setCurrentTimeText(status);
                    }
                    // Duration reuses the progress variable; -1 also shows 0:00.
                    progress = audioService.getDuration();
                    if (progress != -1) {
                        status = TimeFormatter.format(progress);
                    } else {
                        status = "0:00";
                    }
                    setTotalTimeText(status);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Replaced on every refresh; dragging moves playback only when the service is on
                // this list, but the current-time label always shows the target time.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // If the service is playing this playlist, then change the seek point.
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            // In any case, report the targeted time.
                            String time = TimeFormatter.format(progress);
                            setCurrentTimeText(time);
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the saved state still carries the
     * title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Only acts once the time view is known; the label is forced visible because the blinker can
     * stop on its invisible phase.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Takes the service types 1, 2 and 4, not context-menu groups. Example: 4 gives alarm_sound;
     * any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            case 1:
                id = R.string.ringtone;
                break;
            case 2:
                id = R.string.notification_sound;
                break;
            case 4:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Ignores every broadcast while the service is unbound or on another list. State changes
     * update buttons, blinking, progress and title, and then redraw the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev763603.app852071.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent
                        .getStringExtra("com.mivorio.dev763603.app852071.extra.STATE");
                intent.getIntExtra("com.mivorio.dev763603.app852071.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlayerState constant for valueOf to
                // accept it.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(newState);
                switch (state) {
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // After a stop a real title is blanked, while the no_track placeholder stays.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // A Playing state refreshes everything from the service, which also
                        // restarts the progress poll.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    default: {
                    }
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev763603.app852071.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.mivorio.dev763603.app852071.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String time = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(time);
                }
            } else if ("com.mivorio.dev763603.app852071.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent
                        .getStringExtra("com.mivorio.dev763603.app852071.extra.NOW_PLAYING_TEXT");
                // An empty title becomes the no_track placeholder; while stopped, a real title on
                // screen is blanked instead of replaced.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlayerState.Stopped) {
                    // Blank the title while the player is stopped.
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev763603.app852071.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes.
            } else if ("com.mivorio.dev763603.app852071.broadcast.ERROR".equals(action)) {
                String message = intent
                        .getStringExtra("com.mivorio.dev763603.app852071.extra.ERROR_MESSAGE");
                // Errors show as the track title; a null message leaves the title unchanged.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
