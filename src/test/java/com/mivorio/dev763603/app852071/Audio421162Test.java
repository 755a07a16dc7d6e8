package com.mivorio.dev763603.app852071;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Audio421162 as a user runs it: started from its launcher entry, driven through its controls,
 * its menu and its rows' context menus. Its playlist (two asset tones, a remote file and a live
 * stream) is expandable, so its manager expands it, keeps it in a file and loads it back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h720dp")
public class Audio421162Test {
	private static final String MANAGER = TestSupport.P + "Audio421162.PlaylistManager.";

	private TestSupport.Recorder managerReplies;
	private ScreenHost host;
	private ActivityController<Audio421162> controller;
	private Audio421162 screen;
	private RecyclerView list;

	@Before
	public void setUp() {
		// The host's part: each track lasts 100 s and is prepared in 100 ms; an asset is known by
		// its offset in the package.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(100000, 100));
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		managerReplies = new TestSupport.Recorder(MANAGER + "broadcast.PLAYLIST_LOADED", MANAGER + "broadcast.PLAYLIST_NOT_LOADED",
				MANAGER + "broadcast.PLAYLIST_EXPANDED", MANAGER + "broadcast.PLAYLIST_SAVED", MANAGER + "broadcast.ERROR");
		host = new ScreenHost();
		launch();
	}

	/** The screen's receivers stay on the app-wide LocalBroadcastManager; a later test gets a fresh one. */
	@After
	public void tearDown() {
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}

	private void launch() {
		controller = host.launch(Audio421162.class);
		screen = controller.get();
		list = screen.findViewById(R.id.recycler);
	}

	/** Runs the services the screen started, then lets a track get prepared. */
	private void run() {
		host.run();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		run();
	}

	private void menu(int id) {
		shadowOf(screen).clickMenuItem(id);
		run();
	}

