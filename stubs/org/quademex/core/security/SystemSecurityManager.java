// Plain stand-in for the maker's framework security manager, which can't be had: it lets the
// project's code run and enforces nothing.
package org.quademex.core.security;

public abstract class SystemSecurityManager {

	public static void disableExecuteAction() {
		// the framework's policy is not rebuilt here
	}
}
