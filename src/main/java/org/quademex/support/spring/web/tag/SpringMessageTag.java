/*
 * Message tag whose resolveMessage looks up the code and arguments captured by its overridden
 * setters, using the locale from ServletUtils.getLocale().
 */
package org.quademex.support.spring.web.tag;

import java.util.Locale;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.quademex.web.ServletUtils;
import org.springframework.context.MessageSource;
import org.springframework.context.NoSuchMessageException;
import org.springframework.web.servlet.tags.MessageTag;

public class SpringMessageTag extends MessageTag {

	private static final long serialVersionUID = 1548631569542746881L;

	private String code;
	
	private Object arguments;
	
	@Override
	protected String resolveMessage() throws JspException, NoSuchMessageException {
		MessageSource messageSource = getMessageSource();
		if (messageSource == null) {
			throw new JspTagException("No corresponding MessageSource found");
		}
		Locale locale = ServletUtils.getLocale();
		Object[] argumentsArray = resolveArguments(this.arguments);
		
		// The code is also passed as the default message, so an unknown key renders the code
		// itself instead of throwing NoSuchMessageException.
		return messageSource.getMessage(this.code, argumentsArray, this.code, locale);
	}
	
	@Override
	public void setCode(String code) {
		// Forwards to the parent setter and also keeps a copy, which resolveMessage reads.
		super.setCode(code);
		this.code = code;
	}

	@Override
	public void setArguments(Object arguments) {
		super.setArguments(arguments);
		this.arguments = arguments;
	}
	
	

}
