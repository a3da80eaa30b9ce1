/*
 * Supplies distinct int request codes from one static counter shared by all threads.
 */
package com.ralbeno.ost.drakulacantik;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ from each other within the process, so that PendingIntents
 * made with them never replace one another.
 */
public final class RequestCodes {
	private static final AtomicInteger last = new AtomicInteger();

	private RequestCodes() {
	}

	public static int next() {
		// Codes start at 1 in each process and rise by one per call.
		return last.incrementAndGet();
	}
}
