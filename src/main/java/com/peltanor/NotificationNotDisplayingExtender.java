/*
 * Decides, for each push that OneSignal's extender service receives, whether the library should
 * hide it, and passes fresh incoming-call or cancel payloads on to the app.
 * onNotificationProcessing parses the body as a JSON object and sorts it by its "device", "cancel"
 * and "callNotificationId" keys and by the static UnlockScreenActivity.isActive flag. It returns
 * true to keep the notification from being shown. When a call or cancel was sent within 20 seconds
 * and the app is not in the foreground, or the call screen is open, the raw body goes to
 * BackgroundJobIntentService on API 26 and up, and to a package-scoped broadcast below that.
 */
package com.peltanor;

import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationReceivedResult;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationNotDisplayingExtender extends NotificationExtenderService {
    private static final String TAG = "NOTIFICATION_EXTENDER";

    /**
     * Treats the app as foreground only when a running process named exactly like the package has
     * IMPORTANCE_FOREGROUND. A missing ActivityManager or a null process list counts as
     * background.
     */
    private boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = null;

        if(activityManager != null)
            appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            Log.i(TAG, "APP is NOT FOREGROUND");
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(packageName)) {
                Log.i(TAG, "APP IS FOREGROUND");
                return true;
            }
        }

        Log.i(TAG, "APP is NOT FOREGROUND");
        return false;
    }

    /**
     * Schedules VideoCallService under its fixed JOB_ID with no constraints on the builder, so a
     * second call replaces a pending job with that id. The View argument is not read.
     */
    public void scheduleJob(View v) {
        JobScheduler scheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
        scheduler.schedule(new JobInfo.Builder(VideoCallService.JOB_ID, new ComponentName(this, VideoCallService.class)).build());
    }

    /**
     * Accepts both objects and arrays. The caller then parses only as an object, so an array body
     * passes here, fails at the next parse, and leaves pushNotificationData null.
     */
    public boolean isJSONValid(String test) {
        try {
            new JSONObject(test);
        } catch (JSONException ex) {
            // a valid JSON array counts as well
            try {
                new JSONArray(test);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult){
        String notificationBody = receivedResult.payload.body;
        Log.i(TAG, "PREVENT CLOSE NOTIFICATION "+notificationBody);
        boolean preventCallMissedNotification = false;
        JSONObject pushNotificationData = null;

        if(isJSONValid(notificationBody)) {
            try {
                pushNotificationData = new JSONObject(notificationBody);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // hasCancel only counts while the call screen is showing, and isIncommingCall only while
        // it is not. Example: {"device":…,"cancel":…} with the screen closed makes isIncommingCall
        // true, but the cancel key keeps it out of delivery; it is still hidden through hasCallId.
        boolean hasDevice = pushNotificationData != null && pushNotificationData.has("device");
        boolean hasCancel = pushNotificationData != null && pushNotificationData.has("cancel") && UnlockScreenActivity.isActive;

        boolean isIncommingCall = hasDevice && !UnlockScreenActivity.isActive;
        boolean hasCallId = pushNotificationData != null && (pushNotificationData.has("device") || pushNotificationData.has("callNotificationId"));
        // call notifications are never displayed
        if (hasCallId) {
            preventCallMissedNotification = true;
        }

        // && binds tighter than ||, so this reads as (new call without a cancel key) or (cancel
        // while the screen is open).
        if (pushNotificationData != null && (isIncommingCall && !pushNotificationData.has("cancel") || hasCancel)) {
            Log.i(TAG, "PREVENT CLOSE NOTIFICATION");
            preventCallMissedNotification = true;
            if (pushNotificationData.has("notificationSentTime")) {
                // Device time in seconds, so notificationSentTime must be a Unix time in seconds
                // held as a string or number.
                long mobileTimestamp = System.currentTimeMillis() / 1000L;
                try {
                    long serverTimeStamp = Long.parseLong(pushNotificationData.getString("notificationSentTime"));
                    // The absolute difference tolerates clock skew both ways. Example: sent 1000,
                    // device 1012 gives 12 and is delivered; device 1025 gives 25 and is dropped,
                    // though the notification stays hidden.
                    if (Math.abs(serverTimeStamp -  mobileTimestamp) < 20L) {
                        Log.i(TAG, "CALL NOTIFICATION RECEIVED IN LESS TIME THAN 20s, SUCCESS");
                      Context context = getApplicationContext();
                      // An open call screen takes delivery even in the foreground, so a cancel can
                      // still reach it.
                      if(!isAppOnForeground(context) || UnlockScreenActivity.isActive){
                                        
                                        // From API 26 the platform limits background services and
                                        // implicit broadcasts, so that path uses a job intent
                                        // service.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                          
                                            Log.i(TAG, "Android version is 26 or higher");
                                            Intent jobIntent = new Intent(context, BackgroundJobIntentService.class);
                                            jobIntent.putExtra("notification", notificationBody);
                                            BackgroundJobIntentService.enqueueWork(context, jobIntent);
                                            
                                        } else {
                                          
                                            Log.i(TAG, "Android version is below 26 version");
                                            Intent intent = new Intent();
                                            // Below 26, a broadcast with this action, kept to
                                            // this app's package, carries the raw body.
                                            intent.setAction("com.peltanor.broadcast.VIDEO_CALL_NOTIFICATION");
                                            intent.setPackage(context.getPackageName());
                                            intent.putExtra("notification", notificationBody);
                                            sendBroadcast(intent);
                                            
                                        }
                                    }
                    } else {
                        Log.i("TIMESTAMP_COMPARE", "CALL NOTIFICATION RECEIVED IN MORE TIME 20s, PREVENT BROADCASTING TO PUSH RECEIVER");
                    }
                } catch(JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // True for any payload with "device" or "callNotificationId", or one that reached the
        // delivery branch; anything else, including a non-JSON body, returns false and is
        // displayed.
        return preventCallMissedNotification;
    }

}
