/*
 * Keeps one alert service on the UPS server per saved location and product type, matching the
 * state the app wants. updateLocationAlertService builds the wanted service document and compares
 * it with the one the profile already holds. It calls createService to PUT the document only when
 * there is no service yet or the two differ. createService and deleteService both need the stored
 * cookie and send it in a Cookie header. On a 200 reply they store the returned Set-Cookie. On a
 * non-transient error code they clear the login state, and transport or JSON errors become
 * UpsUnrecoverableException.
 */
package com.weather.alps.ups;

import com.google.common.base.Preconditions;
import com.weather.alps.push.ProductType;
import com.weather.alps.ups.dsx.UpsProfile;
import com.weather.alps.ups.dsx.UpsService;
import com.weather.alps.ups.exception.FatalHttpResponseException;
import com.weather.alps.ups.exception.IncorrectStateException;
import com.weather.alps.ups.exception.TransientHttpResponseException;
import com.weather.alps.ups.exception.UpsUnrecoverableException;
import com.weather.dal2.locations.SavedLocation;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;
import com.weather.util.net.HttpRequest;

import java.net.HttpURLConnection;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * UPS dsx service related functionality.
 */
final class UpsServiceManager {

    private static final String LOG_TAG = "UpsServiceManager";
    /**
     * Created eagerly when the class loads, and handed out by getInstance.
     */
    private static final UpsServiceManager UPS_SERVICE_MANAGER = new UpsServiceManager();
    /**
     * Captured at construction and used for the cookie, the login state and the service URLs.
     */
    private final UpsAccountManager upsAccountManager = UpsAccountManager.getInstance();

    private UpsServiceManager() {
    }

    public static UpsServiceManager getInstance() {
        return UPS_SERVICE_MANAGER;
    }



    /**
     * createService stays true when the profile has no service for this location and type, so a
     * new id gets made. Otherwise the existing id is reused, and a PUT is sent only if the
     * documents differ. Example: the stored status is "enabled" and enabled is false, so the
     * expected status is "disabled", the documents are unequal, and the PUT goes to servicesUrl
     * plus the existing id.
     */
    void updateLocationAlertService(final UpsProfile upsProfile, final SavedLocation location, final ProductType productType, final boolean enabled) throws TransientHttpResponseException, UpsUnrecoverableException {
        boolean createService = true;

        String serviceId = null;
        final UpsService locationService = upsProfile.getLocationService(location, productType);
        if (locationService != null) {
            serviceId = locationService.getId();
            final UpsService.UpsServiceDoc serviceDoc = locationService.getDoc();
            final UpsService.UpsServiceDoc expectedServiceDoc = getServiceDoc(upsProfile, location, productType, enabled);

            // Relies on UpsServiceDoc equality, so any field that equals compares and that
            // getServiceDoc sets differently will force a rewrite.
            createService = !expectedServiceDoc.equals(serviceDoc);
        }

        if (createService) {
            createService(upsProfile, location, productType, serviceId, enabled);
        }
    }


    /**
     * A null id means a new service: the URL is the product-type base URL plus a fresh random
     * UUID. An existing id always goes to the shared servicesUrl, whatever the product type.
     */
    private String getServiceUrl(String serviceId, ProductType productType, final UpsUrls upsUrls) {
        if (serviceId == null) {
            // create a unique service id
            final String baseUpsUrl = getBaseUpsUrlForType(productType, upsUrls);
            // Reassigning the parameter only changes the local copy; the caller never sees the
            // generated id.
            serviceId = UUID.randomUUID().toString();
            return baseUpsUrl + serviceId;
        }
        return upsUrls.servicesUrl + serviceId;
    }

    private String getBaseUpsUrlForType(final ProductType productType, final UpsUrls upsUrls) {
        // Any product type not listed throws IllegalArgumentException. That exception is not one
        // of the types createService catches, so it passes straight out to the caller.
        switch(productType){
            case THUNDERSTORM:
                return upsUrls.thunderstormServiceUrl;
            case EXTREME_HEAT:
                return upsUrls.extremeHeatServiceUrl;
            case HEAVY_RAIN:
                return upsUrls.heavyRainServiceUrl;
            case HIGH_WIND:
                return upsUrls.highWindServiceUrl;
            case DENSE_FOG:
                return upsUrls.denseFogServiceUrl;
            case EXTREME_COLD:
                return upsUrls.extremeColdServiceUrl;
            case HEAVY_SNOWFALL:
                return upsUrls.heavySnowServiceUrl;
            case ICE:
                return upsUrls.iceServiceUrl;
            default:
                throw new IllegalArgumentException("No url for product type " + productType);
        }
    }

