/*
 * Runs FileDownloader against TestSupport.Server and records its DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED and ERROR broadcasts in order with TestSupport.Recorder. Each job names a
 * source URL, a target file in the app's files directory and text/html as an unacceptable MIME
 * type. The tests cover a full download checked byte for byte, and an HTML answer that ends in
 * ERROR without creating the file. They also cover a cancel sent while a slow download is held,
 * after which the same service instance still completes a new job.
 */
package com.mivorio.dev763603.app852071;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	/**
	 * 100 KiB, filled with 7 in setUp, compared byte for byte with the written file.
	 */
	private final byte[] audio = new byte[100 * 1024];
	private TestSupport.Server server;
	private TestSupport.Recorder recorder;
	private File target;

	@Before
	public void setUp() throws Exception {
		Arrays.fill(audio, (byte) 7);
		server = new TestSupport.Server();
		TestSupport.freshBroadcasts();
		recorder = new TestSupport.Recorder(FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
				FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_CANCELLED, FileDownloader.BROADCAST_ERROR);
		target = new File(RuntimeEnvironment.getApplication().getFilesDir(), "track.mp3");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private Intent job(String url) {
		return new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class)
				.putExtra(FileDownloader.EXTRA_FROM_URI, url)
				.putExtra(FileDownloader.EXTRA_TO_PATH, target.getAbsolutePath())
				.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Collections.singletonList("text/html")));
	}

	@Test
	public void downloadsToTheFile() throws Exception {
		String url = server.serve("/a.mp3", "audio/mpeg", audio, false);
		TestSupport.start(FileDownloader.class, job(url));
		// One PROGRESS for the whole 100 KiB, between the start and the end.
		assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), recorder.actions());
		assertEquals(target.getAbsolutePath(), recorder.last("DOWNLOADED").getStringExtra(FileDownloader.EXTRA_TO_PATH));
		assertArrayEquals(audio, Files.readAllBytes(target.toPath()));
	}

	@Test
	public void htmlAnswerEndsInError() {
		String url = server.serve("/page", "text/html; charset=utf-8", "<html></html>".getBytes(), false);
		TestSupport.start(FileDownloader.class, job(url));
		assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), recorder.actions());
		// The error broadcast names the source URL that failed.
		assertEquals(url, recorder.last("ERROR").getStringExtra(FileDownloader.EXTRA_FROM_URI));
		assertFalse(target.exists());
	}

	@Test
	public void cancelEndsInOneCancelledAndTheNextJobStillDownloads() throws Exception {
		String slow = server.serve("/slow.mp3", "audio/mpeg", audio, true);
		String fast = server.serve("/fast.mp3", "audio/mpeg", audio, false);
		// The same controller later delivers the cancel as startId 2 and a second job as startId
		// 3, so all three reach one service instance.
		ServiceController<FileDownloader> controller = ServiceController.of(new FileDownloader(), job(slow)).create().startCommand(0, 1);
		server.awaitStall();
		// The cancel names the job by its source URL and is delivered before resume, while the
		// slow transfer is held.
		controller.withIntent(new Intent(FileDownloader.ACTION_CANCEL).putExtra(FileDownloader.EXTRA_FROM_URI, slow)).startCommand(0, 2);
		server.resume();
		TestSupport.idle(controller.get());
		// Exactly one CANCELLED, with no PROGRESS or ERROR, and no file left at the target.
		assertEquals(Arrays.asList("DOWNLOADING", "CANCELLED"), recorder.actions());
		assertFalse(target.exists());

		// Cleared so the next check sees only the second job's broadcasts.
		recorder.intents.clear();
		controller.withIntent(job(fast)).startCommand(0, 3);
		TestSupport.idle(controller.get());
		assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), recorder.actions());
		assertTrue(target.exists());
	}
}
