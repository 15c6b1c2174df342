package com.selrenix.mohmde.hasane;

import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache's items keyed by URI, oldest first. Past its capacity the oldest unpinned items are
 * dropped, and the map deletes their files itself. Its file format is one line an item: URI,
 * file path, status, progress and pinned flag, separated by tabs.
 */
public class AudioCacheMap {

    /**
     * success is the result of File.delete, so a non-empty directory or an unwritable file arrives
     * as false.
     */
    public interface DeleteListener {
        void onFileDeleted(String fromURI, String fileName, boolean success);
    }

    /** A shared placeholder for "no map"; nothing is written to it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called inside the map's lock, on whichever thread changed the status.
     */
    public StatusListener statusListener;
    public DeleteListener listener;

    private final int capacity;
    /**
     * Insertion order decides what is dropped first. Changing a field of an existing item does not
     * move it, because item() puts only missing keys.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeleteListener listener) {
        this.capacity = capacity;
        this.listener = listener;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** An unknown key answers an empty item. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /** A file is cached while its item is pinned and has a path. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // A downloaded but unpinned item, or a pinned one still without a path, is not cached.
        return item != null && item.pinned && item.filePath.length() > 0;
    }

    public synchronized String getFilePath(String key) {
        return getItem(key).filePath;
    }

    public String getFileName(String key) {
        return new File(getFilePath(key)).getName();
    }

    /** The same folder for every map, in the files dir of the context that the service hands on. */
    public String getDirectory() {
        // Throws NullPointerException while ConnectivityChecker.context is unset.
        return new File(ConnectivityChecker.context.getFilesDir(), "audio").getAbsolutePath();
    }

    /** Every status change, of a new item too, is reported to statusListener. */
    public synchronized void setStatus(String key, CacheItem.STATUS status) {
        // item() creates a missing key, so setting any field of an unknown key adds it and may
        // drop older items.
        item(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setProgressStatus(String key, int progress, CacheItem.STATUS status) {
        // Progress is set first, so the status listener already sees the new progress.
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized void setPinned(String key, boolean pinned) {
        item(key).pinned = pinned;
    }

    public synchronized void setFilePath(String key, String path) {
        item(key).filePath = path;
    }

    /** A path in the directory that no file and no item has yet, with the URI's extension. */
    public synchronized String generateFileName(String uri) {
        // A URI without an extension gives a name with no suffix.
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        String suffix = extension.length() > 0 ? "." + extension : "";
        // The hash only spreads names, and different URIs can share it; the counter keeps them
        // apart. For example, base 1f2e with .mp3 gives 1f2e_0.mp3, then 1f2e_1.mp3 if that is
        // taken.
        String base = Integer.toHexString(uri.hashCode());
        String path;
        int n = 0;
        do {
            path = new File(getDirectory(), base + "_" + n++ + suffix).getAbsolutePath();
        } while (new File(path).exists() || hasPath(path));
        return path;
    }

    /**
     * The caller holds the lock. This is a linear scan over every item on each try.
     */
    private boolean hasPath(String path) {
        for (CacheItem item : items.values()) {
            if (item.filePath.equals(path)) {
                return true;
            }
        }
        return false;
    }

    /** The items of other that this map does not hold yet join it. */
    public void mergeFrom(AudioCacheMap other) {
        // lines() locks other only for the snapshot; each addLine then locks this map alone, so no
        // thread holds both locks.
        for (String line : other.lines()) {
            addLine(line);
        }
    }

    public void writeTo(OutputStream out) throws IOException {
        // Flushed, not closed: the caller owns and closes the stream.
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        for (String line : lines()) {
            // No URI or path may hold a tab or a line break, or its line will not read back as
            // five fields.
            writer.write(line + "\n");
        }
        writer.flush();
    }

    /** Adds the items read that this map does not hold yet; a malformed line throws IllegalArgumentException. */
    public void readFrom(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        // Lines before a malformed one are already added when the exception leaves.
        while ((line = reader.readLine()) != null) {
            addLine(line);
        }
    }

    private synchronized List<String> lines() {
        List<String> lines = new ArrayList<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            lines.add(entry.getKey() + "\t" + item.filePath + "\t" + item.status + "\t"
                    + item.progress + "\t" + item.pinned);
        }
        return lines;
    }

    private synchronized void addLine(String line) {
        // Limit -1 keeps trailing empty fields, so an item without a path still splits into five
        // fields.
        String[] fields = line.split("\t", -1);
        if (fields.length != 5) {
            throw new IllegalArgumentException("Malformed cache entry: " + line);
        }
        // The item already held wins; a read or merged line never overwrites it.
        if (!items.containsKey(fields[0])) {
            CacheItem item = new CacheItem();
            item.filePath = fields[1];
            // valueOf throws IllegalArgumentException for an unknown name. parseBoolean reads
            // anything but true, ignoring case, as false.
            item.status = CacheItem.STATUS.valueOf(fields[2]);
            item.progress = Integer.parseInt(fields[3]);
            item.pinned = Boolean.parseBoolean(fields[4]);
            put(fields[0], item);
        }
    }

    /**
     * The caller holds the lock.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    /** Adds an item, then drops the oldest unpinned others while the map is over its capacity. */
    private void put(String key, CacheItem item) {
        // Put first, then trim. The new key is skipped, so it survives even when every other item
        // is pinned.
        items.put(key, item);
        Iterator<Map.Entry<String, CacheItem>> entries = items.entrySet().iterator();
        // Ends when the entries run out, so a map of pinned items stays over capacity. For
        // example, at capacity 2 holding pinned P and unpinned U, putting N drops U.
        while (items.size() > capacity && entries.hasNext()) {
            Map.Entry<String, CacheItem> entry = entries.next();
            CacheItem dropped = entry.getValue();
            if (!dropped.pinned && !entry.getKey().equals(key)) {
                entries.remove();
                File file = new File(dropped.filePath);
                // An item with no path, or whose file is gone, is dropped without a report.
                if (dropped.filePath.length() > 0 && file.exists()) {
                    boolean deleted = file.delete();
                    // Runs while the map's lock is held.
                    if (listener != null) {
                        listener.onFileDeleted(entry.getKey(), dropped.filePath, deleted);
                    }
                }
            }
        }
    }
}
