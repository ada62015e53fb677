/*
 * Performs the same hand-off as BackgroundJobIntentService through a plain IntentService: each
 * started intent's "notification" extra is logged and passed to a new UnlockScreenActivity launch.
 */
package com.peltanor;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import javax.annotation.Nullable;

public class BackgroundService extends IntentService {

    public BackgroundService() {
        super("BackgroundService");
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service, so binding returns no interface.
        return null;
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        String notification = intent.getStringExtra("notification");
        Log.i(
                "BACKGROUND_SERVICE_",
                "INTENT DATA "
                        + notification
        );

        final Intent i = new Intent(getBaseContext(), UnlockScreenActivity.class);
        i.putExtra("notification", notification);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (intent != null) {
            startActivity(i);
        }
    }
}
