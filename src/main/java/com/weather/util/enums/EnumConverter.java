package com.weather.util.enums;

/**
 * An enum with a string of its own for each constant, stable across renames of the constants (what
 * preferences and servers store).
 *
 * @param <E> the enum
 */
public interface EnumConverter<E extends Enum<E>> {
    /** @return the constant's stored string */
    String toPermanentString();
}
