/*
 * Handles queued work by reading a "notification" string extra and starting UnlockScreenActivity
 * with it. enqueueWork is the entry point.
 */
package com.peltanor;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.JobIntentService;
import android.util.Log;

public class BackgroundJobIntentService extends JobIntentService {
    /**
     * Every enqueue uses this single job id, which JobIntentService expects to stay the same for
     * one service class.
     */
    static final int JOB_ID = 1000;
    final Handler mHandler = new Handler();

    static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, BackgroundJobIntentService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Log.i("BACKGROUND_JOB_INTENT", "onHandleWork");
        String notification = intent.getStringExtra("notification");
        Log.i(
                "BACKGROUND_SERVICE_",
                "INTENT DATA "
                        + notification
        );

        final Intent i = new Intent(getBaseContext(), UnlockScreenActivity.class);
        i.putExtra("notification", notification);
        // NEW_TASK allows the start from a service context. CLEAR_TOP with SINGLE_TOP reuses an
        // existing instance and removes any activities above it.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (intent != null) {
            startActivity(i);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("BackgroundService", "All work complete");
    }

}
