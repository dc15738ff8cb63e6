/*
 * Renders the pager by running a FreeMarker template instead of building HTML in code.
 * afterPropertiesSet must run first, since it sets the encoding, error handler and template loader
 * on the shared Configuration. renderHtml gives the template two names, the Page as page and this
 * object as pageParameter. Because the class is a TemplateMethodModel, the template can call
 * pageParameter(no, size), which reaches exec and returns the link string from buildPageParameter.
 * Any failure while rendering is rethrown as a RuntimeException.
 */
package org.quademex.support.paging;

import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.SimpleHash;
import freemarker.template.Template;
import freemarker.template.TemplateExceptionHandler;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateMethodModel;
import freemarker.template.TemplateModelException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.quademex.core.util.TypeConverter;
import org.quademex.web.ServletUtils;
import org.springframework.beans.factory.InitializingBean;

/**
 * <p>
 * 分页标签实现
 * <p>
 */
public class FreeMarkerPageDecorator extends PageDecoratorSupport implements
		InitializingBean, TemplateMethodModel {

	/**
	 * One Configuration serves every render; it is set up once in afterPropertiesSet and only read
	 * afterwards.
	 */
	private final Configuration cfg = new Configuration();
	private File directoryForTemplate = null;
	/**
	 * The name is resolved against whichever loader afterPropertiesSet chose.
	 */
	private String template = "page.ftl";

	public String renderHtml(Page page) {
		try {
			Locale locale = ServletUtils.getLocale();
			TemplateHashModel root = createRoot(page);

			// The template is looked up with the request locale, so a localized template can be
			// picked for each request.
			Template t = cfg.getTemplate(template, locale);
			Writer writer = new StringWriter();
			Writer out = new BufferedWriter(writer);
			t.process(root, out);
			// The flush moves text held by the BufferedWriter into the StringWriter; without it,
			// toString could return incomplete HTML.
			out.flush();

			return writer.toString();
		} catch (Exception e) {
			throw new RuntimeException("render html failed!", e);
		}
	}

	private TemplateHashModel createRoot(Page page) throws Exception {
		Map<String, Object> rootMap = new HashMap<String, Object>();
		rootMap.put("page", page);
		rootMap.put("pageParameter", this);

		return new SimpleHash(rootMap);
	}

	/**
	 * As a TemplateMethodModel, this receives its arguments as strings, which TypeConverter.toInt
	 * turns into numbers, with 1 and DEFAULT_PAGESIZE passed as its second argument.
	 */
	public Object exec(@SuppressWarnings("rawtypes") List arguments) throws TemplateModelException {
		String params = buildRequestParameters();

		int pageNumber;
		int pageSize;

		// Only a call with exactly two arguments is read; any other count links to page 1 at the
		// default page size.
		if (arguments.size() == 2) {
			pageNumber = TypeConverter.toInt(arguments.get(0), 1);
			pageSize = TypeConverter.toInt(arguments.get(1),
					Page.DEFAULT_PAGESIZE);
		} else {
			pageNumber = 1;
			pageSize = Page.DEFAULT_PAGESIZE;
		}

		return buildPageParameter(params, pageNumber, pageSize);
	}

	/**
	 * The custom directory is used only if it is set, exists and is a directory; for this class
	 * the class-path fallback is /org/quademex/support/paging.
	 */
	public void afterPropertiesSet() throws Exception {
		cfg.setObjectWrapper(new DefaultObjectWrapper());
		cfg.setTemplateExceptionHandler(TemplateExceptionHandler.HTML_DEBUG_HANDLER);
		cfg.setDefaultEncoding("UTF-8");
		if (directoryForTemplate != null && directoryForTemplate.exists()
				&& directoryForTemplate.isDirectory()) {
			cfg.setDirectoryForTemplateLoading(directoryForTemplate);
		} else {
			// The fallback is this package's folder on the class path.
			cfg.setClassForTemplateLoading(this.getClass(), "/" + this.getClass().getPackage().getName().replace(
					'.', '/'));
		}
	}

	public void setDirectoryForTemplate(File directoryForTemplate) {
		this.directoryForTemplate = directoryForTemplate;
	}

	public void setTemplate(String template) {
		this.template = template;
	}
}
