// Stand-in for the maker's framework class of the same name, which can't be had: only the members this project calls.
package org.quademex.web;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public abstract class ServletUtils {

	/**
	 * The locale Spring binds to the current thread, or the default locale.
	 */
	public static Locale getLocale() {
		return LocaleContextHolder.getLocale();
	}

	/**
	 * The request bound to the current thread, or null outside a request.
	 */
	public static HttpServletRequest getRequest() {
		RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
		if (attributes instanceof ServletRequestAttributes) {
			return ((ServletRequestAttributes) attributes).getRequest();
		}
		return null;
	}
}
