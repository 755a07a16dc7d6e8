/*
 * Drives Audio422163 under Robolectric; its playlist of two sounds and a live stream is loaded or
 * expanded by the manager and kept in a file. Unlike its siblings, this test overrides menu and
 * contextMenu to go through the screen's real options menu and each row's own context-menu
 * listener. Its trackInfo helper polls the screen's pending task while idling the main looper.
 * setUp makes every track last 100 seconds, so times read as minutes and seconds. The tests check
 * playback, modes kept across reopen(), track info, system sounds, sharing, refresh, and loading
 * the saved list with a new host.
 */
package com.mivorio.dev763603.app852071;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio422163 as a user drives it: rows, buttons, menus and row menus, with AudioService and the
 * playlist manager run by the host. Its playlist holds a live stream, so the manager builds it
 * (load, then expand) and keeps it in a file.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio422163Test extends ScreenTest<Audio422163> {
	public Audio422163Test() {
		super(Audio422163.class);
	}

	@Before
	public void setUp() {
		// The host's part: every track lasts 100 seconds and is prepared at once.
		tracksLast(100000, 0);
		host = new ScreenHost();
		open();
	}

	/** Chooses an item of the options menu or of one of its submenus. */
	@Override
	void menu(int id) {
		// Goes through the real menu, so each item's own handling runs; host.run() then lets the
		// service act before the test checks.
		shadowOf(screen).getOptionsMenu().performIdentifierAction(id, 0);
		host.run();
	}

	/** Long-presses a row: the list has the screen fill the row's context menu; the titled item is chosen. */
	@Override
	void contextMenu(int position, int title) {
		// Collects the items the screen adds.
		RoboMenu items = new RoboMenu(screen);
		// A ContextMenu proxy that forwards only add(group, id, order, title resource), resolving
		// the title to a string. Every other method returns null, so the screen's listener may use
		// only that add, and any call that returns a primitive would throw.
		ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ContextMenu.class},
				(proxy, method, args) -> method.getName().equals("add")
						? items.add((int) args[0], (int) args[1], (int) args[2], screen.getString((int) args[3])) : null);
		// Calls the row's own listener with no menu info, so the screen fills the menu as on a
		// long press.
		shadowOf(row(position)).getOnCreateContextMenuListener().onCreateContextMenu(menu, row(position), null);
		// The chosen item is found by its title string, the same text that add resolved.
		MenuItem item = items.findMenuItem(screen.getString(title));
		// Chosen directly on the screen, and no host.run() follows, so started services and toasts
		// are checked as they stand.
		screen.onContextItemSelected(item);
	}

	/** Asks for a row's track info and waits for the fetch; returns the last dialog shown. */
	private Dialog trackInfo(int position) throws InterruptedException {
		// Android prepares a managed dialog on each showDialog, Robolectric only when it creates
		// it: the info dialog of an earlier request is dropped, as if closed for good.
		screen.removeDialog(Audio422163.DIALOG_TRACK_INFO);
		contextMenu(position, R.string.audio_context_menu_track_info);
		// Waits up to 500 × 10 ms, about five seconds, for the fetch to clear pendingTask, idling
		// the main looper each turn so its posted results run.
		for (int i = 0; (i < 500) && (screen.pendingTask != null); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// One more idle lets the dialog that the result asked for show.
		shadowOf(Looper.getMainLooper()).idle();
		// This is the progress dialog when no info dialog followed.
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		// Null stands for a hidden section, so a test can check that a part is absent.
		View view = dialog.findViewById(id);
		return (view.getVisibility() == View.VISIBLE) ? String.valueOf(((TextView) view).getText()) : null;
	}

	@Test
	public void opensWithItsTitleAndThePlaylistItsManagerBuiltAndSaved() {
		assertEquals("Audio 422163", screen.getTitle().toString());
		// Three rows: two sounds and the live stream.
		assertEquals(3, list().getAdapter().getItemCount());
		assertEquals("Bell", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
		assertEquals("Audio422163", playlist().folder);
		assertEquals("No track", text(R.id.track_title));
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
		// Opening already left the manager's status at SAVED.
		assertEquals(PlaylistStatus.SAVED, Audio422163_PlaylistManager.getStatus(screen));
	}

	@Test
	public void playsFromARowPausesResumesAndStops() {
		tapRow(1);
		// 1.1 seconds of main-looper time brings the clock to 0:01.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(AudioService.PlayerState.Playing, service().getState());
		assertEquals("Bell", text(R.id.track_title));
		// The 100 seconds from tracksLast(100000, 0) read as 1:40.
		assertEquals("1:40", text(R.id.time_total));
		assertEquals("0:01", text(R.id.time_current));
		assertTrue(shown(R.id.pause) && !shown(R.id.play));

		click(R.id.pause);
		assertEquals(AudioService.PlayerState.Paused, service().getState());
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
		click(R.id.play);
		assertEquals(AudioService.PlayerState.Playing, service().getState());
		assertEquals("Bell", service().getCurrentItem().title);

		// The menu stop blanks the title and resets the clock.
		menu(R.id.stop);
		assertEquals(AudioService.PlayerState.Stopped, service().getState());
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertTrue(shown(R.id.play));
	}

	@Test
	public void playButtonNextAndPreviousAndSeeking() {
		// With no track chosen, play starts the first one.
		click(R.id.play);
		assertEquals("Chime", service().getCurrentItem().title);
		click(R.id.next);
		assertEquals("Bell", text(R.id.track_title));
		// The screen's playlist index moves with next.
		assertEquals(1, playlist().getCurrentIndex());
		click(R.id.prev);
		assertEquals("Chime", text(R.id.track_title));

		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		// A user change to 61000 ms on the bar seeks the service there, and 61 seconds read as
		// 1:01.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 61000, true);
		host.run();
		assertEquals(61000, service().getCurrentPosition());
		assertEquals("1:01", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatAreRememberedByTheNextScreen() {
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		// A second click moves on to all-tracks repeat.
		click(R.id.indicator_repeat);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());

		// The modes come back on the new screen's playlist.
		reopen();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist().repeatMode);
		// Preparing the menu again checks the item for the restored mode.
		screen.onPrepareOptionsMenu(shadowOf(screen).getOptionsMenu());
		assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());

		// The submenu items set the modes directly.
		menu(R.id.shuffle_mode_off);
		menu(R.id.repeat_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist().shuffleMode);
		assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());
	}

	@Test
	public void showsTrackInfoOfAnAssetAndOfALiveStreamAndNoneWhenTheStreamGivesNone() throws Exception {
		Dialog info = trackInfo(0);
		assertTrue(info.isShowing());
		assertEquals("Chime", text(info, R.id.title_text));
		assertEquals("A short high tone", text(info, R.id.description_text));
		// An asset has no stream section.
		assertNull(text(info, R.id.shoutcast_text));

		// The live stream's server answers its status page.
		server = new TestSupport.Server();
		// The stream is served empty at /stream, and its status page at /7.html on the same
		// server.
		playlist().getItem(2).uri = server.serve("/stream", "audio/mpeg", new byte[0], false);
		server.serve("/7.html", "text/html", "<body>12,1,40,100,9,128,Tune</body>".getBytes("ISO-8859-1"), false);
		info = trackInfo(2);
		assertTrue(info.isShowing());
		// The song name follows the stream title after a blank line.
		assertEquals("Local radio\n\nTune", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).startsWith("On the air\nListeners: 12 (9 unique)"));

		// No status page: the progress dialog goes, and no info dialog comes.
		server.http.removeContext("/7.html");
		int shown = ShadowDialog.getShownDialogs().size();
		trackInfo(2);
		// Exactly one more dialog shows, the progress dialog, and the pending item is cleared.
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertNull(screen.pendingItem);
	}

	@Test
	public void setsATrackAsRingtoneNotificationAndAlarmSoundButNotALiveStream() {
		// Storage is mounted but not yet granted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Storage access is asked for first, then the ringtone is set.
		contextMenu(0, R.string.audio_context_menu_ringtone);
		// The first choice starts no service and asks for storage with request code 1 instead.
		assertNull(shadowOf(screen.getApplication()).peekNextStartedService());
		assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
		// Granting it carries out the waiting ringtone choice for row 0.
		screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});
		// With the grant recorded, the next two choices start the service at once.
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		contextMenu(1, R.string.audio_context_menu_notification_sound);
		contextMenu(1, R.string.audio_context_menu_alarm_sound);
		List<String> sounds = new ArrayList<>();
		// Drains every started service, recording folder, item uri and type for each.
		for (Intent intent; (intent = shadowOf(screen.getApplication()).getNextStartedService()) != null; ) {
			AudioItem item = intent.getParcelableExtra(SetRingtoneService.AUDIO_ITEM);
			sounds.add(intent.getStringExtra(SetRingtoneService.AUDIO_FOLDER) + "/" + item.uri + " "
					+ intent.getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
		}
		// RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM
		assertEquals(Arrays.asList("Audio422163/chime.wav 1", "Audio422163/bell.wav 2", "Audio422163/bell.wav 4"), sounds);

		// Row 2 is the live stream: it gets a toast and no service.
		contextMenu(2, R.string.audio_context_menu_alarm_sound);
		assertEquals("Unable to set the alarm sound: a live stream cannot be a system sound", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen.getApplication()).peekNextStartedService());
	}

	@Test
	public void sharesTheAppThePlayingTrackAndARowsStream() {
		menu(R.id.share);
		// With nothing playing, only the app is named.
		assertEquals("Listening to Audio", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		tapRow(0);
		menu(R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Chime", share.getStringExtra(Intent.EXTRA_TEXT));
		// A stream row's text adds the stream's uri; this test starts no server, so it is the
		// playlist's own.
		contextMenu(2, R.string.audio_context_menu_share);
		assertEquals("Listening to Local radio http://127.0.0.1:8000/stream",
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsThePlaylistAgainAndAnEndedExpansionStopsTheSpinner() {
		Playlist before = playlist();
		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		// The refresh shows its progress as an expanded action view until the manager answers.
		shadowOf(screen).getOptionsMenu().performIdentifierAction(R.id.refresh, 0);
		assertTrue(refresh.isActionViewExpanded());
		host.run();
		assertFalse(refresh.isActionViewExpanded());
		// A new Playlist object with the same three items.
		assertNotSame(before, playlist());
		assertEquals(3, playlist().size());

		// An expansion cancelled on the way stops the spinner too.
		shadowOf(screen).getOptionsMenu().performIdentifierAction(R.id.refresh, 0);
		// Drops the expansion the second refresh started, so only the broadcast below can end the
		// progress.
		shadowOf(screen.getApplication()).clearStartedServices();
		// The ERROR action is built from the manager's prefix; it is posted asynchronously, so it
		// needs the idle below.
		LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent(Audio422163_PlaylistManager.getActionPrefix() + "broadcast.ERROR")
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(TestSupport.P + "PlaylistManager.extra.STATUS", PlaylistStatus.CANCELLED_EXPANDING.name()));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(refresh.isActionViewExpanded());
	}

	@Test
	public void thePlaylistIsSavedOnLeavingAndLoadedBackByTheNextScreen() {
		tapRow(2);
		controller.pause().stop().destroy();
		host.run();
		// A new start, with a new player: the list comes from the file, not expanded again, so
		// the track played last is still current.
		host = new ScreenHost();
		open();
		// The track played last, row 2, is current again.
		assertEquals(2, playlist().getCurrentIndex());
		assertEquals(3, list().getAdapter().getItemCount());
	}
}
