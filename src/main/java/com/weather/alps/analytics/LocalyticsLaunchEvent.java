/*
 * Builds the attribute map for the launch analytics event, recording how and where the app was
 * opened. The constructor captures the anonymous account id, the resources and the launch intent,
 * and generateEventMap then fills one ArrayMap through a fixed series of setters: user id, locale,
 * launch source from the intent, follow-me zip and state, device size, mesh toggle and location
 * availability. setLaunchIntents does most of the work: it inspects the intent's action and extras
 * in a fixed priority order and picks a single launch-source branch. It is the only step that
 * writes LAUNCH_SOURCE and SCREEN_VIEWED, so later setters never overwrite them.
 */
package com.weather.alps.analytics;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;

import com.google.common.base.Preconditions;
import com.weather.alps.ads.LaunchHistory;
import com.weather.alps.analytics.LocalyticsOTNTapEvent.CTAValue;
import com.weather.alps.analytics.LocalyticsTags.LaunchSourceTag;
import com.weather.alps.analytics.LocalyticsTags.ScreenName;
import com.weather.alps.analytics.feed.LocalyticsMainFeedTag;
import com.weather.alps.app.FlagshipApplication;
import com.weather.alps.locations.LocationUtils;
import com.weather.alps.mesh.MeshUtils;
import com.weather.alps.push.AlertResponseField;
import com.weather.alps.push.ProductType;
import com.weather.alps.ups.UpsConstants;
import com.weather.alps.widget.WidgetType;
import com.weather.dal2.locations.ActiveLocation;
import com.weather.dal2.locations.FollowMe;
import com.weather.dal2.locations.SavedLocation;
import com.weather.util.app.AbstractTwcApplication;
import com.weather.util.lbs.LbsUtils;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

import java.util.Locale;
import java.util.Map;

/**
 * Used to track metrics on how the app is launched.
 */
public final class LocalyticsLaunchEvent extends LocalyticsBaseEvent {
    
    private static final String TAG = "LocalyticsLaunchEvent";

    /**
     * Read once in the constructor, so the event keeps whatever account id existed when it was
     * created.
     */
    private final String userId;
    private final Resources resources;
    private final Intent launchIntent;

    public LocalyticsLaunchEvent(Resources resources, Intent launchIntent) {
        userId = UpsConstants.getUpsAnonAccountId();
        this.resources = resources;
        this.launchIntent = launchIntent;

    }

    /**
     * Maps the launch-history type to a label; any type other than NEW or UPGRADE gives null, and
     * the caller then leaves LAUNCH_TYPE out of the map.
     */
    private static String getLaunchString(int launchType) {
        String launchString = null;

        switch (launchType) {

        case LaunchHistory.Type.NEW:
            launchString = "first time launch";
            break;

        case LaunchHistory.Type.UPGRADE:
            launchString = "launch from upgrade";
            break;
        }

        LogUtils.d(TAG, LoggingMetaTags.TWC_LOCALYTICS, "getLaunchString: result=%s", launchString);
        return launchString;
    }

    private static String getScreenSizeString(Resources res) {
        final String deviceSizeString;
        // The mask keeps only the size bits of screenLayout. Large and xlarge count as "tablet",
        // small and normal as "phone", and an undefined size gives "unknown".
        final int screenSize = res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        switch (screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                deviceSizeString = "tablet";
                break;
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                deviceSizeString = "phone";
                break;
            default:
                deviceSizeString = "unknown";
                break;
        }
        return deviceSizeString;
    }

    /**
     * Writes the same key as setLaunchSource and adds a debug log of the chosen alert tag.
     */
    private static void setAlertSource(Map<Attribute, String> eventMap, LaunchSourceTag sourceTag) {
        eventMap.put(LaunchAttribute.LAUNCH_SOURCE,sourceTag.getTagName());
        LogUtils.d(TAG, LoggingMetaTags.TWC_LOCALYTICS, "Fired %s alert launch source", sourceTag.getTagName());
    }
    
