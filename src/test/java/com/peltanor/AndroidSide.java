/*
 * Plays the platform's side and the push service's side for the app's tests. It can set the
 * process's importance, deliver a push end to end, run the enqueued job work and make the ringtone
 * playable. KeepWork's list is static and so is shared by every test in the JVM. Callers clear it
 * before each test, and runEnqueuedWork drains it.
 */
package com.peltanor;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * What Android and the push service do for the app, done in Robolectric; shared by the tests and Start.
 */
final class AndroidSide {

    /** JobScheduler keeps the work enqueued on a job, so that it can be handed to the service. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class KeepWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Enqueued intents are recorded here in order and stay until runEnqueuedWork or a caller
         * clears the list.
         */
        static final List<Intent> work = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            // The item's intent is recorded first, and then the normal shadow behaviour still
            // schedules the job.
            work.add(item.getIntent());
            return super.enqueue(job, item);
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Puts the app's process in the background (true) or the foreground. */
    static void inBackground(boolean background) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app().getPackageName();
        // CACHED counts as background and FOREGROUND as foreground. The shadow's process list is
        // replaced by this single entry.
        process.importance = background
                ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    /**
     * Delivers a push with this body as the push service does, through the push SDK's receiver and
     * the app's extender; answers whether a notification was displayed for it.
     */
    static boolean deliverPush(String body) throws InterruptedException {
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The current count is taken so that the result reflects only this push, not notifications
        // left by earlier ones.
        int shown = shadowOf(notifications).getAllNotifications().size();
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.addCategory(app().getPackageName());
        // Each push gets a fresh random id inside "custom", so that no two deliveries carry the
        // same id.
        push.putExtra("custom", "{\"i\":\"" + UUID.randomUUID() + "\"}");
        push.putExtra("alert", body);
        push.putExtra("title", "Peltanor");
        push.putExtra("pri", "10");
        app().sendOrderedBroadcast(push, null);
        // The ordered broadcast is only queued until the main looper runs. The receiver then
        // starts the extender as a service.
        idle();
        ServiceController<NotificationNotDisplayingExtender> extender = Robolectric.buildService(
                NotificationNotDisplayingExtender.class, shadowOf(app()).getNextStartedService());
        // The started service is not run by Robolectric, so the extender is created and given its
        // start command here with start id 1.
        extender.create().startCommand(0, 1);
        // The loop waits up to 500 × 10 ms = 5 s for the extender to call stopSelf, running the
        // looper each time so that posted work can finish.
        for (int i = 0; i < 500 && !shadowOf(extender.get()).isStoppedBySelf(); i++) {
            Thread.sleep(10);
            idle();
        }
        return shadowOf(notifications).getAllNotifications().size() > shown;
    }

    /** Hands the work that the app enqueued to BackgroundJobIntentService, as JobScheduler does. */
    static List<Intent> runEnqueuedWork() {
        // The queue is copied and cleared before handling, so work enqueued while handling is left
        // for the next call instead of being lost or handled twice.
        List<Intent> done = new ArrayList<>(KeepWork.work);
        KeepWork.work.clear();
        for (Intent work : done) {
            // Each intent gets a freshly created service instance, as a separate job run would.
            Robolectric.buildService(BackgroundJobIntentService.class).create().get().onHandleWork(work);
        }
        return done;
    }

    /** Makes the device's default ringtone known to the media player, and the ring volume audible. */
    static void knowDefaultRingtone() {
        ((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // The default ringtone URI is registered with a 1000 ms duration and no preparation delay,
        // so a media player set to it can prepare and play. The ring volume is set to 5 so the
        // stream isn't muted.
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource(app(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * Runs every task that is due on the main looper.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
