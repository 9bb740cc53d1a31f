package com.weather.util.enums;

import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds the constant of an {@link EnumConverter} enum from its permanent string.
 *
 * @param <E> the enum
 */
public final class ReverseEnumMap<E extends Enum<E> & EnumConverter<E>> {
    private final Map<String, E> map = new HashMap<>();

    public ReverseEnumMap(Class<E> enumClass) {
        for (E constant : enumClass.getEnumConstants()) {
            map.put(constant.toPermanentString(), constant);
        }
    }

    /** @return the constant whose permanent string is permanentString, or null */
    @Nullable
    public E get(@Nullable String permanentString) {
        return map.get(permanentString);
    }
}
