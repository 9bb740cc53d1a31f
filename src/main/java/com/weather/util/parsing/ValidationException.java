package com.weather.util.parsing;

/**
 * Parsed data broke a rule it must keep.
 */
public class ValidationException extends Exception {
    public ValidationException(String message) {
        super(message);
    }
}
