package com.weather.util;

/**
 * Text helpers for display.
 */
public final class StringUtils {
    private static final char NO_BREAK_SPACE = '\u00A0';

    private StringUtils() {
    }

    /**
     * Joins the last word to the one before it, so a wrapped line never leaves it alone.
     */
    public static String preventLineWrapOnLastWord(String text) {
        final int lastSpace = text.lastIndexOf(' ');
        return lastSpace < 0 ? text : text.substring(0, lastSpace) + NO_BREAK_SPACE + text.substring(lastSpace + 1);
    }

    /** Keeps the whole text on one line. */
    public static String replaceSpacesWithNonBreakingSpaces(String text) {
        return text.replace(' ', NO_BREAK_SPACE);
    }
}
