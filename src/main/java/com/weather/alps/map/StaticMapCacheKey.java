/*
 * An immutable key describing one static map image: location, pixel size, level of detail, product
 * string and two optional time slices. The Builder takes a location and a map type, fills in
 * defaults for unset fields, and turns the map type into its permanent string when building.
 * toString gives a compact form that is handy in logs.
 */
package com.weather.alps.map;

import com.weather.commons.config.StaticMapConfig;
import com.weather.dal2.locations.SavedLocation;

public final class StaticMapCacheKey {
    private final SavedLocation location;
    private final int width;
    private final int height;
    /**
     * Level of detail. The Builder supplies 6 when none is set.
     */
    private final int lod;
    /**
     * Holds mapType.toPermanentString() rather than the MapType itself.
     */
    private final String product;
    /**
     * Boxed so it can be null when there is no time slice. toString then prints "null".
     */
    private final Long timeSlice;
    private final Long forecastTimeSlice;

    /**
     * Package-private, so code outside this package must go through Builder.
     */
    StaticMapCacheKey(final SavedLocation location, final int width, final int height, final int lod, final String product,
            final Long timeSlice, final Long forecastTimeSlice) {
        this.location = location;
        this.width = width;
        this.height = height;
        this.lod = lod;
        this.product = product;
        this.timeSlice = timeSlice;
        this.forecastTimeSlice = forecastTimeSlice;
    }

    public SavedLocation getLocation() {
        return location;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getLod() {
        return lod;
    }

    public String getProduct() {
        return product;
    }

    public Long getTimeSlice() {
        return timeSlice;
    }

    public Long getForecastTimeSlice() {
        return forecastTimeSlice;
    }

    @Override
    public String toString() {
        return "loc=" + getLocation() + ", w=" + getWidth() + ", h=" + getHeight() + ", lod=" + getLod() + ", prod=" + getProduct() + ", time="
                + getTimeSlice() + ", forecast=" + getForecastTimeSlice();
    }

    public static final class Builder {
        private final StaticMapConfig mapConfig;
        private SavedLocation location;
        private Integer width;
        private Integer height;
        private Integer levelOfDetail;
        private MapType mapType;
        private Long timeSlice;
        private Long forecastTimeSlice;

        public Builder(final StaticMapConfig config) {
            this.mapConfig = config;
        }

        public Builder location(final SavedLocation inLocation) {
            this.location = inLocation;
            return this;
        }

        public Builder mapType(final MapType inMapType) {
            this.mapType = inMapType;
            return this;
        }

        /**
         * Null fields get defaults, which are written back into the builder. For example, a
         * builder given only a location yields 400×300, lod 6, RADAR. A second build() call sees
         * the same values.
         */
        public StaticMapCacheKey build() {
            width = width == null ? 400 : width;
            height = height == null ? 300 : height;
            levelOfDetail = levelOfDetail == null ? 6 : levelOfDetail;
            mapType = mapType == null ? MapType.RADAR : mapType;
            return new StaticMapCacheKey(location, width, height, levelOfDetail, mapType.toPermanentString(), timeSlice, forecastTimeSlice);
        }
    }
}
