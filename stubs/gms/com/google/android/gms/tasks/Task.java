/*
 * Stand-in for Google Play services' Task: not the real library. It holds a result that is
 * already known and hands it to each success listener at once.
 */
package com.google.android.gms.tasks;

import android.app.Activity;

public class Task<T> {
    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public Task<T> addOnSuccessListener(Activity activity, OnSuccessListener<? super T> listener) {
        // The listener runs at once on the calling thread and the activity is ignored, whereas
        // Play services posts listeners to the main thread.
        listener.onSuccess(result);
        return this;
    }
}
