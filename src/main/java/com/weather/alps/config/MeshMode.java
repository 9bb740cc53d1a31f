package com.weather.alps.config;

/**
 * Which mesh transports run. UNDEFINED (-1) is also what test mode stores to follow the config again.
 */
public enum MeshMode implements HasIntValue {
    DEFAULT(0),
    BOTH(1),
    WIFI_ONLY(2),
    BLUETOOTH_ONLY(3),
    OFF(4),
    UNDEFINED(-1);

    private final int value;

    MeshMode(final int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }

    /**
     * @return the mode stored as value; UNDEFINED for -1 or any unknown value
     */
    public static MeshMode fromValue(final int value) {
        for (final MeshMode mode : values()) {
            if (mode.value == value) {
                return mode;
            }
        }
        return UNDEFINED;
    }
}
