/*
 * Helpers shared by the tests. Server runs a JDK HTTP server on a free loopback port with one
 * fixed answer per path. A stalled answer blocks halfway until resume or stop, so a test can watch
 * a download in progress. Recorder listens on the LocalBroadcastManager that is current when it is
 * made, so freshBroadcasts must come first. start stands in for startService: for an IntentService
 * it drains the worker's queue, then the main looper.
 */
package com.mivorio.dev763603.app852071;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** A local HTTP server on 127.0.0.1, a local-broadcast recorder, and IntentService running. */
final class TestSupport {
	/**
	 * Package prefix with a trailing dot, for Class.forName(P + simple name).
	 */
	static final String P = "com.mivorio.dev763603.app852071.";

	/** Serves fixed answers; a stalled path sends half its body, then waits for resume(). */
	static final class Server {
		final HttpServer http;
		/**
		 * Counts down on the first stall only. resume is also a one-shot latch, so once released,
		 * later stalled requests no longer wait.
		 */
		final CountDownLatch stalled = new CountDownLatch(1);
		private final CountDownLatch resume = new CountDownLatch(1);

		Server() throws IOException {
			// Port 0 lets the system pick a free port; serve reads the port back.
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			http.start();
		}

		String serve(String path, final String type, final byte[] body, final boolean stall) {
			http.createContext(path, exchange -> {
				exchange.getResponseHeaders().set("Content-Type", type);
				// The declared length is the full body even when stalling, so the client waits for
				// the rest.
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					// An 11-byte body sends 5 bytes first and the other 6 after resume.
					int half = stall ? body.length / 2 : body.length;
					out.write(body, 0, half);
					out.flush();
					if (stall) {
						stalled.countDown();
						// After 10 s without resume, the rest is written anyway.
						resume.await(10, TimeUnit.SECONDS);
						out.write(body, half, body.length - half);
					}
				} catch (InterruptedException | IOException e) {
					// the client gave up
				}
			});
			return "http://127.0.0.1:" + http.getAddress().getPort() + path;
		}

		void awaitStall() throws InterruptedException {
			stalled.await(10, TimeUnit.SECONDS);
		}

		void resume() {
			resume.countDown();
		}

		void stop() {
			// Releasing resume first lets a stalled handler finish; stop(0) then closes without
			// waiting.
			resume.countDown();
			http.stop(0);
		}
	}

	/** Records the local broadcasts of the given actions. */
	static final class Recorder extends BroadcastReceiver {
		final List<Intent> intents = new ArrayList<>();

		Recorder(String... actions) {
			IntentFilter filter = new IntentFilter();
			for (String action : actions) {
				filter.addAction(action);
			}
			// Adding the DEFAULT category lets intents that carry it match too.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			intents.add(intent);
		}

		List<String> actions() {
			List<String> names = new ArrayList<>();
			for (Intent intent : intents) {
				// Keeps the part after the last dot, so "a.b.START" gives "START".
				names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
			return names;
		}

		Intent last(String action) {
			// Searches newest first and matches the end of the action; gives null when none
			// matches.
			for (int i = intents.size() - 1; i >= 0; i--) {
				if (intents.get(i).getAction().endsWith(action)) {
					return intents.get(i);
				}
			}
			return null;
		}
	}

	/** Begins a fresh LocalBroadcastManager, so no receiver of an earlier test hears this one. */
	static void freshBroadcasts() {
		// Clearing the static singleton makes the next getInstance build a new manager, dropping
		// every receiver of earlier tests with the old one.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}

	/** Waits until the IntentService's worker has handled all it was given, then runs the main looper. */
	static void idle(IntentService service) {
		// Idling the worker's looper runs the queued onHandleIntent calls on this thread. The main
		// looper then delivers what they posted.
		Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
		shadowOf(looper).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts a service with the intent, as startService would, and lets an IntentService finish. */
	static <T extends Service> ServiceController<T> start(Class<T> type, Intent intent) {
		// Makes a new instance with its no-argument constructor and starts it with start id 1.
		ServiceController<T> controller = ServiceController.of(ReflectionHelpers.callConstructor(type), intent).create().startCommand(0, 1);
		if (controller.get() instanceof IntentService) {
			idle((IntentService) controller.get());
		}
		return controller;
	}

	private TestSupport() {
	}
}
