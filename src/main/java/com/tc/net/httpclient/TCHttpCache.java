/*
 * A single shared instance holds the map; put and get are synchronized so several threads can use
 * it at once.
 */
package com.tc.net.httpclient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

// In-memory cache of downloaded bytes, keyed by the full URL.
public class TCHttpCache {
	private static final TCHttpCache sharedCache = new TCHttpCache();
	private Map<String, byte[]> cache = new HashMap<String, byte[]>();

	public static TCHttpCache sharedCache() {
		return sharedCache;
	}

	public synchronized void put(String url, byte[] data) {
		cache.put(url, data);
	}

	public synchronized InputStream get(String url) {
		byte[] data = cache.get(url);
		// Each hit gets a new stream starting at the first byte, so readers never share a
		// position; a miss gives null.
		return data == null ? null : new ByteArrayInputStream(data);
	}
}
