/*
 * AudioCacheMap.setStatus tells it of each status change of an item, keyed by URI.
 */
package com.selrenix.mohmde.hasane;

public interface StatusListener {

    void onStatusChanged(String uri, CacheItem.STATUS status);
}
