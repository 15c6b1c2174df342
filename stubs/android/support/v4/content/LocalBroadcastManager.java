// Stand-in for the support library's LocalBroadcastManager (not served in a version with these
// members): hands on to the platform's broadcasts, kept to this app's own package and receivers,
// which the platform delivers on the main thread.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public class LocalBroadcastManager {
    private final Context context;

    private LocalBroadcastManager(Context context) {
        this.context = context;
    }

    /**
     * New instance on each call, unlike the support library's one shared instance.
     */
    public static LocalBroadcastManager getInstance(Context context) {
        return new LocalBroadcastManager(context.getApplicationContext());
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        context.unregisterReceiver(receiver);
    }

    public void sendBroadcast(Intent intent) {
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }
}
