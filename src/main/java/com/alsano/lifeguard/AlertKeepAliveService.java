/*
 * Runs a foreground service that polls an alerts endpoint every few seconds and raises a loud
 * alarm notification for each alert whose id is above the stored last id. pollOnce runs on a
 * worker HandlerThread. When it finishes it re-arms a 3-second alarm-clock alarm
 * (ACTION_ALARM_POLL) and, while the screen is on, a delayed Handler post. A 15-second watchdog
 * alarm repolls if the last poll is stale, and a revive alarm restarts polling. Token, API base,
 * last alert id and the seeded flag live in SharedPreferences and are re-read on every poll. The
 * volatile polling flag gates all rescheduling, so nothing repeats until startPolling has run.
 */
package com.alsano.lifeguard;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 原生防溺水报警值守服务。
 * - 定时轮询 /v1/my/alerts：AlarmClock(3s) 与亮屏时的 Handler 共同驱动；看门狗 15s；WakeLock 唤醒 CPU。
 * - 收到新 id 立即发系统通知（原生震铃）。
 */
public class AlertKeepAliveService extends Service {

  private static final String TAG = "AlsanoKeepAlive";

  public static final String CHANNEL_KEEPALIVE = "alsano_keepalive";
  public static final String CHANNEL_ALARM = "alarm_heavy_native";

  /**
   * Shared by startForeground and updateKeepAliveNotification, so each status update replaces the
   * foreground notification rather than adding a second one.
   */
  private static final int NOTIFICATION_ID_KEEPALIVE = 1001;
  private static final String PREFS = "alsano_guard_prefs";
  private static final String KEY_TOKEN = "token";
  private static final String KEY_REFRESH_TOKEN = "refresh_token";
  private static final String KEY_API_BASE = "api_base";
  /**
   * Highest alert id already notified or taken as the baseline; pollAlerts only ever writes a
   * larger value here.
   */
  private static final String KEY_LAST_ALERT_ID = "last_alert_id";
  /**
   * Stays false until a successful poll has recorded a baseline, so alerts that already exist on
   * the first run are not rung.
   */
  private static final String KEY_SEEDED = "seeded";
  /**
   * Wall-clock time of the last poll start, used only for the "seconds ago" text; the watchdog
   * uses the elapsed-realtime copy in lastPollAtMs instead.
   */
  private static final String KEY_LAST_POLL_WALL = "last_poll_wall_ms";
  /**
   * Wall-clock time of the last refresh attempt or success; maybeRefreshTokenProactive compares it
   * with TOKEN_REFRESH_INTERVAL_MS.
   */
  private static final String KEY_LAST_TOKEN_REFRESH = "last_token_refresh_ms";

  private static final long POLL_INTERVAL_MS = 3 * 1000L;
  /**
   * The 12 s stale threshold is below this 15 s period, so a watchdog firing after the 3 s chain
   * has stopped finds the last poll stale and posts one.
   */
  private static final long WATCHDOG_INTERVAL_MS = 15 * 1000L;

  /** 看门狗：距上次轮询超过此值则补一次 */
  private static final long WATCHDOG_STALE_MS = 12 * 1000L;
  /** 主动刷新 access_token 的间隔 */
  private static final long TOKEN_REFRESH_INTERVAL_MS = 4 * 60 * 60 * 1000L;

  /** 复活闹钟间隔 */
  private static final long REVIVE_INTERVAL_MS = 5 * 60 * 1000L;
  /**
   * Short delay used from onDestroy; it reuses revivePending, so it replaces any pending 5-minute
   * revive.
   */
  private static final long REVIVE_DELAY_MS = 30 * 1000L;

  /** 复活闹钟触发的拉活动作 */
  public static final String ACTION_REVIVE = "com.alsano.lifeguard.REVIVE";
  /** 闹钟轮询：AlarmClock 到期 → 轮询 → 续下一张 */
  public static final String ACTION_ALARM_POLL = "com.alsano.lifeguard.ALARM_POLL";
  /** 立即轮询一次 */
  public static final String ACTION_POLL_NOW = "com.alsano.lifeguard.POLL_NOW";
  /** 轮询看门狗：AlarmClock 续链 */
  public static final String ACTION_WATCHDOG = "com.alsano.lifeguard.WATCHDOG";

