/*
 * End-to-end tests of the Audio421123 screen. They drive it through helpers inherited from
 * ScreenTest and a ScreenHost whose run() is called after each action that starts work, before its
 * results are checked. setUp opens a fresh screen on the built-in three-track playlist for every
 * test. Tests that need other tracks write a saved playlist file and reopen the screen. Dialogs
 * are read back through ShadowDialog, and started activities and services through Robolectric's
 * shadows.
 */
package com.mivorio.dev763603.app852071;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio421123 as a user drives it: rows, buttons and menus, with AudioService and the playlist manager run by the host. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenHost.ManagedDialogs.class)
public class Audio421123Test extends ScreenTest<Audio421123> {
	/**
	 * The file name under the app's private files, read and written with openFileInput and
	 * openFileOutput in editSavedPlaylist.
	 */
	private static final String PLAYLIST_FILE = "Audio421123_playlist.json";
	/**
	 * The path handed to PlaylistExpander when a saved playlist is built, next to the screen's
	 * class name.
	 */
	private static final String PLAYLIST_PATH = "Audio421123/playlist_852071_763603_421123";

	public Audio421123Test() {
		super(Audio421123.class);
	}

	@Before
	public void setUp() {
		// The host's part: every track lasts ten seconds and is prepared at once; a track's tags
		// are known by its address, or for an asset by its offset in the package; background
		// tasks run as they are started.
		tracksLast(10000, 0);
		assetsByOffset();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		host = new ScreenHost();
		open();
	}

	/** The options menu as the toolbar shows it: created, then prepared. */
	private MenuBuilder optionsMenu() {
		// A new menu on each call, so the checked marks reflect the screen's state at that moment
		// and not an earlier menu.
		MenuBuilder menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Closes the screen and opens it again on a saved playlist of these tracks (uri, title, description, type). */
	private void reopenWithSavedPlaylist(String... tracks) throws IOException {
		// host.run() after the stop lets the save that stopping the screen triggers finish before
		// this helper writes its own file, which would otherwise be replaced.
		controller.pause().stop().destroy();
		host.run();
		// The tracks come as flat groups of four. With 16 strings n is 4, and the string at index
		// 9 goes to columns[1][2], the title of the third track.
		int n = tracks.length / 4;
		String[][] columns = new String[4][n];
		for (int i = 0; i < tracks.length; i++) {
			columns[i % 4][i / 4] = tracks[i];
		}
		// Built and saved through the same Playlist classes, so the file has the form the screen's
		// manager reads back.
		Playlist saved = new Playlist.PlaylistExpander(Audio421123.class.getName(), PLAYLIST_PATH)
				.expand(columns[0], columns[1], columns[2], columns[3]).build();
		new Playlist.PlaylistFile(saved).save(host.app, PLAYLIST_FILE);
		open();
	}

	/** Long-presses the row and picks the item with this title from its context menu. */
	private void rowMenu(int position, String title) {
		// true from performLongClick means the row's context-menu listener handled the press. The
		// menu is then read back as the latest dialog, whose list holds MenuItems.
		assertTrue(row(position).performLongClick());
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (title.equals(String.valueOf(((MenuItem) items.getItem(i)).getTitle()))) {
				shadowOf(menu).clickOnItem(i);
				// host.run() after the pick, because items such as the ringtone ones start work
				// that must finish before the caller checks the result.
				host.run();
				return;
			}
		}
		// Titles must match exactly, so a renamed menu item fails here by name.
		throw new AssertionError("no " + title + " in the menu of row " + position);
	}

