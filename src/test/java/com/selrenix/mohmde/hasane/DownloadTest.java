/*
 * Runs real downloads against an HttpServer on the loopback address. It checks what they leave in
 * the active map, the cache directory, the download notification and the broadcasts. The server
 * counts requests, so a test can prove a cached file is not fetched again. Tests send DOWNLOAD and
 * DELETE commands or call control directly, then wait for broadcasts by name and count.
 */
package com.selrenix.mohmde.hasane;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadTest extends ServiceTestCase {
    /**
     * These are 17 and 25 bytes; the progress test tells the two files apart by these lengths.
     */
    static final byte[] AUDIO_A = "first audio bytes".getBytes(StandardCharsets.UTF_8);
    static final byte[] AUDIO_B = "second, other audio bytes".getBytes(StandardCharsets.UTF_8);

    HttpServer server;
    String a;
    String b;
    final AtomicInteger requests = new AtomicInteger();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when a and b are built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // /a.mp3 and /b.ogg get their bytes with 200, and /page.mp3 gets an HTML body typed
            // text/html with 200. Any other path gets the HTML body typed audio/mpeg with 404.
            byte[] body = path.equals("/a.mp3") ? AUDIO_A : path.equals("/b.ogg") ? AUDIO_B
                    : "<html>login</html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8"
                    : path.equals("/b.ogg") ? "audio/ogg" : "audio/mpeg");
            exchange.sendResponseHeaders(body == AUDIO_A || body == AUDIO_B || path.equals("/page.mp3") ? 200 : 404,
                    body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        a = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.mp3";
        b = "http://127.0.0.1:" + server.getAddress().getPort() + "/b.ogg";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    Intent download(String uri) {
        return new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri);
    }

    void downloadBoth() throws Exception {
        command(download(a));
        command(download(b));
        // Waits for two DOWNLOADED broadcasts, one per file.
        await("DOWNLOADED", 2);
    }

    @Test
    public void downloadFetchesFilesIntoTheCache() throws Exception {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        List<Notification> progress = new ArrayList<>();
        // Records the download notification as it stands at each PROGRESS broadcast.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(shadowOf(manager).getNotification(R.id.audio_download_notification));
            }
        }, new IntentFilter("com.selrenix.mohmde.hasane.FileDownloader.broadcast.PROGRESS"));
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        // Only a asks for autoplay, so the test.PLAY broadcast must be sent exactly once.
        command(download(a).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        command(download(b));
        await("DOWNLOADED", 2);

        for (String uri : new String[] {a, b}) {
            CacheItem item = control.getCacheItem(uri);
            assertEquals(CacheItem.STATUS.DOWNLOADED, item.status);
            assertTrue(item.pinned);
            assertTrue(control.isCached(uri));
            assertTrue(control.getFilePath(uri).startsWith(control.getCacheDirectory() + "/"));
        }
        assertArrayEquals(AUDIO_A, Files.readAllBytes(new File(control.getFilePath(a)).toPath()));
        assertArrayEquals(AUDIO_B, Files.readAllBytes(new File(control.getFilePath(b)).toPath()));
        // The file name keeps the extension of the URI.
        assertTrue(control.getItemFileName(b).endsWith(".ogg"));
        assertEquals(2, sent("DOWNLOADING").size());
        assertFalse(progress.isEmpty());
        // Both bodies are under PROGRESS_STEP, so each PROGRESS carries the final byte count. Each
        // sampled notification's maximum must match the length of the file whose name it shows.
        for (Notification notification : progress) {
            String shown = notification.extras.getString(Notification.EXTRA_TEXT);
            assertEquals(shown.equals(control.getItemFileName(a)) ? AUDIO_A.length : AUDIO_B.length,
                    notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        }
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> "test.PLAY".equals(intent.getAction())).count());
        // With both downloads done, the service leaves the foreground and the notification is
        // gone.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(manager).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void cachedFileIsNotFetchedAgain() throws Exception {
        command(download(a));
        await("DOWNLOADED", 1);
        String path = control.getFilePath(a);

        command(download(a));
        // The second request is answered from the cache with the same path, with no second HTTP
        // request and no new started service.
        assertEquals(path, await("ALREADY_IN_CACHE", 1).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(1, requests.get());
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerAndHttpErrorEndInError() throws Exception {
        // page.mp3 answers 200 with an HTML type and missing.mp3 answers 404; both must fail.
        String page = a.replace("a.mp3", "page.mp3");
        String missing = a.replace("a.mp3", "missing.mp3");
        command(download(page));
        command(download(missing));
        await("ERROR", 2);

        for (Intent error : sent("ERROR")) {
            String uri = error.getStringExtra(EXTRA + "FILE");
            String message = error.getStringExtra(EXTRA + "ERROR_MESSAGE");
            // The message names the refused type or the HTTP code. Either way the item is ERROR,
            // and no file, nor any .part file, is left in the directory.
            assertTrue(message, message.contains(uri.equals(page) ? "text/html" : "404"));
            assertEquals(CacheItem.STATUS.ERROR, control.getCacheItem(uri).status);
            assertFalse(new File(control.getFilePath(uri)).exists());
        }
        assertEquals(0, new File(control.getCacheDirectory()).list().length);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void noConnectionStartsNoDownload() {
        // Removes the active network.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        // queueDownload refuses at once, starting no service and showing no foreground
        // notification.
        assertFalse(control.queueDownload(a));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void deleteRemovesOneCachedFileWithoutNetwork() throws Exception {
        downloadBoth();
        String path = control.getFilePath(a);
        // The network goes away only after the downloads, to show that deleting needs none.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        command(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", a));
        Intent deleted = await("DELETED", 1);

        assertEquals(a, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertTrue(new File(control.getFilePath(b)).exists());
        // The item reads as READY and unpinned, and the file of b is untouched.
        assertEquals(CacheItem.STATUS.READY, control.getCacheItem(a).status);
        assertFalse(control.getCacheItem(a).pinned);
        assertFalse(control.isCached(a));
    }

    @Test
    public void deleteOfMissingUnknownOrStuckFile() throws Exception {
        downloadBoth();
        new File(control.getFilePath(a)).delete();
        // A file that is already gone still counts as deleted and resets the item; an unknown URI
        // or an empty one returns false.
        assertTrue(control.deleteCachedFile(a));
        assertEquals(CacheItem.STATUS.READY, control.getCacheItem(a).status);
        assertFalse(control.isCached(a));
        assertFalse(control.deleteCachedFile("http://127.0.0.1/unknown.mp3"));
        assertFalse(control.deleteCachedFile(""));

        File stuck = new File(control.getFilePath(b));
        stuck.delete();
        // A non-empty directory at the path of b cannot be deleted: ERROR names b and the path,
        // and b stays cached.
        new File(stuck, "inside").mkdirs();
        command(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", b));
        Intent error = await("ERROR", 1);
        assertEquals(b, error.getStringExtra(EXTRA + "FILE"));
        assertEquals("Unable to delete " + stuck, error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(control.isCached(b));
    }

    @Test
    public void downloadForInactiveFileIsRecordedInIt() throws Exception {
        command(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "first.cache"));
        await("SAVED", 1);
        command(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "first.cache"));
        command(download(a));
        // LOAD_CACHE of second.cache follows the DOWNLOAD command at once. The finished download
        // must then be recorded in first.cache, not in the now active map.
        command(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "second.cache"));

        Intent downloaded = await("DOWNLOADED", 1);
        String path = downloaded.getStringExtra(EXTRA + "TO_PATH");
        assertArrayEquals(AUDIO_A, Files.readAllBytes(new File(path).toPath()));
        assertFalse(control.hasItem(a));
        // Read from disk, the item is pinned, has the broadcast's path and is DOWNLOADED.
        AudioCacheMap stored = AudioCacheLoader.read(app, "first.cache");
        assertTrue(stored.isCached(a));
        assertEquals(path, stored.getFilePath(a));
        assertEquals(CacheItem.STATUS.DOWNLOADED, stored.getItem(a).status);
    }
}
