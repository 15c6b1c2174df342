package com.selrenix.mohmde.hasane;

/**
 * One entry of an AudioCacheMap: where its file is, how far it got and whether it is kept.
 */
public class CacheItem {

    /**
     * The names are written to cache files and read back with valueOf; renaming one makes older
     * files fail to load.
     */
    public enum STATUS { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String filePath = "";
    public STATUS status = STATUS.READY;
    public int progress;
    public boolean pinned;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
