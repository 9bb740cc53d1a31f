package com.weather.alps.config;

/**
 * How hard the mesh searches for peers. UNDEFINED (-1) is also what test mode stores to follow the
 * config again.
 */
public enum MeshPower implements HasIntValue {
    HIGH_POWER(0),
    MEDIUM_POWER(1),
    LOW_POWER(2),
    UNDEFINED(-1);

    private final int value;

    MeshPower(final int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }

    /**
     * @return the power stored as value; UNDEFINED for -1 or any unknown value
     */
    public static MeshPower fromValue(final int value) {
        for (final MeshPower power : values()) {
            if (power.value == value) {
                return power;
            }
        }
        return UNDEFINED;
    }
}
