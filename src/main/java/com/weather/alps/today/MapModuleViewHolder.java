/*
 * Shows a static map image for a saved location, with two buttons that switch between radar and
 * temperature products, a long press that cycles the level of detail, and a link that opens the
 * mobile web map. The product and detail level are kept in TwcPrefs; every button or long press
 * writes the preference and calls updateContents again, which restyles the buttons, rebuilds the
 * link and calls loadMap once the thumbnail has a size. loadMap builds the image URL, drops a
 * repeat of the same URL within five seconds, otherwise cancels the prior call, and hands a new
 * one to makeCall. MapResponseCallback holds the holder weakly, decodes the image, places the pin
 * from the "Bounds" header, and on failure retries once from cache before showing the no-map view.
 */
package com.weather.alps.today;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.base.Preconditions;
import com.weather.alps.R;
import com.weather.alps.config.AppConfig;
import com.weather.alps.map.MapFetcher;
import com.weather.alps.map.MapProduct;
import com.weather.alps.map.MapUtils;
import com.weather.alps.settings.testmode.TestModeUtils;
import com.weather.alps.ui.FixedAspectRatioImageView;
import com.weather.alps.util.WebUrlUtils;
import com.weather.dal2.locations.SavedLocation;
import com.weather.util.TwcPreconditions;
import com.weather.util.device.LocaleUtil;
import com.weather.util.log.LogUtil;
import com.weather.util.log.LoggingMetaTags;
import com.weather.util.prefs.Prefs;
import com.weather.util.prefs.TwcPrefs;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Map thumbnail with radar/temperature selection and a link to the mobile web map.
 */
final class MapModuleViewHolder extends RecyclerView.ViewHolder {

    /**
     * These views are read and changed by MapResponseCallback on whatever holder its weak
     * reference still resolves to.
     */
    final FixedAspectRatioImageView mapThumbnail;
    final View noMapDataView;
    final ProgressBar mapLoadingProgressBar;
    final ImageView mapPin;
    final TextView warning;

    private final ImageButton weatherMapSelector;
    private final ImageButton temperatureMapSelector;

    /**
     * Set by updateContents for a non-null location and cleared by noMapAvailable; the click
     * listener reads it at click time, so after a failed load the link does nothing.
     */
    private Uri browserUri;
    private final LinearLayout openInBrowser;

    /**
     * The latest request. loadMap compares new requests against it to drop duplicates or cancel
     * the prior one.
     */
    private Call<ResponseBody> mapImageCall;
    /**
     * Uptime in milliseconds when makeCall last enqueued, or -1 before any call; loadMap measures
     * its five-second duplicate window from it.
     */
    private long mapImageCallTime = -1;

    MapModuleViewHolder(View mapModuleView) {
        super(mapModuleView);
        mapThumbnail = Preconditions.checkNotNull(mapModuleView.findViewById(R.id.map_thumb));
        mapThumbnail.setAspectRatio(4, 3);
        noMapDataView = Preconditions.checkNotNull(mapModuleView.findViewById(R.id.noMapData));
        mapLoadingProgressBar = (ProgressBar) mapModuleView.findViewById(R.id.mapLoadingProgressBar);
        weatherMapSelector = (ImageButton)  mapModuleView.findViewById(R.id.weatherMapSelection);
        temperatureMapSelector = (ImageButton)  mapModuleView.findViewById(R.id.temperatureMapSelection);
        openInBrowser = (LinearLayout) mapModuleView.findViewById(R.id.more_cta_layout);
        mapPin = (ImageView) mapModuleView.findViewById(R.id.mapPin);
        warning = (TextView) mapModuleView.findViewById(R.id.warning);
        // Applied here and again on each non-null bind, so a changed config flag is picked up the
        // next time updateContents runs.
        setCtaVisibility();
    }

    private void setCtaVisibility() {
        openInBrowser.setVisibility(AppConfig.isMapCtaEnabled()? View.VISIBLE : View.GONE);
    }

    /** Query string params appended to the mobile web map URL
     */
    private Map<String, String> getQsParams(MapProduct mapProduct) {
        // The returned map holds two or three entries, so a small-footprint ArrayMap is enough.
        Map<String, String> qsMap = new ArrayMap<>();
        qsMap.put("animation", "true");

        // TEMPERATURE_FORECAST gives animation=true and layers=temps; RADAR_FORECAST and any other
        // product fall to the default branch and give animation=true, layers=radar and
        // series=projected.
        switch (mapProduct) {
            case TEMPERATURE_FORECAST:
                qsMap.put("layers", "temps");
                break;
            case RADAR_FORECAST:
            default:
                qsMap.put("layers", "radar");
                qsMap.put("series", "projected");
                break;
        }
        return qsMap;
    }

