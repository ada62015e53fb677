/*
 * Full-screen incoming-call screen that appears over the lock screen, ringing and vibrating until
 * the user answers or rejects or a cancel arrives. onCreate reads the "notification" extra as JSON
 * and takes the device title and callNotificationId. It starts the ringtone and a looping
 * vibration, and posts the call id to the monitoring server on a background thread. Both buttons
 * reopen MainActivity with the original payload and a callAccepted flag, then stop the alerts and
 * finish. The static isActive flag is shared with the notification extender, which uses it to
 * decide whether to forward a cancel here; onNewIntent then ends the screen.
 */
package com.peltanor;

import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import io.reactivex.annotations.Nullable;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class UnlockScreenActivity extends ReactActivity {
    /**
     * Both are set in onCreate; the button handlers, onNewIntent and onDestroy call into them
     * without null checks, so they rely on onCreate having run.
     */
    Vibrator vibrator;
    Ringtone ringtoneAlarm;
    /**
     * Read by the notification extender to tell a new call from a cancel. Set true in onCreate and
     * set false in finishActivity and when the screen is destroyed.
     */
    public static Boolean isActive = false;
    /**
     * The calls-monitoring server that sendPost reports each arrived call to.
     */
    public static String callsMonitoringServer = "https://calls-monitoring.example";

    /**
     * Clears isActive before finish() so the extender stops routing cancels here at once, not only
     * when onDestroy runs later.
     */
    void finishActivity() {
        isActive = false;
        finish();
    }

    /**
     * The request runs on its own thread because network I/O on the main thread throws
     * NetworkOnMainThreadException. Any failure is printed and dropped, with no retry.
     */
    public void sendPost(String data) {
        Thread thread = new Thread(() -> {
            try {
                URL url = new URL(callsMonitoringServer + "/call/call-arrived");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");
                conn.setDoOutput(true);
                conn.setDoInput(true);

                JSONObject jsonParam = new JSONObject();
                // org.json's put with a null value removes the key, so a missing call id sends {}.
                jsonParam.put("callNotificationId", data);

                Log.i("UNL_POST_JSON", jsonParam.toString());
                DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                os.writeBytes(jsonParam.toString());

                os.flush();
                os.close();

                // getResponseCode is what waits for and reads the server's reply; the request
                // completes here.
                Log.i("UNL_POST_STATUS", String.valueOf(conn.getResponseCode()));
                Log.i("UNL_POST_RESPONSE", conn.getResponseMessage());

            conn.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

      thread.start();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before parsing, so the extender sees the screen as active even when the payload
        // turns out to be bad.
        isActive = true;
        String pushNotificationData = getIntent().getStringExtra("notification");
        JSONObject pushNotificationJSON = null;
        String deviceTitleString = null;
        String callNotificationId = null;
      // A missing extra or malformed JSON leaves pushNotificationJSON null; the screen still
      // rings, only without a title or call id.
      try {
            pushNotificationJSON = new JSONObject(pushNotificationData);
      } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
      }
        if (pushNotificationJSON != null) {
            Log.i("NOTIFICATION_UNL_SCREEN", "Received: " + pushNotificationJSON);
            try {
                // "device" holds a nested JSON string that is parsed again. If it is absent,
                // getString throws and the callNotificationId read in the same try is skipped too.
                JSONObject device = new JSONObject(pushNotificationJSON.getString("device"));
                if (device.has("title")) deviceTitleString = device.getString("title");

                if (pushNotificationJSON.has("callNotificationId"))  callNotificationId = pushNotificationJSON.getString("callNotificationId");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Class activityToLaunch = MainActivity.class;


        // Lets the window show above the keyguard, wake the display and keep it on while ringing.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );

        setContentView(R.layout.activity_call_incomming_v2);

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // No delay, vibrate 500 ms, pause 1000 ms; repeat index 0 loops the whole pattern until
        // cancel().
        long[] pattern = {0, 500, 1000};
        if (vibrator != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
            } else {
                vibrator.vibrate(pattern, 0);
            }
        }

        Uri ringTone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        ringtoneAlarm = RingtoneManager.getRingtone(getApplicationContext(),ringTone);
        ringtoneAlarm.play();

        // Called even when no call id was found, which posts an empty object.
        sendPost(callNotificationId);

        TextView deviceTitle = findViewById(R.id.device_title);
        if (deviceTitleString != null) deviceTitle.append(deviceTitleString);

        ImageButton acceptCallBtn = findViewById(R.id.accept_call_btn);
        acceptCallBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent launchToApp = new Intent(getApplicationContext(), activityToLaunch);
                // REORDER_TO_FRONT brings an existing MainActivity forward rather than stacking a
                // new one; NEW_TASK is needed with the application context.
                launchToApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                launchToApp.putExtra("notification", pushNotificationData);
                launchToApp.putExtra("callAccepted", true);
                startActivity(launchToApp);
                // Alerts are stopped after the launch; finishActivity then clears isActive and
                // closes the screen.
                vibrator.cancel();
                ringtoneAlarm.stop();
                finishActivity();
            }
        });

        ImageButton rejectCallBtn = findViewById(R.id.reject_call_btn);
        rejectCallBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent launchToApp = new Intent(getApplicationContext(), activityToLaunch);
                launchToApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                launchToApp.putExtra("notification", pushNotificationData);
                launchToApp.putExtra("callAccepted", false);
                startActivity(launchToApp);
                vibrator.cancel();
                ringtoneAlarm.stop();
                finishActivity();
            }
        });

    }


    /**
     * Reached when a start request lands on the existing instance, for example via SINGLE_TOP. The
     * screen closes only when "cancel" reads as boolean true; a missing key throws and hasCancel
     * stays false.
     */
    @Override
    public void onNewIntent (Intent intent){
        super.onNewIntent(intent);
        Log.i("NOTIFICATION_NEW_INT ", "----------NEW INTENT------");
        String data = intent.getStringExtra("notification");
        JSONObject pushNotificationJSON = null;
        boolean hasCancel = false;
      try {
          pushNotificationJSON = new JSONObject(data);
          hasCancel = pushNotificationJSON.getBoolean("cancel");
      } catch (JSONException | NullPointerException e) {
          e.printStackTrace();
      }
        Log.i("NOTIFICATION_UNL_SCREEN", "Received: " + pushNotificationJSON);
        Log.i("NOTIFICATION_UNL_SCREEN", "HAS Cancel: " + hasCancel);


      if (hasCancel) {
            vibrator.cancel();
            ringtoneAlarm.stop();
            finishActivity();
      }
    }

    /**
     * Back or the system can end the screen without accept, reject or cancel: stop ringing then too.
     */
    @Override
    protected void onDestroy() {
        vibrator.cancel();
        ringtoneAlarm.stop();
        // Also runs after finishActivity, so these steps repeat there; they matter when the screen
        // ends by another path.
        isActive = false;
        super.onDestroy();
    }
  /**
   * Emits eventName with params to JavaScript listeners through the device event emitter of the
   * given React context.
   */
  private void sendEvent(ReactContext reactContext,
      String eventName,
                         @Nullable WritableMap params){
                         reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);}

}
