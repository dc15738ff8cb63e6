/*
 * Tests that two command interceptors route JDBC work to a named target of a
 * MultiDelegatingDataSource while an action runs, and return it to the default afterwards. Three
 * in-memory H2 databases each hold a one-row table with their own name, so the query an action
 * runs shows which target served it. Each test runs an action through ActionInvocation with one
 * interceptor and then queries again outside any action, including after the action throws.
 */
package org.quademex.support.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.quademex.command.ActionInvocation;
import org.quademex.command.CommandFilterInterceptor;
import org.quademex.support.jdbc.MultiDelegatingDataSource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class DataSourceInterceptorTest {
	private static JdbcTemplate jdbc;

	/** The action: asks the database that answers for its name. */
	private static final Callable<String> WHO_ANSWERS = () -> jdbc.queryForObject("select NAME from WHO", String.class);

	@BeforeClass
	public static void createRoutingDataSource() {
		Map<Object, Object> targets = new HashMap<Object, Object>();
		for (String name : Arrays.asList("default", "readOnly", "report")) {
			// DB_CLOSE_DELAY=-1 keeps each in-memory database alive after its connection closes,
			// which matters because DriverManagerDataSource opens a new connection for every call.
			DriverManagerDataSource target = new DriverManagerDataSource("jdbc:h2:mem:route_" + name + ";DB_CLOSE_DELAY=-1", "sa", "");
			JdbcTemplate template = new JdbcTemplate(target);
			template.execute("create table WHO(NAME varchar(20))");
			template.update("insert into WHO values (?)", name);
			// The map keys are the names that the interceptors select targets by, such as
			// "report".
			targets.put(name, target);
		}
		MultiDelegatingDataSource dataSource = new MultiDelegatingDataSource();
		dataSource.setDefaultTargetDataSource(targets.get("default"));
		dataSource.setTargetDataSources(targets);
		// Called by hand because no Spring container initialises this bean here.
		dataSource.afterPropertiesSet();
		jdbc = new JdbcTemplate(dataSource);
	}

	private static Object run(CommandFilterInterceptor interceptor, String command, Callable<?> action) throws Throwable {
		// Builds a one-interceptor chain for the command name, invokes it and returns the action's
		// result.
		return new ActionInvocation(command, Collections.singletonList(interceptor), action).invoke();
	}

	@Test
	public void readOnlyActionsReadTheReadOnlyTarget() throws Throwable {
		DataSourceReadOnlyInterceptor interceptor = new DataSourceReadOnlyInterceptor();
		interceptor.setReadOnlyActions(Collections.singleton("listUsers"));

		assertEquals("readOnly", run(interceptor, "listUsers", WHO_ANSWERS));
		// Outside an action, queries are back on the default target.
		assertEquals("default", WHO_ANSWERS.call());
		// A command that is not in the read-only set stays on the default target.
		assertEquals("default", run(interceptor, "saveUser", WHO_ANSWERS));
	}

	@Test
	public void selectedActionsRunOnTheirNamedTarget() throws Throwable {
		DataSourceSelectInterceptor interceptor = new DataSourceSelectInterceptor();
		interceptor.setActionDataSourceMap(Collections.singletonMap("monthlyReport", "report"));

		assertEquals("report", run(interceptor, "monthlyReport", WHO_ANSWERS));
		assertEquals("default", WHO_ANSWERS.call());
		// A command missing from the map also runs on the default target.
		assertEquals("default", run(interceptor, "saveUser", WHO_ANSWERS));
	}

	@Test
	public void aThrowingActionLeavesTheThreadOnDefault() throws Throwable {
		DataSourceReadOnlyInterceptor readOnly = new DataSourceReadOnlyInterceptor();
		readOnly.setReadOnlyActions(Collections.singleton("listUsers"));
		DataSourceSelectInterceptor select = new DataSourceSelectInterceptor();
		select.setActionDataSourceMap(Collections.singletonMap("monthlyReport", "report"));
		Callable<Object> failing = () -> {
			// The exception message is the name of the database that served the action, so the
			// catch block can check which target was active when it threw.
			throw new IllegalStateException(WHO_ANSWERS.call());
		};

		// Each row holds the interceptor, the command name and the expected target name.
		for (Object[] action : new Object[][] { { readOnly, "listUsers", "readOnly" }, { select, "monthlyReport", "report" } }) {
			try {
				run((CommandFilterInterceptor) action[0], (String) action[1], failing);
				fail("the action's exception must reach the caller");
			} catch (IllegalStateException e) {
				assertEquals(action[2], e.getMessage());
			}
			// Even after the action threw, the next query outside any action reaches the default
			// target.
			assertEquals("default", WHO_ANSWERS.call());
		}
	}
}
