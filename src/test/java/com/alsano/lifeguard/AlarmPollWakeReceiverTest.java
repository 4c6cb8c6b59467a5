package com.alsano.lifeguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;

import stubs.AlertServer;

@RunWith(RobolectricTestRunner.class)
public class AlarmPollWakeReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    @Test
    public void wakeAlarmPollsDirectlyThenAsksForTheServiceAndStopsWithoutToken() throws Exception {
        Path alerts = Files.createTempFile("alerts", ".txt");
        Files.writeString(alerts, "7,泳池A区,疑似溺水,3\n");
        AlertServer server = new AlertServer(0, alerts, "T0", "R0");
        try {
            ShadowAlarmManager.setAutoSchedule(true);
            AlertKeepAliveService.saveConfig(app, "T0", "", "http://127.0.0.1:" + server.port(), 7, true);
            AlarmPollWakeReceiver.scheduleAll(app);
            Files.writeString(alerts, "8,泳池B区,长时间静止,2\n", StandardOpenOption.APPEND);

            fireWakeAlarm(30);
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification alarm = shadowOf(nm).getNotification(8);
            assertEquals("泳池B区 报警", alarm.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(8, AlertKeepAliveService.prefs(app).getInt("last_alert_id", 0));
            assertEquals(AlertKeepAliveService.ACTION_ALARM_POLL, shadowOf(app).getNextStartedService().getAction());
            assertEquals(2, shadowOf(am).getScheduledAlarms().size());

            Files.writeString(alerts, "9,泳池C区,疑似溺水,3\n", StandardOpenOption.APPEND);
            fireWakeAlarm(15);
            assertNotNull(shadowOf(nm).getNotification(9));
            assertEquals(AlertKeepAliveService.ACTION_ALARM_POLL, shadowOf(app).getNextStartedService().getAction());

            AlertKeepAliveService.clearConfig(app);
            Files.writeString(alerts, "10,泳池C区,疑似溺水,3\n", StandardOpenOption.APPEND);
            fireWakeAlarm(30);
            assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
            assertNull(shadowOf(nm).getNotification(10));
            assertNull(shadowOf(app).getNextStartedService());
        } finally {
            server.stop();
            Files.delete(alerts);
        }
    }

    @Test
    public void wakeChainsRunFasterOnAggressiveMakers() {
        AlertKeepAliveService.saveConfig(app, "T0", "", "", 0, false);
        ShadowBuild.setManufacturer("XIAOMI");
        AlarmPollWakeReceiver.scheduleAll(app);
        assertWakeAlarmsAhead(15000, 22500);

        ShadowBuild.setManufacturer("Google");
        AlarmPollWakeReceiver.scheduleAll(app);
        assertWakeAlarmsAhead(30000, 45000);
    }

    private void fireWakeAlarm(long seconds) throws InterruptedException {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
        AndroidHost.joinWakePolls();
    }

    private void assertWakeAlarmsAhead(long primaryMs, long backupMs) {
        List<ScheduledAlarm> alarms = shadowOf(am).getScheduledAlarms();
        long now = ShadowSystem.currentTimeMillis();
        assertEquals(2, alarms.size());
        assertEquals(primaryMs, alarms.get(0).getTriggerAtMs() - now);
        assertEquals(backupMs, alarms.get(1).getTriggerAtMs() - now);
    }
}
