/*
 * Holds one stored location's id and name, rendered by toString in the same style as the other
 * profile types.
 */
package com.weather.alps.ups.dsx;

/**
 * A location stored in the profile.
 */
public final class UpsLocation {
    private String id;
    private String name;

    @Override
    public String toString() {
        // The leading newline starts each location on its own line when a list of them is printed.
        return "\nUpsLocation{" +
                "id='" + this.id + '\'' +
                ", name='" + this.name + '\'' +
                '}';
    }
}
