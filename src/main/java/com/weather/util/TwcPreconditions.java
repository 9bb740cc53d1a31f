package com.weather.util;

import android.os.Looper;

/**
 * Checks of the app's own rules, failing fast like Guava's Preconditions.
 */
public final class TwcPreconditions {
    private TwcPreconditions() {
    }

    /**
     * @throws IllegalStateException when not called on the main thread
     */
    public static void checkOnMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("not on the main thread: " + Thread.currentThread().getName());
        }
    }

    /**
     * @return text
     * @throws IllegalArgumentException when text is null, empty or only white space
     */
    public static String checkNotBlank(String text) {
        if (text == null || text.trim().isEmpty()) {
            throw new IllegalArgumentException("blank: '" + text + "'");
        }
        return text;
    }

    /**
     * @return elements
     * @throws NullPointerException when elements is null or holds a null
     */
    public static <T extends Iterable<?>> T checkContainsNoNullElements(T elements) {
        int index = 0;
        for (Object element : elements) {
            if (element == null) {
                throw new NullPointerException("null element at " + index);
            }
            index++;
        }
        return elements;
    }
}