    /**
     * Fallback used both when the intent carries no extras and when no other branch matches:
     * launcher icon as the source and front page as the first screen.
     */
    private static void setDefaultLocalyticsAttributes(Map<Attribute, String> eventMap) {
        setLaunchSource(eventMap, LaunchSourceTag.LAUNCHER_ICON);
        eventMap.put(LaunchAttribute.SCREEN_VIEWED, ScreenName.FRONT_PAGE.getName());
    }
    
    private static void setLaunchSource(Map<Attribute, String> eventMap, LaunchSourceTag launchTag) {
        eventMap.put(LaunchAttribute.LAUNCH_SOURCE, launchTag.getTagName());
    }

    private static void setFromMesh(Map<Attribute, String> eventMap, boolean fromMesh) {
        eventMap.put(LaunchAttribute.FROM_MESH,  fromMesh ?  "yes" :  "no");
    }

    /**
     * Returns null for a null widget type or one not listed here; the caller then logs a warning
     * and records no launch source.
     */
    private static LaunchSourceTag widgetToLaunchTag(WidgetType widgetType) {
        if (widgetType == null) {
            return null;
        }
        
        switch (widgetType) {
            case ONE_BY_ONE:
                return LaunchSourceTag.WIDGET_1_X_1;
            case TWO_BY_TWO:
                return LaunchSourceTag.WIDGET_2_X_2;
            case FOUR_BY_ONE:
                return LaunchSourceTag.WIDGET_4_X_1;
            case FOUR_BY_TWO:
                return LaunchSourceTag.WIDGET_4_X_2;
            case CLOCK:
                return LaunchSourceTag.WIDGET_CLOCK;
            case GRAPH:
                return LaunchSourceTag.WIDGET_GRAPH;
        }
        
        return null;
    }
    
    /**
     * Returns null for a null or unlisted product type, in which case the alert branch sets no
     * LAUNCH_SOURCE.
     */
    private static LaunchSourceTag productToLaunchTag(ProductType productType) {
        if (productType == null) {
            return null;
        }
        
        switch (productType) {
            case HEAVY_RAIN:
                return LaunchSourceTag.HEAVY_RAIN;
            case THUNDERSTORM:
                return LaunchSourceTag.THUNDERSTORM;
            case EXTREME_HEAT:
                return LaunchSourceTag.EXTREME_HEAT;
            case HIGH_WIND:
                return LaunchSourceTag.HIGH_WIND;
            case EXTREME_COLD:
                return LaunchSourceTag.EXTREME_COLD;
            case HEAVY_SNOWFALL:
                return LaunchSourceTag.HEAVY_SNOWFALL;
            case ICE:
                return LaunchSourceTag.ICE;
            case DENSE_FOG:
                return LaunchSourceTag.DENSE_FOG;
        }
        
        return null;
    }

    private void setLocale(Map<Attribute, String> eventMap, Locale locale) {
        // Language and country codes come from the default locale; getCountry gives an empty
        // string for a locale with no region.
        eventMap.put(LaunchAttribute.LANGUAGE,locale.getLanguage());
        eventMap.put(LaunchAttribute.REGION, locale.getCountry());
    }

    private void setDeviceSizeFromResources(Map<Attribute, String> eventMap) {
        String deviceSizeString = getScreenSizeString(resources);
        eventMap.put(LaunchAttribute.DEVICE_SIZE, deviceSizeString);
        
        // Orientation is recorded only for tablets, so phone and unknown-size launches have no
        // ORIENTATION entry.
        if ("tablet".equals(deviceSizeString)) {
            final int orientation = resources.getConfiguration().orientation;
            eventMap.put(LaunchAttribute.ORIENTATION, orientationToString(orientation));
        }
    }

