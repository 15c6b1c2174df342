/*
 * Base for Robolectric tests of AudioCacheService: before each test it records eight kinds of
 * local broadcast, creates the service, sends it a START command and binds to get its control
 * object. Tests send more commands through command and then call await, which runs any services
 * started meanwhile and idles the main looper until a condition holds. The broadcasts list fills
 * in arrival order and is read by sent and by both await methods.
 */
package com.selrenix.mohmde.hasane;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the service as its host would, records the service's broadcasts, and runs the services
 * that it starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestCase {
    /**
     * Each prefix takes a suffix, so ACTION + "START" is the action START sends; a broadcast name
     * must match the service's own or it is never recorded.
     */
    static final String ACTION = "com.selrenix.mohmde.hasane.AudioCache.action.";
    static final String BROADCAST = "com.selrenix.mohmde.hasane.AudioCache.broadcast.";
    static final String EXTRA = "com.selrenix.mohmde.hasane.extra.";

    Application app;
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;
    AudioCacheControl control;
    final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void startService() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
                "ERROR", "SAVED", "LOADED", "STATUS_CHANGE"}) {
            filter.addAction(BROADCAST + name);
        }
        // The receiver is registered before the service is created, so broadcasts from onCreate
        // and START are recorded too; they arrive on the main thread, so idling the looper in
        // await is what adds them.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        command(new Intent(ACTION + "START"));
        // The cast is unchecked; if onBind returns anything other than a ServiceBinder, setup
        // fails with ClassCastException.
        control = ((ServiceBinder<AudioCacheControl>) service.onBind(new Intent())).getService();
    }

    void command(Intent intent) {
        // This calls onStartCommand directly with flags 0, bypassing the controller, and every
        // command reuses start id 1.
        service.onStartCommand(intent, 0, 1);
    }

    /** The service's broadcasts of that name, in order. */
    List<Intent> sent(String name) {
        List<Intent> sent = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(BROADCAST + name)) {
                sent.add(intent);
            }
        }
        return sent;
    }

    /** Runs the started services and the main looper until done holds. */
    void await(BooleanSupplier done) throws Exception {
        // There are at most 1000 rounds of a 10 ms sleep each, so about ten seconds plus the work
        // done pass before the final assertion fails.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Intent started;
            // Drains the queue of started services: each intent's class is built as a new service,
            // created and started with start id 1, and is never bound or destroyed.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                Robolectric.buildService(Class.forName(started.getComponent().getClassName())
                        .asSubclass(Service.class), started).create().startCommand(0, 1);
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(done.getAsBoolean());
    }

    /** Waits for the service's count-th broadcast of that name, and answers it. */
    Intent await(String name, int count) throws Exception {
        await(() -> sent(name).size() >= count);
        // count is 1-based: with 0 the wait passes at once, because size >= 0, and then get(-1)
        // throws.
        return sent(name).get(count - 1);
    }
}
