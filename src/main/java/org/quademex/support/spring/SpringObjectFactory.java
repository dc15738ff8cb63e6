/*
 * Static access point for beans in a Spring ApplicationContext, which must be supplied through
 * setAppContext before getBean is called.
 */
package org.quademex.support.spring;

import org.quademex.core.security.SystemSecurityManager;
import org.springframework.context.ApplicationContext;
import org.springframework.util.Assert;

public class SpringObjectFactory {
	// application context, inject it after init
	private static ApplicationContext appContext;

	static {
		// Runs once, when the class is loaded.
		SystemSecurityManager.disableExecuteAction();
	}

	@SuppressWarnings("unchecked")
	public static <T> T getBean(final String beanName) {
		// Before setAppContext, and for a blank name, Assert throws IllegalArgumentException; the
		// cast is unchecked, so a mismatched T fails at the caller.
		Assert.notNull(appContext, "BeanObjectFactory not initialized");
		Assert.hasText(beanName, "BeanName required");

		return (T) appContext.getBean(beanName);
	}

	public static ApplicationContext getAppContext() {
		return appContext;
	}

	public static void setAppContext(ApplicationContext appContext) {
		SpringObjectFactory.appContext = appContext;
	}
}
