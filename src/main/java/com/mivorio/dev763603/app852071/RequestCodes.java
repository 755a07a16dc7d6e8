/*
 * A process-wide counter: the first call gives 1 and each later call, from any thread, one more;
 * it restarts with the process.
 */
package com.mivorio.dev763603.app852071;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, each one new, so no PendingIntent replaces another. */
public final class RequestCodes {
	private static final AtomicInteger last = new AtomicInteger();

	private RequestCodes() {
	}

	public static int next() {
		return last.incrementAndGet();
	}
}
