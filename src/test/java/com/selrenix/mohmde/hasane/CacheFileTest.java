/*
 * Tests storing and reading the active cache file through SAVE_CACHE and LOAD_CACHE commands, and
 * AudioCacheLoader's merge of another file into the active one. Files live in the app's private
 * files. Waits go through await, either for a counted broadcast or for a condition.
 */
package com.selrenix.mohmde.hasane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.OutputStream;

public class CacheFileTest extends ServiceTestCase {

    Intent save(String filename) {
        return new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", filename);
    }

    Intent load(String filename) {
        return new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", filename);
    }

    @Test
    public void savedFileLoadsIntoFreshServiceAndStaysActive() throws Exception {
        control.setItemStatus("http://host/1.mp3", CacheItem.STATUS.DOWNLOADED);
        control.setItemPinned("http://host/1.mp3", true);
        control.setItemProgressStatus("http://host/2.mp3", 30, CacheItem.STATUS.ERROR);
        command(save("items.cache"));
        assertEquals("items.cache", await("SAVED", 1).getStringExtra(EXTRA + "FILENAME"));
        command(save("items.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        // Nothing changed since the last save, so ONLY_IF_CHANGED starts no saver.
        assertNull(shadowOf(app).getNextStartedService());

        controller.destroy();
        // The map registry is static and outlives the service; putting null under the name makes
        // the fresh service read the file rather than reuse that map.
        AudioCacheService.putCacheMap("items.cache", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        control = service;
        command(load("items.cache"));
        assertEquals("items.cache", await("LOADED", 1).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.STATUS.DOWNLOADED, control.getCacheItem("http://host/1.mp3").status);
        assertTrue(control.getCacheItem("http://host/1.mp3").pinned);
        assertEquals(CacheItem.STATUS.ERROR, control.getCacheItem("http://host/2.mp3").status);
        assertEquals(30, control.getCacheItem("http://host/2.mp3").progress);

        control.setItemStatus("http://host/3.mp3", CacheItem.STATUS.QUEUED);
        // Without FILENAME the save goes to the loaded file, which SAVED names as items.cache.
        command(new Intent(ACTION + "SAVE_CACHE"));
        assertEquals("items.cache", await("SAVED", 2).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(AudioCacheLoader.read(app, "items.cache").contains("http://host/3.mp3"));

        Thread.sleep(2);
        control.setItemStatus("http://host/4.mp3", CacheItem.STATUS.QUEUED);
        // No command saves item 4, so the file can only gain it through destroy; await re-reads
        // the file and treats a failed read as not yet.
        controller.destroy();
        await(() -> {
            try {
                return AudioCacheLoader.read(app, "items.cache").contains("http://host/4.mp3");
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void loadOfMissingFileOrNoNameKeepsItems() throws Exception {
        control.setItemStatus("http://host/1.mp3", CacheItem.STATUS.READY);
        // LOAD_CACHE without a name starts no loader and leaves the active items alone.
        command(new Intent(ACTION + "LOAD_CACHE"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(control.hasItem("http://host/1.mp3"));

        command(load("missing.cache"));
        // A missing file ends in ERROR with an empty FILE extra, and no LOADED is sent.
        assertEquals("", await("ERROR", 1).getStringExtra(EXTRA + "FILE"));
        assertTrue(sent("LOADED").isEmpty());
    }

    @Test
    public void oldFileMergesIntoActiveFileAndIsDeleted() throws Exception {
        control.setItemStatus("http://host/active.mp3", CacheItem.STATUS.READY);
        command(save("active.cache"));
        await("SAVED", 1);
        command(load("active.cache"));
        AudioCacheMap old = new AudioCacheMap(1024, null);
        old.setStatus("http://host/old1.mp3", CacheItem.STATUS.DOWNLOADED);
        old.setStatus("http://host/old2.mp3", CacheItem.STATUS.ERROR);
        try (OutputStream out = app.openFileOutput("old.cache", 0)) {
            old.writeTo(out);
        }

        // This starts the loader directly with MERGE_AND_DELETE. After LOADED, the items of
        // old.cache join the active map and the file is deleted.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old.cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        await("LOADED", 1);
        await(() -> !app.getFileStreamPath("old.cache").exists());
        // wasNotFound must be true for the deleted file.
        assertTrue(AudioCacheService.wasNotFound(app, "old.cache"));
        for (String uri : new String[] {"http://host/active.mp3", "http://host/old1.mp3", "http://host/old2.mp3"}) {
            assertTrue(control.hasItem(uri));
        }
        assertEquals(CacheItem.STATUS.DOWNLOADED, control.getCacheItem("http://host/old1.mp3").status);
        // The merge counts as a change, so ONLY_IF_CHANGED still saves and the active file gains
        // old2.mp3.
        command(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        await("SAVED", 2);
        assertTrue(AudioCacheLoader.read(app, "active.cache").contains("http://host/old2.mp3"));

        // MERGE_AND_DELETE of a file that never existed must also end with wasNotFound true.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "gone.cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        await(() -> AudioCacheService.wasNotFound(app, "gone.cache"));
    }
}
