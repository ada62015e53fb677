/*
 * JobService whose only work is to end the job from a background thread unless it was stopped
 * first.
 */
package com.peltanor;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

public class VideoCallService extends JobService {
    private static final String TAG = "VideoCallService";
    /**
     * Not BackgroundJobIntentService.JOB_ID, whose job the scheduler would replace.
     */
    static final int JOB_ID = 1001;

    /**
     * Volatile because the main thread writes it in onStartJob and onStopJob and the worker thread
     * reads it.
     */
    private volatile boolean jobCancelled = false;

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.i(TAG, "Job of the VideoCallService call service - started");
        jobCancelled = false;

        doLockScreenCallService(params);
        // True tells the scheduler that work continues asynchronously, so the job stays held until
        // jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.i(TAG, "Job for the VideoCallService call service - cancelled before complete");
        jobCancelled = true;
        // True asks the scheduler to reschedule the job.
        return true;
    }

    private void doLockScreenCallService(JobParameters params){
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!jobCancelled) {
                    Log.i(TAG, "job do the VideoCallService call service - finished");
                    // false means the job is not rescheduled.
                    jobFinished(params, false);
                }
            }
        }).start();
    }
}
