/*
 * Robolectric tests that drive Audio422051 through its rows, buttons, options menu and rows'
 * context menus, with the player, playlist manager and ringtone service run by the host. setUp
 * gives every track two minutes and a 100 ms preparation, then opens the screen in a fresh
 * ScreenHost. tapRow waits out that preparation, and trackInfo picks the row menu entry, finishes
 * the metadata task and returns the shown dialog's view. Track info is checked field by field on
 * that view, and a small HTTP server plays the live stream's status page. Saving and reloading go
 * through the playlist file that opening the screen writes.
 */
package com.mivorio.dev763603.app852071;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio422051 as a user drives it: rows, buttons, menus and the rows' context menus, with
 * AudioService, the playlist manager and SetRingtoneService run by the host. Its playlist holds
 * two asset tones, a remote file and a live stream, so it is expandable and kept in a file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenHost.ManagedDialogs.class)
public class Audio422051Test extends ScreenTest<Audio422051> {
	/**
	 * Address of the remote track in the playlist; also the key its tags are registered under, and
	 * the address expected when it is shared.
	 */
	private static final String REMOTE = "http://127.0.0.1:8051/Audio422051/harbour_waves.wav";

	public Audio422051Test() {
		super(Audio422051.class);
	}

	@Before
	public void setUp() {
		// The host's part: every track lasts two minutes and is prepared in 100 ms.
		tracksLast(120000, 100);
		host = new ScreenHost();
		open();
	}

	private String text(View view, int id) {
		// String.valueOf turns the view's CharSequence into a String for comparison.
		return String.valueOf(((TextView) view.findViewById(id)).getText());
	}

	@Override
	void tapRow(int position) {
		super.tapRow(position);
		// The 100 ms wait matches the preparation time from setUp, so the tapped track is playing
		// on return.
		wait(100);
	}

	/** Asks for a row's track info and lets the lookup finish. */
	private View trackInfo(int position) throws Exception {
		// The first argument picks the menu entry and the second the row; as used in this class, 6
		// is "Track info".
		rowMenu(6, position);
		finish(screen.metadataTask);
		// Idling the main looper lets the finished task's result open the info dialog, which is
		// then read as the latest dialog.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	@Test
	public void opensWithItsTitleAndPlaylist() {
		assertEquals("Audio 422051", screen.getTitle().toString());
		assertEquals(4, list().getAdapter().getItemCount());
		assertEquals("Harbour waves", text(row(2), R.id.row_title));
		assertEquals("No track", text(R.id.track_title));
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
		// No track is current, so the seek bar is disabled.
		assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
		// The playlist is expandable, so it has a refresh entry.
		assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isVisible());
	}

	@Test
	public void playsFromARowAndThePlayButton() {
		// With no current track, the play button starts the first one.
		click(R.id.play);
		wait(100);
		assertEquals("Morning bell", service().getCurrentItem().title);

		tapRow(2);
		assertEquals(AudioService.PlayerState.Playing, service().getState());
		assertEquals("Harbour waves", text(R.id.track_title));
		assertEquals("2:00", text(R.id.time_total));
		assertTrue(shown(R.id.pause) && !shown(R.id.play));
		assertTrue(row(2).isActivated() && !row(0).isActivated());
	}

	@Test
	public void pausesAndResumes() {
		tapRow(1);
		click(R.id.pause);
		assertEquals(AudioService.PlayerState.Paused, service().getState());
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
		// the paused time blinks
		wait(500);
		// Half a second after the pause the blinking time is in its hidden phase.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

		click(R.id.play);
		assertEquals(AudioService.PlayerState.Playing, service().getState());
		// Resuming keeps the paused track, not the first one.
		assertEquals("Evening chime", service().getCurrentItem().title);
		assertTrue(shown(R.id.pause) && shown(R.id.time_current));
	}

	@Test
	public void stopsFromTheButtonAndTheMenu() {
		tapRow(0);
		click(R.id.stop);
		assertEquals(AudioService.PlayerState.Stopped, service().getState());
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertTrue(shown(R.id.play) && !shown(R.id.pause));

		tapRow(1);
		menu(R.id.stop);
		assertEquals(AudioService.PlayerState.Stopped, service().getState());
		assertTrue(shown(R.id.play));
	}

	@Test
	public void nextAndPrevious() {
		tapRow(0);
		click(R.id.next);
		wait(100);
		assertEquals("Evening chime", text(R.id.track_title));
		assertTrue(row(1).isActivated());
		click(R.id.prev);
		wait(100);
		assertEquals("Morning bell", text(R.id.track_title));
		assertEquals(AudioService.PlayerState.Playing, service().getState());
	}

	@Test
	public void seeksWithTheBar() {
		tapRow(0);
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Called as a drag would call it; host.run() lets the service seek before the assertions.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 75000, true);
		host.run();
		assertEquals(75000, service().getCurrentPosition());
		// 75000 ms is 75 s, shown as 1:15.
		assertEquals("1:15", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatAreRemembered() {
		tapRow(0);
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		Playlist playing = service().getPlaylist();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playing.shuffleMode);
		// The shuffled order keeps the track that plays current.
		assertEquals("Morning bell", playing.getCurrentItem().title);
		// Repeat goes off, the current track, all tracks, off ...
		click(R.id.indicator_repeat);
		click(R.id.indicator_repeat);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());

