package com.selrenix.mohmde.hasane;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes a file off the main thread and hands the outcome to its callback on the main thread.
 */
public class FileDeleteTask {

    public interface Callback {
        void onDeleted(boolean success);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    public void execute(String fileName) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            // A missing file or a non-empty directory answers false.
            boolean success = new File(fileName).delete();
            // The callback runs on the main looper, whatever thread called execute.
            mainHandler.post(() -> callback.onDeleted(success));
        }).start();
    }
}
