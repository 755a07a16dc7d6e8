/*
 * Screens send PLAY, PAUSE, STOP, NEXT and PREVIOUS through onStartCommand, and the MediaPlayer
 * callbacks come back to the same service. The playlist managers' worker threads reach the
 * instance only through the static running field and the static hooks. A play request for a
 * playlist the service does not hold fires that playlist's load PendingIntent and waits, keyed by
 * pendingPlaylistId, until onPlaylistLoaded posts playLoaded to the main handler or a manager
 * failure broadcast ends the wait. startTrack builds a fresh player for every track, and
 * onPrepared then starts it only if the state is still Preparing. Every state change goes through
 * setState, which broadcasts the state and refreshes the foreground notification.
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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The playback service. The screens bind to it and hand it their playlist; the playlist managers
 * tell it of a playlist they loaded or expanded.
 *
 * It plays one track at a time through a MediaPlayer, on the main thread: an asset under the
 * playlist's folder, or a file path or address. At the end of a track it moves on by the
 * playlist's repeat mode (Playlist.next); the shuffle mode is the playlist's own order. Each
 * change is sent as a local broadcast, and while a track is on it runs in the foreground with a
 * notification that reopens the playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/** The player's state; the names are sent in broadcasts and stored, so they stay as they are. */
	public enum PlayerState { Preparing, Playing, Paused, Stopped }

	private static final String PREFIX = "com.mivorio.dev763603.app852071.";

	/** The screens bind with START; the other actions are commands sent with startService. */
	static final String ACTION_START = PREFIX + "audio.action.START";
	static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	/**
	 * The manager's action prefix; awaitPlaylist builds from it the failure broadcast names it
	 * listens for.
	 */
	static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_TITLE = PREFIX + "extra.TITLE";

	static final String STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	static final String NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	static final String TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	static final String ERROR = PREFIX + "broadcast.ERROR";

	static final String EXTRA_STATE = PREFIX + "extra.STATE";
	static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

	/** The launch extras a screen reads (plain keys, without the package prefix). */
	static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
	static final String FROM_NOTIFICATION = "fromNotification";

	/**
	 * The playlist managers' broadcasts are named from the prefix a play intent brings, but their
	 * extras have one shared key each, never built from that prefix.
	 */
	private static final String MANAGER_EXTRA_STATUS = PREFIX + "PlaylistManager.extra.STATUS";

	/** How often a failing stream is prepared again before the error is reported. */
	private static final int MAX_RETRIES = 3;
	private static final String CHANNEL_ID = "audio_playback";

	/** The running instance, set in onCreate and cleared in onDestroy; the managers reach it from their worker threads. */
	private static volatile AudioService running;

	/**
	 * Volatile because worker threads read and replace it in takeUp; main-thread methods copy it
	 * into a local once, so a swap during a method does not mix two lists.
	 */
	private volatile Playlist playlist;

	/** How often the current stream was prepared again after an error; the screens reset it on each hand-over. */
	public int retryCount;
	/** Whether the next preparation of the track goes on from resumePosition; a retry sets it, the screens clear it. */
	private boolean autoResume;
	/** The last position read from the player, in milliseconds. */
	private int resumePosition;

	/**
	 * Bound to the main looper, so work posted from a manager's worker thread runs where the
	 * player is used.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	/**
	 * Set in onPrepared and cleared in releasePlayer; duration, position and seek ask the player
	 * only while it is true.
	 */
	private boolean prepared;
	private PlayerState state = PlayerState.Stopped;
	private AudioItem currentItem;
	/** The PLAYER_TYPE the screens send (PlayerType's ordinal); it goes back with each state. */
	private int playerType;

	/** A play request for another playlist, waiting for its manager to load it. */
	private volatile String pendingPlaylistId;
	private int pendingTrackIndex;
	/**
	 * Shown as the now-playing text while a requested playlist loads and no track is in the
	 * player.
	 */
	private String pendingTitle;
	private BroadcastReceiver loadFailureReceiver;

	/** A playlist manager loaded this playlist. */
	static void onPlaylistLoaded(final Playlist playlist) {
		// running is read once, so an onDestroy that clears it during these checks cannot null the
		// reference being used.
		final AudioService service = running;
		// The playlist a play request waits for is played on the main thread, where the player lives.
		if ((service != null) && (playlist != null) && (playlist.id != null) && playlist.id.equals(service.pendingPlaylistId)) {
			// The id check here runs on the worker thread; playLoaded checks again on the main
			// thread because the wait may be cancelled or replaced before the post runs.
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					service.playLoaded(playlist);
				}
			});
			return;
		}
		// A loaded playlist that no request waits for is handled like an expansion.
		takeUp(playlist);
	}

	/** A playlist manager expanded a playlist; it passes the expanded playlist. */
	static void onPlaylistExpanded(Playlist playlist) {
		takeUp(playlist);
	}

	/**
	 * A running service whose playlist is the same playlist (by id) takes up the given version,
	 * with the track it is on kept current. A version with no tracks leaves the service's list as
	 * it is.
	 */
	private static void takeUp(Playlist newPlaylist) {
		final AudioService service = running;
		if ((service == null) || (newPlaylist == null) || (newPlaylist.size() == 0)) {
			return;
		}
		// Locking the service serialises takeUp calls from different manager threads, so two
		// versions cannot both pass the checks and overwrite each other.
		synchronized (service) {
			final Playlist current = service.playlist;
			// Only another object with the same playlist identity is taken up; the very object
			// already held needs nothing.
			if ((current == null) || (current == newPlaylist) || !current.isSamePlaylist(newPlaylist)) {
				return;
			}
			final AudioItem item = current.getCurrentItem();
			if (item != null) {
				// The uri fallback keeps the current track when the new version changed its title
				// or description, which equals would reject.
				int index = newPlaylist.indexOf(item);
				newPlaylist.setCurrentIndex((index != -1) ? index : newPlaylist.indexOfUri(item.uri));
			}
			service.setPlaylist(newPlaylist);
		}
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	public PlayerState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	/** The player holds a prepared track, so its duration and position are known. */
	public boolean isPrepared() {
		return prepared;
	}

	/** The track comes over the network rather than from the app. */
	public boolean isStreaming() {
		return (player != null) && (currentItem != null) && currentItem.isRemote();
	}

	/** The track in the player (it stays after a stop), or null. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** The current track's title (its uri if it has none); "" without a track. */
	public String getNowPlayingText() {
		final AudioItem item = currentItem;
		if (item == null) {
			return (pendingTitle != null) ? pendingTitle : "";
		}
		return ((item.title != null) && (item.title.length() > 0)) ? item.title : item.uri;
	}

	/** @return the duration in milliseconds, or -1 while no track is prepared */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	/** @return the position in milliseconds, or -1 while no track is prepared */
	public int getCurrentPosition() {
		if (!prepared) {
			return -1;
		}
		// Each read also refreshes resumePosition, so a later retry resumes from the last known
		// point.
		resumePosition = player.getCurrentPosition();
		return resumePosition;
	}

	/** Seeks the prepared track; the new position is broadcast. */
	public void seekTo(int position) {
		if (prepared) {
			player.seekTo(position);
			resumePosition = position;
			broadcast(new Intent(POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		final Playlist list = playlist;
		// With no playlist the modes read as OFF and SEQUENTIAL, and setRepeatMode does nothing.
		return (list != null) ? list.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		final Playlist list = playlist;
		if (list != null) {
			list.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		final Playlist list = playlist;
		return (list != null) ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
		// running is published last, after broadcastManager exists, because the static hooks may
		// use the instance from other threads right away.
		running = this;
	}

	@Override
	public void onDestroy() {
		// A newer instance that already set running is left in place.
		if (running == this) {
			running = null;
		}
		cancelPendingLoad();
		releasePlayer();
		// Posted playLoaded runnables are dropped, so none runs after the service is destroyed.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Without the extra, the earlier player type is kept.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or one with no action does nothing; START_NOT_STICKY asks the system not
		// to restart the service with a null intent.
		final String action = (intent != null) ? intent.getAction() : null;
		if (action == null) {
			return START_NOT_STICKY;
		}
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		if (ACTION_PLAY.equals(action)) {
			onPlay(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			// STOP also ends a wait for a playlist, so a late load does not start playback.
			cancelPendingLoad();
			halt();
		} else if (ACTION_NEXT.equals(action)) {
			final Playlist list = playlist;
			// NEXT and PREVIOUS change tracks only when the playlist actually moved.
			if ((list != null) && list.next(Playlist.AdvanceReason.MANUAL)) {
				startTrack(list.getCurrentItem());
			}
		} else if (ACTION_PREVIOUS.equals(action)) {
			final Playlist list = playlist;
			if ((list != null) && list.previous()) {
				startTrack(list.getCurrentItem());
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * Plays TRACK_INDEX of the service's playlist. A request naming another playlist by id that
	 * carries its manager's load PendingIntent sends it and plays the track once the manager has
	 * loaded that playlist (onPlaylistLoaded).
	 */
	private void onPlay(Intent intent) {
		final Playlist list = playlist;
		// Without TRACK_INDEX, the playlist's current track plays, or index 0 when there is no
		// playlist.
		final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, (list != null) ? list.getCurrentIndex() : 0);
		final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		// A request waits only if it has both an id and a load intent and the id differs from the
		// held playlist's; a request for the held playlist plays at once.
		if ((playlistId != null) && (loadIntent != null) && ((list == null) || !playlistId.equals(list.id))) {
			awaitPlaylist(playlistId, index, intent.getStringExtra(EXTRA_TITLE),
					intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX), loadIntent);
			return;
		}
		// A direct play drops any earlier wait, so a later load of that playlist is not played.
		cancelPendingLoad();
		play(index);
	}

	private void awaitPlaylist(String playlistId, int index, String title, String managerPrefix, PendingIntent loadIntent) {
		cancelPendingLoad();
		// With the player released and currentItem null, getNowPlayingText shows pendingTitle
		// during the wait.
		releasePlayer();
		currentItem = null;
		pendingTitle = title;
		pendingTrackIndex = index;
		pendingPlaylistId = playlistId;
		if (managerPrefix != null) {
			// A load that ends without a playlist ends the wait.
			IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(managerPrefix + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loadFailureReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					final String status = intent.getStringExtra(MANAGER_EXTRA_STATUS);
					// The wait ends on PLAYLIST_NOT_LOADED, or on an ERROR broadcast whose status
					// is ERROR_LOADING or CANCELLED_LOADING; an ERROR with any other status keeps
					// waiting.
					if (intent.getAction().endsWith("broadcast.PLAYLIST_NOT_LOADED")
							|| PlaylistStatus.ERROR_LOADING.name().equals(status)
							|| PlaylistStatus.CANCELLED_LOADING.name().equals(status)) {
						cancelPendingLoad();
						fail(getString(R.string.error_playlist_not_loaded));
					}
				}
			};
			broadcastManager.registerReceiver(loadFailureReceiver, filter);
		}
		// Preparing puts the service in the foreground while it waits, and the notification opens
		// the pending playlist's screen.
		setState(PlayerState.Preparing);
		broadcastNowPlayingText();
		try {
			// If the PendingIntent was cancelled, send throws, and the wait fails at once with the
			// not-loaded message.
			loadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			cancelPendingLoad();
			fail(getString(R.string.error_playlist_not_loaded));
		}
	}

	/** The playlist a play request waited for has come: it becomes the service's and its track plays. */
	private void playLoaded(Playlist loaded) {
		// The wait may have been cancelled or replaced between the post and this run.
		if (!loaded.id.equals(pendingPlaylistId)) {
			return;
		}
		// The index is taken before the wait is cleared.
		final int index = pendingTrackIndex;
		cancelPendingLoad();
		setPlaylist(loaded);
		play(index);
	}

	private void cancelPendingLoad() {
		pendingPlaylistId = null;
		pendingTitle = null;
		if (loadFailureReceiver != null) {
			broadcastManager.unregisterReceiver(loadFailureReceiver);
			loadFailureReceiver = null;
		}
	}

	/**
	 * Plays the track at index (the first one for an index outside the list). The track already
	 * in the player goes on: a paused one resumes, a playing or preparing one is left as it is.
	 */
	private void play(int index) {
		final Playlist list = playlist;
		if ((list == null) || (list.size() == 0)) {
			return;
		}
		// An index outside the list falls back to the first track: index 7 in a five-track list
		// plays track 0.
		if (!list.isValidIndex(index)) {
			index = 0;
		}
		final AudioItem item = list.getItem(index);
		// The same item at the same current index with a live player is not restarted; only a
		// paused one resumes.
		if ((player != null) && AudioItem.areSame(item, currentItem) && list.isCurrentIndex(index)) {
			if (state == PlayerState.Paused) {
				resume();
			}
			return;
		}
		list.setCurrentIndex(index);
		startTrack(item);
	}

	/** Prepares the track in a new player; onPrepared starts it. */
	private void startTrack(AudioItem item) {
		releasePlayer();
		// resumePosition survives only when the same item restarts (a retry), so onPrepared can
		// seek back to it.
		if (!AudioItem.areSame(item, currentItem)) {
			resumePosition = 0;
		}
		currentItem = item;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// A partial wake lock keeps the CPU running while the screen is off; this needs the
		// WAKE_LOCK permission.
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				final String folder = (playlist != null) ? playlist.folder : "";
				// Assets are opened relative to the playlist folder: folder "songs" and uri
				// "a.mp3" open "songs/a.mp3"; an empty folder uses the uri as it is.
				final AssetFileDescriptor fd = getAssets().openFd(folder.isEmpty() ? item.uri : (folder + "/" + item.uri));
				try {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					// The descriptor is closed in finally, even when setDataSource throws.
					fd.close();
				}
			} else {
				// An address, or a file by its path or file: uri.
				player.setDataSource(item.uri);
			}
		} catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
			// A bad source halts and broadcasts ERROR; no Preparing state is sent for this track.
			fail(getString(R.string.error_unable_to_play_track));
			return;
		}
		// The state is Preparing before prepareAsync, and onPrepared starts playback only if it is
		// still Preparing then.
		setState(PlayerState.Preparing);
		broadcast(new Intent(TRACK_CHANGED));
		broadcastNowPlayingText();
		player.prepareAsync();
	}

	private void resume() {
		if (prepared) {
			player.start();
			setState(PlayerState.Playing);
		} else {
			// Resuming before preparation has finished sets Preparing again, so onPrepared starts
			// the track.
			setState(PlayerState.Preparing);
		}
	}

	/** Pauses the track; one still preparing stays paused once it is prepared. */
	private void pause() {
		if (state == PlayerState.Playing) {
			player.pause();
			resumePosition = player.getCurrentPosition();
			setState(PlayerState.Paused);
		} else if ((state == PlayerState.Preparing) && (player != null)) {
			// A pause during preparation leaves Paused in place, so onPrepared prepares the track
			// but does not start it.
			setState(PlayerState.Paused);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Callbacks from a released player are ignored.
		if (mp != player) {
			return;
		}
		prepared = true;
		if (autoResume) {
			autoResume = false;
			// The seek happens only for a retry with a saved position, and never on a live stream,
			// which has no fixed timeline.
			if ((resumePosition > 0) && !currentItem.type.isLiveStream()) {
				mp.seekTo(resumePosition);
			}
		}
		if (state == PlayerState.Preparing) {
			mp.start();
			setState(PlayerState.Playing);
		}
	}

	/** At the end of a track the playlist moves on by its repeat mode; at its end the service stops. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != player) {
			return;
		}
		final Playlist list = playlist;
		// next decides by repeat mode; when it returns false the playlist is done and the service
		// halts.
		if ((list != null) && list.next(Playlist.AdvanceReason.COMPLETED)) {
			startTrack(list.getCurrentItem());
		} else {
			halt();
		}
	}

	/** A stream is prepared again, from where it was, up to MAX_RETRIES times; then the error is reported. */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp != player) {
			// Returning true marks the error as handled, so MediaPlayer does not go on to call
			// onCompletion.
			return true;
		}
		final AudioItem item = currentItem;
		// Only remote tracks retry; with MAX_RETRIES 3, the errors seen at counts 0, 1 and 2
		// retry, and the fourth error fails, since the count is not reset here.
		if ((item != null) && item.isRemote() && (retryCount < MAX_RETRIES)) {
			retryCount++;
			autoResume = true;
			startTrack(item);
		} else {
			fail(getString(R.string.error_unable_to_play_track));
		}
		return true;
	}

	/** Stops with the error: the ERROR broadcast follows Stopped, so a screen keeps showing the message. */
	private void fail(String message) {
		halt();
		broadcast(new Intent(ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	/** Releases the player and stops; the service ends once no screen is bound. */
	private void halt() {
		releasePlayer();
		setState(PlayerState.Stopped);
		// stopSelf ends a service that was started by commands; bound screens keep it alive.
		stopSelf();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		// prepared is cleared even when there was no player, so getters return -1 after any
		// release.
		prepared = false;
	}

	private void setState(PlayerState newState) {
		state = newState;
		// The player type goes with each state, so listeners can tell which kind of screen the
		// state belongs to.
		broadcast(new Intent(STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
		updateNotification();
	}

	private void broadcastNowPlayingText() {
		broadcast(new Intent(NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
	}

	private void broadcast(Intent intent) {
		// The DEFAULT category is added to every broadcast, so receivers whose filters name it
		// match.
		broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
	}

	/** In the foreground while preparing or playing; a paused track keeps its notification, a stop removes it. */
	private void updateNotification() {
		if (state == PlayerState.Stopped) {
			stopForeground(true);
			return;
		}
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon((state == PlayerState.Paused) ? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_arrow_black_24dp)
				.setContentTitle(getNowPlayingText())
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setOnlyAlertOnce(true)
				.setShowWhen(false);
		// The playlist's id is the class name of the screen that owns it.
		final Playlist list = playlist;
		// The pending id comes first, so during a wait the notification opens the screen of the
		// playlist being loaded.
		final String screen = (pendingPlaylistId != null) ? pendingPlaylistId : ((list != null) ? list.id : null);
		if (screen != null) {
			// No AutoPlayTrack: a screen plays it as soon as it binds, which would restart the track.
			final Intent intent = new Intent().setClassName(this, screen)
					.putExtra(AUTO_PLAY_TRACK, -1)
					.putExtra(FROM_NOTIFICATION, true)
					.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
			// extras; FLAG_IMMUTABLE is added from API 23.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | ((Build.VERSION.SDK_INT >= 23) ? PendingIntent.FLAG_IMMUTABLE : 0)));
		}
		final Notification notification = builder.build();
		if (state == PlayerState.Paused) {
			// stopForeground(false) lowers the service out of the foreground but keeps the
			// notification, and notify with the same id updates its icon.
			stopForeground(false);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(R.id.audio_playback_notification, notification);
		} else {
			startForeground(R.id.audio_playback_notification, notification);
		}
	}
}
