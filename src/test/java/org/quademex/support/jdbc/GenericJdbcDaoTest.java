/*
 * Tests GenericJdbcDao and StatementUtils against a fresh in-memory H2 database for each test. The
 * DAO and a plain JdbcTemplate share one connection, so the template can check what the DAO wrote.
 * Bean properties map to columns by naming convention, as the tables show: UserInfo to USER_INFO,
 * and userName to USER_NAME.
 */
package org.quademex.support.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

public class GenericJdbcDaoTest {

	public static class UserInfo {
		private String userId;
		private String userName;
		private Integer age;

		public UserInfo() {
		}

		UserInfo(String userId, String userName, Integer age) {
			this.userId = userId;
			this.userName = userName;
			this.age = age;
		}

		public String getUserId() { return userId; }
		public void setUserId(String userId) { this.userId = userId; }
		public String getUserName() { return userName; }
		public void setUserName(String userName) { this.userName = userName; }
		public Integer getAge() { return age; }
		public void setAge(Integer age) { this.age = age; }
	}

	/**
	 * Its ID is an identity column that the database fills.
	 */
	public static class Visit {
		private Long id;
		private Integer hits;

		public Long getId() { return id; }
		public void setId(Long id) { this.id = id; }
		public Integer getHits() { return hits; }
		public void setHits(Integer hits) { this.hits = hits; }
	}

	private SingleConnectionDataSource dataSource;
	private JdbcTemplate jdbc;
	private GenericJdbcDao dao;

	@Before
	public void createDatabase() {
		// An unnamed jdbc:h2:mem: database lives only as long as its connection. suppressClose set
		// to true keeps that one connection open across template calls, and each @Before makes a
		// new data source, so every test starts with no rows.
		dataSource = new SingleConnectionDataSource("jdbc:h2:mem:", "sa", "", true);
		jdbc = new JdbcTemplate(dataSource);
		jdbc.execute("create table USER_INFO(USER_ID varchar(20), USER_NAME varchar(50), AGE int)");
		dao = new GenericJdbcDao();
		// The DAO gets its own template over the same data source, so it works on the same
		// connection.
		dao.setJdbcTemplate(new JdbcTemplate(dataSource));
	}

	@Test
	public void beansRoundTripByNamingConvention() {
		// save writes every property of the bean as a new row.
		dao.save(new UserInfo("u1", "Ann", 30));
		dao.save(new UserInfo("u2", "Bob", 40));
		assertEquals("Ann", jdbc.queryForObject("select USER_NAME from USER_INFO where USER_ID = 'u1'", String.class));

		// findById matches on one property, here userId = 'u1'.
		UserInfo ann = dao.findById(UserInfo.class, "userId", "u1");
		assertEquals("Ann", ann.getUserName());
		assertEquals(Integer.valueOf(30), ann.getAge());

		ann.setUserName("Anna");
		ann.setAge(31);
		// Only userName is written, keyed on userId, so the row's AGE stays 30 while the bean
		// holds 31.
		dao.update(ann, "userId", new String[] { "userName" });
		assertEquals(30, jdbc.queryForInt("select AGE from USER_INFO where USER_NAME = 'Anna'"));
		// userId and userName form the key, and a null list writes every other property, so AGE
		// becomes 31.
		dao.update(ann, new String[] { "userId", "userName" }, null);
		assertEquals(31, jdbc.queryForInt("select AGE from USER_INFO where USER_ID = 'u1'"));

		// The trailing arguments bind to the ? placeholders. AGE > 20 matches both rows, Anna at
		// 31 ordered before Bob at 40.
		List<UserInfo> older = dao.find("select * from USER_INFO where AGE > ? order by AGE", UserInfo.class, 20);
		assertEquals(2, older.size());
		assertEquals("Anna", older.get(0).getUserName());

		// One delete keys on a bean's userId; the other keys on a class, a property and a value.
		dao.delete(ann, "userId");
		dao.delete(UserInfo.class, "userName", "Bob");
		assertEquals(0, jdbc.queryForInt("select count(*) from USER_INFO"));
	}

	@Test
	public void updateOfEveryPropertyLeavesTheKeyOut() {
		// "generated always as identity" refuses explicit values for ID, so the update below
		// succeeds only if ID stays out of its SET list.
		jdbc.execute("create table VISIT(ID bigint generated always as identity, HITS int)");
		jdbc.execute("insert into VISIT(HITS) values (1)");
		// H2 numbers the first identity row 1.
		Visit visit = dao.findById(Visit.class, "id", 1L);
		visit.setHits(2);
		dao.update(visit, "id", null);
		assertEquals(2, jdbc.queryForInt("select HITS from VISIT where ID = 1"));
	}

