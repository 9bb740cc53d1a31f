package com.weather.alps.map;

import android.graphics.PointF;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.weather.alps.config.ConfigPrefs;
import com.weather.dal2.locations.SavedLocation;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

/**
 * Static map helpers: the image URL, and where a point falls on the image.
 */
public final class MapUtils {

    private MapUtils() {
    }

    /**
     * Builds the URL of a static map image centred on a location: 400 x 300 pixels, at a level of
     * detail (zoom, default 6) and for a product (default radar).
     */
    public static final class StaticMapUrlBuilder {
        private static final int WIDTH = 400;
        private static final int HEIGHT = 300;

        private final SavedLocation location;
        private final String baseUrl;
        private MapProduct product = MapProduct.RADAR_FORECAST;
        private int levelOfDetail = 6;

        public StaticMapUrlBuilder(final SavedLocation location, final String baseUrl) {
            this.location = location;
            this.baseUrl = baseUrl;
        }

        public StaticMapUrlBuilder product(final MapProduct product) {
            this.product = product;
            return this;
        }

        public StaticMapUrlBuilder levelOfDetail(final int levelOfDetail) {
            this.levelOfDetail = levelOfDetail;
            return this;
        }

        /**
         * @return e.g. "{baseUrl}?geocode=33.75,-84.39&lod=6&product=radarFcst&w=400&h=300", on the
         * test-mode server (ConfigPrefs CONFIG_SERVER) when one is set
         */
        public String build() {
            final String server = ConfigPrefs.getInstance().getString(ConfigPrefs.Keys.CONFIG_SERVER, null);
            return Uri.parse(server == null ? baseUrl : server + Uri.parse(baseUrl).getPath()).buildUpon()
                    .appendQueryParameter("geocode", location.getLatLong())
                    .appendQueryParameter("lod", String.valueOf(levelOfDetail))
                    .appendQueryParameter("product", product.toPermanentString())
                    .appendQueryParameter("w", String.valueOf(WIDTH))
                    .appendQueryParameter("h", String.valueOf(HEIGHT))
                    .build().toString();
        }
    }

    /**
     * Places a point on a map image shown at imgW x imgH pixels.
     *
     * @param boundsHeader the map's "Bounds" header: "north,west,south,east" in degrees, the
     *                     latitudes of the image's top and bottom edges and the longitudes of its
     *                     left and right edges (Web Mercator, so x follows the longitude and y the
     *                     Mercator latitude)
     * @return the point in pixels from the top left, or null when the header can't be read or the
     * point is off the image
     */
    @Nullable
    public static PointF getPinCoordinates(final int imgW, final int imgH, final String boundsHeader, final double lat, final double lng) {
        final double north;
        final double west;
        final double south;
        final double east;
        try {
            final String[] bounds = boundsHeader.split(",");
            north = Double.parseDouble(bounds[0].trim());
            west = Double.parseDouble(bounds[1].trim());
            south = Double.parseDouble(bounds[2].trim());
            east = Double.parseDouble(bounds[3].trim());
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            LogUtils.w("MapUtils", LoggingMetaTags.TWC_MAP, "getPinCoordinates: bad bounds %s", boundsHeader);
            return null;
        }
        final double x = (lng - west) / (east - west) * imgW;
        final double y = (mercator(north) - mercator(lat)) / (mercator(north) - mercator(south)) * imgH;
        if (x < 0 || x > imgW || y < 0 || y > imgH) {
            LogUtils.d("MapUtils", LoggingMetaTags.TWC_MAP, "getPinCoordinates: %s,%s is off the map %s", lat, lng, boundsHeader);
            return null;
        }
        return new PointF((float) x, (float) y);
    }

    /**
     * @return the Web Mercator y of a latitude (radians of the projection, growing northward)
     */
    private static double mercator(final double lat) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
    }
}
