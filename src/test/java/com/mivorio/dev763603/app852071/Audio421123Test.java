package com.mivorio.dev763603.app852071;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

/** Audio421123 as a user drives it: rows, buttons and menus, with AudioService and the playlist manager run by the host. */
@RunWith(RobolectricTestRunner.class)
public class Audio421123Test {
	private ScreenHost host;
	private ActivityController<Audio421123> controller;
	private Audio421123 screen;

	@Before
	public void setUp() {
		// The host's part: every track lasts ten seconds and is prepared at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(10000, 0));
		host = new ScreenHost();
		open();
	}

	private void open() {
		controller = host.launch(Audio421123.class);
		screen = controller.get();
	}

	private String text(int id) {
		return String.valueOf(((TextView) screen.findViewById(id)).getText());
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

	private View row(int position) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private void tapRow(int position) {
		row(position).performClick();
		host.run();
	}

	private void wait(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private AudioService service() {
		return host.audio.get();
	}

	@Test
	public void opensWithItsTitleAndPlaylist() {
		assertEquals("Audio 421123", screen.getTitle().toString());
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Tone two", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
		assertEquals("No track", text(R.id.track_title));
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
		assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
	}

	@Test
	public void tappingARowPlaysItAndTheControlsFollowTheService() {
		tapRow(1);
		assertEquals(AudioService.PlayerState.Playing, service().getState());
		assertEquals("Tone two", text(R.id.track_title));
		assertEquals("0:10", text(R.id.time_total));
		assertEquals(10000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
		assertTrue(shown(R.id.pause) && !shown(R.id.play));
		assertTrue(row(1).isActivated() && !row(0).isActivated());

		// the controls read the position once a second
		wait(3500);
		assertEquals("0:03", text(R.id.time_current));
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
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

		click(R.id.play);
		assertEquals(AudioService.PlayerState.Playing, service().getState());
		assertEquals("Tone one", service().getCurrentItem().title);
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
		float y = bar.getHeight() / 2f;
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
		long now = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getPaddingLeft() + 1, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0));
		host.run();
		assertEquals(5000, bar.getProgress(), 100);
		assertEquals(bar.getProgress(), service().getCurrentPosition());
		assertEquals(TimeFormatter.format(bar.getProgress()), text(R.id.time_current));
	}
}
