/*
 * Shows a static map thumbnail for a saved location, with radar and temperature toggle buttons, a
 * pin at the location and an optional open-in-browser link. updateContents reads the map type from
 * preferences, wires the buttons and listeners, builds the browser URI, and calls loadMap once the
 * thumbnail has a size. loadMap builds the image URL from type and level of detail, drops a quick
 * repeat, cancels the earlier call and enqueues a new one through makeCall. MapResponseCallback
 * holds the holder only weakly; it decodes the image, places the pin from the Bounds header, and
 * on failure retries once from the cache before showing the no-map panel. Preferences are the
 * shared state: the toggles and the long press write them and then run updateContents again.
 */
package com.weather.alps.front.today;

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
import com.weather.alps.testmode.TestModeUtils;
import com.weather.alps.ui.FixedAspectRatioImageView;
import com.weather.alps.util.WebUrlUtils;
import com.weather.dal2.locations.SavedLocation;
import com.weather.util.TwcPreconditions;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;
import com.weather.util.prefs.Prefs;
import com.weather.util.prefs.TwcPrefs;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

final class MapModuleViewHolder extends RecyclerView.ViewHolder {
    /**
     * The last request enqueued, whether finished or not. loadMap compares its URL with the new
     * one and cancels it, and makeCall replaces it.
     */
    private Call<ResponseBody> mapImageCall;
    private Uri browserUri;
    final FixedAspectRatioImageView mapThumbnail;
    final View noMapDataView;
    final ProgressBar mapLoadingProgressBar;
    private final ImageButton weatherMapSelector;
    private final ImageButton temperatureMapSelector;
    final LinearLayout openInBrowser;
    final ImageView mapPin;
    final TextView warning;
    /**
     * Uptime in milliseconds when mapImageCall was last enqueued, -1 before any call. loadMap
     * measures its 5-second duplicate window from this.
     */
    private long mapImageCallTime = -1;

    MapModuleViewHolder(final View view) {
        super(view);
        this.mapThumbnail = Preconditions.checkNotNull((FixedAspectRatioImageView) view.findViewById(R.id.now_map_thumbnail));
        this.mapThumbnail.setAspectRatio(4, 3);
        this.noMapDataView = Preconditions.checkNotNull(view.findViewById(R.id.no_map_canvas));
        this.mapLoadingProgressBar = (ProgressBar) view.findViewById(R.id.map_loading_progress_bar);
        this.weatherMapSelector = (ImageButton) view.findViewById(R.id.weather_map_selector);
        this.temperatureMapSelector = (ImageButton) view.findViewById(R.id.temperature_map_selector);
        this.openInBrowser = (LinearLayout) view.findViewById(R.id.open_map_in_browser);
        this.mapPin = (ImageView)view.findViewById(R.id.now_map_pin);
        this.warning = (TextView)view.findViewById(R.id.now_map_warning);
        // Set here from AppConfig and again on every non-null update, so a changed flag takes
        // effect on the next rebind. A null location skips the refresh.
        setCtaVisibility();
    }


    private void setCtaVisibility() {
        openInBrowser.setVisibility(AppConfig.isMapCtaEnabled() ? View.VISIBLE : View.GONE);
    }

    /**
     * Every product gets animation=true. Temperature adds layers=temps; radar, and any other
     * product through the default branch, adds layers=radar and series=projected. Example:
     * RADAR_FORECAST yields three entries, TEMPERATURE_FORECAST two.
     */
    private Map<String, String> getQsParams(final MapProduct mapProduct) {
        final Map<String, String> qsParms = new ArrayMap<>();
        qsParms.put("animation", "true");
        switch (mapProduct) {
            case TEMPERATURE_FORECAST:
                qsParms.put("layers", "temps");
                break;
            case RADAR_FORECAST:
            default:
                qsParms.put("layers", "radar");
                qsParms.put("series", "projected");
        }
        return qsParms;
    }

