package com.weather.alps.widget.clock;

import com.weather.alps.R;
import com.weather.alps.widget.WidgetType;
import com.weather.alps.widget.currentconditions.CurrentConditionsWidgetProvider;

/**
 * The clock widget: the time over the current conditions, drawn as the current conditions widget
 * draws them, in its own layout.
 */
public class ClockWidgetProvider extends CurrentConditionsWidgetProvider {

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.CLOCK;
    }

    @Override
    public int getLayoutId() {
        return R.layout.widget_layout_clock;
    }
}
