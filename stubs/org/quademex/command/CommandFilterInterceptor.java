// Stand-in for the maker's framework class of the same name, which can't be had: only the members this project calls.
package org.quademex.command;

public abstract class CommandFilterInterceptor {

	public abstract void intercept(ActionInvocation invocation) throws Throwable;
}
