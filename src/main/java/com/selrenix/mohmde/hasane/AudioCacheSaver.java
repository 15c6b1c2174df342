/*
 * onStartCommand puts the service in the foreground and looks up the map registered for FILENAME
 * on the calling thread. A new thread then writes that map with save and ends with finish. The
 * three static helpers take the service or context as an argument, so AudioCacheUpdater runs the
 * same steps under its own notification id. A name with no registered map is reported as ERROR and
 * no file is opened.
 */
package com.selrenix.mohmde.hasane;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A foreground service that writes the cache map registered under FILENAME to that file in the
 * app's files, off the main thread, and broadcasts SAVED, or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends Service {

    /**
     * AudioCacheUpdater uses 2, so each service posts its own notification.
     */
    private static final int NOTIFICATION_ID = 1;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(this, NOTIFICATION_ID);
        String filename = intent.getStringExtra("com.selrenix.mohmde.hasane.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        new Thread(() -> {
            // The && skips save when no map is registered, so a missing map only yields ERROR and
            // leaves any existing file as it was.
            boolean saved = cacheMap != null && save(this, filename, cacheMap);
            Intent result = new Intent("com.selrenix.mohmde.hasane.AudioCacheSaver.broadcast."
                    + (saved ? "SAVED" : "ERROR"));
            result.putExtra("com.selrenix.mohmde.hasane.extra.FILENAME", filename);
            finish(this, result, startId);
        }).start();
        return START_NOT_STICKY;
    }

    static void startForeground(Service service, int id) {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .build();
        service.startForeground(id, notification);
    }

    static boolean save(Context context, String filename, AudioCacheMap cacheMap) {
        // MODE_PRIVATE without append replaces the file's content; a failure in opening, writing
        // or closing becomes false.
        try (OutputStream out = context.openFileOutput(filename, MODE_PRIVATE)) {
            cacheMap.writeTo(out);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Broadcasts the result, then leaves the foreground and stops the service. */
    static void finish(Service service, Intent result, int startId) {
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).sendBroadcast(result);
        service.stopForeground(true);
        service.stopSelf(startId);
    }
}
