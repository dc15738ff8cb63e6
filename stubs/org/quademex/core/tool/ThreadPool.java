// Stand-in for the maker's framework class of the same name, which can't be had: only the members this project calls.
package org.quademex.core.tool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * One shared background pool of daemon threads.
 */
public class ThreadPool {
	private static final ThreadPool instance = new ThreadPool();

	private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "ThreadPool");
			thread.setDaemon(true);
			return thread;
		}
	});

	public static ThreadPool getInstance() {
		return instance;
	}

	public void addTask(Runnable task) {
		executor.execute(task);
	}
}
