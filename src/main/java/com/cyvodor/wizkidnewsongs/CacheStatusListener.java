/*
 * Callback receiving an address and the cache state it moved into.
 */
package com.cyvodor.wizkidnewsongs;

/**
 * Told of each change of an address's cache state.
 */
public interface CacheStatusListener
{
	void onStatusChanged(String filename, CacheItem.CacheState status);
}
