package com.weather.alps.map;

import com.weather.util.enums.EnumConverter;
import com.weather.util.enums.ReverseEnumMap;

/** Represents the known product keys for mobile static maps. */
public enum MapType implements EnumConverter<MapType> {

    /**
     * These strings are the product keys returned by toPermanentString and looked up by fromName.
     */
    RADAR("radarFcst"), TEMPERATURE("tempFcst");

    private static final ReverseEnumMap<MapType> map = new ReverseEnumMap<>(MapType.class);

    private final String mapType;

    MapType(final String s) {
        this.mapType = s;
    }

    @Override
    public String toPermanentString() {
        return mapType;
    }

    /**
     * @return the MapType for the given name, or RADAR if name does not match.
     */
    public static MapType fromName(final String s) {
        // Names that match no product key fall back to RADAR, so callers always get a usable type.
        final MapType type = map.get(s);
        return type == null ? RADAR : type;
    }
}
