/*
 * Holds the four views of the current-conditions module, found once when the holder is made, and
 * fills them from a CurrentWeatherFacade each time the adapter binds this holder.
 */
package com.weather.alps.front.today;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Preconditions;
import com.weather.alps.R;
import com.weather.alps.facade.CurrentWeatherFacade;
import com.weather.alps.facade.WxIcons;

/**
 * The current conditions: temperature, phrase, feels-like temperature and icon.
 */
final class RightNowModuleViewHolder extends RecyclerView.ViewHolder {
    private final TextView temperature;
    private final TextView phrase;
    private final TextView feelsLike;
    private final ImageView icon;

    /**
     * Each lookup goes through checkNotNull, so a layout missing one of these ids fails here, when
     * the holder is created, rather than later at bind time.
     */
    RightNowModuleViewHolder(final View itemView) {
        super(itemView);
        temperature = Preconditions.checkNotNull(itemView.findViewById(R.id.right_now_temperature));
        phrase = Preconditions.checkNotNull(itemView.findViewById(R.id.right_now_phrase));
        feelsLike = Preconditions.checkNotNull(itemView.findViewById(R.id.right_now_feels_like));
        icon = Preconditions.checkNotNull(itemView.findViewById(R.id.right_now_icon));
    }

    void updateContents(final CurrentWeatherFacade current) {
        temperature.setText(current.getCurrentTemp().formatShort());
        phrase.setText(current.getPhrase());
        // The short-formatted feels-like temperature is the argument of the right_now_feels_like
        // string, not shown on its own.
        feelsLike.setText(itemView.getContext().getString(R.string.right_now_feels_like, current.getFeelsLikeTemp().formatShort()));
        icon.setImageResource(WxIcons.getDrawableId(current.getSkyCode()));
    }
}
