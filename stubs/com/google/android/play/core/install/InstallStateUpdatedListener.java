// Stand-in for Play's update library (not served here): receives a flexible update's states.
package com.google.android.play.core.install;

public interface InstallStateUpdatedListener {
    void onStateUpdate(InstallState state);
}
