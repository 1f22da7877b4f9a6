/*
 * Value key for the status cache, built from user, device and vendor ids. Equality and hashing use
 * all three fields and treat null as a value of its own.
 */
package tmc.service;

/**
 * 狀態快取的鍵
 * 
 */
public class CacheKey {

	public String userId;

	public String deviceId;

	public String vendorId;

	public CacheKey(String userId, String deviceId, String vendorId) {
		super();
		this.userId = userId;
		this.deviceId = deviceId;
		this.vendorId = vendorId;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Uses an exact class check, so an instance of a subclass never equals a CacheKey.
		if (obj == null || CacheKey.class != obj.getClass()) {
			return false;
		}

		CacheKey cacheKey = (CacheKey) obj;
		if (userId != null ? !userId.equals(cacheKey.userId) : cacheKey.userId != null) {
			return false;
		}
		if (deviceId != null ? !deviceId.equals(cacheKey.deviceId) : cacheKey.deviceId != null) {
			return false;
		}
		return vendorId != null ? vendorId.equals(cacheKey.vendorId) : cacheKey.vendorId == null;
	}

	@Override
	public int hashCode() {
		// Null fields hash to 0. With only vendorId set to "a", the result is 31*(31*0+0)+97 = 97.
		int result = userId != null ? userId.hashCode() : 0;
		result = 31 * result + (deviceId != null ? deviceId.hashCode() : 0);
		result = 31 * result + (vendorId != null ? vendorId.hashCode() : 0);
		return result;
	}
}
