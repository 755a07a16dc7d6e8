/*
 * Drives Audio422131 under Robolectric through the ScreenTest helpers. It checks the screen's
 * views, toasts and dialogs against AudioService's state, the playlist manager's broadcasts and
 * stored status, and the sounds the ringtone service writes. setUp only makes every track last ten
 * seconds and opens the screen. Tests that listen to the manager or to SetRingtoneService make
 * their own recorders before the step they watch. host.run() is called where service or manager
 * work has to finish before the asserts, and persistence is checked by stopping or destroying the
 * controller and calling open() again.
 */
package com.mivorio.dev763603.app852071;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio422131 as a user drives it: rows, buttons, menus and the row menu, with AudioService and
 * the playlist manager run by the host. Its tracks: two asset tones, a remote tone, a live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio422131Test extends ScreenTest<Audio422131> {
	/**
	 * The manager's action prefix without its broadcast part; tests append broadcast. and the
	 * action name.
	 */
	private static final String MANAGER = TestSupport.P + "Audio422131.PlaylistManager.";

	public Audio422131Test() {
		super(Audio422131.class);
	}

	@Before
	public void setUp() {
		// The host's part: every track lasts ten seconds and is prepared at once.
		tracksLast(10000, 0);
		host = new ScreenHost();
		open();
	}

	/**
	 * The list's adapter, whose items are the tracks the screen plays; the track-info test changes
	 * one item's uri through it.
	 */
	private PlaylistAdapter adapter() {
		return (PlaylistAdapter) list().getAdapter();
	}

	@Test
	public void opensWithItsTitleAndPlaylist() {
		assertEquals("Audio 422131", screen.getTitle().toString());
		assertEquals(4, adapter().getItemCount());
		assertEquals("High tone", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
		assertEquals("A live stream", adapter().getItem(3).description);
		// No track chosen yet: placeholder title, play shown, seek bar disabled.
		assertEquals("No track", text(R.id.track_title));
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
		assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
	}

	@Test
	public void playsFromARowAndFromThePlayButton() {
		tapRow(1);
		assertEquals(AudioService.PlayerState.Playing, service().getState());
		assertEquals("High tone", text(R.id.track_title));
		// Ten seconds, as set by tracksLast(10000, 0).
		assertEquals("0:10", text(R.id.time_total));
		assertTrue(shown(R.id.pause) && !shown(R.id.play));
		// Only the played row is activated.
		assertTrue(row(1).isActivated() && !row(0).isActivated());

		// After a stop the play button plays the screen's current track again.
		click(R.id.stop);
		click(R.id.play);
		assertEquals(AudioService.PlayerState.Playing, service().getState());
		assertEquals("High tone", service().getCurrentItem().title);
	}

	@Test
	public void pausesAndResumes() {
		tapRow(0);
		// Two seconds in before the pause, so the resume check below can show that the position
		// was kept.
		wait(2000);
		click(R.id.pause);
		assertEquals(AudioService.PlayerState.Paused, service().getState());
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
		// the paused time blinks
		wait(500);
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

		click(R.id.play);
		assertEquals(AudioService.PlayerState.Playing, service().getState());
		// Resume continues from about 2000 ms rather than restarting, with 100 ms of slack
		// allowed.
		assertEquals(2000, service().getCurrentPosition(), 100);
		assertTrue(shown(R.id.pause) && shown(R.id.time_current));
	}

	@Test
	public void stopsFromTheMenu() {
		tapRow(0);
		menu(R.id.stop);
		assertEquals(AudioService.PlayerState.Stopped, service().getState());
		// A stop blanks the title and resets the clock to 0:00.
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
	}

	@Test
	public void nextAndPrevious() {
		tapRow(0);
		click(R.id.next);
		assertEquals("High tone", text(R.id.track_title));
		// A second next reaches the remote tone in row 2; prev then returns to row 1.
		click(R.id.next);
		assertEquals("Remote tone", service().getCurrentItem().title);
		click(R.id.prev);
		assertEquals("High tone", text(R.id.track_title));
		assertTrue(row(1).isActivated());
		assertEquals(AudioService.PlayerState.Playing, service().getState());
	}

	@Test
	public void seeksByDraggingTheBar() {
		tapRow(0);
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		// A quarter of ten seconds is 2500 ms; the bar may land within 100 ms of it, and the
		// service must sit exactly on the bar's value.
		drag(bar, 0.25f);
		assertEquals(2500, bar.getProgress(), 100);
		assertEquals(bar.getProgress(), service().getCurrentPosition());
		assertEquals(TimeFormatter.format(bar.getProgress()), text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatAreRememberedByTheNextScreen() {
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		// The repeat indicator's first click gives one-track repeat.
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		// Three more clicks come back to one-track repeat, so the indicator cycles through three
		// modes.
		click(R.id.indicator_repeat);
		click(R.id.indicator_repeat);
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());

		// A full teardown and a fresh screen; the modes are read from the service once a row
		// plays.
		controller.pause().stop().destroy();
		open();
		tapRow(0);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
		// Shuffle is a two-state toggle, so one click turns it off.
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
	}

	/** Asks for a row's track info; returns the info dialog's title, artist, album, year, stream and description ("" when hidden). */
	private String trackInfo(int position) throws Exception {
		// Row-menu item 6 is Track info; finish runs the screen's infoTask, and host.run() lets
		// its result reach the dialog.
		rowMenu(6, position);
		finish(screen.infoTask);
		host.run();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// showingTrackInfo is set while the info dialog is up and cleared after its positive
		// button closes it.
		assertTrue(dialog.isShowing() && screen.showingTrackInfo);
		// fields(dialog) gives the six texts named above, joined with | so one string can be
		// compared.
		String texts = String.join("|", fields(dialog));
		// The positive button closes the dialog, and host.run() lets the close take effect.
		dialog.findViewById(android.R.id.button1).performClick();
		host.run();
		assertFalse(screen.showingTrackInfo);
		// The host's part: Android prepares a managed dialog each time it is shown, Robolectric
		// only when it creates it, so the closed dialog is dropped for the next one.
		screen.removeDialog(2);
		// Multi-line texts, such as the stream block, are flattened with / so the expected strings
		// fit on one line.
		return texts.replace(System.getProperty("line.separator"), "/");
	}

	@Test
	public void showsTrackInfoOfALocalAnAssetAndALiveTrack() throws Exception {
		// The host's part: the remote file's tags.
		DataSource remote = DataSource.toDataSource(adapter().getItem(2).uri);
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Oscillators");
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		assertEquals("Remote tone|The Oscillators||2001||A tone on a server", trackInfo(2));
		// An asset without tags: its title and description.
		assertEquals("Low tone|||||Half a second at 330 Hz", trackInfo(0));

		// The live stream's status page, from a local stream server.
		TestSupport.Server server = new TestSupport.Server();
		try {
			// The status line is served wrapped in HTML, so the screen has to find the
			// comma-separated line inside it.
			String page = server.serve("/7.html", "text/html", "<html><body>12,1,40,100,9,128,Song of the hour</body></html>".getBytes("UTF-8"), false);
			adapter().getItem(3).uri = page.replace("/7.html", "/live");
			// From 12,1,40,100,9,128: listeners 12 with 9 unique, peak 40, maximum 100, bitrate
			// 128; the song name joins the title after a blank line, which shows here as //.
			assertEquals("Live radio//Song of the hour||||On the air/Listeners: 12 (9 unique)/Peak listeners: 40/"
					+ "Maximum listeners: 100/Bitrate: 128 kbit/s|A live stream", trackInfo(3));
		} finally {
			// Stopped even when an assert fails, so the server does not outlive the test.
			server.stop();
		}
	}

	@Test
	public void setsATrackAsRingtoneNotificationAndAlarmSound() throws Exception {
		// The host's part: mounted shared storage and the device's media store.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers a media store provider under the media authority for the ringtone service to
		// use.
		Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, "media");
		// Counts the ringtone service's answers, success or error.
		TestSupport.Recorder replies = new TestSupport.Recorder(SetRingtoneService.RINGTONE_SET, SetRingtoneService.ERROR);

		// Without the right to change system settings the screen asks for it first.
		allowWriteSettings(false);
		// Row-menu item 1 is the ringtone choice, here for row 1, High tone; the positive button
		// of the prompt that follows opens the system settings screen.
		rowMenu(1, 1);
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		host.run();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// The user allows it there; then the screen asks for the storage.
		allowWriteSettings(true);
		// Returning from settings with the right granted makes the screen ask for storage with
		// request code 1.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
		grantStorage();
		// Once storage is granted, host.run() lets the service copy the file and set it as the
		// default.
		host.run();
		assertSoundSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "high_tone.wav");

		// With both rights in place the notification and alarm choices need no prompts.
		rowMenu(2, 0);
		assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "low_tone.wav");
		rowMenu(3, 1);
		assertSoundSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "high_tone.wav");
		// One success answer per sound.
		assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), replies.actions());
		// A live stream is no system sound.
		rowMenu(3, 3);
		assertEquals("Unable to set the alarm sound: a live stream cannot be a system sound", ShadowToast.getTextOfLatestToast());
		// The live stream gets only a toast, and no fourth answer arrives.
		assertEquals(3, replies.intents.size());
	}

	private void assertSoundSet(int type, String folder, String name) throws Exception {
		// The default for the type now has a uri, and the copy in that type's public folder must
		// match the asset byte for byte.
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(host.app, type) != null);
		File copy = new File(Environment.getExternalStoragePublicDirectory(folder), name);
		// The asset path is resolved against the test process's working directory.
		assertArrayEquals(Files.readAllBytes(new File("src/main/assets/Audio422131/" + name).toPath()), Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void sharesARowAndTheTrackPlaying() {
		// Row-menu item 4 shares row 2; a remote track's text ends with its uri.
		rowMenu(4, 2);
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Listening to Remote tone " + adapter().getItem(2).uri, send.getStringExtra(Intent.EXTRA_TEXT));

		tapRow(1);
		menu(R.id.share);
		// An asset track's share text is its title alone.
		assertEquals("Listening to High tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshRebuildsTheExpandablePlaylist() {
		// Listens for the manager's expand results and errors, made before the refresh it watches.
		TestSupport.Recorder manager = new TestSupport.Recorder(MANAGER + "broadcast.PLAYLIST_EXPANDED", MANAGER + "broadcast.ERROR");
		tapRow(1);
		// The refresh happens while High tone plays.
		menu(R.id.refresh);
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), manager.actions());
		assertEquals(PlaylistStatus.SAVED, Audio422131_PlaylistManager.getStatus(screen));
		assertEquals(4, adapter().getItemCount());
		// The player goes on with the rebuilt list, on the same track.
		assertEquals(1, service().getPlaylist().getCurrentIndex());
		assertEquals("High tone", service().getCurrentItem().title);
		assertTrue(row(1).isActivated());
		// The real options menu's refresh item; its expanded action view is the progress.
		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		assertFalse(refresh.isActionViewExpanded());

		// The progress shows until the expand ends, also when it ends cancelled.
		screen.onOptionsItemSelected(refresh);
		assertTrue(refresh.isActionViewExpanded());
		// Sent asynchronously, so the main looper has to be idled before the progress state is
		// checked.
		LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(MANAGER + "broadcast.ERROR")
				.putExtra(TestSupport.P + "PlaylistManager.extra.STATUS", PlaylistStatus.CANCELLED_EXPANDING.name()));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(refresh.isActionViewExpanded());
	}

	@Test
	public void thePlaylistIsSavedAndLoadedBack() {
		tapRow(2);
		// Pause and stop, then host.run(): the playlist file must exist before the screen is
		// destroyed.
		controller.pause().stop();
		host.run();
		assertTrue(new File(host.app.getFilesDir(), "Audio422131_playlist.json").exists());
		controller.destroy();

		// Made before open() so the new screen's first answer is caught.
		TestSupport.Recorder manager = new TestSupport.Recorder(MANAGER + "broadcast.PLAYLIST_LOADED", MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
		open();
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), manager.actions());
		// Row 2, the track played last, is activated again after the load.
		assertTrue(row(2).isActivated());
		assertEquals(PlaylistStatus.SAVED, Audio422131_PlaylistManager.getStatus(screen));
	}
}
