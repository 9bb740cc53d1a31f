package com.weather.dal2.system;

/**
 * An app-level event posted on the bus; type 1 is the app start.
 */
public final class AppEvent {

    private final int type;

    public AppEvent(final int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "AppEvent{type=" + type + '}';
    }
}
