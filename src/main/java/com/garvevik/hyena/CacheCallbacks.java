/*
 * Gives a bound client one setter through which it hears each item's key and new status.
 */
package com.garvevik.hyena;

/**
 * What a bound client of AudioCacheService can hand it: a listener for the items' status changes.
 */
public interface CacheCallbacks {
	interface StatusListener {
		void onStatusChanged (String cacheKey, CacheItem.Status status);
	}
	void setStatusListener (StatusListener listener);
}
