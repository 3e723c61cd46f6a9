/*
 * A mutable record in which only the key is fixed; a new item starts READY and unkept, with no
 * path and size 0.
 */
package com.garvevik.hyena;

/**
 * One entry of an AudioCacheMap: the file downloaded for a URL (the key), its size, whether it
 * is kept out of eviction, and its download status.
 */
public class CacheItem {
	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public final String key;
	public String path;
	public int size;
	public boolean keep;
	public Status status = Status.READY;

	CacheItem (String key) {
		this.key = key;
	}
	/**
	 * Builds a new item on each call, held by no map.
	 */
	public static CacheItem empty () {
		return new CacheItem("");
	}
}
