/*
 * Keeps a map of audio items keyed by source URI, with each item's status, pin flag and local file
 * path, and backs it with files that other services load, save and download. Work goes out as
 * intents to AudioCacheLoader, AudioCacheSaver, FileDownloader and AudioCacheUpdater. Their local
 * broadcasts come back to four inner receivers, which update the active map and send the service's
 * own events. The active map and its file name live in instance fields, and maps are also
 * registered by file name in a static registry. onCreate must run first, since it attaches the
 * status listener and registers the receivers; loadingFile and savingFile stop a second load or
 * save of the same file while one is running.
 */
package com.selrenix.mohmde.hasane;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves both as a started service, whose actions are dispatched in onStartCommand, and as a bound
 * one, whose clients call the AudioCacheControl methods directly on this instance.
 */
public class AudioCacheService extends Service implements AudioCacheControl {

    // Cache maps shared by file name, so that other components (e.g. AudioCacheSaver)
    // can reach them without having to bind/unbind the service
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Created in onCreate; every event the service sends and every receiver it registers goes
     * through this in-process broadcaster.
     */
    LocalBroadcastManager localBroadcast;
    /**
     * File name of the active cache map. SAVE_CACHE and LOAD_CACHE fall back to it when their
     * intent has no name, and download() stamps it on each download so FileDownloaderReceiver can
     * tell whether a result belongs to the map that is active now.
     */
    String currentFile = "";
    /**
     * Compared with lastChangeTime by hasUnsavedChanges; set only when a save is confirmed, and
     * then to the time that save started.
     */
    private long lastSaveTime;
    /**
     * Stamped by itemListener on every item status change and by the loader receiver after a load
     * or merge, so each of these counts as unsaved.
     */
    private long lastChangeTime;
    /**
     * Start time of the save in flight, copied to lastSaveTime once the saver reports SAVED.
     */
    private long savingTime;
    /**
     * Name of the load in flight; loadFile won't start a second load under the same name, and
     * loader results that end a load are matched against it before it is reset.
     */
    private String loadingFile;
    /**
     * Name of the save in flight; startSaving drops a request for this name, and saver results for
     * any other name are ignored.
     */
    private String savingFile;

    /**
     * A load to run after the save in flight ends; the saver receiver starts it on SAVED,
     * CANCELLED or ERROR, and loadFile clears it once that load starts.
     */
    private String pendingLoadFile = "";
    /**
     * Optional extra receiver of every item status change; skipped while null.
     */
    private StatusListener listener;

    /**
     * Each receiver is null while unregistered: onCreate registers only the null ones, and
     * onDestroy unregisters only those it finds set and then clears them.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * URIs whose download was started here or reported as downloading; created on first add and
     * set back to null when emptied, so null and empty mean the same. download() returns early for
     * a URI in it, which keeps one URI from being queued twice.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads started through download() that have not yet ended.
     * showForegroundNotification raises it, and each downloaded, cancelled or failed result for a
     * pending URI lowers it, clamped at 0. Reaching 0 saves unsaved changes and leaves the
     * foreground state.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so each progress update only replaces the
     * text and progress bar of one notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Turns delete outcomes reported by an AudioCacheMap into a DELETED broadcast or an ERROR
     * broadcast with a readable message; setActiveFile and the loader receiver attach it to each
     * map that becomes active.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String fromURI, String fileName, boolean success) {
            if (success) {
                broadcastDeleted(fromURI, fileName);

            } else {
                broadcastErrorMessage(fromURI, getString(R.string.unable_to_delete_file, fileName));
            }
        }
    };

    /**
     * Every map is created with the same capacity from cacheCapacity; onCreate rebuilds this one
     * if it is null or the shared EMPTY map.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheCapacity(), mapListener);

    /**
     * Any status change in the active map marks the cache as changed, so hasUnsavedChanges turns
     * true. The change then goes out as a STATUS_CHANGE broadcast and to the optional listener.
     */
    private StatusListener itemListener = (uri, status) -> {
        lastChangeTime = System.currentTimeMillis();
        AudioCacheService.this.broadcastStatusChanged(uri, status);
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    };

