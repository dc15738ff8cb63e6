/*
 * Runnable demonstration that wires the library's pieces together in order. A two-target routing
 * data source sits under a GenericJdbcDao, and a LocalStorage saves each user through that DAO.
 * The program waits until every user has reached the table, then runs one read-only and one
 * ordinary action and prints a pager. With no arguments it uses three sample names.
 */
package org.quademex.support.example;

import java.io.Serializable;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.quademex.command.ActionInvocation;
import org.quademex.command.CommandFilterInterceptor;
import org.quademex.support.command.DataSourceReadOnlyInterceptor;
import org.quademex.support.jdbc.GenericJdbcDao;
import org.quademex.support.jdbc.MultiDelegatingDataSource;
import org.quademex.support.paging.DefaultPageDecorator;
import org.quademex.support.paging.Page;
import org.quademex.support.storage.LocalStorage;
import org.quademex.support.storage.LocalStoragePersistBean;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Saves the users named on the command line through a LocalStorage and a GenericJdbcDao, reads
 * them back, runs a read-only action and renders a pager.
 */
public class LibraryExample {

	public static class UserInfo implements Serializable {
		private static final long serialVersionUID = 1L;
		private String userName;
		private Integer age;

		public String getUserName() { return userName; }
		public void setUserName(String userName) { this.userName = userName; }
		public Integer getAge() { return age; }
		public void setAge(Integer age) { this.age = age; }
	}

	public static void main(String[] args) throws Throwable {
		List<String> names = args.length > 0 ? Arrays.asList(args) : Arrays.asList("ann", "bob", "carol");

		// a primary database and its read-only replica behind one routing DataSource
		Map<Object, Object> targets = new HashMap<Object, Object>();
		for (String name : Arrays.asList("default", "readOnly")) {
			// Each target is its own in-memory H2 database, kept open by DB_CLOSE_DELAY=-1.
			// Nothing copies rows between them, so the replica stays empty.
			DriverManagerDataSource target = new DriverManagerDataSource("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1", "sa", "");
			new JdbcTemplate(target).execute("create table USER_INFO(USER_NAME varchar(50), AGE int)");
			targets.put(name, target);
		}
		MultiDelegatingDataSource dataSource = new MultiDelegatingDataSource();
		dataSource.setDefaultTargetDataSource(targets.get("default"));
		dataSource.setTargetDataSources(targets);
		// Called by hand since no Spring container is running.
		dataSource.afterPropertiesSet();
		final GenericJdbcDao dao = new GenericJdbcDao();
		dao.setJdbcTemplate(new JdbcTemplate(dataSource));

		// each user is written to a local file first, then saved by the DAO in the background
		LocalStorage<UserInfo> storage = new LocalStorage<UserInfo>();
		storage.setFileRoot(Files.createTempDirectory("local_storage").toFile());
		storage.setFolderPath("users");
		storage.setPersistBean(new LocalStoragePersistBean<UserInfo>() {
			public void persist(UserInfo user) {
				dao.save(user);
			}
		});
		storage.afterPropertiesSet();
		for (String name : names) {
			UserInfo user = new UserInfo();
			user.setUserName(name);
			// Age is 20 plus the name length, so "carol" gets 25.
			user.setAge(20 + name.length());
			storage.put(user);
		}
		// Polls every 10 ms until the table holds one row per name, because the puts return before
		// the background saves have finished.
		while (dao.scalarInt("select count(*) from USER_INFO") < names.size()) {
			Thread.sleep(10);
		}
		// Reached only after every row has been counted.
		storage.destroy();

		// Rows map back to UserInfo by column name. Ordering by USER_NAME keeps the printed order
		// stable.
		for (UserInfo user : dao.find("select * from USER_INFO order by USER_NAME", UserInfo.class)) {
			System.out.println("saved " + user.getUserName() + ", age " + user.getAge());
		}

		// "listUsers" is a read-only action: it reads the replica, which has no rows yet
		DataSourceReadOnlyInterceptor readOnly = new DataSourceReadOnlyInterceptor();
		readOnly.setReadOnlyActions(Collections.singleton("listUsers"));
		// saveUser is not in the read-only set, so it stays on the default database and counts
		// every saved user.
		for (String action : Arrays.asList("listUsers", "saveUser")) {
			Object database = new ActionInvocation(action, Collections.<CommandFilterInterceptor> singletonList(readOnly),
					() -> dao.scalarString("select DATABASE()") + " (" + dao.scalarInt("select count(*) from USER_INFO") + " users)")
					.invoke();
			System.out.println(action + " read " + database);
		}

		// Pages of size 2 for the three sample names give (3 + 1) / 2 = 2 pages.
		System.out.println(new DefaultPageDecorator().renderHtml(new Page(1, 2, names.size())));
	}
}
