package com.selrenix.mohmde.hasane;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A foreground service that records a finished download (KEY at PATH) in the stored map of the
 * cache file AUDIO_CACHE_FILENAME, which is not the active one, and saves that file. Broadcasts
 * SAVED, or ERROR, with the extras it was given.
 */
public class AudioCacheUpdater extends Service {

    /**
     * Differs from AudioCacheSaver's id 1, so the two notifications do not replace each other.
     */
    private static final int NOTIFICATION_ID = 2;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this, NOTIFICATION_ID);
        new Thread(() -> {
            Intent result = new Intent("com.selrenix.mohmde.hasane.AudioCacheUpdater.broadcast."
                    + (setDownloaded(intent) ? "SAVED" : "ERROR"));
            // Every start extra is copied into the result, so KEY and PATH reach the receiver.
            AudioCacheSaver.finish(this, result.putExtras(intent), startId);
        }).start();
        return START_NOT_STICKY;
    }

    /** Takes the file's registered map, else the one stored in the file, else a new one. */
    private boolean setDownloaded(Intent intent) {
        String filename = intent.getStringExtra("com.selrenix.mohmde.hasane.extra.AUDIO_CACHE_FILENAME");
        // A registered map is changed in place, so a later load of that name sees the download
        // too.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        if (cacheMap == null) {
            try {
                cacheMap = AudioCacheLoader.read(this, filename);
            } catch (FileNotFoundException e) {
                // A missing file starts an empty map, so the download is still recorded and the
                // file created.
                cacheMap = new AudioCacheMap(AudioCacheService.cacheCapacity(), null);
            } catch (IOException | IllegalArgumentException e) {
                // A malformed file is left as it is rather than overwritten.
                return false;
            }
        }
        String key = intent.getStringExtra("com.selrenix.mohmde.hasane.extra.KEY");
        cacheMap.setFilePath(key, intent.getStringExtra("com.selrenix.mohmde.hasane.extra.PATH"));
        // isCached needs both a pin and a path.
        cacheMap.setPinned(key, true);
        cacheMap.setStatus(key, CacheItem.STATUS.DOWNLOADED);
        return AudioCacheSaver.save(this, filename, cacheMap);
    }
}
