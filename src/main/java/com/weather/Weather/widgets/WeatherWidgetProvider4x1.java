/*
 * Deprecated empty subclass; all behavior comes from the current-conditions widget provider.
 */
package com.weather.Weather.widgets;

import com.weather.alps.widget.currentconditions.CurrentConditionsWidgetProvider;

@Deprecated
public final class WeatherWidgetProvider4x1 extends CurrentConditionsWidgetProvider {
}
