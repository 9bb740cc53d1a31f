/*
 * Shows a single row for the current location. setProviders supplies the providers, and shouldShow
 * becomes true once a follow-me provider is set. updateModule chooses between two states. With
 * fine-location permission, available location services and a known follow-me location, the row
 * shows that location's name, temperature and weather icon, and a tap adds the location to recents
 * and selects it. Otherwise the row shows a prompt to use the current location, and a tap starts
 * the permission check and ends the search.
 */
package com.weather.alps.search.modules;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.annotation.SuppressLint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Preconditions;
import com.weather.privacy.R;
import com.weather.alps.analytics.LocalyticsLocationEvent;
import com.weather.alps.search.SearchView;
import com.weather.alps.search.model.SearchItem;
import com.weather.alps.search.providers.FavoritesProvider;
import com.weather.alps.search.providers.FollowMeProvider;
import com.weather.alps.search.providers.PermissionProvider;
import com.weather.alps.search.providers.WeatherInfoProvider;
import com.weather.alps.testmode.TestModeUtils;
import com.weather.util.lbs.LbsUtils;

import permissions.dispatcher.PermissionUtils;

public final class FollowMeModule<SearchItemT extends SearchItem> extends SearchModule<FollowMeModule.FollowMeViewHolder> {

    @Nullable FavoritesProvider<SearchItemT> favoritesProvider;
    @Nullable PermissionProvider permissionProvider;
    /**
     * Set only through setProviders. shouldShow gates on it, and updateModule reads it without a
     * null check, so setProviders must come before the first update.
     */
    private FollowMeProvider<SearchItemT> followMeProvider;
    final SearchModule.ItemSelectionListener<SearchItemT> itemSelectedListener;
    private WeatherInfoProvider<SearchItemT> weatherInfoProvider;
    
    public FollowMeModule(@NonNull final SearchView<SearchItemT> searchView) {
        super(searchView.getContext());
        this.itemSelectedListener = searchView;
    }

    public void setProviders(FollowMeProvider<SearchItemT> followMeProvider,
                             FavoritesProvider<SearchItemT> favoritesProvider,
                             WeatherInfoProvider<SearchItemT> weatherInfoProvider,
                             PermissionProvider permissionProvider) {
        this.followMeProvider = followMeProvider;
        this.favoritesProvider = favoritesProvider;
        this.weatherInfoProvider = weatherInfoProvider;
        this.permissionProvider = permissionProvider;
    }

    @Override
    public boolean shouldShow() {
        return followMeProvider != null;
    }

    private boolean shouldShowUseCurrentLocationPrompt() {
        // True when either the fine-location permission is missing or location services report
        // that they are unavailable; both are needed to show the real location.
        return !PermissionUtils.hasSelfPermissions(getContext(), ACCESS_FINE_LOCATION)|| !LbsUtils.getInstance().isLbsAvailable();
    }

    @Override
    public void updateModule(final FollowMeViewHolder holder) {
        // A freshly mutated drawable on each update, tinted lightBorder, so the background starts
        // neutral until fetchIconData supplies a weather color.
        final Drawable drawable = Preconditions.checkNotNull(ContextCompat.getDrawable(getContext(), R.drawable.og_wallpaper_4)).mutate();
        drawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.lightBorder), PorterDuff.Mode.SRC_ATOP);
        holder.weatherBackground.setBackground(drawable);
        if (weatherInfoProvider != null) {
            // Placeholder icon until fetchIconData delivers the real one.
            holder.weatherIcon.setImageDrawable(weatherInfoProvider.getDefaultIcon());
        }

        final SearchItemT followMeLocation = followMeProvider.getFollowMeLocation();
        // Even with permission and location services, a null location from the provider falls
        // through to the prompt.
        if (!shouldShowUseCurrentLocationPrompt() && followMeLocation != null) {
            final String followMeName = followMeLocation.getFollowMeName();
            holder.locationName.setText(followMeName);
            holder.locationEnabledIcon.setImageResource(R.drawable.ic_location_24dp);
            holder.itemView.setOnClickListener(v -> {
                if (favoritesProvider != null) {
                    // The location is recorded in recents before the selection is reported.
                    favoritesProvider.addRecent(followMeLocation);
                }
                itemSelectedListener.onItemSelected(followMeLocation, false, LocalyticsLocationEvent.SearchBy.FOLLOW_ME);
            });
            if (weatherInfoProvider != null) {
                holder.temperature.setText(weatherInfoProvider.getCurrentTemperature(followMeLocation).formatShort());
                // When the icon data arrives, the neutral tint is replaced with the weather color
                // and the placeholder icon is swapped out.
                weatherInfoProvider.fetchIconData(followMeLocation, (color, icon) -> {
                    drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                    holder.weatherIcon.setImageDrawable(icon);
                });
            }

            setTestModeLatLng(holder, followMeLocation);
        } else {
            holder.locationName.setText(R.string.use_current_location);
            // Clears values left from the location state, because the same holder can be updated
            // again.
            holder.temperature.setText("");
            holder.testModeLatlng.setVisibility(View.GONE);

            holder.locationEnabledIcon.setImageResource(R.drawable.ic_location_arrow_24dp);
            holder.itemView.setOnClickListener(v -> {
                if (permissionProvider != null) {
                    permissionProvider.startPermissionCheck();
                }
                // The search ends right away, without waiting for the permission result.
                itemSelectedListener.endSearch();
            });
        }
    }

    @SuppressLint("SetTextI18n")
    private void setTestModeLatLng(FollowMeViewHolder holder, SearchItemT location) {
        // Coordinates appear only in test mode; otherwise the field is hidden.
        if (TestModeUtils.isTestMode()) {
            holder.testModeLatlng.setVisibility(View.VISIBLE);
            holder.testModeLatlng.setText("Position: " + location.getLatitude() + ", " + location.getLongitude());
        } else {
            holder.testModeLatlng.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemViewType() {
        return 1;
    }

    public static final class FollowMeViewHolder extends RecyclerView.ViewHolder {

        final TextView locationName;
        final ImageView locationEnabledIcon;
        final ImageView weatherIcon;
        final ImageView weatherBackground;
        final TextView temperature;
        final TextView testModeLatlng;

        /**
         * Looks up the row's views once by id; the permission state icon uses location_icon.
         */
        public FollowMeViewHolder(final View itemView) {
            super(itemView);
            locationName = itemView.findViewById(R.id.name);
            locationEnabledIcon = itemView.findViewById(R.id.location_icon);
            weatherIcon = itemView.findViewById(R.id.weatherIcon);
            weatherBackground = itemView.findViewById(R.id.weatherBackground);
            temperature = itemView.findViewById(R.id.temperature);
            testModeLatlng = itemView.findViewById(R.id.testModeLatlng);
        }

        @Override public String toString() {
            return super.toString() + "FollowMeViewHolder{" +
                    "locationEnabledIcon=" + locationEnabledIcon +
                    ", weatherIcon=" + weatherIcon +
                    ", weatherBackground=" + weatherBackground +
                    ", locationName=" + locationName +
                    ", testModeLatlng=" + testModeLatlng +
                    '}';
        }
    }
}
