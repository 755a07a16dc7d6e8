/*
 * Base of the screen tests. A subclass passes its activity class, and a test sets host before
 * open, which launches through the host and keeps controller and screen. Each user step (click,
 * menu, tapRow, drag, rowMenu) ends with run, so the services and posted work it caused are done
 * when the test checks. The dialog helpers instead idle only the main looper and look at the
 * latest dialog. close needs open to have been called, because it uses controller and host without
 * a check.
 */
package com.mivorio.dev763603.app852071;

import static org.junit.Assert.assertEquals;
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
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the screen tests share: the host, the screen started from its launcher entry, and a user's
 * ways with it (its views, menus, rows and dialogs). Each test begins with a fresh
 * LocalBroadcastManager and ends with the screen, its player and its server closed.
 */
abstract class ScreenTest<A extends Activity> {
	/**
	 * The activity class that open and reopen launch.
	 */
	private final Class<A> type;
	/**
	 * Must be set before open. close also destroys its AudioService.
	 */
	ScreenHost host;
	ActivityController<A> controller;
	A screen;
	/** A local server the test started, stopped after it. */
	TestSupport.Server server;

	ScreenTest(Class<A> type) {
		this.type = type;
	}

	@Before
	public void freshBroadcasts() {
		TestSupport.freshBroadcasts();
	}

	/** A screen left open keeps its window's frames coming, which shifts the clock of later tests. */
	@After
	public void close() {
		controller.pause().stop().destroy();
		// Ends the service that the host created, which otherwise outlives the screen.
		host.audio.destroy();
		if (server != null) {
			server.stop();
		}
	}

	/** The host's part: every track lasts this long and is prepared this long after it is asked for. */
	static void tracksLast(int duration, int preparing) {
		// Every source gets the same info, so tracksLast(3000, 100) gives every track 3000 ms,
		// prepared 100 ms after it is asked for.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(duration, preparing));
	}

	/** The host's part: an asset track is known by its offset in the package. */
	static void assetsByOffset() {
		// Any file-descriptor source becomes "asset@" plus its offset, so asset tracks can be
		// compared by where they lie in the package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
	}

	/** What an asset is known by, once assetsByOffset. */
	DataSource asset(String path) throws IOException {
		try (AssetFileDescriptor fd = host.app.getAssets().openFd(path)) {
			// Builds the same key that the transform gives, so it only matches after
			// assetsByOffset.
			return DataSource.toDataSource("asset@" + fd.getStartOffset());
		}
	}

	void open() {
		controller = host.launch(type);
		screen = controller.get();
	}

	/** Leaves the screen, runs what that started, and opens it again. */
	void reopen() {
		// The old instance is destroyed before run, so services started on leaving have run before
		// a new activity instance opens.
		controller.pause().stop().destroy();
		run();
		open();
	}

	/** Runs what a step started: the services, then the posted work. */
	void run() {
		host.run();
	}

	void wait(int millis) {
		// Moves the main looper's clock ahead and runs what falls due. For example, wait(1000)
		// lets a one-second tick fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	AudioService service() {
		return host.audio.get();
	}

	Playlist playlist() {
		// Reads the screen's private field "playlist" by reflection.
		return ReflectionHelpers.getField(screen, "playlist");
	}

	String text(int id) {
		return String.valueOf(((TextView) screen.findViewById(id)).getText());
	}

