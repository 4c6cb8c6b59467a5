package com.alsano.lifeguard;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static android.app.Notification.EXTRA_TEXT;
import static android.app.Notification.EXTRA_TITLE;

/**
 * Runs the app in its host, Robolectric, as a user would: opens MainActivity with the
 * configuration given as -D properties (token, refresh_token, api_base, last_alert_id, seeded),
 * moves the clock on with the wall clock for -Dseconds, and prints each notification the app
 * posts and the app's log. Run only when named: see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class GuardHost {

    private final Map<Integer, String> shown = new HashMap<>();
    private int logged;

    @Test
    public void run() throws InterruptedException {
        AndroidHost host = new AndroidHost();
        Intent config = new Intent();
        for (String key : new String[] {"token", "refresh_token", "api_base"}) {
            if (System.getProperty(key) != null) {
                config.putExtra(key, System.getProperty(key));
            }
        }
        if (System.getProperty("last_alert_id") != null) {
            config.putExtra("last_alert_id", Integer.getInteger("last_alert_id"));
        }
        if (System.getProperty("seeded") != null) {
            config.putExtra("seeded", Boolean.getBoolean("seeded"));
        }
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        host.open(config);
        for (long s = Long.getLong("seconds", 60); s > 0; s--) {
            print(nm);
            Thread.sleep(1000);
            host.advance(1);
        }
        print(nm);
    }

    private void print(NotificationManager nm) {
        List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("AlsanoKeepAlive");
        for (; logged < log.size(); logged++) {
            System.out.println("log: " + log.get(logged).msg);
        }
        for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            String line = sbn.getNotification().extras.getString(EXTRA_TITLE)
                + " | " + sbn.getNotification().extras.getString(EXTRA_TEXT);
            if (!line.equals(shown.put(sbn.getId(), line))) {
                System.out.println("notification " + sbn.getId() + ": " + line);
            }
        }
    }
}
