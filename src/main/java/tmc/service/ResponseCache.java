/*
 * Process-wide map from CacheKey to StatusResponse, shared through INSTANCE. This class never
 * expires entries; they leave only through remove.
 */
package tmc.service;

import java.util.HashMap;
import java.util.Map;

/**
 * 憑證狀態查詢回應快取
 * 
 */
public class ResponseCache {

	public static ResponseCache INSTANCE = new ResponseCache();

	public Map<CacheKey, StatusResponse> cache = new HashMap<>();

	public static ResponseCache getInstance() {
		return INSTANCE;
	}

	public StatusResponse get(CacheKey key) {
		return cache.get(key);
	}

	public void put(CacheKey key, StatusResponse value) {
		cache.put(key, value);
	}

	public void remove(CacheKey key) {
		if (cache.containsKey(key)) {
			cache.remove(key);
		}
	}
}
