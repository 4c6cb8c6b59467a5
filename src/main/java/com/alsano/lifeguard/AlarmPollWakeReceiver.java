/*
 * Keeps a periodic background poll running through the alarm system while a stored token is
 * non-empty, and cancels every alarm once the token is empty. scheduleAll arms both chains. Each
 * delivered broadcast re-arms only its own chain one interval ahead, polls on a worker thread, and
 * then tries to start the keep-alive service. The action and request code together identify each
 * chain, so cancelAll can rebuild matching PendingIntents.
 */
package com.alsano.lifeguard;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

/**
 * Two alternating alarm chains (A / B, B offset by half an interval) with
 * setAlarmClock for exact delivery. Polling runs directly in the receiver
 * (goAsync + thread); starting the keep-alive service afterwards is best effort,
 * since OEM restrictions may reject it.
 */
public class AlarmPollWakeReceiver extends BroadcastReceiver {

    public static final String ACTION_WAKE_POLL = "com.alsano.lifeguard.WAKE_POLL";
    public static final String ACTION_WAKE_POLL_B = "com.alsano.lifeguard.WAKE_POLL_B";

    private static final String TAG = "AlsanoKeepAlive";
    private static final int REQ_PRIMARY = 2002;
    /**
     * Each request code is paired with one action. scheduleChain adds 100 to it for the
     * alarm-clock display intent, giving 2102 and 2104, which stay apart from these broadcast
     * codes.
     */
    private static final int REQ_BACKUP = 2004;

    @Override
    public void onReceive(Context context, Intent intent) {
        final Context app = context.getApplicationContext();
        String token = AlertKeepAliveService.prefs(app).getString("token", "");
        if (TextUtils.isEmpty(token)) {
            cancelAll(app);
            return;
        }
        // goAsync keeps the broadcast alive after onReceive returns, so finish must run on every
        // path; the finally block ensures this even if pollOnce throws.
        final BroadcastReceiver.PendingResult pending = goAsync();
        // The chain is re-armed before polling starts, so a slow or failing poll cannot stop it. A
        // delay of 0 preserves the half-interval gap that scheduleAll set up.
        if (ACTION_WAKE_POLL_B.equals(intent.getAction())) {
            scheduleChain(app, ACTION_WAKE_POLL_B, REQ_BACKUP, 0);
        } else {
            scheduleChain(app, ACTION_WAKE_POLL, REQ_PRIMARY, 0);
        }
        new Thread(() -> {
            try {
                Log.d(TAG, "wake poll direct");
                AlertPollWorker.pollOnce(app);
            } finally {
                tryStartService(app);
                pending.finish();
            }
        }, "AlsanoWakePoll").start();
    }

    private static void tryStartService(Context app) {
        try {
            Intent svc = new Intent(app, AlertKeepAliveService.class);
            svc.setAction(AlertKeepAliveService.ACTION_ALARM_POLL);
            // From O onward, a background start must use startForegroundService; any rejection is
            // caught and only logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                app.startForegroundService(svc);
            } else {
                app.startService(svc);
            }
        } catch (Exception e) {
            Log.d(TAG, "wake service skipped (oem restriction): " + e.getMessage());
        }
    }

    public static void scheduleAll(Context context) {
        String token = AlertKeepAliveService.prefs(context).getString("token", "");
        if (TextUtils.isEmpty(token)) {
            cancelAll(context);
            return;
        }
        // With a 30000 ms interval, A fires at now+30000 and B at now+45000. With 15000 ms on
        // aggressive OEMs, they fire at now+15000 and now+22500.
        long interval = wakeIntervalMs();
        scheduleChain(context, ACTION_WAKE_POLL, REQ_PRIMARY, 0);
        scheduleChain(context, ACTION_WAKE_POLL_B, REQ_BACKUP, interval / 2);
    }

    public static void scheduleNext(Context context) {
        scheduleAll(context);
    }

    public static void cancel(Context context) {
        cancelAll(context);
    }

    public static void cancelAll(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            return;
        }
        am.cancel(pendingIntent(context, ACTION_WAKE_POLL, REQ_PRIMARY));
        am.cancel(pendingIntent(context, ACTION_WAKE_POLL_B, REQ_BACKUP));
    }

    private static long wakeIntervalMs() {
        return OemSettingsHelper.isAggressiveOem()
            ? 15000L
            : 30000L;
    }

    private static void scheduleChain(Context context, String action, int req, long delayMs) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            return;
        }
        long interval = wakeIntervalMs();
        // This is wall-clock time, matching the RTC_WAKEUP fallbacks below.
        long triggerWall = System.currentTimeMillis() + delayMs + interval;
        PendingIntent show = PendingIntent.getActivity(
            context,
            req + 100,
            new Intent(context, MainActivity.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent pi = pendingIntent(context, action, req);
        // The fallbacks run in order: alarm clock first, then exact-while-idle, then plain set,
        // which the system may deliver late.
        try {
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerWall, show), pi);
        } catch (Exception e) {
            try {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerWall, pi);
            } catch (Exception e2) {
                am.set(AlarmManager.RTC_WAKEUP, triggerWall, pi);
            }
        }
    }

    /**
     * The action and request code fully determine this PendingIntent, and FLAG_UPDATE_CURRENT
     * reuses it. Re-arming therefore replaces the pending alarm instead of adding another, and
     * cancelAll matches it.
     */
    private static PendingIntent pendingIntent(Context context, String action, int req) {
        Intent i = new Intent(context, AlarmPollWakeReceiver.class);
        i.setAction(action);
        return PendingIntent.getBroadcast(
            context,
            req,
            i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
