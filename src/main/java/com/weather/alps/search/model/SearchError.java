/*
 * Integer codes for a search outcome; values() returns a fresh copy of both codes on each call.
 */
package com.weather.alps.search.model;

public final class SearchError {

    protected SearchError() {
    }

    public static final int VALID = 1;
    public static final int NO_CONNECTIVITY = 2;

    private static final int[] VALUES = {VALID, NO_CONNECTIVITY};

    public static int[] values() {
        return VALUES.clone();
    }

}