    /**
     * Update the map image.
     * @param location the location that the map is shown for
     */
    public void updateContents(SavedLocation location) {
        // Views and click listeners are changed below, so the call is checked to be on the main
        // thread.
        TwcPreconditions.checkOnMainThread();
        LogUtil.d("MapModuleViewHolder", LoggingMetaTags.TWC_MAP, "updateContents: location=%s", location);

        final Context context = this.mapThumbnail.getContext();

        // An unset preference falls back to radar; the buttons are styled before the null check,
        // so a null location still shows the current selection.
        final MapProduct mapProduct = MapProduct.fromName(TwcPrefs.getInstance().getString(TwcPrefs.Keys.MAP_TYPE, MapProduct.RADAR_FORECAST.toPermanentString()));
        configureMapTypeButtons(context, mapProduct);

        if (location == null) {
            noMapAvailable();
        } else {
            setCtaVisibility();
            // Listeners are registered again on every bind and capture this location; each click
            // stores the choice and rebinds, which reloads the map with the new product.
            weatherMapSelector.setOnClickListener(view -> {
                TwcPrefs.getInstance().edit().putString(TwcPrefs.Keys.MAP_TYPE, MapProduct.RADAR_FORECAST.toPermanentString()).apply();
                updateContents(location);
            });

            temperatureMapSelector.setOnClickListener(view -> {
                TwcPrefs.getInstance().edit().putString(TwcPrefs.Keys.MAP_TYPE, MapProduct.TEMPERATURE_FORECAST.toPermanentString()).apply();
                updateContents(location);
            });

            mapThumbnail.setOnLongClickListener(v -> {
                final Prefs<TwcPrefs.Keys> prefs = TwcPrefs.getInstance();
                // From the default 6 the detail level runs 8, 10, 12, then wraps to 4; a stored
                // odd value such as 11 goes to 13 and then wraps to 4.
                final int oldMapLod = prefs.getInt(TwcPrefs.Keys.MAP_LOD, 6);
                // cycle the level of detail: step up by 2 until 12, then wrap to 4
                final int newMapLod = oldMapLod < 12 ? oldMapLod + 2 : 4;
                prefs.edit().putInt(TwcPrefs.Keys.MAP_LOD, newMapLod).apply();
                LogUtil.d("MapModuleViewHolder", LoggingMetaTags.TWC_MAP, "oldMapLod=%s, newMapLod=%s", oldMapLod, newMapLod);
                updateContents(location);
                return true; // consumed the click
            });

            // attach the location-sensitive intent to our "read more" link
            this.browserUri = WebUrlUtils.getUri("radar", location.getLatLong(), LocaleUtil.getLocale(), context.getString(R.string.mobile_web_url, "maps"), getQsParams(mapProduct));
            // The listener reads browserUri when clicked, not when registered, so clearing the
            // field later turns the link off.
            openInBrowser.setOnClickListener(v -> {
                if (this.browserUri != null) {
                    context.startActivity(WebUrlUtils.getIntent(browserUri));
                }
            });

            // The callback keeps only this weak reference, so a pending response does not keep the
            // holder alive; every use of it checks for null.
            final WeakReference<MapModuleViewHolder> weakHolder = new WeakReference<>(this);
            // Before the first layout the thumbnail is 0 by 0, and the response callback needs its
            // real size to place the pin, so loading waits for layout.
            if (mapThumbnail.getWidth() > 0 && mapThumbnail.getHeight() > 0) {
                loadMap(location, weakHolder);
            } else {
                mapThumbnail.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        loadMap(location, weakHolder); // the listener removes itself after the first layout
                        mapThumbnail.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
            }
        }
    }

