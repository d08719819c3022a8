// Stand-in for Play's update library (not served here): what the store says of the app's update.
package com.google.android.play.core.appupdate;

public class AppUpdateInfo {
    private final String packageName;
    private final int updateAvailability;
    private final int installStatus;
    private final int availableVersionCode;
    private final boolean flexibleAllowed;
    private final boolean immediateAllowed;
    private final Integer clientVersionStalenessDays;
    private final int updatePriority;
    private final long totalBytesToDownload;

    /** A snapshot of what the store says now. */
    AppUpdateInfo(String packageName) {
        this.packageName = packageName;
        updateAvailability = UpdateStore.availability;
        installStatus = UpdateStore.installStatus;
        availableVersionCode = UpdateStore.versionCode;
        flexibleAllowed = UpdateStore.flexibleAllowed;
        immediateAllowed = UpdateStore.immediateAllowed;
        clientVersionStalenessDays = UpdateStore.stalenessDays;
        updatePriority = UpdateStore.priority;
        totalBytesToDownload = UpdateStore.totalBytes;
    }

    public int updateAvailability() { return updateAvailability; }
    public int installStatus() { return installStatus; }
    public int availableVersionCode() { return availableVersionCode; }
    public String packageName() { return packageName; }
    public Integer clientVersionStalenessDays() { return clientVersionStalenessDays; }
    public int updatePriority() { return updatePriority; }
    public long totalBytesToDownload() { return totalBytesToDownload; }

    public boolean isUpdateTypeAllowed(int type) {
        // Any type other than FLEXIBLE is answered with the immediate flag here, whereas the
        // library returns false for a type it does not know.
        return type == com.google.android.play.core.install.model.AppUpdateType.FLEXIBLE ? flexibleAllowed : immediateAllowed;
    }
}
