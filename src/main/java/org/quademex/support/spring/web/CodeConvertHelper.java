/*
 * Runs, once per instance, every public no-argument method whose name ends in "Map", and each such
 * method publishes a lookup map as a servlet context attribute. setServletContext must be called
 * before initialize, because contextAttr writes straight into that context.
 * getClass().getMethods() reflects the runtime class, so a subclass adds maps just by declaring
 * more such public methods. getInstance returns the static instance.
 */
package org.quademex.support.spring.web;

import com.google.common.collect.ImmutableMap;

import java.lang.reflect.Method;
import java.util.Map;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.ServletContextAware;

public class CodeConvertHelper implements ServletContextAware {

	private static final Logger logger = LoggerFactory
			.getLogger(CodeConvertHelper.class);
	
	private ServletContext servletContext;
	/**
	 * Volatile so that the unsynchronized first check in initialize sees a true written under the
	 * lock by another thread.
	 */
	private volatile boolean initialized = false;

	protected static CodeConvertHelper instance = new CodeConvertHelper();
	
	public static CodeConvertHelper getInstance(){
		return instance;
	}

	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}
	
	public final void initialize() {
		
		if(initialized) {
			return;
		}
		
		synchronized (this) {
			if(initialized) {
				return;
			}
			// The flag is set before the methods run, so a method that throws is only logged and
			// is never retried by a later initialize call.
			initialized = true;
			
			// invoke every public no-arg method ending in "Map"
			for (Method m : getClass().getMethods()) {
				final String name = m.getName();
				
				Class<?>[] params = m.getParameterTypes();
				final boolean include = name.endsWith("Map") && params.length == 0;
				
				if(include){
					if(logger.isInfoEnabled()){
						logger.info( "invoke create map: " + name );
					}
					try {
						m.invoke(this);
					} catch(Exception e) {
						if(logger.isErrorEnabled()){
							logger.error("get map error!", e);
						}
					}
				}
			}
		}
	}

	/**
	 * Stores the value under the key and, when the key contains a dot, again under a copy with the
	 * dots turned into underscores; "g.booleanMap" is therefore also stored as "g_booleanMap".
	 */
	protected void contextAttr(String key, Object value) {
		servletContext.setAttribute(key, value);
		
		if(key.indexOf('.') >= 0) {
			key = key.replace('.','_');
			servletContext.setAttribute(key, value);
		}
	}
	
	public void booleanMap() {
		Map<Boolean, String> map = new ImmutableMap.Builder<Boolean, String>()
				.put(Boolean.TRUE, "constant.boolean.true")
				.put(Boolean.FALSE, "constant.boolean.false")
				.build()
				;
		contextAttr("g.booleanMap", map);
	}
}