	@Test
	public void queriesReturnBeansMapsAndScalars() {
		// execute returns the update count: one statement inserting two rows gives 2.
		assertEquals(2, dao.execute("insert into USER_INFO values (?, ?, ?), (?, ?, ?)", "u1", "Ann", 30, "u2", "Bob", 40));

		assertEquals("Bob", dao.uniqueResult("select * from USER_INFO where AGE = ?", UserInfo.class, 40).getUserName());
		// No matching row gives null, not an exception.
		assertNull(dao.uniqueResult("select * from USER_INFO where AGE = ?", UserInfo.class, 99));
		// Without a bean class, the row comes back as a map keyed by column name.
		Map<String, Object> row = dao.uniqueResult("select USER_NAME, AGE from USER_INFO where USER_ID = ?", "u1");
		assertEquals("Ann", row.get("USER_NAME"));
		List<Map<String, Object>> rows = dao.find("select USER_ID from USER_INFO order by USER_ID");
		assertEquals("u2", rows.get(1).get("USER_ID"));

		// 30 + 40 = 70.
		assertEquals(70, dao.scalarInt("select sum(AGE) from USER_INFO"));
		assertEquals(40L, dao.scalarLong("select AGE from USER_INFO where USER_ID = ?", "u2"));
		assertEquals("Ann", dao.scalarString("select USER_NAME from USER_INFO where AGE < ?", 35));
		assertEquals(Integer.valueOf(30), dao.scalarObject(Integer.class, "select min(AGE) from USER_INFO"));
		// An empty result gives 0 from scalarInt and null from scalarString.
		assertEquals(0, dao.scalarInt("select AGE from USER_INFO where USER_ID = 'none'"));
		assertNull(dao.scalarString("select USER_NAME from USER_INFO where USER_ID = 'none'"));
	}

	@Test
	public void moreThanOneRowIsRefused() {
		// Both rows are named Ann, so each lookup below finds two rows.
		dao.execute("insert into USER_INFO values ('u1', 'Ann', 30), ('u2', 'Ann', 40)");
		try {
			dao.scalarInt("select AGE from USER_INFO");
			fail("two rows must be refused");
		} catch (IncorrectResultSizeDataAccessException e) {
			// Two rows came back where at most one is accepted.
			assertEquals(2, e.getActualSize());
		}
		try {
			dao.findById(UserInfo.class, "userName", "Ann");
			fail("two rows must be refused");
		} catch (IncorrectResultSizeDataAccessException e) {
			// findById expects exactly one row.
			assertEquals(1, e.getExpectedSize());
		}
	}

	@Test
	public void statementSettersStoreNullsAsTheirRulesSay() throws Exception {
		// TS is timestamp(9), so the nanoseconds of stamp survive the round trip.
		jdbc.execute("create table TYPED(S varchar(10), I int, L bigint, D date, TS timestamp(9), B int)");
		Timestamp stamp = Timestamp.valueOf("2024-03-05 10:20:30.123456789");
		Connection con = dataSource.getConnection();
		PreparedStatement ps = con.prepareStatement("insert into TYPED values (?, ?, ?, ?, ?, ?)");
		// The first row, inserted with all nulls, shows each setter's rule: a null String is
		// stored as "", a null Integer, Long, date or timestamp as SQL NULL, and a null Boolean as
		// 0.
		StatementUtils.setString(ps, 1, null);
		// The cast selects the Integer overload of setInt for a null; the Boolean one is chosen
		// the same way below.
		StatementUtils.setInt(ps, 2, (Integer) null);
		StatementUtils.setLong(ps, 3, null);
		StatementUtils.setDate(ps, 4, null);
		StatementUtils.setTimestamp(ps, 5, null);
		StatementUtils.setInt(ps, 6, (Boolean) null);
		ps.executeUpdate();
		StatementUtils.setString(ps, 1, "x");
		StatementUtils.setInt(ps, 2, 7);
		StatementUtils.setLong(ps, 3, 8L);
		// setDate takes the Timestamp but keeps only its day part, as the assertion on D shows.
		StatementUtils.setDate(ps, 4, stamp);
		StatementUtils.setTimestamp(ps, 5, stamp);
		// Boolean.TRUE is stored as 1.
		StatementUtils.setInt(ps, 6, Boolean.TRUE);
		ps.executeUpdate();
		ps.close();

		// Ordering by S puts the "" row before the "x" row.
		List<Map<String, Object>> rows = jdbc.queryForList("select * from TYPED order by S");
		Map<String, Object> nulls = rows.get(0);
		assertEquals("", nulls.get("S"));
		assertNull(nulls.get("I"));
		assertNull(nulls.get("L"));
		assertNull(nulls.get("D"));
		assertNull(nulls.get("TS"));
		assertEquals(0, nulls.get("B"));
		Map<String, Object> values = rows.get(1);
		assertEquals(7, values.get("I"));
		assertEquals(8L, values.get("L"));
		assertEquals(java.sql.Date.valueOf("2024-03-05"), values.get("D"));
		assertEquals(stamp, values.get("TS"));
		assertEquals(1, values.get("B"));

		// wrapTimestamp returns a Timestamp argument itself; wrapDate keeps its millisecond time.
		assertSame(stamp, StatementUtils.wrapTimestamp(stamp));
		assertEquals(stamp.getTime(), StatementUtils.wrapDate(stamp).getTime());
	}
}
