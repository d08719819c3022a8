// Stand-in for the store behind Play's update library (not served here). Whoever plays the host
// (an example, a test) says what the store offers; the user's answer to a started flow and the
// download of an accepted update are played through answer() and download().
package com.google.android.play.core.appupdate;

import android.app.Activity;

import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.util.ArrayList;
import java.util.List;

public class UpdateStore {
    static int availability;
    static int installStatus;
    static int versionCode;
    static boolean flexibleAllowed;
    static boolean immediateAllowed;
    static Integer stalenessDays;
    static int priority;
    static long totalBytes;
    static boolean unreachable;
    static String failureMessage;
    static final List<InstallStateUpdatedListener> listeners = new ArrayList<>();
    /** The flow waiting for the user's answer, or the accepted one: its type, or -1. */
    static int flowType;
    static int flowRequestCode;
    static boolean accepted;

    static {
        reset();
    }

    /** No update offered, no flow, no listeners. */
    public static void reset() {
        availability = UpdateAvailability.UPDATE_NOT_AVAILABLE;
        installStatus = InstallStatus.UNKNOWN;
        versionCode = 0;
        flexibleAllowed = false;
        immediateAllowed = false;
        stalenessDays = null;
        priority = 0;
        totalBytes = 0;
        unreachable = false;
        failureMessage = null;
        listeners.clear();
        flowType = -1;
        accepted = false;
    }

    public static void offer(int version, boolean flexible, boolean immediate, Integer days, int updatePriority, long bytes) {
        availability = UpdateAvailability.UPDATE_AVAILABLE;
        versionCode = version;
        flexibleAllowed = flexible;
        immediateAllowed = immediate;
        stalenessDays = days;
        priority = updatePriority;
        totalBytes = bytes;
    }

    /** The store cannot be reached: update checks fail with this message. */
    public static void unreachable(String message) {
        unreachable = true;
        failureMessage = message;
    }

    /** The request code of the flow waiting for the user's answer. */
    public static int flowRequestCode() {
        return flowRequestCode;
    }

    /** The type of the flow waiting for the user's answer or accepted, or -1. */
    public static int flowType() {
        return flowType;
    }

    public static int installStatus() {
        return installStatus;
    }

    /**
     * The user's answer on the update screen; returns the activity result that the screen gives
     * back. An accepted flexible update waits for its download; an accepted immediate one stays in
     * progress until it is downloaded and installed.
     */
    public static int answer(boolean accept) {
        if (flowType < 0 || accepted) {
            return Activity.RESULT_CANCELED;
        }
        if (!accept) {
            flowType = -1;
            return Activity.RESULT_CANCELED;
        }
        accepted = true;
        if (flowType == AppUpdateType.IMMEDIATE) {
            availability = UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS;
        }
        report(InstallStatus.PENDING, 0);
        return Activity.RESULT_OK;
    }

    /** Downloads the accepted update in the given number of parts. */
    public static void download(int parts) {
        if (!accepted || installStatus == InstallStatus.DOWNLOADED) {
            return;
        }
        for (int part = 1; part <= parts; part++) {
            report(InstallStatus.DOWNLOADING, totalBytes * part / parts);
        }
        report(InstallStatus.DOWNLOADED, totalBytes);
        if (flowType == AppUpdateType.IMMEDIATE) {
            install();
        }
    }

    /** Installs a downloaded update. */
    static void install() {
        if (installStatus != InstallStatus.DOWNLOADED) {
            return;
        }
        report(InstallStatus.INSTALLING, totalBytes);
        report(InstallStatus.INSTALLED, totalBytes);
        availability = UpdateAvailability.UPDATE_NOT_AVAILABLE;
        flowType = -1;
        accepted = false;
    }

    /** Sets the install status; a flexible update's listeners are told of it. */
    private static void report(int status, long bytes) {
        installStatus = status;
        if (flowType != AppUpdateType.FLEXIBLE) {
            return;
        }
        InstallState state = new InstallState(status, bytes, totalBytes);
        for (InstallStateUpdatedListener listener : new ArrayList<>(listeners)) {
            listener.onStateUpdate(state);
        }
    }
}
