/*
 * Android screen that lists one fixed playlist of audio tracks and drives playback through a bound
 * AudioService, keeping the play/pause buttons, seek bar, time labels and title in step with the
 * service's local broadcasts. The playlist is either built at once from resource arrays or, when
 * expandable, loaded, expanded and saved by Audio422163_PlaylistManager, whose broadcasts install
 * the result and hand it to the service. Shuffle and repeat modes live in a shared preferences
 * file and are pushed into both the local and the service playlist. Row context menus lead to a
 * track info dialog, share text, cache and playback actions, or a permission chain ending in
 * SetRingtoneService.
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
 * Acts as its own click listener for the transport buttons and as the playlist adapter's row click
 * and context menu listener, so both button clicks and row events land directly in the methods of
 * this class.
 */
public class Audio422163 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Created in onCreate. The layout manager's first fully visible position is what
     * savePlaylistState stores, and refreshPlaylistView scrolls back to it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True when the resource arrays describe a playlist that the manager must expand. It chooses
     * between the load/expand path and the direct build, and decides whether onStop saves and
     * onRestart reloads. It survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * The list shown on screen. It is replaced as a whole by the manager broadcasts and, on bind,
     * by the service's own instance when both are the same playlist, so other code should read
     * this field again rather than keep an old reference.
     */
    private Playlist playlist;

    int themeColor = -1;
    /**
     * Last text given to setTrackTitle. It is kept even while the view is not found, so it can be
     * saved with the instance state and compared against the no_track string to decide whether the
     * title still needs filling.
     */
    private String statusText;
    private TextView titleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One toast is reused, so rapid mode changes replace the visible message instead of queueing
     * several toasts one after another.
     */
    private Toast toast = null;
    /**
     * Exists only while the options menu keeps its refresh item; onCreateOptionsMenu sets it to
     * null when the item is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was requested before the menu existed; onCreateOptionsMenu
     * replays the request once the item is there.
     */
    private boolean refreshProgressPending;
    /**
     * Decides whether the refresh item is kept in the options menu at all. Set when the playlist
     * is expandable and restored from the saved state.
     */
    private boolean refreshNeeded;

    /**
     * Track index from the AutoPlayTrack extra, -1 for none. It is consumed once, in
     * refreshPlaylistView or onServiceConnected, whichever first runs with both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;

    private static boolean enabled = true;

    /**
     * Shared by all instances of the activity; isParentReachable is its only user here.
     */
    private static MivorioActivity.ParentChecker sMivorioHelper = new MivorioActivity.ParentChecker();

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configurationChanging;

    /**
     * Reads the mode from the shared file returned by getPreferences3. Because getString falls
     * back to the name of SEQUENTIAL, shuffleMode is non-null whenever the preferences exist, so
     * the playlist, service and default branches only run if getSharedPreferences returned null.
     * valueOf throws IllegalArgumentException if the stored text names no constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPreferences3();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode != null) {
            return shuffleMode;
        }
        else if (playlist != null) {
            return playlist.shuffleMode;
        }
        else if (audioService != null) {
            return audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Same lookup as getShuffleMode for the REPEAT_MODE key, defaulting to OFF. With preferences
     * available the stored value wins over both the playlist and the service.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPreferences3();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (repeatMode != null) {
            return repeatMode;
        }
        else if (playlist != null) {
            return playlist.repeatMode;
        }
        else if (audioService != null) {
            return audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Stores the scroll position and, when a playlist exists, its player state and current index
     * in this activity's own private preferences from getPreferences, not in the shared file used
     * for the modes. Called from onPause and before a manual refresh, so refreshPlaylistView can
     * scroll back afterwards.
     */
    private void savePlaylistState() {
        if (layoutManager == null) {
            return;
        }

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        // No completely visible row, as with an empty list or a row taller than the screen, gives
        // -1; storing 0 instead keeps the later scrollToPosition in range.
        if (index == -1) {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are on disk before the method
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. Before a live-stream info fetch a
     * false answer skips the download and shows the dialog with empty info. Example: with
     * lastBadHtml "a", the uri "a" gives false and "b" gives true; null always gives false.
     */
    private boolean isNewBadHtml(String html) {
        if (html == null) {
            return false;
        }
        if (html.equals(lastBadHtml)) {
            return false;
        }
        return true;
    }

    /**
     * Always yields the text "audio_event".
     */
    private static String buildAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its user-facing name for the error toasts. Any value other
     * than the three types throws IllegalArgumentException, so callers must pass one of them.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * From API 23 (M) writing system settings needs a special grant that Settings.System.canWrite
     * reports; on earlier versions it is granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Request code and row index carried across the permission dialogs and the round trip to
     * system settings; -1 in both means nothing is pending. Declines, cancels and completed
     * requests reset both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;

    /**
     * Asks the user to open the system write-settings screen for this package. On OK the answer
     * returns to onActivityResult under REQUEST_MANAGE_WRITE_SETTINGS, which continues with the
     * storage check if the grant was given; Cancel or dismissing the dialog clears the pending
     * pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int type) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = type;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data uri names this app's package, so the settings screen opens on
                        // this app's own entry.
                        i.setData(Uri.parse("package:com.mivorio.dev763603.app852071"));
                        startActivityForResult(i, REQUEST_MANAGE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Request code for the write-settings screen; it must differ from the three REQUEST_SET_*
     * codes, which go through onRequestPermissionsResult instead.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    /**
     * These codes serve both as runtime permission request codes and as selectors of the
     * RingtoneManager type in requestStoragePermission and onRequestPermissionsResult; their
     * values must stay distinct.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Only the write-settings round trip is handled here. resultCode is not consulted: the grant
     * is checked again with canWriteSettings. Every request code, handled or not, still reaches
     * super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode)
        {
            case REQUEST_MANAGE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Both fields must still be set; if the pair was cleared meanwhile there is
                    // nothing to resume.
                    if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                        requestStoragePermission(pendingPermissionRequest, pendingPermissionType);
                    }
                }
                else {
                    pendingPermissionRequest = -1;
                    pendingPermissionType = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows pause and hides play only when playing is true and the service plays this activity's
     * playlist; in every other case play is shown. The two buttons are kept mutually exclusive.
     * Views are looked up lazily and cached, so the method also works when the controls are
     * missing.
     */
    private void updatePlayPauseButtons(boolean playing) {

        boolean isVisibleForPlaylist = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isVisibleForPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isVisibleForPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Background colour for the controls bar, taken from the toolbar swatch.
     */
    private int toolbarColor;
    /**
     * activeColor tints the transport buttons and time texts; inactiveColor tints the shuffle and
     * repeat indicators while their mode is off. Both share one default until applyThemeColors
     * runs.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * A swatchTextColor of -1 means no swatch colour is known: the text colour of the toolbar
     * theme attribute is used, and if that attribute is missing activeColor keeps its previous
     * value. inactiveColor is then derived from activeColor through ThemeUtils.getSecondaryColor,
     * or equals activeColor when there is no toolbar theme.
     */
    private void applyThemeColors(int swatchTextColor) {

        if (swatchTextColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                swatchTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                activeColor = swatchTextColor;
            }
        }
        else {
            activeColor = swatchTextColor;
        }

        inactiveColor = activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            // SRC_IN replaces each icon pixel's colour while keeping its alpha, so the icon keeps
            // its shape and only its tint changes.
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators get the inactive tint here whatever the current mode is;
        // updateShuffleIndicator and updateRepeatIndicator set the tint per mode when they run
        // afterwards.
        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Callback from the base activity once a toolbar colour swatch is known. A color of -1 leaves
     * the controls bar background as it is, while a textColor of -1 makes applyThemeColors fall
     * back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * Applies a shuffle mode to the local playlist, to the service's playlist and to the
     * indicator, then persists it in the shared preferences file and toasts text if given.
     * Switching to SHUFFLE reshuffles the playlists; SEQUENTIAL only changes the mode field.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String text) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {

            servicePlaylist.shuffleMode = shuffleMode;

            // If isSameAs reports the service playlist to be the one shown here, it was already
            // shuffled just above, so it is not shuffled a second time; only a different service
            // playlist gets its own shuffle.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    &&  !(playlist != null && servicePlaylist.isSameAs(playlist))
                    ) {

                    servicePlaylist.shuffle();
            }

        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPreferences3();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu choices pass null and stay silent, while the indicator button passes a message to
        // show.
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Same flow as setPlaylistMode for the repeat mode: the service is told through setRepeatMode,
     * the local playlist through its field, and then the indicator and the REPEAT_MODE preference
     * are updated. Nothing is reshuffled or reordered.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPreferences3();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * SEQUENTIAL resets the icon and tints it inactive; SHUFFLE keeps the current icon and tints
     * it active. The default branch shows any other constant like the off state.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton v = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            int thisColor = 0;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    thisColor = inactiveColor;
                    break;
                case SHUFFLE:
                    thisColor = activeColor;
                    break;
                default:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            v.setColorFilter(thisColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon, ONE_TRACK the repeat-one icon; OFF is tinted
     * inactive and the other two active. In ALL_TRACKS the primary colour filter set first is
     * replaced by the SRC_IN tint applied after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            int thisColor = 0;
            switch (repeatMode) {
                case OFF:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    thisColor = inactiveColor;
                    break;
                case ONE_TRACK:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    thisColor = activeColor;
                    break;
                case ALL_TRACKS:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    thisColor = activeColor;
                    break;
                default:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            v.setColorFilter(thisColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Null or empty text is ignored; otherwise the single shared toast gets the new text and is
     * shown again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Rotation of the default display when onCreate ran; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Registered for the two SetRingtoneService result actions in onStart and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev763603.app852071.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev763603.app852071.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Storage step of setting a sound. It stores the pending pair, and if WRITE_EXTERNAL_STORAGE
     * is missing asks for it, first through a rationale dialog when the system says one should be
     * shown; the answer arrives in onRequestPermissionsResult. With the permission held it calls
     * setRingtoneFromItem at once, passing type on as the row index and mapping requestCode to the
     * RingtoneManager type, then clears the pair.
     */
    private void requestStoragePermission(int requestCode, int type) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = type;

        final int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(result != PackageManager.PERMISSION_GRANTED){
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored pendingPermissionRequest is used as the request code,
                                // so the answer is routed by the same code this method was called
                                // with.
                                ActivityCompat.requestPermissions(
                                        Audio422163.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                };

                showConfirmDialog(message, listener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(
                        Audio422163.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            // Returns without clearing the pending pair, because onRequestPermissionsResult still
            // needs pendingPermissionType for the row index.
            return;
        }
        // A request code outside the three known ones sets nothing and only clears the pair.
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE:
                setRingtoneFromItem(type, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                setRingtoneFromItem(type, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM_SOUND:
                setRingtoneFromItem(type, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * False only when the telephony manager reports PHONE_TYPE_NONE, as on devices without
     * telephony; a missing manager counts as having a phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    /**
     * OK and Cancel share one click listener that tells them apart by its which argument. The
     * cancel listener covers the back key and touches outside the dialog, which do not go through
     * either button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog dialog = new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create();

        dialog.show();
    }

    /**
     * Builds a row's menu with the row index as every item id, so onContextItemSelected can find
     * the track again while the group id names the action. An invalid row adds nothing. The track
     * info entry needs a non-null item, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int rowNumber) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(rowNumber)) {
            return;
        }

        AudioItem item = playlist.getItem(rowNumber);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(GROUP_TRACK_INFO, rowNumber, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (showRingtoneMenu && hasPhoneService()) {
            menu.add(GROUP_RINGTONE, rowNumber, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationMenu) {
            menu.add(GROUP_NOTIFICATION, rowNumber, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmMenu) {
            menu.add(GROUP_ALARM, rowNumber, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareMenu) {
            menu.add(GROUP_SHARE, rowNumber, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Checks everything before handing the work to SetRingtoneService: mounted external storage, a
     * playlist, a valid row, a track that is not a live stream, and telephony for ringtones. Each
     * failure shows a long toast and stops. The item, the playlist folder and the type travel as
     * extras, and the outcome comes back as a local broadcast.
     */
    private void setRingtoneFromItem(int itemId, int ringtoneType) {

        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(itemId)) {
            item = playlist.getItem(itemId);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // A live stream has no fixed file that could be stored as a sound, so it is refused for
        // every type.
        if (item.type.isLiveStream()) {
            String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev763603.app852071.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev763603.app852071.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev763603.app852071.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Reached from the info task callbacks and from onPrepareDialog, so all dialog work is posted
     * to uiHandler. The pending task is cleared first, so cancelling the progress dialog
     * afterwards has nothing left to stop. The runnable fills the trackInfo fields read by
     * onPrepareDialog; artist, album and year are always left empty.
     */
    void showTrackInfoDialog(final AudioItem item, final StreamInfo info) {

        pendingTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_INFO);
                    String shoutcastMetadata;
                    // Compared by identity against StreamInfo.empty(), the value the metadata and
                    // error paths pass in to mean that no stream data exists.
                    if (info != null && info != StreamInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        // Example: item title "Radio" and song title "Song" give "Radio", two line
                        // separators, then "Song"; an empty song title leaves just "Radio".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 shows offline and any other value online; the remaining
                        // lines format the listener counts and the bitrate through string
                        // resources, one per line.
                        shoutcastMetadata = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + nl
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + nl
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastMetadata = "";
                    }
                    trackInfoShoutcast = shoutcastMetadata;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Formats a row for sharing inside the listening_to string. Title, album, artist and year give
     * "Title (Album, Artist, Year)", and missing parts are skipped, e.g. only artist and year
     * gives "Title (Artist, Year)". Remote items get their uri after a space. Without a title the
     * uri alone is used; with neither, or a null item, an empty label is still wrapped in
     * listening_to.
     */
    private String buildTrackLabel(AudioItem item) {
        String itemTitle = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                itemTitle = title;
                String itemAlbum = item.album;
                String itemArtist = item.artist;
                String itemYear = item.year;
                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean hasYear = itemYear != null && itemYear.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    itemTitle += " (";
                    if (hasAlbum) {
                        itemTitle += itemAlbum;
                        if (hasArtist) {
                            itemTitle += ", " + itemArtist;
                        }
                        if (hasYear) {
                            itemTitle += ", " + itemYear;
                        }
                    }
                    else if (hasArtist) {
                        itemTitle += itemArtist;
                        if (hasYear) {
                            itemTitle += ", " + itemYear;
                        }
                    }
                    else if (hasYear) {
                        itemTitle += itemYear;
                    }

                    itemTitle += ")";
                }
                if (item.isRemote()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += item.uri;
                }
            }
            else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    itemTitle = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, itemTitle);
    }

    /**
     * Ids of the managed dialogs used with showDialog and removeDialog; onCreateDialog builds them
     * and onPrepareDialog fills them each time they are shown.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_INFO = 3;

    /**
     * The info dialog inflates its view once and keeps it in trackInfoView for onPrepareDialog and
     * onSaveInstanceState. Both OK and cancel clear showingTrackInfo, so a recreated activity does
     * not reopen it. Cancelling the progress dialog cancels the running info task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Audio422163.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_INFO:
                ProgressDialog pd = new ProgressDialog(Audio422163.this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            // removeDialog discards the managed dialog, so the next showDialog
                            // builds it again through onCreateDialog.
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Obtained in onCreate; every receiver in this class is registered and unregistered through
     * it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Snapshot of what the track info dialog shows. Kept in fields rather than in the dialog so
     * onSaveInstanceState can store them and onCreate restore them; onPrepareDialog copies them
     * into the views each time.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;

    /**
     * pendingItem is the row whose info is being fetched and pendingTask the running fetch; both
     * are null when idle and are saved across recreation only as the item.
     */
    AudioItem pendingItem;
    InfoTask pendingTask;
    /**
     * A uri equal to this value makes isNewBadHtml return false, so no live-stream download is
     * started for it. It is volatile, so a write on one thread is seen by others.
     */
    volatile String lastBadHtml;

    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Visibility for the next blink tick. Starting from false, the first tick hides the current
     * time label and the next one shows it again.
     */
    private boolean blinkVisible = false;
    /**
     * Blinks the current time label while a track of this playlist is paused; startBlinking and
     * stopBlinking drive it from the state broadcasts and the service connection.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Looks the view up lazily and caches it; does nothing while the layout has no such view.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Same lazy lookup as setCurrentTimeText, for the total duration label.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void startBlinking() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    /**
     * Stops only when the label has been found, and then forces it visible, since the timer may
     * have stopped right after hiding it.
     */
    private void stopBlinking() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Re-reads the playback state from the service. When it plays this playlist the seek bar is
     * enabled, scaled to the duration, moved to the current position, and progressUpdater is
     * scheduled while audio plays. Otherwise the controls reset to zero, show no_track, stop
     * blinking and redraw the rows. Called on start, bind, track selection, playlist load and the
     * Playing state.
     */
    private void refreshPlaybackUi() {
        // Looked up on every call, because onStop sets seekBar to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                // Before the player is prepared, duration and position are not read and the bar
                // just sits at 0.
                if (audioService.isPrepared()) {

                    int seekPosition = 0;

                    seekBar.setMax(audioService.getDuration());

                    // The title is only taken from the service while it is unset or still shows
                    // no_track, so text set by broadcasts is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    seekPosition = audioService.getCurrentPosition();
                    // A position of -1 from the service means none is known; the bar and label
                    // then show zero.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    seekPosition = audioService.getDuration();
                    if (seekPosition != -1) {
                        setTotalTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Starts the once-a-second update loop; progressUpdater keeps rescheduling
                        // itself while the service reports playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek: progress set from code reports fromUser false and is
                // ignored. If another playlist is playing, a drag only moves the time label.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                });

                // The buttons follow the service's playing flag, combined with the playlist check
                // inside updatePlayPauseButtons.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // This reset branch reads recyclerView without a check, so it relies on onCreate
                // having set it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates the bar and current time once a second and reschedules itself only while the service
     * reports playing, so the loop ends on pause or stop. It also ends once onStop has set seekBar
     * to null, because the next tick returns early.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            int seekPosition = audioService.getCurrentPosition();
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormatter.format(seekPosition));
            }
            else {
                // A negative progress is clamped to the bar's minimum by SeekBar, so -1 shows as
                // the start of the bar.
                seekBar.setProgress(seekPosition);
                setCurrentTimeText("0:00");
            }
            boolean keepUpdating = audioService.isPlaying();
            if (keepUpdating) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * statusText is stored even when the view is missing, so the text can still be saved and shown
     * later.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(s);
        }
    }

    /**
     * True only with a service and a local playlist that isSamePlaylist matches against the
     * service's playlist. Most controls use it to choose between commanding the service and
     * changing only the local list.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    // Hands the given playlist to the service, keeping the current track when the service already plays it.
    private void syncWithServicePlaylist(Playlist newPlaylist) {

        if (audioService == null || newPlaylist == null) {
            return;
        }

        // With no playlist in the service, the new one is simply installed below without any index
        // sync.
        Playlist playlist2 = audioService.getPlaylist();
        if (playlist2 != null) {

            Playlist.verify();
            // When the service playlist matches the current field, the new list's index is left as
            // it is. Otherwise only a playlist that isSamePlaylist as the new one is synced; any
            // other returns early and the service keeps its own playlist.
            if (!playlist2.matches(playlist)) {
                if (!playlist2.isSamePlaylist(newPlaylist)) {
                    return;
                }
                int trackNo = playlist2.getCurrentIndex();
                // The service's own index is trusted only if it points at the item actually
                // playing; otherwise the track is searched in the new list, first by item, then by
                // uri. Example: the service plays item X while the reloaded list has X at index 2,
                // so trackNo becomes 2.
                if (trackNo == -1 || !AudioItem.areSame(playlist2.getItem(trackNo), audioService.getCurrentItem())) {
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null) {
                        trackNo = newPlaylist.indexOf(trackItem);
                        if (trackNo == -1) {
                            trackNo = newPlaylist.indexOfUri(trackItem.uri);
                        }
                    }
                    else {
                        trackNo = -1;
                    }
                }

                // A track that could not be found (-1) leaves the new list's current index
                // unchanged.
                if (newPlaylist.isValidIndex(trackNo)) {
                    newPlaylist.setCurrentIndex(trackNo);
                }
            }

            // The new list takes over the service's player state, so the rows show the correct
            // play or pause state.
            newPlaylist.playerState = audioService.getState();
        }

        audioService.setPlaylist(newPlaylist);
        // Resets the retry counter whenever a playlist is handed over, as every other setPlaylist
        // call in this class does.
        audioService.retryCount = 0;
    }

    /**
     * Bridges the info tasks back to the activity for the item being queried: the Downloader
     * reports a live stream's info, AssetInfoTask and LocalMetadataTask a track's tags.
     */
    private class InfoTaskHandler implements Downloader.Listener, TrackMetadataListener {
        /**
         * The row being queried; its uri is reported on errors and the item itself is passed on to
         * showTrackInfoDialog.
         */
        AudioItem item;

        public InfoTaskHandler(AudioItem item) {
            super();
            this.item = item;
        }

        /** No status page could be downloaded (null): the fetch failed. */
        @Override
        public void onStreamInfoRetrieved(StreamInfo info) {
            if (info == null) {
                ProcessError(-1, item.uri);
            }
            else {
                ProcessCompleted(info);
            }
        }

        /** The tags are not shown: this screen's info dialog leaves artist, album and year out. */
        @Override
        public void onMetadata(String title, String album, String artist, String year) {
            ProcessCompleted(StreamInfo.empty());
        }

        /** The track could not be read. */
        @Override
        public void onError() {
            ProcessError(-1, item.uri);
        }

        /**
         * Nothing is needed when a fetch begins, because the progress dialog is already showing.
         */
        public void ProcessStarted() {
        }

        /**
         * Clears the pending fetch and posts removal of the progress dialog. No info dialog opens,
         * and errCode and errText are not displayed.
         */
        public void ProcessError(int errCode, String errText) {
            pendingTask = null;
            pendingItem = null;
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_INFO);
                    }
                });
            }
        }

        /**
         * Opens the info dialog for the queried item with whatever info the task produced.
         */
        public void ProcessCompleted(StreamInfo info) {
            showTrackInfoDialog(item, info);
        }
    }

    /**
     * Makes position current in the local list, then, if the adapter has an item there and a
     * service exists, gives the service this playlist and starts the play action with TRACK_INDEX.
     * titleView is reset so the next setTrackTitle looks it up again. If the service is not bound,
     * the same intent binds it, and onServiceConnected then refreshes the UI.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev763603.app852071.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            titleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Builds an empty expandable playlist with the current modes and hands it to the manager
     * through its static current playlist, then sends EXPAND with the resource array ids and file
     * name, asking for a save afterwards. The outcome arrives as PLAYLIST_EXPANDED or ERROR in
     * PlaylistManagerReceiver, which hides the progress shown here.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.mivorio.dev763603.app852071.Audio422163.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio422163_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio422163/playlist_852071_763603_422163";

        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // The id is this activity's class name, so every playlist built on this screen gets the
        // same id.
        expander.id = this.getClass().getName();
        // The playlist goes to the manager through its static slot, not through the intent extras.
        Audio422163_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.FILES_RES_ID", R.array.Audio422163_track_files);
        intent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio422163_track_titles);
        intent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio422163_track_descriptions);
        intent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio422163_track_types);

        intent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.FILENAME", "Audio422163_playlist.json");
        intent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        updateRefreshProgress();
    }

    /**
     * Asks the manager to write the shown playlist to the JSON file. The playlist travels through
     * the static slot, and the PLAYLIST_SAVED answer needs no handling.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.mivorio.dev763603.app852071.Audio422163.PlaylistManager.action.SAVE", null,
                this, Audio422163_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.FILENAME", "Audio422163_playlist.json");
        Audio422163_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Requests a load of the saved JSON file with maxAge passed as MAX_AGE_MILLISECS; callers pass
     * one day, 1000*60*60*24 = 86400000, or 0. PLAYLIST_NOT_LOADED comes back when no usable file
     * is found, and that starts an expansion.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev763603.app852071.Audio422163.PlaylistManager.action.LOAD", null,
                this, Audio422163_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.FILENAME", "Audio422163_playlist.json");
        intent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Receives the manager's local broadcasts and installs the resulting playlist. LOADED and
     * EXPANDED both take the manager's current playlist, reapply the stored modes, sync with the
     * service and redraw; LOADED also saves and refreshes the playback UI, while EXPANDED hides
     * the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev763603.app852071.Audio422163.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: the service is pointed at the new list only
                // if it had no playlist or was playing the old one, so a different playlist in the
                // service keeps playing.
                boolean replayServicePlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        replayServicePlaylist = servicePlaylist.isSamePlaylist(playlist);
                    }
                    else {
                        replayServicePlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager's static slot holds the list it produced; when it is null the
                // broadcast installs nothing.
                Playlist currentPlaylist = Audio422163_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    if (replayServicePlaylist) {
                        // replayServicePlaylist is only set inside the audioService check above,
                        // so the service is present here.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackUi();

                    // A paused track of this playlist starts blinking again after the reload.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev763603.app852071.Audio422163.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist: it is built again from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev763603.app852071.Audio422163.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean replayServicePlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        replayServicePlaylist = servicePlaylist.isSamePlaylist(playlist);
                    }
                    else {
                        replayServicePlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio422163_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (replayServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Runs even when the manager delivered no playlist, so the refresh progress is
                // always hidden after an expansion broadcast.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev763603.app852071.Audio422163.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev763603.app852071.Audio422163.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus; without it the broadcast is ignored,
                // and a name matching no constant makes valueOf throw.
                String stateName = intent.getStringExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.STATUS");
                if (stateName == null) {
                    return;
                }
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(stateName);
                switch (playlistStatus) {
                    // Only an expansion that ends without a playlist needs the progress indicator
                    // cleared. It then falls through to the load and save errors, which need
                    // nothing more.
                    case CANCELLED_EXPANDING:
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        // fall thru
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                    default:
                        return;
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Shows progress by expanding the refresh item's action view. Before the options menu exists
     * it only records the request, which onCreateOptionsMenu replays.
     */
    private void updateRefreshProgress() {
        boolean pending = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        refreshProgressPending = pending;
    }

    /**
     * Collapses the progress action view if the item exists and always clears the recorded
     * request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressPending = false;
    }

    /**
     * Named shared file holding PLAYLIST_MODE and REPEAT_MODE, separate from getPreferences, which
     * holds the scroll position and track state.
     */
    private SharedPreferences getPreferences3() {
        SharedPreferences prefs
                = getSharedPreferences("com.mivorio.dev763603.app852071.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * Asks refreshPlaylistView or onServiceConnected to start track 0 when no specific
     * autoPlayTrack is given.
     */
    private boolean autoPlayPending;

    /**
     * Creates the adapter on first use, with this activity as click and context menu listener, or
     * gives the existing adapter the new playlist. Then it scrolls to the saved index and, with a
     * service present, performs a pending auto play. Auto play starts only if the service is
     * stopped, or paused on another playlist, so audio that is playing is never interrupted.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio422163));
        }
        else {
            PlaylistAdapter adapter2 = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter2 != null) {
                adapter2.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                    || audioService.isPaused() && !playingThisPlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The request is dropped even when the service was busy and nothing was started.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !playingThisPlaylist) {
                    playTrack(0);
                }
            }
            else {
                // Without a pending auto play request the method returns and autoPlayPending keeps
                // its value.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * On connect it takes the service object from the binder's reference, refreshes the UI and
     * resumes blinking when paused. It then reconciles playlists: if the service holds a non-empty
     * list that isSamePlaylist as this one, the activity adopts the service's instance so both
     * share index and state; otherwise the service gets this list. Finally any pending auto play
     * runs and the indicators are redrawn.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference after a disconnect.
            serviceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // serviceReference is read with get(), so audioService can be null here; the steps
            // below check it before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    startBlinking();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

    };
    /**
     * serviceBound reflects a live connection, and serviceBindRequested keeps onStart from binding
     * again while a bind is in flight. onStop clears both after unbinding.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * On connect it selects audio_cache.dat as the cache's current file and merges this screen's
     * Audio422163_cache.dat into it. A disconnect also drops playlistSource.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistSource = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio422163_cache.dat");
        }

    };
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioCacheCallbacks playlistSource;
    /**
     * Whether the share item stays in the options menu, shown as an always-visible action.
     */
    private boolean showShareItem = true;

    /**
     * Created with the activity on the main thread, so runnables posted to it run there; used to
     * move dialog work out of task callbacks.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Switches for the row context menu entries; onContextItemSelected checks them again before
     * acting.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the controls, wires the buttons, sets up the list, restores dialog and refresh
     * state and reads the AutoPlayTrack extra. Then it obtains the playlist: unless the manager is
     * busy, an expandable playlist is loaded from file while a plain one is built from the
     * resource arrays at once. If the manager is already loading or expanding, its broadcasts
     * deliver the playlist later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio422163_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id from their own layout file instead of
            // taking the stub's id.
            stub.setInflatedId(View.NO_ID);
            View layout = stub.inflate();
            if (layout != null) {
            }
            else {

                // The stub is hidden when nothing was inflated.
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

        ImageButton btn;
        btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {

            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {

            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {

            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {

            btn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that content changes do not alter its own size,
        // so it can skip a full relayout on each change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not yet set. It is filled once and later passed to AppLabels.getLabel for the
        // share text.
        if (themeColor == -1) {
            // AppLabels.getLabelId fills the field once; a later onCreate of the same instance
            // keeps the value.
            themeColor = AppLabels.getLabelId(this);
        }

        boolean showingTrack;

        // A pending info fetch also counts as showing track info, so the playlist load below uses
        // no age limit.
        if (savedInstanceState != null) {

            // Restore pending track info state

            showingTrack = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrack;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // No item is stored when no fetch was pending, because onSaveInstanceState writes this
            // key only then; getParcelable returns null in that case.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrack = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The refresh flags and the expandable flag are restored so the options menu and the
            // onRestart reload behave as before recreation.
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            showingTrack = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent; a valid index is consumed by refreshPlaylistView or
            // onServiceConnected.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // No new load is started while the manager is already loading or expanding a playlist.
        if (!Audio422163_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio422163_track_types,
                    R.array.Audio422163_track_files);
            if (playlistExpandable) {

                refreshNeeded = true;

                // Load without an age limit while track info is showing.

                long duration;
                if (!showingTrackInfo && !showingTrack) {
                    // One day in milliseconds: 1000 * 60 * 60 * 24 = 86400000.
                    duration = 1000 * 60 * 60 * 24;		// one day
                }
                else {
                    duration = 0;
                }
                startPlaylistLoad(duration);
            }
            else {

                // Fixed playlist: built synchronously from the four resource arrays and shown
                // immediately, with no manager broadcast to wait for.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio422163/playlist_852071_763603_422163";

                expander = expander.addTracks(this,
                        R.array.Audio422163_track_files,
                        R.array.Audio422163_track_titles,
                        R.array.Audio422163_track_descriptions,
                        R.array.Audio422163_track_types);
                expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = this.getClass().getName();
                playlist = expander.build();

                refreshPlaylistView();
            }
        }
        else {

            // Playlist manager is currently loading or expanding a playlist

            if (savedInstanceState == null) {
                // Without saved state these flags were not restored above, so they are computed
                // again from the resource arrays.
                refreshNeeded = Playlist.isExpandable(this, R.array.Audio422163_track_types,
                        R.array.Audio422163_track_files);
                playlistExpandable = refreshNeeded;

            }
            // Progress is shown only for an expansion; a plain load shows none.
            if (Audio422163_PlaylistManager.isExpanding(this)) {
                updateRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adlayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Ads load into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdManager.loadContentAd(this, adlayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 applies the toolbar theme colours until onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    /**
     * Cancels a running info fetch and drops the service reference; the service connection itself
     * was already released in onStop.
     */
    @Override
    protected void onDestroy() {

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }


    /**
     * Binds to the service unless it is bound or a bind is in flight, and registers the three
     * local receivers, each only if not already registered; onStop undoes both. refreshPlaybackUi
     * runs before the bind completes, so without a service it shows the reset state until
     * onServiceConnected refreshes again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;

                // BIND_AUTO_CREATE creates the service if needed; the START action and player type
                // 0 travel with the bind intent.
                Intent serviceIntent = new Intent("com.mivorio.dev763603.app852071.audio.action.START", null, this, AudioService.class);
                serviceIntent.putExtra("com.mivorio.dev763603.app852071.extra.PLAYER_TYPE", 0);
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Local broadcasts stay inside the app. Each receiver field also serves as the registered
        // flag that onStop clears.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev763603.app852071.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev763603.app852071.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev763603.app852071.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev763603.app852071.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev763603.app852071.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev763603.app852071.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev763603.app852071.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev763603.app852071.Audio422163.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev763603.app852071.Audio422163.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev763603.app852071.Audio422163.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev763603.app852071.Audio422163.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev763603.app852071.Audio422163.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds, unregisters the receivers, stops blinking and drops cached views. Views are looked
     * up again on the next use.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio422163_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // onServiceConnected starts the blinking again after the next bind, if still paused.
        stopBlinking();

        titleView = null;

        // A null seekBar also ends progressUpdater at its next tick.
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores the dialog and refresh state that onCreate reads back. The scroll offset is read from
     * the live dialog only while it is showing; otherwise the key is absent and onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        // Save state information that might be displayed in dialogs

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY",trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The framework calls this only when the activity is recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves scroll position and track state on every pause, so refreshPlaylistView can restore
     * them later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        configurationChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * A delayed ad load fills the same contentAdLayout used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adlayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adlayout);
    }

    /**
     * Returning from the background: if the manager's last status is EXPANDED the playlist is
     * expanded again, and if SAVED it is reloaded with the one-day limit. Other statuses leave the
     * shown list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio422163_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Title and type reported for analytics through the base activity.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio422163_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability of the parent is checked through the shared helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return sMivorioHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Negative positions, which RecyclerView reports for rows that are no longer bound, are
     * ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        buildAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    // Context menu group numbers

    private static final int GROUP_RINGTONE = 1;
    /**
     * These group ids, with GROUP_RINGTONE, are what onContextItemSelected switches on; the item
     * id of each entry holds the row index instead.
     */
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;

    /**
     * Further group ids handled by the nested switch in onContextItemSelected, for cache and
     * playback actions on a row.
     */
    private static final int MENU_DOWNLOAD = 11;
    private static final int MENU_MARK_FOR_DOWNLOAD = 12;
    private static final int MENU_MARK_FOR_STREAMING = 13;
    private static final int MENU_PLAY_STREAM = 14;
    private static final int MENU_PLAY_DOWNLOAD = 15;
    private static final int MENU_PAUSE_PLAY = 16;
    private static final int MENU_STOP_PLAY = 17;
    private static final int MENU_RESTART_PLAY = 18;
    private static final int MENU_RESET_TO_NO_COPY = 19;

    /**
     * Keeps share as an always-shown action or removes it, and keeps the refresh item only when
     * refreshNeeded is set. A progress request made before the menu existed is replayed here. The
     * base class's three-argument onCreateOptionsMenu gives the result.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareItem) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                updateRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries matching the stored modes before each display, so the checks
     * follow changes made with the indicator buttons. Any shuffle mode other than SEQUENTIAL marks
     * the "on" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                item = submenu.findItem(
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = 0;
                switch (repeatMode) {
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
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled stays false for the two shuffle items and for repeat items without a playlist, so
     * those also reach the base class after acting. The method returns false only when such an
     * item is unhandled and super returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is stored first, so the rebuilt list can scroll back to it.
                savePlaylistState();

                expandPlaylist();

                buildAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_off: {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setPlaylistMode(shuffleMode, null);
                }
                break;
            case R.id.shuffle_mode_on: {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setPlaylistMode(shuffleMode, null);
                }
                break;
            case R.id.repeat_mode_off: {
                    if (playlist != null) {
                        handled = true;
                        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, null);
                    }
                }
                break;
            case R.id.repeat_mode_all: {
                    if (playlist != null) {
                        handled = true;
                        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, null);
                    }
                }
                break;
            case R.id.repeat_mode_single: {
                    if (playlist != null) {
                        handled = true;
                        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, null);
                    }
                }
                break;
            case R.id.share: {
                    handled = true;
                    String trackLabel = "";
                    // Prefers the service's now-playing text when it has a prepared track, adding
                    // the uri for remote items; otherwise it labels the playlist's current track.
                    // An empty label falls back to the app label from themeColor. Example: now
                    // playing "Song" from a remote item gives listening_to("Song"), a space, then
                    // the uri.
                    if (audioService != null && audioService.isPrepared()) {
                        String trackTitle = audioService.getNowPlayingText();
                        if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                            trackLabel = getString(R.string.listening_to, trackTitle);
                        }
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.isRemote()) {
                            trackLabel += (trackLabel.length() > 0 ? " " : "") + audioItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem trackItem = playlist.getCurrentItem();
                        trackLabel = buildTrackLabel(trackItem);
                    }

                    String shareText = trackLabel;
                    if (shareText.length() == 0) {
                        shareText = getString(R.string.listening_to, AppLabels.getLabel(this, themeColor));
                    }
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(shareIntent);
                }
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    // Stopping needs a service; without one the item is still reported as handled.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs before each showing of a managed dialog. For the info dialog it copies the trackInfo
     * strings into the view, hiding heading, divider and text of every empty field. For the
     * progress dialog it starts the fetch for pendingItem: a status page download for live
     * streams, AssetInfoTask for bundled assets, LocalMetadataTask otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case DIALOG_TRACK_INFO: {

                // Nothing is filled in when the dialog is not marked as showing or its view was
                // never inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty title shows the track_has_no_title text instead.
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistValue = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistValue != null) {
                        artistValue.setVisibility(View.GONE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistValue != null) {
                        artistValue.setText(trackInfoArtist);
                        artistValue.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumValue = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumValue != null) {
                        albumValue.setVisibility(View.GONE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumValue != null) {
                        albumValue.setText(trackInfoAlbum);
                        albumValue.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearValue = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearValue != null) {
                        yearValue.setVisibility(View.GONE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearValue != null) {
                        yearValue.setText(trackInfoYear);
                        yearValue.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastValue = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastValue != null) {
                        shoutcastValue.setVisibility(View.GONE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastValue != null) {
                        shoutcastValue.setText(trackInfoShoutcast);
                        shoutcastValue.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionValue = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionValue != null) {
                        descriptionValue.setVisibility(View.GONE);
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionValue != null) {
                        descriptionValue.setText(trackInfoDescription);
                        descriptionValue.setVisibility(View.VISIBLE);
                        // The restored scroll offset is applied in a posted runnable, after layout
                        // has given the scroll view its content.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
            }
            break;
            case DIALOG_GETTING_INFO: {
                final AudioItem item = pendingItem;
                // Without a pending item the progress dialog closes itself; removal is posted
                // because the dialog is being prepared at this moment.
                if (item == null) {
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_INFO);
                            }
                        });
                    }
                    break;
                }
                if (item.type.isLiveStream()) {
                    // A uri equal to lastBadHtml skips the download and shows the dialog with
                    // empty stream info.
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        Downloader downloader = new Downloader(new InfoTaskHandler(item));
                        pendingTask = downloader;
                        downloader.execute(new String[] {item.uri});
                    }
                    else {
                        showTrackInfoDialog(item, StreamInfo.empty());
                    }
                }
                else {
                    pendingItem = item;
                    InfoTaskHandler handler = new InfoTaskHandler(item);
                    if (item.isAsset()) {

                        AssetInfoTask assetTask = new AssetInfoTask(handler);
                        pendingTask = assetTask;
                        try {

                            String fileName = item.uri;

                            // Assets lie under the playlist folder when it is set; e.g. folder
                            // "audio" and uri "a.mp3" open "audio/a.mp3".
                            String dir = (playlist != null) ? playlist.folder : null;
                            if (dir != null && !"".equals(dir)) {
                                fileName = dir + "/" + fileName;
                            }

                            // openFd throws for assets stored compressed or missing; the catch
                            // still shows the dialog with title and description only.
                            AssetFileDescriptor afd = this.getAssets().openFd(fileName);
                            assetTask.execute(new AssetFileDescriptor[] {afd});
                        }
                        catch (IOException ioe) {
                            ioe.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfoDialog(item, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        LocalMetadataTask metadataTask = new LocalMetadataTask(handler);
                        pendingTask = metadataTask;
                        metadataTask.execute(new String[] {item.uri});
                    }
                }
            }
            break;
            default:
        }
    }

    /**
     * The item id carries the row index and the group id the action, as set in
     * onCreateItemContextMenu; -1 is not a row and goes to the base class. Sound actions check
     * write-settings first, then storage. Groups outside the first five go to a second switch of
     * cache and playback actions, and unknown groups to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        // showDialog leads to onPrepareDialog, which starts the fetch for
                        // pendingItem.
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                break;
            }
            case GROUP_RINGTONE: {
                if (!showRingtoneMenu) {
                    break;
                }
                // With the write-settings grant the flow goes straight to the storage check;
                // otherwise the settings round trip comes first and onActivityResult continues it.
                if (canWriteSettings()) {
                    requestStoragePermission(REQUEST_SET_RINGTONE, itemId);
                }
                else {
                    requestWriteSettingsPermission(REQUEST_SET_RINGTONE, itemId);
                }
                break;
            }
            case GROUP_NOTIFICATION: {
                if (!showNotificationMenu) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStoragePermission(REQUEST_SET_NOTIFICATION_SOUND, itemId);
                }
                else {
                    requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, itemId);
                }
                break;
            }
            case GROUP_ALARM: {
                if (!showAlarmMenu) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStoragePermission(REQUEST_SET_ALARM_SOUND, itemId);
                }
                else {
                    requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, itemId);
                }
                break;
            }
            case GROUP_SHARE: {
                if (!showShareMenu) {
                    break;
                }
                Intent intent = null;
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem == null) {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else {
                        String trackText = buildTrackLabel(audioItem);
                        if (trackText.length() == 0) {
                            trackText = getString(R.string.listening_to, AppLabels.getLabel(this, themeColor));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, trackText);
                    }
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;
            }
            default: {
                switch (item.getGroupId()) {
                    // Downloads a non-live track and plays it afterwards: a PendingIntent with the
                    // play action, row index and playlist data goes to the cache service to fire
                    // when ready. A second PendingIntent lets the audio service reload the saved
                    // playlist. Each gets its own request code from RequestCodes.next, so the
                    // system keeps the two apart.
                    case MENU_DOWNLOAD: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isDownloadable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    int requestCode = RequestCodes.next();
                                    Playlist localPlaylist = playlist;
                                    String title = audioItem.title;
                                    Intent intent = new Intent(
                                            "com.mivorio.dev763603.app852071.audio.action.PLAY", null, this, AudioService.class);
                                    intent.putExtra("com.mivorio.dev763603.app852071.extra.TRACK_INDEX", itemId);
                                    intent.putExtra("com.mivorio.dev763603.app852071.extra.PLAYER_TYPE", 0);
                                    if (localPlaylist != null) {
                                        intent.putExtra("com.mivorio.dev763603.app852071.extra.PLAYLIST_ID", localPlaylist.id);
                                    }
                                    intent.putExtra("com.mivorio.dev763603.app852071.extra.PLAYLIST_MANAGER_PREFIX", Audio422163_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        intent.putExtra("com.mivorio.dev763603.app852071.extra.TITLE", title);
                                    }
                                    Intent loadPlaylistIntent = Audio422163_PlaylistManager.createLoadIntent(this, "Audio422163_playlist.json");
                                    intent.putExtra("com.mivorio.dev763603.app852071.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

                                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                                    if (pendingIntent == null) {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }

                                    // Without a bound cache service the request goes to it as an
                                    // intent instead of a direct call.
                                    if (audioCacheService == null) {
                                        Intent cacheIntent = new Intent(
                                                "com.mivorio.dev763603.app852071.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev763603.app852071.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.mivorio.dev763603.app852071.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.mivorio.dev763603.app852071.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(cacheIntent);
                                    }
                                    else {
                                        audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                    }
                                    buildAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                    return true;
                                }
                            }
                        }
                        break;
                    }
                    // Queues a download of a non-live track without autoplay, directly or by
                    // intent depending on whether the cache service is bound.
                    case MENU_MARK_FOR_DOWNLOAD: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isDownloadable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    if (audioCacheService == null) {
                                        Intent cacheIntent = new Intent(
                                                "com.mivorio.dev763603.app852071.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev763603.app852071.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.mivorio.dev763603.app852071.extra.AUTOPLAY", false);
                                        startService(cacheIntent);
                                    }
                                    else {
                                        audioCacheService.queueDownload(audioItem.uri);
                                    }
                                    return true;
                                }
                            }
                        }
                        break;
                    }
                    // Cancelling needs the bound cache service; without it the case breaks and the
                    // method still returns true at the end.
                    case MENU_MARK_FOR_STREAMING: {
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                        break;
                    }
                    case MENU_PLAY_STREAM:
                    case MENU_PLAY_DOWNLOAD: {
                        playTrack(itemId);

                        buildAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service plays; any other row falls through.
                    case MENU_PAUSE_PLAY: {
                        if (audioService != null && playlist != null) {
                            boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean playingThisRow = playingThisPlaylist && playlist.isCurrentIndex(itemId);
                            if (playingThisRow) {
                                audioService.retryCount = 0;
                                audioService.setAutoResume(false);
                                Intent serviceIntent = new Intent(
                                        audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                                startService(serviceIntent);
                                return true;
                            }
                        }
                        break;
                    }
                    case MENU_STOP_PLAY: {
                        if (audioService != null && playlist != null) {
                            boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean playingThisRow = playingThisPlaylist && playlist.isCurrentIndex(itemId);
                            if (playingThisRow) {
                                audioService.retryCount = 0;
                                audioService.setAutoResume(false);
                                Intent serviceIntent = new Intent(
                                        audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                                startService(serviceIntent);
                                return true;
                            }
                        }
                        break;
                    }
                    // For the playing row the service seeks to 0 and the cached progress is reset;
                    // for any other row only the cached progress is reset, which needs the cache
                    // service. The rows are redrawn to show the change.
                    case MENU_RESTART_PLAY: {
                        if (audioService != null && playlist != null) {
                            boolean changed = false;
                            boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean playingThisRow = playingThisPlaylist && playlist.isCurrentIndex(itemId);
                            if (playingThisRow) {
                                audioService.retryCount = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                                }
                                changed = true;
                            }
                            else if (audioCacheService != null) {
                                String itemKey = playlist.getItemUri(itemId);
                                audioCacheService.setProgress(itemKey, 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    }
                    // Deletes the cached copy directly, or by intent when the cache service is not
                    // bound.
                    case MENU_RESET_TO_NO_COPY: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCache(audioItem.uri);
                                }
                                else {
                                    Intent cacheIntent = new Intent(
                                            "com.mivorio.dev763603.app852071.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev763603.app852071.extra.FROM_URI", audioItem.uri);
                                    startService(cacheIntent);
                                }
                                return true;
                            }
                        }
                        break;
                    }
                    default: {
                        return super.onContextItemSelected(item);
                    }
                }
            }
        }

        return true;
    }

    /**
     * Continues setting a sound after the storage dialog: a grant in grantResults[0] runs
     * setRingtoneFromItem with the stored row index. An empty grantResults, given when the request
     * is interrupted, counts as denied. The pending pair is cleared in every case, including codes
     * passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * Handles the audio service's local broadcasts, but only while the service plays this
     * activity's playlist; broadcasts about any other playlist are ignored entirely.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            boolean ourAudio = isPlayingThisPlaylist();

            if (!ourAudio) {
                return;
            }

            if ("com.mivorio.dev763603.app852071.broadcast.STATE_CHANGED".equals(action)) {

                String statusName = intent.getStringExtra("com.mivorio.dev763603.app852071.extra.STATE");
                intent.getIntExtra("com.mivorio.dev763603.app852071.extra.PLAYER_TYPE", 0);

                // valueOf needs a STATE extra naming a PlayerState constant; a missing or unknown
                // name throws.
                AudioService.PlayerState status = AudioService.PlayerState.valueOf(statusName);
                switch (status) {
                    // Preparing is shown like playing: pause button, no blinking, and the position
                    // back at zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    // The seek bar is looked up again because onStop may have cleared it. The
                    // title is blanked unless it is unset or already shows no_track.
                    case Stopped:

                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        }
                        else {
                            setTrackTitle("");
                        }

                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change, so the marker of the playing row
                // follows it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev763603.app852071.broadcast.POSITION_CHANGED".equals(action)) {
                // Ignored while seekBar is null, as after onStop.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev763603.app852071.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            }
            else if ("com.mivorio.dev763603.app852071.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track. While the service is stopped, new text is used only
                // if the title is unset or shows no_track; otherwise the title is blanked.
                String text = intent.getStringExtra("com.mivorio.dev763603.app852071.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                        String noTrack = getString(R.string.no_track);
                        if (statusText == null || statusText.equals(noTrack)) {
                        }
                        else {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev763603.app852071.broadcast.TRACK_CHANGED".equals(action)) { }
            else if ("com.mivorio.dev763603.app852071.broadcast.ERROR".equals(action)) {
                // An error message, when present, replaces the title text.
                String msg = intent.getStringExtra("com.mivorio.dev763603.app852071.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Transport and indicator clicks. play restarts the service on this playlist at its current
     * index; prev and next command the service when it plays this playlist and otherwise only move
     * the local current index and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }

        switch(view.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent serviceIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev763603.app852071.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev763603.app852071.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    buildAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;
            case R.id.pause: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            }
            break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            }
            break;
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle: {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
                break;
            case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
                break;
        }
    }

    /**
     * True only with a bound cache service, a non-empty file name and an existing file at the path
     * the service builds for it.
     */
    private boolean isCacheFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Background pass that reconciles the cache service's records with the files on disk and with
     * playback. Per track, a downloaded flag without a kept file is cleared, a DOWNLOADED state
     * gets its flag set or falls back to NONE, queued items are queued again when auto download is
     * on, a stale PLAYING or STREAMING becomes STOPPED, and the playing track gets PLAYING,
     * STREAMING or PAUSED. onPostExecute redraws the list if anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose playlist and services are read; it must be set before execute, since
         * doInBackground dereferences it.
         */
        Audio422163 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean bChange = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                // keepDownloads requires available storage; without it every downloaded flag is
                // cleared below.
                boolean keepDownloads = CachePolicy.isStorageAvailable();
                boolean resetQueued = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When another playlist plays, playingTrack is AudioItem.empty(), so isSameAs
                    // compares each row with the empty item.
                    AudioItem playingTrack = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int trackCount = activity.playlist.size();
                    // isCancelled is checked per track, so a cancel from onStop ends the loop
                    // early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackUri = item.uri;
                            boolean isPlayingTrack = item.isSameAs(playingTrack);
                            if (activity.audioCacheService.hasItem(trackUri)) {
                                CacheItem ci = activity.audioCacheService.getItem(trackUri);
                                if (ci.downloaded) {
                                    // A file counts as kept only if storage is available and the
                                    // file exists. Example: downloaded true but the file deleted
                                    // gives downloaded false and a redraw.
                                    if (!(keepDownloads && activity.isCacheFilePresent(ci.fileName))) {
                                        activity.audioCacheService.setDownloaded(trackUri, false);
                                        bChange = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepDownloads && activity.isCacheFilePresent(ci.fileName)) {
                                        activity.audioCacheService.setDownloaded(trackUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    bChange = true;
                                }

                                final CacheItem.CacheState cacheState = ci.state;

                                // Re-queueing only applies to downloadable tracks that are not
                                // live streams, the same rule the download menu actions use.
                                if (resetQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isPlayingTrack)) {
                                    activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                    bChange = true;
                                }
                            }

                            if (playingThisPlaylist && isPlayingTrack) {
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A track that is neither playing nor paused keeps its cached
                                    // status; continue skips the update.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(trackUri, playState);
                                bChange = true;
                            }
                        }
                    }
                }
                else {

                    // Without the audio service only the download flags are reconciled; playback
                    // states are left as they are.
                    final int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackUri = item.uri;
                            if (activity.audioCacheService.hasItem(trackUri)) {
                                CacheItem ci = activity.audioCacheService.getItem(trackUri);
                                if (ci.downloaded) {
                                    if (keepDownloads && activity.isCacheFilePresent(ci.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(trackUri, false);
                                }
                                else {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepDownloads && activity.isCacheFilePresent(ci.fileName)) {
                                        activity.audioCacheService.setDownloaded(trackUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                bChange = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed for AsyncTask's raw Object result; onPostExecute unboxes it again.
            return new Boolean(bChange);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean bChange = (Boolean) result;
            // A cancelled task leaves the list alone, and a missing list view is skipped.
            if (!isCancelled() && bChange.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

}
