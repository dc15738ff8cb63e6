/*
 * Adds a fallback write path to the persist callback, for the same object type.
 */
package org.quademex.support.storage;

/**
 * 重试全部失败后, 再调用persistOnFailed
 */
public interface LocalStoragePersistBeanFailedSupport<T> extends LocalStoragePersistBean<T> {

	void persistOnFailed(T obj) throws Exception;
}
