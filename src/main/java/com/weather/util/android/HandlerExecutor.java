package com.weather.util.android;

import android.os.Handler;

import java.util.concurrent.Executor;

/**
 * Runs tasks on a Handler's thread, e.g. the main thread.
 */
public final class HandlerExecutor implements Executor {
    private final Handler handler;

    public HandlerExecutor(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void execute(Runnable command) {
        handler.post(command);
    }
}
