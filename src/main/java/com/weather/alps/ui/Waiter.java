package com.weather.alps.ui;

import io.reactivex.Single;
import io.reactivex.functions.Consumer;

/**
 * Waits for a {@link Single} on behalf of a screen and hands its result, or its error, to a callback.
 */
public interface Waiter {
    <T> void waitSingle(Single<T> single, Consumer<T> onSuccess, Consumer<Throwable> onError);
}
