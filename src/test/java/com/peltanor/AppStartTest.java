/*
 * Launches MainActivity in Robolectric and checks what happens at start. It checks the lock-screen
 * window flags, the React component and its launch properties, and the battery-exemption request.
 * It also checks that notifications are cleared on resume and that the three native modules answer
 * calls from JavaScript. Started activities are read from the application shadow's queue, so each
 * test drains or clears that queue before it checks for a new entry.
 */
package com.peltanor;

import static com.peltanor.AndroidSide.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.TextView;

import callsmonitoring.CallsMonitoringServer;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReactContext;
import com.lanviza.viewtree.ViewUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private static ActivityController<MainActivity> launch(Intent intent) {
        // setup() takes the activity through create, start, resume and the first visible state, so
        // the React root view already exists.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static ReactRootView rootView(MainActivity activity) {
        // The React root view is found by class anywhere under the decor view, and the first match
        // is taken.
        return (ReactRootView) ViewUtils.findViewsOfClass(activity.getWindow().getDecorView(), ReactRootView.class).get(0);
    }

    @Test
    public void launchShowsOverTheLockScreenClearsNotificationsAndAsksForBatteryExemption() {
        ActivityController<MainActivity> controller = launch(null);
        MainActivity activity = controller.get();
        int flags = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        // The window's flags are masked so only these three are compared; any other flags the
        // window carries don't matter.
        assertEquals(flags, activity.getWindow().getAttributes().flags & flags);
        assertEquals("PeltanorMobileApp", rootView(activity).getJSModuleName());
        // The first started activity is the system's battery-optimization prompt, aimed at this
        // package through a "package:" URI.
        Intent request = shadowOf(app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals("package:com.peltanor", request.getDataString());

        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.notify(7, new Notification());
        // A notification with id 7 is posted by hand, and a pause and resume must then remove
        // every notification.
        controller.pause().resume();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // Once the package is exempt, a second launch must start nothing. The earlier prompt was
        // already taken off the queue.
        shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations("com.peltanor", true);
        launch(null);
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void launchPropertiesHoldTheCallOnlyWithBothExtras() {
        // Both the "notification" and "callAccepted" extras are given, and both reach the React
        // component's launch properties unchanged.
        Bundle props = rootView(launch(new Intent(app(), MainActivity.class)
                .putExtra("notification", "{\"callNotificationId\":\"call-42\"}")
                .putExtra("callAccepted", true)).get()).getAppProperties();
        assertEquals("{\"callNotificationId\":\"call-42\"}", props.getString("notification"));
        assertTrue(props.getBoolean("callAccepted"));
        // With only one of the two extras, whichever it is, the component gets no launch
        // properties at all.
        assertNull(rootView(launch(new Intent(app(), MainActivity.class)
                .putExtra("notification", "{}")).get()).getAppProperties());
        assertNull(rootView(launch(new Intent(app(), MainActivity.class)
                .putExtra("callAccepted", false)).get()).getAppProperties());
    }

    @Test
    public void javaScriptModulesAnswerTheBrandAndOpenTheAppsScreens() throws Exception {
        launch(null);
        // This drops the battery prompt from the launch, so that later reads see only activities
        // started by the modules.
        shadowOf(app()).clearNextStartedActivities();
        ReactContext bridge = ((ReactApplication) app()).getReactNativeHost().getReactContext();

        List<Object> brand = new ArrayList<>();
        // Native methods are reached by the module's JavaScript name. The callback receives the
        // device manufacturer as its first argument.
        bridge.callNativeMethod("BrandReader", "showBrand", (com.facebook.react.bridge.Callback) args -> brand.add(args[0]));
        assertEquals(Build.MANUFACTURER, brand.get(0));

        bridge.callNativeMethod("AndroidAddToWhitelist", "addAppToWhitelist");
        Intent whitelist = shadowOf(app()).getNextStartedActivity();
        assertEquals(AddToWhitelistActivity.class.getName(), whitelist.getComponent().getClassName());
        // The flags are compared exactly: only NEW_TASK may be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, whitelist.getFlags());

        bridge.callNativeMethod("UnlockScreenReact", "showUnlockScreenActivity");
        Intent screen = shadowOf(app()).getNextStartedActivity();
        assertEquals(UnlockScreenActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, screen.getFlags());
        AndroidSide.knowDefaultRingtone();
        CallsMonitoringServer monitoring = new CallsMonitoringServer();
        UnlockScreenActivity.callsMonitoringServer = monitoring.url();
        // The screen is opened with the module's own intent, which has no "notification" extra.
        // The title is then empty, the ringtone still plays and the monitoring server gets "{}".
        UnlockScreenActivity opened = Robolectric.buildActivity(UnlockScreenActivity.class, screen).setup().get();
        assertEquals("", ((TextView) opened.findViewById(R.id.device_title)).getText().toString());
        assertTrue(opened.ringtoneAlarm.isPlaying());
        assertEquals("{}", monitoring.nextReceived(5));
        monitoring.stop();
        // The same intent has no cancel, so a repeated delivery keeps the ringing going and opens
        // nothing.
        opened.onNewIntent(screen);
        assertTrue(opened.ringtoneAlarm.isPlaying());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
