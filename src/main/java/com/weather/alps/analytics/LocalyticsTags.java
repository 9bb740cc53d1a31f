package com.weather.alps.analytics;

/**
 * The screen names and launch sources the app reports to Localytics.
 */
public final class LocalyticsTags {

    private LocalyticsTags() {
    }

    public enum ScreenName {
        LAUNCHED("launched"),
        FRONT_PAGE("front page"),
        HOURLY_DETAILS("hourly details"),
        DAILY_DETAILS("daily details");

        private final String name;

        ScreenName(final String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * A page that reports itself as a Localytics screen, such as a tab of the front page.
     */
    public interface ScreenNameProvider {
        ScreenName getLocalyticsScreen();
    }

    public enum LaunchSourceTag {
        LAUNCHER_ICON("launcher icon"),
        ONE_BOX("one box"),
        NOW_CARD("now card"),
        DEEP_LINK("deep link"),
        WIDGET_1_X_1("widget 1x1"),
        WIDGET_2_X_2("widget 2x2"),
        WIDGET_4_X_1("widget 4x1"),
        WIDGET_4_X_2("widget 4x2"),
        WIDGET_CLOCK("widget clock"),
        WIDGET_GRAPH("widget graph"),
        HEAVY_RAIN("heavy rain alert"),
        THUNDERSTORM("thunderstorm alert"),
        EXTREME_HEAT("extreme heat alert"),
        HIGH_WIND("high wind alert"),
        EXTREME_COLD("extreme cold alert"),
        HEAVY_SNOWFALL("heavy snowfall alert"),
        ICE("ice alert"),
        DENSE_FOG("dense fog alert"),
        ONGOING_TEMP_ALERT("ongoing temperature alert"),
        ONGOING_MESH("ongoing mesh");

        private final String tagName;

        LaunchSourceTag(final String tagName) {
            this.tagName = tagName;
        }

        public String getTagName() {
            return tagName;
        }
    }
}
