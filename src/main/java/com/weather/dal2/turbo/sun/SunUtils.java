/*
 * Shared conversion helpers the record classes use to read org.json values. JSON null and absent
 * keys both map to Java null, arrays become lists, and ISO-8601 strings become DateISO8601 values.
 * Raw Numbers are converted to Integer, Double or BigDecimal, with null passed through. The
 * generic getters cast without checking, so a value of the wrong type surfaces as a
 * ClassCastException where the caller stores it.
 */
package com.weather.dal2.turbo.sun;

import com.weather.util.date.DateISO8601;
import com.weather.util.parsing.Validation;
import com.weather.util.parsing.ValidationException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SunUtils {
    /**
     * True when each list's size equals count, and also when no lists are passed. A null list
     * would throw NullPointerException, but getList and getISODateList never return null.
     */
    static boolean areAllListExpectedSize(int count, List<?>... lists) {
        for (List<?> list : lists) {
            if (list.size() != count) {
                return false;
            }
        }
        return true;
    }

    private static boolean isNullOrNullJsonObject(final Object o) {
        return (o == null || JSONObject.NULL.equals(o));
    }

    /**
     * Any non-String value, such as a number, counts as unusable for a date.
     */
    private static boolean isNullOrNullJsonObjectOrNotCastableToString(final Object o) {
        return (isNullOrNullJsonObject(o) || !(o instanceof String));
    }

    /**
     * An absent array gives an immutable empty list; otherwise JSON null entries become null, so
     * callers never see JSONObject.NULL. The cast is erased, so elements are not type-checked
     * here.
     */
    static <MappedArray> List<MappedArray> getList(final JSONArray jsonArray) {
        List<MappedArray> list;
        if (jsonArray == null) {
            list = Collections.emptyList();
        } else {
            int length = jsonArray.length();
            list = new ArrayList<>(length);
            for (int i = 0; i < length; ++i) {
                Object obj = jsonArray.opt(i);
                if (isNullOrNullJsonObject(obj)) {
                    obj = null;
                }
                list.add((MappedArray) obj);
            }
        }
        return list;
    }

    static List<DateISO8601> getISODateList(final JSONArray jsonArray) {
        List<DateISO8601> list;
        if (jsonArray == null) {
            list = Collections.emptyList();
        } else {
            int length = jsonArray.length();
            list = new ArrayList<>(length);
            for (int i = 0; i < length; ++i) {
                Object obj = jsonArray.opt(i);
                final DateISO8601 d;
                if (isNullOrNullJsonObjectOrNotCastableToString(obj)) {
                    // Unusable entries still take a slot, which keeps the list as long as the
                    // array and keeps indexes aligned with the other columns.
                    d = new DateISO8601();
                } else {
                    d = new DateISO8601((String) obj);
                }
                list.add(d);
            }
        }
        return list;
    }

    static DateISO8601 getISODate(final JSONObject jsonObject, String name) {
        Object obj = jsonObject.opt(name);
        final DateISO8601 d;
        if (isNullOrNullJsonObjectOrNotCastableToString(obj)) {
            d = new DateISO8601();
        } else {
            d = new DateISO8601((String) obj);
        }
        return d;
    }

    /**
     * The caller's declared type decides the cast, and that cast is checked only at the call site.
     */
    public static  <MappedValue> MappedValue getOptValue(final JSONObject jsonObject, final String name) {
        Object result = jsonObject.opt(name);
        if (isNullOrNullJsonObject(result)) {
            result = null;
        }
        return (MappedValue) result;
    }

    /**
     * Passes the looked-up value through Validation.validateNotNull, which is declared to throw
     * ValidationException.
     */
    static  <MappedValue> MappedValue getNotNullValue(final JSONObject jsonObject, final String name) throws
                                                                                                      ValidationException {
        return Validation.validateNotNull(name, getOptValue(jsonObject, name));
    }

    static Double getDouble(final Number number) {
        Double d = null;
        if (number != null) {
            d = number.doubleValue();
        }
        return d;
    }

    /**
     * intValue() truncates toward zero: 7.9 gives 7 and -3.9 gives -3; a long beyond int range
     * wraps.
     */
    public static Integer getInt(final Number number) {
        Integer i = null;
        if (number != null) {
            i = number.intValue();
        }
        return i;
    }

    static BigDecimal getBigDecimal(final Number number) {
        BigDecimal bigDecimal = null;
        if (number != null) {
            bigDecimal = BigDecimal.valueOf(number.doubleValue());
        }
        return bigDecimal;
    }

}
