/*
 * Checks the web helpers against one Spring web context started once for the whole class. That
 * context holds a French message source and a CodeConvertHelper bean built through getInstance and
 * initialize, and it is stored as the root web application context of a mock servlet context. The
 * message tag tests render through a fresh mock page context each time. The code map test reads
 * attributes that helpers left in the servlet context. The object factory test turns
 * SpringObjectFactory's static context off and then on again. Every test relies on the French
 * locale bound in setup and reset in teardown.
 */
package org.quademex.support.spring.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import javax.servlet.jsp.JspTagException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quademex.support.spring.SpringObjectFactory;
import org.quademex.support.spring.web.tag.SpringMessageTag;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.StaticWebApplicationContext;

public class WebHelpersTest {
	/**
	 * Its statusMap method publishes a one-entry map under "g.statusMap". The test later reads it
	 * back as "g_statusMap", so initialize is expected to call such methods and also publish the
	 * underscore name.
	 */
	public static class StatusHelper extends CodeConvertHelper {
		public void statusMap() {
			contextAttr("g.statusMap", Collections.singletonMap(1, "status.active"));
		}
	}

	private static MockServletContext servletContext;
	private static StaticWebApplicationContext context;

	@BeforeClass
	public static void startWebApplication() {
		servletContext = new MockServletContext();
		context = new StaticWebApplicationContext();
		context.setServletContext(servletContext);
		// The message has two placeholders, so the test can check that the comma-separated
		// arguments "Ann,Bob" fill {0} and {1} in that order.
		context.getStaticMessageSource().addMessage("user.greeting", Locale.FRENCH, "Bonjour {0} et {1}");
		RootBeanDefinition helper = new RootBeanDefinition(CodeConvertHelper.class);
		// The bean comes from the static getInstance factory, which lets the object factory test
		// compare it by identity with CodeConvertHelper.getInstance().
		helper.setFactoryMethodName("getInstance");
		helper.setInitMethodName("initialize");
		context.registerBeanDefinition("codeConvertHelper", helper);
		context.refresh();
		// Storing the context under the root attribute lets lookups that start from the servlet
		// context find this context.
		servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, context);
		// The greeting exists only for French, so the message test depends on this thread-bound
		// locale.
		LocaleContextHolder.setLocale(Locale.FRENCH);
	}

	@AfterClass
	public static void stop() {
		LocaleContextHolder.resetLocaleContext();
		context.close();
	}

	private static String render(SpringMessageTag tag, String code, String arguments) throws Exception {
		// Each call gets a new page context and so a new response, which keeps output from earlier
		// renders out of the returned string.
		MockPageContext pageContext = new MockPageContext(servletContext);
		tag.setPageContext(pageContext);
		tag.setCode(code);
		tag.setArguments(arguments);
		tag.doStartTag();
		tag.doEndTag();
		return ((MockHttpServletResponse) pageContext.getResponse()).getContentAsString();
	}

	@Test
	public void messageTagWritesTheMessageInTheBoundLocale() throws Exception {
		assertEquals("Bonjour Ann et Bob", render(new SpringMessageTag(), "user.greeting", "Ann,Bob"));
		// An unknown code with no arguments is expected to render as the code itself rather than
		// fail.
		assertEquals("user.unknown", render(new SpringMessageTag(), "user.unknown", null));
	}

	@Test
	public void messageTagWithoutMessageSourceFails() throws Exception {
		SpringMessageTag tag = new SpringMessageTag() {
			private static final long serialVersionUID = 1L;

			@Override
			protected MessageSource getMessageSource() {
				return null;
			}
		};
		try {
			render(tag, "user.greeting", null);
			fail("no MessageSource must fail the tag");
		} catch (JspTagException e) {
			assertEquals("No corresponding MessageSource found", e.getMessage());
		}
	}

	@Test
	public void codeMapsAreInTheServletContext() {
		Map<?, ?> booleanMap = (Map<?, ?>) servletContext.getAttribute("g.booleanMap");
		assertEquals("constant.boolean.true", booleanMap.get(Boolean.TRUE));
		assertEquals("constant.boolean.false", booleanMap.get(Boolean.FALSE));
		// The dotted and underscore names are expected to refer to the very same map object.
		assertSame(booleanMap, servletContext.getAttribute("g_booleanMap"));

		StatusHelper statuses = new StatusHelper();
		statuses.setServletContext(servletContext);
		statuses.initialize();
		assertEquals("status.active", ((Map<?, ?>) servletContext.getAttribute("g_statusMap")).get(1));
	}

	@Test
	public void objectFactoryLooksUpBeansOnceInitialised() {
		// Clearing the static context makes the lookup fail with IllegalArgumentException. The
		// context is set back before the second lookup.
		SpringObjectFactory.setAppContext(null);
		try {
			SpringObjectFactory.getBean("codeConvertHelper");
			fail("lookup before initialisation must fail");
		} catch (IllegalArgumentException e) {
			// expected
		}
		SpringObjectFactory.setAppContext(context);
		CodeConvertHelper helper = SpringObjectFactory.getBean("codeConvertHelper");
		assertSame(CodeConvertHelper.getInstance(), helper);
	}
}
