package com.selrenix.mohmde.hasane;

import android.app.PendingIntent;

/**
 * What a bound client may ask of the audio cache: the items of the active cache map, downloads
 * and deletions of their files.
 */
public interface AudioCacheControl {

    /**
     * An unknown key answers a READY item with no path but is not added; hasItem tells it apart
     * from a real item.
     */
    CacheItem getCacheItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    String getFilePath(String key);

    String getItemFileName(String key);

    String getCacheDirectory();

    void setItemProgress(String key, int progress);

    void setItemProgressStatus(String key, int progress, CacheItem.STATUS status);

    void setItemStatus(String key, CacheItem.STATUS status);

    void setItemPinned(String key, boolean isPinned);

    /**
     * Answers false and starts nothing when there is no network connection.
     */
    boolean queueDownload(String uri);

    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCachedFile(String key);
}
