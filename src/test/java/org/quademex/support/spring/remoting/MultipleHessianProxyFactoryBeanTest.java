/*
 * Tests MultipleHessianProxyFactoryBean against two real Hessian services on local HTTP servers
 * and a third URL where nothing listens. One service prefixes its replies with "first:" and the
 * other with "second:", so each result shows which service answered. A call through the proxy is
 * expected to reach every live URL in order, return the last reply and record each URL's reply in
 * a context. It is expected to fail when no URL is configured or when no URL answers.
 */
package org.quademex.support.spring.remoting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.caucho.hessian.client.HessianProxyFactory;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.remoting.RemoteConnectFailureException;
import org.springframework.remoting.caucho.SimpleHessianServiceExporter;
import org.springframework.remoting.support.SimpleHttpServerFactoryBean;

public class MultipleHessianProxyFactoryBeanTest {

	public interface Greeter {
		String greet(String name);
	}

	/**
	 * Kept so that stopServices can shut down every server after the class has run.
	 */
	private static final List<SimpleHttpServerFactoryBean> servers = new ArrayList<SimpleHttpServerFactoryBean>();
	private static String firstUrl;
	private static String secondUrl;
	private static String deadUrl;

	private static String startService(final String prefix) throws Exception {
		SimpleHessianServiceExporter exporter = new SimpleHessianServiceExporter();
		exporter.setServiceInterface(Greeter.class);
		exporter.setService(new Greeter() {
			public String greet(String name) {
				return prefix + name;
			}
		});
		exporter.afterPropertiesSet();
		SimpleHttpServerFactoryBean server = new SimpleHttpServerFactoryBean();
		server.setHostname("127.0.0.1");
		// Port 0 lets the system choose a free port, which is read back from the started server.
		server.setPort(0);
		server.setContexts(Collections.<String, HttpHandler> singletonMap("/greeter", exporter));
		server.afterPropertiesSet();
		servers.add(server);
		HttpServer httpServer = server.getObject();
		return "http://127.0.0.1:" + httpServer.getAddress().getPort() + "/greeter";
	}

	@BeforeClass
	public static void startServices() throws Exception {
		firstUrl = startService("first:");
		secondUrl = startService("second:");
		// Binds a free port and closes it straight away, leaving a URL that refuses connections.
		ServerSocket unused = new ServerSocket(0);
		deadUrl = "http://127.0.0.1:" + unused.getLocalPort() + "/greeter";
		unused.close();
	}

	@AfterClass
	public static void stopServices() {
		for (SimpleHttpServerFactoryBean server : servers) {
			server.destroy();
		}
	}

	private static Greeter proxy(List<String> urls) throws Exception {
		MultipleHessianProxyFactoryBean factory = new MultipleHessianProxyFactoryBean();
		factory.setServiceInterface(Greeter.class);
		factory.setServiceUrls(urls);
		// With the context enabled, getContext exposes each service's reply after a call.
		factory.setEnableContext(true);
		factory.afterPropertiesSet();
		return (Greeter) factory.getObject();
	}

	@Test
	public void oneCallReachesEveryLiveService() throws Exception {
		// The dead URL sits between two live ones; the call still returns, with the last live
		// reply.
		Greeter greeter = proxy(Arrays.asList(firstUrl, deadUrl, secondUrl));
		assertEquals("second:ann", greeter.greet("ann"));

		// The context keys are only the live URLs, in list order; the dead URL leaves no entry.
		assertEquals(Arrays.asList(firstUrl, secondUrl), new ArrayList<String>(MultipleHessianInvocationProxy.getContext().keySet()));
		assertEquals(Arrays.<Object> asList("first:ann", "second:ann"),
				new ArrayList<Object>(MultipleHessianInvocationProxy.getContext().values()));
		// The context stays readable after the call until cleanContext sets it back to null.
		MultipleHessianInvocationProxy.cleanContext();
		assertNull(MultipleHessianInvocationProxy.getContext());
	}

	@Test
	public void noServicesAndDeadServicesFail() throws Throwable {
		try {
			// With an empty URL list, the call is refused with IllegalStateException.
			proxy(Collections.<String> emptyList()).greet("ann");
			fail("a proxy with no services must refuse the call");
		} catch (IllegalStateException e) {
			// expected
		}

		try {
			// With only a dead URL, the connection failure reaches the caller as
			// RemoteConnectFailureException.
			proxy(Collections.singletonList(deadUrl)).greet("ann");
			fail("a call that no service answers must fail");
		} catch (RemoteConnectFailureException e) {
			// expected
		}

		// A handler built directly, so that invokeInternal calls one client for one URL.
		MultipleHessianInvocationProxy handler = new MultipleHessianInvocationProxy(Collections.<String, Object> emptyMap(), false);
		Object deadProxy = new HessianProxyFactory().create(Greeter.class, deadUrl);
		try {
			handler.invokeInternal(Greeter.class.getMethod("greet", String.class), new Object[] { "ann" }, deadProxy, deadUrl);
			fail("a dead service must fail");
		} catch (RemoteConnectFailureException e) {
			// Only the text before the first ";" is compared, and it must name the dead URL.
			assertEquals("Cannot connect to Hessian remote service at [" + deadUrl + "]", e.getMessage().split(";")[0]);
		}
	}
}
