/*
 * Binds one hourly forecast row in a RecyclerView. The constructor looks up every child view once,
 * and updateContents then fills them from an HourlyWeather plus a background resource on each
 * bind. The optional column and date headers are shown or hidden separately through setShowColumns
 * and setShowDate, and updateContents never touches them. The sunrise and sunset sub-rows appear
 * only when the matching string is non-empty. The InsettableHolder methods report fixed inset
 * rules for the row.
 */
package com.weather.alps.front.hourly;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Preconditions;
import com.weather.alps.R;
import com.weather.alps.facade.HourlyWeather;
import com.weather.alps.facade.WxIcons;
import com.weather.alps.ui.InsettableHolder;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

final class HourlyForecastViewHolder extends RecyclerView.ViewHolder implements InsettableHolder {
    private final View hourlyRowView;

    private final TextView timeView;

    private final TextView dateView;

    private final TextView precipitationView;

    private final ImageView iconView;

    private final TextView temperatureView;

    private final TextView windTextView;

    private final ImageView windDirectionIcon;

    private final ViewGroup headerColumnView;

    private final ViewGroup headerDateView;

    private final TextView sunriseTextView;

    private final TextView sunriseTimeView;

    private final ImageView sunriseIconView;

    private final View sunriseView;

    private final TextView sunsetTextView;

    private final TextView sunsetTimeView;

    private final ImageView sunsetIconView;

    private final View sunsetView;

    /**
     * Required views go through checkNotNull, so a layout missing one fails here with a
     * NullPointerException instead of later during binding.
     */
    HourlyForecastViewHolder(final View itemView) {
        super(itemView);
        hourlyRowView = Preconditions.checkNotNull(itemView.findViewById(R.id.hourly_row));
        dateView = Preconditions.checkNotNull(itemView.findViewById(R.id.hourly_date));
        timeView = Preconditions.checkNotNull(itemView.findViewById(R.id.hourly_time));
        temperatureView = Preconditions.checkNotNull(itemView.findViewById(R.id.text_temp_long));
        windTextView = Preconditions.checkNotNull(itemView.findViewById(R.id.hourly_wind));
        windDirectionIcon = Preconditions.checkNotNull(itemView.findViewById(R.id.wind_direction_icon));
        precipitationView = Preconditions.checkNotNull(itemView.findViewById(R.id.hourly_precipitation));
        iconView = Preconditions.checkNotNull(itemView.findViewById(R.id.hourly_icon));
        // header views are optional in the layout
        headerColumnView = (ViewGroup) itemView.findViewById(R.id.hourly_column_header);
        headerDateView = (ViewGroup) itemView.findViewById(R.id.hourly_date_header);
        sunriseView = Preconditions.checkNotNull(itemView.findViewById(R.id.sunrise));
        // These lookups search sunriseView rather than itemView because the sunrise and sunset
        // containers use the same child ids, and a search from itemView would find the same first
        // match for both.
        sunriseTimeView = Preconditions.checkNotNull(sunriseView.findViewById(R.id.hourly_datail_time));
        sunriseIconView = Preconditions.checkNotNull(sunriseView.findViewById(R.id.hourly_datail_icon));
        sunriseTextView = Preconditions.checkNotNull(sunriseView.findViewById(R.id.hourly_datail));
        sunsetView = Preconditions.checkNotNull(itemView.findViewById(R.id.sunset));
        sunsetTimeView = Preconditions.checkNotNull(sunsetView.findViewById(R.id.hourly_datail_time));
        sunsetIconView = Preconditions.checkNotNull(sunsetView.findViewById(R.id.hourly_datail_icon));
        sunsetTextView = Preconditions.checkNotNull(sunsetView.findViewById(R.id.hourly_datail));
    }

    /**
     * Null-tolerant so the header toggles also work with layouts that leave out the optional
     * header views.
     */
    private static void setVisibility(@Nullable final View view, final int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    /**
     * GONE rather than INVISIBLE, so a hidden header takes no space in the row.
     */
    void setShowColumns(final boolean showColumns) {
        if (showColumns) {
            setVisibility(headerColumnView, View.VISIBLE);
        } else {
            setVisibility(headerColumnView, View.GONE);
        }
    }

    void setShowDate(final boolean showDate) {
        if (showDate) {
            setVisibility(headerDateView, View.VISIBLE);
        } else {
            setVisibility(headerDateView, View.GONE);
        }
    }

    /**
     * Holders are reused for different hours, so every row view is set on each call, including
     * hiding the sunrise and sunset sub-rows explicitly; otherwise a recycled row could keep an
     * earlier hour's entry.
     */
    void updateContents(final HourlyWeather hw, final int backgroundResource) {
        LogUtils.d("HourlyForecastVH", LoggingMetaTags.TWC_UI, "updateContents: hw=%s", hw);
        dateView.setText(hw.getFormattedDate());
        hourlyRowView.setBackgroundResource(backgroundResource);
        // For example, an hour whose getSunrise returns a non-empty time shows the sunrise sub-row
        // with that time and with the same background as the main row.
        if (!TextUtils.isEmpty(hw.getSunrise())) {
            sunriseView.setVisibility(View.VISIBLE);
            sunriseTimeView.setText(hw.getSunrise());
            sunriseIconView.setImageResource(R.drawable.sunrise);
            sunriseTextView.setText(R.string.sunrise);
            sunriseView.setBackgroundResource(backgroundResource);
        } else {
            sunriseView.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(hw.getSunset())) {
            sunsetView.setVisibility(View.VISIBLE);
            sunsetTimeView.setText(hw.getSunset());
            sunsetIconView.setImageResource(R.drawable.sunrise);
            sunsetTextView.setText(R.string.sunset);
            sunsetView.setBackgroundResource(backgroundResource);
        } else {
            sunsetView.setVisibility(View.GONE);
        }
        timeView.setText(hw.getFormattedHour());
        temperatureView.setText(hw.getTemperature().formatShort());
        windTextView.setText(hw.getWind().formatShort());
        windDirectionIcon.setImageResource(hw.getWind().getDirectionIcon());
        // View.setRotation takes degrees clockwise, so the direction arrow is turned by the wind's
        // origin angle.
        windDirectionIcon.setRotation(hw.getWind().getOriginDegrees());
        precipitationView.setText(hw.getPrecipitation().format());
        iconView.setImageResource(WxIcons.getDrawableId(hw.getSky()));
    }

    @Override
    public String toString() {
        return super.toString() + " : HourlyForecastViewHolder{" +
                "timeView=" + timeView.getText() +
                '}';
    }

    @NonNull
    @Override
    public TopBottomInsetBehavior shouldInsetTopBottom() {
        return InsettableHolder.TopBottomInsetBehavior.TOP_FIRST_BOTTOM_LAST;
    }

    @Override
    public boolean shouldInsetSides() {
        return true;
    }
}
