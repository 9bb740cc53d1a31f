/*
 * Formats graph axis values as whole degrees with locale-shaped digits, after rounding with
 * Math.round, so -3.6 becomes -4. Arabic puts the right-to-left mark after the number. Farsi and
 * Urdu negatives are built as minus, mark, then the shaped absolute value, so -4 yields "-", mark,
 * shaped 4, degree sign. Any other case is formatted directly. parseObject returns its input
 * string unchanged.
 */
package com.weather.alps.widget.forecastgraph;

import com.weather.alps.util.LocaleShaping;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Locale;

final class TemperatureFormat extends Format {
    @Override
    public StringBuffer format(Object o, StringBuffer stringBuffer, FieldPosition fieldPosition) {
        int num = Math.round(((Number)o).floatValue());
        String langCode = Locale.getDefault().getLanguage();
        // '\u200f' is the right-to-left mark
        if ("ar".equals(langCode)) {
            stringBuffer.append(LocaleShaping.getNumberFormat().format(num))
                        .append('\u200f');
        } else if (num < 0 && ("fa".equals(langCode) || "ur".equals(langCode))) {
            stringBuffer.append('-')
                        .append('\u200f')
                        .append(LocaleShaping.getNumberFormat().format(Math.abs(num)));
        } else {
            stringBuffer.append(LocaleShaping.getNumberFormat().format(num));
        }
        stringBuffer.append("\u00b0");
        String string = stringBuffer.toString();
        LogUtils.d("TemperatureFormat", LoggingMetaTags.TWC_WIDGET,
                "format: language=%s, temperature=%s, \ntoString=%s, \nhex=%s, \nchars=%s",
                langCode, num, string, LocaleShaping.toHex(string), LocaleShaping.toChars(string));
        return stringBuffer;
    }

    @Override
    public Object parseObject(String s, ParsePosition parsePosition) {
        return s;
    }
}
