package com.weather.alps.map;

import com.weather.util.enums.EnumConverter;
import com.weather.util.enums.ReverseEnumMap;

/** Represents the known product keys for mobile static maps. */
public enum MapProduct implements EnumConverter<MapProduct> {

    /**
     * These strings are the product keys returned by toPermanentString and looked up by fromName.
     */
    RADAR_FORECAST("radarFcst"), TEMPERATURE_FORECAST("tempFcst");

    private static final ReverseEnumMap<MapProduct> map = new ReverseEnumMap<>(MapProduct.class);

    private final String mapType;

    MapProduct(final String s) {
        this.mapType = s;
    }

    @Override
    public String toPermanentString() {
        return mapType;
    }

    /**
     * @return the MapProduct for the given name, or RADAR_FORECAST if name does not match.
     */
    public static MapProduct fromName(final String s) {
        // Names that match no product key fall back to RADAR_FORECAST, so callers always get a usable type.
        final MapProduct type = map.get(s);
        return type == null ? RADAR_FORECAST : type;
    }
}
