/*
 * Checks the service through control, its AudioCacheControl. It covers the receivers and
 * notification channel on start and destroy, item reads and writes with their STATUS_CHANGE
 * broadcasts, and dropping past capacity with DELETED or ERROR for the files. Local broadcasts are
 * delivered on the main looper, so each test idles it before looking at results.
 */
package com.selrenix.mohmde.hasane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;

import java.io.File;

public class AudioCacheServiceTest extends ServiceTestCase {

    @Test
    public void startMakesChannelAndReceiversAndDestroyRemovesThem() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals("Audio downloads", manager.getNotificationChannel("audio_cache").getName());
        // Destroy must bring these five registered receivers down to one.
        assertEquals(5, shadowOf(app).getRegisteredReceivers().size());

        // With AUDIO_CACHE_FILENAME empty, the broadcast is applied to the active map.
        Intent downloading = new Intent("com.selrenix.mohmde.hasane.FileDownloader.broadcast.DOWNLOADING")
                .putExtra(EXTRA + "FROM_URI", "http://host/a.mp3")
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "");
        LocalBroadcastManager.getInstance(app).sendBroadcast(downloading);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.STATUS.DOWNLOADING, control.getCacheItem("http://host/a.mp3").status);
        assertEquals(1, sent("DOWNLOADING").size());

        controller.destroy();
        assertEquals(1, shadowOf(app).getRegisteredReceivers().size());
        LocalBroadcastManager.getInstance(app).sendBroadcast(downloading);
        shadowOf(Looper.getMainLooper()).idle();
        // The count stays at one, so the destroyed service no longer answers the broadcast.
        assertEquals(1, sent("DOWNLOADING").size());
    }

    @Test
    public void binderReadsAndChangesActiveItems() {
        String uri = "http://host/a.mp3";
        // Reading an unknown URI answers an empty item and does not add it.
        assertFalse(control.hasItem(uri));
        assertEquals(CacheItem.STATUS.READY, control.getCacheItem(uri).status);
        assertEquals("", control.getFilePath(uri));

        control.setItemStatus(uri, CacheItem.STATUS.QUEUED);
        control.setItemProgressStatus(uri, 40, CacheItem.STATUS.DOWNLOADING);
        control.setItemProgress(uri, 60);
        control.setItemPinned(uri, true);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(control.hasItem(uri));
        CacheItem item = control.getCacheItem(uri);
        assertEquals(CacheItem.STATUS.DOWNLOADING, item.status);
        assertEquals(60, item.progress);
        assertTrue(item.pinned);
        // The item is pinned but has no file path, so it is not cached.
        assertFalse(control.isCached(uri));
        // Only the two status setters report, QUEUED then DOWNLOADING; setting progress or pinning
        // sends nothing.
        assertEquals(2, sent("STATUS_CHANGE").size());
        assertEquals(uri, sent("STATUS_CHANGE").get(1).getStringExtra(EXTRA + "FILE"));
        assertEquals("DOWNLOADING", sent("STATUS_CHANGE").get(1).getStringExtra(EXTRA + "STATUS"));
        assertTrue(control.getCacheDirectory().startsWith(app.getFilesDir().getAbsolutePath()));
    }

    @Test
    public void itemsPastCapacityDropOldestUnpinnedAndTheirFiles() throws Exception {
        control.setItemPinned("http://host/kept.mp3", true);
        control.queueDownload("http://host/dropped.mp3");
        control.queueDownload("http://host/stuck.mp3");
        File dropped = new File(control.getFilePath("http://host/dropped.mp3"));
        File stuck = new File(control.getFilePath("http://host/stuck.mp3"));
        dropped.createNewFile();
        new File(stuck, "inside").mkdirs();

        // The three items above plus these 1021 make 1024, the capacity, so nothing is dropped
        // yet. Items 1021 and 1022 each push the size to 1025. Each drop skips the pinned kept.mp3
        // and removes the next unpinned item, dropped.mp3 and then stuck.mp3, so 0.mp3 stays.
        for (int i = 0; i < 1021; i++) {
            control.setItemStatus("http://host/" + i + ".mp3", CacheItem.STATUS.READY);
        }
        assertTrue(control.hasItem("http://host/dropped.mp3"));
        control.setItemStatus("http://host/1021.mp3", CacheItem.STATUS.READY);
        control.setItemStatus("http://host/1022.mp3", CacheItem.STATUS.READY);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(control.hasItem("http://host/kept.mp3"));
        assertTrue(control.hasItem("http://host/0.mp3"));
        assertFalse(control.hasItem("http://host/dropped.mp3"));
        assertFalse(control.hasItem("http://host/stuck.mp3"));
        assertFalse(dropped.exists());
        assertEquals("http://host/dropped.mp3", sent("DELETED").get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(dropped.getPath(), sent("DELETED").get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals("http://host/stuck.mp3", sent("ERROR").get(0).getStringExtra(EXTRA + "FILE"));
        // The path of stuck.mp3 is a non-empty directory, so its delete fails and is reported as
        // ERROR instead of DELETED.
        assertEquals("Unable to delete " + stuck, sent("ERROR").get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }
}
