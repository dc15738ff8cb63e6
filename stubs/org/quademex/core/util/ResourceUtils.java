// Stand-in for the maker's framework class of the same name, which can't be had: only the members this project calls.
package org.quademex.core.util;

import java.io.Closeable;
import java.io.IOException;

public abstract class ResourceUtils {

	/**
	 * Closes quietly; null is ignored.
	 */
	public static void closeResource(Closeable resource) {
		if (resource == null) {
			return;
		}
		try {
			resource.close();
		} catch (IOException e) {
			// closing quietly
		}
	}
}
