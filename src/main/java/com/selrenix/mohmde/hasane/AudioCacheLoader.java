package com.selrenix.mohmde.hasane;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME off the main thread into a new map and registers it under that
 * name. Broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String filename = intent.getStringExtra("com.selrenix.mohmde.hasane.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("com.selrenix.mohmde.hasane.extra.MERGE_AND_DELETE", false);
        // The read runs off the main thread. stopSelf(startId) stops the service only if no later
        // start is pending.
        new Thread(() -> {
            String result;
            try {
                // read throws before putCacheMap is reached, so a failed load leaves the map
                // already registered under that name.
                AudioCacheService.putCacheMap(filename, read(this, filename));
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException | IllegalArgumentException e) {
                result = "ERROR";
            }
            Intent broadcast = new Intent("com.selrenix.mohmde.hasane.AudioCacheLoader.broadcast." + result);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.selrenix.mohmde.hasane.extra.FILENAME", filename);
            // Echoed back so the receiver knows whether to merge the loaded map and delete the
            // file.
            broadcast.putExtra("com.selrenix.mohmde.hasane.extra.MERGE_AND_DELETE", merge);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
            stopSelf(startId);
        }).start();
        return START_NOT_STICKY;
    }

    /** Reads a cache file of the app's files into a new map; a malformed one throws IllegalArgumentException. */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // Uses the service's capacity, so a file with more items than that loses its oldest
        // unpinned ones, and their files, while reading.
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.cacheCapacity(), null);
        try (InputStream in = context.openFileInput(filename)) {
            cacheMap.readFrom(in);
        }
        return cacheMap;
    }
}
