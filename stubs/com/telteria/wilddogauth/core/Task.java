// Stand-in for the sign-in service (not the real one): no user until signIn, then a uid and a token.
package com.telteria.wilddogauth.core;

import android.os.Handler;
import android.os.Looper;

import com.telteria.wilddogauth.core.listener.OnCompleteListener;

/** A finished task; its listeners are called later on the main looper. */
public final class Task<T> {
    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public T getResult() {
        return result;
    }

    public Task<T> addOnCompleteListener(final OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }
}
