/*
 * Routes a command to a named DataSource when its name maps to a non-empty DataSource name in a
 * configured map, runs it, and then resets the thread's routing to the default in a finally block.
 * MultiDelegatingDataSource stores the chosen name per thread. Unmapped commands, and ones mapped
 * to an empty string, run on whatever key the thread already holds.
 */
package org.quademex.support.command;

import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.Map;

import org.quademex.command.ActionInvocation;
import org.quademex.command.CommandFilterInterceptor;
import org.quademex.core.util.StringUtils;
import org.quademex.support.jdbc.MultiDelegatingDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 根据action的名字指定使用那个DataSource
 */
public class DataSourceSelectInterceptor extends CommandFilterInterceptor {
	private static final Logger logger = LoggerFactory.getLogger(DataSourceSelectInterceptor.class);

	/**
	 * Keys are command names; values are passed to MultiDelegatingDataSource and become the
	 * routing lookup key.
	 */
	private Map<String, String> actionDataSourceMap = Collections.emptyMap();

	@Override
	public void intercept(final ActionInvocation invocation) throws Throwable {
		String command = invocation.getCommand();
		String datasource = actionDataSourceMap.get(command);
		// 只有配置指定的action才设置datasource
		if (StringUtils.notEmpty(datasource)) {
			logger.debug("set DataSource {} for {}", datasource, command);
			MultiDelegatingDataSource.setDatesource(datasource);
		}
		try {
			invocation.invoke();
		} finally {
			// 恢复为默认DataSource
			MultiDelegatingDataSource.setDatesource(null);
		}
	}

	/**
	 * Takes an immutable copy; a null map, key or value makes ImmutableMap.copyOf throw.
	 */
	public void setActionDataSourceMap(Map<String, String> actionDataSourceMap) {
		this.actionDataSourceMap = ImmutableMap.copyOf(actionDataSourceMap);
	}
}