    @SuppressWarnings("Convert2Lambda")
    public void updateContents(final SavedLocation location) {
        // Everything below changes views or registers listeners, so the main-thread check comes
        // first.
        TwcPreconditions.checkOnMainThread();
        LogUtils.d("MapModuleViewHolder", LoggingMetaTags.TWC_MAP, "updateContents: location=%s", location);

        final Context context = mapThumbnail.getContext();
        // Radar is the default when no type is stored. The buttons are tinted before the null
        // check, so they show the stored choice even when no map is loaded.
        final MapProduct mapProduct = MapProduct.fromName(TwcPrefs.getInstance().getString(TwcPrefs.Keys.MAP_TYPE, MapProduct.RADAR_FORECAST.toPermanentString()));
        configureMapTypeButtons(context, mapProduct);
        if (location == null){
            noMapAvailable();
            return;
        }
        setCtaVisibility();
        // Each toggle stores its product and runs updateContents again for the same location,
        // which re-tints the buttons and reloads the map. The listeners are replaced on every
        // call, so they always capture the latest location.
        this.weatherMapSelector.setOnClickListener(view -> {
            TwcPrefs.getInstance().edit().putString(TwcPrefs.Keys.MAP_TYPE, MapProduct.RADAR_FORECAST.toPermanentString()).apply();
            updateContents(location);
        });
        this.temperatureMapSelector.setOnClickListener(view -> {
            TwcPrefs.getInstance().edit().putString(TwcPrefs.Keys.MAP_TYPE, MapProduct.TEMPERATURE_FORECAST.toPermanentString()).apply();
            updateContents(location);
        });

        // A long press steps the stored level of detail by two. From the default 6 it goes to 8,
        // 10 and 12; since 12 is not below 12, the next press wraps to 4, then 6. An odd value
        // such as 11 goes to 13 before it wraps. Returning true consumes the press.
        this.mapThumbnail.setOnLongClickListener(view ->  {
            final Prefs<TwcPrefs.Keys> prefs = TwcPrefs.getInstance();
            final int oldMapLod = prefs.getInt(TwcPrefs.Keys.MAP_LOD, 6);
            final int newMapLod;
            if (oldMapLod < 12) {
                newMapLod = oldMapLod + 2;
            } else {
                newMapLod = 4;
            }
            prefs.edit().putInt(TwcPrefs.Keys.MAP_LOD, newMapLod).apply();
            LogUtils.d("MapModuleViewHolder", LoggingMetaTags.TWC_MAP, "oldMapLod=%s, newMapLod=%s", oldMapLod, newMapLod);
            updateContents(location);
            return true;
        });

        // The browser page is always "radar"; the chosen product changes only the query
        // parameters. noMapAvailable later sets this to null, which makes the link do nothing.
        this.browserUri = WebUrlUtils.getUri("radar", location.getLatLong(), Locale.getDefault(), context.getString(R.string.app_par, "maps"), getQsParams(mapProduct));

        this.openInBrowser.setOnClickListener(v -> {
            if (browserUri != null) {
                context.startActivity(WebUrlUtils.getIntent(browserUri));
            }
        });
        // The weak reference lets a late network callback skip all view work once the holder has
        // been collected.
        final WeakReference<MapModuleViewHolder> weakHolder = new WeakReference<>(this);
        // A zero width or height means the thumbnail has not been laid out. The response handler
        // measures it to place the pin, so the load waits for the next global layout. The listener
        // removes itself after the first run so it loads only once.
        if (this.mapThumbnail.getWidth() > 0 && this.mapThumbnail.getHeight() > 0){
            loadMap(location, weakHolder);
        } else {
            this.mapThumbnail.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    loadMap(location, weakHolder);
                    mapThumbnail.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
    }

    /**
     * Requests the map image for the stored type and level of detail. A repeat of the last URL
     * within 5 seconds is dropped. Otherwise a prior call that has not been cancelled is
     * cancelled first.
     */
    void loadMap(final SavedLocation location, final WeakReference<MapModuleViewHolder> weakHolder) {
        final Prefs<TwcPrefs.Keys> prefs = TwcPrefs.getInstance();
        // Preferences are read again here rather than passed in, because a load deferred to layout
        // may run after a toggle or long press has changed them.
        final MapProduct mapProduct = MapProduct.fromName(prefs.getString(TwcPrefs.Keys.MAP_TYPE, MapProduct.RADAR_FORECAST.toPermanentString()));
        final int lod = prefs.getInt(TwcPrefs.Keys.MAP_LOD, 6);
        final MapUtils.StaticMapUrlBuilder urlBuilder = new MapUtils.StaticMapUrlBuilder(location, mapThumbnail.getContext().getString(R.string.app_map_url));
        String mapUrl = urlBuilder.product(mapProduct).levelOfDetail(lod).build();

        // Example: two updates within 5000 ms with the same location, type and level of detail
        // build equal URLs, so the second returns here and the first request keeps going. If the
        // URL differs or 5 s have passed, the old call is cancelled unless it already was, and a
        // new one starts.
        if (mapImageCall != null) {
            final String lastUrl = mapImageCall.request().url().toString();
            final boolean executed = mapImageCall.isExecuted();
            if (mapUrl.equals(lastUrl)) {
                long now = SystemClock.uptimeMillis();
                if (now - mapImageCallTime < 5000) {
                    LogUtils.d("MapModuleViewHolder", LoggingMetaTags.TWC_MAP, "loadMap: ignoring duplicate mapImageCall=%s, url=%s, executed=%s", mapImageCall, lastUrl, executed);
                    return;
                }
            }
            if (!mapImageCall.isCanceled()){
                LogUtils.d("MapModuleViewHolder", LoggingMetaTags.TWC_MAP, "loadMap: cancelling incomplete prior mapImageCall=%s, url=%s", mapImageCall, lastUrl);
                mapImageCall.cancel();
            }
        }
        // Shows the spinner and hides the thumbnail, pin and no-map panel until the callback
        // decides which of them to show.
        mapIsLoading();

        final double latitude = location.getLat();
        final double longitude = location.getLng();
        LogUtils.d("MapModuleViewHolder", LoggingMetaTags.TWC_MAP, "loadMap: lat=%s, lng=%s", latitude, longitude);

        // Each load gets a fresh callback, so its retry flag starts false for every new URL.
        final Callback<ResponseBody> responseCallback = new MapResponseCallback(weakHolder, latitude, longitude);
        boolean isRetry = false;
        makeCall(mapUrl, responseCallback, isRetry);
    }

    /**
     * Replaces mapImageCall and its start time, which loadMap's duplicate and cancel checks rely
     * on. A retry asks the cache-only endpoint for the same URL.
     */
    void makeCall(final String mapUrl, final Callback<ResponseBody> responseCallback, final boolean isRetry) {
        MapFetcher.MapWebService mapWebService = MapFetcher.getInstance().getStaticMapWebService();
        mapImageCall = isRetry ? mapWebService.getStaticMapCacheOnly(mapUrl) : mapWebService.getStaticMap(mapUrl);
        mapImageCallTime = SystemClock.uptimeMillis();
        mapImageCall.enqueue( responseCallback);
    }

    private void mapIsLoading() {
        mapLoadingProgressBar.setVisibility(View.VISIBLE);
        noMapDataView.setVisibility(View.INVISIBLE);
        mapThumbnail.setVisibility(View.INVISIBLE);
        mapPin.setVisibility(View.INVISIBLE);
    }

    /**
     * Handles one map request and at most one cache-only retry of it. It keeps the coordinates for
     * logging and pin placement, and only a weak reference to the holder.
     */
    private static final class MapResponseCallback implements  Callback<ResponseBody>{
        private final double latitude;
        private final double longitude;
        private final WeakReference<MapModuleViewHolder> weakHolder;
        /**
         * Set on the first failure that was not a cancellation, so a second failure shows the
         * no-map panel instead of retrying again.
         */
        private boolean isRetry;

        MapResponseCallback(final WeakReference<MapModuleViewHolder> weakHolder, final double latitude, final double longitude) {
            this.weakHolder = weakHolder;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        public void onResponse(final Call<ResponseBody> call, final Response<ResponseBody> response) {
            // If the weakHolder (module view) was dissociated (closed) before
            // we finished loading, just don't try to use the map.
            final MapModuleViewHolder holder = weakHolder.get();
            if (holder == null){
                LogUtils.d("MapResponseCallback", LoggingMetaTags.TWC_MAP, "onResponse: view is gone. lat=%s, lng=%s", this.latitude, this.longitude);
                return;
            }
            final int responseCode = response.code();

            // A non-success code, a missing body and undecodable image data each end in
            // failTheRequest without a retry. Only onFailure retries.
            if (!response.isSuccessful()) {
                LogUtils.d("MapResponseCallback", LoggingMetaTags.TWC_MAP, "onResponse: unsuccessful. code=%s, lat=%s, lng=%s", responseCode, latitude, longitude);
                failTheRequest();
                return;
            }

            final ResponseBody responseBody = response.body();
            if (responseBody == null) {
                LogUtils.d("MapResponseCallback", LoggingMetaTags.TWC_MAP, "onResponse: null response body. code=%s, lat=%s, lng=%s", responseCode, this.latitude, this.longitude);
                failTheRequest();
                return;
            }

            final Bitmap bitmap = BitmapFactory.decodeStream(responseBody.byteStream());
            if (bitmap == null) {
                LogUtils.d("MapResponseCallback", LoggingMetaTags.TWC_MAP, "onResponse: can't decode bitmap. code=%s, lat=%s, lng=%s", responseCode, this.latitude, this.longitude);
                failTheRequest();
                return;
            }

            // NOTE: bitmap is now always non-null
            // the map is present
            holder.mapThumbnail.setImageBitmap(bitmap);
            holder.mapThumbnail.setVisibility(View.VISIBLE);
            holder.mapLoadingProgressBar.setVisibility(View.INVISIBLE);
            holder.noMapDataView.setVisibility(View.INVISIBLE);

            // we show the pointer as long as we know the coordinates
            final int imageHeight = holder.mapThumbnail.getHeight();
            final int imageWidth = holder.mapThumbnail.getWidth();
            // getHeight/getWidth uses pixels rather than dp
            final float pinHeight = holder.mapPin.getHeight();
            final float pinWidth = holder.mapPin.getWidth();
            // True when OkHttp served the response from its cache; it is only logged.
            final boolean fromCache = response.raw().cacheResponse() != null;
            LogUtils.d("MapResponseCallback", LoggingMetaTags.TWC_MAP,"onResponse: code=%s, fromCache=%s, lat=%s, lng=%s, pinHeight=%s, pinWidth=%s, thumbHeight=%s, thumbWidth=%s",
                    responseCode, fromCache, latitude, longitude, pinHeight, pinWidth, imageHeight, imageWidth);



            // The Bounds header is needed to turn the coordinates into a pixel position. If it is
            // absent, or getPinCoordinates returns null, the pin is hidden while the map stays
            // visible.
            final String bounds = response.headers().get("Bounds");
            if(bounds != null) {
                final PointF coords = MapUtils.getPinCoordinates(imageWidth, imageHeight, bounds, latitude, longitude);
                if (coords != null) {
                    // x and y are the upper left corner of the pin;
                    // the tip of the pin is in the bottom center.
                    final float x = coords.x - 0.5f *pinWidth;
                    final float y = coords.y - pinHeight;
                    LogUtils.d("MapResponseCallback", LoggingMetaTags.TWC_MAP, "onResponse: x=%s, y=%s", x, y);
                    // Example: with coords (200, 150) and a 40 by 60 pixel pin, x = 200 − 20 = 180
                    // and y = 150 − 60 = 90, so the pin's bottom-center tip sits on the location.
                    holder.mapPin.setX(x);
                    holder.mapPin.setY(y);
                    holder.mapPin.setVisibility(View.VISIBLE);
                } else {
                    LogUtils.d("MapResponseCallback", LoggingMetaTags.TWC_MAP,"onResponse: can't calculate pin location. lat=%s, lng=%s, bounds=%s", latitude, longitude, bounds);
                    holder.mapPin.setVisibility(View.INVISIBLE);
                }
            } else {
                LogUtils.d("MapResponseCallback", LoggingMetaTags.TWC_MAP,"onResponse: can't place pin. lat=%s, lng=%s, no bounds header", latitude, longitude);
                holder.mapPin.setVisibility(View.INVISIBLE);
            }
            addDebugInfo(response, holder);
        }

        @SuppressLint("SetTextI18n")
        private void addDebugInfo(final Response<ResponseBody> response, final MapModuleViewHolder holder) {

            // The warning banner shows only in test mode and only when the header is present.
            // Otherwise it is hidden, so a banner from an earlier response does not stay on
            // screen.
            String warningHeader = response.headers().get("Warning");
            if (TestModeUtils.isTestMode() && warningHeader != null) {
                holder.warning.setText("Warning: " + warningHeader + "\nTimestamps: " + response.headers().get("TimeStamps"));
                holder.warning.setVisibility(View.VISIBLE);
            } else {
                holder.warning.setVisibility(View.GONE);
            }
        }

        @Override
        @SuppressWarnings("ConstantConditions")
        public void onFailure(final Call<ResponseBody> call, final Throwable throwable) {
            LogUtils.d("MapResponseCallback", LoggingMetaTags.TWC_MAP, "onFailure: message=%s\nrequest=%s", throwable.getMessage(), call.request());
            // Cancellation happens when loadMap supersedes this request, so it is ignored and the
            // newer request keeps control of the views.
            if (call.isCanceled()) return;
            if (isRetry) {
                failTheRequest();
                return;
            }
            // The flag is set before the holder check, so this callback never retries twice even
            // if the holder comes back.
            isRetry = true;
            final MapModuleViewHolder holder = weakHolder.get();
            if (holder == null) {
                LogUtils.d("MapResponseCallback", LoggingMetaTags.TWC_MAP, "onFailure: view is gone, can't retry. lat=%s, lng=%s", this.latitude, this.longitude);
                return;
            }
            final String mapUrl = call.request().url().toString();
            LogUtils.d("MapResponseCallback", LoggingMetaTags.TWC_MAP, "onFailure: retrying from cache. lat=%s, lng=%s", this.latitude, this.longitude);
            // The retry reuses this callback, so isRetry carries over. Going through makeCall also
            // makes it the current call for loadMap's checks.
            holder.makeCall(mapUrl, this, true);
        }

        /**
         * Does nothing once the holder has been collected, since there are no views left to
         * update.
         */
        void failTheRequest() {
            MapModuleViewHolder holder = weakHolder.get();
            if (holder != null) {
                holder.noMapAvailable();
            }
        }
    }

    /**
     * Used both for a null location and for a failed load. Clearing browserUri makes the browser
     * link do nothing until the next successful update.
     */
    void noMapAvailable() {
        mapLoadingProgressBar.setVisibility(View.INVISIBLE);
        noMapDataView.setVisibility(View.VISIBLE);
        mapThumbnail.setVisibility(View.INVISIBLE);
        mapPin.setVisibility(View.INVISIBLE);
        browserUri = null;
    }

    /**
     * The selected product's button gets light blue at full alpha and the other gets black at 25%
     * alpha. Any product other than temperature shows radar as selected, matching the default in
     * getQsParams.
     */
    private void configureMapTypeButtons(final Context context, final MapProduct mapProduct) {
        final int lightBlue = context.getResources().getColor(R.color.map_weather_blue);
        switch (mapProduct) {
            case TEMPERATURE_FORECAST: {
                weatherMapSelector.setColorFilter(Color.BLACK);
                ViewCompat.setAlpha(weatherMapSelector, 0.25f);
                temperatureMapSelector.setColorFilter(lightBlue);
                ViewCompat.setAlpha(temperatureMapSelector, 1.0f);
                break;
            }
            case RADAR_FORECAST:
            default: {
                weatherMapSelector.setColorFilter(lightBlue);
                ViewCompat.setAlpha(weatherMapSelector, 1.0f);
                temperatureMapSelector.setColorFilter(Color.BLACK);
                ViewCompat.setAlpha(temperatureMapSelector, 0.25f);
                break;
            }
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
}
