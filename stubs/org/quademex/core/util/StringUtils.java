// Stand-in for the maker's framework class of the same name, which can't be had: only the members this project calls.
package org.quademex.core.util;

public abstract class StringUtils {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean notEmpty(String str) {
		return !isEmpty(str);
	}
}
