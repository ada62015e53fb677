/*
 * Hosts the React Native root component "PeltanorMobileApp" and lets it appear over the lock
 * screen. The custom delegate runs before the React view is created. It sets window flags, copies
 * the "notification" and "callAccepted" extras from the launching intent into launch options and
 * applies the app theme. From API 23 it also asks the user to exempt the app from battery
 * optimization. onResume repeats the window flags and clears this app's notifications.
 */
package com.peltanor;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;

public class MainActivity extends ReactActivity {

    /**
     * Returns the name of the main component registered from JavaScript.
     * This is used to schedule rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        return "PeltanorMobileApp";
    }

    @Override
    protected void onResume() {
        Window window = this.getWindow();
        // Reapplied on every resume so the window shows over the keyguard and turns the screen on
        // even when the activity is brought back rather than recreated.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        NotificationManager myNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (myNotificationManager != null) {
            // Removes every notification this app has posted.
            myNotificationManager.cancelAll();
        }
        super.onResume();
    }

    /**
     * Returns an instance of `ReactActivityDelegate`. Here we are passing props.
     */
    @Override
    protected ReactActivityDelegate createReactActivityDelegate() {
        return new TestActivityDelegate(this, getMainComponentName());
    }


    public class TestActivityDelegate extends ReactActivityDelegate {

        private static final String TEST = "pushData";
        /**
         * Stays null unless both extras are present. Null launch options start the component with
         * no initial props.
         */
        private Bundle mInitialProps = null;
        @Nullable
        private final Activity mActivity;


        public TestActivityDelegate(Activity activity, String mainComponentName) {
            super(activity, mainComponentName);
            mActivity = activity;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            Window window = MainActivity.this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            final Bundle bundle = mActivity.getIntent().getExtras();

            // Both keys are required, so a missing "callAccepted" drops the notification as well.
            // getBoolean yields false when the stored value is not a boolean.
            if ((bundle != null) && bundle.containsKey("notification") && bundle.containsKey("callAccepted")) {
                mInitialProps = new Bundle();
                mInitialProps.putString("notification", bundle.getString("notification"));
                mInitialProps.putBoolean("callAccepted", bundle.getBoolean("callAccepted"));
            }

            // Applied before super.onCreate so the theme is in place when the React root view is
            // created.
            MainActivity.this.setTheme(R.style.AppTheme);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Intent intent = new Intent();
                String packageName = MainActivity.this.getPackageName();
                PowerManager pm = (PowerManager) MainActivity.this.getSystemService(Context.POWER_SERVICE);
                // The request screen is launched each time the delegate is created while the app
                // is not exempt. A null PowerManager skips it.
                if (pm != null && !pm.isIgnoringBatteryOptimizations(packageName)) {
                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + packageName));
                    MainActivity.this.startActivity(intent);
                }
            }
            // Runs last so the launch options are ready when the base delegate loads the app.
            super.onCreate(savedInstanceState);
        }


        @Override
        protected Bundle getLaunchOptions() {
            return mInitialProps;
        }
    }
}
