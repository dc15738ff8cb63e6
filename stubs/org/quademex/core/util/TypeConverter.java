// Stand-in for the maker's framework class of the same name, which can't be had: only the members this project calls.
package org.quademex.core.util;

public abstract class TypeConverter {

	/**
	 * A Number or a numeric string as an int; the default for null or anything else.
	 */
	public static int toInt(Object value, int defaultValue) {
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		if (value != null) {
			try {
				return Integer.parseInt(value.toString().trim());
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		}
		return defaultValue;
	}
}
