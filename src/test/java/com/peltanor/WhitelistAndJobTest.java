/*
 * Checks the whitelisting prompt that AddToWhitelistActivity shows when the Huawei startup manager
 * screen exists. It also checks the video-call job that the extender schedules. The prompt's
 * opt-out lives in a shared-preferences file, and its positive button runs an "am start" command.
 * That command is checked through a record file whose path comes from the AM_RECORD environment
 * variable, so these tests need that variable set. The job tests wait on VideoCallService's own
 * thread, up to five seconds, for jobFinished.
 */
package com.peltanor;

import static com.peltanor.AndroidSide.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Process;
import android.os.UserManager;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowJobService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WhitelistAndJobTest {
    /**
     * The component's class name is this suffix after the package name. The recorded command uses
     * the same relative form after a slash.
     */
    private static final String HUAWEI_SCREEN = ".appcontrol.activity.StartupAppControlActivity";

    private static SharedPreferences settings() {
        return app().getSharedPreferences("StartupAppControlActivity", 0);
    }

    /**
     * Waits up to 500 × 10 ms = 5 s for the record file to appear, then returns its last line,
     * which is the most recent command.
     */
    private static String recordedAmCommand() throws Exception {
        Path record = Paths.get(System.getenv("AM_RECORD"));
        for (int i = 0; i < 500 && !Files.exists(record); i++) {
            Thread.sleep(10);
        }
        List<String> lines = Files.readAllLines(record, StandardCharsets.UTF_8);
        return lines.get(lines.size() - 1);
    }

    @Test
    public void huaweiPromptSavesTheOptOutAndOpensTheSystemManager() throws Exception {
        // The old record is deleted first, so the wait below sees only the file written by this
        // test's click.
        Files.deleteIfExists(Paths.get(System.getenv("AM_RECORD")));
        // Registering the Huawei activity is what makes the prompt appear; without it the activity
        // finishes at once.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager" + HUAWEI_SCREEN));
        AddToWhitelistActivity activity = Robolectric.buildActivity(AddToWhitelistActivity.class).setup().get();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ShadowAlertDialog shown = shadowOf(dialog);
        assertEquals(app().getString(R.string.huawei_optimization_title), shown.getTitle().toString());
        // The message is the app name, a space, the message text, a full stop and the platform
        // line separator.
        assertEquals(String.format("%s %s.%n", app().getString(R.string.app_name),
                app().getString(R.string.huawei_optimization_message)), shown.getMessage().toString());
        CheckBox dontShowAgain = (CheckBox) shown.getView();
        assertEquals(app().getString(R.string.huawei_optimization_dont_show_again), dontShowAgain.getText().toString());
        // Each toggle of the checkbox writes the preference at once, so it can be read back right
        // away with the opposite default.
        dontShowAgain.setChecked(true);
        assertTrue(settings().getBoolean("skipPeltanorAppSettings", false));
        dontShowAgain.setChecked(false);
        assertFalse(settings().getBoolean("skipPeltanorAppSettings", true));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        long serial = ((UserManager) app().getSystemService(Context.USER_SERVICE)).getSerialNumberForUser(Process.myUserHandle());
        // The command names the Huawei screen and the current user's serial number from
        // UserManager.
        assertEquals("start -n com.huawei.systemmanager/" + HUAWEI_SCREEN + " --user " + serial, recordedAmCommand());
        // The positive button leaves the dialog open and the activity running; only the negative
        // button closes it.
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The finish happens through queued work, so the looper must run before isFinishing is
        // checked.
        AndroidSide.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noPromptWhenOptedOutOrWithoutTheHuaweiScreen() {
        // No Huawei screen is registered, so the activity finishes without a dialog and records
        // the opt-out preference as true. A second launch then finishes too.
        assertTrue(Robolectric.buildActivity(AddToWhitelistActivity.class).setup().get().isFinishing());
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertTrue(settings().getBoolean("skipPeltanorAppSettings", false));
        assertTrue(Robolectric.buildActivity(AddToWhitelistActivity.class).setup().get().isFinishing());
        assertNull(ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void videoCallJobIsScheduledAndFinishesAlsoWhenRunAgainAfterAStop() throws Exception {
        // Scheduling from the extender must leave a pending job aimed at VideoCallService.
        Robolectric.buildService(NotificationNotDisplayingExtender.class).create().get().scheduleJob(null);
        List<JobInfo> pending = ((JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
        assertEquals(new ComponentName(app(), VideoCallService.class), pending.get(0).getService());

        VideoCallService job = Robolectric.buildService(VideoCallService.class).create().get();
        // onStartJob returns true because the work goes on off the calling thread; finishes then
        // waits for that thread's jobFinished.
        assertTrue(job.onStartJob(null));
        assertTrue(finishes(job));

        VideoCallService stopped = Robolectric.buildService(VideoCallService.class).create().get();
        // onStopJob also returns true. A later start on the same instance must still reach
        // jobFinished.
        assertTrue(stopped.onStopJob(null));
        stopped.onStartJob(null);
        assertTrue(finishes(stopped));
    }

    /** Waits up to 5 s for the job's thread to call jobFinished. */
    private static boolean finishes(VideoCallService job) throws InterruptedException {
        ShadowJobService shadow = shadowOf(job);
        // Polls every 10 ms, at most 500 times, and returns whatever the shadow reports at the
        // end, so a timeout gives false.
        for (int i = 0; i < 500 && !shadow.getIsJobFinished(); i++) {
            Thread.sleep(10);
        }
        return shadow.getIsJobFinished();
    }
}
