package com.weather.alps.lifecycle;

/**
 * A delegate with nothing to do.
 */
public final class NoopLifecycleDelegate implements LifecycleDelegate {
    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }
}
