package com.weather.alps.ups.exception;

/**
 * UPS answered with a server error (5xx): the same call may succeed later.
 */
public class TransientHttpResponseException extends Exception {
    private final int responseCode;

    public TransientHttpResponseException(final String message, final int responseCode) {
        super(message + " responseCode=" + responseCode);
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