    private void setLocationAvailable(Map<Attribute, String> eventMap, boolean locationAvailable) {
        eventMap.put(LaunchAttribute.LOCATION_AVAILABLE, locationAvailable ? "yes" : "no");
        // only tag launch location if location is available
        if (locationAvailable) {
            String launchLocation = "no";
            // The result is "yes" only when the active location's navigation index is exactly 0. A
            // null index or any other value gives "no", and the null check runs before the
            // comparison unboxes the Integer.
            Integer navIndex = ActiveLocation.getInstance().getNavigationIndex();
            if (navIndex != null) {
                launchLocation = navIndex == 0 ? "yes" : "no";
            }
            eventMap.put(LaunchAttribute.LAUNCH_LOCATION,launchLocation);
        }
    }
    
    private void setFollowMeLocation(Map<Attribute, String> eventMap) {
        // Both values default to empty strings and are filled only when LBS is available and a
        // follow-me location exists; null zip or state values from that location are also stored
        // as "".
        String zipString = "";
        String stateString = "";
        SavedLocation loc = FollowMe.getInstance().getLocation();
        if (LbsUtils.getInstance().isLbsAvailable() && (loc != null)) {
            zipString = loc.getZipCode();
            stateString = loc.getState();
        }
        eventMap.put(LocalyticsMainFeedTag.FOLLOW_ME_ZIP_CODE, zipString == null ? "" : zipString);
        eventMap.put(LocalyticsMainFeedTag.FOLLOW_ME_STATE, stateString == null ? "" : stateString);
    }
    
    private void setLaunchFromView(Map<Attribute, String> eventMap, Uri viewIntentUri) {
        // A null URI adds nothing, so a VIEW launch without a URI has no LAUNCH_SOURCE entry.
        if (viewIntentUri != null) {

            // look at the par parameter to see if this is google one box or google now,
            // if it doesn't match known tags then it is a deep link URL
            String queryParam = viewIntentUri.getQueryParameter("par");

            // Matching ignores case. A missing par parameter yields null, which matches neither
            // tag and is treated as a deep link, with the full URL logged.
            if ("google_onebox".equalsIgnoreCase(queryParam)) {
                setLaunchSource(eventMap, LaunchSourceTag.ONE_BOX);
                
            } else if ("google_nowcard".equalsIgnoreCase(queryParam)) {
                setLaunchSource(eventMap, LaunchSourceTag.NOW_CARD);
                
            } else {
                setLaunchSource(eventMap, LaunchSourceTag.DEEP_LINK);
                
                // log the URL
                eventMap.put(LaunchAttribute.DEEP_LINK_URL, viewIntentUri.toString());
            }
        }
    }

