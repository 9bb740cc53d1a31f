package com.weather.util.parsing;

/**
 * Checks of parsed data that throw {@link ValidationException}, a checked exception, so a parser turns
 * bad data into a failed parse rather than a crash.
 */
public final class Validation {
    private Validation() {
    }

    /**
     * @param name what is checked, for the message
     * @throws ValidationException when condition is false
     */
    public static void validateTrue(String name, boolean condition) throws ValidationException {
        if (!condition) {
            throw new ValidationException(name + " is not valid");
        }
    }

    /**
     * @return value
     * @throws ValidationException when value is null
     */
    public static <T> T validateNotNull(String name, T value) throws ValidationException {
        if (value == null) {
            throw new ValidationException(name + " is null");
        }
        return value;
    }
}
