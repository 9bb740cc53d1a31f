package com.weather.alps.push.alertmessages;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

import com.google.gson.JsonObject;
import com.weather.alps.R;
import com.weather.alps.push.ProductType;
import com.weather.alps.util.JsonUtils;

/**
 * One significant weather alert as its notification shows it: the alert's own (localised) text as
 * the title, and the name of its product.
 */
public class AlertMessage {
    private final ProductType productType;
    @Nullable
    private final String contentTitle;
    private final String presentationName;

    private AlertMessage(final ProductType productType, @Nullable final String contentTitle, final String presentationName) {
        this.productType = productType;
        this.contentTitle = contentTitle;
        this.presentationName = presentationName;
    }

    /**
     * @param alert the alert as the mesh and the push carry it: its product name in "g8phenomena",
     *              its text in "localizedText"
     * @return the alert, or null when its product is not one of the {@link ProductType}s
     */
    @Nullable
    public static AlertMessage fromJson(final Context context, final JsonObject alert) {
        final ProductType productType = ProductType.fromName(JsonUtils.getString(alert, "g8phenomena"));
        if (productType == null) {
            return null;
        }
        return new AlertMessage(productType, JsonUtils.getString(alert, "localizedText"), context.getString(getNameId(productType)));
    }

    @StringRes
    private static int getNameId(final ProductType productType) {
        switch (productType) {
            case HEAVY_RAIN:
                return R.string.alert_rain_heavy;
            case THUNDERSTORM:
                return R.string.alert_thunderstorm;
            case EXTREME_HEAT:
                return R.string.alert_heat_extreme;
            case HIGH_WIND:
                return R.string.alert_wind_high;
            case DENSE_FOG:
                return R.string.alert_fog_dense;
            case EXTREME_COLD:
                return R.string.alert_cold_extreme;
            case HEAVY_SNOWFALL:
                return R.string.alert_snow_heavy;
            case ICE:
            default:
                return R.string.alert_ice;
        }
    }

    public ProductType getProductType() {
        return productType;
    }

    /**
     * @return the alert's text: where and when
     */
    @Nullable
    public String getContentTitle() {
        return contentTitle;
    }

    public String getPresentationName() {
        return presentationName;
    }

    @DrawableRes
    public int getSmallIconDrawableId() {
        return R.drawable.notification_alert;
    }

    @DrawableRes
    public int getMeshIconDrawableId() {
        return R.drawable.notification_alert_mesh;
    }

    @Override
    public String toString() {
        return "AlertMessage{" + productType + ": " + contentTitle + '}';
    }
}