    public AudioCacheService() { }

    /**
     * Each bind returns a new ServiceBinder around this same service instance, so every bound
     * client works on the one active map.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // ConnectivityChecker gets the application context here, before any command can reach
        // download(), which calls ConnectivityChecker.isConnected.
        ConnectivityChecker.context = getApplicationContext();
        localBroadcast = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // NotificationChannel exists only from API 26. The id "audio_cache" must match the one
        // getNotificationBuilder uses for the download notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            String channelId = "audio_cache";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
            // The channel has low importance, is hidden on the lock screen and shows no badge,
            // lights or vibration, since it only carries download progress.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Replaces the map built by the field initializer only when it is missing or the shared
        // EMPTY map, then attaches itemListener to whichever map is active.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(cacheCapacity(), mapListener);
        }
        cacheMap.statusListener = itemListener;

        // Listens for the five FileDownloader actions that report start, progress, completion,
        // cancellation and failure of a download.
        if (downloaderReceiver == null) {
            IntentFilter downloaderIntentFilter
                    = new IntentFilter("com.selrenix.mohmde.hasane.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.selrenix.mohmde.hasane.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("com.selrenix.mohmde.hasane.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.selrenix.mohmde.hasane.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.selrenix.mohmde.hasane.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcast.registerReceiver(downloaderReceiver, downloaderIntentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverIntentFilter
                    = new IntentFilter("com.selrenix.mohmde.hasane.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.selrenix.mohmde.hasane.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.selrenix.mohmde.hasane.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcast.registerReceiver(saverReceiver, saverIntentFilter);
            // No save is in flight when the receiver is first registered; startSaving and the
            // saver receiver compare against this value.
            savingFile = "";
        }

        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter
                    = new IntentFilter("com.selrenix.mohmde.hasane.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.selrenix.mohmde.hasane.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.selrenix.mohmde.hasane.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.selrenix.mohmde.hasane.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            localBroadcast.registerReceiver(loaderReceiver, loaderIntentFilter);
            // Likewise no load is in flight yet; loadFile and the loader receiver compare against
            // this value.
            loadingFile = "";
        }

        // Results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads whose
        // cache file was not the active one.
        if (updaterReceiver == null) {
            IntentFilter updaterIntentFilter
                    = new IntentFilter("com.selrenix.mohmde.hasane.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.selrenix.mohmde.hasane.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.selrenix.mohmde.hasane.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcast.registerReceiver(updaterReceiver, updaterIntentFilter);
        }
    }

    /**
     * Unregisters the receivers before requesting a final save of currentFile, so no SAVED result
     * for that save is received here. The listeners are then detached because the map may still be
     * held in the static registry after this service is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.listener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START_NOT_STICKY means the system won't recreate the
     * service after killing it unless start intents are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.selrenix.mohmde.hasane.AudioCache.action.START")) {
        } else if (action.equals("com.selrenix.mohmde.hasane.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.selrenix.mohmde.hasane.extra.FILENAME");
            // An empty or missing name falls back to the active file; if that is empty too,
            // startSaving drops the request. With ONLY_IF_CHANGED set, lastChangeTime 5000 and
            // lastSaveTime 4000 give a save, while equal times give none.
            if ((filename == null || filename.length() == 0)
                    && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            if (!intent.getBooleanExtra("com.selrenix.mohmde.hasane.extra.ONLY_IF_CHANGED", false)
                    || hasUnsavedChanges()) {
                saveCache(filename);
            }

        } else if (action.equals("com.selrenix.mohmde.hasane.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.selrenix.mohmde.hasane.extra.FILENAME");

            if ((filename == null || filename.length() == 0)
                    && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // The named file becomes the active one: its registered map, or a new one that is
            // loaded from disk.
            if (filename != null && filename.length() > 0) {
                setActiveFile(filename, false);
            }

        } else if (action.equals("com.selrenix.mohmde.hasane.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.selrenix.mohmde.hasane.AudioCache.action.DOWNLOAD")) {
            // Overwrite and autoplay default to false. The PendingIntent, if any, is attached to
            // the downloader intent; the receivers send a PendingIntent found in a result
            // broadcast when its AUTOPLAY flag is set.
            String uri = intent.getStringExtra("com.selrenix.mohmde.hasane.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.selrenix.mohmde.hasane.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.selrenix.mohmde.hasane.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.selrenix.mohmde.hasane.extra.AUTOPLAY_INTENT");

            download(uri, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.selrenix.mohmde.hasane.AudioCache.action.DELETE")) {
            // Results arrive as DELETED or ERROR broadcasts from the delete callback.
            String uri = intent.getStringExtra("com.selrenix.mohmde.hasane.extra.FROM_URI");
            deleteCachedFile(uri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks Android to call onRebind when clients bind again after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Makes filename the active file. With no registered map, it starts a fresh empty map,
     * registers it and asks AudioCacheLoader for the file's contents; if the file is still active,
     * the loader's LOADED result calls this again with merge true. With a registered map, it takes
     * that map over with both listeners attached; when merge is true, it first merges into it the
     * items of the map active until now.
     */
    void setActiveFile(String filename, boolean merge) {
        AudioCacheMap newCacheMap = AudioCacheService.getCacheMap(filename);
        if (newCacheMap == null) {
            cacheMap = new AudioCacheMap(cacheCapacity(), mapListener);
            cacheMap.statusListener = itemListener;
            AudioCacheService.putCacheMap(filename, cacheMap);
            loadFile(filename);

        } else {
            newCacheMap.listener = mapListener;
            newCacheMap.statusListener = itemListener;
            if (merge && cacheMap != null && newCacheMap != cacheMap) {
                newCacheMap.mergeFrom(cacheMap);
            }
            cacheMap = newCacheMap;
        }
        currentFile = filename;
    }

