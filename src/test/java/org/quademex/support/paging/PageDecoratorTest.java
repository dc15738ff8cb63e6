/*
 * Tests DefaultPageDecorator and FreeMarkerPageDecorator by rendering pages and reading the page
 * numbers out of the links. Before each test, a mock GET request with q=a b and page=20 is bound
 * together with an English locale, and both are unbound afterwards. Links must carry q=a+b but not
 * the request's own page value. pagesIn collects each page=N&pageSize=10 in order, so a list of
 * numbers shows which links a rendering contains.
 */
package org.quademex.support.paging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class PageDecoratorTest {

	@Before
	public void bindRequest() {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/users");
		request.addParameter("q", "a b");
		// A page parameter from the request that the links must drop.
		request.addParameter("page", "20");
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
		// The English locale selects English message texts such as "First" and "Page 20 of 40".
		LocaleContextHolder.setLocale(Locale.ENGLISH);
	}

	@After
	public void unbindRequest() {
		// Reset so that later tests on this thread see no bound request or locale.
		RequestContextHolder.resetRequestAttributes();
		LocaleContextHolder.resetLocaleContext();
	}

	/** 40 pages of 10. */
	private static Page page(int pageNo) {
		return new Page(pageNo, 10, 400);
	}

	private static List<Integer> pagesIn(String html) {
		List<Integer> pages = new ArrayList<Integer>();
		// Matches only links with page size 10, so options for other page sizes, such as 50, are
		// not counted.
		Matcher m = Pattern.compile("page=(\\d+)&pageSize=10").matcher(html);
		while (m.find()) {
			pages.add(Integer.valueOf(m.group(1)));
		}
		return pages;
	}

	private static List<Integer> gotoWindow(int pageNo) {
		String html = new DefaultPageDecorator().renderHtml(page(pageNo));
		// Keeps the text from the page select onward, so the navigation links before it are not
		// counted.
		return pagesIn(html.substring(html.indexOf("<select name=\"page\"")));
	}

	@Test
	public void defaultDecoratorRendersLinksKeepingTheQuery() {
		DefaultPageDecorator decorator = new DefaultPageDecorator();
		String html = decorator.renderHtml(page(20));
		// The navigation links come before the first select.
		String links = html.substring(0, html.indexOf("<select"));
		assertTrue(links.contains("<a href=?q=a+b&page=1&pageSize=10>First</a>"));
		// Page 20 of 40 links to First (1), Previous (19), Next (21) and Last (40).
		assertEquals(Arrays.asList(1, 19, 21, 40), pagesIn(links));
		assertTrue(html.contains("Page 20 of 40"));
		assertTrue(html.contains("400 records"));
		assertTrue(html.contains("<option value=\"?q=a+b&page=1&pageSize=50\">50</option>"));
		assertTrue(html.contains("<option value=\"?q=a+b&page=20&pageSize=10\" selected>Page 20</option>"));

		String first = decorator.renderHtml(page(1));
		// Page 1 links only to Next (2) and Last (40); page 40 links only to First (1) and
		// Previous (39).
		assertEquals(Arrays.asList(2, 40), pagesIn(first.substring(0, first.indexOf("<select"))));
		String last = decorator.renderHtml(page(40));
		assertEquals(Arrays.asList(1, 39), pagesIn(last.substring(0, last.indexOf("<select"))));

		// With no request bound, the parameter prefix is empty and the links start with ?page=.
		unbindRequest();
		assertTrue(decorator.renderHtml(page(1)).contains("<a href=?page=2&pageSize=10>Next</a>"));
	}

	private static List<Integer> range(int from, int to) {
		List<Integer> pages = new ArrayList<Integer>();
		for (int i = from; i <= to; i++) {
			pages.add(i);
		}
		return pages;
	}

	@Test
	public void gotoWindowStaysWithinThePages() {
		// Page 20 gets 12 pages on each side, 8 to 32. At pages 1 and 40 the window is held inside
		// 1 to 40, giving 1 to 24 and 16 to 40.
		assertEquals(range(1, 24), gotoWindow(1));
		assertEquals(range(8, 32), gotoWindow(20));
		assertEquals(range(16, 40), gotoWindow(40));
		// 200 records at 10 per page give 20 pages, and all of them are listed.
		String fewPages = new DefaultPageDecorator().renderHtml(new Page(15, 10, 200));
		assertEquals(range(1, 20), pagesIn(fewPages.substring(fewPages.indexOf("<select name=\"page\""))));
	}

	private static FreeMarkerPageDecorator freeMarkerDecorator() throws Exception {
		FreeMarkerPageDecorator decorator = new FreeMarkerPageDecorator();
		// Uses the directory that holds page.ftl on the test classpath as the template directory.
		decorator.setDirectoryForTemplate(new File(PageDecoratorTest.class.getResource("page.ftl").toURI()).getParentFile());
		decorator.afterPropertiesSet();
		return decorator;
	}

	@Test
	public void freeMarkerDecoratorRendersTheTemplate() throws Exception {
		FreeMarkerPageDecorator decorator = freeMarkerDecorator();
		// 20000 records at 10 per page give 2000 pages. The template prints 1,000 and 2,000 with
		// grouping separators for the English locale.
		String html = decorator.renderHtml(new Page(1000, 10, 20000));
		assertTrue(html.contains("<a href=\"?q=a+b&page=999&pageSize=10\">Previous</a>"));
		assertEquals(Arrays.asList(1, 999, 1001, 2000), pagesIn(html));
		assertTrue(html.contains("page 1,000 of 2,000"));

		assertEquals(Arrays.asList(2, 40), pagesIn(decorator.renderHtml(page(1))));
		assertEquals(Arrays.asList(1, 39), pagesIn(decorator.renderHtml(page(40))));

		// With no template directory set, the decorator still renders, from the template it loads
		// off the classpath.
		FreeMarkerPageDecorator fromClassPath = new FreeMarkerPageDecorator();
		fromClassPath.afterPropertiesSet();
		assertEquals(Arrays.asList(2, 40), pagesIn(fromClassPath.renderHtml(page(1))));
	}

	@Test
	public void freeMarkerExecReadsPageAndSize() throws Exception {
		FreeMarkerPageDecorator decorator = freeMarkerDecorator();
		// exec takes a page string and a size string. A non-number, an empty size, a single
		// argument or a third argument all fall back to page 1 and DEFAULT_PAGESIZE.
		assertEquals("?q=a+b&page=3&pageSize=20", decorator.exec(Arrays.asList("3", "20")));
		assertEquals("?q=a+b&page=1&pageSize=" + Page.DEFAULT_PAGESIZE, decorator.exec(Arrays.asList("x", "")));
		assertEquals("?q=a+b&page=1&pageSize=" + Page.DEFAULT_PAGESIZE, decorator.exec(Collections.singletonList("3")));
		assertEquals("?q=a+b&page=1&pageSize=" + Page.DEFAULT_PAGESIZE, decorator.exec(Arrays.asList("3", "20", "5")));
	}
}
