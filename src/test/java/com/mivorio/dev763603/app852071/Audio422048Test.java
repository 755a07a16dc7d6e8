/*
 * Robolectric tests that drive Audio422048 through buttons, menus and the rows' long-press menu,
 * with the player, playlist manager and ringtone service run by the host. setUp gives every track
 * a ten-second length with no preparation delay, starts the broadcast recorder before the screen
 * opens, then opens the screen in a fresh ScreenHost. Helpers read the playlist through the list's
 * adapter, and build the options menu anew each time it is checked. ARRAYS_ORDER is the playlist's
 * unshuffled order; comparing titles() with it tells whether a playlist was freshly expanded or
 * loaded in a shuffled order. Tests about reopening rely on the saved JSON file and its timestamp.
 */
package com.mivorio.dev763603.app852071;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Audio422048 as a user drives it: buttons, menus and its rows' long-press menu, with AudioService,
 * its playlist manager and SetRingtoneService run by the host. Its playlist (two asset tones, a
 * remote tone, a live stream) is expandable, so the manager expands, saves and loads it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenHost.ManagedDialogs.class, qualifiers = "h800dp") // tall enough for the four rows
public class Audio422048Test extends ScreenTest<Audio422048> {
	/**
	 * Unlike the prefixes elsewhere this one already ends in "broadcast.", so it is joined
	 * directly with the action names.
	 */
	private static final String MANAGER = TestSupport.P + "Audio422048.PlaylistManager.broadcast.";
	/**
	 * Titles in the order of the resource arrays; a freshly expanded playlist always has this
	 * order, whatever shuffle mode is remembered.
	 */
	private static final List<String> ARRAYS_ORDER = Arrays.asList("Low tone", "High tone", "Remote tone", "Live stream");
	/**
	 * Records only the load, no-load and expand replies, so a save is not among its actions.
	 */
	private TestSupport.Recorder manager;

	public Audio422048Test() {
		super(Audio422048.class);
	}

	@Before
	public void setUp() {
		// The host's part: every track lasts ten seconds and is prepared at once.
		tracksLast(10000, 0);
		// (before the screen opens: it hears what the manager answers the screen's first request)
		manager = new TestSupport.Recorder(MANAGER + "PLAYLIST_LOADED", MANAGER + "PLAYLIST_NOT_LOADED", MANAGER + "PLAYLIST_EXPANDED");
		host = new ScreenHost();
		open();
	}

	/**
	 * Returns the adapter's own item, so a test that sets its uri changes what the screen later
	 * looks up.
	 */
	private AudioItem item(int position) {
		return ((PlaylistAdapter) list().getAdapter()).getItem(position);
	}

