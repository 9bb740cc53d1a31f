package com.weather.alps.push;

/**
 * The fields an alert carries into the intent that opens the app from it; the name is the extra's
 * key.
 */
public enum AlertResponseField {
    /** The alert's {@link ProductType} product name. */
    PRODUCT("com.weather.alps.push.PRODUCT"),
    /** True when the alert came over the mesh. */
    FROM_MESH("com.weather.alps.push.FROM_MESH");

    private final String name;

    AlertResponseField(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
