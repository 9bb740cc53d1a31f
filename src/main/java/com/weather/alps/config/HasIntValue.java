package com.weather.alps.config;

/**
 * A constant stored in preferences as an int (the test-mode mesh overrides).
 */
public interface HasIntValue {
    int getValue();
}
