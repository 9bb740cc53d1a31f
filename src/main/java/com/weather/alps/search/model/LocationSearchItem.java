/*
 * Wraps a SavedLocation as a SearchItem that can be passed in a Parcel, with a flag marking it as
 * the follow-me location. The name, follow-me name and coordinates are all read from the wrapped
 * location. Equality and hash code use only the location, so two items that differ only in the
 * flag are equal. The Parcel constructor must read in the same order writeToParcel writes: first
 * the serialized location, then the flag as an int.
 */
package com.weather.alps.search.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.weather.dal2.locations.SavedLocation;

public final class LocationSearchItem implements Parcelable, SearchItem {

    private final SavedLocation location;
    private final boolean isFollowMe;

    public LocationSearchItem(@NonNull final SavedLocation location, final boolean isFollowMe) {
        this.location = location;
        this.isFollowMe = isFollowMe;
    }

    public LocationSearchItem(@NonNull final SavedLocation location) {
        this(location, false);
    }

    public boolean isFollowMe() {
        return isFollowMe;
    }

    public SavedLocation getLocation() {
        return location;
    }

    @NonNull
    @Override
    public String getName() {
        return location.getDisplayName();
    }

    @NonNull
    @Override
    public String getFollowMeName() {
        return location.getActiveAndFollowMeName();
    }

    @Override
    public double getLatitude() {
        return location.getLat();
    }

    @Override
    public double getLongitude() {
        return location.getLng();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof LocationSearchItem)) {
            return false;
        }

        LocationSearchItem item = (LocationSearchItem) o;
        return location.equals(item.getLocation());
    }

    @Override
    public int hashCode() {
        return location.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeSerializable(location);
        // The flag is written as 1 for true and 0 for false; the reader treats any nonzero int as
        // true.
        out.writeInt(isFollowMe ? 1 : 0);
    }

    /**
     * Package-private and used only by CREATOR to rebuild an item from a Parcel.
     */
    LocationSearchItem(final Parcel in) {
        // The cast relies on writeToParcel having written a SavedLocation as the first value.
        location = (SavedLocation) in.readSerializable();
        isFollowMe = in.readInt() != 0;
    }

    public static final Creator<LocationSearchItem> CREATOR = new Creator<LocationSearchItem>() {
        @Override
        public LocationSearchItem createFromParcel(final Parcel source) {
            return new LocationSearchItem(source);
        }

        @Override
        public LocationSearchItem[] newArray(final int size) {
            return new LocationSearchItem[size];
        }
    };

}
