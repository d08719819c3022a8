// Stand-in for Play's update library (not served here): a task's failure callback.
package com.google.android.play.core.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