		reopen();
		Menu menu = shadowOf(screen).getOptionsMenu();
		// Prepared by hand so the checked items reflect the modes remembered across the reopen.
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getPlaylist().repeatMode);
	}

	@Test
	public void showsTrackInfoOfAnAssetARemoteFileAndALiveStream() throws Exception {
		// The host's part: the tags the tracks carry. An asset is read from the app's package at its offset there.
		assetsByOffset();
		ShadowMediaMetadataRetriever.addMetadata(asset("Audio422051/morning_bell.wav"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Bell Ringers");
		// The remote track's tags are registered under its plain address.
		ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_TITLE, "Waves at dawn");
		ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

		View info = trackInfo(0);
		// A track without a title tag keeps its own.
		assertEquals("Morning bell", text(info, R.id.title_text));
		assertEquals("The Bell Ringers", text(info, R.id.artist_text));
		assertEquals("A bell at 660 Hz", text(info, R.id.description_text));
		// A field with no value is hidden rather than left empty.
		assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());

		info = trackInfo(2);
		assertEquals("Waves at dawn", text(info, R.id.title_text));
		assertEquals("2019", text(info, R.id.year_text));

		// The live stream's server answers with its status page once, then fails.
		int[] asked = {0};
		// Port 0 lets the system pick a free port, read back below for the stream's address.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] page = "<body>12,1,40,100,9,128,Gulls - Morning</body>".getBytes("ISO-8859-1");
			// The first request gets 200 and every later one 500; the page body is written either
			// way.
			exchange.sendResponseHeaders(++asked[0] == 1 ? 200 : 500, page.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page);
			}
		});
		server.start();
		try {
			AudioItem stream = ((PlaylistAdapter) list().getAdapter()).getItem(3);
			stream.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/harbour_radio";
			info = trackInfo(3);
			String nl = System.getProperty("line.separator");
			assertEquals("Harbour radio" + nl + nl + "Gulls - Morning", text(info, R.id.title_text));
			// Page fields traced: 12 listeners, status 1 ("On the air"), peak 40, maximum 100, 9
			// unique, 128 kbit/s, and the song "Gulls - Morning".
			assertEquals("On the air" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 40" + nl
					+ "Maximum listeners: 100" + nl + "Bitrate: 128 kbit/s", text(info, R.id.shoutcast_text));
			// A stream whose info could not be had shows its own, and is not asked again.
			assertEquals("Harbour radio", text(trackInfo(3), R.id.title_text));
			// The second lookup got 500 and fell back to the stream's own title; the third asks no
			// more, so asked stays at 2.
			assertEquals("Harbour radio", text(trackInfo(3), R.id.title_text));
			assertEquals(2, asked[0]);
		} finally {
			// Stops without delay, even when an assertion above fails.
			server.stop(0);
		}
	}

	@Test
	public void setsARingtoneANotificationSoundAndAnAlarm() {
		// The host's part: the media store, mounted storage and the storage permission.
		Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, "media");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// Entry 1 sets row 0 as the ringtone; its file is copied into the public ringtones folder.
		rowMenu(1, 0);
		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "morning_bell.wav");
		// Over 1000 bytes shows the tone's content was copied, not just an empty file made.
		assertTrue(copy.length() > 1000);
		// The ringtone setting now holds the media store entry with id 7.
		assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 7),
				RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
		// Entry 3 sets row 1 as the alarm sound.
		rowMenu(3, 1);
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "evening_chime.wav").exists());

		// Without the right to change system settings, the user is asked and sent to that setting first.
		allowWriteSettings(false);
		// Entry 2 sets the notification sound; without the settings right the screen first sends
		// the user to the settings page.
		rowMenu(2, 1);
		Intent settings = openWriteSettings();
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
		allowWriteSettings(true);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		// Once the settings screen returns with the right granted, host.run() lets the ringtone
		// service copy the track.
		host.run();
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "evening_chime.wav").exists());

		// A live stream has no file to become a sound.
		rowMenu(3, 3);
		// A live stream is refused with a toast and becomes no sound.
		assertEquals("Unable to set the alarm sound: a live stream cannot be a system sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharesATrackAndWhatIsPlaying() {
		// Entry 4 shares row 2, the remote track, with its address after the title.
		rowMenu(4, 2);
		// A remote track is shared with its address.
		assertEquals("Listening to Harbour waves " + REMOTE,
				shadowOf(host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		tapRow(0);
		menu(R.id.share);
		Intent share = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The options menu shares what plays; an asset has no address, so only its title is sent.
		assertEquals("Listening to Morning bell", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshesItsExpandablePlaylist() {
		Playlist before = service().getPlaylist();
		// The handler is called directly with the menu's own refresh item, so that item's action
		// view shows the progress.
		screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
		// The refresh entry shows its progress until the playlist manager has expanded the playlist again.
		assertTrue(MenuItemCompat.isActionViewExpanded(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh)));
		host.run();
		assertFalse(MenuItemCompat.isActionViewExpanded(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh)));
		// After the refresh the manager's status is SAVED, so the new list has also been written
		// to the file.
		assertEquals(PlaylistStatus.SAVED, Audio422051_PlaylistManager.getStatus(screen));
		assertNotSame(before, service().getPlaylist());
		assertEquals(4, list().getAdapter().getItemCount());
	}

	@Test
	public void savesThePlaylistAndLoadsItBack() {
		// Opening the screen has already written the playlist file.
		assertTrue(screen.getFileStreamPath("Audio422051_playlist.json").exists());
		tapRow(2);
		// Leaving the screen saves the playlist with its current track.
		reopen();
		assertEquals(2, service().getPlaylist().getCurrentIndex());
		assertTrue(row(2).isActivated());
		assertEquals("Harbour waves", text(R.id.track_title));
	}
}