	/** Asks for the row's track info; the dialog's shown sections, then the dialog is closed with OK. */
	private String trackInfo(int position) {
		rowMenu(position, "Track info");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		StringBuilder sections = new StringBuilder();
		// The order of these ids fixes the order of the sections in the returned string, and
		// hidden views are skipped. A track with only a title and an album therefore gives "Track
		// three|Far Away".
		for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
			TextView view = (TextView) dialog.findViewById(id);
			if (view.getVisibility() == View.VISIBLE) {
				sections.append(sections.length() > 0 ? "|" : "").append(view.getText());
			}
		}
		((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Running the host after OK lets anything the dialog started finish before the next helper
		// opens another dialog.
		host.run();
		return sections.toString();
	}

	@Override
	View row(int position) {
		// Only rows on screen have views, so the list is scrolled first. Idling the main looper
		// runs the layout that the scroll asks for before the row is looked up.
		list().scrollToPosition(position);
		shadowOf(Looper.getMainLooper()).idle();
		return super.row(position);
	}

	/** The text a share from the screen sends. */
	private String shared() {
		// getNextStartedActivity takes the intent off the queue, so each share is read once and
		// the next call sees the next share.
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	private Uri defaultSound(int type) {
		// Reads back the default that setDefaultSound wrote through RingtoneManager.
		return RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
	}

	/** Changes the saved playlist file: the title of a track, and the time it was saved. */
	private void editSavedPlaylist(int track, String title, long savedAt) throws IOException, JSONException {
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		// The file is read byte by byte and decoded as UTF-8, then rewritten whole.
		try (InputStream in = host.app.openFileInput(PLAYLIST_FILE)) {
			for (int b; (b = in.read()) != -1; ) {
				text.write(b);
			}
		}
		JSONObject json = new JSONObject(text.toString("UTF-8"));
		// "tracks" and "timestamp" are the keys of the saved file; the timestamp decides whether
		// the file counts as fresh when it is loaded.
		json.getJSONArray("tracks").getJSONObject(track).put("title", title);
		json.put("timestamp", savedAt);
		try (FileOutputStream out = host.app.openFileOutput(PLAYLIST_FILE, Context.MODE_PRIVATE)) {
			out.write(json.toString().getBytes("UTF-8"));
		}
	}

	private String rowTitle(int position) {
		return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
	}

	@Test
	public void opensWithItsTitleAndPlaylist() {
		assertEquals("Audio 421123", screen.getTitle().toString());
		assertEquals(3, list().getAdapter().getItemCount());
		assertEquals("Tone two", rowTitle(1));
		// Before anything plays, the title shows "No track"; after a stop it is empty instead.
		assertEquals("No track", text(R.id.track_title));
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
		assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
	}

	@Test
	public void tappingARowPlaysItAndTheControlsFollowTheService() {
		tapRow(1);
		assertEquals(AudioService.PlayerState.Playing, service().getState());
		assertEquals("Tone two", text(R.id.track_title));
		// "0:10" is the ten-second length set in setUp, formatted by TimeFormatter.
		assertEquals("0:10", text(R.id.time_total));
		assertEquals(10000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
		assertTrue(shown(R.id.pause) && !shown(R.id.play));
		assertTrue(row(1).isActivated() && !row(0).isActivated());

		// the controls read the position once a second
		wait(3500);
		// After 3.5 s with updates once a second, the last update came at about 3 s, so the label
		// reads "0:03".
		assertEquals("0:03", text(R.id.time_current));
		// 3250 ± 250 accepts any progress from 3000 to 3500, whichever second the last poll fell
		// on.
		assertEquals(3250, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress(), 250);
	}

	@Test
	public void pausesAndResumes() {
		tapRow(0);
		click(R.id.pause);
		assertEquals(AudioService.PlayerState.Paused, service().getState());
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
		// the paused time blinks
		wait(500);
		// Half a second after pausing, the time is in its hidden phase.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

		click(R.id.play);
		assertEquals(AudioService.PlayerState.Playing, service().getState());
		assertEquals("Tone one", service().getCurrentItem().title);
		// Play after pause resumes the same track rather than starting another.
		assertTrue(shown(R.id.pause) && shown(R.id.time_current));
	}

	@Test
	public void stopsFromTheButtonAndTheMenu() {
		tapRow(0);
		click(R.id.stop);
		assertEquals(AudioService.PlayerState.Stopped, service().getState());
		// Stop clears the title to an empty string, unlike the "No track" shown before the first
		// play.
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
		// Next from the first row moves the marking to the second row as well as the title.
		assertEquals("Tone two", text(R.id.track_title));
		assertTrue(row(1).isActivated());
		click(R.id.prev);
		assertEquals("Tone one", text(R.id.track_title));
		assertEquals(AudioService.PlayerState.Playing, service().getState());
	}

	@Test
	public void seeksByDraggingTheBar() {
		tapRow(0);
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		drag(bar, 0.5f);
		// Dragging to half of a ten-second bar gives about 5000 ms, within 100 ms.
		assertEquals(5000, bar.getProgress(), 100);
		// The exact match shows that the drag seeked the service to the bar's value.
		assertEquals(bar.getProgress(), service().getCurrentPosition());
		assertEquals(TimeFormatter.format(bar.getProgress()), text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromTheButtonsAndTheMenuAreRememberedAfterARestart() {
		click(R.id.indicator_shuffle);
		// Each button press is confirmed by a toast naming the new mode.
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		// The menu sets the repeat mode directly, overriding the button's step.
		menu(R.id.repeat_mode_all);
		assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
		tapRow(0);
		// The modes set before any playback reach the service once a track starts.
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());

		// The modes must come back after the screen restarts, read from what the screen stored.
		reopen();
		MenuBuilder menu = optionsMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		// the repeat button goes on from the remembered mode: ALL_TRACKS, then OFF
		click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		menu(R.id.shuffle_mode_off);
		assertTrue(optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
	}

	@Test
	public void showsTrackInfoForAnAssetARemoteTrackAndALiveStream() throws IOException {
		TestSupport.Server server = new TestSupport.Server();
		String remote = server.serve("/track3.wav", "audio/wav", new byte[0], false);
		// The live stream's address is built beside its status page on the same server, because
		// the status is asked for at "7.html" next to the stream.
		String live = server.serve("/7.html", "text/html", "<html><body>12,1,30,100,9,128,Song one</body></html>".getBytes(), false)
				.replace("/7.html", "/stream");
		// a second station, whose server has no status page
		TestSupport.Server silentServer = new TestSupport.Server();
		AtomicInteger asked = new AtomicInteger();
		// This handler counts requests and answers 404 with no body (length -1), so this station
		// never yields stream info.
		silentServer.http.createContext("/7.html", exchange -> {
			asked.incrementAndGet();
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		// The served bodies are empty; the tags come from the metadata registered below, keyed by
		// address or asset.
		String silent = silentServer.serve("/stream", "audio/mpeg", new byte[0], false);
		reopenWithSavedPlaylist("tone1.wav", "Tone one", "A short tone", "asset",
				remote, "Track three", "", "remote",
				live, "Radio", "On the air all day", "live_stream",
				silent, "Quiet radio", "", "live_stream");
		// Asset tags are registered on the asset's data source, which setUp matched by its offset
		// in the package.
		DataSource tone = asset("Audio421123/tone1.wav");
		ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Far Away");

		// The asset shows its title, artist, year and description; its missing album is hidden.
		assertEquals("Tone one|Tone Maker|2024|A short tone", trackInfo(0));
		// The remote track has no description and no artist, so only its title and album appear.
		assertEquals("Track three|Far Away", trackInfo(1));
		String n = System.getProperty("line.separator");
		// From "12,1,30,100,9,128,Song one", the status 1 reads as on the air, 12 and 9 as current
		// and unique listeners, 30 as peak, 100 as maximum and 128 as the bitrate; the song title
		// follows the station name after a blank line.
		assertEquals("Radio" + n + n + "Song one|On the air" + n + "Listeners: 12 (9 unique)" + n + "Peak listeners: 30" + n
				+ "Maximum listeners: 100" + n + "Bitrate: 128 kbit/s|On the air all day", trackInfo(2));
		// A station that gave no info shows its name only, and is not asked again.
		assertEquals("Quiet radio", trackInfo(3));
		assertEquals("Quiet radio", trackInfo(3));
		// One request in all: the failed lookup is remembered, and the second info dialog does not
		// ask the server again.
		assertEquals(1, asked.get());
		server.stop();
		silentServer.stop();
	}

	@Test
	public void setsATrackAsRingtoneNotificationSoundAndAlarmAfterThePermissionDialogs() {
		// the host's part: a device with mounted storage and a media store
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The media store is served by the provider from SetRingtoneServiceTest under the "media"
		// authority.
		Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, "media");
		// Without the right to change system settings, the first pick must lead to the settings
		// screen and not to the service.
		allowWriteSettings(false);

		rowMenu(0, "Set as ringtone");
		// first the app asks to open the settings screen where the user lets it change system settings
		Intent settings = openWriteSettings();
		// The screen opens the settings screen for its own package, given as a "package:" URI.
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
		assertEquals("package:" + host.app.getPackageName(), settings.getDataString());
		allowWriteSettings(true);
		// The settings result is delivered with the right already granted, so the flow moves on to
		// the storage request.
		shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);
		// then it asks for storage, to copy the track
		ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
		assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", storage.requestedPermissions[0]);
		shadowOf(host.app).grantPermissions(storage.requestedPermissions);
		// 0 is PERMISSION_GRANTED in the results array.
		screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] {0});
		host.run();
		// The content URI the provider gave the inserted entry.
		Uri sound = Uri.parse("content://media/external/audio/media/7");
		assertEquals(sound, defaultSound(RingtoneManager.TYPE_RINGTONE));

		// with both granted, the other two are set at once
		assertEquals(null, defaultSound(RingtoneManager.TYPE_ALARM));
		// With both rights held, the pick sets the alarm at once, with no dialogs in between.
		rowMenu(1, "Set as alarm sound");
		assertEquals(sound, defaultSound(RingtoneManager.TYPE_ALARM));
		assertEquals(null, defaultSound(RingtoneManager.TYPE_NOTIFICATION));
		rowMenu(1, "Set as notification sound");
		assertEquals(sound, defaultSound(RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void sharesFromTheRowMenuAndTheOptionsMenu() {
		rowMenu(0, "Share");
		assertEquals("Listening to Tone one", shared());
		// a remote track is shared with its address
		rowMenu(2, "Share");
		// A remote track adds its address after the title.
		assertEquals("Listening to Track three http://127.0.0.1:8080/Audio421123/track3.mp3", shared());

		// with nothing playing, the options menu shares the app
		menu(R.id.share);
		// "Audio" is the app's name as the share text uses it.
		assertEquals("Listening to Audio", shared());
		tapRow(1);
		menu(R.id.share);
		assertEquals("Listening to Tone two", shared());
	}

	@Test
	public void refreshExpandsThePlaylistThroughItsManagerKeepingThePlayingTrack() {
		tapRow(1);
		AudioItem before = ((PlaylistAdapter) list().getAdapter()).getItem(1);
		// The refresh item is selected directly, and the EXPAND action is checked on the started
		// service before host.run() handles it.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		assertEquals(TestSupport.P + "Audio421123.PlaylistManager.action.EXPAND", shadowOf(host.app).peekNextStartedService().getAction());
		host.run();

		PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
		assertEquals(3, adapter.getItemCount());
		// A different object at the same row shows that the adapter received a new playlist
		// version, not the old one.
		assertNotSame(before, adapter.getItem(1));
		assertEquals(PlaylistStatus.SAVED, Audio421123_PlaylistManager.getStatus(screen));
		// the new version is the service's too, still on the playing track
		assertTrue(row(1).isActivated());
		// Identity, not equality: the service and the adapter hold the same item objects.
		assertTrue(service().getPlaylist().getItem(1) == adapter.getItem(1));
		assertEquals(AudioService.PlayerState.Playing, service().getState());
	}

	@Test
	public void savesThePlaylistOnStopAndLoadsItBackWhileFresh() throws Exception {
		tapRow(2);
		click(R.id.stop);
		// Stopping the screen, after the stop button, is what leads to the save whose status is
		// SAVED.
		controller.pause().stop();
		host.run();
		assertEquals(PlaylistStatus.SAVED, Audio421123_PlaylistManager.getStatus(screen));

		// a saved file not older than a day is loaded back, with its current track
		editSavedPlaylist(0, "Saved tone", System.currentTimeMillis());
		controller.restart().resume();
		host.run();
		// A fresh file wins over the built-in list: the edited title shows, and the third row is
		// still marked as current.
		assertEquals("Saved tone", rowTitle(0));
		assertTrue(row(2).isActivated());

		// an older one is not: the playlist is built again from the arrays
		controller.pause().stop();
		host.run();
		// Two days old is past the one-day limit, so the file is ignored.
		editSavedPlaylist(0, "Saved tone", System.currentTimeMillis() - 2 * 86400000L);
		controller.restart().resume();
		host.run();
		assertEquals("Tone one", rowTitle(0));
	}
}
