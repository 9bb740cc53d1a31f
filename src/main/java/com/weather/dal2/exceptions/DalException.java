package com.weather.dal2.exceptions;

/**
 * A failure of the data access layer to get usable data.
 */
public class DalException extends Exception {

    public DalException(final String message) {
        super(message);
    }

    public DalException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
