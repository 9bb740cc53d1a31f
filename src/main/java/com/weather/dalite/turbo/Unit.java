package com.weather.dalite.turbo;

// Constant names are sent as the "units" query value.
public enum Unit {
    /**
     * Renaming a constant changes the value sent on the wire, so every name must be one the server
     * accepts.
     */
    e,
    m,
    h
}
