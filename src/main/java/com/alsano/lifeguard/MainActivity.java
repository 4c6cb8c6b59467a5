package com.alsano.lifeguard;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * The app's start. The login layer opens it with the guard's configuration
 * (extras named as the prefs keys); the configuration is taken only when it is
 * opened by its own name, which other apps can't reach, and not through the
 * exported launcher alias. While a token is stored it starts the keep-alive
 * service and arms the wake chains.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Intent intent = getIntent();
        if (intent.hasExtra("token") && getComponentName().getClassName().equals(MainActivity.class.getName())) {
            AlertKeepAliveService.saveConfig(this,
                intent.getStringExtra("token"),
                intent.getStringExtra("refresh_token"),
                intent.getStringExtra("api_base"),
                intent.getIntExtra("last_alert_id", 0),
                intent.getBooleanExtra("seeded", false));
        }
        if (TextUtils.isEmpty(AlertKeepAliveService.prefs(this).getString("token", ""))) {
            return;
        }
        Intent svc = new Intent(this, AlertKeepAliveService.class);
        svc.setAction(AlertKeepAliveService.ACTION_CONFIGURE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(svc);
        } else {
            startService(svc);
        }
        AlarmPollWakeReceiver.scheduleAll(this);
    }
}
