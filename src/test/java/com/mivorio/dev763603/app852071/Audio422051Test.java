package com.mivorio.dev763603.app852071;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Audio422051 as a user drives it: rows, buttons, menus and the rows' context menus, with
 * AudioService, the playlist manager and SetRingtoneService run by the host. Its playlist holds
 * two asset tones, a remote file and a live stream, so it is expandable and kept in a file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenHost.ManagedDialogs.class)
public class Audio422051Test {
	private static final String REMOTE = "http://127.0.0.1:8051/Audio422051/harbour_waves.wav";

	private ScreenHost host;
	private ActivityController<Audio422051> controller;
	private Audio422051 screen;

	@Before
	public void setUp() {
		// A fresh LocalBroadcastManager, so no screen of an earlier test hears this one's broadcasts.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// The host's part: every track lasts two minutes and is prepared in 100 ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(120000, 100));
		host = new ScreenHost();
		open();
	}

	/** A screen left open keeps its window's frames coming, which shifts the clock of later tests. */
	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	private void open() {
		controller = host.launch(Audio422051.class);
		screen = controller.get();
	}

	private String text(View view, int id) {
		return String.valueOf(((TextView) view.findViewById(id)).getText());
	}

	private String text(int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	private boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		host.run();
	}

	private void menu(int id) {
		screen.onOptionsItemSelected(new RoboMenuItem(id));
		host.run();
	}

	/** Picks an entry (its group: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share) of a row's context menu. */
	private void rowMenu(int group, int position) {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
		host.run();
	}

	private RecyclerView list() {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	private View row(int position) {
		return list().findViewHolderForAdapterPosition(position).itemView;
	}

	private void tapRow(int position) {
		row(position).performClick();
		host.run();
		wait(100);
	}

	private void wait(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private AudioService service() {
		return host.audio.get();
	}

	/** Asks for a row's track info and lets the lookup finish. */
	private View trackInfo(int position) throws Exception {
		rowMenu(6, position);
		InfoTask<?, ?> task = screen.metadataTask;
		if (task != null) {
			task.get(10, TimeUnit.SECONDS);
		}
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
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

		click(R.id.play);
		assertEquals(AudioService.PlayerState.Playing, service().getState());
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
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 75000, true);
		host.run();
		assertEquals(75000, service().getCurrentPosition());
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

		controller.pause().stop().destroy();
		host.run();
		open();
		Menu menu = shadowOf(screen).getOptionsMenu();
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getPlaylist().repeatMode);
	}

	@Test
	public void showsTrackInfoOfAnAssetARemoteFileAndALiveStream() throws Exception {
		// The host's part: the tags the tracks carry. An asset is read from the app's package at its offset there.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		try (AssetFileDescriptor bell = screen.getAssets().openFd("Audio422051/morning_bell.wav")) {
			ShadowMediaMetadataRetriever.addMetadata("asset@" + bell.getStartOffset(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Bell Ringers");
		}
		ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_TITLE, "Waves at dawn");
		ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

		View info = trackInfo(0);
		// A track without a title tag keeps its own.
		assertEquals("Morning bell", text(info, R.id.title_text));
		assertEquals("The Bell Ringers", text(info, R.id.artist_text));
		assertEquals("A bell at 660 Hz", text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());

		info = trackInfo(2);
		assertEquals("Waves at dawn", text(info, R.id.title_text));
		assertEquals("2019", text(info, R.id.year_text));

		// The live stream's server answers with its status page once, then fails.
		int[] asked = {0};
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] page = "<body>12,1,40,100,9,128,Gulls - Morning</body>".getBytes("ISO-8859-1");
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
			assertEquals("On the air" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 40" + nl
					+ "Maximum listeners: 100" + nl + "Bitrate: 128 kbit/s", text(info, R.id.shoutcast_text));
			// A stream whose info could not be had shows its own, and is not asked again.
			assertEquals("Harbour radio", text(trackInfo(3), R.id.title_text));
			assertEquals("Harbour radio", text(trackInfo(3), R.id.title_text));
			assertEquals(2, asked[0]);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void setsARingtoneANotificationSoundAndAnAlarm() {
		// The host's part: the media store, mounted storage and the storage permission.
		Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, "media");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

		rowMenu(1, 0);
		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "morning_bell.wav");
		assertTrue(copy.length() > 1000);
		assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 7),
				RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
		rowMenu(3, 1);
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "evening_chime.wav").exists());

		// Without the right to change system settings, the user is asked and sent to that setting first.
		shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
				android.os.Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
		rowMenu(2, 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
		shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
				android.os.Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		host.run();
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "evening_chime.wav").exists());

		// A live stream has no file to become a sound.
		rowMenu(3, 3);
		assertEquals("Unable to set the alarm sound: a live stream cannot be a system sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharesATrackAndWhatIsPlaying() {
		rowMenu(4, 2);
		// A remote track is shared with its address.
		assertEquals("Listening to Harbour waves " + REMOTE,
				shadowOf(host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		tapRow(0);
		menu(R.id.share);
		Intent share = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Morning bell", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshesItsExpandablePlaylist() {
		Playlist before = service().getPlaylist();
		screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
		// The refresh entry shows its progress until the playlist manager has expanded the playlist again.
		assertTrue(MenuItemCompat.isActionViewExpanded(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh)));
		host.run();
		assertFalse(MenuItemCompat.isActionViewExpanded(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh)));
		assertEquals(PlaylistStatus.SAVED, Audio422051_PlaylistManager.getStatus(screen));
		assertNotSame(before, service().getPlaylist());
		assertEquals(4, list().getAdapter().getItemCount());
	}

	@Test
	public void savesThePlaylistAndLoadsItBack() {
		assertTrue(screen.getFileStreamPath("Audio422051_playlist.json").exists());
		tapRow(2);
		// Leaving the screen saves the playlist with its current track.
		controller.pause().stop().destroy();
		host.run();
		open();
		assertEquals(2, service().getPlaylist().getCurrentIndex());
		assertTrue(row(2).isActivated());
		assertEquals("Harbour waves", text(R.id.track_title));
	}
}
