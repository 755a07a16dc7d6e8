/*
 * Drives AudioService under Robolectric. setUp builds one service through a ServiceController and
 * registers a local receiver that turns every STATE_CHANGED, POSITION_CHANGED, TRACK_CHANGED and
 * ERROR broadcast into a string in broadcasts, in arrival order. Tests install a playlist whose
 * remote tracks are registered with ShadowMediaPlayer, send play, pause, next, previous and stop
 * through command, and move the main looper's fake clock with idle. The clock carries the shadow
 * player through preparation, playback, completion and scheduled errors. Nothing advances between
 * idle calls, so every assertion sees the player frozen at a known millisecond.
 */
package com.mivorio.dev763603.app852071;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Both ids are also activity class names: the notification must reopen SCREEN, and playlist()
	 * puts the text after the last dot into each track URI, so the two playlists' tracks get
	 * separate media info.
	 */
	private static final String SCREEN = "com.mivorio.dev763603.app852071.Audio421123";
	private static final String OTHER_SCREEN = "com.mivorio.dev763603.app852071.Audio422048";

	private final Application context = RuntimeEnvironment.getApplication();
	/** The broadcasts in order, as "STATE_CHANGED Playing", "ERROR message", "POSITION_CHANGED 3000" ... */
	private final List<String> broadcasts = new ArrayList<>();
	/**
	 * Kept so every command reaches the same service instance through withIntent and startCommand.
	 */
	private ServiceController<AudioService> controller;
	private AudioService service;

	@Before
	public void setUp() {
		IntentFilter filter = new IntentFilter(AudioService.STATE_CHANGED);
		filter.addAction(AudioService.POSITION_CHANGED);
		filter.addAction(AudioService.TRACK_CHANGED);
		filter.addAction(AudioService.ERROR);
		// A filter accepts an intent only if it lists every category the intent carries, so adding
		// the default category lets broadcasts that carry it still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// The record starts with the action's text after its last dot, so an action ending
				// in .STATE_CHANGED is recorded as STATE_CHANGED.
				String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
				// The value is the state if present, else the error message, else the seek
				// position, with -1 when that is absent too; TRACK_CHANGED carries none of these,
				// which is why it is recorded as TRACK_CHANGED -1.
				String value = intent.hasExtra(AudioService.EXTRA_STATE) ? intent.getStringExtra(AudioService.EXTRA_STATE)
						: intent.hasExtra(AudioService.EXTRA_ERROR_MESSAGE) ? intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE)
						: String.valueOf(intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));
				broadcasts.add(name + " " + value);
			}
		}, filter);
		// create() runs only onCreate; no start command reaches the service until a test calls
		// command.
		controller = Robolectric.buildService(AudioService.class).create();
		service = controller.get();
	}

	/** Remote tracks t0, t1 ... of one second each, prepared in 100 ms (the host's part: the shadow player never connects). */
	private static Playlist playlist(String id, int tracks) {
		String[] uris = new String[tracks];
		String[] titles = new String[tracks];
		for (int i = 0; i < tracks; i++) {
			uris[i] = "http://127.0.0.1/" + id.substring(id.lastIndexOf('.') + 1) + "/t" + i + ".mp3";
			titles[i] = "t" + i;
			// Each URI is registered statically as MediaInfo(1000, 100), a 1000 ms track that
			// takes 100 ms to prepare, so a play reaches Playing after idle(100) and completes
			// 1000 ms later.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uris[i]), new MediaInfo(1000, 100));
		}
		return new Playlist.PlaylistExpander(id, "Audio/list").expand(uris, titles, new String[0], new String[0]).build();
	}

	/**
	 * Delivers an explicit start intent, with the track index only when one is given, then runs
	 * what it posted without moving the clock; every call reuses startId 1.
	 */
	private void command(String action, Integer index) {
		Intent intent = new Intent(action, null, context, AudioService.class);
		if (index != null) {
			intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
		}
		controller.withIntent(intent).startCommand(0, 1);
		idle(0);
	}

	/**
	 * Advances the main looper's fake clock by millis and runs every message due by then; idle(0)
	 * only drains what is already due.
	 */
	private void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The states broadcast since the last call. */
	private List<String> states() {
		List<String> states = new ArrayList<>();
		for (String b : broadcasts) {
			if (b.startsWith("STATE_CHANGED ")) {
				// 14 is the length of "STATE_CHANGED " with its space, leaving just the state
				// name.
				states.add(b.substring(14));
			}
		}
		// All records are cleared, not only states, so later checks see only later events.
		broadcasts.clear();
		return states;
	}

	@Test
	public void playsATrackByIndexPausesResumesSeeksAndStops() {
		Playlist list = playlist(SCREEN, 2);
		service.setPlaylist(list);
		command(service.getPlayAction(), 1);
		assertEquals(AudioService.PlayerState.Preparing, service.getState());
		// Until preparation ends, duration and position both report -1.
		assertEquals(-1, service.getDuration());
		assertEquals(-1, service.getCurrentPosition());
		// After the 100 ms preparation the track plays and its 1000 ms duration is known.
		idle(100);
		assertTrue(service.isPlaying() && service.isPrepared() && service.isStreaming());
		assertEquals(1000, service.getDuration());
		idle(400);
		assertEquals(400, service.getCurrentPosition());
		assertEquals(1, list.getCurrentIndex());
		assertEquals("t1", service.getNowPlayingText());
		assertEquals(Arrays.asList("STATE_CHANGED Preparing", "TRACK_CHANGED -1", "STATE_CHANGED Playing"), broadcasts);
		// In the foreground, with a notification that reopens the playlist's screen without autoplay.
		Notification notification = shadowOf(service).getLastForegroundNotification();
		Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(SCREEN, screen.getComponent().getClassName());
		assertTrue(screen.getBooleanExtra(AudioService.FROM_NOTIFICATION, false));
		// The default 0 shows that the -1 was put on the intent explicitly.
		assertEquals(-1, screen.getIntExtra(AudioService.AUTO_PLAY_TRACK, 0));
		// Cleared so the next list holds only what pause and the later steps broadcast.
		broadcasts.clear();

		command(service.getPauseAction(), null);
		// 300 ms pass while paused, and the position stays at 400.
		idle(300);
		assertTrue(service.isPaused());
		assertEquals(400, service.getCurrentPosition());
		// Playing the paused track resumes it where it was.
		command(service.getPlayAction(), 1);
		idle(100);
		// Resumed at 400, plus 100 ms of play, gives 500 rather than a restart from 0.
		assertEquals(500, service.getCurrentPosition());
		service.seekTo(800);
		// idle(0) delivers the POSITION_CHANGED broadcast, which LocalBroadcastManager posts to
		// the main looper.
		idle(0);
		assertEquals(Arrays.asList("STATE_CHANGED Paused", "STATE_CHANGED Playing", "POSITION_CHANGED 800"), broadcasts);
		broadcasts.clear();

		command(service.getStopAction(), null);
		assertTrue(service.isStopped());
		assertFalse(service.isPrepared());
		assertEquals(-1, service.getCurrentPosition());
		// Only Stopped, since broadcasts was cleared after the seek.
		assertEquals(Arrays.asList("Stopped"), states());
		assertTrue(shadowOf(service).isForegroundStopped());
		// Stop also leaves the foreground and stops the service itself.
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void nextPreviousAndTheEndOfATrackByTheRepeatMode() {
		Playlist list = playlist(SCREEN, 3);
		service.setPlaylist(list);
		command(service.getPlayAction(), 0);
		idle(100);
		command(service.getNextAction(), null);
		assertEquals(1, list.getCurrentIndex());
		command(service.getPreviousAction(), null);
		idle(100);
		assertEquals(0, list.getCurrentIndex());
		assertEquals("t0", service.getCurrentItem().title);
		// Next is sent while t0 plays, and previous is sent while t1 still prepares, so two
		// Preparing states follow each other before Playing.
		assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Preparing", "Playing"), states());

		// OFF: the next track follows; after the last one the service stops there.
		idle(1000);
		// t0 was already prepared, so its remaining 1000 ms end it and index 1 starts preparing.
		assertEquals(1, list.getCurrentIndex());
		// 100 ms of preparation plus 1000 ms of play for t1, then the same for t2; index 2 is the
		// last, so the index stays there and the service stops.
		idle(100 + 1000 + 100 + 1000);
		assertEquals(2, list.getCurrentIndex());
		assertTrue(service.isStopped());
		// ONE_TRACK: the track plays again.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		command(service.getPlayAction(), 1);
		idle(100 + 1000);
		assertEquals(1, list.getCurrentIndex());
		// 100 + 1000 ms is t1's preparation and play; the repeat starts a new preparation at once.
		assertEquals(AudioService.PlayerState.Preparing, service.getState());
		// ALL_TRACKS: after the last track the first one plays.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// setRepeatMode writes through to the playlist's own repeatMode field.
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, list.repeatMode);
		command(service.getPlayAction(), 2);
		// t2 prepares and ends, then index 0 needs its own 100 ms preparation before it plays.
		idle(100 + 1000 + 100);
		assertEquals(0, list.getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void aPlayIntentForAnotherPlaylistLoadsItAndPlaysItOnceLoaded() throws Exception {
		service.setPlaylist(playlist(SCREEN, 1));
		// The manager's actions and broadcasts are this prefix plus action.LOAD or
		// broadcast.PLAYLIST_NOT_LOADED.
		final String prefix = "com.mivorio.dev763603.app852071.Audio422048.PlaylistManager.";
		Intent play = new Intent("com.mivorio.dev763603.app852071.audio.action.PLAY", null, context, AudioService.class);
		play.putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
		play.putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
		play.putExtra(AudioService.EXTRA_PLAYLIST_ID, OTHER_SCREEN);
		play.putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, prefix);
		play.putExtra(AudioService.EXTRA_TITLE, "t1");
		Intent load = new Intent(prefix + "action.LOAD").setClassName(context, OTHER_SCREEN + "_PlaylistManager");
		// A service PendingIntent, so firing it shows up among the shadow context's started
		// services.
		play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
		controller.withIntent(play).startCommand(0, 1);
		idle(0);
		// The service fired the load intent instead of playing the SCREEN playlist it already
		// held.
		assertEquals(prefix + "action.LOAD", shadowOf(context).getNextStartedService().getAction());
		assertEquals(AudioService.PlayerState.Preparing, service.getState());
		// Before any playlist arrives, the state is Preparing and the shown text is the title sent
		// with the intent.
		assertEquals("t1", service.getNowPlayingText());

		// The manager hands over the playlist from its worker thread (Audio422048_PlaylistManager is not in the build yet).
		final Playlist loaded = playlist(OTHER_SCREEN, 2);
		// The hand-over is called off the main thread; join makes sure it returned before
		// idle(100) runs what it posted and the 100 ms preparation of track 1.
		Thread manager = new Thread(new Runnable() {
			@Override
			public void run() {
				AudioService.onPlaylistLoaded(loaded);
			}
		});
		manager.start();
		manager.join();
		idle(100);
		assertSame(loaded, service.getPlaylist());
		// The requested index 1 is applied to the loaded playlist.
		assertEquals(1, loaded.getCurrentIndex());
		assertTrue(service.isPlaying());
		// The first Preparing is the wait for the load and the second the preparation of track 1;
		// nothing earlier broadcast a state.
		assertEquals(Arrays.asList("Preparing", "Preparing", "Playing"), states());

		// A load that ends without a playlist ends the wait with an error.
		play.putExtra(AudioService.EXTRA_PLAYLIST_ID, SCREEN);
		controller.withIntent(play).startCommand(0, 2);
		LocalBroadcastManager.getInstance(context).sendBroadcast(
				new Intent(prefix + "broadcast.PLAYLIST_NOT_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
		idle(0);
		assertTrue(service.isStopped());
		assertEquals(Arrays.asList("STATE_CHANGED Preparing", "STATE_CHANGED Stopped",
				"ERROR " + context.getString(R.string.error_playlist_not_loaded)), broadcasts);
	}

	@Test
	public void aFailingStreamIsRetriedFromItsPositionThenReportedAndAMissingAssetIsReported() {
		Playlist list = playlist(SCREEN, 1);
		// The shadow player raises an error (what 1, extra -1004) when playback of this track
		// reaches 600 ms.
		ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(list.getItemUri(0))).scheduleErrorAtOffset(600, 1, -1004);
		service.setPlaylist(list);
		command(service.getPlayAction(), 0);
		// 100 ms of preparation plus 500 ms of play.
		idle(100 + 500);
		assertEquals(500, service.getCurrentPosition());
		// The next 100 ms reach the error at 600, and the service counts its first retry.
		idle(100);
		assertEquals(1, service.retryCount);
		idle(100);
		assertTrue(service.isPlaying());
		// The retry prepares for 100 ms and resumes at 500 rather than from 0.
		assertEquals(500, service.getCurrentPosition());
		// Two more retries, then the error is reported.
		idle(3 * 200);
		assertEquals(3, service.retryCount);
		assertTrue(service.isStopped());
		String error = "ERROR " + context.getString(R.string.error_unable_to_play_track);
		assertEquals(error, broadcasts.get(broadcasts.size() - 1));

		broadcasts.clear();
		// A one-track playlist holding only a bare file name that the assets don't provide.
		service.setPlaylist(new Playlist.PlaylistExpander(SCREEN, "Audio421123/list")
				.expand(new String[] {"missing.mp3"}, new String[0], new String[0], new String[0]).build());
		command(service.getPlayAction(), 0);
		// With no idling beyond command's own, the play fails at once with Stopped and the same
		// error.
		assertEquals(Arrays.asList("STATE_CHANGED Stopped", error), broadcasts);
	}
}
