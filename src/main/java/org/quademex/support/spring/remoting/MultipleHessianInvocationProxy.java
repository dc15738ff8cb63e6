/*
 * Invocation handler that sends each call to every Hessian proxy in a map keyed by service URL.
 * invoke loops over the entries, and invokeInternal makes each reflective call, turning Hessian
 * failures into Spring remoting exceptions. When enableContext is set, each successful result is
 * stored under its URL in a map held in a static ThreadLocal. Code on the same thread can read
 * that map with getContext and should drop it with cleanContext.
 */
package org.quademex.support.spring.remoting;

import com.caucho.hessian.client.HessianRuntimeException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.ConnectException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.quademex.core.util.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.remoting.RemoteAccessException;
import org.springframework.remoting.RemoteConnectFailureException;
import org.springframework.remoting.RemoteProxyFailureException;
import org.springframework.remoting.support.RemotingSupport;

/**
 * 将同一个业务操作（类似双机热备）的多个Hessian服务注册在一起，调用时依次调用每一个服务
 * <p>
 */
public class MultipleHessianInvocationProxy extends RemotingSupport
        implements InvocationHandler {
    private static final Logger log = LoggerFactory.getLogger(MultipleHessianInvocationProxy.class);

    // Hessian proxies by service url
    private Map<String, Object> proxies = Collections.emptyMap();

    private boolean enableContext = false;

    /**
     * Static, so it is shared by all instances but separate for each thread; invoke replaces it on
     * each call when context is enabled but never removes it.
     */
    private static final ThreadLocal<Map<String, Object>> context = new ThreadLocal<Map<String, Object>>();

    /**
     * The given map is stored as passed, so its iteration order sets the order in which the
     * services are called.
     */
    MultipleHessianInvocationProxy(Map<String, Object> proxies,
                                          boolean enableContext) {
        this.proxies = proxies;
        this.enableContext = enableContext;
    }

    /**
     * Returns the map from this thread's last context-enabled invoke, or null if there was none or
     * it was cleaned.
     */
    public static Map<String, Object> getContext() {
        return context.get();
    }

    public static void cleanContext() {
        context.remove();
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args)
            throws Throwable {
        // With no proxies the call fails at once rather than silently returning null.
        if (CollectionUtils.isEmpty(proxies)) {
            throw new IllegalStateException(
                    "ArrayHessianInvocationProxy is not properly initialized");
        }
        Object ret = null;
        Map<String, Object> resultMap = null;
        if (enableContext) {
            // A new map is made for every call; LinkedHashMap keeps call order, and services that
            // fail get no entry.
            resultMap = new LinkedHashMap<String, Object>(proxies.size());
            context.set(resultMap);
        }
        // Every service is called, in map order. A failure is logged and skipped, so one service
        // being down never stops the others. The return value is from the last service that
        // succeeded; if all failed, the last failure is thrown.
        Exception failure = null;
        boolean succeeded = false;
        for (Map.Entry<String, Object> entry : proxies.entrySet()) {
            String serviceUrl = entry.getKey();
            Object hessianProxy = entry.getValue();
            // Only Exception is caught here, so an Error thrown by invokeInternal leaves the loop
            // and invoke at once.
            try {
                ret = invokeInternal(method, args, hessianProxy, serviceUrl);
                succeeded = true;
                if (enableContext && resultMap != null) {
                    resultMap.put(serviceUrl, ret);
                }
            } catch (Exception ex) {
                log.error("invoke Hessian proxy failed", ex);
                failure = ex;
            }
        }
        // With services A, B and C where A succeeds and B and C fail, A's result is returned; if
        // all three fail, C's exception is thrown.
        if (!succeeded && failure != null) {
            throw failure;
        }
        return ret;
    }

    protected Object invokeInternal(Method method, Object[] args,
                                    Object hessianProxy, String serviceUrl) throws Throwable {
        // The thread's context class loader is switched for the remote call and restored in
        // finally, even when the call fails.
        ClassLoader originalClassLoader = overrideThreadContextClassLoader();
        try {
            return method.invoke(hessianProxy, args);
        } catch (InvocationTargetException ex) {
            // A HessianRuntimeException is unwrapped to its root cause when there is one, so that
            // a ConnectException underneath can be recognized.
            if (ex.getTargetException() instanceof HessianRuntimeException) {
                HessianRuntimeException hre = (HessianRuntimeException) ex.getTargetException();
                throw convertHessianAccessException(
                        hre.getRootCause() != null ? hre.getRootCause() : hre,
                        serviceUrl);
            } else if (ex.getTargetException() instanceof UndeclaredThrowableException) {
                UndeclaredThrowableException utex = (UndeclaredThrowableException) ex.getTargetException();
                throw convertHessianAccessException(utex
                        .getUndeclaredThrowable(), serviceUrl);
            } else {
                // Other exceptions from the service are rethrown unchanged; exceptions thrown from
                // this catch block are not caught by the Throwable clause below.
                throw ex.getTargetException();
            }
        } catch (Throwable ex) {
            // Reached only when reflection itself fails, for example an IllegalAccessException or
            // wrong argument types.
            throw new RemoteProxyFailureException(
                    "Failed to invoke Hessian proxy for remote service ["
                            + serviceUrl + "]", ex);
        } finally {
            resetThreadContextClassLoader(originalClassLoader);
        }
    }

    /**
     * Convert the given Hessian access exception to an appropriate Spring
     * RemoteAccessException.
     *
     * @param ex         the exception to convert
     * @param serviceUrl the URL of the remote service
     */
    protected RemoteAccessException convertHessianAccessException(Throwable ex,
                                                                  String serviceUrl) {
        // A connection refusal becomes RemoteConnectFailureException, and every other cause
        // becomes a plain RemoteAccessException; both messages carry the service URL.
        if (ex instanceof ConnectException) {
            return new RemoteConnectFailureException(
                    "Cannot connect to Hessian remote service at ["
                            + serviceUrl + "]", ex);
        } else {
            return new RemoteAccessException(
                    "Cannot access Hessian remote service at [" + serviceUrl
                            + "]", ex);
        }
    }
}