    /**
     * Both preferences are read again here, so a load deferred until layout uses the values
     * current at that moment.
     */
    void loadMap(SavedLocation currentLocation, WeakReference<MapModuleViewHolder> weakHolder) {
        final Prefs<TwcPrefs.Keys> prefs = TwcPrefs.getInstance();
        final MapProduct mapProduct = MapProduct.fromName(prefs.getString(TwcPrefs.Keys.MAP_TYPE, MapProduct.RADAR_FORECAST.toPermanentString()));
        final int mapLod = prefs.getInt(TwcPrefs.Keys.MAP_LOD, 6);

        final Context context = this.mapThumbnail.getContext();

        final String mapUrl = new MapUtils.StaticMapUrlBuilder(currentLocation, context.getString(R.string.twc_web_base_url))
                .product(mapProduct)
                .levelOfDetail(mapLod)
                .build();

        // For the same URL within 5000 ms, return without touching the views. Otherwise a prior
        // call that is not yet cancelled is cancelled, whether or not it was enqueued.
        final boolean haveOldRequest = mapImageCall != null;
        if (haveOldRequest) {
            final String url = mapImageCall.request().url().toString();
            final boolean haveStartedOldRequest = mapImageCall.isExecuted();
            final boolean sameUrl = mapUrl.equals(url);
            // With a previous call at uptime 10000, a request at 13000 counts as recent (3000 <
            // 5000) but one at 15000 does not; a skipped duplicate leaves the views as the earlier
            // call left them.
            final boolean recentRequest = SystemClock.uptimeMillis() - mapImageCallTime < 5000L;

            if (sameUrl && recentRequest) {
                // skip a request for the same url made within the last few seconds
                LogUtil.d("MapModuleViewHolder", LoggingMetaTags.TWC_MAP, "loadMap: ignoring duplicate mapImageCall=%s, url=%s, executed=%s", mapImageCall, url, haveStartedOldRequest);
                return;
            } else if (!mapImageCall.isCanceled()) {
                LogUtil.d("MapModuleViewHolder", LoggingMetaTags.TWC_MAP, "loadMap: cancelling incomplete prior mapImageCall=%s, url=%s", mapImageCall, url);
                // Cancelling makes that call's callback report a failure later; by then makeCall
                // has replaced mapImageCall, so onFailure ignores it.
                mapImageCall.cancel();
            }
        }

        // Shows the progress bar and hides the image, pin and no-data view until the response
        // arrives.
        mapIsLoading();

        final double lat = currentLocation.getLat();
        final double lng = currentLocation.getLng();
        LogUtil.d("MapModuleViewHolder", LoggingMetaTags.TWC_MAP, "loadMap: lat=%s, lng=%s", lat, lng);

        Callback<ResponseBody> callback = new MapResponseCallback(weakHolder, lat, lng);

        // The first attempt goes to the network; only the retry in onFailure asks for a cache-only
        // response.
        final boolean cacheOnly = false;
        makeCall(mapUrl, callback, cacheOnly);
    }

    /**
     * Called by loadMap and by the retry in onFailure; it replaces mapImageCall and its timestamp
     * before enqueuing, so later duplicate checks and the stale-call check in onFailure see the
     * newest request.
     */
    void makeCall(String mapUrl, Callback<ResponseBody> callback, boolean cacheOnly) {
        final MapFetcher.MapWebService mapWebService = MapFetcher.getInstance().getStaticMapWebService();
        mapImageCall = cacheOnly ? mapWebService.getStaticMapCacheOnly(mapUrl) : mapWebService.getStaticMap(mapUrl);
        mapImageCallTime = SystemClock.uptimeMillis();
        mapImageCall.enqueue(callback);
    }

    /**
     * INVISIBLE rather than GONE keeps each view's space, so the item does not change size while
     * loading.
     */
    private void mapIsLoading() {
        mapLoadingProgressBar.setVisibility(View.VISIBLE);
        noMapDataView.setVisibility(View.INVISIBLE);
        mapThumbnail.setVisibility(View.INVISIBLE);
        mapPin.setVisibility(View.INVISIBLE);
    }

    /**
     * Indicate that the map could not be displayed.
     */
    void noMapAvailable() {
        mapLoadingProgressBar.setVisibility(View.INVISIBLE);
        noMapDataView.setVisibility(View.VISIBLE);
        mapThumbnail.setVisibility(View.INVISIBLE);
        mapPin.setVisibility(View.INVISIBLE);
        // Clearing the link target makes the "more" link do nothing until the next bind with a
        // location.
        browserUri = null;
    }

