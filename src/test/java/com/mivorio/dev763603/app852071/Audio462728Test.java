/*
 * Runs the Audio462728 screen against a fresh ScreenHost player in every test, acting only through
 * rows, buttons, the seek bar, options menus and context menus. It then checks the views, the
 * player service and the playlist manager's replies. setUp fixes how tracks behave before anything
 * opens: every track lasts 100000 ms and asset tones are told apart by their offset. The reply
 * recorder must exist before open(), so it also catches the replies sent while the screen first
 * builds its playlist.
 */
package com.mivorio.dev763603.app852071;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio462728 run as a user runs it: started from its launcher entry, driven through its views
 * and menus, on a screen tall enough to show all four rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h720dp")
public class Audio462728Test extends ScreenTest<Audio462728> {
	/**
	 * Prefix of the playlist manager's broadcast actions; the assertions compare only the trailing
	 * name, such as "PLAYLIST_SAVED".
	 */
	private static final String MANAGER = TestSupport.P + "Audio462728.PlaylistManager.";

	/**
	 * Tests clear its intents before an action so that the list holds only the replies to that
	 * action.
	 */
	private TestSupport.Recorder managerReplies;

	public Audio462728Test() {
		super(Audio462728.class);
	}

	@Before
	public void setUp() {
		// The host's part: every track lasts 100 seconds and is prepared at once; the asset tones
		// are told apart by their offset in the package.
		tracksLast(100000, 0);
		assetsByOffset();
		// Made before the host and open(), otherwise the start-up replies checked in
		// opensWithItsTitleAndPlaylist would be missed.
		managerReplies = new TestSupport.Recorder(MANAGER + "broadcast.PLAYLIST_LOADED", MANAGER + "broadcast.PLAYLIST_NOT_LOADED",
				MANAGER + "broadcast.PLAYLIST_EXPANDED", MANAGER + "broadcast.PLAYLIST_SAVED", MANAGER + "broadcast.ERROR");
		host = new ScreenHost();
		open();
	}

