package com.alsano.lifeguard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays Android's part for the app under Robolectric: opens MainActivity, starts each service
 * the app asks for, lets alarms fire as the clock moves on and waits for the app's own threads.
 */
final class AndroidHost {

    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<AlertKeepAliveService> service;
    private int startId;

    AndroidHost() {
        ShadowAlarmManager.setAutoSchedule(true);
    }

    void open(Intent config) {
        Robolectric.buildActivity(MainActivity.class, config.setClass(app, MainActivity.class)).setup();
        settle();
    }

    /** Moves the clock on second by second: due alarms fire, polls run, services asked for start. */
    void advance(long seconds) {
        for (long i = 0; i < seconds; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            settle();
        }
    }

    void destroyService() {
        service.destroy();
        service = null;
    }

    /** Waits for the wake receiver's and the service's polls, and starts each service asked for. */
    void settle() {
        joinWakePolls();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(AlertKeepAliveService.class, started).create();
            }
            service.withIntent(started).startCommand(0, ++startId);
            idleWorker();
        }
        idleWorker();
    }

    /** Waits for the polls that the wake receiver runs on threads of their own. */
    static void joinWakePolls() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("AlsanoWakePoll")) {
                try {
                    t.join();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    private void idleWorker() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("AlsanoAlertPoller") && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }
}
