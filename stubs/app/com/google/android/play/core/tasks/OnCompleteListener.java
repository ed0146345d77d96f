/* Stand-in for the Play in-app review library (not served by any registry): the review request always fails, so the app shows its own rate dialog. */
package com.google.android.play.core.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