    private void configureMapTypeButtons(Context context, MapProduct mapProduct) {
        // The selected product's button is white at full opacity; the other is tinted black at 25%
        // opacity.
        final int mapControlColor = context.getResources().getColor(R.color.white);
        final float defaultOpacity = 1.0f;
        final float darkenedOpacity = 0.25f;

        switch (mapProduct) {
            case TEMPERATURE_FORECAST:
                this.weatherMapSelector.setColorFilter(Color.BLACK);
                ViewCompat.setAlpha(this.weatherMapSelector, darkenedOpacity);

                this.temperatureMapSelector.setColorFilter(mapControlColor);
                ViewCompat.setAlpha(this.temperatureMapSelector, defaultOpacity);

                break;
            case RADAR_FORECAST:
            default:
                this.weatherMapSelector.setColorFilter(mapControlColor);
                ViewCompat.setAlpha(this.weatherMapSelector, defaultOpacity);

                this.temperatureMapSelector.setColorFilter(Color.BLACK);
                ViewCompat.setAlpha(this.temperatureMapSelector, darkenedOpacity);

                break;
        }
    }

    @Override
    public String toString() {
        return "MapModuleViewHolder{" +
                ", mapThumbnail=" + mapThumbnail +
                ", noMapDataView=" + noMapDataView +
                ", weatherMapSelector=" + weatherMapSelector +
                ", temperatureMapSelector=" + temperatureMapSelector +
                ", openInBrowser=" + openInBrowser +
                ", browserUri=" + browserUri +
                '}';
    }

    /**
     * Being a static nested class, it keeps no implicit reference to the holder, only the weak one
     * passed in.
     */
    private static final class MapResponseCallback implements Callback<ResponseBody> {
        private final WeakReference<MapModuleViewHolder> weakHolder;

        private final double latitude;
        private final double longitude;
        /**
         * One instance serves the first attempt and the cache retry, because onFailure passes
         * itself to makeCall; the flag therefore carries over to the second failure.
         */
        private boolean isRetry;

        MapResponseCallback(WeakReference<MapModuleViewHolder> weakHolder, double latitude, double longitude) {
            this.weakHolder = weakHolder;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            final MapModuleViewHolder viewHolder = this.weakHolder.get();
            // The holder has been collected, so nothing is shown; the response is only logged.
            if (viewHolder == null) {
                LogUtil.d("MapResponseCallback", LoggingMetaTags.TWC_MAP, "onResponse: view is gone. lat=%s, lng=%s", this.latitude, this.longitude);

            } else {
                final int code = response.code();
                // A response outside the 2xx range counts as a failure and shows the no-map view.
                if (!response.isSuccessful()) {
                    LogUtil.d("MapResponseCallback", LoggingMetaTags.TWC_MAP, "onResponse: unsuccessful. code=%s, lat=%s, lng=%s", code, this.latitude, this.longitude);
                    failTheRequest();
                } else {
                    final ResponseBody body = response.body();
                    if (body == null) {
                        LogUtil.d("MapResponseCallback", LoggingMetaTags.TWC_MAP, "onResponse: null response body. code=%s, lat=%s, lng=%s", code, this.latitude, this.longitude);
                        failTheRequest();
                    } else {
                        final InputStream inputStream = body.byteStream();
                        // decodeStream returns null when the bytes are not an image it can decode,
                        // which is handled as a failure below.
                        final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                        if (bitmap == null) {
                            LogUtil.d("MapResponseCallback", LoggingMetaTags.TWC_MAP, "onResponse: can't decode bitmap. code=%s, lat=%s, lng=%s", code, this.latitude, this.longitude);
                            failTheRequest();
                        } else {
                            viewHolder.mapThumbnail.setImageBitmap(bitmap);
                            viewHolder.mapThumbnail.setVisibility(View.VISIBLE);
                            viewHolder.mapLoadingProgressBar.setVisibility(View.INVISIBLE);
                            viewHolder.noMapDataView.setVisibility(View.INVISIBLE);

                            // These sizes come from the laid-out views; loading waited for layout
                            // so the thumbnail size is not 0.
                            int thumbHeight = viewHolder.mapThumbnail.getHeight();
                            int thumbWidth = viewHolder.mapThumbnail.getWidth();
                            float pinHeight = viewHolder.mapPin.getHeight();
                            float pinWidth = viewHolder.mapPin.getWidth();
                            // A non-null cache response means OkHttp served the image from its
                            // cache, as the cache-only retry does.
                            final boolean fromCache = response.raw().cacheResponse() != null;
                            LogUtil.d("MapResponseCallback", LoggingMetaTags.TWC_MAP, "onResponse: code=%s, fromCache=%s, lat=%s, lng=%s, pinHeight=%s, pinWidth=%s, thumbHeight=%s, thumbWidth=%s",
                                    code, fromCache, this.latitude, this.longitude, pinHeight, pinWidth, thumbHeight, thumbWidth);

                            // The pin is placed only when the server sends a "Bounds" header;
                            // without it the pin stays hidden.
                            final String bounds = response.headers().get("Bounds");
                            if (bounds != null) {
                                final PointF coordinates = MapUtils.getPinCoordinates(thumbWidth, thumbHeight, bounds, this.latitude, this.longitude);
                                if (coordinates != null) {
                                    // The pin's tip is at its bottom centre: a point at (200, 150)
                                    // with a 40 by 60 pin puts its top-left corner at (180, 90).
                                    float x = coordinates.x - 0.5f * pinWidth;
                                    float y = coordinates.y - pinHeight;
                                    LogUtil.d("MapResponseCallback", LoggingMetaTags.TWC_MAP, "onResponse: x=%s, y=%s", x, y);
                                    viewHolder.mapPin.setX(x);
                                    viewHolder.mapPin.setY(y);
                                    viewHolder.mapPin.setVisibility(View.VISIBLE);
                                } else {
                                    LogUtil.d("MapResponseCallback", LoggingMetaTags.TWC_MAP, "onResponse: can't calculate pin location. lat=%s, lng=%s, bounds=%s", this.latitude, this.longitude, bounds);
                                    viewHolder.mapPin.setVisibility(View.INVISIBLE);
                                }
                            } else {
                                LogUtil.d("MapResponseCallback", LoggingMetaTags.TWC_MAP, "onResponse: can't place pin. lat=%s, lng=%s, no bounds header", this.latitude, this.longitude);
                                viewHolder.mapPin.setVisibility(View.INVISIBLE);
                            }

                            // Runs only after a successfully decoded image; failure paths leave
                            // the warning view as it was.
                            addDebugInfo(response, viewHolder);
                        }
                    }
                }
            }
        }

