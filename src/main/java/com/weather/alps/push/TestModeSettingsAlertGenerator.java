package com.weather.alps.push;

import android.content.Context;
import android.support.annotation.Nullable;

import com.google.gson.JsonObject;
import com.weather.alps.locations.LocationManager;
import com.weather.alps.mesh.AlertUtils;
import com.weather.alps.push.alertmessages.AlertMessage;
import com.weather.alps.push.notificationdata.AlertNotificationDetails;
import com.weather.alps.push.notifications.AlertNotificationCreator;
import com.weather.dal2.locations.SavedLocation;

import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Test mode: posts made-up significant weather alerts, as if pushed (or relayed by the mesh), for
 * the first saved location. Each send returns false when there is no saved location.
 */
public final class TestModeSettingsAlertGenerator {
    private final Context context;
    private final LocationManager locationManager;
    private final boolean fromMesh;

    /**
     * @param fromMesh true to post the alerts as if they came over the mesh
     */
    public TestModeSettingsAlertGenerator(final Context context, final LocationManager locationManager, final boolean fromMesh) {
        this.context = context;
        this.locationManager = locationManager;
        this.fromMesh = fromMesh;
    }

    public boolean sendHeavyRainAlert() {
        return sendAlert(ProductType.HEAVY_RAIN);
    }

    public boolean sendThunderstormAlert() {
        return sendAlert(ProductType.THUNDERSTORM);
    }

    public boolean sendExtremeHeatAlert() {
        return sendAlert(ProductType.EXTREME_HEAT);
    }

    public boolean sendHighWindAlert() {
        return sendAlert(ProductType.HIGH_WIND);
    }

    public boolean sendDenseFogAlert() {
        return sendAlert(ProductType.DENSE_FOG);
    }

    public boolean sendExtremeColdAlert() {
        return sendAlert(ProductType.EXTREME_COLD);
    }

    public boolean sendHeavySnowfallAlert() {
        return sendAlert(ProductType.HEAVY_SNOWFALL);
    }

    public boolean sendIceAlert() {
        return sendAlert(ProductType.ICE);
    }

    private boolean sendAlert(final ProductType productType) {
        final List<SavedLocation> locations = locationManager.getFollowMeAndFixedLocations();
        if (locations.isEmpty()) {
            return false;
        }
        final SavedLocation location = locations.get(0);
        post(productType, null, location.getLat(), location.getLng());
        return true;
    }

    /**
     * Posts an alert with this text at this point; a saved location near the point gives it the
     * usual text instead.
     */
    public boolean sendGenericSignificantAlert(final ProductType productType, final String text, final String lat, final String lng) {
        post(productType, text, Double.parseDouble(lat), Double.parseDouble(lng));
        return true;
    }

    /**
     * The alert runs for six hours from now.
     */
    private void post(final ProductType productType, @Nullable final String text, final double lat, final double lng) {
        final long now = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        final JsonObject alert = new JsonObject();
        alert.addProperty("g8phenomena", productType.getProductName());
        alert.addProperty("g8lat", lat);
        alert.addProperty("g8lon", lng);
        alert.addProperty("g8eventStartGmt", now);
        alert.addProperty("g8eventEndGmt", now + TimeUnit.HOURS.toSeconds(6));
        alert.addProperty("g8iana", TimeZone.getDefault().getID());
        alert.addProperty("localizedText", text);
        AlertUtils.updateLocalizedText(context, alert, locationManager);
        AlertNotificationCreator.postNotification(context, AlertNotificationDetails.SIGNIFICANT_WEATHER, fromMesh,
                AlertMessage.fromJson(context, alert));
    }
}
