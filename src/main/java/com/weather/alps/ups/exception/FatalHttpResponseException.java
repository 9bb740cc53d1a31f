package com.weather.alps.ups.exception;

/**
 * UPS refused the call with a status that is not a server error.
 */
public class FatalHttpResponseException extends UpsUnrecoverableException {
    private final int responseCode;

    public FatalHttpResponseException(final String message, final int responseCode) {
        super(message + " responseCode=" + responseCode);
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
