package com.alsano.lifeguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The calls the app's login layer makes to configure and arm the guard. */
@RunWith(RobolectricTestRunner.class)
public class GuardConfigTest {

    @Test
    public void configurationCallsStoreAndArmTheGuard() {
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        SharedPreferences prefs = AlertKeepAliveService.prefs(app);

        AlertKeepAliveService.saveConfig(app, "T1", null, "", 0, false);
        assertEquals("https://api.service.example", prefs.getString("api_base", ""));
        AlertKeepAliveService.updateLastAlertId(app, 0);
        assertFalse(prefs.contains("last_alert_id"));
        AlertKeepAliveService.updateLastAlertId(app, 12);
        assertEquals(12, prefs.getInt("last_alert_id", 0));
        assertTrue(prefs.getBoolean("seeded", false));

        AlarmPollWakeReceiver.scheduleNext(app);
        assertEquals(2, shadowOf(am).getScheduledAlarms().size());
        AlarmPollWakeReceiver.cancel(app);
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
        AlarmPollWakeReceiver.scheduleNext(app);
        AlarmPollWakeReceiver.cancelAll(app);
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());

        AlertKeepAliveService.clearConfig(app);
        assertFalse(prefs.contains("token"));
        AlarmPollWakeReceiver.scheduleNext(app);
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
    }
}