  /**
   * Clears the failure counter and then takes the default startPolling path in onStartCommand.
   */
  public static final String ACTION_CONFIGURE = "com.alsano.lifeguard.CONFIGURE";

  /** 连续轮询失败多少次后更新保活通知 */
  private static final int FAIL_NOTIFY_THRESHOLD = 5;

  /**
   * Single background looper: every pollRunnable and pollNowRunnable runs on it one at a time, so
   * two Handler-driven polls never overlap.
   */
  private Handler worker;
  private HandlerThread workerThread;
  /**
   * Gate read by the alarm and Handler scheduling methods; only startPolling sets it and only
   * stopPolling clears it.
   */
  private volatile boolean polling = false;
  private volatile boolean screenOn = true;
  /**
   * Elapsed-realtime ms of the last poll start; 0 means no poll has run since the service was
   * created.
   */
  private volatile long lastPollAtMs = 0L;
  private volatile int pollFailures = 0;
  /**
   * Non-reference-counted partial lock held while polling, so a single release undoes any number
   * of earlier acquires.
   */
  private PowerManager.WakeLock wakeLock;
  private BroadcastReceiver screenReceiver;
  /**
   * Lazily created and then reused, so later set or cancel calls target the same alarm.
   */
  private PendingIntent watchdogPending;
  private PendingIntent revivePending;
  private PendingIntent alarmPollPending;
  private PendingIntent alarmShowPending;

  /**
   * Checks polling at run time, so a post that was queued before stopPolling becomes a no-op.
   */
  private final Runnable pollRunnable = () -> {
    if (!polling) return;
    pollOnce();
  };

  /**
   * Unlike pollRunnable it ignores the polling flag; the screen receiver, ACTION_ALARM_POLL,
   * ACTION_POLL_NOW and the watchdog use it for immediate polls.
   */
  private final Runnable pollNowRunnable = () -> pollOnce();

