/*
 * Each start runs download on its own thread, then stopSelf(startId). download announces
 * DOWNLOADING, refuses an existing target unless OVERWRITE is set, requests FROM_URI with an
 * optional Accept header, and rejects non-2xx answers and the listed MIME types. It then streams
 * the body into a .part file beside TO_PATH and renames it over the target only after both streams
 * are closed. Every broadcast is built by result, which copies all start extras, so receivers get
 * FROM_URI and TO_PATH back with each one.
 */
package com.selrenix.mohmde.hasane;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI into TO_PATH off the main thread. Its local broadcasts DOWNLOADING,
 * PROGRESS, DOWNLOADED and ERROR carry the start intent's extras; a failed download leaves no file.
 */
public class FileDownloader extends Service {

    private static final String EXTRA = "com.selrenix.mohmde.hasane.extra.";
    /**
     * With full 8192-byte reads, a 600 KiB body reports at 256 KiB and 512 KiB, and then at 600
     * KiB from the call after the loop.
     */
    private static final long PROGRESS_STEP = 256 * 1024;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new Thread(() -> {
            download(intent);
            stopSelf(startId);
        }).start();
        return START_NOT_STICKY;
    }

    private void download(Intent intent) {
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        File part = new File(file.getPath() + ".part");
        // Sent before any check, so every ERROR of this start follows a DOWNLOADING.
        send(result(intent, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
                throw new IOException("File already exists: " + file);
            }
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type counts: "text/html; charset=utf-8" is compared as "text/html",
            // so list entries must be lowercase to match.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type: " + type);
            }
            // This is -1 when the server sends no length, and it is passed on as TOTAL_BYTES
            // unchanged.
            long total = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                long reported = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    if (done - reported >= PROGRESS_STEP) {
                        reported = done;
                        sendProgress(intent, done, total);
                    }
                }
                // This also covers bodies under one step and empty ones, which get a single
                // report.
                sendProgress(intent, done, total);
            }
            if (!part.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
            send(result(intent, "DOWNLOADED"));
        } catch (IOException e) {
            // Only the .part file is removed; an existing target refused for lack of OVERWRITE
            // stays.
            part.delete();
            send(result(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void sendProgress(Intent intent, long progressBytes, long totalBytes) {
        send(result(intent, "PROGRESS")
                .putExtra(EXTRA + "PROGRESS_BYTES", progressBytes)
                .putExtra(EXTRA + "TOTAL_BYTES", totalBytes));
    }

    private Intent result(Intent start, String name) {
        Intent intent = new Intent("com.selrenix.mohmde.hasane.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent.putExtras(start);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
