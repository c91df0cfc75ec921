/*
 * One static pool shared by all callers, never shut down here.
 */
package com.ixdero.client.android.util;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's one shared executor for background work.
 */
public class ExecutorUtil {

	/** A cached pool, so long-running loops on it do not hold up other tasks. */
	private static final ExecutorService executor = Executors.newCachedThreadPool();

	public static Executor getExecutor() {
		// Typed as Executor, so callers can submit work but cannot shut the pool down through it.
		return executor;
	}
}