	/**
	 * Titles in the adapter's order, which follows shuffling; compared with ARRAYS_ORDER to tell a
	 * shuffled list from an expanded one.
	 */
	private List<String> titles() {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
			titles.add(item(i).title);
		}
		return titles;
	}

	/** The options menu as the toolbar shows it: created, then prepared. */
	private MenuBuilder optionsMenu() {
		MenuBuilder menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	@Test
	public void opensWithItsTitleAndItsExpandedPlaylist() {
		assertEquals("Audio 422048", screen.getTitle().toString());
		// No saved playlist yet: the manager expands the arrays and saves the result.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"), manager.actions());
		// The expanded playlist has already been saved, since the file exists even though the
		// recorder does not hear the save.
		assertTrue(screen.getFileStreamPath("Audio422048_playlist.json").exists());
		assertEquals(ARRAYS_ORDER, titles());
		assertEquals("Live stream", ((TextView) row(3).findViewById(R.id.row_title)).getText().toString());
		assertEquals("Audio422048", playlist().folder);
		assertEquals("No track", text(R.id.track_title));
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
		// With no current track the seek bar is disabled.
		assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
		assertTrue(optionsMenu().findItem(R.id.refresh) != null);
	}

	@Test
	public void playsFromThePlayButtonAndFromARow() {
		// no track is current yet: the service starts the first
		click(R.id.play);
		assertEquals(AudioService.PlayerState.Playing, service().getState());
		assertEquals("Low tone", text(R.id.track_title));
		// The ten-second length from setUp shows as 0:10.
		assertEquals("0:10", text(R.id.time_total));
		assertTrue(shown(R.id.pause) && !shown(R.id.play));

		tapRow(1);
		assertEquals("High tone", service().getCurrentItem().title);
		assertEquals("High tone", text(R.id.track_title));
		assertTrue(row(1).isActivated() && !row(0).isActivated());
		wait(2500);
		// After 2500 ms of playing the time reads 0:02, so partial seconds are dropped rather than
		// rounded.
		assertEquals("0:02", text(R.id.time_current));
	}

	@Test
	public void pausesAndResumesWhereItPaused() {
		tapRow(0);
		wait(1000);
		click(R.id.pause);
		// The position is read at the moment of pausing, so the resume below can be checked
		// against it.
		int position = service().getCurrentPosition();
		assertEquals(AudioService.PlayerState.Paused, service().getState());
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
		// the paused time blinks
		wait(500);
		// Half a second after pausing, the blinking time is in its hidden phase.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

		click(R.id.play);
		assertEquals(AudioService.PlayerState.Playing, service().getState());
		// Resuming continues from the paused position, within 50 ms.
		assertEquals(position, service().getCurrentPosition(), 50);
		assertTrue(shown(R.id.pause) && shown(R.id.time_current));
	}

	@Test
	public void stopsFromTheButtonAndTheMenu() {
		tapRow(0);
		click(R.id.stop);
		assertEquals(AudioService.PlayerState.Stopped, service().getState());
		// After a stop the title is empty, unlike the "No track" shown before anything was played.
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
		assertEquals("High tone", text(R.id.track_title));
		assertTrue(row(1).isActivated() && !row(0).isActivated());
		click(R.id.prev);
		assertEquals("Low tone", service().getCurrentItem().title);
		assertEquals(AudioService.PlayerState.Playing, service().getState());
	}

	@Test
	public void seeksByDraggingTheBar() {
		tapRow(0);
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Dragged to half the bar: half of the 10000 ms maximum is 5000, and the check allows 100
		// ms either way.
		drag(bar, 0.5f);
		assertEquals(5000, bar.getProgress(), 100);
		assertEquals(bar.getProgress(), service().getCurrentPosition());
		// The shown time is the bar's progress formatted by the same TimeFormatter, so the two
		// cannot disagree.
		assertEquals(TimeFormatter.format(bar.getProgress()), text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatAreRememberedAfterAReopen() {
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		// Two clicks go from off to the current track, then to all tracks.
		click(R.id.indicator_repeat);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		tapRow(0);
		// The modes are checked on the service once a track plays from the list.
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());

		reopen();
		MenuBuilder menu = optionsMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		// the repeat button goes on from the remembered mode: ALL_TRACKS, then OFF
		click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		// Shuffle is also reachable from the options menu, whose checked item then follows it.
		menu(R.id.shuffle_mode_off);
		assertTrue(optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
	}

	/** Long-press, "Track info": the progress dialog, the lookup, then the info dialog's fields. */
	private String[] trackInfo(int position) throws Exception {
		contextMenu(position, R.string.audio_context_menu_track_info);
		return trackInfo(screen.trackInfoTask);
	}

	@Test
	public void showsTrackInfoOfAnAssetARemoteTrackAndALiveStream() throws Exception {
		// The host's part: the tags the media retriever finds in the tracks.
		assetsByOffset();
		// Metadata is keyed by the asset's data source, so the retriever only finds it if the app
		// opens the asset by its offset.
		ShadowMediaMetadataRetriever.addMetadata(asset("Audio422048/tone1.wav"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tuning fork");
		ShadowMediaMetadataRetriever.addMetadata(asset("Audio422048/tone1.wav"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		// The remote track's tags are keyed by the address in its playlist item.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(item(2).uri), MediaMetadataRetriever.METADATA_KEY_TITLE, "Far tone");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(item(2).uri), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");

		// Fields in order: title, artist, album, year, stream status and description; a missing
		// tag gives an empty string.
		assertArrayEquals(new String[] {"Low tone", "Tuning fork", "", "2024", "", "Half a second at 440 Hz"}, trackInfo(0));
		// the title the track carries wins over the playlist's
		assertArrayEquals(new String[] {"Far tone", "", "Tones", "", "", "A track on a server"}, trackInfo(2));

		// the live stream's server answers its status page
		server = new TestSupport.Server();
		// serve returns the status page's address; swapping "7.html" for "live" makes a stream
		// address on the same server, so the lookup finds the page beside the stream.
		item(3).uri = server.serve("/7.html", "text/html", "<html><body>3,1,9,100,2,128,Night song</body></html>"
				.getBytes(StandardCharsets.ISO_8859_1), false).replace("7.html", "live");
		// The expected lines are joined with the platform's line separator, since the screen
		// builds them that way.
		String n = System.getProperty("line.separator");
		// Page fields traced: 3 listeners, status 1 ("On the air"), peak 9, maximum 100, 2 unique,
		// 128 kbit/s, and the song "Night song" below the stream's title.
		assertArrayEquals(new String[] {"Live stream" + n + n + "Night song", "", "", "", "On the air" + n + "Listeners: 3 (2 unique)"
				+ n + "Peak listeners: 9" + n + "Maximum listeners: 100" + n + "Bitrate: 128 kbit/s", "A radio stream"}, trackInfo(3));
	}

	private Uri defaultSound(int type) {
		// Reads the system setting for the default sound of the given type, as the ringtone
		// service left it.
		return RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
	}

	@Test
	public void setsATrackAsRingtoneNotificationSoundAndAlarmButNotALiveStream() {
		// the host's part: a device with mounted storage and a media store
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A media provider under the "media" authority, so the copied track can be inserted into
		// the media store.
		Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, "media");
		// The right to change system settings starts refused, so the first request must go through
		// the settings screen.
		allowWriteSettings(false);

		contextMenu(0, R.string.audio_context_menu_ringtone);
		// first the app asks to open the settings screen where the user lets it change system settings
		Intent settings = openWriteSettings();
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
		allowWriteSettings(true);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		// then it asks for storage, to copy the track
		ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
		// Storage is asked for only after settings, and is needed to copy the track into public
		// storage.
		assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", storage.requestedPermissions[0]);
		grantStorage();
		run();
		// The ringtone, notification and alarm checks below all expect this same media URI.
		Uri sound = Uri.parse("content://media/external/audio/media/7");
		assertEquals(sound, defaultSound(RingtoneManager.TYPE_RINGTONE));

		// with both granted, the other two are set at once
		contextMenu(1, R.string.audio_context_menu_notification_sound);
		run();
		assertEquals(sound, defaultSound(RingtoneManager.TYPE_NOTIFICATION));
		// The notification sound is copied into the public notifications folder under its file
		// name.
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "tone2.wav").exists());
		// Setting the ringtone and the notification sound leaves the alarm unset.
		assertNull(defaultSound(RingtoneManager.TYPE_ALARM));
		contextMenu(0, R.string.audio_context_menu_alarm_sound);
		run();
		assertEquals(sound, defaultSound(RingtoneManager.TYPE_ALARM));

		// a live stream has no file to set
		contextMenu(3, R.string.audio_context_menu_ringtone);
		assertEquals("Unable to set the ringtone: a live stream cannot be a system sound", ShadowToast.getTextOfLatestToast());
		// A live stream is refused with a toast, and no ringtone service is started for it.
		assertNull(shadowOf(host.app).getNextStartedService());
	}

	@Test
	public void sharesTheAppTheTrackPlayingOrARow() {
		menu(R.id.share);
		// With nothing playing, the app's label is shared.
		assertEquals("Listening to Audio", sharedText());
		tapRow(1);
		menu(R.id.share);
		// The options menu shares the track that plays, here an asset, so no address follows its
		// title.
		assertEquals("Listening to High tone", sharedText());
		// a remote track is shared with its address
		contextMenu(2, R.string.audio_context_menu_share);
		assertEquals("Listening to Remote tone http://127.0.0.1:8080/Audio422048/track3.wav", sharedText());
	}

	@Test
	public void refreshBuildsThePlaylistAgainWhileItsSpinnerTurns() {
		click(R.id.indicator_shuffle);
		Playlist before = playlist();
		// The refresh item the screen keeps, read by reflection so its action view can be checked.
		MenuItem refresh = ReflectionHelpers.getField(screen, "refreshItem");
		manager.intents.clear();
		// A detached RoboMenuItem with the refresh id calls the handler the way a toolbar click
		// would.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		assertTrue(refresh.isActionViewExpanded());
		run();
		// Refresh expands at once; it does not try to load the saved file first.
		assertEquals(Collections.singletonList("PLAYLIST_EXPANDED"), manager.actions());
		assertFalse(refresh.isActionViewExpanded());
		// A new Playlist object replaces the old one.
		assertNotSame(before, playlist());
		// built from the arrays, in their order; the remembered shuffle mode is kept
		assertEquals(ARRAYS_ORDER, titles());
		// The new list keeps the arrays' order while remembering SHUFFLE as its mode.
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist().shuffleMode);
	}

	@Test
	public void thePlaylistIsSavedAndLoadedBackUnlessADayOld() throws Exception {
		click(R.id.indicator_shuffle);
		// Shuffling can keep the arrays' order: four tracks have 24 orders, so each try keeps it
		// one time in 24; at most 20 tries bound the loop.
		for (int i = 0; i < 20 && titles().equals(ARRAYS_ORDER); i++) {
			// shuffled again (off, then on) until the order differs
			click(R.id.indicator_shuffle);
			click(R.id.indicator_shuffle);
		}
		List<String> shuffled = titles();
		manager.intents.clear();
		// Closes and opens the screen again; the saved file is recent, so it is loaded rather than
		// expanded.
		reopen();
		// the saved file is at most a day old: it is loaded, not expanded again
		assertEquals(Collections.singletonList("PLAYLIST_LOADED"), manager.actions());
		assertEquals(shuffled, titles());

		// saved again as the screen stops, then left for a day: built from the arrays again
		controller.pause().stop().destroy();
		run();
		File file = screen.getFileStreamPath("Audio422048_playlist.json");
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// 25 * 3600 * 1000 = 90,000,000 ms, so the timestamp is 25 hours old, past the one-day
		// limit.
		json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
		Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
		manager.intents.clear();
		open();
		// A file over a day old counts as not loaded, so the arrays are expanded again in their
		// own order.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"), manager.actions());
		assertEquals(ARRAYS_ORDER, titles());
	}
}
