/*
 * Starts each of the twenty playlist-manager IntentServices named by IDS as Android would, then
 * drives each through cancel, expand, save and load and checks its local broadcasts. start builds
 * Audio<id>_PlaylistManager by reflection, pauses its worker looper and registers for the five
 * broadcasts under the manager's prefix. handle bypasses that looper by calling onHandleIntent on
 * the test thread. A CANCEL queued through onStartCommand is therefore still pending while the
 * handled intent runs, which is how the tests place a cancellation. shared reaches the manager's
 * static Playlist slot by signature, and the tests use that slot to hand a template in and read
 * results out.
 */
package com.mivorio.dev763603.app852071;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The twenty playlist managers, started as Android starts them, and their local broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Actions and broadcasts carry a per-screen prefix, but the extra keys share X for every
	 * manager.
	 */
	private static final String P = "com.mivorio.dev763603.app852071.";
	private static final String X = P + "PlaylistManager.extra.";
	/**
	 * Each id names both the class Audio<id>_PlaylistManager and the prefix of its actions.
	 */
	private static final String[] IDS = {"421123", "421162", "422022", "422032", "422040", "422045", "422048",
			"422051", "422059", "422064", "422077", "422115", "422131", "422150", "422163", "422330", "454856",
			"454866", "462727", "462728"};

	private Context context;
	private final List<Intent> received = new ArrayList<>();
	private String prefix;
	private IntentService manager;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
	}

	/** Starts the manager of a screen and listens to its five broadcasts. */
	private void start(String id) throws Exception {
		prefix = P + "Audio" + id + ".PlaylistManager.";
		// Class.forName throws if an id has no manager class, failing the test at that id.
		manager = Robolectric.buildService(Class.forName(P + "Audio" + id + "_PlaylistManager").asSubclass(IntentService.class)).create().get();
		// The worker thread is held, so a CANCEL queued by onStartCommand waits for idle().
		shadowOf((Looper) ReflectionHelpers.getField(manager, "mServiceLooper")).pause();
		IntentFilter filter = new IntentFilter();
		for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(prefix + "broadcast." + b);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	/** Runs one intent the way the worker thread does and returns the broadcasts it sent, by name. */
	private List<String> handle(String action, Object... extras) throws Exception {
		Intent intent = new Intent(prefix + "action." + action, null, context, manager.getClass());
		// Extras alternate key and value, and each key gets X in front; Integer, Long and Boolean
		// keep their type, anything else is cast to String, and an odd count throws.
		for (int i = 0; i < extras.length; i += 2) {
			String key = X + extras[i];
			Object value = extras[i + 1];
			// A Long stays a long extra, which is why the max ages are written with L.
			if (value instanceof Integer) intent.putExtra(key, (Integer) value);
			else if (value instanceof Long) intent.putExtra(key, (Long) value);
			else if (value instanceof Boolean) intent.putExtra(key, (Boolean) value);
			else intent.putExtra(key, (String) value);
		}
		// Cleared first, so the list holds only this intent's broadcasts.
		received.clear();
		// onHandleIntent is protected, so reflection is needed to run it on the test thread.
		Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(manager, intent);
		// LocalBroadcastManager delivers on the main looper, so idling it hands the broadcasts to
		// the receiver.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> names = new ArrayList<>();
		for (Intent b : received) {
			// Stripping the prefix leaves broadcast.NAME, the form listOf builds.
			names.add(b.getAction().substring(prefix.length()));
		}
		return names;
	}

	private void cancel() {
		// Calling onStartCommand directly queues the CANCEL on the paused worker looper instead of
		// running it.
		manager.onStartCommand(new Intent(prefix + "action.CANCEL", null, context, manager.getClass()), 0, 1);
	}

	/** The manager's static hand-over slot, whatever each copy calls it. */
	private Object shared(Playlist set) throws Exception {
		// With set, the first static method taking one Playlist is called with it; without, the
		// first static no-argument method returning Playlist is called. The first match wins.
		for (Method m : manager.getClass().getDeclaredMethods()) {
			if (Modifier.isStatic(m.getModifiers()) && (set != null) == (m.getParameterTypes().length == 1)
					&& (set != null ? m.getParameterTypes()[0] == Playlist.class : m.getReturnType() == Playlist.class)) {
				m.setAccessible(true);
				return (set != null) ? m.invoke(null, set) : m.invoke(null);
			}
		}
		throw new AssertionError("no playlist slot");
	}

	private Object[] expandExtras(String file) {
		return new Object[] {"FILES_RES_ID", R.array.Audio421123_track_files, "TITLES_RES_ID", R.array.Audio421123_track_titles,
				"DESCRIPTIONS_RES_ID", R.array.Audio421123_track_descriptions, "TRACK_TYPES_RES_ID", R.array.Audio421123_track_types,
				"FILENAME", file, "SAVE_AFTER_EXPANDING", true};
	}

	private Playlist template(String id) {
		// A track-less playlist holding the id and the metadata that expanding must carry over,
		// checked later as "d a i l".
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		expander.path = "Audio" + id + "/playlist_" + id;
		expander.id = "Audio" + id;
		expander.description = "d";
		expander.author = "a";
		expander.imageUrl = "i";
		expander.link = "l";
		return expander.build();
	}

	@Test
	public void everyManagerCancelsExpandsSavesAndLoads() throws Exception {
		for (String id : IDS) {
			start(id);
			String file = "Audio" + id + "_playlist.json";
			Playlist template = template(id);
			// The template is placed in the slot before any EXPAND runs.
			shared(template);
			// A cancel stops the job queued before it with one error, and ends with the CANCEL intent's turn.
			cancel();
			// The pending CANCEL makes this EXPAND end with one ERROR whose STATUS is
			// CANCELLED_EXPANDING.
			assertEquals(id, listOf("ERROR"), handle("EXPAND", expandExtras(file)));
			assertEquals(id, "CANCELLED_EXPANDING", received.get(0).getStringExtra(X + "STATUS"));
			// Idling the worker looper lets the queued CANCEL run now, so it cannot reach the next
			// EXPAND.
			shadowOf((Looper) ReflectionHelpers.getField(manager, "mServiceLooper")).idle();

			// A running AudioService on this playlist takes up the expanded version.
			AudioService service = Robolectric.buildService(AudioService.class).create().get();
			service.setPlaylist(template);
			// SAVE_AFTER_EXPANDING adds PLAYLIST_SAVED after PLAYLIST_EXPANDED.
			assertEquals(id, listOf("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle("EXPAND", expandExtras(file)));
			Playlist expanded = (Playlist) shared(null);
			// The slot and the service hold the same expanded object.
			assertSame(id, expanded, service.getPlaylist());
			assertEquals(id, "Audio" + id, received.get(0).getStringExtra(X + "PLAYLIST_ID"));
			// Every id uses the Audio421123 resource arrays, which hold three tracks.
			assertEquals(id, 3, expanded.size());
			// folder is the first segment of the template's path, Audio<id>/playlist_<id>.
			assertEquals(id, "Audio" + id, expanded.folder);
			assertEquals(id, "d a i l", expanded.description + " " + expanded.author + " " + expanded.imageUrl + " " + expanded.link);
			assertTrue(id, new File(context.getFilesDir(), file).exists());

			// and the loaded one.
			assertEquals(id, listOf("PLAYLIST_LOADED"), handle("LOAD", "FILENAME", file, "MAX_AGE_MILLISECS", 86400000L));
			Playlist loaded = (Playlist) shared(null);
			// Loading builds a new object, and the service takes that one up.
			assertNotSame(id, expanded, loaded);
			assertSame(id, loaded, service.getPlaylist());
			assertEquals(id, "Tone two", loaded.getItem(1).title);
			// Destroyed so it no longer takes up playlists once the next id's service is built.
			service.onDestroy();

			// SAVE echoes the file name on its broadcast.
			assertEquals(id, listOf("PLAYLIST_SAVED"), handle("SAVE", "FILENAME", file));
			assertEquals(id, file, received.get(0).getStringExtra(X + "FILENAME"));

			// A file the loader cannot read is reported as a load error.
			Files.write(new File(context.getFilesDir(), "bad.json").toPath(), "{".getBytes("UTF-8"));
			assertEquals(id, listOf("PLAYLIST_NOT_LOADED"), handle("LOAD", "FILENAME", "bad.json", "MAX_AGE_MILLISECS", 0L));
			assertEquals(id, "ERROR_LOADING", received.get(0).getStringExtra(X + "STATUS"));
		}
	}

	@Test
	public void loadReportsStaleMissingAndCancelled() throws Exception {
		start("421123");
		String file = "Audio421123_playlist.json";
		shared(template("421123"));
		handle("EXPAND", expandExtras(file));
		File saved = new File(context.getFilesDir(), file);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
		// Two days, 2 * 86400000 ms, before now: older than the one-day limit used below.
		json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
		try (FileOutputStream out = new FileOutputStream(saved)) {
			out.write(json.toString().getBytes("UTF-8"));
		}
		assertEquals(listOf("PLAYLIST_NOT_LOADED"), handle("LOAD", "FILENAME", file, "MAX_AGE_MILLISECS", 86400000L));
		assertEquals("STALE", received.get(0).getStringExtra(X + "STATUS"));
		// No file by that name, and no max age given.
		assertEquals(listOf("PLAYLIST_NOT_LOADED"), handle("LOAD", "FILENAME", "none.json"));
		assertEquals("NOT_FOUND", received.get(0).getStringExtra(X + "STATUS"));

		// A CANCEL arriving while the load runs (when the file has been read) wins over the playlist.
		SharedPreferences prefs = context.getSharedPreferences(P + "Audio421123.PlaylistManager", Context.MODE_PRIVATE);
		// Whenever a key in the manager's preferences is set to FRESH, the listener queues a
		// CANCEL through onStartCommand; that write comes during the load, so the CANCEL lands
		// mid-load.
		SharedPreferences.OnSharedPreferenceChangeListener listener = (p, key) -> {
			if ("FRESH".equals(p.getString(key, null))) cancel();
		};
		prefs.registerOnSharedPreferenceChangeListener(listener);
		// The two-day-old file with max age 0 is not reported STALE here; the cancel decides the
		// result.
		assertEquals(listOf("ERROR"), handle("LOAD", "FILENAME", file, "MAX_AGE_MILLISECS", 0L));
		assertEquals("CANCELLED_LOADING", received.get(0).getStringExtra(X + "STATUS"));
		// Unregistered so later writes to the same preferences queue no more cancels.
		prefs.unregisterOnSharedPreferenceChangeListener(listener);
	}

	/**
	 * Adds the broadcast. prefix so the lists compare with handle's results.
	 */
	private static List<String> listOf(String... names) {
		List<String> list = new ArrayList<>();
		for (String n : names) list.add("broadcast." + n);
		return list;
	}
}
