/*
 * Before a command runs, switches the current thread to the read-only DataSource if the command
 * name is in a configured set. It then resets the thread to the default DataSource once the
 * invocation returns or throws. The choice is stored per thread by MultiDelegatingDataSource, so
 * the reset in the finally block keeps a reused thread from carrying read-only routing into its
 * next command.
 */
package org.quademex.support.command;

import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.Set;

import org.quademex.command.ActionInvocation;
import org.quademex.command.CommandFilterInterceptor;
import org.quademex.support.jdbc.MultiDelegatingDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 根据action的名字设置使用只读的DataSource
 */
public class DataSourceReadOnlyInterceptor extends CommandFilterInterceptor {
	private static final Logger logger = LoggerFactory.getLogger(DataSourceReadOnlyInterceptor.class);

	/**
	 * Empty until setReadOnlyActions is called, so by default no command is routed to the
	 * read-only DataSource.
	 */
	private Set<String> readOnlyActions = Collections.emptySet();

	@Override
	public void intercept(final ActionInvocation invocation) throws Throwable {
		String command = invocation.getCommand();
		// 只有指定action才使用只读DataSource
		if (readOnlyActions.contains(command)) {
			logger.debug("set readonly DataSource for {}", command);
			MultiDelegatingDataSource.setReadOnly();
		}
		try {
			invocation.invoke();
		} finally {
			// 恢复为默认DataSource
			MultiDelegatingDataSource.setDatesource(null);
		}
	}

	/**
	 * A null set, or a null element in it, makes ImmutableSet.copyOf throw.
	 */
	public void setReadOnlyActions(Set<String> readOnlyActions) {
		// 保存为不可变集合
		this.readOnlyActions = ImmutableSet.copyOf(readOnlyActions);
	}
}
