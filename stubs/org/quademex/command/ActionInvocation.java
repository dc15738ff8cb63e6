// Stand-in for the maker's command dispatcher, which can't be had: it runs an action named by its
// command through the interceptors in order.
package org.quademex.command;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

public class ActionInvocation {
	private final String command;
	private final Iterator<CommandFilterInterceptor> interceptors;
	private final Callable<?> action;
	private Object result;

	public ActionInvocation(String command, List<CommandFilterInterceptor> interceptors, Callable<?> action) {
		this.command = command;
		this.interceptors = interceptors.iterator();
		this.action = action;
	}

	public String getCommand() {
		return command;
	}

	/**
	 * Hands the invocation to the next interceptor; after the last one, runs the action. Returns
	 * the action's result.
	 */
	public Object invoke() throws Throwable {
		if (interceptors.hasNext()) {
			interceptors.next().intercept(this);
		} else {
			result = action.call();
		}
		return result;
	}
}