    /**
     * The first matching branch wins, in this order: VIEW action, widget extra, ongoing
     * temperature extra, ongoing mesh extra, alert product extra, PICK action, then the default.
     * An intent that carries several of these keys is classified only by the earliest one. The
     * launch type is recorded only when extras exist, because the null check returns early.
     */
    void setLaunchIntents(Map<Attribute, String> eventMap, Context context) {
        final Bundle extras;
        if (launchIntent == null || launchIntent.getExtras() == null) {
            // log with a default of Launcher Icon
            LogUtils.d(TAG, LoggingMetaTags.TWC_LOCALYTICS, "  intent or extras are null, launch beacon LAUNCHER_ICON");
            setDefaultLocalyticsAttributes(eventMap);
            return;
        }

        extras = launchIntent.getExtras();
        LogUtils.d(TAG, LoggingMetaTags.TWC_LOCALYTICS, "application resumed, intent=%s, extras=%s", launchIntent, LogUtils.bundleToString(extras));

        // log the first / upgrade launch
        String launchString = getLaunchString(LaunchHistory.getInstance().getLaunchType(context));
        if (launchString != null) {
            eventMap.put(LaunchAttribute.LAUNCH_TYPE, launchString);
        }
        
        // figure out the launch beacon that applies to this app launch
        if (Intent.ACTION_VIEW.equals(launchIntent.getAction())) {
            LogUtils.d(TAG, LoggingMetaTags.TWC_LOCALYTICS, "  VIEW intent, launch beacon ONE BOX / NOW CARD / DEEP LINK");
            // set launch source as ONE BOX / NOW CARD / DEEP LINK depending on what the par is
            setLaunchFromView(eventMap, LocationUtils.getViewIntentUri(launchIntent));
            
            // set the screen view as current, even if we're not sure it actually loaded
            final String moduleId = extras.getString("com.weather.moduleId");
            final ComponentName componentName = launchIntent.getComponent();
            
            // For example, a component short class ".Main" with moduleId "radar" gives
            // ".Main:radar". With neither present the value is an empty string, and it is still
            // stored.
            String viewedScreen = (componentName == null ? "" : componentName.getShortClassName()) + (moduleId == null ? "" : ":" + moduleId);
            eventMap.put(LaunchAttribute.SCREEN_VIEWED, viewedScreen);

        } else if (extras.containsKey("LAUNCHED_FROM_WIDGET")) {
            // handle widget launch
            LogUtils.d(TAG, LoggingMetaTags.TWC_LOCALYTICS, "  launch beacon FROM_WIDGET");
            // getInt returns -1 when the key holds a non-int value.
            final WidgetType widget = WidgetType.getWidget(extras.getInt("LAUNCHED_FROM_WIDGET", -1));
            final LaunchSourceTag launchTag = widgetToLaunchTag(widget);
            if (launchTag != null) {
                String viewedScreen = ScreenName.FRONT_PAGE.getName();
                setLaunchSource(eventMap, launchTag);
                eventMap.put(LaunchAttribute.SCREEN_VIEWED, viewedScreen);
                
            } else {
                LogUtils.w(TAG, LoggingMetaTags.TWC_LOCALYTICS, "  Unknown or null widget launch source");
            }

        } else if (extras.containsKey("com.weather.alps.otn.ON_GOING_TEMPERATURE_NOTIFICATION")) {
            // handle ongoing temperature launch
            LogUtils.d(TAG, LoggingMetaTags.TWC_LOCALYTICS, "  launch beacon BEACON_ONGOING_TEMPERATURE");
            setLaunchSource(eventMap, LaunchSourceTag.ONGOING_TEMP_ALERT);

            String cta = extras.getString("com.weather.alps.otn.CTA");
            // checkNotNull throws NullPointerException when the CTA extra does not resolve to a
            // CTAValue, so this branch requires a recognised CTA string; the stored value is that
            // CTA prefixed with "OTN_".
            final CTAValue ctaValue = Preconditions.checkNotNull(CTAValue.STATIC.fromPermanentString(cta));
            // pre-pend 'OTN' onto all CTA String sent to Launch Tags
            eventMap.put(LaunchAttribute.CTA, "OTN_" + ctaValue.toPermanentString());
            eventMap.put(LaunchAttribute.SCREEN_VIEWED, LocalyticsTags.ScreenName.FRONT_PAGE.getName());

        } else if (extras.containsKey("com.weather.alps.mesh.FROM_ONGOING_MESH")) {
            // handle ongoing mesh launch
            LogUtils.d(TAG, LoggingMetaTags.TWC_LOCALYTICS, "  launch beacon ONGOING_MESH");
            setLaunchSource(eventMap, LaunchSourceTag.ONGOING_MESH);
            eventMap.put(LaunchAttribute.SCREEN_VIEWED, LocalyticsTags.ScreenName.FRONT_PAGE.getName());

        } else if (extras.containsKey(AlertResponseField.PRODUCT.getName())) {
            // handle alert launches
            String productName = extras.getString(AlertResponseField.PRODUCT.getName());
            LogUtils.d(TAG, LoggingMetaTags.TWC_LOCALYTICS, "  extra contains product name=%s, value=%s ", AlertResponseField.PRODUCT.getName(), productName);
            // FROM_MESH is recorded even when the product is not recognised, and defaults to "no"
            // when the extra is absent. This branch sets no SCREEN_VIEWED.
            LaunchSourceTag sourceTag = productToLaunchTag(ProductType.fromName(productName));
            setFromMesh(eventMap, launchIntent.getBooleanExtra(AlertResponseField.FROM_MESH.getName(), false));
            
            if (sourceTag != null) {
                setAlertSource(eventMap, sourceTag);
                
            } else {
                LogUtils.w(TAG, LoggingMetaTags.TWC_LOCALYTICS, "  Unknown alert launch source");
            }

        } else if (Intent.ACTION_PICK.equals(launchIntent.getAction())) {
            // Facebook messenger
            LogUtils.d(TAG, LoggingMetaTags.TWC_LOCALYTICS, "  action PICK, launch beacon From FACEBOOK MESSENGER reply");

        } else {
            LogUtils.d(TAG, LoggingMetaTags.TWC_LOCALYTICS, "  launch beacon LAUNCHER_ICON");
            setDefaultLocalyticsAttributes(eventMap);
        }
    }

