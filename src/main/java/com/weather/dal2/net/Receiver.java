package com.weather.dal2.net;

/**
 * Gets the result of an asynchronous request.
 *
 * @param <T> the type of the data
 * @param <U> the type of the caller's data handed back with the result
 */
public interface Receiver<T, U> {

    void onCompletion(T data, U userData);

    void onError(Throwable e, U userData);
}