    private void createService(final UpsProfile upsProfile, final SavedLocation location, final ProductType productType, final String serviceId, final boolean enabled) throws TransientHttpResponseException, UpsUnrecoverableException {
        HttpRequest httpRequest = null;
        final String upsCookie = upsAccountManager.getUpsLoginState().getUpsCookie();
        // Checked before any URL is built or request sent, so no request goes out without a
        // cookie.
        if (upsCookie == null) {
            throw new IncorrectStateException("createService: failed.", upsAccountManager.getUpsLoginState());
        }
        // Outside the try block, so an unknown product type fails here before any connection is
        // opened.
        final String serviceUrl = getServiceUrl(serviceId, productType, upsAccountManager.getUpsUrls());

        try {
            final JSONObject json = getServiceDoc(upsProfile, location, productType, enabled).toJSON();

            // The same document used for the comparison is sent as the JSON body, with 15-second
            // read and connect timeouts.
            httpRequest = HttpRequest.put(serviceUrl)
                    .header("Cookie", upsCookie)
                    .contentType("application/json")
                    .readTimeout(15000)
                    .connectTimeout(15000)
                    .send(json.toString());
            final int responseCode = httpRequest.code();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                // The returned Set-Cookie value replaces the stored cookie. setUpsCookie stores
                // null for an empty value, so a missing header clears it.
                upsAccountManager.getUpsLoginState().setUpsCookie(httpRequest.header("Set-Cookie"));
                LogUtils.d(LOG_TAG, LoggingMetaTags.TWC_UPS, "createService: created service. type=%s, json=%s", productType, json);
            } else {
                // Transient codes leave the login state untouched, so a retry can reuse the
                // cookie. Any other code clears the login type and cookie, so later calls fail
                // with IncorrectStateException until the next login.
                if (UpsUtils.isTransient(responseCode)) {
                    throw new TransientHttpResponseException("createService: failed.", responseCode);
                } else {
                    upsAccountManager.getUpsLoginState().clear();
                    throw new FatalHttpResponseException("createService: failed.", responseCode);
                }

            }

        } catch (final HttpRequest.HttpRequestException | JSONException e) {
            throw new UpsUnrecoverableException(e);
        } finally {
            // Runs on success and on every exception. httpRequest is still null if building the
            // request threw.
            UpsUtils.safeDisconnect(httpRequest);
        }
    }

    /**
     * placeId is null when either the location or the profile is null. The last two document
     * fields are always null here.
     */
    private UpsService.UpsServiceDoc getServiceDoc(final UpsProfile upsProfile, final SavedLocation location, final ProductType productType, final boolean enabled) {
        final String placeId;
        if (location == null || upsProfile == null) {
            placeId = null;
        } else {
            placeId = upsProfile.getLocationId(location);
        }
        final String status = (enabled ? "enabled" : "disabled");
        final String appEndpoint = UpsConstants.getUpsEndPointId();
        return new UpsService.UpsServiceDoc(productType.getProductName(), placeId, status, appEndpoint, null,null);
    }


    /**
     * Deletes by id through the shared servicesUrl. The cookie is checked first, then a null
     * serviceId makes checkNotNull throw NullPointerException before any request is made.
     */
    void deleteService(final String serviceId) throws TransientHttpResponseException, UpsUnrecoverableException {
        final String upsCookie = upsAccountManager.getUpsLoginState().getUpsCookie();
        if (upsCookie == null) {
            throw new IncorrectStateException(String.format("deleteService: failed. serviceId=%s", serviceId), upsAccountManager.getUpsLoginState());
        }
        final String serviceUrl = upsAccountManager.getUpsUrls().servicesUrl + Preconditions.checkNotNull(serviceId);

        HttpRequest httpRequest = null;
        try {
            // DELETE has no body, and the request is carried out when code() reads the response.
            httpRequest = HttpRequest.delete(serviceUrl)
                    .header("Cookie", upsCookie)
                    .contentType("application/json")
                    .readTimeout(15000)
                    .connectTimeout(15000);
            final int responseCode = httpRequest.code();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                upsAccountManager.getUpsLoginState().setUpsCookie(httpRequest.header("Set-Cookie"));
                LogUtils.d(LOG_TAG, LoggingMetaTags.TWC_UPS, "deleteService: deleted service. serviceId=%s", serviceId);
            } else {
                if (UpsUtils.isTransient(responseCode)) {
                    throw new TransientHttpResponseException("deleteService: failed.", responseCode);
                } else {
                    upsAccountManager.getUpsLoginState().clear();
                    throw new FatalHttpResponseException("deleteService: failed.", responseCode);
                }
            }
        } catch (final HttpRequest.HttpRequestException e) {
            throw new UpsUnrecoverableException(e);
        } finally {
            UpsUtils.safeDisconnect(httpRequest);
        }
    }
}
