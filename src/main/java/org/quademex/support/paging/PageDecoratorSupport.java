/*
 * Base for pager renderers. It resolves message codes through a Spring MessageSource, which
 * defaults to a bundle on the classpath, and it builds the query strings that page links use.
 * buildRequestParameters collects the current request's other parameters as a prefix, and
 * buildPageParameter appends the page number and size to it, so a link keeps the user's own query.
 */
package org.quademex.support.paging;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.quademex.web.ServletUtils;
import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceAware;
import org.springframework.context.support.ResourceBundleMessageSource;

/**
 * <p>
 * 分页修饰器基类: 读取消息并生成分页链接参数
 * <p>
 */
public abstract class PageDecoratorSupport implements PageDecorator, MessageSourceAware {

	/**
	 * Until a MessageSource is set, the messages come from the bundle shipped beside this class.
	 */
	private MessageSource messageSource = createDefaultMessageSource();

	private static MessageSource createDefaultMessageSource() {
		ResourceBundleMessageSource source = new ResourceBundleMessageSource();
		source.setBasename("org/quademex/support/paging/messages");
		return source;
	}

	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;
	}

	protected String getMessage(String code, Locale locale) {
		// Passes no arguments, for messages without placeholders.
		return getMessage(code, null, locale);
	}

	protected String getMessage(String code, Object[] args, Locale locale) {
		// Spring's MessageSource throws NoSuchMessageException when the code has no message for
		// the locale.
		return messageSource.getMessage(code, args, locale);
	}

	/**
	 * The current request's parameters but page and pageSize, URL-encoded, each followed by "&";
	 * "" outside a request.
	 */
	protected String buildRequestParameters() {
		HttpServletRequest request = ServletUtils.getRequest();
		if (request == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
				String name = entry.getKey();
				// Dropped because buildPageParameter appends its own page and pageSize; keeping
				// them would send each key twice.
				if ("page".equals(name) || "pageSize".equals(name)) {
					continue;
				}
				// Each value of a repeated parameter gets its own name=value& pair. For example, q
				// with value "a b" becomes q=a+b&.
				for (String value : entry.getValue()) {
					sb.append(URLEncoder.encode(name, "UTF-8")).append('=');
					sb.append(URLEncoder.encode(value, "UTF-8")).append('&');
				}
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every JVM must support, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	protected String buildPageParameter(String params, int pageNo, int pageSize) {
		// A non-empty params already ends with "&", so "q=a+b&" with 3 and 20 gives
		// ?q=a+b&page=3&pageSize=20.
		return "?" + params + "page=" + pageNo + "&pageSize=" + pageSize;
	}

	protected String buildPageSizeParameter(String params, int pageSize) {
		// A new page size always links to page 1.
		return buildPageParameter(params, 1, pageSize);
	}
}
