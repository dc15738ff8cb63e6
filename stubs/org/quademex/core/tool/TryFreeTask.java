// Stand-in for the maker's framework class of the same name, which can't be had: only the members this project calls.
package org.quademex.core.tool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A task that logs whatever call() throws and never throws itself.
 */
public abstract class TryFreeTask implements Runnable {
	private static final Logger logger = LoggerFactory.getLogger(TryFreeTask.class);

	public abstract void call() throws Exception;

	public final void run() {
		try {
			call();
		} catch (Throwable e) {
			logger.error("task failed", e);
		}
	}
}
