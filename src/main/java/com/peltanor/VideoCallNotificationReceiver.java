/*
 * Turns a broadcast into a start of BackgroundService, carrying only the "notification" string
 * across. Any other extras on the broadcast are dropped.
 */
package com.peltanor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Below API 26 the extender broadcasts a call push; this hands it to BackgroundService.
 */
public class VideoCallNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, BackgroundService.class);
        // If the broadcast has no "notification" extra, getStringExtra gives null, and the service
        // is started with a null extra.
        service.putExtra("notification", intent.getStringExtra("notification"));
        context.startService(service);
    }
}
