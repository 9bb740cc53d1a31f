package com.weather.alps.ups.exception;

import com.weather.alps.ups.UpsLoginState;

/**
 * The call needs a login state (a session, a login) that is not there.
 */
public class IncorrectStateException extends UpsUnrecoverableException {
    public IncorrectStateException(final String message, final UpsLoginState state) {
        super(message + " state=" + state);
    }
}
