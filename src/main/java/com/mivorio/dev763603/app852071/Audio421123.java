/*
 * Drives an audio playlist screen. It lists the tracks in a RecyclerView, sends play, pause, stop,
 * previous and next to the bound AudioService as start-service intents, and mirrors the service's
 * state back through local broadcasts. onStart binds the service and registers three receivers,
 * and onStop undoes both, so UI updates arrive only while the screen is visible. The playlist is
 * either built directly from resource arrays or loaded and expanded by
 * Audio421123_PlaylistManager, which hands it back through a shared static slot and a broadcast.
 * Shuffle and repeat modes persist in SharedPreferences.
 */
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

public class Audio421123 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Receives the AudioService binder. Every bind in this class goes through this one connection
     * object, so unbindService in onStop can release it.
     */
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    private PlayerType playerType;
    private BlinkTimer blinker;
    private Playlist playlist;
    /**
     * serviceBound turns true in onServiceConnected. bindRequested is set just before bindService,
     * so onStart does not issue a second bind while one is still outstanding. onStop clears both
     * after unbinding.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Text for the track-info dialog (id 2). fillTrackInfo or the metadata listener in
     * onPrepareDialog fills it, and it survives recreation through onSaveInstanceState and
     * onCreate.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private Toast toast;
    private int primaryColor;
    private int secondaryColor;
    /**
     * Created in the constructor, so it posts to the thread that built the activity. Dialog
     * changes requested from background task callbacks are routed through it.
     */
    private final Handler handler;
    /**
     * Self-rescheduling position poller, defined in the constructor and started by
     * refreshPlaybackUi.
     */
    private Runnable progressUpdater;
    private int toolbarColor;
    /**
     * Phase of the blinking time label. The blinker flips it on every tick, and it decides whether
     * the next tick shows or hides the label.
     */
    private boolean blinkVisible;
    private AudioCacheCallbacks cacheBinding;
    private static boolean enabled;
    private int rotation;
    private AudioServiceReceiver serviceReceiver;
    /**
     * Deferred auto-play requests. autoPlayTrack comes from the launching intent's AutoPlayTrack
     * extra, with -1 meaning none. Both are consumed once, either by refreshList or by
     * onServiceConnected, whichever runs with a bound service and a playlist.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack;
    private PlaylistManagerReceiver playlistReceiver;
    private Audio421123.PlaylistCacheSyncTask trackInfoSyncTask;
    /**
     * True when the track resource arrays describe a playlist that the manager must expand. It
     * decides whether onStop saves, onRestart reloads, and the refresh menu item stays.
     */
    private boolean playlistExpandable;
    private boolean configChanging;
    /**
     * A sound-setting request parked while permissions are obtained. The code is the menu group (1
     * to 3) and the argument is the playlist index. -1 in either field means nothing is pending.
     */
    private int pendingRequestCode;
    private int pendingRequestArg;
    InfoTask trackInfoTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private static MivorioActivity.ParentChecker parentChecker;
    private boolean allowNotificationSound;
    private boolean allowAlarmSound;
    private boolean allowShare;
    private boolean showShareAction;
    private boolean allowRingtone;
    private LocalBroadcastManager broadcastManager;
    private String statusText;
    /**
     * needRefreshAction keeps the refresh menu item in the options menu. progressStarted remembers
     * that a refresh animation was requested before that item existed.
     */
    private boolean needRefreshAction;
    private boolean progressStarted;
    private MenuItem refreshMenuItem;
    /**
     * Uri of the last live stream whose info fetch came back empty. hasChangedHtml compares
     * against it so that stream is not fetched again. It is volatile because the fetch callback
     * may write it from another thread.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up. It is saved in the
     * bundle, so a recreated activity knows a fetch was in progress.
     */
    AudioItem pendingTrackItem;
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog's description. It is captured in
     * onSaveInstanceState and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Starts at -1. onCreate replaces it with AppLabels.getLabelId(this), and both share fallbacks
     * pass it to AppLabels.getLabel.
     */
    int accentColor;

    static {
        Audio421123.enabled = true;
        Audio421123.parentChecker = new MivorioActivity.ParentChecker();
    }

    /**
     * -1 marks several states here: no pending permission request, no auto-play track and an
     * unknown display rotation. Both colors start at the same fixed value until applyThemeColors
     * replaces them. The player type defaults to STREAM until onStart reads the stored preference.
     */
    public Audio421123() {
        this.accentColor = -1;
        this.cacheBound = false;
        this.recyclerView = null;
        this.layoutManager = null;
        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.primaryColor = -536870913;
        this.secondaryColor = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.allowRingtone = true;
        this.allowNotificationSound = true;
        this.allowAlarmSound = true;
        this.allowShare = true;
        this.showShareAction = true;
        this.handler = new Handler();
        this.blinkVisible = false;
        this.rotation = -1;
        this.autoPlayTrack = -1;
        this.audioConnection = new Audio421123.AudioServiceConnection();
        this.cacheConnection = new Audio421123.AudioCacheServiceConnection();
        // Each tick flips the time text between visible and invisible. Invisible keeps its
        // layout space, so the controls do not shift. The first tick hides it.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (Audio421123.this.currentTimeView != null) {
                    final TextView timeView = Audio421123.this.currentTimeView;
                    int visibility;
                    // 0 and 4 are View.VISIBLE and View.INVISIBLE.
                    if (Audio421123.this.blinkVisible) {
                        visibility = 0;
                    }
                    else {
                        visibility = 4;
                    }
                    timeView.setVisibility(visibility);
                    Audio421123.this.blinkVisible = !Audio421123.this.blinkVisible;
                }
            }
        });
        // While the service plays, this runs about once a second. Each run copies the service
        // position into the seek bar and the time label, then reschedules itself through the seek
        // bar's postDelayed only if isPlaying still holds. The loop therefore ends on its own
        // after a pause or stop. It stops early if the service or the seek bar reference is gone,
        // which onStop causes by nulling seekBar.
        this.progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService == null || seekBar == null) {
                    return;
                }
                final int position = audioService.getCurrentPosition();
                // -1 means the service has no position yet, so the label shows 0:00 instead of a
                // formatted value.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        };
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio421123_activity_title);
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one item. The title is followed by the non-empty artist, album and
     * year in parentheses, separated by commas. A remote item also gets its uri appended after a
     * space. With no title the uri alone is used, and with neither, or a null item, an empty
     * string. The result always goes through the listening_to format string.
     */
    private String buildTrackDescription(final AudioItem audioItem) {
        String trackDescription = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Worked cases: title Song, artist A, year 1999 gives Song (A, 1999). Title Song,
                // album Live, year 1999 gives Song (Live, 1999). Title Song with only year 1999
                // gives Song (1999). With all three empty the title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Remote items carry their uri so the shared text points to the stream, for
                // example Song (A) followed by the item's uri.
                if (audioItem.isRemote()) {
                    trackDescription = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                }
                else {
                    trackDescription = title;
                }
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                trackDescription = audioItem.uri;
            }
        }
        return this.getString(R.string.listening_to, trackDescription);
    }

    /**
     * One fixed preferences file shared by every instance holds REPEAT_MODE and PLAYLIST_MODE. The
     * scroll position lives in a separate per-activity file from getPreferences(0).
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev763603.app852071.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored value, written by setRepeatMode with name(), defaults to OFF. The playlist and
     * service fallbacks below are therefore reached only when getSharedPreferences returns null.
     * The stored string must name a RepeatMode constant, because valueOf accepts nothing else.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with key PLAYLIST_MODE, default SEQUENTIAL, and the value
     * written by setShuffleMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Maps the sound-type codes sent to SetRingtoneService: 1 is ringtone, 2 is notification
     * sound, 4 is alarm sound. Any other value throws IllegalArgumentException, so callers must
     * map menu group 3 to type 4 before calling.
     */
    private String getSoundTypeName(final int n) {
        switch (n) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + n);
            }
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
        }
    }

    /**
     * -1 means no explicit color. In that case primary is taken from the text color of the
     * toolbar_theme attribute's themed context, or stays unchanged when the attribute is absent.
     * Secondary is derived from primary through ThemeUtils when that attribute exists, otherwise
     * it equals primary. The main controls and times take primary. The shuffle and repeat
     * indicators take secondary, the color their update methods use for the off state.
     */
    private void applyThemeColors(final int primaryColor) {
        if (primaryColor == -1) {
            final int f = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (f != 0) {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, f));
            }
        }
        else {
            this.primaryColor = primaryColor;
        }
        this.secondaryColor = this.primaryColor;
        final int f2 = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (f2 != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, f2), this.primaryColor);
        }
        final ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView)this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        final TextView textView2 = (TextView)this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.primaryColor);
        }
        final ImageView imageView3 = (ImageView)this.findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = (ImageView)this.findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView5 = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = (TextView)this.findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.primaryColor);
        }
    }

    /**
     * Attaches a PlaylistAdapter on the first call and swaps its playlist on later calls. It then
     * restores the scroll position saved by savePlaylistState and handles a deferred auto-play.
     * The explicit autoPlayTrack index takes priority over autoPlayPending, which starts index 0.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            // The adapter receives this activity as context, as its row-click listener and as its
            // context-menu listener, so onItemClick and onCreateItemContextMenu are called back
            // with row indexes.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio421123));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // 0 is MODE_PRIVATE. listIndex is the first fully visible row that savePlaylistState
        // recorded, and 0 when nothing was saved.
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Without a bound service the auto-play request survives this call, and onServiceConnected
        // consumes it later.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // A track starts only when the service is preparing, or when it is paused on a
                // different playlist, so an auto-play launch does not interrupt this playlist's
                // paused track. The request is cleared either way, so it runs at most once.
                if (this.audioService.getState() == AudioService.PlayerState.Preparing || (this.audioService.isPaused() && !matches)) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.autoPlayPending = false;
            }
            else {
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean matches2 = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.getState() == AudioService.PlayerState.Preparing || (this.audioService.isPaused() && !matches2)) {
                    this.playTrackAt(0);
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Looks the seek bar up again on every call because onStop nulls the cached reference. When
     * the bound service plays this screen's playlist, the controls reflect its live state.
     * Otherwise every control is reset to idle and the rows are redrawn, so no row shows as
     * playing.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            this.seekBar.setEnabled(true);
            // Before the service is prepared, duration and position are not read, and the bar just
            // sits at zero.
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is replaced only when none is shown yet or it reads no_track, so a
                // title or error message set by a broadcast is kept.
                if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getCurrentPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    this.setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTimeText("0:00");
                }
                final int duration = this.audioService.getDuration();
                if (duration != -1) {
                    this.setTotalTimeText(TimeFormatter.format(duration));
                }
                else {
                    this.setTotalTimeText("0:00");
                }
                // Starts progressUpdater, which keeps rescheduling itself for as long as the
                // service plays.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                this.seekBar.setProgress(0);
            }
            // Only drags by the user (the third argument true) act. A drag seeks the service only
            // while it plays this playlist, but the time label follows the thumb either way. The
            // setProgress calls from the updater and from broadcasts therefore never cause a seek.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(final SeekBar seekBar, final int n, final boolean b) {
                    if (b && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(n);
                        }
                        setCurrentTimeText(TimeFormatter.format(n));
                    }
                }

                @Override
                public void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
        else {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlinking();
            // recyclerView is assigned in onCreate, and this path relies on that.
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Checks every precondition before handing the work to SetRingtoneService. External storage
     * must be mounted, the playlist and index valid, and the item not a live stream. A ringtone
     * (type 1) also needs a phone radio. Each failure shows a long toast and returns. The service
     * receives the item, the playlist folder and the type code.
     */
    private void setAsSound(final int n, final int n2) {
        // mounted is the value of Environment.MEDIA_MOUNTED.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(n2)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item;
        if (this.playlist.isValidIndex(n)) {
            item = this.playlist.getItem(n);
        }
        else {
            item = null;
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(n2)), Toast.LENGTH_LONG).show();
            return;
        }
        // Devices whose TelephonyManager reports no phone type cannot take a ringtone, but
        // notification and alarm sounds are still allowed.
        if (!this.hasTelephony() && n2 == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev763603.app852071.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev763603.app852071.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("com.mivorio.dev763603.app852071.SetRingtoneService.RINGTONE_TYPE", n2);
        this.startService(intent);
    }

    /**
     * Looks the label up on first use and caches it. A layout without time_current turns this into
     * a no-op.
     */
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Applies the mode to the service, this screen's playlist and the indicator, so all three
     * agree, then persists it. commit writes synchronously before the toast appears. A null or
     * empty message skips the toast, which is how the options-menu items change the mode silently.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * Choosing SHUFFLE always reshuffles this screen's playlist. The service's playlist gets the
     * same mode, but it is reshuffled only when this screen has no playlist or isSameAs reports
     * the two differ, so a playlist the service shares with this screen is not shuffled twice.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.isSameAs(this.playlist))) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * Stores the request so the permission callbacks can finish it. If WRITE_EXTERNAL_STORAGE is
     * already granted, the sound is set at once. Otherwise the permission is requested, first
     * through a confirm dialog when the platform asks for a rationale. Declining or cancelling
     * that dialog clears the pending pair to -1.
     */
    private void setSoundWithPermission(final int n, final int pendingRequestArg) {
        this.pendingRequestCode = n;
        this.pendingRequestArg = pendingRequestArg;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int n) {
                        switch (n) {
                            // -1 is DialogInterface.BUTTON_POSITIVE. The negative button shares
                            // this listener through showConfirmDialog and falls into the default
                            // branch.
                            case -1: {
                                ActivityCompat.requestPermissions(Audio421123.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
                                return;
                            }
                            default: {
                                Audio421123.this.pendingRequestCode = -1;
                                Audio421123.this.pendingRequestArg = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        Audio421123.this.pendingRequestCode = -1;
                        Audio421123.this.pendingRequestArg = -1;
                    }
                });
            }
            else {
                // The request code n comes back in onRequestPermissionsResult, which maps it to a
                // sound type the same way as the switch below.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, n);
            }
        }
        else {
            // Menu groups 1, 2 and 3 map to sound types 1, 2 and 4. For example, choosing the
            // alarm entry for row 5 calls setAsSound(5, 4).
            switch (n) {
                case 1: {
                    this.setAsSound(pendingRequestArg, 1);
                    break;
                }
                case 2: {
                    this.setAsSound(pendingRequestArg, 2);
                    break;
                }
                case 3: {
                    this.setAsSound(pendingRequestArg, 4);
                    break;
                }
                default: {
                    break;
                }
            }
            // The request completed synchronously, so nothing stays pending.
            this.pendingRequestCode = -1;
            this.pendingRequestArg = -1;
        }
    }

    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * statusText records what the title shows. Other code compares it to no_track, and it survives
     * recreation through the bundle.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }

    /**
     * Selects index n in this playlist and checks that the adapter has an item there. It then
     * hands the whole playlist to the service and starts it with the play action and TRACK_INDEX.
     * The playlist index has already moved even when the method returns early because there is no
     * adapter or item.
     */
    private void playTrackAt(final int n) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(n);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(n);
        }
        else {
            item = null;
        }
        if (item == null) {
            return;
        }
        if (this.audioService != null) {
            // Clearing retryCount and auto-resume makes the explicit choice start cleanly instead
            // of continuing a retry or resume the service had in progress.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoResume(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev763603.app852071.extra.TRACK_INDEX", n);
            this.startService(intent);
            // Nulling titleView makes the next setTrackTitle look the view up again.
            this.titleView = null;
            // onStop unbinds but leaves audioService set, so this branch can run with a stale
            // connection. It rebinds, and onServiceConnected then refreshes the UI. With a live
            // binding the UI is refreshed at once.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.refreshPlaybackUi();
            }
        }
    }

    /**
     * Writes to the activity's own preferences. It stores the first fully visible row, or 0 when
     * findFirstCompletelyVisibleItemPosition reports -1. With a playlist it also stores the player
     * state and current index. Nothing is written before the layout manager exists.
     */
    private void savePlaylistState() {
        final int n = 0;
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition;
            if ((findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
                findFirstCompletelyVisibleItemPosition = n;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * The playlist reaches the manager service through the static setSharedPlaylist slot, not
     * through the intent, so the slot must be filled before startService. Completion arrives as a
     * PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev763603.app852071.Audio421123.PlaylistManager.action.SAVE", null, this, Audio421123_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.FILENAME", "Audio421123_playlist.json");
        Audio421123_PlaylistManager.setSharedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Both buttons use one listener, which tells them apart by its which argument. Back or a touch
     * outside the dialog goes to the cancel listener.
     */
    private void showConfirmDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Reuses one Toast, so rapid mode toggles replace the visible message instead of queueing
     * several. Empty or null text is ignored.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * For a live stream with real data, anything other than StreamInfo.empty(), the title gains a
     * blank line and the current song. The shoutcast text then lists status, current and unique
     * listeners, peak, maximum and bitrate on separate lines. Otherwise only the item title is
     * used and the shoutcast text stays empty. Artist, album and year are always cleared, so those
     * sections are hidden for streams.
     */
    private void fillTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        String trackInfoShoutcast;
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            final String separator = System.getProperty("line.separator");
            this.trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? item.title + separator + separator + streamInfo.getSongTitle() : item.title;
            // Any non-zero status counts as online.
            trackInfoShoutcast = this.getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                    + this.getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + separator
                    + this.getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + separator
                    + this.getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + separator
                    + this.getString(R.string.metadata_bitrate, streamInfo.bitrate);
        }
        else {
            this.trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        this.trackInfoShoutcast = trackInfoShoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Called from the Downloader callback or directly from onPrepareDialog. It clears the fetch
     * bookkeeping immediately and posts the dialog swap to the handler, so the dialog work runs on
     * the handler's thread. The progress dialog is removed rather than dismissed, so
     * onCreateDialog builds it anew next time. trackInfoScrollY resets so the new dialog opens at
     * the top.
     */
    void showTrackInfo(final AudioItem pendingTrackItem, final StreamInfo streamInfo) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(pendingTrackItem, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasChangedHtml(pendingTrackItem.uri);
                }
            });
        }
    }

    /**
     * Expanding the refresh item's action view serves as the busy indicator. Before the options
     * menu exists refreshMenuItem is null, so progressStarted records the request and
     * onCreateOptionsMenu replays it.
     */
    private void startRefreshAnimation() {
        this.progressStarted = (this.refreshMenuItem == null);
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
        }
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Restores VISIBLE because the last tick may have left the label hidden. Nothing happens while
     * currentTimeView has not been looked up yet.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressStarted = false;
    }

    /**
     * Unlike refreshPlaybackUi, this looks the seek bar up only when the cached reference is null.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Reads the modes through getShuffleMode and getRepeatMode, so the stored preferences win over
     * whatever the playlist or service holds.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at
     * cacheService.getCachePath exists on disk.
     */
    private boolean isCachedFileAvailable(final String file) {
        return this.cacheService != null && file != null && file.length() > 0 && new File(this.cacheService.getCachePath(file)).exists();
    }

    // Hands the given playlist to the service, keeping the service's current track selected in it.
    private void syncServicePlaylist(final Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                // When the service's playlist already matches this screen's playlist, only the
                // player state is copied. Otherwise the incoming list is accepted only if it
                // represents the same playlist as the service's, and the method returns without
                // touching the service when it does not.
                if (!servicePlaylist.matches((Object)this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service's stored index is trusted only if it points at the service's
                    // current item. If not, that item is located in the incoming list, first as
                    // the same item, then by uri. Example: the service plays an item with uri u,
                    // and u sits at index 6 of the new list, so 6 becomes the new current index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playerState = this.audioService.getState();
            }
            // The service always adopts the incoming playlist here, with its retry counter reset.
            this.audioService.setPlaylist(playlist);
            this.audioService.retryCount = 0;
        }
    }

    /**
     * Settings.System.canWrite exists only from API 23. Before that, WRITE_SETTINGS is granted at
     * install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * getPhoneType returns 0 (PHONE_TYPE_NONE) on devices without a phone radio. A missing
     * TelephonyManager is treated as having one.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Returns false for a null uri and for the stream recorded in lastBadHtml, so a stream whose
     * previous fetch came back empty is not fetched again.
     */
    private boolean hasChangedHtml(final String b) {
        return b != null && !b.equals(this.lastBadHtml);
    }

    @Override
    protected boolean isParentReachable() {
        return Audio421123.parentChecker.isReachable(this, "material");
    }

    /**
     * The gate for most UI updates: the service must be bound, and its playlist must represent the
     * same playlist as this screen's.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Builds an empty expander playlist carrying the current shuffle and repeat modes and this
     * class name as id. It puts that playlist in the manager's shared slot and asks the manager to
     * fill it from the four resource arrays, then save it to the JSON file. The result comes back
     * as PLAYLIST_EXPANDED, or as an ERROR broadcast with an expanding status. Both stop the
     * refresh animation started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev763603.app852071.Audio421123.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio421123_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio421123/playlist_852071_763603_421123";
        playlistExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.id = this.getClass().getName();
        // The shared slot must hold the expander before startService, because the manager reads it
        // from there rather than from the intent.
        Audio421123_PlaylistManager.setSharedPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.FILES_RES_ID", R.array.Audio421123_track_files);
        intent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio421123_track_titles);
        intent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio421123_track_descriptions);
        intent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio421123_track_types);
        intent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.FILENAME", "Audio421123_playlist.json");
        intent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing l as the maximum age in
     * milliseconds. Callers pass 86400000 (24 hours) normally, and onCreate passes 0 when track
     * info is showing or being fetched. The reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
     * the second starts expandPlaylist.
     */
    private void loadPlaylistIfStale(final long l) {
        final Intent intent = new Intent("com.mivorio.dev763603.app852071.Audio421123.PlaylistManager.action.LOAD", null, this, Audio421123_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.FILENAME", "Audio421123_playlist.json");
        intent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
        this.startService(intent);
    }

    /**
     * WRITE_SETTINGS is not granted through the runtime permission dialog. After the user
     * confirms, the system's manage-write-settings screen for this package opens with request code
     * 50, and onActivityResult resumes the pending request. Declining or cancelling clears it.
     */
    private void requestWriteSettingsPermission(final int n, final int pendingRequestArg) {
        this.pendingRequestCode = n;
        this.pendingRequestArg = pendingRequestArg;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int n) {
                switch (n) {
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev763603.app852071"));
                        Audio421123.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio421123.this.pendingRequestCode = -1;
                        Audio421123.this.pendingRequestArg = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialogInterface) {
                Audio421123.this.pendingRequestCode = -1;
                Audio421123.this.pendingRequestArg = -1;
            }
        });
    }

    private void updatePlayPauseButtons(final boolean b) {
        // Exactly one of play and pause is visible. Pause shows only when the caller reports
        // playing and the service plays this playlist, so playback of another playlist leaves this
        // screen showing play.
        final boolean b2 = b && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (b2) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (b2) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * OFF draws the plain repeat icon in the secondary color. ONE_TRACK draws the repeat-one icon
     * and ALL_TRACKS the plain icon, both in primary. repeatMode must be non-null, because a
     * switch on a null enum throws.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only recolors it to primary. SEQUENTIAL resets the
     * shuffle icon and draws it in the secondary color.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.primaryColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public final void onItemClick(final int n) {
        // Negative positions are ignored. Any other row tap plays that index.
        if (n < 0) {
            return;
        }
        this.playTrackAt(n);
        Audio421123.getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int n) {
        if (this.playlist != null && this.playlist.isValidIndex(n)) {
            final AudioItem item = this.playlist.getItem(n);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, n, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.allowRingtone && this.hasTelephony()) {
                menu.add(1, n, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.allowNotificationSound) {
                menu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.allowAlarmSound) {
                menu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.allowShare) {
                menu.add(4, n, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onRequestPermissionsResult(final int n, final String[] array, final int[] array2) {
        switch (n) {
            case 1: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setAsSound(this.pendingRequestArg, 1);
                }
                break;
            }
            case 2: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setAsSound(this.pendingRequestArg, 2);
                }
                break;
            }
            case 3: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setAsSound(this.pendingRequestArg, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(n, array, array2);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
    }

    @Override
    protected void onActivityResult(final int n, final int n2, final Intent intent) {
        // 50 is the request code used by requestWriteSettingsPermission. The result code is
        // ignored and the permission is checked directly. If it is granted, the pending request
        // moves on to the storage-permission step, otherwise it is dropped.
        if (n == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestArg != -1) {
                    this.setSoundWithPermission(this.pendingRequestCode, this.pendingRequestArg);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingRequestArg = -1;
            }
        }
        super.onActivityResult(n, n2, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            // Play hands the playlist to the service again and starts at the playlist's current
            // index, or at 0 without a playlist. With no bound service the click does nothing.
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.retryCount = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int currentIndex;
                if (this.playlist != null) {
                    currentIndex = this.playlist.getCurrentIndex();
                }
                else {
                    currentIndex = 0;
                }
                intent.putExtra("com.mivorio.dev763603.app852071.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.mivorio.dev763603.app852071.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                Audio421123.getEventName();
                this.getActivityTitleForAnalytics();
                return;
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // While the service plays this playlist, previous and next go to the service.
            // Otherwise they only move this playlist's selection and redraw the rows, without
            // starting playback, and show an error toast when there is no playlist.
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            }
            else {
                if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else {
                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes and announces the new one in a toast.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new
            // state.
            final Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // Only stores the item and shows the progress dialog. onPrepareDialog for id 3 starts the
        // actual fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    item.type.isLiveStream();
                    this.pendingTrackItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // For each sound type WRITE_SETTINGS is checked first and storage permission second.
            // Either step may suspend the flow, which onActivityResult or
            // onRequestPermissionsResult resumes with the same group and index.
            case 1: {
                if (this.allowRingtone) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(1, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                break;
            }
            case 2: {
                if (this.allowNotificationSound) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(2, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                break;
            }
            case 3: {
                if (this.allowAlarmSound) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(3, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(3, itemId);
                    return true;
                }
                break;
            }
            case 4: {
                // Shares the item's description as plain text through the system chooser, or shows
                // a toast when there is no playlist or item.
                if (this.allowShare) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            final String description = this.buildTrackDescription(item);
                            final String text = description.length() == 0 ? this.getString(R.string.listening_to, AppLabels.getLabel(this, this.accentColor)) : description;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            // Downloads the item and plays it when the download finishes. A PendingIntent wrapping
            // a play intent for this index and playlist goes to the cache service, either directly
            // when it is bound or inside a DOWNLOAD intent. Only downloadable, non-live items
            // qualify.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("com.mivorio.dev763603.app852071.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev763603.app852071.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev763603.app852071.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev763603.app852071.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev763603.app852071.extra.PLAYLIST_MANAGER_PREFIX", Audio421123_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev763603.app852071.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio421123_PlaylistManager.createLoadIntent(this, "Audio421123_playlist.json");
                        // The play intent also carries a PendingIntent that makes the manager load
                        // the saved JSON playlist.
                        playIntent.putExtra("com.mivorio.dev763603.app852071.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (this.cacheService != null) {
                            this.cacheService.download(item.uri, false, true, service);
                        }
                        else {
                            final Intent downloadIntent = new Intent("com.mivorio.dev763603.app852071.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev763603.app852071.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev763603.app852071.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev763603.app852071.extra.AUTOPLAY_INTENT", service);
                            this.startService(downloadIntent);
                        }
                        Audio421123.getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            // Queues a download without auto-play, through the bound cache service or a DOWNLOAD
            // intent with AUTOPLAY false.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.queueDownload(item.uri);
                            return true;
                        }
                        final Intent downloadIntent = new Intent("com.mivorio.dev763603.app852071.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev763603.app852071.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.mivorio.dev763603.app852071.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                    }
                }
                return true;
            }
            case 13: {
                // Cancelling needs the bound cache service, and there is no intent fallback.
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                    }
                }
                return true;
            }
            case 14:
            case 15: {
                this.playTrackAt(itemId);
                Audio421123.getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop act only on the row that is the current track of the playlist the
            // service is playing. Other rows are ignored, but the selection still counts as
            // handled.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            // Restarts the item from its beginning. For the current track of the playing playlist
            // it also seeks the service to 0. For any other row only the saved progress in the
            // cache is zeroed, which needs a bound cache service. Rows redraw only when something
            // changed.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case 19: {
                // Deletes the cached file through the bound cache service or, when unbound,
                // through a DELETE intent.
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCache(item.uri);
                            return true;
                        }
                        final Intent deleteIntent = new Intent("com.mivorio.dev763603.app852071.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev763603.app852071.extra.FROM_URI", item.uri);
                        this.startService(deleteIntent);
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        // Reached when a sound or share action is disabled or sharing found no item, and the
        // selection still counts as handled.
        return true;
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio421123_activity_title);
        // The controls layout is inflated into the stub. NO_ID lets the inflated view keep its own
        // id, which onToolbarSwatchReady finds as music_controls.
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2 = (ImageButton)this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        final ImageButton imageButton3 = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        final ImageButton imageButton4 = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not resize it, so list
        // updates skip a relayout of the view itself.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Loaded only once. The field keeps a non-negative value when onCreate runs again on the
        // same instance.
        if (this.accentColor == -1) {
            this.accentColor = AppLabels.getLabelId(this);
        }
        boolean trackInfoPending;
        // A restored pending item means a track-info fetch was in progress. The load below treats
        // that like a showing dialog.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressStarted = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the launching intent has no AutoPlayTrack extra, so nothing auto-plays.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is not already loading, an expandable playlist is loaded from the saved
        // file with a one-day maximum age, or with 0 while track info is showing or pending. The
        // load finishes later through PlaylistManagerReceiver.
        if (!Audio421123_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio421123_track_types, R.array.Audio421123_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long n;
                if (!this.showingTrackInfo && !trackInfoPending) {
                    n = 86400000L;
                }
                else {
                    n = 0L;
                }
                this.loadPlaylistIfStale(n);
            }
            else {
                // A playlist that needs no expansion is built synchronously from the four resource
                // arrays and shown at once.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio421123/playlist_852071_763603_421123";
                final Playlist.PlaylistExpander resourceExpander = playlistExpander.addTracks(this, R.array.Audio421123_track_files, R.array.Audio421123_track_titles, R.array.Audio421123_track_descriptions, R.array.Audio421123_track_types);
                resourceExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.id = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshList();
            }
        }
        else {
            // A load already running reports back by broadcast. On a fresh start both flags are
            // recomputed here, while after recreation they came from the bundle. An expansion in
            // progress restarts the spinner.
            if (bundle == null) {
                this.needRefreshAction = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio421123_track_types, R.array.Audio421123_track_files));
            }
            if (Audio421123_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // Stores the current display rotation in the rotation field.
        final Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int n) {
        switch (n) {
            default: {
                return super.onCreateDialog(n);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int n) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                // Dialog 3 is an indeterminate wait dialog. Cancelling it aborts the running fetch
                // and removes the dialog, so it is rebuilt next time. The removal happens only
                // when a task exists.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            Audio421123.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        Label_0070: {
            if (this.showShareAction) {
                final MenuItem item = menu.findItem(R.id.share);
                if (item != null) {
                    item.setShowAsAction(2);
                }
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
            else {
                menu.removeItem(R.id.share);
            }
            if (this.needRefreshAction) {
                this.refreshMenuItem = menu.findItem(R.id.refresh);
                if (this.progressStarted) {
                    this.startRefreshAnimation();
                }
                break Label_0070;
            }
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        final boolean b = true;
        final int itemId = menuItem.getItemId();
        boolean b2;
        if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            b2 = b;
        }
        else if (itemId == R.id.refresh) {
            // The scroll position is saved before expanding, because the expanded playlist
            // replaces the list and refreshList scrolls back to the saved row.
            this.savePlaylistState();
            this.expandPlaylist();
            Audio421123.getEventName();
            this.getActivityTitleForAnalytics();
            b2 = b;
        }
        else if (itemId == R.id.shuffle_mode_on) {
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            b2 = false;
        }
        else if (itemId == R.id.shuffle_mode_off) {
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            b2 = false;
        }
        else if (itemId == R.id.repeat_mode_off) {
            b2 = (this.playlist != null);
            if (b2) {
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
        }
        else if (itemId == R.id.repeat_mode_all) {
            b2 = (this.playlist != null);
            if (b2) {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
        }
        else if (itemId == R.id.repeat_mode_single) {
            b2 = (this.playlist != null);
            if (b2) {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
        }
        else if (itemId == R.id.share) {
            // Prefers the service's now-playing text when the service is prepared, and appends the
            // uri for a remote item. Otherwise it describes this playlist's current item. If the
            // text is still empty it falls back to listening_to with the app label.
            String s = "";
            if (this.audioService != null && this.audioService.isPrepared()) {
                final String trackTitle = this.audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                    s = this.getString(R.string.listening_to, trackTitle);
                }
                final AudioItem currentItem = this.audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (s.length() > 0) {
                        s = s + " ";
                    }
                    s = s + currentItem.uri;
                }
            }
            else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                s = this.buildTrackDescription(this.playlist.getCurrentItem());
            }
            final String text = s.length() == 0 ? this.getString(R.string.listening_to, AppLabels.getLabel(this, this.accentColor)) : s;
            final Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", text);
            this.startActivity(intent);
            b2 = b;
        }
        else if (itemId == R.id.stop) {
            // Stop goes to the service as an intent. Without a bound service nothing happens, but
            // the item still counts as handled.
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            b2 = b;
        }
        else {
            b2 = false;
        }
        if (!b2) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.configChanging = false;
    }

    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        if (n == 2) {
            // After recreation the dialog may be shown again with showingTrackInfo false. The
            // fields are then left as they were.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String text;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        text = this.trackInfoTitle;
                    }
                    else {
                        text = this.getString(R.string.track_has_no_title);
                    }
                    textView.setText(text);
                }
                final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
                final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView textView2 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (viewById != null) {
                        viewById.setVisibility(View.VISIBLE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById != null) {
                        viewById.setVisibility(View.GONE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
                final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
                final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
                final TextView textView3 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.VISIBLE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.VISIBLE);
                    }
                    if (textView3 != null) {
                        textView3.setText(this.trackInfoAlbum);
                        textView3.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.GONE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.GONE);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(View.GONE);
                    }
                }
                final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
                final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
                final TextView textView4 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.VISIBLE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.VISIBLE);
                    }
                    if (textView4 != null) {
                        textView4.setText(this.trackInfoYear);
                        textView4.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.GONE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.GONE);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(View.GONE);
                    }
                }
                final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView textView5 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.VISIBLE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.VISIBLE);
                    }
                    if (textView5 != null) {
                        textView5.setText(this.trackInfoShoutcast);
                        textView5.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.GONE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.GONE);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(View.GONE);
                    }
                }
                final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
                final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
                final TextView textView6 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.VISIBLE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.VISIBLE);
                    }
                    if (textView6 != null) {
                        textView6.setText(this.trackInfoDescription);
                        textView6.setVisibility(View.VISIBLE);
                        // The scroll is posted because the ScrollView has no layout yet. The
                        // offset is 0 for a new dialog, or the value saved before recreation.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.GONE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.GONE);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (n == 3) {
            final AudioItem pendingTrackItem = this.pendingTrackItem;
            if (pendingTrackItem != null) {
                // Live streams are queried with Downloader. A null or empty answer records the uri
                // in lastBadHtml, so later requests for that stream skip the download and show the
                // dialog at once without stream data.
                if (pendingTrackItem.type.isLiveStream()) {
                    if (this.hasChangedHtml(pendingTrackItem.uri)) {
                        this.pendingTrackItem = pendingTrackItem;
                        final Downloader downloader = new Downloader(new Downloader.Listener() {
                            @Override
                            public void onStreamInfoRetrieved(final StreamInfo streamInfo) {
                                if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                                    lastBadHtml = pendingTrackItem.uri;
                                }
                                showTrackInfo(pendingTrackItem, streamInfo);
                            }
                        });
                        this.trackInfoTask = downloader;
                        downloader.execute(new String[] { pendingTrackItem.uri });
                        return;
                    }
                    this.showTrackInfo(pendingTrackItem, StreamInfo.empty());
                    return;
                }
                this.pendingTrackItem = pendingTrackItem;
                // Files and assets report tag metadata. On success the wait dialog makes way for
                // dialog 2 with the item's own title and description. On error the wait dialog
                // just closes.
                final TrackMetadataListener listener = new TrackMetadataListener() {
                    @Override
                    public void onMetadata(final String title, final String album, final String artist, final String year) {
                        Audio421123.this.trackInfoTask = null;
                        Audio421123.this.pendingTrackItem = null;
                        Audio421123.this.removeDialog(3);
                        Audio421123.this.trackInfoTitle = pendingTrackItem.title;
                        Audio421123.this.trackInfoArtist = artist;
                        Audio421123.this.trackInfoAlbum = album;
                        Audio421123.this.trackInfoYear = year;
                        Audio421123.this.trackInfoShoutcast = "";
                        Audio421123.this.trackInfoDescription = pendingTrackItem.description;
                        Audio421123.this.trackInfoScrollY = 0;
                        Audio421123.this.showingTrackInfo = true;
                        Audio421123.this.showDialog(2);
                    }

                    @Override
                    public void onError() {
                        Audio421123.this.trackInfoTask = null;
                        Audio421123.this.pendingTrackItem = null;
                        Audio421123.this.removeDialog(3);
                    }
                };
                // An asset is opened relative to the playlist folder when one is set. For example,
                // folder music and uri a.mp3 give music/a.mp3. openFd throws IOException for a
                // missing asset or one stored compressed in the APK. The failure is reported by
                // toast after the wait dialog is removed.
                if (pendingTrackItem.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        final String uri = pendingTrackItem.uri;
                        final String folder = (this.playlist != null) ? this.playlist.folder : null;
                        String path;
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + uri;
                        }
                        else {
                            path = uri;
                        }
                        assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio421123.this.removeDialog(3);
                                    Toast.makeText(Audio421123.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is read as a local path or uri by LocalMetadataTask.
                final LocalMetadataTask localMetadataTask = new LocalMetadataTask(listener);
                this.trackInfoTask = localMetadataTask;
                localMetadataTask.execute(new String[] { pendingTrackItem.uri });
                return;
            }
            // Without a pending item, for example when the dialog is shown again after the fetch
            // state was cleared, the wait dialog closes and a short toast reports the error.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio421123.this.removeDialog(3);
                        Toast.makeText(Audio421123.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem item2 = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int repeatModeItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem item4 = subMenu2.findItem(repeatModeItemId);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio421123_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY = scrollView.getScrollY());
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressStarted);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.mivorio.dev763603.app852071.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev763603.app852071.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.serviceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev763603.app852071.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev763603.app852071.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev763603.app852071.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev763603.app852071.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev763603.app852071.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.serviceReceiver = new AudioServiceReceiver();
            if (this.serviceReceiver != null) {
                this.broadcastManager.registerReceiver(this.serviceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev763603.app852071.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.mivorio.dev763603.app852071.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev763603.app852071.Audio421123.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.mivorio.dev763603.app852071.Audio421123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.mivorio.dev763603.app852071.Audio421123.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.mivorio.dev763603.app852071.Audio421123.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.mivorio.dev763603.app852071.Audio421123.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        this.refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio421123_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.trackInfoSyncTask != null) {
            this.trackInfoSyncTask.cancel(true);
            this.trackInfoSyncTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.serviceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.serviceReceiver);
            this.serviceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // onServiceConnected starts the blinking again after the next bind, if still paused.
        this.stopBlinking();
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(final int n, final int n2) {
        if (n != -1) {
            this.toolbarColor = n;
            final LinearLayout musicLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(n2);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    class AudioCacheServiceConnection implements ServiceConnection
    {
        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            Audio421123.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            Audio421123.this.cacheBound = true;
            Audio421123.this.cacheService.setCurrentFile("audio_cache.dat");
            Audio421123.this.cacheService.mergeCache("Audio421123_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            Audio421123.this.cacheBound = false;
            Audio421123.this.cacheBinding = null;
        }
    }

    class AudioServiceConnection implements ServiceConnection
    {
        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            Audio421123.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            Audio421123.this.serviceBound = true;
            Audio421123.this.refreshPlaybackUi();
            // A paused track of this playlist shows its time blinking as soon as the screen
            // reconnects.
            if (Audio421123.this.audioService != null && Audio421123.this.isPlayingThisPlaylist() && Audio421123.this.audioService.getState() == AudioService.PlayerState.Paused) {
                Audio421123.this.startBlinking();
            }
            // Reconciles the two playlists. If the service holds a non-empty playlist representing
            // the same one, this screen adopts the service's object, so both share one current
            // index and state. A service with no playlist or an empty one receives this screen's
            // playlist. A different non-empty service playlist is left alone.
            if (Audio421123.this.playlist != null && Audio421123.this.audioService != null) {
                final Playlist playlist = Audio421123.this.audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (Audio421123.this.playlist.isSamePlaylist(playlist)) {
                        Audio421123.this.playlist = playlist;
                        Audio421123.this.audioService.retryCount = 0;
                        Audio421123.this.audioService.setAutoResume(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio421123.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist);
                        }
                    }
                }
                else {
                    Audio421123.this.audioService.setPlaylist(Audio421123.this.playlist);
                    Audio421123.this.audioService.retryCount = 0;
                    Audio421123.this.audioService.setAutoResume(false);
                }
                // A pending auto-play request runs now that the service is bound, and is cleared,
                // so refreshList will not repeat it.
                if (Audio421123.this.autoPlayTrack >= 0) {
                    Audio421123.this.playTrackAt(Audio421123.this.autoPlayTrack);
                    Audio421123.this.autoPlayTrack = -1;
                    Audio421123.this.autoPlayPending = false;
                }
                else if (Audio421123.this.autoPlayPending) {
                    Audio421123.this.playTrackAt(0);
                    Audio421123.this.autoPlayPending = false;
                }
            }
            Audio421123.this.updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            Audio421123.this.serviceBound = false;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev763603.app852071.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.mivorio.dev763603.app852071.extra.STATE");
                intent.getIntExtra("com.mivorio.dev763603.app852071.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title and the pause button at position zero. Stopped
                // clears the title unless it reads no_track. Playing refreshes everything, which
                // restarts the progress loop. Paused shows play and blinks the time. The rows
                // redraw afterwards for every state.
                switch (AudioService.PlayerState.valueOf(stringExtra)) {
                    case Preparing: {
                        if (Audio421123.this.audioService != null) {
                            Audio421123.this.setTrackTitle(Audio421123.this.audioService.getNowPlayingText());
                        }
                        Audio421123.this.updatePlayPauseButtons(true);
                        Audio421123.this.stopBlinking();
                        if (Audio421123.this.seekBar != null) {
                            Audio421123.this.seekBar.setProgress(0);
                        }
                        Audio421123.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        Audio421123.this.resetProgress();
                        Audio421123.this.updatePlayPauseButtons(false);
                        Audio421123.this.stopBlinking();
                        if (Audio421123.this.statusText != null && !Audio421123.this.statusText.equals(Audio421123.this.getString(R.string.no_track))) {
                            Audio421123.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio421123.this.refreshPlaybackUi();
                        Audio421123.this.updatePlayPauseButtons(true);
                        Audio421123.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Audio421123.this.updatePlayPauseButtons(false);
                        Audio421123.this.startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = Audio421123.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev763603.app852071.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position comes straight from the broadcast, so no service call is
                // needed.
                if (Audio421123.this.seekBar != null) {
                    final int intExtra2 = intent.getIntExtra("com.mivorio.dev763603.app852071.extra.SEEK_POSITION", 0);
                    Audio421123.this.seekBar.setProgress(intExtra2);
                    Audio421123.this.setCurrentTimeText(TimeFormatter.format(intExtra2));
                }
            }
            else if ("com.mivorio.dev763603.app852071.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track. While the service is stopped a real title is blanked
                // unless the title already reads no_track, matching the Stopped case above.
                String stringExtra3 = intent.getStringExtra("com.mivorio.dev763603.app852071.extra.NOW_PLAYING_TEXT");
                if (stringExtra3 == null || stringExtra3.length() == 0) {
                    stringExtra3 = Audio421123.this.getString(R.string.no_track);
                }
                else if (Audio421123.this.audioService != null && Audio421123.this.audioService.getState() == AudioService.PlayerState.Stopped && Audio421123.this.statusText != null && !Audio421123.this.statusText.equals(Audio421123.this.getString(R.string.no_track))) {
                    stringExtra3 = "";
                }
                Audio421123.this.setTrackTitle(stringExtra3);
            }
            else if (!"com.mivorio.dev763603.app852071.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev763603.app852071.broadcast.ERROR".equals(action)) {
                final String stringExtra4 = intent.getStringExtra("com.mivorio.dev763603.app852071.extra.ERROR_MESSAGE");
                if (stringExtra4 != null) {
                    Audio421123.this.setTrackTitle(stringExtra4);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final boolean b = true;
            if ("com.mivorio.dev763603.app852071.Audio421123.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean b2;
                // Computed before the screen's playlist is replaced. It is true when the service
                // is bound and has either no playlist or one representing the old screen playlist.
                // Only then does the service switch to the new list.
                if (Audio421123.this.audioService == null || (Audio421123.this.audioService.getPlaylist() != null && !Audio421123.this.audioService.getPlaylist().isSamePlaylist(Audio421123.this.playlist))) {
                    b2 = false;
                }
                else {
                    b2 = b;
                }
                final Playlist.RepeatMode repeatMode = Audio421123.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio421123.this.getShuffleMode();
                final Playlist sharedPlaylist = Audio421123_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    Audio421123.this.playlist = sharedPlaylist;
                    Audio421123.this.playlist.repeatMode = repeatMode;
                    Audio421123.this.playlist.shuffleMode = shuffleMode;
                    Audio421123.this.syncServicePlaylist(Audio421123.this.playlist);
                    Audio421123.this.refreshList();
                    Audio421123.this.updateModeIndicators();
                    // A loaded playlist is written back to its file through savePlaylist.
                    Audio421123.this.savePlaylist();
                    if (b2) {
                        Audio421123.this.audioService.setPlaylist(Audio421123.this.playlist);
                        Audio421123.this.audioService.retryCount = 0;
                    }
                    Audio421123.this.refreshPlaybackUi();
                    if (Audio421123.this.audioService != null && Audio421123.this.isPlayingThisPlaylist() && Audio421123.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        Audio421123.this.startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev763603.app852071.Audio421123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the playlist is built from the resources instead.
                Audio421123.this.expandPlaylist();
            }
            else if ("com.mivorio.dev763603.app852071.Audio421123.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean b3;
                if (Audio421123.this.audioService == null || (Audio421123.this.audioService.getPlaylist() != null && !Audio421123.this.audioService.getPlaylist().isSamePlaylist(Audio421123.this.playlist))) {
                    b3 = false;
                }
                else {
                    b3 = b;
                }
                final Playlist.RepeatMode repeatMode2 = Audio421123.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode2 = Audio421123.this.getShuffleMode();
                final Playlist sharedPlaylist2 = Audio421123_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist2 != null) {
                    Audio421123.this.playlist = sharedPlaylist2;
                    Audio421123.this.playlist.repeatMode = repeatMode2;
                    Audio421123.this.playlist.shuffleMode = shuffleMode2;
                    Audio421123.this.syncServicePlaylist(Audio421123.this.playlist);
                    Audio421123.this.refreshList();
                    Audio421123.this.updateModeIndicators();
                    if (b3) {
                        Audio421123.this.audioService.setPlaylist(Audio421123.this.playlist);
                        Audio421123.this.audioService.retryCount = 0;
                    }
                }
                // Stops the spinner even when the shared slot was empty.
                Audio421123.this.stopRefreshAnimation();
            }
            else if (!"com.mivorio.dev763603.app852071.Audio421123.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev763603.app852071.Audio421123.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // Only an expand that ends without a playlist stops the spinner, since only
                        // expandPlaylist starts it. Save and load errors are ignored here.
                        case CANCELLED_EXPANDING:
                        case ERROR_EXPANDING: {
                            Audio421123.this.stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev763603.app852071.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev763603.app852071.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    final class PlaylistCacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute, because every step reads the screen's playlist and services
         * through it.
         */
        Audio421123 activity;

        @Override
        protected final void onCancelled() {}

        @Override
        protected final Object doInBackground(final Object[] array) {
            final Playlist playlist = this.activity.playlist;
            boolean b = false;
            if (playlist != null && this.activity.cacheService != null) {
                // Both policies are read once per pass, so every item is judged by the same
                // storage and auto-download state.
                final boolean storageAvailable = CachePolicy.isStorageAvailable();
                final boolean downloadAllowed = CachePolicy.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    final boolean playingThisPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When another playlist is playing, current is an empty item, so no row in
                    // this playlist counts as current.
                    final AudioItem current = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameAs(current);
                            if (this.activity.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // A downloaded entry whose file is gone, or whose storage is
                                // unavailable, is marked as not downloaded.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.cacheService.setDownloaded(uri, false);
                                        b = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    b = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto-download allowed, queued items that are downloadable
                                // and not live are queued again. A PLAYING or STREAMING record on
                                // any row other than the current track of this playlist becomes
                                // STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    b = true;
                                }
                            }
                            // The current item's record mirrors the service. Playing becomes
                            // STREAMING or PLAYING depending on isStreaming, paused becomes
                            // PAUSED, and any other state leaves the record unchanged.
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.CacheState cacheState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.cacheService.setStatus(uri, cacheState);
                                b = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only the downloaded flag and the DOWNLOADED
                    // state are reconciled against the files on disk.
                    final int size2 = this.activity.playlist.size();
                    for (int i = 0; i < size2 && !this.isCancelled(); ++i) {
                        final AudioItem item3 = this.activity.playlist.getItem(i);
                        if (item3 != null) {
                            final String uri2 = item3.uri;
                            if (this.activity.cacheService.hasItem(uri2)) {
                                final CacheItem item4 = this.activity.cacheService.getItem(uri2);
                                if (item4.downloaded) {
                                    if (storageAvailable && this.activity.isCachedFileAvailable(item4.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setDownloaded(uri2, false);
                                }
                                else {
                                    if (item4.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.activity.isCachedFileAvailable(item4.fileName)) {
                                        this.activity.cacheService.setDownloaded(uri2, true);
                                    }
                                    else {
                                        this.activity.cacheService.setStatus(uri2, CacheItem.CacheState.NONE);
                                    }
                                }
                                b = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService service = this.activity.cacheService;
            }
            return new Boolean(b);
        }

        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean b = (Boolean)o;
            if (!this.isCancelled() && b && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
