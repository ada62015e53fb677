/*
 * Offers, through a dialog, to open a system-manager screen on the device that controls background
 * running for this app, then finishes. addAppToWhitelist picks the target activity path and a
 * SharedPreferences file name by platform version and reads an opt-out flag. It then either
 * finishes at once or builds the dialog. The dialog's positive button calls huaweiProtectedApps,
 * which reads the path stored in the fields and launches the screen through an am shell command
 * carrying the user serial from getUserSerial. addAppToWhitelist must therefore run before
 * huaweiProtectedApps.
 */
package com.peltanor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import com.facebook.react.ReactActivity;

import io.reactivex.annotations.Nullable;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class AddToWhitelistActivity extends ReactActivity {
    /**
     * Filled in by addAppToWhitelist and read later by huaweiProtectedApps.
     */
    String whitelistSettingsTitle, whitelistSettingsPath, whitelistSettingsLabel, whitelistSettingsURL;

    /**
     * Used as SharedPreferences file names, one per version branch, so the opt-out flag is kept
     * separately for each branch. A device that moves to API 24 or later reads a fresh file and
     * sees the dialog again.
     */
    String protectedAppsSettingsTitle = "ProtectedApps";
    String launchModeAppsSettingsTitle = "StartupAppControlActivity";

    String protectedApps = "Protected Apps";
    String launchMode = "Launch Mode";

    /**
     * No layout is set. The activity only hosts the dialog and finishes from the button or opt-out
     * paths.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addAppToWhitelist();
    }

    /*
     * On Huawei devices the system manager may keep apps from running
     * in the background unless they are whitelisted. This offers to open
     * the matching system manager screen, unless the user opted out.
     */

    public void addAppToWhitelist() {
        /*
         * The system manager activity differs by Android version:
         * com.huawei.systemmanager/.optimize.process.ProtectActivity
         * or
         * com.huawei.systemmanager/.appcontrol.activity.StartupAppControlActivity
         */
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            whitelistSettingsTitle = protectedAppsSettingsTitle;
            whitelistSettingsLabel = protectedApps;
            whitelistSettingsPath = "optimize.process.ProtectActivity";
        } else {
            whitelistSettingsTitle = launchModeAppsSettingsTitle;
            whitelistSettingsLabel = launchMode;
            whitelistSettingsPath = "appcontrol.activity.StartupAppControlActivity";
        }

        final SharedPreferences settings = getSharedPreferences(whitelistSettingsTitle, Context.MODE_PRIVATE);
        // Defaults to false, so the dialog keeps appearing until the box is ticked or no matching
        // screen is found.
        boolean skipMessage = settings.getBoolean("skipPeltanorAppSettings", false);

        if (!skipMessage) {
            final SharedPreferences.Editor editor = settings.edit();
            Intent intent = new Intent();
            // An explicit component: the package plus the version-specific class path chosen
            // above.
            intent.setClassName("com.huawei.systemmanager", String.format("com.huawei.systemmanager.%s", whitelistSettingsPath));
            // The dialog is shown only if some activity resolves the intent. Otherwise the opt-out
            // flag is stored and this launch, like later ones, finishes at once.
            if (isCallable(intent)) {
                // Built in code and handed to the dialog as its custom view. The tint is applied
                // only from API 21, since setButtonTintList exists only from Lollipop.
                AppCompatCheckBox dontShowAgain = new AppCompatCheckBox(this);
                ColorStateList colorStateList = ColorStateList.valueOf(Color.parseColor("#ffffff"));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    dontShowAgain.setButtonTintList(colorStateList);
                }
                dontShowAgain.setWidth(300);
                dontShowAgain.setTextColor(Color.WHITE);
                dontShowAgain.setText(getString(R.string.huawei_optimization_dont_show_again));
                dontShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Writes on every toggle using apply, which commits asynchronously.
                        // Unticking after ticking therefore restores false before the dialog
                        // closes.
                        editor.putBoolean("skipPeltanorAppSettings", isChecked);
                        editor.apply();
                    }
                });

                // The dialog is not cancelable, so back presses and outside taps do not dismiss
                // it; only the two buttons respond. The message is the app name, then the
                // explanation string, then a platform line separator.
                AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(getString(R.string.huawei_optimization_title))
                        .setMessage(String.format("%s %s.%n", getString(R.string.app_name), getString(R.string.huawei_optimization_message)))
                        .setView(dontShowAgain)
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.go_to_settings),
                                new DialogInterface.OnClickListener() {
                                    // Left empty because the real handler is attached after show.
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                        .setNegativeButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    // Dismisses the dialog and finishes without opening settings.
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });
                final AlertDialog dialog = builder.create();
                dialog.show();
                // The button exists only after show. Replacing its View click listener skips the
                // dialog's automatic dismiss, so the dialog stays open after the settings screen
                // opens and the user still has to tap OK.
                Button buttonYes = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                buttonYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        huaweiProtectedApps();
                    }
                });
            } else {
                // No activity resolves the screen on this device, so the opt-out flag is stored
                // and later launches finish immediately without checking again.
                editor.putBoolean("skipPeltanorAppSettings", true);
                editor.apply();
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * True when at least one activity resolves the intent under MATCH_DEFAULT_ONLY.
     */
    private boolean isCallable(Intent intent) {
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    private void huaweiProtectedApps() {
        try {
            // Builds a command that, on API 24 and later with user serial 0, ends in
            // "/.appcontrol.activity.StartupAppControlActivity --user 0". An IOException from exec
            // is ignored, and the process's output and exit code are never read, so a failed
            // launch stays silent.
            String cmd = String.format("am start -n com.huawei.systemmanager/.%s", whitelistSettingsPath);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                cmd += " --user " + getUserSerial();
            }
            Runtime.getRuntime().exec(cmd);
        } catch (IOException ignored) {
        }
    }

    /**
     * Uses reflection to call Process.myUserHandle and then UserManager.getSerialNumberForUser,
     * and returns the serial as text. It returns "" when the user service is missing, when the
     * result is null, or when any of the four caught reflection errors occurs.
     */
    private String getUserSerial() {
        //noinspection ResourceType
        Object userManager = getSystemService(Context.USER_SERVICE);
        if (null == userManager) {
            return "";
        }
        try {
            Method myUserHandleMethod = android.os.Process.class.getMethod("myUserHandle", (Class<?>[]) null);
            Object myUserHandle = myUserHandleMethod.invoke(android.os.Process.class, (Object[]) null);
            Method getSerialNumberForUser = userManager.getClass().getMethod("getSerialNumberForUser", myUserHandle.getClass());
            Long userSerial = (Long) getSerialNumberForUser.invoke(userManager, myUserHandle);
            if (userSerial != null) {
                return String.valueOf(userSerial);
            } else {
                return "";
            }
        } catch (NoSuchMethodException ignored) {
        } catch (IllegalArgumentException ignored) {
        } catch (InvocationTargetException ignored) {
        } catch (IllegalAccessException ignored) {
        }
        return "";
    }

}
