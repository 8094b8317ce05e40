/*
 * Stand-in for the Play Core task (the Play Core artifact is not served here). The stand-in's
 * tasks are already complete when they are handed out, so a listener is called at once.
 */
package com.google.android.play.core.tasks;

public class Task<T> {
    private final boolean successful;
    private final T result;

    public Task(boolean successful, T result) {
        this.successful = successful;
        this.result = result;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public T getResult() {
        return result;
    }
}
