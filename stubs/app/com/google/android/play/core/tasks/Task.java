/* Stand-in for the Play in-app review library (not served by any registry): the review request always fails, so the app shows its own rate dialog. */
package com.google.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;

/** An already finished task; completion listeners are called on the main looper. */
public final class Task<T> {
    private final boolean successful;
    private final T result;

    private Task(boolean successful, T result) {
        this.successful = successful;
        this.result = result;
    }

    public static <T> Task<T> succeeded(T result) {
        return new Task<>(true, result);
    }

    public static <T> Task<T> failed() {
        return new Task<>(false, null);
    }

    public boolean isSuccessful() {
        return successful;
    }

    public T getResult() {
        if (!successful) {
            throw new IllegalStateException("The task failed");
        }
        return result;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }
}
