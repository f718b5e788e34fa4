/*
 * Codes start at 1 and come from one atomic counter, so concurrent callers get distinct values
 * until the int wraps.
 */
package com.cyvodor.wizkidnewsongs;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes for PendingIntents.
 */
public final class RequestCodeGenerator {

	private static final AtomicInteger counter = new AtomicInteger();

	private RequestCodeGenerator() {
	}

	public static int next() {
		return counter.incrementAndGet();
	}
}