	@Test
	public void opensWithItsTitleAndPlaylist() {
		assertEquals("Audio 462728", screen.getTitle().toString());
		// The h720dp qualifier gives the list room to lay out all four rows, so row(3) has a view
		// to read.
		assertEquals(4, list().getAdapter().getItemCount());
		assertEquals("Radio 462728", ((TextView) row(3).findViewById(R.id.row_title)).getText().toString());
		assertEquals("No track", text(R.id.track_title));
		assertTrue(shown(R.id.play));
		assertFalse(shown(R.id.pause));
		// No file yet: the playlist manager builds the playlist from the arrays and keeps it.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerReplies.actions());
		assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isVisible());
	}

	@Test
	public void playsFromARowAndThePlayButtonPausesResumesAndStops() {
		tapRow(1);
		assertTrue(service().isPlaying());
		assertEquals("Bell", text(R.id.track_title));
		assertTrue(shown(R.id.pause) && !shown(R.id.play));
		// Activation marks the playing row, so the adapter must follow the player's current index.
		assertTrue(row(1).isActivated());

		click(R.id.pause);
		assertTrue(service().isPaused());
		assertTrue(shown(R.id.play) && !shown(R.id.pause));

		click(R.id.play);
		assertTrue(service().isPlaying());
		assertEquals("Bell", service().getCurrentItem().title);

		click(R.id.stop);
		assertTrue(service().isStopped());
		assertTrue(shown(R.id.play));
		// After stop the title is empty, not "No track", which is shown only before anything has
		// played.
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void goesToTheNextAndPreviousTrack() {
		// Trace: row 0 is Chime, two nexts reach index 2 (Evening), and prev returns to index 1
		// (Bell) while playback continues.
		tapRow(0);
		click(R.id.next);
		click(R.id.next);
		assertEquals("Evening", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Bell", service().getCurrentItem().title);
		assertTrue(service().isPlaying());
	}

	@Test
	public void leavesAnotherScreensTrackPlayingAndMovesOnlyItsOwnSelection() {
		// The screen is stopped before the service gets another playlist, so it sees the change
		// only when it resumes.
		controller.pause().stop();
		Playlist other = new Playlist.PlaylistExpander(TestSupport.P + "Audio421123", "Audio421123/list")
				.expand(new String[] { "http://127.0.0.1/Audio421123/track3.mp3" }, new String[] { "Other" }, null, null).build();
		service().setPlaylist(other);
		// Start id 99 cannot clash with ids the host used while opening the screen.
		host.audio.withIntent(new Intent(service().getPlayAction()).putExtra(TestSupport.P + "extra.TRACK_INDEX", 0)).startCommand(0, 99);
		controller.start().resume();
		host.run();
		// The playing item is not in this screen's playlist, so the screen shows nothing as
		// current.
		assertEquals("No track", text(R.id.track_title));
		assertTrue(shown(R.id.play));

		// Next only moves this screen's selection to row 0; the service keeps playing the other
		// playlist's track.
		click(R.id.next);
		assertTrue(row(0).isActivated());
		assertEquals("Other", service().getCurrentItem().title);
		assertTrue(service().isPlaying());
	}

	@Test
	public void seeksWhereTheBarIsDragged() {
		tapRow(2);
		SeekBar bar = screen.findViewById(R.id.seekbar);
		// The bar's maximum is the track length set by tracksLast in setUp.
		assertEquals(100000, bar.getMax());
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 65000, true);
		shadowOf(Looper.getMainLooper()).idle();
		// Dragging to 65000 ms seeks the player there, and 65 seconds is shown as "1:05".
		assertEquals(65000, service().getCurrentPosition());
		assertEquals("1:05", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatAreRemembered() {
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		// Repeat cycles on each click: the first gives the current track, the second gives all
		// tracks.
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());

		// After reopening, the options menu is checked from the remembered modes, not from
		// defaults.
		reopen();
		Menu menu = shadowOf(screen).getOptionsMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void showsTheTrackInfoOfAnAssetALocalReadTrackAndALiveStream() throws Exception {
		DataSource chime = asset("Audio462728/chime.wav");
		ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Bells");
		ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		contextMenu(0, R.string.audio_context_menu_track_info);
		// The six fields are title, artist, album, year, a fifth field left empty for files, and
		// the description; metadata is keyed by the asset's data source.
		assertArrayEquals(new String[] { "Chime", "The Bells", "", "1999", "", "A high short tone" }, trackInfo(screen.infoTask));

		String evening = "http://127.0.0.1/Audio462728/evening.wav";
		// A server track's metadata is keyed by its URL string.
		ShadowMediaMetadataRetriever.addMetadata(evening, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dusk");
		contextMenu(2, R.string.audio_context_menu_track_info);
		assertArrayEquals(new String[] { "Evening", "", "Dusk", "", "", "A track on a server" }, trackInfo(screen.infoTask));

		TestSupport.Server radio = new TestSupport.Server();
		try {
			// The stats page the info task reads; its numbers come back as the lines asserted
			// below: 12 listeners, 9 unique, 40 peak, 100 maximum and 128 kbit/s, and its last
			// field becomes the stream title.
			radio.serve("/7.html", "text/html", "<body>12,1,40,100,9,128,Evening News</body>".getBytes("ISO-8859-1"), false);
			((PlaylistAdapter) list().getAdapter()).getItem(3).uri = radio.serve("/radio", "audio/mpeg", new byte[0], false);
			contextMenu(3, R.string.audio_context_menu_track_info);
			String[] info = trackInfo(screen.infoTask);
			assertEquals("Radio 462728\n\nEvening News", info[0]);
			assertEquals("On the air\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbit/s", info[4]);
		} finally {
			// Stopped in finally so that a failed assertion does not leave the server running.
			radio.stop();
		}
	}

	@Test
	public void setsATrackAsRingtoneNotificationAndAlarmSound() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Writing settings is refused at first, so the first sound must go through the settings
		// page.
		allowWriteSettings(false);
		// The first sound needs the system settings page, then the storage permission.
		contextMenu(0, R.string.audio_context_menu_ringtone);
		Intent settings = openWriteSettings();
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
		allowWriteSettings(true);
		// Returning from the settings page with the right now granted leads on to the storage
		// permission request, which uses code 1.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
		grantStorage();
		assertSoundSet(RingtoneManager.TYPE_RINGTONE, "Chime");

		contextMenu(1, R.string.audio_context_menu_notification_sound);
		assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, "Bell");
		contextMenu(2, R.string.audio_context_menu_alarm_sound);
		assertSoundSet(RingtoneManager.TYPE_ALARM, "Evening");

		contextMenu(3, R.string.audio_context_menu_alarm_sound);
		// A live stream is refused with a toast and no service is started to set it.
		assertEquals("Unable to set the alarm sound: a live stream cannot be a system sound", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen.getApplication()).getNextStartedService());
	}

	@Test
	public void sharesTheTrackOrTheAppsLabel() {
		menu(R.id.share);
		// With nothing playing, the share text names the app's label instead of a track.
		assertEquals("Listening to Audio", sharedText());
		tapRow(2);
		menu(R.id.share);
		// A playing server track is shared with its URL; a context-menu share of an asset gives
		// its title only.
		assertEquals("Listening to Evening http://127.0.0.1/Audio462728/evening.wav", sharedText());
		contextMenu(0, R.string.audio_context_menu_share);
		assertEquals("Listening to Chime", sharedText());
	}

	@Test
	public void refreshesThePlaylistWithASpinnerThatStopsWhenItIsDoneOrCancelled() {
		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		managerReplies.intents.clear();
		shadowOf(screen).clickMenuItem(R.id.refresh);
		// The spinner is the refresh item's expanded action view; it stays up until the manager
		// answers.
		assertTrue(refresh.isActionViewExpanded());
		host.run();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerReplies.actions());
		assertEquals(4, list().getAdapter().getItemCount());

		// The manager ends an expansion it was told to cancel with an ERROR of that status.
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertTrue(refresh.isActionViewExpanded());
		// This imitates the manager's reply to a cancelled expansion; the spinner must close on
		// that ERROR status too.
		LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent(MANAGER + "broadcast.ERROR")
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(TestSupport.P + "PlaylistManager.extra.STATUS", PlaylistStatus.CANCELLED_EXPANDING.name()));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(refresh.isActionViewExpanded());
	}

	@Test
	public void savesThePlaylistAndLoadsItBack() {
		tapRow(2);
		menu(R.id.stop);
		// Destroying the screen saves the playlist, so the last reply must be PLAYLIST_SAVED.
		controller.pause().stop().destroy();
		host.run();
		assertEquals("PLAYLIST_SAVED", managerReplies.actions().get(managerReplies.actions().size() - 1));

		// A new start, with a new player, shows the playlist read from the file.
		managerReplies.intents.clear();
		// A new host stands for a new start, so nothing is carried over in memory.
		host = new ScreenHost();
		open();
		// Now the file exists, so the first reply is PLAYLIST_LOADED, and the saved current index
		// 2 is restored.
		assertEquals("PLAYLIST_LOADED", managerReplies.actions().get(0));
		assertTrue(row(2).isActivated());
		assertEquals(2, service().getPlaylist().getCurrentIndex());
	}
}
