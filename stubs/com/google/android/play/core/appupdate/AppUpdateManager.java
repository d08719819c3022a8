// Stand-in for Play's update library (not served here): the app's side of the update service,
// answered by the stand-in store in UpdateStore.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.tasks.Task;

public class AppUpdateManager {
    private final String packageName;

    AppUpdateManager(String packageName) {
        this.packageName = packageName;
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        if (UpdateStore.unreachable) {
            return new Task<>(null, new Exception(UpdateStore.failureMessage));
        }
        return new Task<>(new AppUpdateInfo(packageName), null);
    }

    public void registerListener(InstallStateUpdatedListener listener) {
        UpdateStore.listeners.add(listener);
    }

    public void unregisterListener(InstallStateUpdatedListener listener) {
        UpdateStore.listeners.remove(listener);
    }

    /** Opens the store's update screen, which waits for the user's answer (UpdateStore.answer). */
    public boolean startUpdateFlowForResult(AppUpdateInfo info, int type, Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        if (UpdateStore.unreachable) {
            throw new IntentSender.SendIntentException(UpdateStore.failureMessage);
        }
        if (!info.isUpdateTypeAllowed(type)) {
            return false;
        }
        UpdateStore.flowType = type;
        UpdateStore.flowRequestCode = requestCode;
        UpdateStore.accepted = false;
        return true;
    }

    public void completeUpdate() {
        UpdateStore.install();
    }
}
