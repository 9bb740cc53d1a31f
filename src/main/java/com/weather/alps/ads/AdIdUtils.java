package com.weather.alps.ads;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

import java.io.IOException;

/**
 * Methods around loading Google Play Services ad id.
 */
public final class AdIdUtils {

    /**
     * Returns null when ad tracking is limited or the id cannot be read, so callers must accept
     * null. Exceptions not listed in the catch propagate.
     */
    public static String getGoogleAdvertisingId(Context context){
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            // If the user has chosen to limit ad tracking, don't use their adid. Instead just provide null
            if (adInfo.isLimitAdTrackingEnabled()) {
                return null;
            }
            return adInfo.getId();
        } catch (IOException | GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            LogUtils.e("AdIdUtils", LoggingMetaTags.TWC_AD, e, "Unable to get advertising id");
        }
        return null;
    }
}
