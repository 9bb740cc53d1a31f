/*
 * Lists widget kinds with integer codes; getLaunchIntent puts a code in the launch extra, and
 * getWidget maps a code back by linear search, returning null for unknown codes.
 */
package com.weather.alps.widget;

public enum WidgetType {
    ONE_BY_ONE(1),
    TWO_BY_TWO(2),
    FOUR_BY_ONE(3),
    FOUR_BY_TWO(4),
    GRAPH(5),
    CLOCK(6);

    private final int value;

    WidgetType(int value) {
        this.value = value;
    }

    public static WidgetType getWidget(int value) {
        for (WidgetType widgetType : WidgetType.values()) {
            if (widgetType.getValue() == value) {
                return widgetType;
            }
        }
        return null;
    }

    public int getValue() {
        return value;
    }

}