  /**
   * Builds the worker thread, the service wake lock and the screen receiver. Polling itself begins
   * only when onStartCommand calls startPolling.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    createChannels();
    workerThread = new HandlerThread("AlsanoAlertPoller");
    workerThread.start();
    worker = new Handler(workerThread.getLooper());

    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    if (pm != null) {
      screenOn = pm.isInteractive();
      // PARTIAL：息屏时 CPU 仍可运行，不点亮屏幕
      wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AlsanoGuard:Service");
      wakeLock.setReferenceCounted(false);
    }

    // Both screen branches re-arm the driver (Handler posts happen only while screenOn) and queue
    // one immediate poll. Removing the callback before posting keeps at most one pending immediate
    // poll.
    screenReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context ctx, Intent intent) {
        if (intent == null || worker == null) return;
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
          screenOn = false;
          Log.i(TAG, "screen off -> alarm poll driver");
          schedulePollDriver();
          worker.removeCallbacks(pollNowRunnable);
          worker.post(pollNowRunnable);
        } else if (Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_USER_PRESENT.equals(action)) {
          screenOn = true;
          Log.i(TAG, action + " -> handler + alarm poll");
          schedulePollDriver();
          worker.removeCallbacks(pollNowRunnable);
          worker.post(pollNowRunnable);
        }
      }
    };
    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_SCREEN_OFF);
    filter.addAction(Intent.ACTION_SCREEN_ON);
    filter.addAction(Intent.ACTION_USER_PRESENT);
    // From API 33 the receiver is registered with the not-exported flag; older releases use the
    // two-argument form.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(screenReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(screenReceiver, filter);
    }
  }

  /**
   * startForeground runs first on every start so a startForegroundService call is answered
   * whatever the action. Each branch returns START_REDELIVER_INTENT, so after a kill the system
   * restarts the service with the last intent. A null intent or an unknown action falls through to
   * startPolling.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    startForeground(NOTIFICATION_ID_KEEPALIVE, buildKeepAliveNotification(null));
    String action = intent != null ? intent.getAction() : null;

    if (ACTION_REVIVE.equals(action)) {
      Log.i(TAG, "revive -> ensure polling");
      // When already polling, only the revive alarm is pushed forward; startPolling would
      // otherwise arm it itself.
      if (!polling) {
        startPolling();
      } else {
        scheduleReviveAlarm(REVIVE_INTERVAL_MS);
      }
      return START_REDELIVER_INTENT;
    }
    if (ACTION_ALARM_POLL.equals(action)) {
      // 闹钟轮询：AlarmClock 到期唤醒 → 立即轮询 → 续下一张
      if (worker != null) {
        worker.removeCallbacks(pollNowRunnable);
        worker.post(pollNowRunnable);
      } else {
        pollOnce();
      }
      if (!polling) startPolling();
      return START_REDELIVER_INTENT;
    }
    if (ACTION_WATCHDOG.equals(action)) {
      // AlarmClock 续链心跳；若超过 WATCHDOG_STALE_MS 未轮询则补一次
      maybePollFromWatchdog();
      scheduleWatchdog();
      return START_REDELIVER_INTENT;
    }
    if (ACTION_POLL_NOW.equals(action)) {
      if (worker != null) {
        worker.removeCallbacks(pollNowRunnable);
        worker.post(pollNowRunnable);
      }
      if (!polling) startPolling();
      return START_REDELIVER_INTENT;
    }
    if (ACTION_CONFIGURE.equals(action)) {
      Log.i(TAG, "configured, restart poll");
      pollFailures = 0;
    }
    startPolling();
    return START_REDELIVER_INTENT;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    // Restarts the service with an action-less intent, which lands on the default startPolling
    // path.
    super.onTaskRemoved(rootIntent);
    Log.w(TAG, "task removed -> restart keepalive");
    restartSelf();
  }

  @Override
  public void onDestroy() {
    scheduleReviveAlarm(REVIVE_DELAY_MS);
    stopPolling();
    cancelWatchdog();
    cancelAlarmPoll();
    if (screenReceiver != null) {
      try {
        unregisterReceiver(screenReceiver);
      } catch (Exception ignored) {}
      screenReceiver = null;
    }
    if (workerThread != null) {
      // quitSafely lets messages that are already due finish before the looper exits.
      workerThread.quitSafely();
      workerThread = null;
    }
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  // ── 配置存储 ───────────────────────────────────────────────

  static void saveConfig(Context ctx, String token, String refreshToken, String apiBase, int lastAlertId, boolean seeded) {
    // Null tokens are stored as empty strings, and an empty API base falls back to the default.
    // lastAlertId is written only when positive, so passing 0 keeps the stored id, while seeded is
    // always overwritten.
    SharedPreferences.Editor e = prefs(ctx).edit();
    e.putString(KEY_TOKEN, token != null ? token : "");
    e.putString(KEY_REFRESH_TOKEN, refreshToken != null ? refreshToken : "");
    e.putString(KEY_API_BASE, apiBase != null && !apiBase.isEmpty() ? apiBase : "https://api.service.example");
    if (lastAlertId > 0) e.putInt(KEY_LAST_ALERT_ID, lastAlertId);
    e.putBoolean(KEY_SEEDED, seeded);
    e.apply();
  }

  static void updateLastAlertId(Context ctx, int id) {
    // Non-positive ids are ignored; a valid id also marks the store as seeded, so the next poll
    // notifies only newer alerts.
    if (id <= 0) return;
    prefs(ctx).edit().putInt(KEY_LAST_ALERT_ID, id).putBoolean(KEY_SEEDED, true).apply();
  }

  static void clearConfig(Context ctx) {
    // Removes the token too, so later polls log "empty token" and skip the network while the chain
    // keeps running.
    prefs(ctx).edit().clear().apply();
  }

  static SharedPreferences prefs(Context ctx) {
    return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  private void restartSelf() {
    // No action is set, so the restarted service takes the default path in onStartCommand.
    Intent restart = new Intent(getApplicationContext(), AlertKeepAliveService.class);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      getApplicationContext().startForegroundService(restart);
    } else {
      getApplicationContext().startService(restart);
    }
  }

  // ── 轮询调度 ──────────────────────────────────────────────

  private void startPolling() {
    // Sets the gate and resets the failure count before arming anything, because scheduleWatchdog
    // and later schedulePollDriver return early while polling is false. It then arms the watchdog
    // and the 5-minute revive alarm and queues one immediate pollRunnable.
    polling = true;
    pollFailures = 0;
    acquireServiceWakeLock();
    scheduleWatchdog();
    scheduleReviveAlarm(REVIVE_INTERVAL_MS);
    if (worker != null) {
      worker.removeCallbacks(pollRunnable);
      worker.removeCallbacks(pollNowRunnable);
      worker.post(pollRunnable);
    }
  }

  private void stopPolling() {
    polling = false;
    if (worker != null) {
      worker.removeCallbacks(pollRunnable);
      worker.removeCallbacks(pollNowRunnable);
    }
    releaseServiceWakeLock();
  }

  private void acquireServiceWakeLock() {
    if (wakeLock == null) return;
    // Releasing first and acquiring again with a 15-minute timeout restarts the timeout window on
    // each startPolling.
    if (wakeLock.isHeld()) wakeLock.release();
    wakeLock.acquire(15 * 60 * 1000L);
  }

  private void releaseServiceWakeLock() {
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
  }

  private void schedulePollDriver() {
    // With the screen off only the alarm clock drives polls; with it on, the 3 s Handler post is
    // added. Re-arming reuses the same PendingIntent and removeCallbacks drops the earlier post,
    // so one alarm and at most one post stay pending.
    if (!polling) return;
    scheduleAlarmPoll();
    if (worker != null) {
      worker.removeCallbacks(pollRunnable);
      if (screenOn) worker.postDelayed(pollRunnable, POLL_INTERVAL_MS);
    }
  }

  private void scheduleReviveAlarm(long delayMs) {
    // Uses setAlarmClock with a wall-clock time; alarmShowPending is the activity intent that
    // AlarmClockInfo requires. Unlike the poll and watchdog alarms, a failure here is only logged
    // and no fallback alarm is set.
    AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    if (am == null) return;
    ensureAlarmShowPending();
    if (revivePending == null) {
      Intent i = new Intent(this, AlertKeepAliveService.class);
      i.setAction(ACTION_REVIVE);
      revivePending = PendingIntent.getService(
          this, 1005, i,
          PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
    }
    long wall = System.currentTimeMillis() + delayMs;
    try {
      am.setAlarmClock(new AlarmManager.AlarmClockInfo(wall, alarmShowPending), revivePending);
    } catch (Exception e) {
      Log.w(TAG, "scheduleReviveAlarm: " + e.getMessage());
    }
  }

  private void ensureAlarmShowPending() {
    // Request code 1004 keeps this activity PendingIntent separate from the 0-coded one in
    // buildKeepAliveNotification and from the per-alert ones.
    if (alarmShowPending != null) return;
    Intent show = new Intent(this, MainActivity.class);
    show.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    alarmShowPending = PendingIntent.getActivity(
        this, 1004, show,
        PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
  }

  /** 闹钟轮询：AlarmClock 3s 后触发下一次轮询 */
  private void scheduleAlarmPoll() {
    // setAlarmClock is used first. If it throws, a plain elapsed-realtime wakeup alarm with the
    // same 3 s delay is set instead, which is why trigger is computed up front.
    if (!polling) return;
    AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    if (am == null) return;
    ensureAlarmPollPending();
    long wall = System.currentTimeMillis() + POLL_INTERVAL_MS;
    long trigger = SystemClock.elapsedRealtime() + POLL_INTERVAL_MS;
    try {
      AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo(wall, alarmShowPending);
      am.setAlarmClock(info, alarmPollPending);
    } catch (Exception e) {
      Log.w(TAG, "scheduleAlarmPoll fallback: " + e.getMessage());
      am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, trigger, alarmPollPending);
    }
  }

  private void ensureAlarmPollPending() {
    if (alarmPollPending != null) return;
    Intent poll = new Intent(this, AlertKeepAliveService.class);
    poll.setAction(ACTION_ALARM_POLL);
    int flags = PendingIntent.FLAG_UPDATE_CURRENT;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
    alarmPollPending = PendingIntent.getService(this, 1003, poll, flags);
    // AlarmClockInfo needs alarmShowPending, so it is created here as well; scheduleWatchdog calls
    // this method for that side effect.
    ensureAlarmShowPending();
  }

  private void cancelAlarmPoll() {
    // Does nothing if the PendingIntent was never created, since then no alarm was set.
    AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    if (am != null && alarmPollPending != null) {
      am.cancel(alarmPollPending);
    }
  }

  /** 看门狗：距上次轮询超过阈值（或从未轮询）→ 立即补一次 */
  private void maybePollFromWatchdog() {
    // When no poll has run yet, ago is forced to 12001 and a poll is posted. Example: a last poll
    // 5000 ms ago returns early; one 20000 ms ago is logged as stale and polled.
    if (!polling || worker == null) return;
    long ago = lastPollAtMs > 0 ? SystemClock.elapsedRealtime() - lastPollAtMs : WATCHDOG_STALE_MS + 1;
    if (lastPollAtMs > 0 && ago < WATCHDOG_STALE_MS) return;
    Log.i(TAG, "watchdog stale " + ago + "ms -> poll");
    worker.removeCallbacks(pollNowRunnable);
    worker.post(pollNowRunnable);
  }

  /** AlarmClock 看门狗：15s 后触发 WATCHDOG，失败时回退到普通唤醒闹钟 */
  private void scheduleWatchdog() {
    // Returns while not polling, so the watchdog chain ends after stopPolling. The elapsed trigger
    // is used only by the fallback if setAlarmClock throws.
    if (!polling) return;
    AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    if (am == null) return;
    if (watchdogPending == null) {
      Intent i = new Intent(this, AlertKeepAliveService.class);
      i.setAction(ACTION_WATCHDOG);
      watchdogPending = PendingIntent.getService(
          this, 1002, i,
          PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
    }
    long trigger = SystemClock.elapsedRealtime() + WATCHDOG_INTERVAL_MS;
    try {
      ensureAlarmPollPending();
      AlarmManager.AlarmClockInfo info =
          new AlarmManager.AlarmClockInfo(System.currentTimeMillis() + WATCHDOG_INTERVAL_MS, alarmShowPending);
      am.setAlarmClock(info, watchdogPending);
    } catch (Exception e) {
      am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, trigger, watchdogPending);
    }
  }

  private void cancelWatchdog() {
    AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    if (am != null && watchdogPending != null) {
      am.cancel(watchdogPending);
    }
  }

  // ── 核心轮询 ─────────────────────────────────────────────

  private void pollOnce() {
    // Both timestamps are written before any network work, so a failed or slow poll still counts
    // as recent to the watchdog and the status text.
    lastPollAtMs = SystemClock.elapsedRealtime();
    prefs(this).edit().putLong(KEY_LAST_POLL_WALL, System.currentTimeMillis()).apply();

    SharedPreferences p = prefs(this);
    // May replace the token before it is read just below.
    maybeRefreshTokenProactive(p);

    String token = p.getString(KEY_TOKEN, "");
    // With no token the chain is re-armed but no request is made, and pollFailures is left
    // unchanged.
    if (token == null || token.isEmpty()) {
      Log.w(TAG, "poll skipped: empty token");
      schedulePollDriver();
      scheduleWatchdog();
      return;
    }

    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    PowerManager.WakeLock pollLock = null;
    if (pm != null) {
      // A separate, timed lock keeps the CPU awake for the request even if the service lock has
      // timed out; it is released in the finally block.
      pollLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AlsanoGuard:Poll");
      pollLock.acquire(15 * 1000L);
    }

    boolean success = false;
    try {
      pollAlerts(this);
      success = true;
    } catch (Exception e) {
      onPollFailed(e.getMessage());
    } finally {
      if (pollLock != null && pollLock.isHeld()) pollLock.release();
      // Only a success resets the counter and refreshes the status text. The driver and watchdog
      // are re-armed on both success and failure.
      if (success) {
        pollFailures = 0;
        updateKeepAliveNotification(null);
      }
      schedulePollDriver();
      scheduleWatchdog();
    }
  }

  /** 一次轮询：拉取报警，每条新报警发通知，记录最新 id；失败时抛出异常，消息即原因 */
  static void pollAlerts(Context ctx) throws Exception {
    // Adds since_id only after seeding with a positive id. A 401 triggers a single token refresh
    // and, if that succeeds, one retry. A non-200 status, a missing body or a nonzero API "code"
    // throws IOException, and malformed JSON throws too; pollOnce counts any of these as a
    // failure.
    SharedPreferences p = prefs(ctx);
    String token = p.getString(KEY_TOKEN, "");
    String apiBase = p.getString(KEY_API_BASE, "https://api.service.example");
    int lastId = p.getInt(KEY_LAST_ALERT_ID, 0);
    boolean seeded = p.getBoolean(KEY_SEEDED, false);

    String url = apiBase + "/v1/my/alerts";
    if (seeded && lastId > 0) {
      url += "?since_id=" + lastId;
    }
    HttpResult res = httpGet(url, token);
    if (res.code == 401 && refreshAccessToken(p)) {
      token = prefs(ctx).getString(KEY_TOKEN, "");
      res = httpGet(url, token);
    }
    if (res.code != 200 || res.body == null) {
      throw new IOException("HTTP " + res.code);
    }
    JSONObject root = new JSONObject(res.body);
    if (root.optInt("code", -1) != 0) {
      throw new IOException("api code " + root.optInt("code", -1));
    }
    JSONArray data = root.optJSONArray("data");
    if (data == null || data.length() == 0) {
      // An empty first response still counts as seeded, so any alert that appears later is
      // notified.
      if (!seeded) prefs(ctx).edit().putBoolean(KEY_SEEDED, true).apply();
      return;
    }

    if (!seeded) {
      // On the first non-empty response, the entry at index 0 becomes the baseline and nothing is
      // notified.
      int newestId = data.getJSONObject(0).optInt("id", 0);
      if (newestId > 0) {
        prefs(ctx).edit()
            .putInt(KEY_LAST_ALERT_ID, newestId)
            .putBoolean(KEY_SEEDED, true)
            .apply();
        Log.i(TAG, "seed last_alert_id=" + newestId);
      }
      return;
    }

    if (lastId > 0) {
      // Walks in array order and notifies each id above the running maximum, raising it as it
      // goes. Example: lastId 10 and ids [11, 12] ring both and end at 12.
      for (int i = 0; i < data.length(); i++) {
        JSONObject a = data.getJSONObject(i);
        int id = a.optInt("id", 0);
        if (id > lastId) {
          showAlarmNotification(ctx, a);
          lastId = id;
        }
      }
    } else {
      JSONObject newest = data.getJSONObject(0);
      int newestId = newest.optInt("id", 0);
      // Seeded with no stored id: walks from the last index to the first. Example: ids [7, 5] ring
      // 5 and then 7, ending at 7. If no entry has an id above 0, the index-0 id is used as a
      // fallback.
      for (int i = data.length() - 1; i >= 0; i--) {
        JSONObject a = data.getJSONObject(i);
        int id = a.optInt("id", 0);
        if (id > lastId) {
          showAlarmNotification(ctx, a);
          lastId = id;
        }
      }
      if (newestId > 0 && lastId == 0) {
        lastId = newestId;
      }
    }
    // Compares against a fresh read of the store, so an id that is already there and not smaller
    // is not overwritten.
    if (lastId > p.getInt(KEY_LAST_ALERT_ID, 0)) {
      prefs(ctx).edit().putInt(KEY_LAST_ALERT_ID, lastId).apply();
    }
  }

  private void onPollFailed(String reason) {
    // Example: the warning text replaces the status on the fifth consecutive failure and stays
    // until a success rebuilds it.
    pollFailures++;
    Log.w(TAG, "poll failed #" + pollFailures + ": " + reason);
    if (pollFailures >= FAIL_NOTIFY_THRESHOLD) {
      updateKeepAliveNotification("网络或登录异常，请打开 APP 确认值守");
    }
  }

  private void maybeRefreshTokenProactive(SharedPreferences p) {
    // A stored 0 means no earlier attempt, so the first poll refreshes at once. The time is
    // stamped even when the refresh fails, so the next try waits the full 4 hours.
    long last = p.getLong(KEY_LAST_TOKEN_REFRESH, 0);
    long now = System.currentTimeMillis();
    if (last > 0 && now - last < TOKEN_REFRESH_INTERVAL_MS) return;
    String refresh = p.getString(KEY_REFRESH_TOKEN, "");
    if (refresh == null || refresh.isEmpty()) return;
    refreshAccessToken(p);
    p.edit().putLong(KEY_LAST_TOKEN_REFRESH, now).apply();
  }

  private static boolean refreshAccessToken(SharedPreferences p) {
    // Sends the refresh token without an Authorization header. Any transport, status, API-code or
    // parse failure returns false with the stored token unchanged. Only the access token is
    // replaced; the refresh token is left as stored.
    String refresh = p.getString(KEY_REFRESH_TOKEN, "");
    if (refresh == null || refresh.isEmpty()) {
      Log.w(TAG, "token expired, no refresh_token");
      return false;
    }
    String apiBase = p.getString(KEY_API_BASE, "https://api.service.example");
    try {
      JSONObject req = new JSONObject();
      req.put("refresh_token", refresh);
      HttpResult res = httpPost(apiBase + "/v1/auth/refresh", req.toString(), null);
      if (res.code != 200 || res.body == null) return false;
      JSONObject root = new JSONObject(res.body);
      if (root.optInt("code", -1) != 0) return false;
      JSONObject data = root.optJSONObject("data");
      if (data == null) return false;
      String access = data.optString("access_token", "");
      if (access.isEmpty()) return false;
      p.edit()
          .putString(KEY_TOKEN, access)
          .putLong(KEY_LAST_TOKEN_REFRESH, System.currentTimeMillis())
          .apply();
      Log.i(TAG, "access token refreshed natively");
      return true;
    } catch (Exception e) {
      Log.w(TAG, "refresh token failed: " + e.getMessage());
      return false;
    }
  }

  /**
   * Code -1 with a null body marks a transport error rather than an HTTP status.
   */
  private static final class HttpResult {
    final int code;
    final String body;

    HttpResult(int code, String body) {
      this.code = code;
      this.body = body;
    }
  }

  /**
   * Connect and read each time out after 8 s. Any exception becomes (-1, null), so callers only
   * inspect code and body. The connection is disconnected in every case.
   */
  private static HttpResult httpGet(String urlStr, String token) {
    HttpURLConnection conn = null;
    try {
      URL url = new URL(urlStr);
      conn = (HttpURLConnection) url.openConnection();
      conn.setConnectTimeout(8000);
      conn.setReadTimeout(8000);
      conn.setRequestMethod("GET");
      conn.setRequestProperty("Authorization", "Bearer " + token);
      conn.setRequestProperty("Accept", "application/json");
      conn.setRequestProperty("Cache-Control", "no-cache");
      int code = conn.getResponseCode();
      String body = readStream(conn, code);
      return new HttpResult(code, body);
    } catch (Exception e) {
      Log.w(TAG, "http get error: " + e.getMessage());
      return new HttpResult(-1, null);
    } finally {
      if (conn != null) conn.disconnect();
    }
  }

  /**
   * The body is sent as UTF-8 bytes, and an Authorization header is added only for a non-empty
   * token.
   */
  private static HttpResult httpPost(String urlStr, String jsonBody, String token) {
    HttpURLConnection conn = null;
    try {
      URL url = new URL(urlStr);
      conn = (HttpURLConnection) url.openConnection();
      conn.setConnectTimeout(8000);
      conn.setReadTimeout(8000);
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", "application/json");
      conn.setRequestProperty("Accept", "application/json");
      if (token != null && !token.isEmpty()) {
        conn.setRequestProperty("Authorization", "Bearer " + token);
      }
      byte[] bytes = jsonBody.getBytes(StandardCharsets.UTF_8);
      try (OutputStream os = conn.getOutputStream()) {
        os.write(bytes);
      }
      int code = conn.getResponseCode();
      String body = readStream(conn, code);
      return new HttpResult(code, body);
    } catch (Exception e) {
      Log.w(TAG, "http post error: " + e.getMessage());
      return new HttpResult(-1, null);
    } finally {
      if (conn != null) conn.disconnect();
    }
  }

  private static String readStream(HttpURLConnection conn, int code) throws Exception {
    // From status 400 up the error stream is read, and it may be null. Lines are joined with no
    // separator, which leaves JSON intact.
    InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
    if (in == null) return null;
    BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    StringBuilder sb = new StringBuilder();
    String line;
    while ((line = br.readLine()) != null) sb.append(line);
    br.close();
    return sb.toString();
  }

  // ── 报警系统通知 ──────────────────────────────────────────

  private static void showAlarmNotification(Context ctx, JSONObject alert) {
    // The alert id doubles as the notification id and the PendingIntent request code, so a
    // repeated id replaces its earlier notification. The title uses camera_id when present, and
    // the name falls back from alert_name to alert_type to a fixed label.
    int id = alert.optInt("id", (int) (System.currentTimeMillis() % 100000));
    int level = alert.optInt("level", 2);
    String zone = alert.optString("camera_id", "");
    String title = "防溺水报警";
    String name = alert.optString("alert_name", alert.optString("alert_type", "防溺水报警"));
    if (!zone.isEmpty()) title = zone + " 报警";
    String body = name + " · L" + level;

    Intent launch = new Intent(ctx, MainActivity.class);
    launch.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) piFlags |= PendingIntent.FLAG_IMMUTABLE;
    PendingIntent pi = PendingIntent.getActivity(ctx, id, launch, piFlags);

    // Level 3 and above gets the longer pattern and, below, a full-screen intent. On Android O and
    // later the channel's own sound and vibration settings apply instead of these builder values.
    long[] vibrate = level >= 3
        ? new long[] { 0, 1000, 200, 1000, 200, 1000, 250, 1200, 200, 1200 }
        : new long[] { 0, 900, 200, 900, 200, 900, 250, 1100, 200, 1000 };

    NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, CHANNEL_ALARM)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setCategory(NotificationCompat.CATEGORY_ALARM)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setAutoCancel(true)
        .setOnlyAlertOnce(false)
        .setContentIntent(pi)
        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
        .setVibrate(vibrate);

    if (level >= 3) builder.setFullScreenIntent(pi, true);

    NotificationManager mgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (mgr != null) {
      mgr.notify(id, builder.build());
      Log.i(TAG, "alarm notify id=" + id + " " + title);
    }
  }

  // ── 通道 & 保活通知 ───────────────────────────────────────

  private void createChannels() {
    // Nothing is created before Android O. Once a channel exists, its importance and sound cannot
    // be changed by this code, so edits here affect only fresh installs.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager mgr = getSystemService(NotificationManager.class);
    if (mgr == null) return;

    NotificationChannel keep = new NotificationChannel(
        CHANNEL_KEEPALIVE, "值守保活", NotificationManager.IMPORTANCE_LOW);
    keep.setDescription("锁屏后继续接收防溺水报警");
    keep.setShowBadge(false);
    mgr.createNotificationChannel(keep);

    NotificationChannel alarm = new NotificationChannel(
        CHANNEL_ALARM, "防溺水报警", NotificationManager.IMPORTANCE_HIGH);
    alarm.setDescription("溺水报警推送（同步手环）");
    alarm.enableVibration(true);
    alarm.setVibrationPattern(new long[] { 0, 900, 200, 900, 200, 1100, 200, 1000 });
    alarm.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    // The alarm channel plays the system alarm sound with alarm usage and asks to bypass Do Not
    // Disturb.
    alarm.setBypassDnd(true);
    AudioAttributes attrs = new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build();
    alarm.setSound(Settings.System.DEFAULT_ALARM_ALERT_URI, attrs);
    mgr.createNotificationChannel(alarm);
  }

  private void updateKeepAliveNotification(String warn) {
    // Reuses the foreground notification id, so the text is replaced in place.
    NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (mgr != null) {
      mgr.notify(NOTIFICATION_ID_KEEPALIVE, buildKeepAliveNotification(warn));
    }
  }

  private Notification buildKeepAliveNotification(String warn) {
    Intent launch = new Intent(this, MainActivity.class);
    launch.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) piFlags |= PendingIntent.FLAG_IMMUTABLE;
    PendingIntent pi = PendingIntent.getActivity(this, 0, launch, piFlags);

    // A warning is shown as is. Otherwise the text shows whole seconds since the stored poll time:
    // a poll 7000 ms ago shows "7秒前轮询". Math.max keeps a backward clock change from showing a
    // negative value.
    String sub;
    if (warn != null) {
      sub = warn;
    } else {
      long lastPoll = prefs(this).getLong(KEY_LAST_POLL_WALL, 0);
      String ago = lastPoll > 0
          ? Math.max(0, (System.currentTimeMillis() - lastPoll) / 1000) + "秒前轮询"
          : "启动中";
      sub = "闹钟轮询 3 秒 · " + ago;
    }
    return new NotificationCompat.Builder(this, CHANNEL_KEEPALIVE)
        .setContentTitle("深眸哨兵 · 值守中")
        .setContentText(sub)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setContentIntent(pi)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .build();
  }

}
