/*
 * Tests AudioCacheService through its start commands and direct calls: download, overwrite, cancel
 * and delete, and the saving, loading and merging of cache map files, including downloads that
 * finish after the current file has changed. The services it starts are never run by themselves.
 * Each one is taken from the application's started-service queue and run by hand, so a test
 * decides the order in which downloader, loader, saver and updater jobs happen. AsyncTasks run
 * inline, external storage is mounted, and a recorder captures the AudioCache broadcasts. tearDown
 * drops the static maps for both file names, so no test sees another test's map in memory.
 */
package com.mivorio.dev763603.app852071;

import static com.mivorio.dev763603.app852071.TestSupport.P;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * The service's shared cache map file; SCREEN is the map file of one screen.
	 */
	private static final String SHARED = "audio_cache.dat";
	private static final String SCREEN = "Audio421123_cache.dat";
	/**
	 * 64 KiB filled with 3 in setUp; downloads are checked byte for byte against it.
	 */
	private final byte[] audio = new byte[64 * 1024];
	private final Application app = RuntimeEnvironment.getApplication();
	private TestSupport.Server server;
	private TestSupport.Recorder recorder;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	/**
	 * Raised for each command, so every start command has its own id.
	 */
	private int startId;

	@Before
	public void setUp() throws Exception {
		Arrays.fill(audio, (byte) 3);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Runs AsyncTask work on the calling thread, so results are in place when a call returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		server = new TestSupport.Server();
		TestSupport.freshBroadcasts();
		recorder = new TestSupport.Recorder(P + "AudioCache.broadcast.DOWNLOADING", P + "AudioCache.broadcast.DOWNLOADED",
				P + "AudioCache.broadcast.ALREADY_IN_CACHE", P + "AudioCache.broadcast.DELETED", P + "AudioCache.broadcast.ERROR",
				P + "AudioCache.broadcast.LOADED", P + "AudioCache.broadcast.SAVED");
		// Created without an intent; each test sends its commands through command().
		controller = ServiceController.of(new AudioCacheService(), null).create();
		service = controller.get();
	}

	@After
	public void tearDown() {
		server.stop();
		// Clearing both names forces the next test to read its maps from files.
		AudioCacheService.putCache(SHARED, null);
		AudioCacheService.putCache(SCREEN, null);
	}

	private Intent action(String name) {
		return new Intent(P + "AudioCache.action." + name, null, app, AudioCacheService.class);
	}

	private void command(Intent intent) {
		controller.withIntent(intent).startCommand(0, ++startId);
	}

	/** Runs the service started last (by the cache service) through its own controller. */
	private <T extends Service> T runStarted(Class<T> type) {
		// Each call takes the next queued start, so asserting its class also checks the order in
		// which the cache service started its jobs.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return TestSupport.start(type, intent).get();
	}

	private String downloaded(String path) {
		// Serves the shared audio bytes and runs one full download, so the URL is cached on
		// return.
		String url = server.serve(path, "audio/mpeg", audio, false);
		command(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", url));
		runStarted(FileDownloader.class);
		return url;
	}

	/** Writes a screen's cache file holding url, through the saver. */
	private void screenFileWith(String url) {
		// Builds a map holding url as QUEUED, has the saver write it under SCREEN, then drops the
		// static copy so later reads must come from the file.
		AudioCacheMap map = new AudioCacheMap(null);
		map.setState(url, CacheItem.CacheState.QUEUED);
		AudioCacheService.putCache(SCREEN, map);
		TestSupport.start(AudioCacheSaver.class, new Intent(app, AudioCacheSaver.class).putExtra(P + "extra.FILENAME", SCREEN));
		AudioCacheService.putCache(SCREEN, null);
	}

	@Test
	public void downloadGivesDownloadedEntryAndStartsAutoplay() throws Exception {
		String url = server.serve("/one.mp3", "audio/mpeg", audio, false);
		Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
		// The pending intent is fired after the download, which is seen below as the PLAY start.
		command(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", url).putExtra(P + "extra.AUTOPLAY", true)
				.putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 0, play, PendingIntent.FLAG_IMMUTABLE)));
		// The service is in the foreground while a download runs; it must leave the foreground
		// once the download ends.
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		runStarted(FileDownloader.class);

		assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), recorder.actions());
		CacheItem item = service.getItem(url);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertTrue(item.downloaded);
		assertEquals(item.fileName, service.getCachePath(url));
		assertArrayEquals(audio, Files.readAllBytes(new File(item.fileName).toPath()));
		assertEquals(P + "audio.action.PLAY", shadowOf(app).getNextStartedService().getAction());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void cachedUrlGivesAlreadyInCacheUnlessOverwritten() {
		String url = downloaded("/two.mp3");
		recorder.intents.clear();
		command(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", url));
		assertEquals(Arrays.asList("ALREADY_IN_CACHE"), recorder.actions());
		// An already cached URL starts no downloader and sends only ALREADY_IN_CACHE.
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue("no Downloading notification left up", shadowOf(service).isForegroundStopped());

		recorder.intents.clear();
		// OVERWRITE forces a new download of a cached URL.
		command(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", url).putExtra(P + "extra.OVERWRITE", true));
		runStarted(FileDownloader.class);
		assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), recorder.actions());
	}

	@Test
	public void cancelDownloadGivesCancelled() throws Exception {
		// The true flag makes the server stall mid-body, so the download can be caught while it is
		// running.
		String url = server.serve("/slow.mp3", "audio/mpeg", audio, true);
		command(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", url));
		ServiceController<FileDownloader> downloader = ServiceController.of(new FileDownloader(), shadowOf(app).getNextStartedService())
				.create().startCommand(0, 1);
		server.awaitStall();
		// Idling delivers the downloader's progress to the service, so the state reads
		// DOWNLOADING.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CacheItem.CacheState.DOWNLOADING, service.getItem(url).state);

		service.cancelDownload(url);
		// The cancel arrives as a second start of the same downloader instance, id 2, before the
		// server resumes.
		downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		server.resume();
		TestSupport.idle(downloader.get());
		assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(url).state);
		// A cancelled download sends no DOWNLOADED and no ERROR.
		assertEquals(Arrays.asList("DOWNLOADING"), recorder.actions());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheFileAndGivesDeleted() {
		String url = downloaded("/three.mp3");
		File file = new File(service.getCachePath(url));
		recorder.intents.clear();
		command(action("DELETE").putExtra(P + "extra.FROM_URI", url));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(file.exists());
		assertFalse(service.isCached(url));
		assertEquals(Arrays.asList("DELETED"), recorder.actions());
	}

	@Test
	public void savedMapComesBackInANewServiceThroughLoadCache() {
		String url = "http://127.0.0.1/saved.mp3";
		// Setting the current file starts a loader, which is run before any entry is changed.
		service.setCurrentFile(SHARED);
		runStarted(AudioCacheLoader.class);
		service.setStatus(url, CacheItem.CacheState.DOWNLOADED);
		service.setDownloaded(url, true);
		// The path is set on the map itself, so that a saved path can be checked after loading.
		service.cache.setPath(url, "/music/saved.mp3");
		command(action("SAVE_CACHE"));
		AudioCacheSaver saver = runStarted(AudioCacheSaver.class);
		assertNotNull(shadowOf(saver).getLastForegroundNotification());
		assertEquals(SHARED, recorder.last("SAVED").getStringExtra(P + "extra.FILENAME"));

		// The static map is dropped, so the second service must read the file the saver wrote.
		AudioCacheService.putCache(SHARED, null);
		AudioCacheService second = ServiceController.of(new AudioCacheService(),
				action("LOAD_CACHE").putExtra(P + "extra.FILENAME", SHARED)).create().startCommand(0, 1).get();
		runStarted(AudioCacheLoader.class);
		// The map was just loaded for this name, so setting it as current starts no further
		// loader.
		second.setCurrentFile(SHARED);
		assertNull("the loaded map is used, not loaded again", shadowOf(app).getNextStartedService());
		CacheItem item = second.getItem(url);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertTrue(item.downloaded);
		assertEquals("/music/saved.mp3", item.fileName);
	}

	@Test
	public void mergeCacheFoldsAScreenFileInOnceAndDeletesIt() {
		screenFileWith("http://127.0.0.1/screen.mp3");
		service.setCurrentFile(SHARED);
		runStarted(AudioCacheLoader.class);
		service.setStatus("http://127.0.0.1/shared.mp3", CacheItem.CacheState.QUEUED);

		// Merging loads SCREEN into the current map; the loaded file is then deleted and LOADED
		// names SCREEN.
		service.mergeCache(SCREEN);
		runStarted(AudioCacheLoader.class);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.hasItem("http://127.0.0.1/screen.mp3"));
		assertTrue(service.hasItem("http://127.0.0.1/shared.mp3"));
		assertFalse(app.getFileStreamPath(SCREEN).exists());
		assertEquals(SCREEN, recorder.last("LOADED").getStringExtra(P + "extra.FILENAME"));

		// A second merge of the same name starts no loader.
		service.mergeCache(SCREEN);
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void entriesHeldBeforeSetCurrentFileJoinTheLoadedOnes() {
		AudioCacheMap stored = new AudioCacheMap(null);
		stored.setState("http://127.0.0.1/stored.mp3", CacheItem.CacheState.READY);
		AudioCacheService.putCache(SHARED, stored);
		TestSupport.start(AudioCacheSaver.class, new Intent(app, AudioCacheSaver.class).putExtra(P + "extra.FILENAME", SHARED));
		AudioCacheService.putCache(SHARED, null);

		// This entry exists before any file is current, and it must survive both setCurrentFile
		// and the later load.
		service.setStatus("http://127.0.0.1/early.mp3", CacheItem.CacheState.QUEUED);
		service.setCurrentFile(SHARED);
		assertTrue(service.hasItem("http://127.0.0.1/early.mp3"));
		runStarted(AudioCacheLoader.class);
		assertTrue(service.hasItem("http://127.0.0.1/early.mp3"));
		assertTrue(service.hasItem("http://127.0.0.1/stored.mp3"));
	}

	@Test
	public void downloadWithoutStorageReturnsFalseAndShowsNoNotification() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// Without mounted storage, download returns false at once, before any notification or job.
		assertFalse(service.download("http://127.0.0.1/none.mp3", false, false, null));
		assertNull(shadowOf(service).getLastForegroundNotification());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void rejectedAnswerGivesErrorWithMessageAndUrl() {
		// An HTML answer is rejected; the ERROR carries the URL and a message naming the content
		// type.
		String url = server.serve("/page", "text/html", "<html></html>".getBytes(), false);
		command(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", url));
		runStarted(FileDownloader.class);
		Intent error = recorder.last("ERROR");
		assertEquals(url, error.getStringExtra(P + "extra.FILE"));
		assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
		assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void downloadForAFileNoLongerCurrentGoesToItsMapThroughTheUpdater() throws Exception {
		String url = server.serve("/later.mp3", "audio/mpeg", audio, false);
		service.setCurrentFile(SCREEN);
		runStarted(AudioCacheLoader.class);
		command(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", url));
		// The downloader job is kept unrun while the current file moves to SHARED, which saves
		// SCREEN and loads SHARED.
		Intent job = shadowOf(app).getNextStartedService();
		service.setCurrentFile(SHARED);
		runStarted(AudioCacheSaver.class);
		runStarted(AudioCacheLoader.class);
		recorder.intents.clear();

		TestSupport.start(FileDownloader.class, job);
		// The result for a file that is no longer current goes to the updater, which writes it
		// into SCREEN's file, not the current map.
		AudioCacheUpdater updater = runStarted(AudioCacheUpdater.class);
		assertNotNull(shadowOf(updater).getLastForegroundNotification());
		assertEquals(Arrays.asList("DOWNLOADED"), recorder.actions());
		assertFalse(service.hasItem(url));
		assertTrue(AudioCacheMap.load(app, SCREEN).isCached(url));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void failedDownloadForAFileNoLongerCurrentIsReleased() {
		String url = server.serve("/moved", "text/html", "<html></html>".getBytes(), false);
		service.setCurrentFile(SCREEN);
		runStarted(AudioCacheLoader.class);
		command(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", url));
		Intent job = shadowOf(app).getNextStartedService();
		service.setCurrentFile(SHARED);
		runStarted(AudioCacheSaver.class);
		runStarted(AudioCacheLoader.class);

		TestSupport.start(FileDownloader.class, job);
		// A failed job for a file that is no longer current still sends ERROR and ends the
		// foreground state.
		assertEquals(url, recorder.last("ERROR").getStringExtra(P + "extra.FILE"));
		assertTrue(shadowOf(service).isForegroundStopped());
		// The url can be asked for again.
		command(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", url));
		runStarted(FileDownloader.class);
	}
}