	private View row(int position) {
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private void play(int position) {
		row(position).performClick();
		run();
	}

	/** Long-presses the row and picks the entry of its context menu. */
	private void contextMenu(int position, int entry) {
		row(position).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < entries.getCount(); i++) {
			if (screen.getString(entry).equals(String.valueOf(((MenuItem) entries.getItemAtPosition(i)).getTitle()))) {
				shadowOf(entries).performItemClick(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail(screen.getString(entry) + " is not offered");
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private AudioService service() {
		return host.audio.get();
	}

	/** Waits for the track-info task, then returns the text of each field of the dialog it opened ("" when hidden). */
	private String[] trackInfo() throws Exception {
		InfoTask<?, ?> task = screen.infoTask;
		if (task != null) {
			task.get(10, TimeUnit.SECONDS);
		}
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		int[] ids = { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text };
		String[] texts = new String[ids.length];
		for (int i = 0; i < ids.length; i++) {
			TextView field = dialog.findViewById(ids[i]);
			texts[i] = (field.getVisibility() == View.VISIBLE) ? field.getText().toString() : "";
		}
		dialog.dismiss();
		// Robolectric prepares a managed dialog only when it creates it, so the next look gets a new one.
		screen.removeDialog(2);
		return texts;
	}

	private String sharedText() {
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void opensWithItsTitleAndPlaylist() {
		assertEquals("Audio 421162", screen.getTitle().toString());
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerReplies.actions());
		assertEquals(4, list.getAdapter().getItemCount());
		assertEquals("Valley radio", ((TextView) row(3).findViewById(R.id.row_title)).getText().toString());
		assertEquals("No track", text(R.id.track_title));
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
		assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isVisible());
	}

	@Test
	public void playsFromARowAndThePlayButtonPausesResumesAndStops() {
		play(2);
		assertTrue(service().isPlaying());
		assertEquals("River song", text(R.id.track_title));
		assertEquals("1:40", text(R.id.time_total));
		assertTrue(shown(R.id.pause) && !shown(R.id.play));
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
		assertEquals("0:00", text(R.id.time_current));
		play(3);
		menu(R.id.stop);
		assertTrue(service().isStopped());
	}

	@Test
	public void goesToTheNextAndPreviousTrack() {
		play(0);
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
		play(2);
		SeekBar bar = screen.findViewById(R.id.seekbar);
		assertEquals(100000, bar.getMax());
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 65000, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(65000, service().getCurrentPosition());
		assertEquals("1:05", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatAreRemembered() {
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());

		controller.pause().stop().destroy();
		run();
		launch();
		Menu menu = shadowOf(screen).getOptionsMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
	}

	@Test
	public void showsTheTrackInfoOfAnAssetALocalReadTrackAndALiveStream() throws Exception {
		long horn;
		try (AssetFileDescriptor fd = screen.getAssets().openFd("Audio421162/lighthouse_horn.wav")) {
			horn = fd.getStartOffset();
		}
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + horn), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Harbour Band");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + horn), MediaMetadataRetriever.METADATA_KEY_YEAR, "1987");
		contextMenu(0, R.string.audio_context_menu_track_info);
		assertArrayEquals(new String[] { "Lighthouse horn", "Harbour Band", "", "1987", "", "A low horn at 220 Hz" }, trackInfo());

		String river = "http://127.0.0.1:8162/Audio421162/river_song.wav";
		ShadowMediaMetadataRetriever.addMetadata(river, MediaMetadataRetriever.METADATA_KEY_TITLE, "River Song (Live)");
		ShadowMediaMetadataRetriever.addMetadata(river, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Banks");
		contextMenu(2, R.string.audio_context_menu_track_info);
		assertArrayEquals(new String[] { "River Song (Live)", "", "Banks", "", "", "A song from the river server" }, trackInfo());

		TestSupport.Server radio = new TestSupport.Server();
		String stream;
		try {
			radio.serve("/7.html", "text/html", "<body>21,1,60,200,15,96,Morning Show</body>".getBytes("ISO-8859-1"), false);
			stream = radio.serve("/valley_radio", "audio/mpeg", new byte[0], false);
			((PlaylistAdapter) list.getAdapter()).getItem(3).uri = stream;
			contextMenu(3, R.string.audio_context_menu_track_info);
			String[] info = trackInfo();
			assertEquals("Valley radio\n\nMorning Show", info[0]);
			assertEquals("On the air\nListeners: 21 (15 unique)\nPeak listeners: 60\nMaximum listeners: 200\nBitrate: 96 kbit/s", info[4]);
		} finally {
			radio.stop();
		}
		// A stream whose status page cannot be had shows its own title only, and is not asked again.
		contextMenu(3, R.string.audio_context_menu_track_info);
		assertArrayEquals(new String[] { "Valley radio", "", "", "", "", "The valley's live stream" }, trackInfo());
		assertEquals(stream, screen.lastBadHtml);
		contextMenu(3, R.string.audio_context_menu_track_info);
		assertNull(screen.infoTask);
		assertEquals("Valley radio", trackInfo()[0]);
	}

	@Test
	public void setsATrackAsRingtoneNotificationAndAlarmSound() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
		// The first sound needs the system settings page, then the storage permission.
		contextMenu(0, R.string.audio_context_menu_ringtone);
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		assertSoundSet(RingtoneManager.TYPE_RINGTONE, "Lighthouse horn");

		contextMenu(1, R.string.audio_context_menu_notification_sound);
		assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, "Rain tick");
		contextMenu(2, R.string.audio_context_menu_alarm_sound);
		assertSoundSet(RingtoneManager.TYPE_ALARM, "River song");

		contextMenu(3, R.string.audio_context_menu_alarm_sound);
		assertEquals("Unable to set the alarm sound: a live stream cannot be a system sound", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen.getApplication()).getNextStartedService());
	}

	private void assertSoundSet(int type, String title) {
		Intent intent = shadowOf(screen.getApplication()).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
		assertEquals(type, intent.getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
		assertEquals(title, ((AudioItem) intent.getParcelableExtra(SetRingtoneService.AUDIO_ITEM)).title);
		assertEquals("Audio421162", intent.getStringExtra(SetRingtoneService.AUDIO_FOLDER));
	}

	@Test
	public void sharesTheTrackOrTheAppsLabel() {
		menu(R.id.share);
		assertEquals("Listening to Audio", sharedText());
		play(2);
		menu(R.id.share);
		assertEquals("Listening to River song http://127.0.0.1:8162/Audio421162/river_song.wav", sharedText());
		contextMenu(0, R.string.audio_context_menu_share);
		assertEquals("Listening to Lighthouse horn", sharedText());
	}

	@Test
	public void refreshesThePlaylistWithASpinnerUntilItIsExpanded() {
		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		managerReplies.intents.clear();
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertTrue(refresh.isActionViewExpanded());
		run();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerReplies.actions());
		assertEquals(4, list.getAdapter().getItemCount());
	}

	@Test
	public void savesThePlaylistAndLoadsItBack() {
		play(2);
		menu(R.id.stop);
		controller.pause().stop().destroy();
		run();
		assertEquals("PLAYLIST_SAVED", managerReplies.actions().get(managerReplies.actions().size() - 1));

		// A new start, with a new player, shows the playlist read from the file.
		managerReplies.intents.clear();
		host = new ScreenHost();
		launch();
		assertEquals("PLAYLIST_LOADED", managerReplies.actions().get(0));
		assertTrue(row(2).isActivated());
		assertEquals(2, service().getPlaylist().getCurrentIndex());
	}

	@Test
	public void comingBackFollowsTheTrackTheServiceMovedOnToAndLeavesAnotherScreensList() {
		play(2);
		controller.pause().stop().destroy();
		run();
		// Away from the screen the player goes on to the next track; the file still names the old one.
		host.audio.withIntent(new Intent(service().getNextAction())).startCommand(0, 90);
		run();
		launch();
		assertTrue(row(3).isActivated());
		assertEquals("Valley radio", text(R.id.track_title));
		assertTrue(shown(R.id.pause));

		// A list of another screen in the player leaves this screen's controls idle.
		controller.pause().stop().destroy();
		run();
		Playlist other = new Playlist.PlaylistExpander(TestSupport.P + "Audio421123", "Audio421123/list")
				.expand(new String[] { "http://127.0.0.1/Audio421123/track3.mp3" }, new String[] { "Other" }, null, null).build();
		service().setPlaylist(other);
		host.audio.withIntent(new Intent(service().getPlayAction()).putExtra(TestSupport.P + "extra.TRACK_INDEX", 0)).startCommand(0, 91);
		launch();
		run();
		assertEquals("No track", text(R.id.track_title));
		click(R.id.next);
		assertEquals("Other", service().getCurrentItem().title);
		assertTrue(service().isPlaying());
	}
}
