/*
 * Callback that writes one object held in local storage to its final store.
 */
package org.quademex.support.storage;

/**
 * 持久化对象, 由使用者实现; 抛出异常则LocalStorage重试
 */
public interface LocalStoragePersistBean<T> {

	void persist(T obj) throws Exception;
}
