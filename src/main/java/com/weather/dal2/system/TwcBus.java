package com.weather.dal2.system;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * An Otto bus that delivers every event on the main thread: a post from another thread is handed
 * to the main looper. Subscribers may register from any thread.
 */
public final class TwcBus extends Bus {

    public TwcBus() {
        super(ThreadEnforcer.ANY, "TwcBus");
    }

    @Override
    public void post(final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.post(event);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> super.post(event));
        }
    }
}
