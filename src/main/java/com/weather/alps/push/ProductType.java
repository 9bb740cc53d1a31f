package com.weather.alps.push;

import android.support.annotation.Nullable;

/**
 * The significant weather alert products; the product name is the one alerts, their intents and
 * the UPS alert services carry.
 */
public enum ProductType {
    HEAVY_RAIN("heavyRain"),
    THUNDERSTORM("thunderstorm"),
    EXTREME_HEAT("extremeHeat"),
    HIGH_WIND("highWind"),
    DENSE_FOG("denseFog"),
    EXTREME_COLD("extremeCold"),
    HEAVY_SNOWFALL("heavySnowfall"),
    ICE("ice");

    private final String productName;

    ProductType(final String productName) {
        this.productName = productName;
    }

    public String getProductName() {
        return productName;
    }

    /**
     * @return the product with this name, or null for a null or unknown name
     */
    @Nullable
    public static ProductType fromName(@Nullable final String productName) {
        for (final ProductType productType : values()) {
            if (productType.productName.equals(productName)) {
                return productType;
            }
        }
        return null;
    }
}
