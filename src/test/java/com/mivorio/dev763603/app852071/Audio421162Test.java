/*
 * Robolectric tests that drive Audio421162 through its launcher start, its buttons, options menu
 * and row context menus, then check both the screen and the player service behind it. Each test
 * starts from setUp, which fixes every track's duration, makes assets known by offset, starts
 * recording the playlist manager's broadcasts and only then opens the screen in a fresh
 * ScreenHost. After a user action, run() lets the host handle the service commands the screen sent
 * and then advances time, so a track is prepared before the assertions read it. The recorder's
 * list of intents lasts for the whole test, so tests clear it before a step whose replies they
 * check in order.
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
 * Audio421162 as a user runs it: started from its launcher entry, driven through its controls,
 * its menu and its rows' context menus. Its playlist (two asset tones, a remote file and a live
 * stream) is expandable, so its manager expands it, keeps it in a file and loads it back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h720dp")
public class Audio421162Test extends ScreenTest<Audio421162> {
	/**
	 * Prefix of the manager's broadcast actions; the recorder is given full names, but the
	 * assertions compare only the part after "broadcast.", such as "PLAYLIST_SAVED".
	 */
	private static final String MANAGER = TestSupport.P + "Audio421162.PlaylistManager.";

	private TestSupport.Recorder managerReplies;

	public Audio421162Test() {
		super(Audio421162.class);
	}

	@Before
	public void setUp() {
		// The host's part: each track lasts 100 s and is prepared in 100 ms; an asset is known by
		// its offset in the package.
		tracksLast(100000, 100);
		assetsByOffset();
		// Made before open() so it also hears the replies to the screen's first request; with no
		// saved file yet, those replies are NOT_LOADED, EXPANDED and then SAVED.
		managerReplies = new TestSupport.Recorder(MANAGER + "broadcast.PLAYLIST_LOADED", MANAGER + "broadcast.PLAYLIST_NOT_LOADED",
				MANAGER + "broadcast.PLAYLIST_EXPANDED", MANAGER + "broadcast.PLAYLIST_SAVED", MANAGER + "broadcast.ERROR");
		// A new host on every test, so no player state, service or saved intent carries over from
		// an earlier test.
		host = new ScreenHost();
		open();
	}

	/** Runs the services the screen started, then lets a track get prepared. */
	@Override
	void run() {
		host.run();
		// The 200 ms wait is twice the 100 ms preparation set in setUp, so a track started by the
		// last action is already playing when the assertions run.
		wait(200);
	}

	@Override
	void menu(int id) {
		// The menu click only sends a command to the service; run() follows so the service has
		// handled it before the caller asserts.
		shadowOf(screen).clickMenuItem(id);
		run();
	}

	@Test
	public void opensWithItsTitleAndPlaylist() {
		assertEquals("Audio 421162", screen.getTitle().toString());
		// The order matters: the load fails because no file exists, the arrays are expanded, and
		// only then is the result saved.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerReplies.actions());
		assertEquals(4, list().getAdapter().getItemCount());
		assertEquals("Valley radio", ((TextView) row(3).findViewById(R.id.row_title)).getText().toString());
		assertEquals("No track", text(R.id.track_title));
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
		assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isVisible());
	}

	@Test
	public void playsFromARowAndThePlayButtonPausesResumesAndStops() {
		tapRow(2);
		assertTrue(service().isPlaying());
		assertEquals("River song", text(R.id.track_title));
		// The 100000 ms duration from setUp shows as minutes and seconds: 100 s is 1:40.
		assertEquals("1:40", text(R.id.time_total));
		assertTrue(shown(R.id.pause) && !shown(R.id.play));
		// The row of the current track is the activated one, which is how later tests find what
		// the screen believes is playing.
		assertTrue(row(2).isActivated());

		click(R.id.pause);
		assertTrue(service().isPaused());
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
		click(R.id.play);
		assertTrue(service().isPlaying());
		assertEquals("River song", service().getCurrentItem().title);

		click(R.id.stop);
		assertTrue(service().isStopped());
		assertTrue(shown(R.id.play));
		// Stopping resets the shown position to the start as well as the buttons.
		assertEquals("0:00", text(R.id.time_current));
		// Stopping through the options menu must give the same result as the stop button, so a
		// second track is started first.
		tapRow(3);
		menu(R.id.stop);
		assertTrue(service().isStopped());
	}

	@Test
	public void goesToTheNextAndPreviousTrack() {
		// From row 0, two nexts reach row 2 ("River song") and one previous returns to row 1
		// ("Rain tick"); the service keeps playing across each move.
		tapRow(0);
		click(R.id.next);
		click(R.id.next);
		assertEquals("River song", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Rain tick", service().getCurrentItem().title);
		assertTrue(service().isPlaying());
		assertTrue(row(1).isActivated());
	}

	@Test
	public void seeksWhereTheBarIsDragged() {
		tapRow(2);
		SeekBar bar = screen.findViewById(R.id.seekbar);
		assertEquals(100000, bar.getMax());
		// The listener is called directly with fromUser true, as a drag would call it; the seek is
		// then handled when the main looper idles.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 65000, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(65000, service().getCurrentPosition());
		// 65000 ms is 65 s, shown as 1:05.
		assertEquals("1:05", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatAreRemembered() {
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		// The repeat button steps through its modes: the first click repeats the current track,
		// the second repeats all tracks.
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());

		// After the reopen the checked menu items come from the remembered modes, not from the
		// defaults.
		reopen();
		Menu menu = shadowOf(screen).getOptionsMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
	}

	@Test
	public void showsTheTrackInfoOfAnAssetALocalReadTrackAndALiveStream() throws Exception {
		DataSource horn = asset("Audio421162/lighthouse_horn.wav");
		ShadowMediaMetadataRetriever.addMetadata(horn, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Harbour Band");
		ShadowMediaMetadataRetriever.addMetadata(horn, MediaMetadataRetriever.METADATA_KEY_YEAR, "1987");
		contextMenu(0, R.string.audio_context_menu_track_info);
		// The info array holds title, artist, album, year, stream status and description in that
		// order; a tag the retriever has no value for comes back as an empty string.
		assertArrayEquals(new String[] { "Lighthouse horn", "Harbour Band", "", "1987", "", "A low horn at 220 Hz" }, trackInfo(screen.infoTask));

		String river = "http://127.0.0.1:8162/Audio421162/river_song.wav";
		ShadowMediaMetadataRetriever.addMetadata(river, MediaMetadataRetriever.METADATA_KEY_TITLE, "River Song (Live)");
		ShadowMediaMetadataRetriever.addMetadata(river, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Banks");
		contextMenu(2, R.string.audio_context_menu_track_info);
		// The remote file's title tag replaces the playlist title, while the description still
		// comes from the playlist.
		assertArrayEquals(new String[] { "River Song (Live)", "", "Banks", "", "", "A song from the river server" }, trackInfo(screen.infoTask));

		TestSupport.Server radio = new TestSupport.Server();
		String stream;
		try {
			// The status page uses the comma-separated layout of a SHOUTcast 7.html page: 21
			// listeners, status 1, peak 60, maximum 200, 15 unique, bitrate 96, then the current
			// song.
			radio.serve("/7.html", "text/html", "<body>21,1,60,200,15,96,Morning Show</body>".getBytes("ISO-8859-1"), false);
			stream = radio.serve("/valley_radio", "audio/mpeg", new byte[0], false);
			((PlaylistAdapter) list().getAdapter()).getItem(3).uri = stream;
			contextMenu(3, R.string.audio_context_menu_track_info);
			String[] info = trackInfo(screen.infoTask);
			assertEquals("Valley radio\n\nMorning Show", info[0]);
			// Tracing the page fields: status 1 gives "On the air", 21 and 15 give "Listeners: 21
			// (15 unique)", 60 is the peak, 200 the maximum and 96 the kbit/s bitrate.
			assertEquals("On the air\nListeners: 21 (15 unique)\nPeak listeners: 60\nMaximum listeners: 200\nBitrate: 96 kbit/s", info[4]);
		} finally {
			// Stopped in finally so the port is released even when an assertion above fails.
			radio.stop();
		}
		// A stream whose status page cannot be had shows its own title only, and is not asked again.
		contextMenu(3, R.string.audio_context_menu_track_info);
		assertArrayEquals(new String[] { "Valley radio", "", "", "", "", "The valley's live stream" }, trackInfo(screen.infoTask));
		assertEquals(stream, screen.lastBadHtml);
		contextMenu(3, R.string.audio_context_menu_track_info);
		// For the address in lastBadHtml no lookup task is started at all, yet the dialog still
		// shows the stream's own title.
		assertNull(screen.infoTask);
		assertEquals("Valley radio", trackInfo(screen.infoTask)[0]);
	}

	@Test
	public void setsATrackAsRingtoneNotificationAndAlarmSound() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Writing system settings is refused at first, so setting the sound must pass through the
		// settings screen before it can go on.
		allowWriteSettings(false);
		// The first sound needs the system settings page, then the storage permission.
		contextMenu(0, R.string.audio_context_menu_ringtone);
		Intent settings = openWriteSettings();
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
		allowWriteSettings(true);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		// After the settings screen returns, the storage permission is asked with request code 1;
		// granting it lets the ringtone be set.
		assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
		grantStorage();
		assertSoundSet(RingtoneManager.TYPE_RINGTONE, "Lighthouse horn");

		contextMenu(1, R.string.audio_context_menu_notification_sound);
		// With both rights already held, the notification and alarm sounds are set without any
		// further prompt.
		assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, "Rain tick");
		contextMenu(2, R.string.audio_context_menu_alarm_sound);
		assertSoundSet(RingtoneManager.TYPE_ALARM, "River song");

		contextMenu(3, R.string.audio_context_menu_alarm_sound);
		assertEquals("Unable to set the alarm sound: a live stream cannot be a system sound", ShadowToast.getTextOfLatestToast());
		// A live stream is turned away with a toast before any service is started.
		assertNull(shadowOf(screen.getApplication()).getNextStartedService());
	}

	@Test
	public void sharesTheTrackOrTheAppsLabel() {
		menu(R.id.share);
		// With nothing playing, the shared text names the app's label.
		assertEquals("Listening to Audio", sharedText());
		tapRow(2);
		menu(R.id.share);
		// A remote track that is playing is shared with its address after the title.
		assertEquals("Listening to River song http://127.0.0.1:8162/Audio421162/river_song.wav", sharedText());
		contextMenu(0, R.string.audio_context_menu_share);
		// The row's context menu shares that row, not the track that plays; an asset has no
		// address, so only its title is sent.
		assertEquals("Listening to Lighthouse horn", sharedText());
	}

	@Test
	public void refreshesThePlaylistWithASpinnerUntilItIsExpanded() {
		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		// Cleared so that only the replies to the refresh are checked below.
		managerReplies.intents.clear();
		shadowOf(screen).clickMenuItem(R.id.refresh);
		// The spinner is the refresh item's expanded action view; it stays expanded until the
		// manager reports the playlist expanded.
		assertTrue(refresh.isActionViewExpanded());
		run();
		assertFalse(refresh.isActionViewExpanded());
		// A refresh expands the arrays again without trying to load the file first, so no load
		// reply is sent.
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerReplies.actions());
		assertEquals(4, list().getAdapter().getItemCount());
	}

	@Test
	public void savesThePlaylistAndLoadsItBack() {
		tapRow(2);
		menu(R.id.stop);
		// Destroying the screen saves the playlist; run() lets the manager write it, which SAVED
		// as the last reply confirms.
		controller.pause().stop().destroy();
		run();
		assertEquals("PLAYLIST_SAVED", managerReplies.actions().get(managerReplies.actions().size() - 1));

		// A new start, with a new player, shows the playlist read from the file.
		managerReplies.intents.clear();
		// A new host also means a new player service, so the current index 2 can only have come
		// from the saved file.
		host = new ScreenHost();
		open();
		assertEquals("PLAYLIST_LOADED", managerReplies.actions().get(0));
		assertTrue(row(2).isActivated());
		assertEquals(2, service().getPlaylist().getCurrentIndex());
	}

	@Test
	public void comingBackFollowsTheTrackTheServiceMovedOnToAndLeavesAnotherScreensList() {
		tapRow(2);
		controller.pause().stop().destroy();
		run();
		// Away from the screen the player goes on to the next track; the file still names the old one.
		host.audio.withIntent(new Intent(service().getNextAction())).startCommand(0, 90);
		run();
		open();
		// On return the screen follows the service's current track (row 3), not the one named in
		// the file.
		assertTrue(row(3).isActivated());
		assertEquals("Valley radio", text(R.id.track_title));
		assertTrue(shown(R.id.pause));

		// A list of another screen in the player leaves this screen's controls idle.
		controller.pause().stop().destroy();
		run();
		// A one-track playlist belonging to another screen is put into the service and played.
		Playlist other = new Playlist.PlaylistExpander(TestSupport.P + "Audio421123", "Audio421123/list")
				.expand(new String[] { "http://127.0.0.1/Audio421123/track3.mp3" }, new String[] { "Other" }, null, null).build();
		service().setPlaylist(other);
		host.audio.withIntent(new Intent(service().getPlayAction()).putExtra(TestSupport.P + "extra.TRACK_INDEX", 0)).startCommand(0, 91);
		open();
		run();
		// The service's playlist is not this screen's, so the controls show no track even though
		// something plays.
		assertEquals("No track", text(R.id.track_title));
		click(R.id.next);
		// Next still acts on the service's own list; with one track it stays on "Other" and keeps
		// playing.
		assertEquals("Other", service().getCurrentItem().title);
		assertTrue(service().isPlaying());
	}
}