        @SuppressLint("SetTextI18n")
        private void addDebugInfo(Response<ResponseBody> response, MapModuleViewHolder viewHolder) {
            // The warning text, with the "TimeStamps" header, appears only in test mode and only
            // when a "Warning" header is present.
            final String warningHeader = response.headers().get("Warning");
            if (TestModeUtils.isTestMode() && warningHeader != null) {
                viewHolder.warning.setText("Warning: " + warningHeader + "\nTimestamps: " + response.headers().get("TimeStamps"));
                viewHolder.warning.setVisibility(View.VISIBLE);
            } else {
                viewHolder.warning.setVisibility(View.GONE);
            }
        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {
            LogUtil.d("MapResponseCallback", LoggingMetaTags.TWC_MAP, "onFailure: message=%s\nrequest=%s", t.getMessage(), call.request());

            // A request replaced by a newer one leaves the views and the current call alone.
            final MapModuleViewHolder currentHolder = weakHolder.get();
            // A call cancelled in loadMap reaches here after makeCall has already replaced
            // mapImageCall, so it returns at this check; if the holder is gone, the code goes on
            // to the retry branch, which only logs.
            if (currentHolder != null && currentHolder.mapImageCall != call) {
                return;
            }

            if (!isRetry) {
                // retry only once
                isRetry = true;

                MapModuleViewHolder viewHolder = weakHolder.get();
                if (viewHolder == null) {
                    LogUtil.d("MapResponseCallback", LoggingMetaTags.TWC_MAP, "onFailure: view is gone, can't retry. lat=%s, lng=%s", this.latitude, this.longitude);
                } else {
                    String originalUrl = call.request().url().toString();

                    // the retry is served from the cache only
                    LogUtil.d("MapResponseCallback", LoggingMetaTags.TWC_MAP, "onFailure: retrying from cache. lat=%s, lng=%s", this.latitude, this.longitude);
                    // The same callback goes with the retry, and makeCall makes the retry the
                    // current call, so its own failure passes the check above and reaches
                    // failTheRequest.
                    viewHolder.makeCall(originalUrl, this, true);
                }
            } else {
                // A failed cache-only retry ends the attempt and shows the no-map view.
                failTheRequest();
            }

        }

        /**
         * Does nothing once the holder has been collected.
         */
        void failTheRequest() {
            MapModuleViewHolder strongHolder = weakHolder.get();
            if (strongHolder != null) {
                strongHolder.noMapAvailable();
            }
        }
    }


}
