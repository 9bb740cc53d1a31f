package com.weather.alps.ads.config;

/**
 * An exception thrown when an {@link AdConfig.AdSlot} is requested
 * but is not found in the configuration.
 */
public final class AdSlotNotFoundException extends Exception {
    /**
     * The constructor is package-private, so only the config package creates this checked
     * exception.
     */
    AdSlotNotFoundException(final String detailMessage) {
        super(detailMessage);
    }
}
