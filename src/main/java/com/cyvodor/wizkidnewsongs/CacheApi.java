package com.cyvodor.wizkidnewsongs;

/**
 * The audio cache as a screen holds it while bound; AudioCacheService implements it.
 */
public interface CacheApi
{
}
