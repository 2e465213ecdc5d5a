// Stand-in for Google Play services' tasks: see OnSuccessListener.java.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/** The outcome of an asynchronous call: its listeners hear it on the main thread, once it is there. */
public class Task<TResult> {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Runnable> waiting = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    Task() {
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        return whenComplete(() -> {
            if (exception == null) listener.onSuccess(result);
        });
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        return whenComplete(() -> {
            if (exception != null) listener.onFailure(exception);
        });
    }

    private Task<TResult> whenComplete(Runnable action) {
        if (complete) main.post(action); else waiting.add(action);
        return this;
    }

    /**
     * A second completion overwrites the outcome here; Play services throws IllegalStateException
     * instead.
     */
    void complete(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
        complete = true;
        for (Runnable action : waiting) main.post(action);
        waiting.clear();
    }
}
