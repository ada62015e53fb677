/*
 * Follows a call push from delivery through forwarding to the call screen and its buttons. Each
 * test starts with the app in the background and the call screen marked inactive. It also starts
 * with the enqueued-work list empty, the ringtone playable and a fresh monitoring server that the
 * screen reports to. A push's fate is read two ways. deliverPush tells whether a notification was
 * displayed, and KeepWork.work shows what was forwarded to the job service.
 */
package com.peltanor;

import static com.peltanor.AndroidSide.app;
import static com.peltanor.AndroidSide.deliverPush;
import static com.peltanor.AndroidSide.inBackground;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Vibrator;
import android.widget.TextView;

import callsmonitoring.CallsMonitoringServer;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidSide.KeepWork.class)
public class CallPushTest {
    private CallsMonitoringServer monitoring;

    @Before
    public void setUp() throws Exception {
        // isActive is static, and several tests set it, so it is reset here to keep one test's
        // call screen from changing the next test's forwarding.
        UnlockScreenActivity.isActive = false;
        AndroidSide.KeepWork.work.clear();
        AndroidSide.knowDefaultRingtone();
        monitoring = new CallsMonitoringServer();
        UnlockScreenActivity.callsMonitoringServer = monitoring.url();
        // The background is the default. Forwarding only happens from the background, and tests
        // that need the foreground switch it themselves.
        inBackground(true);
    }

    @After
    public void tearDown() {
        monitoring.stop();
    }

    private static String callPush(long sentSecondsAgo) throws Exception {
        // "device" holds a JSON string, not a nested object. notificationSentTime is epoch seconds
        // as a string, pushed back by the given age; for example, an age of 30 gives now/1000 −
        // 30.
        return new JSONObject()
                .put("device", new JSONObject().put("title", "Front door").toString())
                .put("callNotificationId", "call-42")
                .put("notificationSentTime", String.valueOf(System.currentTimeMillis() / 1000L - sentSecondsAgo))
                .toString();
    }

    private static ActivityController<UnlockScreenActivity> callScreen(String push) {
        return Robolectric.buildActivity(UnlockScreenActivity.class,
                new Intent(app(), UnlockScreenActivity.class).putExtra("notification", push)).setup();
    }

    @Test
    public void freshCallPushInTheBackgroundIsHiddenAndForwarded() throws Exception {
        String push = callPush(0);
        // The call push is not displayed, and exactly one work item is enqueued carrying the
        // unchanged push body.
        assertFalse(deliverPush(push));
        assertEquals(1, AndroidSide.KeepWork.work.size());
        assertEquals(push, AndroidSide.KeepWork.work.get(0).getStringExtra("notification"));
    }

    @Test
    public void callPushIsHiddenButNotForwardedInTheForegroundOrWhenStale() throws Exception {
        inBackground(false);
        assertFalse(deliverPush(callPush(0)));
        inBackground(true);
        // A push sent 30 seconds earlier is already treated as stale: it is hidden and not
        // forwarded, while an age of 0 is forwarded.
        assertFalse(deliverPush(callPush(30)));
        assertTrue(AndroidSide.KeepWork.work.isEmpty());
    }

    @Test
    public void pushesThatAreNotCallsAreDisplayed() throws Exception {
        // A JSON body without call fields, and a body that isn't JSON at all, are both displayed
        // as ordinary notifications and never forwarded.
        assertTrue(deliverPush("{\"message\":\"hello\"}"));
        assertTrue(deliverPush("hello, not JSON"));
        assertTrue(AndroidSide.KeepWork.work.isEmpty());
    }

    @Test
    public void cancelIsForwardedOnlyWhileTheCallScreenIsUp() throws Exception {
        String cancel = new JSONObject().put("cancel", true).put("callNotificationId", "call-42")
                .put("notificationSentTime", String.valueOf(System.currentTimeMillis() / 1000L)).toString();
        // A cancel is always hidden. It is forwarded only once isActive says the call screen is
        // up, and its body then reaches the job unchanged.
        assertFalse(deliverPush(cancel));
        assertTrue(AndroidSide.KeepWork.work.isEmpty());
        UnlockScreenActivity.isActive = true;
        assertFalse(deliverPush(cancel));
        assertEquals(cancel, AndroidSide.KeepWork.work.get(0).getStringExtra("notification"));
    }