	boolean shown(int id) {
		// Both INVISIBLE and GONE count as not shown.
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	void click(int id) {
		screen.findViewById(id).performClick();
		run();
	}

	void menu(int id) {
		screen.onOptionsItemSelected(new RoboMenuItem(id));
		run();
	}

	RecyclerView list() {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	View row(int position) {
		// Gives a row only when it is laid out. For any other position
		// findViewHolderForAdapterPosition gives null.
		return list().findViewHolderForAdapterPosition(position).itemView;
	}

	void tapRow(int position) {
		row(position).performClick();
		run();
	}

	/** Drags the bar's thumb from its start to this part of its width. */
	void drag(SeekBar bar, float part) {
		float y = bar.getHeight() / 2f;
		// The point lies within the track between the paddings. With width 200, paddings 10 and
		// part 0.5, the track is 180 wide, so x = 10 + 90 = 100.
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * part;
		long now = SystemClock.uptimeMillis();
		// DOWN lands one pixel inside the left padding, where the thumb starts. MOVE and UP follow
		// 50 and 100 ms later by event time.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getPaddingLeft() + 1, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0));
		run();
	}

	/** A row menu entry: the group is the action, the item id the row. */
	static RoboMenuItem rowItem(int group, int position) {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		return item;
	}

	void rowMenu(int group, int position) {
		// Calls the handler directly, with no context menu shown.
		screen.onContextItemSelected(rowItem(group, position));
		run();
	}

	/** Long-presses the row and picks the entry of its context menu. */
	void contextMenu(int position, int entry) {
		row(position).performLongClick();
		// Idling lets the long press show its context menu as the latest dialog, which is read as
		// an AlertDialog whose list holds MenuItems.
		shadowOf(Looper.getMainLooper()).idle();
		ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < entries.getCount(); i++) {
			// Compares each entry's title with the string resource passed in.
			if (screen.getString(entry).equals(String.valueOf(((MenuItem) entries.getItemAtPosition(i)).getTitle()))) {
				shadowOf(entries).performItemClick(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail(screen.getString(entry) + " is not offered");
	}

	/** Lets a track-info lookup finish. */
	static void finish(InfoTask<?, ?> task) throws Exception {
		if (task != null) {
			// get rethrows a failure of the task and throws after 10 s, so either one fails the
			// test.
			task.get(10, TimeUnit.SECONDS);
		}
	}

	/** The info dialog's title, artist, album, year, stream and description ("" when hidden). */
	static String[] fields(Dialog dialog) {
		int[] ids = { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text };
		String[] texts = new String[ids.length];
		for (int i = 0; i < ids.length; i++) {
			TextView field = dialog.findViewById(ids[i]);
			// Hidden fields read as "", so whole arrays can be compared.
			texts[i] = (field.getVisibility() == View.VISIBLE) ? field.getText().toString() : "";
		}
		return texts;
	}

	/** Waits for the track-info task, then returns the fields of the dialog it opened, and closes it. */
	String[] trackInfo(InfoTask<?, ?> task) throws Exception {
		finish(task);
		// Idling delivers the task's result to the main thread, which shows the dialog.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		String[] texts = fields(dialog);
		dialog.dismiss();
		// Robolectric prepares a managed dialog only when it creates it (Android prepares it on
		// each show), so the next look gets a new one.
		screen.removeDialog(2);
		return texts;
	}

	/** The text the screen shared, as a SEND. */
	String sharedText() {
		// Takes the next started activity, so each share can be read only once.
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}

	/** Whether the app may change system settings (the user's choice in the settings screen). */
	void allowWriteSettings(boolean allowed) {
		// MODE_ERRORED stands for the user's refusal.
		shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/** Says yes to the dialog asking to change system settings: the settings screen it opens for a result. */
	Intent openWriteSettings() {
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(screen).getNextStartedActivityForResult().intent;
	}

	/** The user grants the storage the screen asked for (request code 1). */
	void grantStorage() {
		// The permission is granted before the callback, so a check made inside the callback
		// agrees with the result passed.
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
	}

	/** The screen asked SetRingtoneService to make the titled track of its playlist folder the sound of the type. */
	protected void assertSoundSet(int type, String title) {
		// Takes the next recorded start from the application's queue, so this must come before any
		// run, which would take that intent and start the service.
		Intent intent = shadowOf(screen.getApplication()).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
		assertEquals(type, intent.getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
		assertEquals(title, ((AudioItem) intent.getParcelableExtra(SetRingtoneService.AUDIO_ITEM)).title);
		// The folder is expected to be the screen's simple class name.
		assertEquals(screen.getClass().getSimpleName(), intent.getStringExtra(SetRingtoneService.AUDIO_FOLDER));
	}
}
