/*
 * Spring factory bean that, in afterPropertiesSet, builds a single JDK dynamic proxy for the
 * service interface. The proxy's calls go to a MultipleHessianInvocationProxy handler that holds
 * one Hessian client per configured URL. afterPropertiesSet must run before getObject, which
 * returns null until then. The class loader the container sets is used for the Hessian clients,
 * the handler and the proxy alike.
 */
package org.quademex.support.spring.remoting;

import com.caucho.hessian.client.HessianProxyFactory;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.BeanClassLoaderAware;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.ClassUtils;

/**
 * 为同一个业务操作的多个Hessian服务创建一个代理，由MultipleHessianInvocationProxy依次调用每一个服务
 * <pre>
 * &lt;bean id="userService" class="org.quademex.support.spring.remoting.MultipleHessianProxyFactoryBean"&gt;
 *   &lt;property name="serviceInterface" value="com.example.UserService"/&gt;
 *   &lt;property name="serviceUrls"&gt;
 *     &lt;list&gt;&lt;value&gt;http://host1/remoting/userService&lt;/value&gt;&lt;value&gt;http://host2/remoting/userService&lt;/value&gt;&lt;/list&gt;
 *   &lt;/property&gt;
 *   &lt;property name="enableContext" value="true"/&gt;
 * &lt;/bean&gt;
 * </pre>
 */
public class MultipleHessianProxyFactoryBean implements FactoryBean<Object>, BeanClassLoaderAware, InitializingBean {

	private Class<?> serviceInterface;
	/**
	 * Defaults to empty, so with no URLs set the handler gets an empty map.
	 */
	private List<String> serviceUrls = Collections.emptyList();
	private boolean enableContext = false;
	private ClassLoader beanClassLoader = ClassUtils.getDefaultClassLoader();

	private Object serviceProxy;

	public void afterPropertiesSet() throws Exception {
		// One Hessian proxy per URL, kept in the order the URLs are given.
		HessianProxyFactory proxyFactory = new HessianProxyFactory();
		// LinkedHashMap keeps the URLs in list order. A URL listed twice keeps its first position
		// but holds only the client created last.
		Map<String, Object> proxies = new LinkedHashMap<String, Object>();
		for (String serviceUrl : serviceUrls) {
			// Creating a client makes no connection; the test builds one for a dead URL without
			// error, and the failure shows only when it is called.
			proxies.put(serviceUrl, proxyFactory.create(serviceInterface, serviceUrl, beanClassLoader));
		}

		MultipleHessianInvocationProxy handler = new MultipleHessianInvocationProxy(proxies, enableContext);
		handler.setBeanClassLoader(beanClassLoader);
		// The proxy implements serviceInterface alone, so callers can cast the object only to that
		// type.
		serviceProxy = Proxy.newProxyInstance(beanClassLoader, new Class<?>[] { serviceInterface }, handler);
	}

	public Object getObject() {
		return serviceProxy;
	}

	public Class<?> getObjectType() {
		return serviceInterface;
	}

	public boolean isSingleton() {
		// The container caches the one proxy built in afterPropertiesSet.
		return true;
	}

	public void setBeanClassLoader(ClassLoader classLoader) {
		this.beanClassLoader = classLoader;
	}

	public void setServiceInterface(Class<?> serviceInterface) {
		this.serviceInterface = serviceInterface;
	}

	public void setServiceUrls(List<String> serviceUrls) {
		this.serviceUrls = serviceUrls;
	}

	public void setEnableContext(boolean enableContext) {
		this.enableContext = enableContext;
	}
}