    @Test
    public void belowApi26TheCallGoesOutAsABroadcastToTheCallScreen() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field, so it is restored in finally; otherwise the value 25 would
        // leak into later tests in the same JVM.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            String push = callPush(0);
            deliverPush(push);
            List<Intent> broadcasts = shadowOf(app()).getBroadcastIntents();
            // The last broadcast is limited to this app's package, which keeps it inside the app.
            assertEquals(app().getPackageName(), broadcasts.get(broadcasts.size() - 1).getPackage());
            Intent service = shadowOf(app()).getNextStartedService();
            assertEquals(BackgroundService.class.getName(), service.getComponent().getClassName());
            // The started service is not run by Robolectric, so its intent handler is called
            // directly. It must then open the call screen with the same push.
            Robolectric.buildService(BackgroundService.class, service).create().get().onHandleIntent(service);
            Intent screen = shadowOf(app()).getNextStartedActivity();
            assertEquals(UnlockScreenActivity.class.getName(), screen.getComponent().getClassName());
            assertEquals(push, screen.getStringExtra("notification"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void forwardedWorkOpensTheCallScreen() throws Exception {
        String push = callPush(0);
        deliverPush(push);
        AndroidSide.runEnqueuedWork();
        Intent screen = shadowOf(app()).getNextStartedActivity();
        assertEquals(UnlockScreenActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals(push, screen.getStringExtra("notification"));
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        // Only these three flags are required; any further flags on the intent are ignored by the
        // mask.
        assertEquals(flags, screen.getFlags() & flags);
    }

    @Test
    public void callScreenShowsTheCallerRingsVibratesAndReportsTheCall() throws Exception {
        UnlockScreenActivity screen = callScreen(callPush(0)).get();
        assertEquals("Front door", ((TextView) screen.findViewById(R.id.device_title)).getText().toString());
        assertTrue(screen.ringtoneAlarm.isPlaying());
        ShadowVibrator vibrator = shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE));
        assertTrue(vibrator.isVibrating());
        // The pattern is 0 ms wait, 500 ms vibration and 1000 ms pause. The repeat index 0 loops
        // it from the start until it is stopped.
        assertArrayEquals(new long[]{0, 500, 1000}, vibrator.getPattern());
        assertEquals(0, vibrator.getRepeat());
        // The screen reports the call to the monitoring server, and the body holds the push's
        // callNotificationId.
        assertEquals("call-42", new JSONObject(monitoring.nextReceived(5)).getString("callNotificationId"));
        assertTrue(UnlockScreenActivity.isActive);
    }

    @Test
    public void callScreenWithoutADeviceShowsNoTitleAndStillRings() {
        // The push has no "device" field, so the title stays empty while the ringtone still plays.
        UnlockScreenActivity screen = callScreen("{\"callNotificationId\":\"call-42\"}").get();
        assertEquals("", ((TextView) screen.findViewById(R.id.device_title)).getText().toString());
        assertTrue(screen.ringtoneAlarm.isPlaying());
    }

    @Test
    public void acceptAndDeclineOpenTheAppAndStopRinging() throws Exception {
        // Both buttons go through the same checks, so accept and decline differ only in the
        // callAccepted value.
        for (boolean accept : new boolean[]{true, false}) {
            String push = callPush(0);
            UnlockScreenActivity screen = callScreen(push).get();
            screen.findViewById(accept ? R.id.accept_call_btn : R.id.reject_call_btn).performClick();
            Intent app = shadowOf(app()).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), app.getComponent().getClassName());
            assertEquals(push, app.getStringExtra("notification"));
            // The default is the opposite of the expected value, so the check fails if the extra
            // is missing.
            assertEquals(accept, app.getBooleanExtra("callAccepted", !accept));
            // The flags are compared exactly: NEW_TASK and REORDER_TO_FRONT, and nothing else.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, app.getFlags());
            assertFalse(screen.ringtoneAlarm.isPlaying());
            assertFalse(shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
            assertTrue(screen.isFinishing());
            assertFalse(UnlockScreenActivity.isActive);
        }
    }

    @Test
    public void destroyingTheCallScreenStopsRingingAndLetsTheNextCallThrough() throws Exception {
        ActivityController<UnlockScreenActivity> screen = callScreen(callPush(0));
        screen.pause().stop().destroy();
        assertFalse(screen.get().ringtoneAlarm.isPlaying());
        assertFalse(shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        // After destruction a fresh call is forwarded again, one work item, so destroying the
        // screen must also clear its active state.
        assertFalse(deliverPush(callPush(0)));
        assertEquals(1, AndroidSide.KeepWork.work.size());
    }

    @Test
    public void onlyACancelPushEndsTheRinging() {
        UnlockScreenActivity screen = callScreen("{\"callNotificationId\":\"call-42\"}").get();
        // A push for a different call id is not a cancel, so the screen keeps ringing and doesn't
        // finish.
        screen.onNewIntent(new Intent().putExtra("notification", "{\"callNotificationId\":\"call-43\"}"));
        assertTrue(screen.ringtoneAlarm.isPlaying());
        assertFalse(screen.isFinishing());
        // The cancel carries no call id, and it still stops the ringing and finishes the screen
        // without opening the app.
        screen.onNewIntent(new Intent().putExtra("notification", "{\"cancel\":true}"));
        assertFalse(screen.ringtoneAlarm.isPlaying());
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
