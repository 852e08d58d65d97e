package com.elvoria.messenger.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Small shared pool for list rows' background work, such as avatar loads.
 */
public class ListTaskExecutor {
	/**
	 * At most three tasks run at once; further tasks wait in submission order, and the pool is
	 * never shut down.
	 */
	private static final ExecutorService pool = Executors.newFixedThreadPool(3);

	public static void execute(Runnable task) {
		pool.execute(task);
	}
}
