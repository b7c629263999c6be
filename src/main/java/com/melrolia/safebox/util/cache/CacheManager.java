/*
 * Lazily creates one shared instance; synchronization makes concurrent first callers receive the
 * same object.
 */
package com.melrolia.safebox.util.cache;

public class CacheManager {

	private static CacheManager sCacheManager = null;

	private CacheManager() {
	}

	public static synchronized CacheManager createNewInstance() {

		if (sCacheManager == null) {
			sCacheManager = new CacheManager();
		}
		return sCacheManager;
	}
}
