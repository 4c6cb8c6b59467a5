package com.alsano.lifeguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.AlertServer;

/** The guard as MainActivity starts it, polling the alert server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AlertKeepAliveServiceTest {

    private static final String WARNING = "网络或登录异常，请打开 APP 确认值守";

    private Path alerts;
    private AlertServer server;
    private final AndroidHost host = new AndroidHost();
    private final NotificationManager nm =
        (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final SharedPreferences prefs = AlertKeepAliveService.prefs(host.app);

    @Before
    public void startServerAndOpenApp() throws Exception {
        alerts = Files.createTempFile("alerts", ".txt");
        Files.writeString(alerts, "7,泳池A区,疑似溺水,3\n");
        server = new AlertServer(0, alerts, "T0", "R0");
        host.open(new Intent()
            .putExtra("token", "T0")
            .putExtra("refresh_token", "R0")
            .putExtra("api_base", "http://127.0.0.1:" + server.port()));
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        Files.deleteIfExists(alerts);
    }

    @Test
    public void firstPollSeedsThenEachNewAlertRaisesOneAlarm() throws Exception {
        assertEquals(7, prefs.getInt("last_alert_id", 0));
        assertNull(shadowOf(nm).getNotification(7));
        assertEquals("深眸哨兵 · 值守中", keepAlive().extras.getString(Notification.EXTRA_TITLE));

        addAlerts("8,泳池B区,长时间静止,2\n9,,疑似溺水,3\n");
        host.advance(3);
        Notification second = shadowOf(nm).getNotification(8);
        assertEquals(AlertKeepAliveService.CHANNEL_ALARM, second.getChannelId());
        assertEquals("泳池B区 报警", second.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("长时间静止 · L2", second.extras.getString(Notification.EXTRA_TEXT));
        assertNull(second.fullScreenIntent);
        Notification third = shadowOf(nm).getNotification(9);
        assertEquals("防溺水报警", third.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(third.fullScreenIntent);
        assertEquals(9, prefs.getInt("last_alert_id", 0));
        assertEquals(3, shadowOf(nm).size());
    }

    @Test
    public void aFreshAccountsEmptyFirstPollSeedsSoItsFirstAlertRaisesAnAlarm() throws Exception {
        Files.writeString(alerts, "");
        AlertKeepAliveService.clearConfig(host.app);
        AlertKeepAliveService.saveConfig(host.app, "T0", "R0", "http://127.0.0.1:" + server.port(), 0, false);
        host.advance(3);
        addAlerts("8,泳池B区,长时间静止,2\n");
        host.advance(3);
        assertNotNull(shadowOf(nm).getNotification(8));
        assertEquals(8, prefs.getInt("last_alert_id", 0));
    }

    @Test
    public void staleTokenIsRefreshedAndThePollRetried() throws Exception {
        server.refresh("R0");
        addAlerts("8,泳池B区,长时间静止,2\n");
        host.advance(3);
        assertEquals(server.accessToken(), prefs.getString("token", ""));
        assertNotNull(shadowOf(nm).getNotification(8));

        String beforeProactive = server.accessToken();
        ShadowSystemClock.advanceBy(Duration.ofHours(4));
        host.settle();
        assertNotEquals(beforeProactive, server.accessToken());
        assertEquals(server.accessToken(), prefs.getString("token", ""));
    }

    @Test
    public void fiveFailedPollsWarnAndAGoodPollClearsTheWarning() throws Exception {
        Files.delete(alerts);
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        host.settle();
        host.advance(9);
        assertEquals(4, failedPolls());
        assertNotEquals(WARNING, keepAliveText());
        host.advance(3);
        assertEquals(5, failedPolls());
        assertEquals(WARNING, keepAliveText());

        Files.writeString(alerts, "7,泳池A区,疑似溺水,3\n");
        host.advance(3);
        assertNotEquals(WARNING, keepAliveText());
    }

    @Test
    public void destroyedServiceIsRevivedAndPollsAgain() throws Exception {
        host.service.get().onTaskRemoved(null);
        assertEquals(AlertKeepAliveService.class.getName(),
            shadowOf(host.app).getNextStartedService().getComponent().getClassName());

        host.destroyService();
        AlarmManager am = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        ScheduledAlarm revive = null;
        for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            if (AlertKeepAliveService.ACTION_REVIVE.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                revive = alarm;
            }
        }
        assertEquals(30000, revive.getTriggerAtMs() - ShadowSystem.currentTimeMillis());

        addAlerts("8,泳池B区,长时间静止,2\n");
        shadowOf(am).fireAlarm(revive);
        host.settle();
        assertNotNull(shadowOf(nm).getNotification(8));
    }

    private void addAlerts(String lines) throws Exception {
        Files.writeString(alerts, lines, StandardOpenOption.APPEND);
    }

    private Notification keepAlive() {
        return shadowOf(nm).getNotification(1001);
    }

    private String keepAliveText() {
        return keepAlive().extras.getString(Notification.EXTRA_TEXT);
    }

    private int failedPolls() {
        return (int) ShadowLog.getLogsForTag("AlsanoKeepAlive").stream()
            .filter(item -> item.msg.startsWith("poll failed")).count();
    }
}
