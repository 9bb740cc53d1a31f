package com.weather.dal2.locations;

import java.util.Collections;
import java.util.Set;

/**
 * Posted on the bus when the saved locations change, with what they are now.
 */
public final class LocationChange {

    public enum Flags {
        /** LBS was asked for and found the follow-me location. */
        FOLLOW_ME_ACTIVATED,
        /** LBS was asked for and found no location. */
        FOLLOW_ME_ACTIVATION_FAILURE
    }

    private final Set<Flags> flags;
    private final SavedLocationsSnapshot snapshot = new SavedLocationsSnapshot();

    LocationChange(final Set<Flags> flags) {
        this.flags = Collections.unmodifiableSet(flags);
    }

    public Set<Flags> getFlags() {
        return flags;
    }

    public SavedLocationsSnapshot getSnapshot() {
        return snapshot;
    }

    @Override
    public String toString() {
        return "LocationChange{flags=" + flags + ", " + snapshot + '}';
    }
}
