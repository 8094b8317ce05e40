/*
 * Stand-in for the Play Core task listener (the Play Core artifact is not served here).
 */
package com.google.android.play.core.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
