/*
 * Drives Audio422115 under Robolectric through the ScreenTest helpers and checks both what the
 * screen shows and what reaches its service, its playlist manager and SetRingtoneService. setUp
 * makes every track last ten seconds. It then creates the manager recorder before the host and the
 * screen, so the answers to the screen's first playlist request are caught. Each test taps rows,
 * clicks buttons or picks menu items, and calls host.run() where queued work must end before the
 * asserts. State that outlives a screen, such as the playlist file and the shuffle and repeat
 * modes, is checked by tearing the controller down and calling open() again.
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
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Audio422115 as a user drives it: rows, buttons, menus and row menus, with AudioService, its
 * playlist manager and SetRingtoneService run by the host. Its playlist (two asset tones, a remote
 * tone, a live stream) is expandable, so the manager expands, saves and loads it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenHost.ManagedDialogs.class)
public class Audio422115Test extends ScreenTest<Audio422115> {
	/**
	 * Every action the recorder listens for is this prefix plus a name; actions() reports only the
	 * name, so the asserts compare bare names such as PLAYLIST_EXPANDED.
	 */
	private static final String MANAGER = TestSupport.P + "Audio422115.PlaylistManager.broadcast.";
	/**
	 * Made anew in each setUp, before open(); tests that want only later answers clear its intents
	 * first.
	 */
	private TestSupport.Recorder manager;

	public Audio422115Test() {
		super(Audio422115.class);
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
	 * Returns the adapter's own item: the track-info test sets item 3's uri through it and expects
	 * the screen to use the new value.
	 */
	private AudioItem item(int position) {
		return ((PlaylistAdapter) list().getAdapter()).getItem(position);
	}

	@Test
	public void opensWithItsTitleAndItsExpandedPlaylist() {
		assertEquals("Audio 422115", screen.getTitle().toString());
		// No saved playlist yet: the manager expands the arrays and saves the result.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"), manager.actions());
		// The expanded playlist has been written to the app's file area under this name, and the
		// load test reads it back.
		assertTrue(screen.getFileStreamPath("Audio422115_playlist.json").exists());
		assertEquals(4, list().getAdapter().getItemCount());
		assertEquals("Low tone", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
		assertEquals("Loopback radio", item(3).title);
		assertEquals("Audio422115", playlist().folder);
		// Before any track is chosen the title reads No track and the seek bar stays disabled.
		assertEquals("No track", text(R.id.track_title));
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
		assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
	}

	@Test
	public void playsFromARowAndThePlayButton() {
		tapRow(1);
		assertEquals(AudioService.PlayerState.Playing, service().getState());
		assertEquals("High tone", text(R.id.track_title));
		// Ten seconds, from tracksLast(10000, 0), shown as minutes and seconds.
		assertEquals("0:10", text(R.id.time_total));
		assertTrue(shown(R.id.pause) && !shown(R.id.play));
		assertTrue(row(1).isActivated() && !row(0).isActivated());
		// 2.5 seconds later the clock shows 0:02, so partial seconds are dropped.
		wait(2500);
		assertEquals("0:02", text(R.id.time_current));

		// After a stop, play starts the track the screen last had, not the first row.
		menu(R.id.stop);
		click(R.id.play);
		assertEquals(AudioService.PlayerState.Playing, service().getState());
		assertEquals("High tone", service().getCurrentItem().title);
	}

	@Test
	public void pausesAndResumes() {
		tapRow(0);
		click(R.id.pause);
		assertEquals(AudioService.PlayerState.Paused, service().getState());
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
		// the paused time blinks
		wait(500);
		// Half a second after the pause the current time is in its hidden phase.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

		click(R.id.play);
		assertEquals(AudioService.PlayerState.Playing, service().getState());
		// Resume keeps the paused track.
		assertEquals("Low tone", service().getCurrentItem().title);
		assertTrue(shown(R.id.pause) && shown(R.id.time_current));
	}

	@Test
	public void stopsFromTheButtonAndTheMenu() {
		tapRow(0);
		click(R.id.stop);
		assertEquals(AudioService.PlayerState.Stopped, service().getState());
		// A stop blanks the title, unlike the No track of a fresh screen, and resets the clock.
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertTrue(shown(R.id.play) && !shown(R.id.pause));

		tapRow(1);
		// The options menu's stop leaves the same state as the button.
		menu(R.id.stop);
		assertEquals(AudioService.PlayerState.Stopped, service().getState());
		assertTrue(shown(R.id.play));
	}

	@Test
	public void nextAndPrevious() {
		tapRow(0);
		click(R.id.next);
		assertEquals("High tone", text(R.id.track_title));
		// The activated row follows next and prev.
		assertTrue(row(1).isActivated());
		click(R.id.prev);
		assertEquals("Low tone", text(R.id.track_title));
		assertEquals(AudioService.PlayerState.Playing, service().getState());
	}

	@Test
	public void seeksByDraggingTheBar() {
		tapRow(0);
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Half of the ten-second bar is 5000 ms; the check allows 100 ms either way for the drag,
		// but the service position must equal the bar's progress exactly.
		drag(bar, 0.5f);
		assertEquals(5000, bar.getProgress(), 100);
		assertEquals(bar.getProgress(), service().getCurrentPosition());
		assertEquals(TimeFormatter.format(bar.getProgress()), text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatAreRememberedByTheNextScreen() {
		tapRow(0);
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
		// the screen and the service share one list, which is shuffled once, its track kept
		assertEquals("Low tone", playlist().getCurrentItem().title);
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		// The menu sets all-tracks repeat directly, without cycling the indicator.
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());

		// A full teardown and a new screen: the modes below come from what the first screen saved,
		// not from its objects.
		controller.pause().stop().destroy();
		open();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist().repeatMode);
	}

	private String trackInfoTitle() {
		// Fails unless the latest dialog is still showing, so a closed or replaced dialog is never
		// read.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
	}

	/** Row menu "Track info": it shows the progress dialog, runs the lookup, then the info dialog. */
	private void showTrackInfo(int position) throws Exception {
		// Row-menu item 6 is Track info.
		rowMenu(6, position);
		finish(screen.pendingTask);
		host.run();
	}

	@Test
	public void showsTrackInfoOfAnAssetARemoteFileAndALiveStream() throws Exception {
		showTrackInfo(0);
		assertEquals("Low tone", trackInfoTitle());

		// The remote tone's tags are keyed by its uri with no headers; only the artist is set.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(item(2).uri, Collections.<String, String>emptyMap()),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Band");
		showTrackInfo(2);
		assertEquals("Remote tone", trackInfoTitle());
		assertEquals("Test Band", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist_text)).getText().toString());

		// the live stream's server answers its status page
		server = new TestSupport.Server();
		// The status page is served at /7.html and the item gets the server's root, so the screen
		// has to build the status path itself.
		item(3).uri = server.serve("/7.html", "text/html", "5,1,9,50,4,128,Evening News".getBytes("ISO-8859-1"), false)
				.replace("7.html", "");
		showTrackInfo(3);
		// The song name, last of the comma-separated fields, ends the title; the sixth field, 128,
		// appears as the bitrate.
		assertTrue(trackInfoTitle().endsWith("Evening News"));
		assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text)).getText().toString()
				.contains("Bitrate: 128 kbit/s"));
	}

	@Test
	public void setsATrackAsRingtoneNotificationOrAlarmSound() {
		// Storage is granted and mounted first, so each choice starts the service at once with no
		// permission prompt.
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		// Row-menu groups 1 to 3 map to ringtone, notification and alarm in that order; each pass
		// takes the next started service for row 1, High tone.
		for (int group = 1; group <= 3; group++) {
			screen.onContextItemSelected(rowItem(group, 1));
			Intent intent = shadowOf(host.app).getNextStartedService();
			assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
			assertEquals("High tone", ((AudioItem) intent.getParcelableExtra(SetRingtoneService.AUDIO_ITEM)).title);
			assertEquals("Audio422115", intent.getStringExtra(SetRingtoneService.AUDIO_FOLDER));
			assertEquals(types[group - 1], intent.getIntExtra(SetRingtoneService.RINGTONE_TYPE, -1));
		}
		// a live stream has no file to set
		screen.onContextItemSelected(rowItem(3, 3));
		assertEquals("Unable to set the alarm sound: a live stream cannot be a system sound", ShadowToast.getTextOfLatestToast());
		// The loop already took all three earlier intents, so null here means the live stream
		// started nothing new.
		assertNull(shadowOf(host.app).getNextStartedService());
	}

	@Test
	public void sharesTheAppTheTrackPlayingOrARow() {
		// With nothing playing the share text names only the app.
		menu(R.id.share);
		assertEquals("Listening to Audio", sharedText());
		tapRow(2);
		menu(R.id.share);
		// A remote track's share text adds its uri; the asset tone below has none.
		assertEquals("Listening to Remote tone " + item(2).uri, sharedText());
		// Row-menu item 4 shares row 0 even while row 2 is playing.
		rowMenu(4, 0);
		assertEquals("Listening to Low tone", sharedText());
	}

	@Test
	public void refreshExpandsThePlaylistAgainWithProgressUntilTheManagerAnswers() {
		Playlist before = playlist();
		// The screen's private refreshItem, read by reflection, is the menu item whose expanded
		// action view is the progress.
		MenuItem refresh = ReflectionHelpers.getField(screen, "refreshItem");
		// Drops the answers from opening, so only the refresh's answers are counted.
		manager.intents.clear();
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		assertTrue(refresh.isActionViewExpanded());
		host.run();
		// A refresh goes straight to expanding, with no load attempt first.
		assertEquals(Collections.singletonList("PLAYLIST_EXPANDED"), manager.actions());
		assertFalse(refresh.isActionViewExpanded());
		// The screen holds a new Playlist object, still with four items, and the manager's stored
		// status is SAVED.
		assertNotSame(before, playlist());
		assertEquals(4, list().getAdapter().getItemCount());
		assertEquals(PlaylistStatus.SAVED, Audio422115_PlaylistManager.readStatus(screen));

		// a cancelled expand ends the progress too
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		// Sent synchronously, so the receiver has run before the next assert without idling a
		// looper.
		LocalBroadcastManager.getInstance(screen).sendBroadcastSync(new Intent(MANAGER + "ERROR").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(TestSupport.P + "PlaylistManager.extra.STATUS", PlaylistStatus.CANCELLED_EXPANDING.name()));
		assertFalse(refresh.isActionViewExpanded());
	}

	@Test
	public void savesThePlaylistAndLoadsItBack() {
		tapRow(2);
		// host.run() after the teardown lets the manager finish saving before the next screen
		// opens.
		controller.pause().stop().destroy();
		host.run();
		// Only the second screen's answers are kept.
		manager.intents.clear();
		open();
		// the saved file is at most a day old: it is loaded, not expanded again
		assertEquals(Collections.singletonList("PLAYLIST_LOADED"), manager.actions());
		assertEquals(4, list().getAdapter().getItemCount());
		// The current track, Remote tone, comes back with the loaded list.
		assertEquals("Remote tone", playlist().getCurrentItem().title);
	}
}
