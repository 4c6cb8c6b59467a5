package com.alsano.lifeguard;

import android.content.Context;
import android.util.Log;

/**
 * One poll run straight from the wake receiver, so that an alert is raised
 * even when the system has killed the keep-alive service.
 */
public final class AlertPollWorker {

    public static void pollOnce(Context context) {
        try {
            AlertKeepAliveService.pollAlerts(context);
        } catch (Exception e) {
            Log.w("AlsanoKeepAlive", "wake poll failed: " + e.getMessage());
        }
    }
}
