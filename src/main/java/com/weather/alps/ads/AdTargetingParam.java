/*
 * Targeting extras an ad request can carry, each paired with its short network-extras bundle key.
 */
package com.weather.alps.ads;

enum AdTargetingParam {
    PARTNER("par"), LOCALE("locale"), LANGUAGE("lang"), NO_PERSONALIZED_ADS_CONSENT("npa");

    private final String parameterKey;

    AdTargetingParam(final String parameterKey) {
        this.parameterKey = parameterKey;
    }

    public String getParameterKey() {
        return parameterKey;
    }
}
