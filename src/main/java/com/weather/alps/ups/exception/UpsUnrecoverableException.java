package com.weather.alps.ups.exception;

/**
 * A UPS call failed in a way that retrying the same call will not mend.
 */
public class UpsUnrecoverableException extends Exception {
    public UpsUnrecoverableException(final String message) {
        super(message);
    }

    public UpsUnrecoverableException(final Throwable cause) {
        super(cause);
    }
}
