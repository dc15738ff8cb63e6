// Stand-in for the maker's framework class of the same name, which can't be had: only the members this project calls.
package org.quademex.core.util;

import java.util.Collection;
import java.util.Map;

public abstract class CollectionUtils {

	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	public static boolean isEmpty(Map<?, ?> map) {
		return map == null || map.isEmpty();
	}

	public static boolean isEmpty(Object[] array) {
		return array == null || array.length == 0;
	}
}
