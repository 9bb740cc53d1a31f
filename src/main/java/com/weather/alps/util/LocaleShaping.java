package com.weather.alps.util;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Numbers in the digits of the device's language (Arabic-Indic digits for Arabic...), and dumps of
 * shaped text for logs.
 */
public final class LocaleShaping {
    private LocaleShaping() {
    }

    /** @return a whole-number format in the device's locale */
    public static NumberFormat getNumberFormat() {
        return NumberFormat.getIntegerInstance(Locale.getDefault());
    }

    /** @return the text's UTF-16 code units in hex, e.g. "0661 00b0" */
    public static String toHex(String text) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            sb.append(i == 0 ? "" : " ").append(String.format(Locale.US, "%04x", (int) text.charAt(i)));
        }
        return sb.toString();
    }

    /** @return the text's characters apart, e.g. "1 °" */
    public static String toChars(String text) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            sb.append(i == 0 ? "" : " ").append(text.charAt(i));
        }
        return sb.toString();
    }
}
