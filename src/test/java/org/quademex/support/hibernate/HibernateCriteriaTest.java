/*
 * Tests the library's Hibernate criterion helpers against an in-memory H2 schema built from
 * Item.hbm.xml. It covers query by example filtered by NotNullOrEmptyOrZeroPropertySelector,
 * AllExpression, and the selector's include rule on its own. Three items are saved once for the
 * class: apple with quantity 1, apple with 2 and pear with 2. Each test only reads them, through a
 * session it opens and closes itself.
 */
package org.quademex.support.hibernate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.criterion.Example;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HibernateCriteriaTest {

	/**
	 * Mapped entity. Hibernate uses the public no-argument constructor and the setters; the tests
	 * use the package-private constructor.
	 */
	public static class Item {
		private Long id;
		private String name;
		private int quantity;

		public Item() {
		}

		Item(String name, int quantity) {
			this.name = name;
			this.quantity = quantity;
		}

		public Long getId() { return id; }
		public void setId(Long id) { this.id = id; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public int getQuantity() { return quantity; }
		public void setQuantity(int quantity) { this.quantity = quantity; }
	}

	private static SessionFactory sessionFactory;
	private Session session;

	@BeforeClass
	public static void buildSessionFactory() {
		sessionFactory = new Configuration()
				.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
				.setProperty("hibernate.connection.driver_class", "org.h2.Driver")
				.setProperty("hibernate.connection.url", "jdbc:h2:mem:hibernate;DB_CLOSE_DELAY=-1;MODE=LEGACY")
				.setProperty("hibernate.connection.username", "sa")
				.setProperty("hibernate.hbm2ddl.auto", "create")
				.addResource("org/quademex/support/hibernate/Item.hbm.xml")
				.buildSessionFactory();
		Session session = sessionFactory.openSession();
		session.beginTransaction();
		for (Item item : Arrays.asList(new Item("apple", 1), new Item("apple", 2), new Item("pear", 2))) {
			session.save(item);
		}
		// Committed before any test runs, so each test's new session sees all three rows.
		session.getTransaction().commit();
		session.close();
	}

	@AfterClass
	public static void close() {
		sessionFactory.close();
	}

	@SuppressWarnings("unchecked")
	private static List<Item> findByExample(Item probe) {
		Session session = sessionFactory.openSession();
		try {
			// list() loads the rows before the finally block closes the session.
			return session.createCriteria(Item.class)
					.add(Example.create(probe).setPropertySelector(new NotNullOrEmptyOrZeroPropertySelector())).list();
		} finally {
			session.close();
		}
	}

	@Test
	public void queryByExampleMatchesOnlySetProperties() {
		// Quantity 0 is left out of the example, so only the name matches, which finds both
		// apples.
		assertEquals(2, findByExample(new Item("apple", 0)).size());
		// Once quantity 2 is set, name and quantity must both match, which leaves one apple.
		List<Item> found = findByExample(new Item("apple", 2));
		assertEquals(1, found.size());
		assertEquals(2, found.get(0).getQuantity());
	}

	@Test
	public void allExpressionReturnsEveryRow() {
		Session session = sessionFactory.openSession();
		try {
			// All three saved items come back.
			assertEquals(3, session.createCriteria(Item.class).add(new AllExpression()).list().size());
		} finally {
			session.close();
		}
	}

	@Test
	public void selectorExcludesNullEmptyAndZero() {
		NotNullOrEmptyOrZeroPropertySelector selector = new NotNullOrEmptyOrZeroPropertySelector();
		// The property name and type are passed as placeholders; each assertion here depends only
		// on the value. " " is kept while "" is not, and -3L is kept while 0 and 0.5 are not.
		assertFalse(selector.include(null, "p", null));
		assertFalse(selector.include("", "p", null));
		assertTrue(selector.include(" ", "p", null));
		assertFalse(selector.include(0, "p", null));
		assertFalse(selector.include(0.5, "p", null));
		assertTrue(selector.include(-3L, "p", null));
		assertFalse(selector.include(Collections.emptyList(), "p", null));
		assertTrue(selector.include(Collections.singletonList("x"), "p", null));
		// Boolean.FALSE is kept, so false still takes part in an example query.
		assertTrue(selector.include(Boolean.FALSE, "p", null));
	}
}
