/*
 * Works as a runnable walk-through rather than an assertion test. It starts whatever activity the
 * package manager names as the launcher entry and prints the React component, its properties, the
 * native modules and the screen's view tree. With the system property set, it then plays each push
 * through AndroidSide. For each push it prints whether it was displayed, what was forwarded and,
 * when the call screen opens, a JSON snapshot of that screen and the monitoring server's report.
 * The queue of started activities is drained after each step, so each printout shows only that
 * step's activities.
 */
package com.peltanor;

import static com.peltanor.AndroidSide.app;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.View;

import callsmonitoring.CallsMonitoringServer;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.NativeModule;
import com.lanviza.viewtree.ViewUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

/**
 * Runs the app in Robolectric as Android's launcher starts it, and prints what came up; given
 * -Dpushes=FILE (one push body a line), delivers each push with the app in the background as the
 * push service does, and prints what the app did with it. Started by name (see README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidSide.KeepWork.class)
public class Start {

    @Test
    public void start() throws Exception {
        // The launch intent is taken from the package manager instead of naming MainActivity, so
        // the run follows whatever activity the app declares.
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity main = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        ReactRootView component = (ReactRootView) ViewUtils.findViewsOfClass(
                main.getWindow().getDecorView(), ReactRootView.class).get(0);
        System.out.println("component: " + component.getJSModuleName());
        System.out.println("launch properties: " + component.getAppProperties());
        for (NativeModule module : ((ReactApplication) app()).getReactNativeHost().getReactContext().getNativeModules()) {
            System.out.println("native module: " + module.getName());
        }
        printStartedActivities();
        System.out.print("screen:\n" + ViewUtils.dumpViewTree(main.getWindow().getDecorView()));

        // Without the pushes property, only the launch is printed.
        String pushes = System.getProperty("pushes");
        if (pushes == null) {
            return;
        }
        CallsMonitoringServer monitoring = new CallsMonitoringServer();
        UnlockScreenActivity.callsMonitoringServer = monitoring.url();
        AndroidSide.knowDefaultRingtone();
        // Pushes are delivered with the process in the background, as they would reach a closed
        // app.
        AndroidSide.inBackground(true);
        for (String push : Files.readAllLines(Paths.get(pushes))) {
            // Blank lines in the file are skipped and never delivered as empty pushes.
            if (push.trim().isEmpty()) {
                continue;
            }
            System.out.println("push: " + push);
            System.out.println(AndroidSide.deliverPush(push) ? "  displayed" : "  hidden");
            for (Intent work : AndroidSide.runEnqueuedWork()) {
                System.out.println("  forwarded to BackgroundJobIntentService: " + work.getStringExtra("notification"));
            }
            // The next started activity is only peeked at, so anything other than the call screen
            // is left for printStartedActivities to report.
            Intent started = shadowOf(app()).peekNextStartedActivity();
            if (started != null && UnlockScreenActivity.class.getName().equals(started.getComponent().getClassName())) {
                // The call screen's intent is taken off the queue here, so it isn't printed a
                // second time as a started activity.
                shadowOf(app()).getNextStartedActivity();
                View screen = Robolectric.buildActivity(UnlockScreenActivity.class, started).setup().get().getWindow().getDecorView();
                DisplayMetrics display = app().getResources().getDisplayMetrics();
                // No ids are masked, and the snapshot is sized to the emulated display's pixel
                // width and height.
                System.out.println("  call screen: " + ViewUtils.buildViewTree(Collections.singletonList(screen),
                        Collections.emptySet(), display.widthPixels, display.heightPixels));
                System.out.println("  monitoring server received: " + monitoring.nextReceived(5));
            }
            printStartedActivities();
        }
        monitoring.stop();
    }

    private static void printStartedActivities() {
        // Takes entries off the queue until it is empty, so every call prints each started
        // activity exactly once.
        for (Intent started; (started = shadowOf(app()).getNextStartedActivity()) != null; ) {
            System.out.println("activity started: " + started);
        }
    }
}