    /**
     * Keys of the launch event map; the string given to each constant is what getName reports as
     * the attribute name.
     */
    enum LaunchAttribute implements Attribute {
        LAUNCH_SOURCE("launch source"),
 
        USER_ID("user id"),
        LANGUAGE("language"),
        REGION("region"),
        DEVICE_SIZE("app type"),
        ORIENTATION("orientation"),
        LOCATION_AVAILABLE("LBS"),
        LAUNCH_LOCATION("current location"),
        DEEP_LINK_URL("deeplink URL"),
        LAUNCH_TYPE("launch first time"),
        SCREEN_VIEWED("first screen viewed"),
        MESH_TOGGLE_STATUS("mesh alerts toggle"),
        FROM_MESH("alert came from mesh"),
        CTA("CTA");

        private final String name;
        
        private LaunchAttribute(final String name) {
            this.name = name;
        }
        
        @Override
        public String getName() {
            return this.name;
        }
    }
    
    private void setUserId(Map<Attribute, String> eventMap) {
        eventMap.put(LaunchAttribute.USER_ID, userId);
    }

    @Override
    protected LocalyticsEvent getEvent() {
        return LocalyticsEvent.LAUNCH_SOURCE;
    }

    @Override
    protected Map<Attribute, String> generateEventMap() {
        // Every setter writes into this one map. setFollowMeLocation adds keys from
        // LocalyticsMainFeedTag alongside the LaunchAttribute keys.
        final Map<Attribute, String> eventMap = new ArrayMap<Attribute, String>();
        
        setUserId(eventMap);
        setLocale(eventMap, Locale.getDefault());
        setLaunchIntents(eventMap, AbstractTwcApplication.getAppContext());
        setFollowMeLocation(eventMap);
        setDeviceSizeFromResources(eventMap);
        setMeshEnabled(eventMap);

        // LBS availability is checked again here, separately from the check inside
        // setFollowMeLocation.
        setLocationAvailable(eventMap, LbsUtils.getInstance().isLbsAvailable());
        
        return eventMap;
    }

    private void setMeshEnabled(Map<Attribute, String> eventMap) {
        // Stored as "on" or "off", based on the application instance rather than the context
        // passed to setLaunchIntents.
        eventMap.put(LaunchAttribute.MESH_TOGGLE_STATUS, MeshUtils.isMeshEnabled(FlagshipApplication.getInstance()) ? "on" : "off");
    }

    
    /**
     * Any orientation value other than landscape or portrait, such as undefined, is reported as
     * "unknown".
     */
    private static String orientationToString(final int orientation) {
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                return "landscape";
            case Configuration.ORIENTATION_PORTRAIT:
                return "portrait";
            default:
                return "unknown";
        }
    }
}
