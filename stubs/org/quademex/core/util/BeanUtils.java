// Stand-in for the maker's framework class of the same name, which can't be had: only the members this project calls.
package org.quademex.core.util;

import java.beans.PropertyDescriptor;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;

public abstract class BeanUtils {

	/**
	 * The readable properties of the bean, without "class", as name to value. keySet() and values()
	 * iterate in the same, stable order.
	 */
	public static Map<String, Object> getBeanMap(Object bean) {
		BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(bean);
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (PropertyDescriptor pd : wrapper.getPropertyDescriptors()) {
			String name = pd.getName();
			if (pd.getReadMethod() != null && !"class".equals(name)) {
				map.put(name, wrapper.getPropertyValue(name));
			}
		}
		return map;
	}
}