    /**
     * Starts AudioCacheLoader for filename. An empty name, or the name already loading, is
     * ignored, so repeated LOAD_CACHE commands do not stack loads.
     */
    void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.selrenix.mohmde.hasane.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            if (filename.equals(pendingLoadFile)) {
                pendingLoadFile = "";
            }
        }
    }

    /**
     * Saves the active map under currentFile only when a change came after the last confirmed
     * save. It is called from onDestroy and whenever the active download count falls to 0.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveCache(currentFile);
        }
    }

    //
    // Broadcast / notification
    //
    void broadcastLoaded(String filename) {
        // Announces that a file's map is loaded; sent both for the active file and for a file
        // merged into it.
        Intent intent = new Intent();
        intent.setAction("com.selrenix.mohmde.hasane.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selrenix.mohmde.hasane.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Sent only for the file whose save was in flight when the saver confirmed it.
     */
    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.selrenix.mohmde.hasane.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selrenix.mohmde.hasane.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Generic failure without a message, used for failed saves and loads and for download errors
     * that arrive without their own text.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.selrenix.mohmde.hasane.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selrenix.mohmde.hasane.extra.FILE", "");
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Sent when a save or load in flight is cancelled; the same action serves both.
     */
    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.selrenix.mohmde.hasane.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selrenix.mohmde.hasane.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * The status travels as its enum constant name, so a receiver can turn it back with
     * CacheItem.STATUS.valueOf.
     */
    void broadcastStatusChanged(String uri, CacheItem.STATUS status) {
        Intent intent = new Intent();
        intent.setAction("com.selrenix.mohmde.hasane.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selrenix.mohmde.hasane.extra.STATUS", status.name());
        intent.putExtra("com.selrenix.mohmde.hasane.extra.FILE", uri);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Sent when the downloader reports that a tracked URI has started, carrying its target path.
     */
    void broadcastDownloading(String fromURI, String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.selrenix.mohmde.hasane.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selrenix.mohmde.hasane.extra.FROM_URI", fromURI);
        intent.putExtra("com.selrenix.mohmde.hasane.extra.TO_PATH", fileName);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Sent for each finished download that the active map holds or the active file started, and
     * again when the updater has recorded a download for another file.
     */
    void broadcastDownloaded(String fromURI, String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.selrenix.mohmde.hasane.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selrenix.mohmde.hasane.extra.FROM_URI", fromURI);
        intent.putExtra("com.selrenix.mohmde.hasane.extra.TO_PATH", fileName);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Sent by download() instead of starting a download when the URI is cached, overwrite is off
     * and its file still exists.
     */
    private void broadcastAlreadyInCache(String fromURI, String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.selrenix.mohmde.hasane.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selrenix.mohmde.hasane.extra.FROM_URI", fromURI);
        intent.putExtra("com.selrenix.mohmde.hasane.extra.TO_PATH", fileName);
        localBroadcast.sendBroadcast(intent);
    }


    /**
     * Sent after a cached file is removed, whether the map's delete listener or deleteCachedFile
     * reported it.
     */
    void broadcastDeleted(String fromURI, String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.selrenix.mohmde.hasane.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selrenix.mohmde.hasane.extra.FROM_URI", fromURI);
        intent.putExtra("com.selrenix.mohmde.hasane.extra.TO_PATH", fileName);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Carries the failing URI with a message: either a readable delete failure or the downloader's
     * own error text.
     */
    void broadcastErrorMessage(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.selrenix.mohmde.hasane.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selrenix.mohmde.hasane.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.selrenix.mohmde.hasane.extra.FILE", uri);
        localBroadcast.sendBroadcast(intent);
    }

    //
    // Cache maps
    //
    public static AudioCacheMap getCacheMap(String key) {
        // Returns null for a null or empty key and before any map has been registered, so callers
        // must handle null.
        if (key != null && key.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(key);
        } else {
            return null;
        }
    }

    /**
     * A null map removes the key, and a null or empty key is ignored. The registry is created on
     * first put as a ConcurrentHashMap, which allows concurrent reads and writes from other
     * components.
     */
    public static void putCacheMap(String key, AudioCacheMap cacheMap) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMap != null) {
                cacheMaps.put(key, cacheMap);
            } else {
                cacheMaps.remove(key);
            }
        }
    }

    /**
     * Every AudioCacheMap made by this service uses this one capacity.
     */
    static int cacheCapacity() {
        return 1024;
    }

    /**
     * Reads the flag that markNotFound stores under "notfound_" plus the file name in the private
     * "AudioCacheService" preferences. An empty name, or a name never marked, gives false.
     */
    static boolean wasNotFound(Context context, String fileName) {
        boolean notFound = false;
        if (fileName.length() > 0) {
            SharedPreferences preferences
                    = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_" + fileName, false);
            }
        }
        return notFound;
    }

    /**
     * Sets that flag for a non-empty name. apply updates the in-memory preferences at once and
     * writes to disk in the background.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences
                    = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    //
    // AudioCacheSaver
    //
    // Asynchronously saves the audio cache map through AudioCacheSaver.
    //
    void saveCache(String fileName) {
        // Always saves the active map, whichever file name is passed, so saving under a name other
        // than currentFile also registers the active map under that name.
        startSaving(fileName, cacheMap);
    }

    /**
     * Only the file name travels in the intent, so the map is registered under it first. A request
     * is dropped for an empty name, a null map or the name already being saved. savingTime is
     * taken now so the later SAVED result can stamp lastSaveTime.
     */
    private void startSaving(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null
                && !fileName.equals(savingFile))
        {
            Intent intentSave = new Intent(this, AudioCacheSaver.class);
            putCacheMap(fileName, cacheMap);
            intentSave.putExtra("com.selrenix.mohmde.hasane.extra.FILENAME", fileName);
            savingFile = fileName;
            savingTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intentSave);
        }
    }

    /**
     * True only when a status change or load came after the start of the last confirmed save. A
     * failed or cancelled save leaves it true, so the next saveIfChanged tries again.
     */
    boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * False for a null URI or while no download is tracked.
     */
    boolean isPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Creates the set lazily; adding a URI already present leaves the set unchanged.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    //
    // AudioCacheControl implementation
    //
    @Override
    public CacheItem getCacheItem(String key) {
        // Without an active map, as after onDestroy, this lookup and the ones below answer with an
        // empty item, false or "" instead of failing.
        CacheItem item;
        if (cacheMap != null) {
            item = cacheMap.getItem(key);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    @Override
    public boolean hasItem(String key) {
        boolean hasItem = false;
        if (cacheMap != null) {
            hasItem = cacheMap.contains(key);
        }
        return hasItem;
    }

    @Override
    public boolean isCached(String key) {
        boolean isCached = false;
        if (cacheMap != null) {
            isCached = cacheMap.isCached(key);
        }
        return isCached;
    }

    @Override
    public String getFilePath(String key) {
        String fileName = "";
        if (cacheMap != null) {
            fileName = cacheMap.getFilePath(key);
        }
        return fileName;
    }

    @Override
    public String getItemFileName(String key) {
        String fileName = "";
        if (cacheMap != null) {
            fileName = cacheMap.getFileName(key);
        }
        return fileName;
    }

    @Override
    public String getCacheDirectory() {
        String directory = "";
        if (cacheMap != null) {
            directory = cacheMap.getDirectory();
        }
        return directory;
    }

    /**
     * Like the lookups, the setters do nothing without an active map.
     */
    @Override
    public void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    @Override
    public void setItemProgressStatus(String key, int progress, CacheItem.STATUS status) {
        if (cacheMap != null) {
            cacheMap.setProgressStatus(key, progress, status);
        }
    }

    @Override
    public void setItemStatus(String key, CacheItem.STATUS status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    @Override
    public void setItemPinned(String key, boolean isPinned) {
        if (cacheMap != null) {
            cacheMap.setPinned(key, isPinned);
        }
    }

    /**
     * A plain download: no overwrite, no autoplay and no PendingIntent.
     */
    @Override
    public boolean queueDownload(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, cached with its file present, or newly queued.
     * It returns false without a map, for an empty URI or when offline, and then nothing changes.
     * A cached copy is reused only when overwrite is off; a cached item whose file has gone is
     * downloaded again.
     */
    @Override
    public boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(uri)) {
            return true;
        }
        boolean queued = false;
        if (cacheMap != null && uri != null && uri.length() > 0) {
            if (!(overwrite || !cacheMap.isCached(uri))) {
                String oldPath = cacheMap.getFilePath(uri);
                if (new File(oldPath).exists()) {
                    cacheMap.setStatus(uri, CacheItem.STATUS.READY);
                    broadcastAlreadyInCache(uri, oldPath);
                    return true;
                }
            }

            if (ConnectivityChecker.isConnected()) {
                cacheMap.setStatus(uri, CacheItem.STATUS.QUEUED);

                // The cache directory is created if missing, then a fresh file name is stored as
                // the item's path before the downloader is told to write there.
                new File(cacheMap.getDirectory()).mkdirs();
                String filename = cacheMap.generateFileName(uri);
                cacheMap.setFilePath(uri, filename);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.selrenix.mohmde.hasane.extra.FROM_URI", uri);
                intent.putExtra("com.selrenix.mohmde.hasane.extra.TO_PATH", cacheMap.getFilePath(uri));
                // The downloader asks for audio and rejects text/html responses. It is always told
                // not to overwrite, since the overwrite flag here only decides whether an existing
                // cached copy is reused.
                intent.putExtra("com.selrenix.mohmde.hasane.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.selrenix.mohmde.hasane.extra.AUTOPLAY", autoplay);
                // Ties the result broadcasts to the file that was active when the download began;
                // FileDownloaderReceiver compares it with currentFile.
                intent.putExtra("com.selrenix.mohmde.hasane.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.selrenix.mohmde.hasane.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.selrenix.mohmde.hasane.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.selrenix.mohmde.hasane.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra(
                        "com.selrenix.mohmde.hasane.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableTypes);
                // Only a download that is started raises activeDownloads through
                // showForegroundNotification; its result lowers it again.
                showForegroundNotification(getNotificationBuilder()
                        .setContentText("").build());
                // After the downloader starts, the URI joins pendingDownloads, so a second
                // download() for it returns true at once until a result removes it.
                startService(intent);
                addPendingDownload(uri);
                queued = true;
            }
        }
        return queued;
    }

    /**
     * Works only for a key that is cached with a non-empty path, with or without a connection. A
     * missing file just resets the item. Returns true whenever that first check passes, even
     * before the asynchronous delete finishes.
     */
    @Override
    public boolean deleteCachedFile(final String key) {
        boolean deleting = false;
        if (cacheMap != null && key != null && key.length() > 0 && cacheMap.isCached(key))
        {
            String fileName = cacheMap.getFilePath(key);
            if (fileName != null && fileName.length() > 0) {
                File file = new File(fileName);
                if (file.exists()) {
                    // FileDeleteTask deletes the file asynchronously. Its callback leaves the item
                    // unpinned and READY, the same state a missing file gets below, and reports
                    // DELETED or ERROR.
                    FileDeleteTask deleteTask
                            = new FileDeleteTask((success) -> {
                                    if (success) {
                                        cacheMap.setPinned(key, false);
                                        cacheMap.setStatus(key, CacheItem.STATUS.READY);
                                        broadcastDeleted(key, fileName);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, fileName));
                                    }
                                });
                    deleteTask.execute(fileName);
                } else {
                    cacheMap.setPinned(key, false);
                    cacheMap.setStatus(key, CacheItem.STATUS.READY);
                }
            }
            // Set for every cached key, including one whose stored path is empty, where nothing
            // else happens.
            deleting = true;
        }
        return deleting;
    }

    /**
     * Raises the download count before startForeground. Every call reuses one notification id, so
     * all downloads share a single foreground notification.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Built on first use with the "audio_cache" channel as an ongoing notification that alerts
     * only once, so progress updates make no sound; callers change only its text and progress.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            String channelId = "audio_cache";
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Handles results from AudioCacheSaver. Only results for savingFile count. Each of SAVED,
     * CANCELLED and ERROR frees savingFile and then starts any pending load, but only SAVED moves
     * lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.selrenix.mohmde.hasane.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.selrenix.mohmde.hasane.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // A confirmed save stamps lastSaveTime with the time the save started, so
                    // changes made while it ran still count as unsaved.
                    lastSaveTime = savingTime;
                    broadcastSaved(filename);

                    savingFile = "";

                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        // loadFile clears pendingLoadFile when it starts that load, but it skips a
                        // name that is already loading, so the reset after it drops the request in
                        // that case too.
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }

            } else if ("com.selrenix.mohmde.hasane.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.selrenix.mohmde.hasane.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    AudioCacheService.this.broadcastCancelled(filename);

                    savingFile = "";

                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.selrenix.mohmde.hasane.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.selrenix.mohmde.hasane.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    AudioCacheService.this.broadcastError();

                    savingFile = "";

                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheLoader. MERGE_AND_DELETE marks a load of another file whose
     * items are folded into the active map; all other results end the load tracked in loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.selrenix.mohmde.hasane.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.selrenix.mohmde.hasane.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.selrenix.mohmde.hasane.extra.MERGE_AND_DELETE", false)) {
                        boolean success = false;
                        // Example: with currentFile "a" and loaded file "b", b's map takes in a's
                        // items, becomes active and is registered as "a". Then b's stored file is
                        // deleted, and "b" is flagged not found and dropped from the registry. A
                        // load of the active file itself, or of a file with no registered map,
                        // changes nothing.
                        if (filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap newCacheMap = getCacheMap(filename);

                            if (newCacheMap != null) {
                                newCacheMap.listener = mapListener;
                                newCacheMap.statusListener = itemListener;
                                if (newCacheMap != cacheMap && cacheMap != null) {
                                    newCacheMap.mergeFrom(cacheMap);
                                }
                                cacheMap = newCacheMap;
                                putCacheMap(currentFile, cacheMap);

                                // Delete audio cache…
                                File file = getFileStreamPath(filename);
                                String fileName = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask((successful) -> { });
                                    deleteTask.execute(fileName);
                                }
                                // Sets the flag that wasNotFound reads for this name.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                success = true;
                            }
                        }
                        if (success) {
                            // The merged map differs from what was last saved under currentFile,
                            // so it is marked changed and the next saveIfChanged writes it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // A plain load only counts for the active file. setActiveFile with merge
                        // true adopts the registered map and folds in the items of the map that
                        // was active during the load.
                        setActiveFile(filename, true);
                        if (filename.equals(pendingLoadFile)) {
                            pendingLoadFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            } else if ("com.selrenix.mohmde.hasane.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.selrenix.mohmde.hasane.extra.FILENAME");
                // Cancellation, and the failures below for plain loads, end the load and report it
                // only if it is the one tracked in loadingFile.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.selrenix.mohmde.hasane.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.selrenix.mohmde.hasane.extra.FILENAME");
                // For a merge load, a missing file is only flagged not found, with no error
                // broadcast and loadingFile untouched; likewise ERROR is ignored for merge loads.
                if (intent.getBooleanExtra("com.selrenix.mohmde.hasane.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.selrenix.mohmde.hasane.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.selrenix.mohmde.hasane.extra.FILENAME");
                if (!intent.getBooleanExtra("com.selrenix.mohmde.hasane.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater. SAVED fires any autoplay PendingIntent and
     * broadcasts DOWNLOADED. Each of the three results ends the download if its URI is still
     * pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.selrenix.mohmde.hasane.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.selrenix.mohmde.hasane.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.selrenix.mohmde.hasane.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.selrenix.mohmde.hasane.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent
                                = intent.getParcelableExtra("com.selrenix.mohmde.hasane.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent is skipped silently; the download
                                // result is still processed.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException unused_ce) { }
                        }
                    }

                    // The URI is still pending here only if the DOWNLOADED handler did not end it,
                    // which happens when the active map does not hold the URI; in that case the
                    // count drops here.
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        // Example: with two downloads running, the count goes from 2 to 1 and
                        // nothing else happens. The second result brings it to 0, which saves if
                        // needed and removes the foreground notification.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }
            } else if ("com.selrenix.mohmde.hasane.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.selrenix.mohmde.hasane.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.selrenix.mohmde.hasane.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.selrenix.mohmde.hasane.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from FileDownloader. isCurrentCacheMap is true when the download was stamped
     * with the name of the file that is active now. Results for other files still update the
     * active map when it contains the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.selrenix.mohmde.hasane.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCacheMap = filename != null && filename.equals(currentFile);

            if ("com.selrenix.mohmde.hasane.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromURI = intent.getStringExtra("com.selrenix.mohmde.hasane.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0
                        && (isCurrentCacheMap || cacheMap.contains(fromURI)))
                {
                    String toPath = intent.getStringExtra("com.selrenix.mohmde.hasane.extra.TO_PATH");
                    cacheMap.setStatus(fromURI, CacheItem.STATUS.DOWNLOADING);
                    // Marks the URI pending whether or not download() queued it here, so a later
                    // result can end it.
                    addPendingDownload(fromURI);
                    broadcastDownloading(fromURI, toPath);
                }

            } else if ("com.selrenix.mohmde.hasane.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromURI = intent.getStringExtra("com.selrenix.mohmde.hasane.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (isCurrentCacheMap || cacheMap.contains(fromURI)) {
                        String toPath = intent.getStringExtra("com.selrenix.mohmde.hasane.extra.TO_PATH");
                        // A finished download is pinned and marked DOWNLOADED in the active map.
                        cacheMap.setPinned(fromURI, true);
                        cacheMap.setStatus(fromURI, CacheItem.STATUS.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.selrenix.mohmde.hasane.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.selrenix.mohmde.hasane.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException unused_ce) { }
                            }
                        }

                        // unpend is read before the URI is removed, because isPending would be
                        // false afterwards and the count would never drop. For the active file,
                        // the count drops even if the URI was not pending.
                        boolean unpend = isCurrentCacheMap || isPending(fromURI);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromURI, toPath);

                        if (unpend) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download stamped with another file hands its result to AudioCacheUpdater
                    // with the original extras plus file name, key and path. This happens even
                    // when the active map also holds the URI.
                    if (!isCurrentCacheMap) {
                        String toPath = intent.getStringExtra("com.selrenix.mohmde.hasane.extra.TO_PATH");

                        if (filename != null && !filename.isEmpty()
                                && fromURI != null && !fromURI.isEmpty()
                                && toPath != null && !toPath.isEmpty())
                        {
                            Intent updaterIntent
                                    = new Intent(
                                            "com.selrenix.mohmde.hasane.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheUpdater.class
                                    );
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.selrenix.mohmde.hasane.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.selrenix.mohmde.hasane.extra.KEY", fromURI);
                            updaterIntent.putExtra("com.selrenix.mohmde.hasane.extra.PATH", toPath);
                            // Started as a foreground service; its result comes back through
                            // AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }

            } else if ("com.selrenix.mohmde.hasane.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromURI = intent.getStringExtra("com.selrenix.mohmde.hasane.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0
                        && (isCurrentCacheMap || cacheMap.contains(fromURI)))
                {
                    long progressBytes = intent.getLongExtra("com.selrenix.mohmde.hasane.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.selrenix.mohmde.hasane.extra.TOTAL_BYTES", 0);

                    String toPath = intent.getStringExtra("com.selrenix.mohmde.hasane.extra.TO_PATH");

                    String displayName = "";
                    if (toPath != null) {
                        // Shows only the file name from the path, e.g. "/cache/audio/abc.mp3"
                        // gives "abc.mp3"; a path with no separator is shown whole.
                        int idx = toPath.lastIndexOf('/');
                        if (idx < 0) {
                            idx = toPath.lastIndexOf('\\');
                        }
                        displayName = idx >= 0 ? toPath.substring(idx + 1) : toPath;
                    }
                    // Reuses the shared builder, so the title stays and only the text and the
                    // progress bar change, with the total as maximum and the bytes so far as
                    // current value.
                    Notification notification = getNotificationBuilder()
                        .setContentText(displayName)
                        .setProgress((int) totalBytes, (int) progressBytes, false)
                    .build();

                    // Posting under the foreground notification's id replaces it instead of adding
                    // a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }

            } else if ("com.selrenix.mohmde.hasane.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra("com.selrenix.mohmde.hasane.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0
                        && (isCurrentCacheMap || cacheMap.contains(fromURI)))
                {
                    // Cancelled and failed downloads set the item's status. Like a finished
                    // download, they lower the count when the URI was pending or the download was
                    // started under the active file.
                    cacheMap.setStatus(fromURI, CacheItem.STATUS.CANCELLED);

                    boolean unpend = isCurrentCacheMap || isPending(fromURI);
                    if (unpend) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.selrenix.mohmde.hasane.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("com.selrenix.mohmde.hasane.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0
                        && (isCurrentCacheMap || cacheMap.contains(fromURI)))
                {
                    cacheMap.setStatus(fromURI, CacheItem.STATUS.ERROR);
                    // The downloader's own message goes out when present; otherwise a generic
                    // ERROR without a message is sent.
                    String errorMessage = intent.getStringExtra("com.selrenix.mohmde.hasane.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0 ) {
                        broadcastErrorMessage(fromURI, errorMessage);
                    } else {
                        broadcastError();
                    }

                    boolean unpend = isCurrentCacheMap || isPending(fromURI);
                    if (unpend) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
