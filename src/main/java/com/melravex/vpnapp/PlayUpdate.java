/*
 * On resume asks Play for the update state: an immediate update already in progress is resumed,
 * and a flexible one that has been downloaded is completed.
 */
package com.melravex.vpnapp;

import android.app.Activity;
import android.util.Log;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

/**
 * Checks the Play update state each time onResume runs. A flexible update whose download has
 * finished is installed with completeUpdate, and an immediate update already in progress is
 * brought back on the given activity. Failures, synchronous or from the task, are only logged.
 */
public final class PlayUpdate {
    private static final String TAG = "PlayUpdate";
    /**
     * Created once from the application context and then reused. It is package-visible so tests
     * can put a fake here; null makes the next call create a real one.
     */
    static AppUpdateManager manager;

    private PlayUpdate() {}

    public static void onResume(Activity activity) {
        try {
            if (manager == null) manager = AppUpdateManagerFactory.create(activity.getApplicationContext());
            AppUpdateManager updates = manager;
            updates.getAppUpdateInfo().addOnSuccessListener(info -> {
                // Checked first, so a finished download is completed even when an update is also
                // reported as in progress.
                if (info.installStatus() == InstallStatus.DOWNLOADED) {
                    updates.completeUpdate();
                } else if (info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    updates.startUpdateFlow(info, activity, AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE));
                }
            }).addOnFailureListener(e -> Log.w(TAG, "update check failed", e));
        } catch (Exception e) {
            Log.w(TAG, "update check unavailable", e);
        }
    }
}
