/*
 * Failure callback that receives the object, its file name as a String, a caller-chosen context
 * and the exception.
 */
package org.quademex.support.storage;

/**
 * 持久化失败时的回调
 */
public interface LocalStoragePersistListener<T, C> {

	void onFailed(T obj, String file, C context, Exception e);
}
