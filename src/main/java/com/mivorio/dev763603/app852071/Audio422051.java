/*
 * Drives a playlist screen: a RecyclerView of tracks, a transport bar with seek bar, times and
 * title, and context actions to share a track, show its info or set it as a ringtone, notification
 * or alarm sound. Playback runs in a bound AudioService; onStart binds it and registers
 * local-broadcast receivers, and onStop unbinds and unregisters them. The playlist is either built
 * from resource arrays or loaded and expanded by Audio422051_PlaylistManager, whose broadcasts
 * replace the local playlist and pass it to the service. Shuffle and repeat modes live in shared
 * preferences and are pushed into both the local and the service playlist.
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
 * Serves as the click listener for every transport button wired in onCreate, and as the item-click
 * and context-menu listener of the PlaylistAdapter that refreshAdapter builds with this activity
 * passed in twice. Positions arriving through those callbacks are used as playlist indices.
 */
public class Audio422051 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * A vibrant value of -1 means no swatch colour, so the controls bar keeps its layout
	 * background and toolbarColor keeps its previous value. The accent always goes to
	 * applyThemeColors, where -1 likewise falls back to the toolbar theme's text colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrant, int accent) {
		if (vibrant != -1) {
			toolbarColor = vibrant;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(accent);
	}

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio422051_activity_title);
	}

	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Yields "audio_event": "Audio" lowercased to "audio", plus the "_event" suffix.
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isParentReachable() {
		return reachabilityHelper.isReachable(this, "material");
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Colour-label id passed to AppLabels; -1 means unset, and onCreate fills it from
	 * AppLabels.getLabelId before the share actions use it to build fallback text.
	 */
	int accentColor = -1;
	private int toolbarColor;
	/**
	 * Ringtone request in flight across dialogs and permission callbacks. The type is 1 for
	 * ringtone, 2 for notification and 3 for alarm, and it also serves as the permission request
	 * code; -1 in either field means nothing is pending.
	 */
	private int pendingPermissionType = -1;
	/**
	 * Playlist index of the item the pending ringtone request applies to, or -1.
	 */
	private int pendingPermissionAction = -1;

	/**
	 * Builds the share and status text: the listening_to string around either "title (credits)"
	 * or, when there is no title, the item's uri. Credits are artist, album and year in that
	 * order, each only when non-empty, joined by ", ". For a remote item the uri follows after a
	 * space. Example: title "Song", empty artist, album "LP", year "1999" gives "Song (LP, 1999)".
	 * A null item, or one with neither title nor uri, gives listening_to around an empty string.
	 */
	private String getNowPlayingText(final AudioItem item) {
		String about = "";
		if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
			final String credit1 = item.artist;
			final String credit2 = item.album;
			final String credit3 = item.year;

			final boolean hasCredit1 = (credit1 != null) && (credit1.length() > 0);
			final boolean hasCredit2 = (credit2 != null) && (credit2.length() > 0);
			final boolean hasCredit3 = (credit3 != null) && (credit3.length() > 0);

			about = item.title;
			// The parentheses are added only when at least one credit exists, and each branch
			// starts from the first credit present, so no leading comma appears.
			if (hasCredit1 || hasCredit2 || hasCredit3) {
				about += " (";
				if (hasCredit1) {
					about += credit1;
					if (hasCredit2) {
						about += ", " + credit2;
					}
					if (hasCredit3) {
						about += ", " + credit3;
					}
				} else if (hasCredit2) {
					about += credit2;
					if (hasCredit3) {
						about += ", " + credit3;
					}
				} else if (hasCredit3) {
					about += credit3;
				}
				about += ")";
			}

			// Remote items get their uri appended after a space.
			if (item.isRemote()) {
				if (about.length() > 0) {
					about += " ";
				}
				about += item.uri;
			}
		} else {
			final String filename = (item != null) ? item.uri : null;
			if ((filename != null) && (filename.length() > 0)) {
				about = item.uri;
			}
		}

		return getString(R.string.listening_to, about);
	}

	/**
	 * Stores the request in the pending fields first, because the rationale dialog and the
	 * permission result arrive later and read them from there. If the permission is already
	 * granted, the sound is set at once and the pending fields are cleared. Otherwise the ringtone
	 * type is used as the request code, which onRequestPermissionsResult maps back to a
	 * RingtoneManager type.
	 */
	private void requestStoragePermission(final int ringtoneType, final int itemIndex) {
		pendingPermissionType = ringtoneType;
		pendingPermissionAction = itemIndex;

		final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, permission)
		    != PackageManager.PERMISSION_GRANTED) {

			// When the system says a rationale is due, the user must confirm the explanation
			// before the system prompt appears; declining or cancelling drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialogInterface, final int i) {
						switch (i) {
							// The empty default falls through into the negative case, so any
							// button other than positive counts as a refusal.
							default:
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingPermissionAction = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// The request code comes from the pending field set on entry,
								// which matches the ringtoneType argument of the same call.
								ActivityCompat.requestPermissions(Audio422051.this,
										new String[] { permission },
										pendingPermissionType);
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(final DialogInterface dialogInterface) {
						pendingPermissionType = -1;
						pendingPermissionAction = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { permission }, ringtoneType);
			}
		} else {
			// Maps the request type to RingtoneManager: 1 to TYPE_RINGTONE, 2 to
			// TYPE_NOTIFICATION, 3 to TYPE_ALARM. Any other value sets nothing but still clears
			// the pending state.
			switch (ringtoneType) {
				case 1:
					setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingPermissionType = -1;
			pendingPermissionAction = -1;
		}
	}

	/**
	 * Used when the app may not write system settings. After the user confirms, the system
	 * write-settings screen opens with request code 50. onActivityResult then checks
	 * canWriteSettings again and, if access was granted, resumes with requestStoragePermission
	 * using the saved pending fields. Declining or cancelling clears them.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, final int itemIndex) {
		pendingPermissionType = ringtoneType;
		pendingPermissionAction = itemIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialogInterface, final int i) {
				switch (i) {
					default:
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionType = -1;
						pendingPermissionAction = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						// The package: URI points the settings screen at this app's own entry.
						intent.setData(Uri.parse("package:com.mivorio.dev763603.app852071"));
						startActivityForResult(intent, 50);
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public void onCancel(final DialogInterface dialogInterface) {
				pendingPermissionType = -1;
				pendingPermissionAction = -1;
			}
		});
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; dismissing with
	 * back or a touch outside goes to the cancel listener instead.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener,
	                               final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Asks Audio422051_PlaylistManager to load the saved playlist file; the outcome comes back as
	 * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. Callers pass
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms as the maximum age, or 0 from onCreate while track info
	 * is shown or being fetched.
	 */
	private void startPlaylistLoad(long maxAgeMilliseconds) {
		final Intent intent = new Intent("com.mivorio.dev763603.app852071.Audio422051.PlaylistManager.action.LOAD", null, this,
		                                 Audio422051_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.FILENAME", "Audio422051_playlist.json");
		intent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Whether the playlist comes from Audio422051_PlaylistManager rather than being built directly
	 * in onCreate. It also decides whether onRestart reloads and onStop saves, and it is kept
	 * across recreation in the instance state.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item; null until onCreateOptionsMenu runs, or when refresh is removed from
	 * the menu.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a spinner request made while refreshItem was null, so onCreateOptionsMenu can
	 * start the spinner once the item exists; saved in the instance state.
	 */
	private boolean refreshInProgress;
	/**
	 * Set when the playlist is expandable; only then does the options menu keep its refresh item.
	 */
	private boolean needsRefresh;

	/**
	 * Track-info dialog contents, filled by fillTrackInfo or a metadata callback and read by
	 * onPrepareDialog. They go into the instance state so a recreated activity can show the dialog
	 * again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * Vertical scroll of the dialog's scroll view, captured in onSaveInstanceState and reapplied
	 * in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * True while the track-info dialog is up; its OK and cancel handlers reset it.
	 */
	boolean showingTrackInfo;

	/**
	 * Item whose info is being fetched while the progress dialog shows. It is saved as a
	 * parcelable so a recreated activity resumes the fetch, and it is cleared once the task
	 * finishes or is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata task, cancelled in onDestroy and when the progress dialog is cancelled.
	 */
	InfoTask metadataTask;
	/**
	 * Uri of the last live stream whose info came back null or empty; isNewHtml uses it to skip
	 * fetching that stream again. Because the field is volatile, a write from the Downloader
	 * callback is visible to later reads on any thread.
	 */
	volatile String lastBadHtml;

	private Playlist playlist;
	private AudioCacheCallbacks cacheSession;
	private LocalBroadcastManager broadcastManager;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView titleText;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private String statusText;
	private CacheSyncTask cacheSyncTask;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Colours for active and inactive controls; applyThemeColors replaces both from the theme or
	 * the accent.
	 */
	private int onColor = -536870913;
	private int offColor = -536870913;

	/**
	 * Service reference set in onServiceConnected. Uses of it check for null, since the binder's
	 * reference can yield null and onDestroy clears it.
	 */
	private AudioService audioService;
	/**
	 * True from onServiceConnected until onServiceDisconnected or the unbind in onStop.
	 */
	private boolean audioBound = false;
	/**
	 * Set when bindService is called, so a second onStart before the connection arrives does not
	 * bind twice; cleared on unbind in onStop.
	 */
	private boolean bindRequested = false;
	/**
	 * On bind, a non-empty service playlist that is the same playlist as ours replaces the local one, so the
	 * activity and service share one object for index and state. An empty or missing service
	 * playlist is given ours instead.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		// Takes the service from ServiceBinder.serviceReference; the null checks that follow cover
		// a reference that yields null.
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			audioBound = true;
			updatePlayerUi();
			// A track paused before binding starts the blinking time right away, instead of
			// waiting for a state broadcast.
			if ((audioService != null) && isPlayingThisPlaylist()) {
				AudioService.PlayerState state = audioService.getState();
				if (state == AudioService.PlayerState.Paused) {
					startBlinking();
				}
			}

			if (playlist != null) {
				if (audioService != null) {
					final Playlist audioPlaylist = audioService.getPlaylist();
					// A non-empty service playlist that is a different playlist is left untouched,
					// so playback started from another list keeps going. retryCount is zeroed and
					// auto-resume is turned off in both branches where this screen's playlist
					// becomes the service's.
					if ((audioPlaylist != null) && (audioPlaylist.size() != 0)) {
						if (playlist.isSamePlaylist(audioPlaylist)) {
							playlist = audioPlaylist;
							audioService.retryCount = 0;
							audioService.setAutoResume(false);
							final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(audioPlaylist);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
					}

					// A track requested by the launching intent plays once the service is
					// available, then is reset to -1 so a later reconnect does not start it again.
					// Otherwise a pending auto-play starts track 0.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}

			// Indicators are redrawn from the stored modes now that the service is known.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the bound flag changes here; audioService keeps its last value.
		public void onServiceDisconnected(ComponentName arg0) {
			audioBound = false;
		}
	};

	private AudioCacheService cacheService;
	private boolean cacheBound;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;

			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeCache("Audio422051_cache.dat");
		}

		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheSession = null;
		}
	};

	/**
	 * Each tick flips the current-time text between visible and invisible, so a paused track shows
	 * a blinking time. stopBlinking halts the timer and forces the text visible again, so it never
	 * stays hidden.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reads the mode from preferences by enum name, defaulting to SEQUENTIAL when the key is
	 * missing. A stored name that matches no constant makes valueOf throw
	 * IllegalArgumentException. The playlist and service fallbacks apply only when no preferences
	 * object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final String name = prefs.getString("PLAYLIST_MODE",
			                                    Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(name);
		}

		if (mode != null) {
			return mode;
		}

		if (playlist != null) {
			return playlist.shuffleMode;
		} else if (audioService != null) {
			return audioService.getShuffleMode();
		} else {
			return Playlist.ShuffleMode.SEQUENTIAL;
		}
	}

	/**
	 * Same scheme as getShuffleMode, with the REPEAT_MODE key and OFF as the default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final String name = prefs.getString("REPEAT_MODE",
			                                    Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(name);
		}

		if (mode != null) {
			return mode;
		}

		if (playlist != null) {
			return playlist.repeatMode;
		} else if (audioService != null) {
			return audioService.getRepeatMode();
		} else {
			return Playlist.RepeatMode.OFF;
		}
	}

	/**
	 * Only a phone type of PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is
	 * taken as telephony present. The result hides the ringtone entry in the context menu and
	 * blocks ringtones in setAsSound.
	 */
	private boolean hasTelephony() {
		final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Before API 23, WRITE_SETTINGS is granted at install time, so only newer releases need the
	 * runtime check.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Preferences file holding PLAYLIST_MODE and REPEAT_MODE; the list position is kept
	 * separately, in getPreferences.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev763603.app852071.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Feature switches that gate the context-menu entries and the share action; all start enabled.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;

	static private MivorioActivity.ParentChecker reachabilityHelper = new MivorioActivity.ParentChecker();
	static private boolean defaultFlag = true;
	private boolean blinkVisible = false;

	/**
	 * Created on the thread that constructs the activity, which is the main thread, so runnables
	 * posted by metadata callbacks run where dialogs can be changed.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * Index from the launching intent's AutoPlayTrack extra; -1 when the extra is absent or once
	 * the track has been played.
	 */
	private int autoPlayTrack = -1;

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Mirrors the service's broadcasts into the transport bar. Each broadcast is ignored unless
	 * the service plays this playlist, so another list's playback never changes this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev763603.app852071.broadcast.STATE_CHANGED".equals(action)) {
				final String args = intent.getStringExtra("com.mivorio.dev763603.app852071.extra.STATE");
				intent.getIntExtra("com.mivorio.dev763603.app852071.extra.PLAYER_TYPE", 0);
				// The STATE extra must carry the name of a PlayerState constant for valueOf.
				switch (AudioService.PlayerState.valueOf(args)) {
					// A new track is about to start: its title, the play-state buttons and a
					// zeroed position are shown before audio begins.
					case Preparing:
						// Update track title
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
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					case Stopped:
						// seekBar may have been cleared in onStop, so it is looked up again before
						// resetting.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is blanked only when it shows real text; the no-track message
						// is kept as is.
						if ((statusText == null) ||
						    statusText.equals(getString(R.string.no_track))) {
							// Do nothing
						} else {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}

				// Each state change redraws the list so the per-row state follows the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev763603.app852071.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev763603.app852071.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev763603.app852071.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// This local shadows the field of the same name. Empty text becomes the no-track
				// message. While the service is stopped and the field holds a real title, the new
				// text is replaced by an empty string, matching the blank title that the Stopped
				// case leaves.
				String statusText = intent.getStringExtra("com.mivorio.dev763603.app852071.extra.NOW_PLAYING_TEXT");
				if ((statusText == null) || (statusText.length() == 0)) {
					statusText = getString(R.string.no_track);
				} else if ((audioService != null) &&
				           (audioService.getState() == AudioService.PlayerState.Stopped) &&
				           (Audio422051.this.statusText != null) &&
				           !Audio422051.this.statusText.equals(getString(R.string.no_track))) {
					statusText = "";
				}
				setTrackTitle(statusText);
			} else if ("com.mivorio.dev763603.app852071.broadcast.TRACK_CHANGED".equals(action)) {
				;
			} else if ("com.mivorio.dev763603.app852071.broadcast.ERROR".equals(action)) {
				final String message = intent.getStringExtra("com.mivorio.dev763603.app852071.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
		}
	}

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev763603.app852071.SetRingtoneService.RINGTONE_SET".equals(action)) {
				;
			} else if ("com.mivorio.dev763603.app852071.SetRingtoneService.ERROR".equals(action)) {
				;
			}
		}
	}

	/**
	 * Receives the outcome of load, expand, save and error requests made to
	 * Audio422051_PlaylistManager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev763603.app852071.Audio422051.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the local playlist is replaced, so it compares the service
				// against the previous list; a service with no playlist counts as playing this
				// one.
				boolean playingThis = (audioService != null) &&
				                      ((audioService.getPlaylist() == null) ||
				                       audioService.getPlaylist().isSamePlaylist(playlist));
				// The modes stored in preferences override whatever the loaded object carried, so
				// the user's latest choice wins.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands the result over through its static current playlist, not
				// through the broadcast.
				final Playlist loadedPlaylist = Audio422051_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncWithService carries the service's current track and state into the new
					// object before the adapter shows it.
					syncWithService(playlist);

					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (playingThis) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					// Same paused-state check as in onServiceConnected, since the playlist object
					// has changed under the UI.
					updatePlayerUi();
					if ((audioService != null) && isPlayingThisPlaylist()) {
						AudioService.PlayerState state = audioService.getState();
						if (state == AudioService.PlayerState.Paused) {
							startBlinking();
						}
					}
				}
			} else if ("com.mivorio.dev763603.app852071.Audio422051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// There is no saved playlist to load, so it is expanded from the resource arrays
				// instead, which also starts the refresh spinner.
				expandPlaylist();
			} else if ("com.mivorio.dev763603.app852071.Audio422051.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingThis = (audioService != null) &&
				                      ((audioService.getPlaylist() == null) ||
				                       audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Audio422051_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithService(playlist);

					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playingThis) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				stopRefreshProgress();
			} else if ("com.mivorio.dev763603.app852071.Audio422051.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				;
			} else if ("com.mivorio.dev763603.app852071.Audio422051.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String arg = intent.getStringExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.STATUS");
				if (arg != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(arg);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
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

	/**
	 * Hands the given playlist to the audio service, keeping the track the service is currently on.
	 */
	private void syncWithService(final Playlist loadedPlaylist) {
		// With no service playlist, the loaded one is handed over directly. When the service's
		// list does not match the local one, a different playlist makes this return without
		// handing anything over. For the same playlist, the play index is kept if it still points
		// at the service's current item; otherwise that item is searched in the loaded list by
		// identity, then by uri. Example: a service index of -1 with current item X at position 5
		// of the loaded list gives index 5.
		if ((audioService != null) && (loadedPlaylist != null)) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.verify();
				if (!audioPlaylist.matches(playlist)) {
					if (!audioPlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					int newPlayIndex = audioPlaylist.getCurrentIndex();
					if ((newPlayIndex == -1) ||
					    !AudioItem.areSame(audioPlaylist.getItem(newPlayIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							newPlayIndex = loadedPlaylist.indexOf(audioItem);
							if (newPlayIndex == -1) {
								newPlayIndex = loadedPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							newPlayIndex = -1;
						}
					}

					// An item that is not found gives -1, which isValidIndex rejects, so the
					// loaded playlist keeps its own current index.
					if (loadedPlaylist.isValidIndex(newPlayIndex)) {
						loadedPlaylist.setCurrentIndex(newPlayIndex);
					}
				}
				// Copies the service's player state into the loaded playlist so the rows and the
				// saved state reflect real playback.
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Reconciles cache records with the files on disk and with live playback for the playlist's
	 * items, off the main thread. The activity field must be set before execute, since both the
	 * background step and the result step read through it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio422051 activity;

		/**
		 * Redraws the list only when a record changed and the task was not cancelled.
		 */
		protected void onPostExecute(Object arg) {
			Boolean modified = (Boolean)arg;
			if (!isCancelled() && modified && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		protected void onCancelled() {
		}

		/**
		 * Both loops apply the same file rules. A record flagged as downloaded whose file is gone,
		 * or whose storage is unavailable, loses the flag. A record in the DOWNLOADED state
		 * without the flag gets the flag if the file exists, and is otherwise reset to NONE. With
		 * a service present, queued items are re-queued when auto-download is on, stale playback
		 * marks become STOPPED, and the current track is marked with its live state. The result
		 * tells whether anything changed.
		 */
		protected Object doInBackground(Object[] args) {
			boolean modified = false;
			if ((activity.playlist != null) && (activity.cacheService != null)) {
				final boolean legacyCacheEnabled = CachePolicy.isStorageAvailable();
				final boolean backgroundDownloadEnabled = CachePolicy.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing, AudioItem.empty() takes the place of the
					// service's track in the isSameAs comparison.
					final AudioItem currentTrack =
						playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int count = activity.playlist.size();
					for (int i = 0; (i < count); i++) {
						// Checked for each item, so cancel(true) from onStop ends the walk early.
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							final boolean isCurrentTrack = item.isSameAs(currentTrack);
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									// A file counts as present only when legacy storage is
									// available and the record names a file that exists at the
									// cache path.
									boolean fileExists = legacyCacheEnabled &&
									                     ((activity.cacheService != null) &&
									                      (cacheItem.fileName != null) &&
									                      (cacheItem.fileName.length() > 0) &&
									                      (new File(activity.cacheService.getCachePath(
										                      uri)).exists()));
									if (!fileExists) {
										activity.cacheService.setDownloaded(uri, false);
										modified = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = legacyCacheEnabled &&
									                     ((activity.cacheService != null) &&
									                      (cacheItem.fileName != null) &&
									                      (cacheItem.fileName.length() > 0) &&
									                      (new File(activity.cacheService.getCachePath(
										                      uri)).exists()));
									if (fileExists) {
										activity.cacheService.setDownloaded(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									modified = true;
								}

								final CacheItem.CacheState cacheState = cacheItem.state;
								if (backgroundDownloadEnabled &&
								    (cacheState == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.queueDownload(item.uri);
									}
								} else if (((cacheState == CacheItem.CacheState.PLAYING) ||
								            (cacheState == CacheItem.CacheState.STREAMING)) &&
								           (!playingThis || (!isCurrentTrack))) {
									// A PLAYING or STREAMING mark on any track other than the
									// service's current track of this playlist is stale and
									// becomes STOPPED.
									activity.cacheService.setStatus(
										uri, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}

							// The service's current track gets its live state: STREAMING or
							// PLAYING while playing, PAUSED while paused. A stopped service leaves
							// the record untouched.
							if (playingThis && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(
											uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(
											uri, CacheItem.CacheState.PLAYING);
									}
									modified = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(
										uri, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the file rules run; playback marks are left as they
					// are.
					final int count = activity.playlist.size();
					for (int i = 0; (i < count); i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									boolean fileExists = legacyCacheEnabled &&
									                     ((activity.cacheService != null) &&
									                      (cacheItem.fileName != null) &&
									                      (cacheItem.fileName.length() > 0) &&
									                      (new File(activity.cacheService.getCachePath(
										                      uri)).exists()));
									if (!fileExists) {
										activity.cacheService.setDownloaded(uri, false);
										modified = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = legacyCacheEnabled &&
									                     ((activity.cacheService != null) &&
									                      (cacheItem.fileName != null) &&
									                      (cacheItem.fileName.length() > 0) &&
									                      (new File(activity.cacheService.getCachePath(
										                      uri)).exists()));
									if (fileExists) {
										activity.cacheService.setDownloaded(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									modified = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				;
			}

			return new Boolean(modified);
		}
	}

	/**
	 * True for a non-null uri other than the last stream whose info failed. Example: after stream
	 * A fails, isNewHtml(A) is false and A's info is shown from the item alone, while stream B is
	 * still fetched.
	 */
	private boolean isNewHtml(String newHtml) {
		return (newHtml != null) && !newHtml.equals(lastBadHtml);
	}

	/**
	 * Back from the stopped state, an expandable playlist is refreshed according to the manager's
	 * recorded status. EXPANDED expands again, SAVED reloads with a one-day maximum age, and other
	 * statuses do nothing.
	 */
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status = Audio422051_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(24 * 60 * 60 * 1000);
			}
		}
	}

	/**
	 * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The menu group encodes the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4
	 * share) and the item id carries the playlist position; onContextItemSelected decodes both. An
	 * invalid position leaves the menu empty, and the ringtone entry appears only on devices with
	 * telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			final AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Group ids from onCreateItemContextMenu pick the action, and the item id is the playlist
	 * index; an item id of -1 goes straight to the superclass. Most cases return true directly;
	 * only the paths that break reach the analytics calls at the end.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		final int groupId = item.getGroupId();
		switch (groupId) {
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// pendingItem must be set before showDialog, because onPrepareDialog of
						// the progress dialog reads it to choose what to fetch.
						pendingItem = audioItem;
						showDialog(Audio422051_DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;

			// Sound actions check write-settings access first. With access, the storage permission
			// is requested at once; without it, the settings screen opens and the storage step
			// follows from onActivityResult.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
					return true;
				}
				return true;

			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
					return true;
				}
				return true;

			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
					return true;
				}
				return true;

			// Shares the item's listening_to text, falling back to a text built from the app label
			// when that is empty; a missing item or playlist shows an error toast instead.
			case 4:
				if (shareEnabled) {
					int toastMessageResId = -1;
					Intent sharingIntent = null;

					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String statusText = getNowPlayingText(audioItem);
							if (statusText.length() == 0) {
								statusText = getString(R.string.listening_to,
								                       AppLabels.getLabel(Audio422051.this,
								                                          accentColor));
							}
							final String subject = statusText;

							sharingIntent = new Intent(Intent.ACTION_SEND);
							sharingIntent.setType("text/plain");
							sharingIntent.putExtra(Intent.EXTRA_TEXT, subject);
						} else {
							toastMessageResId = R.string.error_could_not_get_selected_item;
						}
					} else {
						toastMessageResId = R.string.error_no_playlist;
					}

					if (toastMessageResId != -1) {
						Toast.makeText(this, toastMessageResId, Toast.LENGTH_LONG).show();
					}
					if (sharingIntent != null) {
						startActivity(sharingIntent);
						return true;
					}
				}
				return true;

			// Request codes come from RequestCodes because PendingIntents with the same request
			// code and equal intents resolve to one shared instance. Distinct codes keep each play
			// request and playlist-load request separate.
			case 11: // precache and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						int requestCode = RequestCodes.next();

						Playlist musicCache = playlist;
						final String trackTitle = audioItem.title;
						final Intent musicIntent = new Intent("com.mivorio.dev763603.app852071.audio.action.PLAY", null, this,
						                                      AudioService.class);
						musicIntent.putExtra("com.mivorio.dev763603.app852071.extra.TRACK_INDEX", itemId);
						musicIntent.putExtra("com.mivorio.dev763603.app852071.extra.PLAYER_TYPE", 0);
						if (musicCache != null) {
							musicIntent.putExtra("com.mivorio.dev763603.app852071.extra.PLAYLIST_ID",
							                     musicCache.id);
						}
						musicIntent.putExtra(
							"com.mivorio.dev763603.app852071.extra.PLAYLIST_MANAGER_PREFIX",
							Audio422051_PlaylistManager.getActionPrefix());
						if ((trackTitle != null) && !trackTitle.isEmpty()) {
							musicIntent.putExtra("com.mivorio.dev763603.app852071.extra.TITLE", trackTitle);
						}
						final Intent playlistLoadIntent =
							Audio422051_PlaylistManager.createLoadIntent(
								this, "Audio422051_playlist.json");
						final PendingIntent playlistPendingIntent =
							PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent,
													 0);
						musicIntent.putExtra("com.mivorio.dev763603.app852071.extra.PLAYLIST_LOAD_INTENT",
											 playlistPendingIntent);

						final PendingIntent pendingIntent =
							PendingIntent.getService(this, requestCode, musicIntent, 0);
						// A null pending intent means the play request cannot be handed on, so the
						// user is told and the action ends.
						if (pendingIntent != null) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true, pendingIntent);
							} else {
								Intent intent = new Intent("com.mivorio.dev763603.app852071.AudioCache.action.DOWNLOAD", null,
								                           getApplicationContext(),
								                           AudioCacheService.class);
								intent.putExtra("com.mivorio.dev763603.app852071.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev763603.app852071.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev763603.app852071.extra.AUTOPLAY_INTENT",
								                pendingIntent);
								startService(intent);
							}
							break;
						} else {
							Toast.makeText(this,
							               R.string.error_unable_to_start_audio_service,
							               Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				return true;

			// Queues a download without autoplay, through the bound cache service or by starting
			// AudioCacheService with AUTOPLAY false; live streams and items that cannot be
			// downloaded are skipped.
			case 12: // start background download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.queueDownload(audioItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev763603.app852071.AudioCache.action.DOWNLOAD", null,
							                           getApplicationContext(),
							                           AudioCacheService.class);
							intent.putExtra("com.mivorio.dev763603.app852071.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev763603.app852071.extra.AUTOPLAY", false);
							startService(intent);
						}
						return true;
					}
				}
				return true;

			// Cancelling needs the bound cache service; without it nothing happens.
			case 13: // stop background download
				if ((playlist != null) && (cacheService != null)) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				return true;

			// Both ids play the selected track, then fall through to the analytics calls after the
			// switch.
			case 14:
			case 15:
				playTrack(itemId);
				break;

			case 16: // pause current track
				// Pause, stop and rewind act only when the chosen row is the service's current
				// track in this playlist; retryCount is zeroed and auto-resume is turned off
				// before each command.
				if ((audioService != null) && (playlist != null)) {
					final boolean isCurrentPlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(itemId);
					if (isCurrentPlaylist) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						final Intent intent =
							new Intent(audioService.getPauseAction(), null, this,
									   audioService.getClass());
						startService(intent);
						return true;
					}
				}
				return true;

			case 17: // stop current track
				if ((audioService != null) && (playlist != null)) {
					final boolean isCurrentPlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(itemId);
					if (isCurrentPlaylist) {
						// Stop playing current track
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						final Intent intent =
							new Intent(audioService.getStopAction(), null, this,
									   audioService.getClass());
						startService(intent);
						return true;
					}
				}
				return true;

			// The current track is rewound in the player and its stored progress is reset. Any
			// other track only has its stored progress reset, which needs the cache service. The
			// list is redrawn only after a reset has happened.
			case 18: // clear track position
				if ((audioService != null) && (playlist != null)) {
					final boolean isCurrentPlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(itemId);
					boolean clearCompleted = false;
					if (isCurrentPlaylist) {
						// Rewind current track
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getItemUri(itemId), 0);
						}
						clearCompleted = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getItemUri(itemId), 0);
						clearCompleted = true;
					}

					if (clearCompleted) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				return true;

			// Deletes the cached file through the bound cache service, or through a DELETE intent
			// to AudioCacheService.
			case 19: // delete cached file
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCache(audioItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev763603.app852071.AudioCache.action.DELETE", null,
							                           getApplicationContext(),
							                           AudioCacheService.class);
							intent.putExtra("com.mivorio.dev763603.app852071.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
						return true;
					}
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}

		// Reached only from cases that break: a started precache-and-play, and the play ids 14 and
		// 15.
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * Bundle keys written in onSaveInstanceState and read in onCreate; changing a value loses any
	 * state saved under the old key.
	 */
	private final static String SAVED_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private final static String SAVED_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private final static String SAVED_STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private final static String SAVED_STATE_LAST_BAD_HTML = "LastBad7Html";
	private final static String SAVED_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private final static String SAVED_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private final static String SAVED_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private final static String SAVED_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private final static String SAVED_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private final static String SAVED_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private final static String SAVED_STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private final static String SAVED_STATE_NEEDS_REFRESH_ACTION = "NeedRefreshAction";
	private final static String SAVED_STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private final static String SAVED_STATE_TRACK_TITLE = "StatusText";

	/**
	 * Sets up the controls and the list, restores saved state, then takes one of three playlist
	 * paths. It waits on a manager that is already loading or expanding, asks the manager to load
	 * an expandable playlist, or builds the playlist directly from resource arrays.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio422051_activity_title);

		// Inflates the controls layout into the stub; setInflatedId(View.NO_ID) lets the inflated
		// root keep the id from its own layout. If nothing is inflated, the stub is hidden.
		final ViewStub audioControls = (ViewStub)findViewById(R.id.music_controls);
		if (audioControls != null) {
			audioControls.setLayoutResource(R.layout.music_controls);
			audioControls.setInflatedId(View.NO_ID);
			final View inflatedControls = audioControls.inflate();
			if (inflatedControls == null) {
				audioControls.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
		// their visibility; the other buttons only need this activity as their listener.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton soloButton = (ImageButton)findViewById(R.id.prev);
		if (soloButton != null) {
			soloButton.setOnClickListener(this);
		}
		soloButton = (ImageButton)findViewById(R.id.next);
		if (soloButton != null) {
			soloButton.setOnClickListener(this);
		}
		soloButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (soloButton != null) {
			soloButton.setOnClickListener(this);
		}
		soloButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (soloButton != null) {
			soloButton.setOnClickListener(this);
		}
		// onClick handles the controls' stop button too.
		soloButton = (ImageButton)findViewById(R.id.stop);
		if (soloButton != null) {
			soloButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only filled in when still unset.
		if (accentColor == -1) {
			accentColor = AppLabels.getLabelId(this);
		}

		boolean gettingTrackInfo = false;
		boolean showingTrackInfo = false;
		// Restores the dialog, fetch and refresh state. A non-null pending item means the progress
		// dialog was open, which also sets the load's maximum age to 0 below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SAVED_STATE_SHOWING_TRACK_INFO);
			this.showingTrackInfo = showingTrackInfo;
			this.lastBadHtml = savedInstanceState.getString(SAVED_STATE_LAST_BAD_HTML);
			pendingItem = (AudioItem)savedInstanceState.getParcelable(SAVED_STATE_GETTING_TRACK_INFO);
			gettingTrackInfo = pendingItem != null;
			trackInfoTitle = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(SAVED_STATE_TRACK_TITLE);
			// The restored title shows at once, before the service reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshInProgress =
				savedInstanceState.getBoolean(SAVED_STATE_START_PROGRESS_WHEN_READY);
			needsRefresh = savedInstanceState.getBoolean(SAVED_STATE_NEEDS_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE);
		}

		final Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// A manager that is already busy gets no second request. On a fresh start only the flags
		// are computed; on recreation they come from the bundle. The spinner restarts if an
		// expansion is under way.
		if (Audio422051_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio422051_track_types,
					                      R.array.Audio422051_track_files);
				needsRefresh = playlistExpandable;
			}

			if (Audio422051_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio422051_track_types,
			                                           R.array.Audio422051_track_files);
			// Expandable playlists are loaded through the manager with a one-day maximum age, or
			// with 0 when track info is shown or being fetched.
			if (playlistExpandable) {
				needsRefresh = true;
				final long maxAgeMilliseconds = (showingTrackInfo || gettingTrackInfo) ?
				                                0 : 24 * 60 * 60 * 1000;
				startPlaylistLoad(maxAgeMilliseconds);
			} else {
				// Builds the playlist directly from the four resource arrays with the stored
				// modes; the class name becomes the playlist id, the same id expandPlaylist uses.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio422051/playlist_852071_763603_422051";
				final Playlist.PlaylistExpander tracks =
					expander.addTracks(this, R.array.Audio422051_track_files,
					                   R.array.Audio422051_track_titles,
					                   R.array.Audio422051_track_descriptions,
					                   R.array.Audio422051_track_types);
				tracks.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.id = getClass().getName();
				playlist = tracks.build();
				refreshAdapter();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 selects the toolbar theme's text colour until a palette accent arrives.
		applyThemeColors(-1);
	}

	/**
	 * onColor is the accent or, with -1, the toolbar theme's text colour; it keeps its previous
	 * value when the theme has no toolbar resource. offColor is derived from onColor through
	 * ThemeUtils.getSecondaryColor. Play, pause, previous, next and the texts take onColor, while
	 * shuffle and repeat start with offColor until their indicator methods mark them active.
	 */
	private void applyThemeColors(int accentColor) {
		if (accentColor == -1) {
			int toolbarResource = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarResource != 0) {
				int color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarResource));
				onColor = color;
			}
		} else {
			onColor = accentColor;
		}
		offColor = onColor;
		int toolbarResource = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarResource != 0) {
			offColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarResource), onColor);
		}


		ImageView control;
		control = (ImageView)findViewById(R.id.play);
		if (control != null) {
			control.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
		}
		control = (ImageView)findViewById(R.id.pause);
		if (control != null) {
			control.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView;
		textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(onColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(onColor);
		}
		control = (ImageView)findViewById(R.id.prev);
		if (control != null) {
			control.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
		}
		control = (ImageView)findViewById(R.id.next);
		if (control != null) {
			control.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
		}
		control = (ImageView)findViewById(R.id.indicator_shuffle);
		if (control != null) {
			control.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
		}
		control = (ImageView)findViewById(R.id.indicator_repeat);
		if (control != null) {
			control.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(onColor);
		}
	}

	/**
	 * Cancels the metadata task and stops the blink timer so neither calls back into a destroyed
	 * activity; the service reference is dropped too.
	 */
	protected void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		if (blinkController != null) {
			blinkController.stop();
		}
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Play hands the local playlist to the service and starts at the playlist's current index, or
	 * at 0 with no playlist. Previous and next go through the service only when it plays this
	 * playlist; otherwise they just move the local index and redraw the list.
	 */
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		Intent intent = null;
		switch (view.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					intent = new Intent(audioService.getPlayAction(), null, this,
					                    audioService.getClass());
					final int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev763603.app852071.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev763603.app852071.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause:
				if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this,
				                    audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this,
				                    audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.prev:
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(), null, this,
					                    audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio422051.this, R.string.error_no_playlist,
						               Toast.LENGTH_LONG).show();
					}
				}
				break;

			case R.id.next:
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this,
					                    audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio422051.this, R.string.error_no_playlist,
						               Toast.LENGTH_LONG).show();
					}
				}
				break;

			// Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles from OFF to ONE_TRACK
			// to ALL_TRACKS and back to OFF. Each change shows a toast.
			case R.id.indicator_shuffle:
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
					               getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					               getString(R.string.audio_shuffle_is_off));
				}
				break;

			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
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
				break;
		}

		return;
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The scroll offset is read from the live dialog view only while track info is showing.
	 * Otherwise no offset goes into the bundle, and onCreate restores 0.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		final AudioItem task = pendingItem;
		if (task != null) {
			outState.putParcelable(SAVED_STATE_GETTING_TRACK_INFO, task);
		}
		outState.putString(SAVED_STATE_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(SAVED_STATE_SHOWING_TRACK_INFO, showingTrackInfo);

		if (showingTrackInfo && (trackInfoView != null)) {
			final View scrollViewWidget = trackInfoView.findViewById(R.id.scrollview);
			if (scrollViewWidget != null) {
				trackInfoScrollY = scrollViewWidget.getScrollY();
				outState.putInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(SAVED_STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(SAVED_STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(SAVED_STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(SAVED_STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(SAVED_STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(SAVED_STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(SAVED_STATE_START_PROGRESS_WHEN_READY, refreshInProgress);
		outState.putBoolean(SAVED_STATE_NEEDS_REFRESH_ACTION, needsRefresh);
		outState.putBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(SAVED_STATE_TRACK_TITLE, statusText);
	}

	/**
	 * Ids of the managed dialogs handled in onCreateDialog and onPrepareDialog.
	 */
	private final static int Audio422051_DIALOG_TRACK_INFO = 2;

	private final static int Audio422051_DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code 50 returns from the write-settings screen. If access is now granted and a
	 * request is pending, the storage-permission step continues; if access is still missing, the
	 * pending request is dropped.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent i) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if ((pendingPermissionType != -1) && (pendingPermissionAction != -1)) {
						requestStoragePermission(pendingPermissionType, pendingPermissionAction);
					}
				} else {
					pendingPermissionType = -1;
					pendingPermissionAction = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, i);
	}

	/**
	 * The track-info view is inflated when the dialog is created, and kept in trackInfoView for
	 * onPrepareDialog and onSaveInstanceState. Cancelling the progress dialog cancels the task and
	 * removes the dialog, so the next showDialog builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case Audio422051_DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialogInterface, final int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(final DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.create();

			case Audio422051_DIALOG_GETTING_TRACK_INFO:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(final DialogInterface dialogInterface) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(Audio422051_DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progressDialog;

			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Fills the track-info dialog each time it is shown. A missing title becomes
	 * track_has_no_title, and each of the artist, album, year, stream and description sections is
	 * hidden, heading and rule included, when its text is empty. For the progress dialog, this
	 * starts the fetch for pendingItem.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case Audio422051_DIALOG_TRACK_INFO:
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						final String titleString = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
						                           trackInfoTitle :
						                           getString(R.string.track_has_no_title);
						titleText.setText(titleString);
					}
					View sectionTitle = trackInfoView.findViewById(R.id.artist_heading);
					View sectionLine = trackInfoView.findViewById(R.id.artist_line);
					TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (sectionTitle != null) {
							sectionTitle.setVisibility(View.VISIBLE);
						}
						if (sectionLine != null) {
							sectionLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (sectionTitle != null) {
							sectionTitle.setVisibility(View.GONE);
						}
						if (sectionLine != null) {
							sectionLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					sectionTitle = trackInfoView.findViewById(R.id.album_heading);
					sectionLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (sectionTitle != null) {
							sectionTitle.setVisibility(View.VISIBLE);
						}
						if (sectionLine != null) {
							sectionLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (sectionTitle != null) {
							sectionTitle.setVisibility(View.GONE);
						}
						if (sectionLine != null) {
							sectionLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					sectionTitle = trackInfoView.findViewById(R.id.year_heading);
					sectionLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (sectionTitle != null) {
							sectionTitle.setVisibility(View.VISIBLE);
						}
						if (sectionLine != null) {
							sectionLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (sectionTitle != null) {
							sectionTitle.setVisibility(View.GONE);
						}
						if (sectionLine != null) {
							sectionLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					sectionTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
					sectionLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (sectionTitle != null) {
							sectionTitle.setVisibility(View.VISIBLE);
						}
						if (sectionLine != null) {
							sectionLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (sectionTitle != null) {
							sectionTitle.setVisibility(View.GONE);
						}
						if (sectionLine != null) {
							sectionLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					sectionTitle = trackInfoView.findViewById(R.id.description_heading);
					sectionLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (sectionTitle != null) {
							sectionTitle.setVisibility(View.VISIBLE);
						}
						if (sectionLine != null) {
							sectionLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView =
								(ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posting runs the scroll after the view has laid out the new
								// description, so the restored offset applies to the full text.
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (sectionTitle != null) {
							sectionTitle.setVisibility(View.GONE);
						}
						if (sectionLine != null) {
							sectionLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case Audio422051_DIALOG_GETTING_TRACK_INFO:
				final AudioItem audioItem = this.pendingItem;
				if (audioItem != null) {
					// Live streams are queried with Downloader, unless this uri failed last time;
					// in that case the item's own data shows immediately. A null or empty result
					// records the uri in lastBadHtml.
					if (audioItem.type.isLiveStream()) {
						if (isNewHtml(audioItem.uri)) {
							this.pendingItem = audioItem;
							final Downloader.Listener streamCallbacks =
								new Downloader.Listener() {
									@Override
									public void onStreamInfoRetrieved(final StreamInfo streamInfo) {
										if ((streamInfo == null) || (streamInfo == StreamInfo.empty())) {
											lastBadHtml = audioItem.uri;
										}
										showTrackInfo(audioItem, streamInfo);
									}
								};
							final Downloader metadataTask = new Downloader(streamCallbacks);
							this.metadataTask = metadataTask;
							metadataTask.execute(audioItem.uri);
						} else {
							showTrackInfo(audioItem, StreamInfo.empty());
						}
					} else {
						// Other items are read with AssetInfoTask for bundled assets, or with
						// LocalMetadataTask otherwise; both report through taskCallbacks.
						this.pendingItem = audioItem;
						final TrackMetadataListener taskCallbacks =
							new TrackMetadataListener() {
								@Override
								public void onMetadata(final String title, final String album,
								                              final String artist, final String year) {
									// The task state is cleared right away, while the dialog swap
									// is posted to the main-thread handler.
									metadataTask = null;
									pendingItem = null;
									if (handler != null) {
										handler.post(new Runnable() {
											public void run() {
												removeDialog(Audio422051_DIALOG_GETTING_TRACK_INFO);
												// An empty title from the metadata falls back to the
												// item's title; these items get no stream section.
												trackInfoTitle = ((title != null) && (title.length() > 0)) ?
												                 title : audioItem.title;
												trackInfoAlbum = album;
												trackInfoArtist = artist;
												trackInfoYear = year;
												trackInfoShoutcast = "";
												trackInfoDescription = audioItem.description;
												trackInfoScrollY = 0;
												showingTrackInfo = true;
												showDialog(Audio422051_DIALOG_TRACK_INFO);
											}
										});
									}
								}
							};
						if (audioItem.isAsset()) {
							final AssetInfoTask metadataTask =
								new AssetInfoTask(taskCallbacks);
							this.metadataTask = metadataTask;
							try {
								// Asset paths are prefixed with the playlist folder when one is
								// set. Example: folder "music" and uri "a.mp3" open "music/a.mp3";
								// a null or empty folder opens "a.mp3".
								String filename = audioItem.uri;
								String folder = (playlist != null) ? playlist.folder : null;
								if ((folder != null) && !"".equals(folder)) {
									folder += "/";
									filename = folder + filename;
								}
								metadataTask.execute(getAssets().openFd(filename));
							} catch (IOException e) {
								e.printStackTrace();
								this.metadataTask = null;
								this.pendingItem = null;

								if (handler != null) {
									handler.post(new Runnable() {
										public void run() {
											removeDialog(Audio422051_DIALOG_GETTING_TRACK_INFO);
											showTrackInfo(audioItem, StreamInfo.empty());
										}
									});
								}
							}
						} else {
							final LocalMetadataTask metadataTask =
								new LocalMetadataTask(taskCallbacks);
							this.metadataTask = metadataTask;
							metadataTask.execute(audioItem.uri);
						}
					}
				} else {
					// No item is pending, for example after a cancel, so the progress dialog is
					// just removed.
					if (handler != null) {
						handler.post(new Runnable() {
							public void run() {
								removeDialog(Audio422051_DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * For a non-empty stream result, the title gains the stream's song title after a blank line.
	 * The stream section then lists status, current and unique listeners, peak, maximum and
	 * bitrate on five lines. Otherwise the title is the item's own and the section is empty.
	 * Artist, album and year are always blank here, which hides those sections.
	 */
	private void fillTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
		final String shoutcast;
		if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
			final String newline = System.getProperty("line.separator");

			trackInfoTitle = (streamInfo.getSongTitle().length() > 0) ?
			                 audioItem.title + newline + newline + streamInfo.getSongTitle() :
			                 audioItem.title;

			// Any non-zero status reads as online.
			final String statusMessage = getString(streamInfo.status != 0 ? R.string.metadata_status_online
			                                                              :
			                                       R.string.metadata_status_offline);
			final String listenersMessage = getString(
				R.string.metadata_current_listeners,
				streamInfo.currentListeners,
				streamInfo.uniqueListeners);
			final String peakListenersMessage = getString(R.string.metadata_peak_listeners,
			                                              streamInfo.peakListeners);
			final String maxListenersMessage = getString(R.string.metadata_max_listeners,
			                                             streamInfo.maxListeners);
			final String bitrateMessage = getString(R.string.metadata_bitrate, streamInfo
				.bitrate);
			shoutcast = statusMessage + newline +
			            listenersMessage + newline +
			            peakListenersMessage + newline +
			            maxListenersMessage + newline +
			            bitrateMessage;

		} else {
			trackInfoTitle = audioItem.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Clears the task state at once and posts the dialog swap to the handler, so the swap runs on
	 * the handler's thread whatever thread the caller is on.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
		metadataTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(Audio422051_DIALOG_GETTING_TRACK_INFO);

					fillTrackInfo(audioItem, streamInfo);

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(Audio422051_DIALOG_TRACK_INFO);

					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Creates the adapter on first use and afterwards swaps its playlist, then scrolls to the
	 * listIndex stored by saveListPosition. With a playlist and a service, a pending auto-play
	 * starts only when the service is stopped, or paused on another playlist. Without the service,
	 * auto-play waits for onServiceConnected.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(Audio422051.this,
			                                            this, this, playlist,
			                                            R.layout.audio_list_row_audio422051));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				final boolean playingThis =
					playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				final boolean playingThis =
					playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
					playTrack(0);
				}
			} else {
				// No auto-play is pending, so the flag stays as it is.
				return;
			}

			autoPlayPending = false;
		}
	}

	/**
	 * The playlist travels through the manager's static current playlist, which is set before
	 * startService so that SAVE finds this playlist.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.mivorio.dev763603.app852071.Audio422051.PlaylistManager.action.SAVE", null, this,
		                                 Audio422051_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.FILENAME", "Audio422051_playlist.json");
		Audio422051_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hands the manager a playlist built from the path, policy, modes and id, together with the
	 * four resource array ids to expand, and asks it to save afterwards. The result arrives as
	 * PLAYLIST_EXPANDED or as an ERROR with ERROR_EXPANDING; both stop the spinner started here.
	 */
	private void expandPlaylist() {
		final Intent intent =
			new Intent("com.mivorio.dev763603.app852071.Audio422051.PlaylistManager.action.EXPAND", null, getApplicationContext(),
			           Audio422051_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio422051/playlist_852071_763603_422051";
		expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = this.getClass().getName();
		Audio422051_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.FILES_RES_ID",
		                R.array.Audio422051_track_files);
		intent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.TITLES_RES_ID",
		                R.array.Audio422051_track_titles);
		intent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		                R.array.Audio422051_track_descriptions);
		intent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		                R.array.Audio422051_track_types);
		intent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.FILENAME", "Audio422051_playlist.json");
		intent.putExtra("com.mivorio.dev763603.app852071.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, together with the
	 * playlist's player state and current index; commit writes synchronously.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			final int firstCompletelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			final int index = firstCompletelyVisible != -1 ? firstCompletelyVisible : 0;

			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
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

	/**
	 * Without a menu item yet, only the request is remembered; onCreateOptionsMenu calls this
	 * again once the item exists.
	 */
	private void startRefreshProgress() {
		MenuItem item = refreshItem;
		if (item != null) {
			MenuItemCompat.expandActionView(item);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	private void stopRefreshProgress() {
		MenuItem item = refreshItem;
		if (item != null) {
			MenuItemCompat.collapseActionView(item);
		}
		refreshInProgress = false;
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
	 * the cache task, unbinds the service and unregisters all three receivers, mirroring onStart.
	 */
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio422051_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		final CacheSyncTask task = cacheSyncTask;
		if (task != null) {
			task.cancel(true);
			cacheSyncTask = null;
		}

		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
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

		// Dropping the cached views makes later calls look them up again; with titleText null,
		// updatePlayerUi reloads the title from the service.
		titleText = null;
		seekBar = null;
		stopRefreshProgress();
	}

	private void startBlinking() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	/**
	 * Does nothing until currentTimeText has been looked up, since there is no text to make
	 * visible.
	 */
	private void stopBlinking() {
		if ((blinkController != null) && (currentTimeText != null)) {
			blinkController.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private boolean isPlayingThisPlaylist() {
		return (audioService != null) &&
		       (playlist != null) &&
		       playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Exactly one of play and pause is visible: pause shows only while this playlist is playing.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		final boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * When the service plays this playlist, the seek bar is enabled and, once the player is
	 * prepared, set to the track's duration and position. A missing title is filled in, and while
	 * playing, progressUpdater is scheduled one second later. Otherwise every control resets to
	 * idle: a disabled seek bar, 0:00 times, the no-track title and no blinking.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				final boolean playerPrepared = audioService.isPrepared();
				if (playerPrepared) {
					seekBar.setMax(audioService.getDuration());
					if ((titleText == null) || (statusText == null) ||
					    statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					final int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					final int totalTime = audioService.getDuration();
					setTotalTimeText(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only while this playlist is playing; programmatic
				// progress updates leave the player alone.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && (audioService != null)) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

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
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			return;
		}
	}

	/**
	 * Binds the service with BIND_AUTO_CREATE, which creates it if needed. Registers the receivers
	 * for service, ringtone and playlist broadcasts, each only if not already registered.
	 * updatePlayerUi runs before the connection arrives, so the bar shows its idle state until
	 * onServiceConnected refreshes it.
	 */
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if ((!audioBound) && (!bindRequested)) {
			bindRequested = true;
			final Intent intent = new Intent("com.mivorio.dev763603.app852071.audio.action.START", null, this,
			                                 AudioService.class);
			intent.putExtra("com.mivorio.dev763603.app852071.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev763603.app852071.broadcast.STATE_CHANGED");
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
			final IntentFilter filter = new IntentFilter("com.mivorio.dev763603.app852071.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev763603.app852071.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev763603.app852071.Audio422051.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev763603.app852071.Audio422051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev763603.app852071.Audio422051.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev763603.app852071.Audio422051.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev763603.app852071.Audio422051.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updatePlayerUi();
	}

	/**
	 * Moves the seek bar and time text every second, and re-posts itself only while the service is
	 * playing, so a pause or stop ends the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * A single Toast is reused, so quick mode changes replace its text rather than queue new
	 * toasts.
	 */
	private void showToast(final String toastText) {
		if ((toastText != null) && (toastText.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * statusText is updated even without a title view, since the receiver, the share action and
	 * the saved state read it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleText == null) {
			titleText = (TextView)findViewById(R.id.track_title);
		}
		if (titleText != null) {
			titleText.setText(title);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}

	/**
	 * The list position is stored each time the screen leaves the foreground, for refreshAdapter
	 * to restore.
	 */
	protected void onPause() {
		super.onPause();

		saveListPosition();

		retainingInstance = false;
	}

	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The refresh item stays only while needsRefresh is set, and a spinner requested before the
	 * menu existed starts now.
	 */
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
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

		if (needsRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				startRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu item that matches each stored mode; repeat defaults to the off item.
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			final SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				final MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
				                                              R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				int checkedId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				final MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Refresh saves the list position before re-expanding, so the list returns to the same place.
	 * The shuffle items leave consumed false, so they are also passed to the superclass; the
	 * repeat items count as consumed only when a playlist exists.
	 */
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean consumed = false;
		int menuItemId = item.getItemId();

		switch (menuItemId) {
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				consumed = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				consumed = false;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				consumed = false;
				break;

			case R.id.stop:
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, Audio422051.this,
					                                 audioService.getClass());
					startService(intent);
				}
				consumed = true;
				break;

			case R.id.repeat_mode_off:
				consumed = false;
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;

			case R.id.repeat_mode_single:
				consumed = false;
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;

			case R.id.repeat_mode_all:
				consumed = false;
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;

			// Prefers the service's now-playing text when the player is prepared, adding the uri
			// for remote items. Otherwise it uses the local current item, and as a last resort a
			// text built from the app label.
			case R.id.share:
				String statusText = "";
				if ((audioService != null) && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					if ((trackTitle != null) && (trackTitle.length() > 0)) {
						if (!trackTitle.equals(getString(R.string.no_track))) {
							statusText = getString(R.string.listening_to, trackTitle);
						}
					}

					final AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && audioItem.isRemote()) {
						if (statusText.length() > 0) {
							statusText = statusText + " ";
						}
						statusText = statusText + audioItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					statusText = getNowPlayingText(playlist.getCurrentItem());
				}
				if (statusText.length() == 0) {
					statusText = getString(R.string.listening_to,
					                       AppLabels.getLabel(Audio422051.this, accentColor));
				}
				final String subject = statusText;

				final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, subject);
				startActivity(sharingIntent);

				consumed = true;
				break;

			default:
				consumed = false;
				break;
		}

		// An unconsumed item goes to the superclass.
		return consumed ? true : (super.onOptionsItemSelected(item) ? true : false);
	}

	/**
	 * The local playlist is shuffled first so the service's copy can take the same order. If there
	 * is no local playlist or the service's list is not in its order, the service playlist shuffles itself. The mode is
	 * persisted by name.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioPlaylist =
			(audioService != null) ?
			audioService.getPlaylist() : null;
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if ((playlist == null) || !audioPlaylist.isSameAs(playlist)) {
					audioPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * The service gets the mode through setRepeatMode, while the local playlist's field is set
	 * directly. The mode is committed by name for getRepeatMode, and a toast is shown when text is
	 * given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * Sets the local index, then looks the item up through the adapter, so nothing is sent without
	 * an adapter, an item at that index and a service. The PLAY intent carries the index. If the
	 * service is not bound yet, it is bound with the same intent, and the UI waits for
	 * onServiceConnected.
	 */
	private void playTrack(int currentTrackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(currentTrackIndex);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem audioItem = (adapter != null) ? (AudioItem)adapter.getItem(
			currentTrackIndex) : null;
		if ((audioItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, Audio422051.this,
			                                 audioService.getClass());
			intent.putExtra("com.mivorio.dev763603.app852071.extra.TRACK_INDEX", currentTrackIndex);
			startService(intent);

			// Clearing titleText makes updatePlayerUi fetch the new track's title.
			titleText = null;

			if (!audioBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlayerUi();
		}
	}

	/**
	 * SHUFFLE only recolours the icon; SEQUENTIAL and any other mode restore the plain shuffle
	 * icon in the off colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS and OFF use the plain repeat icon and are
	 * told apart by the on and off colours.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator
						.setColorFilter(
							ThemeUtils.getAttrColor(this,
							                        R.attr.colorPrimary));
					repeatIndicator.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Needs mounted external storage and a valid item that is not a live stream; a ringtone also
	 * needs telephony. The item, the playlist folder and the type go to SetRingtoneService, and
	 * SetRingtoneReceiver listens for its RINGTONE_SET and ERROR broadcasts.
	 */
	private void setAsSound(final int index, final int toneType) {
		String mountState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(mountState)) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}

				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(Audio422051.this,
						               getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(toneType)),
						               Toast.LENGTH_LONG).show();
						return;
					} else {
						final boolean telephony = hasTelephony();
						if (telephony ||
						    (toneType != RingtoneManager.TYPE_RINGTONE)) {
							final Intent serviceIntent =
								new Intent(Audio422051.this, SetRingtoneService.class);
							serviceIntent.putExtra("com.mivorio.dev763603.app852071.SetRingtoneService.AUDIO_ITEM", audioItem);
							final String folder = playlist.folder;
							serviceIntent.putExtra("com.mivorio.dev763603.app852071.SetRingtoneService.AUDIO_FOLDER", folder);
							serviceIntent.putExtra("com.mivorio.dev763603.app852071.SetRingtoneService.RINGTONE_TYPE",
							                       toneType);
							startService(serviceIntent);
							return;
						} else {
							Toast.makeText(Audio422051.this,
							               R.string.unable_to_set_ringtone_on_wifi,
							               Toast.LENGTH_LONG).show();
							return;
						}
					}
				}

				Toast.makeText(Audio422051.this, R.string.error_could_not_get_selected_item,
				               Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(Audio422051.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
				     .show();
			}
		} else {
			Toast.makeText(Audio422051.this,
			               getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(toneType)),
			               Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Any type other than the three RingtoneManager constants throws IllegalArgumentException; the
	 * callers here pass only those three.
	 */
	private String getRingtoneTypeName(int toneType) {
		int typeDescriptionResId = 0;
		switch (toneType) {
			case RingtoneManager.TYPE_ALARM:
				typeDescriptionResId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeDescriptionResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				typeDescriptionResId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + toneType);
		}

		return getString(typeDescriptionResId);
	}

	protected void onUserLeaveHint() {
	}

	/**
	 * The request code is the pending type. A grant sets the sound for the saved index, while a
	 * denial or an empty result array does nothing. The pending fields are cleared in every case,
	 * including codes passed on to the superclass.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
	                                       int[] grantResults) {
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager
					.PERMISSION_GRANTED)) {
					setAsSound(pendingPermissionAction, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager
					.PERMISSION_GRANTED)) {
					setAsSound(pendingPermissionAction, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager
					.PERMISSION_GRANTED)) {
					setAsSound(pendingPermissionAction, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionType = -1;
		pendingPermissionAction = -1;
	}
}
