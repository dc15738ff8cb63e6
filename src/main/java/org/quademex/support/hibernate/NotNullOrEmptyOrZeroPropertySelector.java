/*
 * Property selector for Hibernate Example queries. It leaves out properties whose value is null,
 * an empty string, a number equal to zero, or an empty collection. Every other value is included,
 * including a string of spaces.
 */
package org.quademex.support.hibernate;

import java.util.Collection;

import org.hibernate.criterion.Example;
import org.hibernate.type.Type;

/**
 * 为null、空字符串、0以及空集合的属性将自动排除
 */
public class NotNullOrEmptyOrZeroPropertySelector implements Example.PropertySelector {

	private static final long serialVersionUID = 8281541537892839380L;

	@Override
	public boolean include(Object propertyValue, String propertyName, Type type) {
		if (propertyValue == null) {
			return false;
		}
		if (propertyValue instanceof String) {
			if (((String) propertyValue).length() > 0) {
				return true;
			}
			return false;
		}
		if (propertyValue instanceof Number) {
			// longValue truncates, so a fractional value such as 0.5 becomes 0 and is excluded as
			// well.
			if (((Number) propertyValue).longValue() != 0) {
				return true;
			}
			return false;
		}
		if (propertyValue instanceof Collection) {
			if (((Collection<?>) propertyValue).size() > 0) {
				return true;
			}
			return false;
		}
		return true;
	}
}
