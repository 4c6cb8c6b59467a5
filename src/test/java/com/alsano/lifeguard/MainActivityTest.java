package com.alsano.lifeguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsTheGuardOnlyWhileATokenIsStored() {
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

        Activity bare = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = bare.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof FrameLayout);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());

        Intent viaLauncher = new Intent().setClassName(app, "com.alsano.lifeguard.Launcher")
            .putExtra("token", "T9");
        Robolectric.buildActivity(MainActivity.class, viaLauncher).setup();
        assertTrue(AlertKeepAliveService.prefs(app).getString("token", "").isEmpty());
        assertNull(shadowOf(app).getNextStartedService());

        Intent config = new Intent(app, MainActivity.class)
            .putExtra("token", "T1")
            .putExtra("api_base", "http://127.0.0.1:9");
        Robolectric.buildActivity(MainActivity.class, config).setup();
        assertEquals("T1", AlertKeepAliveService.prefs(app).getString("token", ""));
        assertEquals("http://127.0.0.1:9", AlertKeepAliveService.prefs(app).getString("api_base", ""));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AlertKeepAliveService.ACTION_CONFIGURE, started.getAction());
        assertEquals(AlertKeepAliveService.class.getName(), started.getComponent().getClassName());
        assertEquals(2, shadowOf(am).getScheduledAlarms().size());
    }
}
